/*
 * Robolectric tests for the missed-notification list reached from the third home card, and for
 * ActivityLog, which shows the same list. Apps with a zero count are left out, each row shows its
 * count, a tap opens that app, and Clear All zeroes every count.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedNotificationTest {

    /**
     * Builds a new row view for the position and reads its count text.
     */
    private static String count(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textViewNotis)).getText().toString();
    }

    @Test
    public void missedCountsAreListedOpenedAndCleared() {
        TestApps.pick("com.c", "Charlie", 5);
        TestApps.pick("com.b", "Bravo", 0);
        TestApps.pick("com.a", "Alpha", 3);
        MainScreen activity = TestApps.launch();
        activity.findViewById(R.id.card_view3).performClick();
        TestApps.idle();
        ListView list = activity.findViewById(R.id.missedNotiList);
        // Bravo's count of 0 keeps it off the list, leaving two rows: Alpha with 3, then Charlie
        // with 5.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", list.getAdapter().getItem(0));
        assertEquals("3", count(list, 0));
        assertEquals("Charlie", list.getAdapter().getItem(1));
        assertEquals("5", count(list, 1));

        // Clicking position 1 starts an activity in com.c, Charlie's package.
        list.performItemClick(null, 1, 1);
        assertEquals("com.c", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Clear All empties the list but keeps all three packages picked, each with a count of 0,
        // and refreshes the big widget.
        activity.findViewById(R.id.buttonClearAll).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.c", -1));
        assertEquals(3, prefs(R.string.SPAppList).getAll().size());
        assertTrue(TestApps.broadcastTo(NotiPauserWidget.class));
    }

    @Test
    public void activityLogListsAndClearsMissedCounts() {
        TestApps.pick("com.a", "Alpha", 4);
        TestApps.pick("com.b", "Bravo", 0);
        MainScreen activity = TestApps.launch();
        // commitNow runs the transaction at once, so the list exists on the next line without
        // draining the looper.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main, new ActivityLog()).commitNow();
        ListView list = activity.findViewById(R.id.missedNotiList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("4", count(list, 0));
        activity.findViewById(R.id.buttonClearAll).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }
}
