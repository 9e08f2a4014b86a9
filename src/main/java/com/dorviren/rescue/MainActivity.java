/*
 * The app's one screen and every notification's target: a WebView on the duty server's pages, where
 * the admin signs in. It asks to post notifications and starts DutyService.
 */
package com.dorviren.rescue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state){super.onCreate(state); WebView web=new WebView(this); setContentView(web); web.loadUrl(BuildConfig.SERVER_ORIGIN);
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},1); startForegroundService(new Intent(this,DutyService.class));}
}
