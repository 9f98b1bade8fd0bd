/*
 * Builds the home screen fragment, which shows three cards: up to four blocked apps, up to three
 * scheduled apps with their start and finish times, and up to three apps with missed-notification
 * counts. The cards are filled from SharedPreferences each time the view is made. onCreate must
 * run before onCreateView because it opens the four preference files and editors that the view
 * code and the switch listener share. Tapping a card swaps in its detail screen and adds it to the
 * back stack. The block switch writes the block flag, saves audio levels, mutes or restores the
 * notification stream and asks both widget providers to refresh.
 */
package ixdavel.andriod.notipauser;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class HomeDashboard extends Fragment {

    /**
     * Host activity, captured in onCreate. It serves as the Context for preferences, the package
     * manager, the audio service and the widget broadcasts.
     */
    private Activity mainActivity;
    /**
     * Editor for spMain, shared by the view code and the listener. It is used with both apply and
     * commit, and it stays usable after either call.
     */
    SharedPreferences.Editor spMainEdit;
    /**
     * Looked up again in each branch of the switch listener before use, so it is never read while
     * still unset.
     */
    private AudioManager manager;
    private TextView tv1;
    private CardView cv1, cv2, cv3;
    private TextView tv_miss_noti;
    SharedPreferences spMain;

    private String packageName = "ixdavel.andriod.notipauser";
    /**
     * Keys are package names of the apps chosen for blocking. Values are read as int
     * missed-notification counts and are reset to 0 when blocking starts.
     */
    private SharedPreferences spAppList;
    private SharedPreferences.Editor spAppListEdit;
    private SharedPreferences.Editor spObjPrevSettingsStartEdit, spObjPrevSettingsEndEdit;
    /**
     * Both files are keyed by package name and hold the start and finish time strings shown on the
     * schedule card.
     */
    private SharedPreferences spObjPrevSettingsStart, spObjPrevSettingsEnd;
    private TextView tv_main;
    private TextView tv_schedule;
    Switch sw;
    /**
     * Saved block flag, read from SPCBlock each time the view is made.
     */
    private boolean blocked;
    private final int APP_PERM_RESULT = 4;
    RelativeLayout rl_main;

    ActionBar ab;

    /**
     * Opens the four preference files once per fragment instance. The start file is opened through
     * the activity and the end file through the application; both calls give the same named,
     * private file for this app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();

        spMain = mainActivity.getSharedPreferences(getString(R.string.SPMain), Context.MODE_PRIVATE);
        spMainEdit = spMain.edit();

        spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppList), Context.MODE_PRIVATE);
        spAppListEdit = spAppList.edit();

        spObjPrevSettingsStart = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSettingStart), Context.MODE_PRIVATE);
        spObjPrevSettingsStartEdit = spObjPrevSettingsStart.edit();

        spObjPrevSettingsEnd = mainActivity.getApplication().getSharedPreferences(mainActivity.getString(R.string.SPPrevSettingEnd), Context.MODE_PRIVATE);
        spObjPrevSettingsEndEdit = spObjPrevSettingsEnd.edit();

    }

    /**
     * Inflates the dashboard and fills the three cards in the order blocked apps, scheduled apps,
     * missed notifications. It then restores the switch, attaches its listener and wires each card
     * to open its detail fragment. Rows that get no app keep the visibility set in the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.home_dashboard, container, false);
        rl_main = view.findViewById(R.id.main);

        RelativeLayout rl_app = view.findViewById(R.id.layout_app);
        tv_main = view.findViewById(R.id.tv_block);
        sw = view.findViewById(R.id.sw_block);
        cv1 = view.findViewById(R.id.card_view);
        tv1 = view.findViewById(R.id.tv_app);
        ImageView imageView = view.findViewById(R.id.iv_arrow);

        ImageView iv_ap1 = view.findViewById(R.id.iv_ap1);
        TextView tv_ap1 = view.findViewById(R.id.tv_ap1);
        ImageView iv_ap2 = view.findViewById(R.id.iv_ap2);
        TextView tv_ap2 = view.findViewById(R.id.tv_ap2);
        ImageView iv_ap3 = view.findViewById(R.id.iv_ap3);
        TextView tv_ap3 = view.findViewById(R.id.tv_ap3);
        ImageView iv_ap4 = view.findViewById(R.id.iv_ap4);
        TextView tv_ap4 = view.findViewById(R.id.tv_ap4);

        TextView tv_more_app = view.findViewById(R.id.tv_more_app);
        TextView tv_noblock_app = view.findViewById(R.id.tv_noblock_app);
        RelativeLayout rl_block_app1 = view.findViewById(R.id.rl_block_app1);
        RelativeLayout rl_block_app2 = view.findViewById(R.id.rl_block_app2);

        cv2 = view.findViewById(R.id.card_view2);

        RelativeLayout rl_sc_layout = view.findViewById(R.id.layout_schedule);
        tv_schedule = view.findViewById(R.id.tv_sc_time);

        ImageView iv_arrow1 = view.findViewById(R.id.iv_arrow1);
        ImageView imageView2 = view.findViewById(R.id.iv_scTime1);
        TextView textView2 = view.findViewById(R.id.tv_sc_time1);
        TextView tv_st_main = view.findViewById(R.id.tv_st_main);
        TextView tv_st_val = view.findViewById(R.id.tv_st_Val);
        TextView tv_f_time = view.findViewById(R.id.tv_ft_time);
        TextView tv_f_val = view.findViewById(R.id.tv_ft_Val);

        RelativeLayout rl_sc = view.findViewById(R.id.rl_schedule);
        RelativeLayout rl_sc1 = view.findViewById(R.id.rl_schedule1);
        RelativeLayout rl_sc2 = view.findViewById(R.id.rl_schedule2);
        View divide = view.findViewById(R.id.viewDiv);
        View divide1 = view.findViewById(R.id.viewDiv1);

        ImageView imageView3 = view.findViewById(R.id.iv_scTime2);
        TextView textView3 = view.findViewById(R.id.tv_sc_time2);
        TextView tv_st_main2 = view.findViewById(R.id.tv_st_main2);
        TextView tv_st_Val2 = view.findViewById(R.id.tv_st_Val2);
        TextView tv_f_time2 = view.findViewById(R.id.tvFinishTime2);
        TextView tv_f_Val2 = view.findViewById(R.id.tvFinishTimeVal2);

        ImageView imageView4 = view.findViewById(R.id.iv_scTime3);
        TextView textView4 = view.findViewById(R.id.tv_sc_time3);
        TextView tv_st_main3 = view.findViewById(R.id.tv_st_main3);
        TextView tv_st_Val3 = view.findViewById(R.id.tv_st_Val3);
        TextView tv_f_time3 = view.findViewById(R.id.tvFinishTime3);
        TextView tv_f_Val3 = view.findViewById(R.id.tvFinishTimeVal3);
        TextView tv_sc_app = view.findViewById(R.id.tv_sc_app);
        TextView tv_nosc_app = view.findViewById(R.id.tv_nosc_app);


        cv3 = view.findViewById(R.id.card_view3);
        RelativeLayout rl_missed = view.findViewById(R.id.layout_missnoti);
        tv_miss_noti = view.findViewById(R.id.tv_miss_noti);

        ImageView iv_arrow2 = view.findViewById(R.id.iv_arrow2);
        RelativeLayout rl_mn1 = view.findViewById(R.id.rl_missed_noti1);
        RelativeLayout rl_mn2 = view.findViewById(R.id.rl_missed_noti2);
        RelativeLayout rl_mn3 = view.findViewById(R.id.rl_missed_noti3);
        ImageView iv_miss_noti1 = view.findViewById(R.id.iv_miss_noti1);
        TextView tv_miss_noti1 = view.findViewById(R.id.tv_miss_noti1);
        TextView tv_miss_count = view.findViewById(R.id.tv_miss_count);
        ImageView iv_miss_noti2 = view.findViewById(R.id.iv_miss_noti2);
        TextView tv_miss_noti2 = view.findViewById(R.id.tv_miss_noti2);
        TextView tv_miss_count2 = view.findViewById(R.id.tv_miss_count2);
        ImageView iv_miss_noti3 = view.findViewById(R.id.iv_miss_noti3);
        TextView tv_miss_noti3 = view.findViewById(R.id.tv_miss_noti3);
        TextView tv_miss_count3 = view.findViewById(R.id.tv_miss_count3);
        TextView tv_nomiss_app = view.findViewById(R.id.tv_nomissed_app);

        // Only the card headers and the main title are bolded; row texts keep the layout's style.
        tv_schedule.setTypeface(null, Typeface.BOLD);
        tv_miss_noti.setTypeface(null, Typeface.BOLD);
        tv_main.setTypeface(null, Typeface.BOLD);
        tv1.setTypeface(null, Typeface.BOLD);

        // Slots are filled in the key set's iteration order. Which apps land in the visible slots
        // follows that order, not the names.
        final ArrayList<String> appLists = new ArrayList<>(spAppList.getAll().keySet());
        final ArrayList<String> listApp = new ArrayList<>(spObjPrevSettingsStart.getAll().keySet());
        PackageManager pm = mainActivity.getPackageManager();

        // An empty list skips the loop, so the "no apps" text and the "more" label keep their
        // layout visibility.
        for (int i = 0; i < appLists.size(); i++) {

            // This check is repeated on every pass with the same result. For example, 6 blocked
            // apps give count 6 - 4 = 2, which replaces "%" in the app_count string.
            if (appLists.size() > 4) {
                int count = appLists.size() - 4;
                tv_more_app.setVisibility(View.VISIBLE);
                tv_more_app.setText(getString(R.string.app_count).replace("%", String.valueOf(count)));
            } else {
                tv_more_app.setVisibility(View.GONE);
            }

            // Only indices 0 to 3 have slots. Slots 0 and 1 share row rl_block_app1, and slots 2
            // and 3 share rl_block_app2. An app past index 3 only adds to the "more" count.
            if (i <= 3) {
                try {
                    String app = appLists.get(i);
                    if (i == 0) {
                        // The "no apps" text is hidden before the lookup, so it stays hidden even
                        // if this app's lookup throws.
                        tv_noblock_app.setVisibility(View.GONE);
                        String label_app = pm.getApplicationLabel(pm.getApplicationInfo(app, 0)).toString();
                        tv_ap1.setText(label_app);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(app, 0));
                        iv_ap1.setBackground(icon);
                        rl_block_app1.setVisibility(View.VISIBLE);

                    }
                    if (i == 1) {
                        tv_noblock_app.setVisibility(View.GONE);
                        String label_app1 = pm.getApplicationLabel(pm.getApplicationInfo(app, 0)).toString();
                        tv_ap2.setText(label_app1);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(app, 0));
                        iv_ap2.setBackground(icon);
                        rl_block_app1.setVisibility(View.VISIBLE);
                    }
                    if (i == 2) {
                        tv_noblock_app.setVisibility(View.GONE);
                        rl_block_app2.setVisibility(View.VISIBLE);
                        String label_app2 = pm.getApplicationLabel(pm.getApplicationInfo(app, 0)).toString();
                        tv_ap3.setText(label_app2);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(app, 0));
                        iv_ap3.setBackground(icon);
                    }
                    if (i == 3) {
                        tv_noblock_app.setVisibility(View.GONE);
                        rl_block_app2.setVisibility(View.VISIBLE);
                        String label_app = pm.getApplicationLabel(pm.getApplicationInfo(app, 0)).toString();
                        tv_ap4.setText(label_app);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(app, 0));
                        iv_ap4.setBackground(icon);

                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Three schedule slots are indexed directly by i. An app skipped for being uninstalled
        // leaves its row hidden instead of passing the slot to the next app.
        for (int i = 0; i < listApp.size(); i++) {
            ApplicationInfo ai = null;
            try {
                // This runs before the lookup, so uninstalled apps still count. For example, 5
                // scheduled apps set the label from app_count_sc with "%" replaced by 5 - 3 = 2.
                if (listApp.size() > 3) {
                    int count = listApp.size() - 3;
                    tv_sc_app.setVisibility(View.VISIBLE);
                    tv_sc_app.setText(getString(R.string.app_count_sc).replace("%", String.valueOf(count)));
                } else {
                    tv_sc_app.setVisibility(View.GONE);
                }
                ai = pm.getApplicationInfo(listApp.get(i), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                // An app uninstalled since it was scheduled gets no row.
                e.printStackTrace();
                continue;
            }

            final String label = (String) pm.getApplicationLabel(ai);
            // A missing start entry shows " ", and a missing finish entry shows "end".
            String start_time = spObjPrevSettingsStart.getString(listApp.get(i), " ");
            String finish_Time = spObjPrevSettingsEnd.getString(listApp.get(i), "end");

            // getApplicationIcon(String) looks the package up again and can throw
            // NameNotFoundException, so the row filling needs its own catch.
            try {
                if (i == 0) {
                    rl_sc.setVisibility(View.VISIBLE);
                    textView2.setText(label);

                    Drawable icon = pm.getApplicationIcon(listApp.get(i));
                    imageView2.setBackground(icon);
                    tv_st_val.setText(start_time);
                    tv_f_val.setText(finish_Time);
                    tv_nosc_app.setVisibility(View.GONE);

                }
                if (i == 1) {

                    // The divider above each of the second and third rows is shown only when that
                    // row is filled.
                    rl_sc1.setVisibility(View.VISIBLE);
                    divide.setVisibility(View.VISIBLE);
                    tv_nosc_app.setVisibility(View.GONE);
                    textView3.setText(label);
                    imageView3.setBackground(pm.getApplicationIcon(listApp.get(i)));
                    tv_st_Val2.setText(start_time);
                    tv_f_Val2.setText(finish_Time);

                }
                if (i == 2) {
                    rl_sc2.setVisibility(View.VISIBLE);
                    divide1.setVisibility(View.VISIBLE);
                    tv_nosc_app.setVisibility(View.GONE);
                    textView4.setText(label);
                    imageView4.setBackground(pm.getApplicationIcon(listApp.get(i)));
                    tv_st_Val3.setText(start_time);
                    tv_f_Val3.setText(finish_Time);

                }


            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The same key set is read again. Its size bounds j, while the entry itself is read from
        // appLists at index j.
        ArrayList list = new ArrayList<>(spAppList.getAll().keySet());
        // i counts filled missed-notification slots and is separate from j. Only apps with a count
        // above zero take a slot.
        int i = 0;
        for (int j = 0; j < list.size(); j++) {
            String name_app = appLists.get(j);
            // The default of 0 makes an app with no stored count, or a count of zero, take no
            // slot.
            int count = spAppList.getInt(name_app, 0);
            if (count > 0) {
                // Rows one and two are made visible before the lookup. If the lookup then throws,
                // the row stays visible and the next app with a count fills that same slot,
                // because i is not advanced. Row three is made visible inside the try.
                if (i == 0) {
                    rl_mn1.setVisibility(View.VISIBLE);
                }
                if (i == 1) {
                    rl_mn2.setVisibility(View.VISIBLE);
                }

                // Once i passes 2, the remaining apps with counts match no slot and are not shown,
                // though the loop keeps reading them.
                try {
                    if (i == 0) {
                        tv_nomiss_app.setVisibility(View.GONE);
                        String label_app = pm.getApplicationLabel(pm.getApplicationInfo(appLists.get(j), 0)).toString();
                        tv_miss_noti1.setText(label_app);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(appLists.get(j), 0));
                        iv_miss_noti1.setBackground(icon);

                        String val_count = "" + count;
                        tv_miss_count.setText(val_count);
                    }
                    if (i == 1) {
                        tv_nomiss_app.setVisibility(View.GONE);
                        String label_app1 = pm.getApplicationLabel(pm.getApplicationInfo(appLists.get(j), 0)).toString();
                        tv_miss_noti2.setText(label_app1);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(appLists.get(j), 0));
                        iv_miss_noti2.setBackground(icon);

                        String val_count = "" + count;
                        tv_miss_count2.setText(val_count);
                    }
                    if (i == 2) {
                        tv_nomiss_app.setVisibility(View.GONE);
                        rl_mn3.setVisibility(View.VISIBLE);
                        String label_app2 = pm.getApplicationLabel(pm.getApplicationInfo(appLists.get(j), 0)).toString();
                        tv_miss_noti3.setText(label_app2);
                        Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(appLists.get(j), 0));
                        iv_miss_noti3.setBackground(icon);

                        String val_count = "" + count;
                        tv_miss_count3.setText(val_count);
                    }
                    // The slot only moves on once its app was shown
                    i++;
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // The saved state is applied before the listener is attached, so restoring a checked
        // switch does not run the enable path (toast, count reset, muting, widget broadcasts).
        // It is read each time the view is made, as a card's Back rebuilds it.
        blocked = spMain.getBoolean(getString(R.string.SPCBlock), false);
        // Only true is applied, so an off flag leaves the switch as the layout defines it.
        if (blocked)
            sw.setChecked(true);

        sw.setOnCheckedChangeListener(new compoundButtonListener());

        // Each card replaces the fragment in the container with id R.id.main and pushes the
        // transaction under the same back stack name. Back returns to this dashboard, which
        // rebuilds its view.
        cv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dashboard dashboard = new Dashboard();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, dashboard);
                fragmentTransaction.addToBackStack("dashboard");
                fragmentTransaction.commit();

            }
        });

        cv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleTime scheduleTime = new ScheduleTime();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, scheduleTime);
                fragmentTransaction.addToBackStack("dashboard");
                fragmentTransaction.commit();
            }
        });

        cv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissedNotification missedNotification = new MissedNotification();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main, missedNotification);
                fragmentTransaction.addToBackStack("dashboard");
                fragmentTransaction.commit();
            }
        });
        return view;
    }

    /**
     * Reacts to the block switch. Turning it on needs a non-empty app list and notification
     * listener access; without either, the switch is reverted. The revert is made inside this
     * listener, so CompoundButton does not call it again and the off branch below does not run.
     */
    private class compoundButtonListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        /**
         * The on path first checks the app list, then notification access. If access is missing,
         * it shows a dialog and reverts the switch. If access is present, it saves state, mutes
         * and refreshes widgets. The phone-state permission prompt does not stop blocking. The off
         * path restores the saved notification volume and may trim the app list.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Nothing is written when the list is empty; only the toast is shown and the
                // switch is turned back off.
                if (spAppList.getAll().isEmpty()) {
                    Toast toast = Toast.makeText(mainActivity, getString(R.string.no_app_err), Toast.LENGTH_LONG);
                    toast.show();
                    buttonView.setChecked(false);
                } else {
                    if (checkNotificationAccessSetting()) {
                        if (ContextCompat.checkSelfPermission(mainActivity,
                                Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The phone-state dialog appears at most twice across runs. With a
                            // stored count of 0 it shows and stores 1, with 1 it shows and stores
                            // 2, and with 2 it is not shown again. Blocking continues whether or
                            // not the permission is granted.
                            if (spMain.getInt(getString(R.string.SPCPhonePermCnt), 0) < 2) {
                                // Puts a flag on the host activity's intent under the same key as
                                // the dialog tag before showing the dialog.
                                mainActivity.getIntent().putExtra("phone state perm", true);
                                NPAlertDialog dialog = new NPAlertDialog();
                                dialog.show(getFragmentManager(), "phone state perm");
                                int count = spMain.getInt(getString(R.string.SPCPhonePermCnt), 0);
                                spMainEdit.putInt(getString(R.string.SPCPhonePermCnt), count + 1);
                                spMainEdit.apply();
                            }
                        }
                        // A widget may have blocked since this view was made, leaving the switch off.
                        boolean wasBlocked = spMain.getBoolean(getString(R.string.SPCBlock), false);
                        // commit writes the flag synchronously, so it is stored before the audio
                        // changes and widget broadcasts that follow.
                        spMainEdit.putBoolean(getString(R.string.SPCBlock), true);
                        spMainEdit.commit();

                        ArrayList<String> appLists = new ArrayList<>(spAppList.getAll().keySet());
                        // Every blocked app's count starts again from 0 when blocking begins. Each
                        // put is committed on its own, giving one synchronous write per app.
                        for (int i = 0; i < appLists.size(); i++) {
                            spAppListEdit.putInt(appLists.get(i), 0);
                            spAppListEdit.commit();
                        }
                        // The notification volume, ring volume and ringer mode are saved before
                        // muting. The off branch restores only the notification volume, which is
                        // kept when already blocked, as the stream is muted then.
                        manager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);

                        // For example, with the notification volume at 5 and not yet blocked, 5 is
                        // saved. If a widget had already blocked and muted the stream, the stored
                        // 5 is left as it is instead of being overwritten with 0.
                        if (!wasBlocked) spMainEdit.putInt(getString(R.string.SPCNotiVolume),
                                manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                        spMainEdit.putInt(getString(R.string.SPCRingerVolume),
                                manager.getStreamVolume(AudioManager.STREAM_RING));
                        spMainEdit.putInt(getString(R.string.SPCRingerMode),
                                manager.getRingerMode());
                        // apply writes these values in the background. In-memory reads of spMain
                        // see them at once.
                        spMainEdit.apply();

                        //mute
                        manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                        MainScreen.oneTimeProPurchaseMade = false;

                        //Widgets Action
                        int[] ids = AppWidgetManager.getInstance(mainActivity.getApplicationContext())
                                .getAppWidgetIds(new ComponentName(mainActivity.getApplicationContext(),
                                        NotiPauserWidget.class));
                        // Sends ACTION_APPWIDGET_UPDATE to the provider class with every id it has
                        // placed, so each of its widgets is redrawn with the new block state. An
                        // empty id array is sent unchanged when none are placed.
                        Intent widgetIntent = new Intent(mainActivity, NotiPauserWidget.class);
                        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        mainActivity.sendBroadcast(widgetIntent);

                        // The second widget provider is refreshed the same way, so both kinds of
                        // widget reflect the change.
                        int[] id = AppWidgetManager.getInstance(mainActivity.getApplicationContext())
                                .getAppWidgetIds(new ComponentName(mainActivity.getApplicationContext(),
                                        NotiWidgets.class));
                        Intent widgetIntent1 = new Intent(mainActivity, NotiWidgets.class);
                        widgetIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        widgetIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, id);
                        mainActivity.sendBroadcast(widgetIntent1);
                    } else {
                        // Without notification listener access, the dialog is shown under its own
                        // tag and intent flag, and the switch is reverted. The block flag and
                        // volumes stay untouched.
                        mainActivity.getIntent().putExtra("enable permission", true);
                        NPAlertDialog dialog = new NPAlertDialog();
                        dialog.show(getFragmentManager(), "enable permission");
                        buttonView.setChecked(false);
                    }
                }
            } else {
                // Turning blocking off stores the flag synchronously before the volume is
                // restored.
                spMainEdit.putBoolean(getString(R.string.SPCBlock), false);
                spMainEdit.commit();
                manager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
                // The volume saved when blocking began is restored. If none was ever saved, the
                // default of 0 leaves the stream silent. For example, a saved 5 sets the
                // notification volume back to 5.
                int volume = spMain.getInt(getString(R.string.SPCNotiVolume), 0);
                manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
                ArrayList<String> appLists = new ArrayList<>(spAppList.getAll().keySet());
                // Without the pro purchase, only the first five keys in key-set order are kept.
                // For example, with 8 apps the loop runs i = 6, 7, 8 and removes indices 5, 6 and
                // 7. Each pass logs the whole list and commits its removal.
                if (!MainScreen.proPurchaseMade && appLists.size() > 5)
                    for (int i = 6; i <= appLists.size(); i++) {
                        Log.i("ContentValues", "onCheckedChanged: " + appLists);
                        spAppListEdit.remove(appLists.get(i - 1));
                        spAppListEdit.commit();
                    }
                //Widgets action
                int[] ids = AppWidgetManager.getInstance(mainActivity.getApplicationContext())
                        .getAppWidgetIds(new ComponentName(mainActivity.getApplicationContext(),
                                NotiPauserWidget.class));
                // Widgets are refreshed after the flag and volume change, as in the on path, so
                // both providers show blocking as off.
                Intent widgetIntent = new Intent(mainActivity, NotiPauserWidget.class);
                widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                mainActivity.sendBroadcast(widgetIntent);

                // The same refresh is sent to the second provider.
                int[] id = AppWidgetManager.getInstance(mainActivity.getApplicationContext())
                        .getAppWidgetIds(new ComponentName(mainActivity.getApplicationContext(),
                                NotiWidgets.class));
                Intent widgetIntent1 = new Intent(mainActivity, NotiWidgets.class);
                widgetIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, id);
                mainActivity.sendBroadcast(widgetIntent1);
            }
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listener components as one string
     * and tests whether it contains this app's package name. A null setting counts as no access.
     * The substring test matches any listed component whose text includes the package name.
     */
    private boolean checkNotificationAccessSetting() {
        // Read the enabled notification listeners
        String enabledNotificationListeners = Settings.Secure.getString(mainActivity.getContentResolver(), "enabled_notification_listeners");
        // Get the current package name
        String packageName = mainActivity.getPackageName();
        // Check if NotificationListenerService is enabled
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
    }
}
