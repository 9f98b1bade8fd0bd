/*
 * Robolectric tests for how the app reacts to phone state changes while blocking is on. A ringing
 * call raises the ring stream back to the saved volume and plays the default ringtone when the
 * saved ringer mode was normal; going off-hook or idle mutes the ring stream again. Each test sets
 * the call state on the shadow TelephonyManager and then broadcasts ACTION_PHONE_STATE_CHANGED.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.key;
import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {

    private final AudioManager audio = (AudioManager) TestApps.app().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Collects every MediaPlayer created, so a test can tell whether a ringtone was started.
     */
    private final List<MediaPlayer> ringtones = new ArrayList<>();

    @Before
    public void aDefaultRingtoneWhileBlocking() {
        // Registers a default ringtone lasting 1000 ms with no preparation delay, so a MediaPlayer
        // can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApps.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtones.add(player));
        // Blocking is on with a saved ring volume of 4, the value a ringing call should restore.
        prefs(R.string.SPMain).edit().putBoolean(key(R.string.SPCBlock), true)
                .putInt(key(R.string.SPCRingerVolume), 4).commit();
    }

    /**
     * Stores the ringer mode saved before blocking and sets the call state on the shadow
     * TelephonyManager; the broadcast itself carries no state extra. The looper is then drained so
     * the reaction has run before the assertions.
     */
    private void call(int state, int savedRingerMode) {
        prefs(R.string.SPMain).edit().putInt(key(R.string.SPCRingerMode), savedRingerMode).commit();
        TelephonyManager telephony = (TelephonyManager) TestApps.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state);
        TestApps.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        TestApps.idle();
    }

    @Test
    public void ringingRestoresTheRingVolumeAndPlaysTheRingtone() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        call(TelephonyManager.CALL_STATE_RINGING, AudioManager.RINGER_MODE_NORMAL);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The newest MediaPlayer must be playing.
        assertTrue(ringtones.get(ringtones.size() - 1).isPlaying());
    }

    @Test
    public void ringingStaysQuietWhenTheSavedModeWasNotNormal() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // A saved vibrate mode leaves the ring stream at 0 and creates no MediaPlayer at all.
        call(TelephonyManager.CALL_STATE_RINGING, AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(ringtones.isEmpty());
    }

    @Test
    public void offHookAndIdleMuteTheRingAgain() {
        int[] states = {TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        for (int state : states) {
            // The ring volume is raised to 4 before each state, so a value of 0 afterwards shows
            // the call state muted it.
            audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
            call(state, AudioManager.RINGER_MODE_NORMAL);
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        }
    }

    @Test
    public void callsWithoutADefaultRingtoneStillReachTheRingVolume() {
        // Makes loading the default ringtone throw IOException. The ring volume must still be
        // restored when the phone rings and muted again when the call goes off-hook.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TestApps.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new IOException("no ringtone"));
        call(TelephonyManager.CALL_STATE_RINGING, AudioManager.RINGER_MODE_NORMAL);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        call(TelephonyManager.CALL_STATE_OFFHOOK, AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
    }
}
