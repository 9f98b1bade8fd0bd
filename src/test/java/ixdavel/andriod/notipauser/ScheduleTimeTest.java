/*
 * Robolectric tests of the schedule screen, which MainScreen opens from its second card and which
 * lists picked apps, each with a switch and start and finish times. Each test sets up installed
 * apps and preferences through TestApps before open() launches MainScreen, so the list reads that
 * state when it is built. Taps go through tap(), which sends touch events to the window. Dialogs
 * are read back through Robolectric's shadows, and stored times through the SPPrevSettingStart and
 * SPPrevSettingEnd preferences, keyed by package name.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTimeTest {

    private MainScreen activity;

    /**
     * Launches MainScreen and clicks the second card. Idling the main looper lets the screen
     * switch run before the list is looked up; without it the lookup would run first.
     */
    private ListView open() {
        activity = TestApps.launch();
        activity.findViewById(R.id.card_view2).performClick();
        TestApps.idle();
        return activity.findViewById(R.id.schedule_List);
    }

    /**
     * Asks the adapter for a fresh row with no view to reuse. The row is not attached to the list
     * or laid out, so callers change its widgets directly rather than through tap().
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Touches the centre of the view as a finger does, through the activity's window. */
    private void tap(View view) {
        // The centre comes from window coordinates: a view at (10, 20) that is 100 by 40 is
        // touched at (60, 40).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by a second, rather than only idling, lets work the touch posts,
        // delayed or not, run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void schedulesAreSwitchedAndTimed() {
        TestApps.pick("com.b", "Beta", 0);
        // Removing Beta's launcher filter leaves it with no launch intent, so tapping its name
        // below is expected to start nothing.
        shadowOf(TestApps.app().getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.b", "com.b.Main"));
        TestApps.pick("com.a", "Alpha", 0);
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_scheduleMsg).getVisibility());
        // Alpha is expected in the first row although Beta was picked first.
        View alpha = list.getChildAt(0);
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.textViewApp)).getText().toString());

        tap(alpha.findViewById(R.id.textViewApp));
        assertEquals("com.a", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        tap(list.getChildAt(1).findViewById(R.id.textViewApp));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Switching a schedule on is expected to store a default window of 08:30 to 18:00 and show
        // the row's time section.
        tap(alpha.findViewById(R.id.swNoti_schedule));
        assertTrue(((SwitchCompat) alpha.findViewById(R.id.swNoti_schedule)).isChecked());
        assertEquals("08:30", prefs(R.string.SPPrevSettingStart).getString("com.a", null));
        assertEquals("18:00", prefs(R.string.SPPrevSettingEnd).getString("com.a", null));
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.layoutNotiScheduleBottom).getVisibility());

        tap(alpha.findViewById(R.id.tvFinishTimeVal));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(18, shadowOf(picker).getHourOfDay());
        assertTrue(shadowOf(picker).getIs24HourView());
        // Setting the time and pressing the positive button goes through the dialog's own
        // listener, so the new value must reach both the preferences and the row's label.
        picker.updateTime(21, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals("21:05", prefs(R.string.SPPrevSettingEnd).getString("com.a", null));
        assertEquals("21:05", ((TextView) alpha.findViewById(R.id.tvFinishTimeVal)).getText().toString());

        ((SwitchCompat) alpha.findViewById(R.id.swNoti_schedule)).setChecked(false);
        // Switching off, done directly rather than by tap(), is expected to remove both stored
        // times for the package.
        assertFalse(prefs(R.string.SPPrevSettingStart).contains("com.a"));
        assertFalse(prefs(R.string.SPPrevSettingEnd).contains("com.a"));
    }

    @Test
    public void thePickerSurvivesARotation() {
        TestApps.pick("com.a", "Alpha", 0);
        prefs(R.string.SPPrevSettingStart).edit().putString("com.a", "08:30").commit();
        // The picker opened here must be restored by the recreated activity. Its hour comes from
        // the stored 08:30, and confirming it must still write the start time.
        tap(open().getChildAt(0).findViewById(R.id.tvStartTimeVal));
        activity.recreate();
        TestApps.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(8, shadowOf(picker).getHourOfDay());
        picker.updateTime(9, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals("09:15", prefs(R.string.SPPrevSettingStart).getString("com.a", null));
    }

    @Test
    public void aSecondScheduleIsRefusedWhenUnpaid() {
        TestApps.pick("com.a", "Alpha", 0);
        TestApps.pick("com.b", "Beta", 0);
        prefs(R.string.SPPrevSettingStart).edit().putString("com.a", "08:30").commit();
        ListView list = open();
        SwitchCompat beta = row(list, 1).findViewById(R.id.swNoti_schedule);
        // Alpha already holds a schedule, so turning Beta on is expected to be undone at once,
        // store nothing for com.b and show the dialog tagged "schedule time".
        beta.setChecked(true);
        assertFalse(beta.isChecked());
        assertFalse(prefs(R.string.SPPrevSettingStart).contains("com.b"));
        assertEquals(activity.getString(R.string.schedule_time_msg),
                TestApps.message(TestApps.dialog(activity, "schedule time")));
    }

    @Test
    public void withoutAppsGoHomeShowsTheHomeScreen() {
        // With nothing picked the empty-list message shows, and going home must bring back the
        // block switch with an empty back stack.
        open();
        assertTrue(activity.findViewById(R.id.tv_scheduleMsg).isShown());
        activity.findViewById(R.id.btn_goto_home).performClick();
        TestApps.idle();
        assertTrue(activity.findViewById(R.id.sw_block).isShown());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
