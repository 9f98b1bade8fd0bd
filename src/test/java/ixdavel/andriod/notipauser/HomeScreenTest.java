package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.key;
import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launcherOpensHomeScreen() {
        MainScreen activity = TestApps.launch();
        assertTrue(activity.findViewById(R.id.sw_block).isShown());
        assertTrue(activity.findViewById(R.id.card_view).isShown());
        assertTrue(activity.findViewById(R.id.card_view2).isShown());
        assertTrue(activity.findViewById(R.id.card_view3).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noblock_app).getVisibility());
    }

    @Test
    public void blockingSurvivesAVisitToACard() {
        TestApps.pick("com.a", "Alpha", 3);
        TestApps.allowNotificationAccess();
        AudioManager audio = (AudioManager) TestApps.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        MainScreen activity = TestApps.launch();
        activity.findViewById(R.id.sw_block).performClick();
        prefs(R.string.SPAppList).edit().putInt("com.a", 2).commit();
        activity.findViewById(R.id.card_view).performClick();
        TestApps.idle();
        activity.onBackPressed();
        TestApps.idle();
        SharedPreferences main = prefs(R.string.SPMain);
        assertEquals(5, main.getInt(key(R.string.SPCNotiVolume), -1));
        assertEquals(2, prefs(R.string.SPAppList).getInt("com.a", -1));
        assertTrue(((Switch) activity.findViewById(R.id.sw_block)).isChecked());
    }
}
