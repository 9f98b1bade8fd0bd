package ixdavel.andriod.notipauser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The app's prompts. The caller puts true under the prompt's key on the activity's intent and
 * shows this dialog with the same key as its tag; the extra is removed once read. The
 * notification-access prompt is the one Dashboard.NotiAcessFragment builds.
 */
public class NPAlertDialog extends Dashboard.NotiAcessFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        if (readExtra(intent, "enable permission")) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (readExtra(intent, "phone state perm")) {
            builder.setTitle(R.string.phone_perm_title)
                    .setMessage(R.string.phone_perm_msg)
                    .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
        } else {
            builder.setTitle(R.string.free_version).setPositiveButton(R.string.ok, null);
            if (readExtra(intent, "three apps")) {
                builder.setMessage(R.string.three_apps_msg);
            } else if (readExtra(intent, "schedule time")) {
                builder.setMessage(R.string.schedule_time_msg);
            }
        }
        return builder.create();
    }

    private static boolean readExtra(Intent intent, String key) {
        boolean set = intent.getBooleanExtra(key, false);
        intent.removeExtra(key);
        return set;
    }
}
