/*
 * Calls NotiPauserListener directly with built StatusBarNotifications. The tests check that posts
 * from picked apps raise their SPAppList counts and refresh the big widget only while SPMain's
 * blocking flag is on.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.key;
import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotiPauserListenerTest {

    private NotiPauserListener listener;

    /**
     * Two picked apps with counts of 0, and one installed but unpicked app, com.x, whose posts
     * must never be counted.
     */
    @Before
    public void twoPickedApps() {
        TestApps.pick("com.a", "Alpha", 0);
        TestApps.pick("com.b", "Bravo", 0);
        TestApps.install("com.x", "Xray");
        listener = Robolectric.setupService(NotiPauserListener.class);
    }

    /**
     * Wraps an empty Notification for the given package, using the package as the tag and 1 as the
     * id; the listener reads only the package name.
     */
    private void post(String pack) {
        listener.onNotificationPosted(new StatusBarNotification(pack, pack, 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void notificationsOfPickedAppsCountWhileBlocking() {
        prefs(R.string.SPMain).edit().putBoolean(key(R.string.SPCBlock), true).commit();
        post("com.a");
        post("com.a");
        post("com.b");
        post("com.x");
        // Two posts from com.a give 2 and one from com.b gives 1, while com.x never gets a key.
        assertEquals(2, prefs(R.string.SPAppList).getInt("com.a", -1));
        assertEquals(1, prefs(R.string.SPAppList).getInt("com.b", -1));
        assertFalse(prefs(R.string.SPAppList).contains("com.x"));
        assertTrue(TestApps.broadcastTo(NotiPauserWidget.class));
    }

    @Test
    public void nothingCountsWhileBlockingIsOff() {
        // SPCBlock is never set in this test, so the flag reads false. The count stays 0 and no
        // widget broadcast is sent.
        post("com.a");
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.a", -1));
        assertFalse(TestApps.broadcastTo(NotiPauserWidget.class));
    }
}
