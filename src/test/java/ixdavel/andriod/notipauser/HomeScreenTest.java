/*
 * Robolectric tests for the home screen that MainScreen opens first: its switch and three cards,
 * moving to each card's screen and back, and what the blocking switch does to SPMain, the audio
 * streams, the SPAppList counts, the widgets and the permission prompts. Each test seeds
 * preferences through TestApps before launching, and reads or sets volumes on the AudioManager
 * directly.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.key;
import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Volumes set here before launch are the values the switch is expected to save and later
     * restore.
     */
    private final AudioManager audio = (AudioManager) TestApps.app().getSystemService(Context.AUDIO_SERVICE);

    /**
     * Resets the static purchase flag so a paid state does not carry into the next test.
     */
    @After
    public void unpaid() {
        MainScreen.proPurchaseMade = false;
    }

    @Test
    public void launcherOpensHomeScreen() {
        MainScreen activity = TestApps.launch();
        assertTrue(activity.findViewById(R.id.sw_block).isShown());
        assertTrue(activity.findViewById(R.id.card_view).isShown());
        assertTrue(activity.findViewById(R.id.card_view2).isShown());
        assertTrue(activity.findViewById(R.id.card_view3).isShown());
        assertTrue(activity.findViewById(R.id.tv_noblock_app).isShown());
        assertTrue(activity.findViewById(R.id.tv_nosc_app).isShown());
        assertTrue(activity.findViewById(R.id.tv_nomissed_app).isShown());
    }

    @Test
    public void cardsOpenTheirScreensAndUpOrBackReturnsHome() {
        MainScreen activity = TestApps.launch();
        int[] cards = {R.id.card_view, R.id.card_view2, R.id.card_view3};
        int[] titles = {R.string.blocked_app, R.string.schedule, R.string.missed_noti};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            TestApps.idle();
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // The second card goes back with Up, which pops the whole "dashboard" back stack; the
            // others go back with Back. Either way the stack empties, and MainScreen's back-stack
            // listener restores the app name and hides the arrow.
            if (i == 1) {
                activity.onSupportNavigateUp();
            } else {
                activity.onBackPressed();
            }
            TestApps.idle();
            assertTrue(activity.findViewById(R.id.sw_block).isShown());
            assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void blockingOnSavesVolumesMutesAndStartsCountsFromZero() {
        // The apps start with counts of 3 and 1 to show that switching on resets them to 0.
        TestApps.pick("com.a", "Alpha", 3);
        TestApps.pick("com.b", "Beta", 1);
        TestApps.allowNotificationAccess();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        MainScreen activity = TestApps.launch();
        activity.findViewById(R.id.sw_block).performClick();

        SharedPreferences main = prefs(R.string.SPMain);
        assertTrue(main.getBoolean(key(R.string.SPCBlock), false));
        // The notification volume, ring volume and ringer mode in effect before muting are saved
        // under their SPMain keys.
        assertEquals(5, main.getInt(key(R.string.SPCNotiVolume), -1));
        assertEquals(4, main.getInt(key(R.string.SPCRingerVolume), -1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, main.getInt(key(R.string.SPCRingerMode), -1));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.a", -1));
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.b", -1));
        // Both widget providers receive a broadcast.
        assertTrue(TestApps.broadcastTo(NotiPauserWidget.class));
        assertTrue(TestApps.broadcastTo(NotiWidgets.class));
        // Switching on also shows the phone-state prompt. Its Allow button requests
        // READ_PHONE_STATE, and afterwards SPCPhonePermCnt reads 1.
        DialogFragment prompt = TestApps.dialog(activity, "phone state perm");
        assertEquals(activity.getString(R.string.phone_perm_msg), TestApps.message(prompt));
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, main.getInt(key(R.string.SPCPhonePermCnt), 0));
    }

    @Test
    public void phoneStatePromptIsShownAtMostTwice() {
        TestApps.pick("com.a", "Alpha", 0);
        TestApps.allowNotificationAccess();
        // With the prompt count already at 2, no prompt is shown, but blocking still turns on.
        prefs(R.string.SPMain).edit().putInt(key(R.string.SPCPhonePermCnt), 2).commit();
        MainScreen activity = TestApps.launch();
        activity.findViewById(R.id.sw_block).performClick();
        assertNull(TestApps.dialog(activity, "phone state perm"));
        assertTrue(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), false));
    }

    @Test
    public void blockingWithoutAppsIsRefused() {
        TestApps.allowNotificationAccess();
        MainScreen activity = TestApps.launch();
        Switch sw = activity.findViewById(R.id.sw_block);
        sw.performClick();
        // With no picked apps, the switch shows the no_app_err toast and falls back to off without
        // saving the flag.
        assertEquals(activity.getString(R.string.no_app_err), ShadowToast.getTextOfLatestToast());
        assertFalse(sw.isChecked());
        assertFalse(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), false));
    }

    @Test
    public void switchingOnAfterTheWidgetBlockedKeepsTheSavedVolume() {
        TestApps.pick("com.a", "Alpha", 0);
        TestApps.allowNotificationAccess();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        MainScreen activity = TestApps.launch();
        // The "blocked" broadcast lets the widget block and mute first. Two clicks on the home
        // switch must still end with the notification volume at the 5 in effect before muting, not
        // the muted 0.
        TestApps.app().sendBroadcast(new Intent("blocked").setClass(TestApps.app(), NotiPauserWidget.class));
        TestApps.idle();
        Switch sw = activity.findViewById(R.id.sw_block);
        sw.performClick();
        sw.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void anUninstalledScheduledAppIsLeftOffTheCard() {
        TestApps.pick("com.a", "Alpha", 0);
        // com.gone has a schedule but was never installed, so only Alpha can fill the schedule
        // card's rows, and the two row texts joined must equal exactly "Alpha".
        prefs(R.string.SPPrevSettingStart).edit().putString("com.gone", "08:30").putString("com.a", "09:00").commit();
        MainScreen activity = TestApps.launch();
        assertEquals("Alpha", text(activity, R.id.tv_sc_time1) + text(activity, R.id.tv_sc_time2));
    }

    @Test
    public void blockingWithoutNotificationAccessAsksForIt() {
        TestApps.pick("com.a", "Alpha", 0);
        MainScreen activity = TestApps.launch();
        Switch sw = activity.findViewById(R.id.sw_block);
        sw.performClick();
        assertFalse(sw.isChecked());
        // The prompt is shown under the "enable permission" tag and is built by
        // Dashboard.NotiAcessFragment. Its positive button opens the notification-listener
        // settings screen.
        DialogFragment prompt = TestApps.dialog(activity, "enable permission");
        assertTrue(prompt instanceof Dashboard.NotiAcessFragment);
        assertEquals(activity.getString(R.string.grant_noti_access_msg), TestApps.message(prompt));
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void blockingOffRestoresVolumeAndKeepsFiveAppsWhenUnpaid() {
        // Seven picks while unpaid. The first click switches blocking off, restores the saved
        // volume of 6 and trims SPAppList to five apps.
        for (int i = 1; i <= 7; i++) {
            TestApps.pick("com.app" + i, "App " + i, 0);
        }
        prefs(R.string.SPMain).edit().putBoolean(key(R.string.SPCBlock), true)
                .putInt(key(R.string.SPCNotiVolume), 6).commit();
        MainScreen activity = TestApps.launch();
        Switch sw = activity.findViewById(R.id.sw_block);
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(prefs(R.string.SPMain).getBoolean(key(R.string.SPCBlock), true));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(5, prefs(R.string.SPAppList).getAll().size());
        assertTrue(TestApps.broadcastTo(NotiPauserWidget.class));
        assertTrue(TestApps.broadcastTo(NotiWidgets.class));

        // After payment, an eighth pick added to the five remaining gives six entries, and the
        // next click must leave all six in place.
        MainScreen.proPurchaseMade = true;
        TestApps.pick("com.app8", "App 8", 0);
        sw.performClick();
        assertEquals(6, prefs(R.string.SPAppList).getAll().size());
    }

    @Test
    public void blockingSurvivesAVisitToACard() {
        TestApps.pick("com.a", "Alpha", 3);
        TestApps.allowNotificationAccess();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        MainScreen activity = TestApps.launch();
        activity.findViewById(R.id.sw_block).performClick();
        // A count changed after switching on must survive the card visit. Returning home must not
        // rerun the switch-on steps, which would zero the count and save the muted volume over the
        // stored 5.
        prefs(R.string.SPAppList).edit().putInt("com.a", 2).commit();
        activity.findViewById(R.id.card_view).performClick();
        TestApps.idle();
        activity.onBackPressed();
        TestApps.idle();
        assertEquals(5, prefs(R.string.SPMain).getInt(key(R.string.SPCNotiVolume), -1));
        assertEquals(2, prefs(R.string.SPAppList).getInt("com.a", -1));
        assertTrue(((Switch) activity.findViewById(R.id.sw_block)).isChecked());
    }

    @Test
    public void cardsSummarizeAppsSchedulesAndMissedCounts() {
        // Six picks: App 1 and App 2 with a count of 0, and App 3 to App 6 with a count equal to
        // their number. App 1 to App 4 get schedules, for example 01:00 to 11:30 for App 1.
        for (int i = 1; i <= 6; i++) {
            TestApps.pick("com.app" + i, "App " + i, i < 3 ? 0 : i);
        }
        SharedPreferences.Editor start = prefs(R.string.SPPrevSettingStart).edit();
        SharedPreferences.Editor end = prefs(R.string.SPPrevSettingEnd).edit();
        for (int i = 1; i <= 4; i++) {
            start.putString("com.app" + i, "0" + i + ":00");
            end.putString("com.app" + i, "1" + i + ":30");
        }
        start.commit();
        end.commit();
        MainScreen activity = TestApps.launch();

        assertFalse(activity.findViewById(R.id.tv_noblock_app).isShown());
        assertTrue(activity.findViewById(R.id.rl_block_app2).isShown());
        // The apps card shows four names and "+2 more" for the other two. The names may come in
        // any order, so only their joined length is checked; each label is five characters.
        assertEquals("+2 more", text(activity, R.id.tv_more_app));
        String apps = text(activity, R.id.tv_ap1) + text(activity, R.id.tv_ap2) + text(activity, R.id.tv_ap3) + text(activity, R.id.tv_ap4);
        assertEquals(4 * "App 1".length(), apps.length());

        assertTrue(activity.findViewById(R.id.rl_schedule2).isShown());
        // Four scheduled apps end the card with "+1 more". The first row's label, for example "App
        // 3", gives back its package, and that package's stored start and end times must be the
        // ones shown.
        assertEquals("+1 more", text(activity, R.id.tv_sc_app));
        String row = text(activity, R.id.tv_sc_time1);
        String pack = "com.app" + row.substring(4);
        assertEquals(prefs(R.string.SPPrevSettingStart).getString(pack, ""), text(activity, R.id.tv_st_Val));
        assertEquals(prefs(R.string.SPPrevSettingEnd).getString(pack, ""), text(activity, R.id.tv_ft_Val));

        int[][] missed = {{R.id.tv_miss_noti1, R.id.tv_miss_count}, {R.id.tv_miss_noti2, R.id.tv_miss_count2},
                {R.id.tv_miss_noti3, R.id.tv_miss_count3}};
        // Each of the three missed slots shows a label such as "App 5", whose digit equals the
        // count beside it because App N from 3 on was given the count N. Only apps with counts of
        // 3 or more can fill these slots.
        for (int[] slot : missed) {
            String label = text(activity, slot[0]);
            assertEquals(label.substring(4), text(activity, slot[1]));
            assertTrue(Integer.parseInt(label.substring(4)) >= 3);
        }
        assertFalse(activity.findViewById(R.id.tv_nomissed_app).isShown());
    }

    /**
     * Reads a view's text; the cast fails for a view that is not a TextView.
     */
    private static String text(MainScreen activity, int id) {
        View view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
