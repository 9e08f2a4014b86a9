/*
 * Robolectric tests run MainActivity and DutyService against a local DutyServer. Each test calls
 * start with a cookie, which sets the cookie, builds the activity, and builds the service from the
 * intent the activity started. The tests then push events with server.incident or cut the stream
 * with server.stop, and they poll notifications through text and await. The status notification
 * uses id 50 with a null tag. Alerts use id 51, with a "" tag for general alerts or the incident
 * id for an incident. @Before and @After give each test a fresh server and destroy the service.
 */
package com.dorviren.rescue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.CookieManager;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.DutyServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * COOKIE is the session the server accepts. READY is the status text expected once the stream
     * is live.
     */
    private static final String COOKIE = "sid=signed-in", READY = "Live ချိတ်ဆက်ထားပါသည်";
    private static final int STATUS = 50, ALERT = 51;
    private DutyServer server;
    private ServiceController<DutyService> service;
    private NotificationManager manager;
    private MainActivity activity;

    @Before public void startServer() throws Exception { server = new DutyServer(COOKIE); }
    /** The server goes first: the JDK's disconnect, unlike Android's, waits out a blocked read. */
    @After public void stop() { server.stop(); service.destroy(); }

    /**
     * The cookie is set before the activity is built, and manager exists only after this runs, so
     * every test calls start first.
     */
    private void start(String cookie) {
        CookieManager.getInstance().setCookie(BuildConfig.SERVER_ORIGIN, cookie);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(DutyService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        manager = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Returns null when nothing is posted under that tag and id, which lets await poll for a
     * notification that is still missing.
     */
    private String text(String tag, int id) {
        Notification posted = shadowOf(manager).getNotification(tag, id);
        return posted == null ? null : posted.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Polls every 50 ms and fails with "timed out" after 30 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Test public void launchLoadsServerAndStartsDutyService() {
        start(COOKIE);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(BuildConfig.SERVER_ORIGIN, shadowOf(web).getLastLoadedUrl());
        assertEquals(DutyService.class.getName(), service.getIntent().getComponent().getClassName());
    }

    @Test public void signedInAlertsOnNewAndResync() throws Exception {
        start(COOKIE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("duty").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("live_sos").getImportance());
        await(() -> READY.equals(text(null, STATUS)));
        await(() -> "တာဝန်ကျ အသိပေးမှု စတင်ပါပြီ။ လက်ရှိစာရင်း စစ်ပါ။".equals(text("", ALERT)));
        server.incident("new", "7");
        server.incident("closed", "9");
        server.incident("resync", "8");
        // Events arrive in order on one stream, so once the alert for 8 is shown, 7 and 9 have
        // already been handled.
        await(() -> text("8", ALERT) != null);
        assertEquals("အကူအညီတောင်းခံမှု စာရင်း စစ်ပါ။", text("7", ALERT));
        assertNull(text("9", ALERT));
        Notification first = shadowOf(manager).getNotification("7", ALERT);
        server.incident("new", "7");
        await(() -> shadowOf(manager).getNotification("7", ALERT) != first);
        // Four notifications remain (status, the "" alert, 7 and 8), because reposting 7 replaces
        // the notification under the same tag and id.
        assertEquals(4, manager.getActiveNotifications().length);
    }

    @Test public void wrongCookieAsksToSignInAndStops() throws Exception {
        // The server answers 401 to this cookie.
        start("sid=expired");
        await(() -> "အကောင့်သက်တမ်းကုန်နိုင်ပါသည်။ ပြန်ဝင်ပါ။".equals(text("", ALERT)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void lostStreamReconnectsAfterBackoff() throws Exception {
        start(COOKIE);
        await(() -> READY.equals(text(null, STATUS)));
        server.stop();
        await(() -> "ချိတ်ဆက်မှု ပြတ်နေပါသည်။ အရန်ဆက်သွယ်ရေး သုံးပါ။".equals(text(null, STATUS)));
        // The new server takes the same port, so the service's reconnect reaches it.
        server = new DutyServer(COOKIE);
        await(() -> "ပြန်ချိတ်ဆက်ပြီးပါပြီ။ လက်ရှိစာရင်း စစ်ပါ။".equals(text("", ALERT)));
    }

    @Test public void stopActionStopsAndRemovesStatus() throws Exception {
        start(COOKIE);
        await(() -> READY.equals(text(null, STATUS)));
        shadowOf(manager).getNotification(STATUS).actions[0].actionIntent.send();
        // The action's send only records the start intent, so it is delivered here by hand as
        // start id 2.
        service.get().onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The server is stopped before destroy, as in stop(), so that destroy does not wait out a
        // blocked read.
        server.stop();
        service.destroy();
        assertNull(shadowOf(manager).getNotification(STATUS));
    }

    @Test public void tappingAlertOpensMainActivity() throws Exception {
        start(COOKIE);
        await(() -> text("", ALERT) != null);
        server.incident("new", "7");
        await(() -> text("7", ALERT) != null);
        shadowOf(manager).getNotification("7", ALERT).contentIntent.send();
        var open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The alert carries its incident id in the data URI of the MainActivity intent.
        assertEquals("ksrescue://incident/7", open.getDataString());
    }
}
