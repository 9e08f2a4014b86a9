// Runs the app (README) and prints each notification as it is posted. Not run by a plain mvn test.
package com.dorviren.rescue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signs in with the cookie given by the "cookie" system property before the activity is built,
 * then prints notifications until the service stops itself or the time runs out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test public void run() throws InterruptedException {
        CookieManager.getInstance().setCookie(BuildConfig.SERVER_ORIGIN, System.getProperty("cookie"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds the service from the intent MainActivity started, then runs create and one
        // startCommand, as the system would.
        DutyService service = Robolectric.buildService(DutyService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        Map<String, Notification> shown = new HashMap<>();
        // The run time comes from the "seconds" property, 60 by default; for example, -Dseconds=5
        // sets the deadline 5000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        for (boolean over = false; !over; Thread.sleep(100)) {
            // The end check runs before the scan, so the loop still makes one last pass over the
            // notifications after a stop or the deadline.
            over = shadowOf(service).isStoppedBySelf() || System.currentTimeMillis() > end;
            for (var posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification n = posted.getNotification();
                // put returns the notification stored under the previous tag/id key, so a reposted
                // Notification object prints again while one left unchanged is skipped.
                if (shown.put(posted.getTag() + "/" + posted.getId(), n) != n) System.out.println(n.getChannelId() + " [" + posted.getTag() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
