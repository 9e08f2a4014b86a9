/*
 * Stand-in for the duty server, which can't be had here: HTTPS on 127.0.0.1:443 serving /api/events:
 * 401 unless the Cookie header is the session cookie it was started with, else an event stream of
 * ready, then each incident it is given. Its keytool certificate in target/ is what clients trust.
 */
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class DutyServer {
    private static final String STORE = "target/duty-server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final String cookie;
    /** A queue of events for each open stream; an empty string ends it. */
    private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpsServer server;

    public DutyServer(String cookie) throws Exception { this.cookie = cookie;
        new File(STORE).getParentFile().mkdirs();
        if (!new File(STORE).exists()) new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-dname", "CN=duty-server.example",
            "-ext", "SAN=dns:duty-server.example", "-storetype", "PKCS12", "-keystore", STORE, "-storepass", new String(PASSWORD)).inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509"); keys.init(KeyStore.getInstance(new File(STORE), PASSWORD), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool); server.createContext("/api/events", this::events); server.start();
    }

    private void events(HttpExchange exchange) throws IOException {
        if (!cookie.equals(exchange.getRequestHeaders().getFirst("Cookie"))) { exchange.sendResponseHeaders(401, -1); exchange.close(); return; }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>(List.of("event: ready\n\n")); streams.add(queue);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream"); exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) { for (String event; !(event = queue.take()).isEmpty(); out.flush()) out.write(event.getBytes("UTF-8")); }
        catch (IOException | InterruptedException gone) {} finally { streams.remove(queue); }
    }

    public void incident(String kind, String id) { streams.forEach(queue -> queue.add("event: incident\ndata: {\"kind\":\"" + kind + "\",\"id\":\"" + id + "\"}\n\n")); }

    public void stop() { streams.forEach(queue -> queue.add("")); server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        DutyServer server = new DutyServer(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) { String[] parts = line.trim().split("\\s+"); if (parts.length == 2) server.incident(parts[0], parts[1]); }
        server.stop();
    }
}
