package com.dorviren.rescue;

class BuildConfig {
    static final String SERVER_ORIGIN = "https://duty-server.example";
    static final boolean ADMIN = false;
}
