/*
 * Checks that NotiPauserApplication's event, screen-name and exception helpers each produce a
 * Google Analytics hit. The hits are read back from the GAv4 log lines that dry-run mode writes
 * instead of sending anything.
 */
package ixdavel.andriod.notipauser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotiPauserApplicationTest {

    @Test
    public void hitsReachGoogleAnalytics() throws InterruptedException {
        NotiPauserApplication app = (NotiPauserApplication) TestApps.app();
        // Grants the network permissions before any hit is sent.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(app).setDryRun(true);
        app.sendEvent("blocking", "on");
        app.sendScreenName("Home");
        app.sendException("boom");
        // GoogleAnalytics hands the hits on from its own worker thread.
        String hits = "";
        // Polls up to 100 times, 50 ms apart, rebuilding the text of dry-run hit lines on each
        // pass until the exception hit, the last one sent, shows up.
        for (int i = 0; i < 100 && !hits.contains("exd=boom"); i++) {
            Thread.sleep(50);
            TestApps.idle();
            hits = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.startsWith("Dry run enabled. Would have sent hit")) {
                    hits += item.msg + "\n";
                }
            }
        }
        // Each helper's values appear as hit parameters: ec and ea for the event's category and
        // action, cd for the screen name, and exd for the exception description.
        assertTrue(hits, hits.contains("ea=on, ec=blocking"));
        assertTrue(hits, hits.contains("cd=Home"));
        assertTrue(hits, hits.contains("exd=boom"));
    }
}
