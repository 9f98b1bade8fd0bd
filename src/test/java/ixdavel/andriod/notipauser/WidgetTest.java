/*
 * Robolectric tests of the two home-screen widgets: the large NotiPauserWidget with its ranked app
 * list, and the small NotiWidgets switch. Each test sets up picks and the notification volume,
 * creates a widget through the shadow AppWidgetManager and clicks its inflated views. After each
 * click the looper is idled, so the work the click posts runs before the view, the preferences and
 * the volume are checked. The block state is read from the SPCBlock flag in the SPMain
 * preferences.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.key;
import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit builds a new instance for each test, so these handles are looked up once per test.
     */
    private final AudioManager audio = (AudioManager) TestApps.app().getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestApps.app()));

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static void tap(View widget, int id) {
        widget.findViewById(id).performClick();
        TestApps.idle();
    }

    @Test
    public void bigWidgetShowsTopFiveAndItsButtonsWork() {
        // Missed counts 1 to 6, plus App 0 with 0, give seven picks. The widget is expected to
        // show the five highest in descending order, App 6 (6) first and App 2 (2) fifth, leaving
        // out App 1 and App 0.
        for (int i = 1; i <= 6; i++) {
            TestApps.pick("com.app" + i, "App " + i, i);
        }
        TestApps.pick("com.app0", "App 0", 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        int id = widgets.createWidget(NotiPauserWidget.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals("App 6", text(widget, R.id.textViewApp1));
        assertEquals("6", text(widget, R.id.textViewApp1Val));
        assertEquals("App 2", text(widget, R.id.textViewApp5));
        assertEquals("2", text(widget, R.id.textViewApp5Val));

        int yellow = TestApps.app().getResources().getColor(R.color.notiStatusYellow);
        assertEquals(yellow, ((TextView) widget.findViewById(R.id.textViewUnblock)).getCurrentTextColor());

        // Unblocking while already unblocked must leave the volume at 5.
        tap(widget, R.id.imageViewUnblocked);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // After two taps on block the test expects blocking on, volume 0, counts reset (com.app6
        // back to 0) and an empty first row.
        tap(widget, R.id.imageViewBlocked);
        tap(widget, R.id.imageViewBlocked);
        assertTrue(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), false));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.app6", -1));
        assertEquals("", text(widget, R.id.textViewApp1));
        assertEquals(R.drawable.btn_radio_on, background(widget, R.id.imageViewBlocked));
        assertEquals(yellow, ((TextView) widget.findViewById(R.id.textViewBlock)).getCurrentTextColor());

        // Unblocking brings the volume back to the 5 it had before blocking.
        tap(widget, R.id.imageViewUnblocked);
        assertFalse(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), true));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(R.drawable.btn_radio_on, background(widget, R.id.imageViewUnblocked));

        // Clear all resets counts to 0 but keeps all seven picked apps in the list.
        prefs(R.string.SPAppList).edit().putInt("com.app3", 3).commit();
        tap(widget, R.id.buttonClearAll);
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.app3", -1));
        assertEquals(7, prefs(R.string.SPAppList).getAll().size());

        tap(widget, R.id.widgetMain);
        assertOpensMainScreen();
    }

    @Test
    public void smallWidgetShowsTheBlockStateAndItsButtonsWork() {
        int id = widgets.createWidget(NotiWidgets.class, R.layout.noti_widgets);
        View widget = widgets.getViewFor(id);
        // With no apps picked, the block tap is refused with a toast and the state stays
        // unblocked.
        tap(widget, R.id.iv_Blocked);
        assertEquals(TestApps.app().getString(R.string.no_app_err_widget), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), false));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.textViewUnblock).getVisibility());
        assertEquals(R.drawable.btn_off_sw, background(widget, R.id.iv_Unblocked_grey));

        TestApps.pick("com.a", "Alpha", 2);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        tap(widget, R.id.iv_Unblocked);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        tap(widget, R.id.iv_Blocked);
        tap(widget, R.id.iv_Blocked);
        assertTrue(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), false));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.textViewBlock).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.textViewUnblock).getVisibility());
        assertEquals(R.drawable.btn_on_sw, background(widget, R.id.iv_Blocked));

        tap(widget, R.id.iv_Unblocked);
        assertFalse(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), true));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(R.drawable.on_grey, background(widget, R.id.iv_Blocked));

        tap(widget, R.id.notiWidget_main);
        assertOpensMainScreen();
    }

    /**
     * Reads the resource id the view's background drawable was inflated from, so it can be
     * compared with R.drawable ids.
     */
    private static int background(View widget, int id) {
        return shadowOf(widget.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void assertOpensMainScreen() {
        // Takes the next started intent off the shadow's queue and expects MainScreen with the
        // click extra set to true.
        Intent started = shadowOf(TestApps.app()).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("click", false));
    }
}
