/*
 * Keeps incoming calls audible while notifications are blocked. Each broadcast reads the current
 * call state from TelephonyManager and acts only when SPCBlock in the SPMain preferences is true.
 * On ringing, if the saved ringer mode is normal, it restores the saved ring volume and plays the
 * default ringtone itself. On answering or hang-up it stops that ringtone and sets ring volume
 * back to 0. The ringtone is kept in a static field because each broadcast may reach a new
 * receiver instance.
 */
package ixdavel.andriod.notipauser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {

    // The ringtone started on ringing, which answering or ending the call stops.
    private static Ringtone ringtone;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp=context.getSharedPreferences(context.getString(R.string.SPMain),Context.MODE_PRIVATE);
        // Outside the blocked state the receiver leaves calls entirely to the system.
        if(sp.getBoolean(context.getString(R.string.SPCBlock),false)){
            TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager.getCallState()==TelephonyManager.CALL_STATE_RINGING){
                // A missing ringer-mode entry reads as 0, which is RINGER_MODE_SILENT, so no
                // ringtone is played.
                if(sp.getInt(context.getString(R.string.SPCRingerMode),0)==AudioManager.RINGER_MODE_NORMAL){
                    AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, sp.getInt(context.getString(R.string.SPCRingerVolume), 0), 0);
                    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    Ringtone r = ringtone = RingtoneManager.getRingtone(context, alert);
                    if(r!=null)
                    r.play();
                }
            }
            else if(telephonyManager.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK){
                Ringtone r = ringtone;
                if(r!=null)
                r.stop();
                AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // Returns the ring stream to 0, keeping it silent for the rest of the blocked
                // period.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            }
            else if(telephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE){
                Ringtone r = ringtone;
                // Null when no ringtone was started.
                if(r!=null)
                r.stop();
                AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            }

        }
    }
}
