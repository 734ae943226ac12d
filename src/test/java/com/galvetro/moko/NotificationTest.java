package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The venue's startup notification when the main screen opens. NotificationHelper reads
 * the notifications once per class loader, so this class asks for a sandbox of its own (a
 * different instrumentation configuration) rather than share the other tests' one.
 */
@Config(instrumentedPackages = "com.galvetro.moko.notification")
public class NotificationTest extends AppTestSupport {
    @Test
    public void startupNotificationIsPostedOnce() {
        openMainScreen();
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Welcome to Demo Mall", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("Lunch sets are 20% off at Harbour Noodles, G/F.", shadowOf(posted.get(0)).getContentText().toString());
        assertEquals(Notification.CATEGORY_REMINDER, posted.get(0).category);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(manager).size());
    }
}
