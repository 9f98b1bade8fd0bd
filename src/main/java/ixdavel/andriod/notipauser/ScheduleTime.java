/*
 * Shows the apps chosen in the SPAppList preferences, sorted by label, and lets the user give each
 * one a start and finish time. Times are stored per package name in two preferences files, one for
 * starts and one for finishes, through editors that onCreate opens once. onResume rebuilds the
 * list through populateListView, whose AppListAdapter builds each row from the stored times. A
 * row's switch adds default times or removes them, and tapping a time opens TimePickerFragment,
 * which writes the chosen value back through this fragment's editors. Without a pro purchase only
 * one app may have a schedule.
 */
package ixdavel.andriod.notipauser;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ScheduleTime extends Fragment {
    private Typeface tf_iWant;
    private TextView tv_schedule_msg;
    private Button go_home, back;
    private ListView lvSchedule;
    private Activity mainActivity;
    /**
     * The start and finish files hold the same package keys: switching a row on writes both and
     * switching it off removes both, so presence in the start file alone marks a row as scheduled.
     */
    private SharedPreferences spAppList,spObjPrevSettingsStart,
            spObjPrevSettingsEnd;
    private SharedPreferences.Editor spObjPrevSettingsStartEdit,
            spObjPrevSettingsEndEdit;
    /**
     * Dialog for editing one time of one app; start picks whether the start or the finish text
     * view and file are used.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private String pack_name;
        TextView tv_start_time_val,tv_finish_time_val;
        boolean start;
        ScheduleTime st;

        /**
         * The fragment framework creates fragments through a no-argument constructor, which this
         * supplies.
         */
        public TimePickerFragment(){

        }
        public TimePickerFragment(String pack_name, TextView tv_start_time_val,
                                  TextView tv_finish_time_val, boolean start, ScheduleTime st) {
            this.tv_start_time_val = tv_start_time_val;
            this.tv_finish_time_val = tv_finish_time_val;
            this.start = start;
            this.pack_name = pack_name;
            this.st = st;
            // Kept over a rotation, so the references above survive it.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String currentTime;
            String hour, minute;
            if (start) {
                currentTime = tv_start_time_val.getText().toString();
            } else {
                currentTime = tv_finish_time_val.getText().toString();
            }
            // The text is read as "hours:minutes" split at the first colon, so it must contain
            // one. Example: "08:30" gives hour "08" and minute "30", which Integer.valueOf parses
            // as 8 and 30, so the dialog opens at 08:30 in 24-hour mode.
            hour = currentTime.substring(0, currentTime.indexOf(":"));
            minute = currentTime.substring(currentTime.indexOf(":")
                    + 1);
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, Integer.valueOf(hour),
                    Integer.valueOf(minute), true);
        }

        /**
         * Updates the visible text and the stored value together. Values stored here are
         * zero-padded "HH:mm", so hour 9 and minute 5 are saved as "09:05". apply writes in the
         * background, so the dialog does not wait for the disk.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (start) {
                tv_start_time_val.setText(String.format("%02d:%02d", hourOfDay,
                        minute));
                st.spObjPrevSettingsStartEdit.putString(pack_name,
                        String.format("%02d:%02d", hourOfDay,
                                minute));
                st.spObjPrevSettingsStartEdit.apply();
            } else {
                tv_finish_time_val.setText(String.valueOf(hourOfDay)
                        + ":"
                        + String.format("%02d", minute));
                st.spObjPrevSettingsEndEdit.putString(pack_name,
                        String.format("%02d:%02d", hourOfDay,
                                minute));
                st.spObjPrevSettingsEndEdit.apply();
            }
        }
    }
    /**
     * Holds three parallel lists in which index i of each refers to the same app; the superclass
     * receives app_name, so its length sets the row count.
     */
    public class AppListAdapter extends ArrayAdapter<String> {
        private LayoutInflater myInflator;
        ArrayList<String> pack_name = new ArrayList<String>();
        ArrayList<Drawable> icon = new ArrayList<Drawable>();
        ArrayList<String> app_name = new ArrayList<String>();

        public AppListAdapter(Context context, int layout_id,
                              ArrayList<String> pack_name, ArrayList<Drawable> icon,
                              ArrayList<String> app_name) {
            super(context, layout_id, app_name);
            this.pack_name = pack_name;
            this.icon = icon;
            this.app_name = app_name;
            myInflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each row's listeners capture only its own
            // views and position.
            View row = myInflator.inflate(R.layout.schedule_time_item, null);
            // views
            ImageView iv_appIcon;
            TextView tv_appName, tv_start_time_label, tv_schedule_limit_msg,tv_start_time_val,tv_finish_time_label,
                    tv_finish_time_val;
            RelativeLayout rl_main, rl_top,rl_bottom;
            rl_main = row.findViewById(R.id.rl_main);
            iv_appIcon = row.findViewById(R.id.imageViewIcon);
            tv_appName = row.findViewById(R.id.textViewApp);
            rl_top=row.findViewById(R.id.layoutScheduleSetTop);
            tv_schedule_limit_msg = row.findViewById(R.id.tvUNotischeduleMsg);
            // Stored in a fragment field that each row reassigns; the listener below works on
            // buttonView, the switch that fired.
            switch_noti_limit = row.findViewById(R.id.swNoti_schedule);
            rl_bottom=row.findViewById(R.id.layoutNotiScheduleBottom);
            tv_start_time_label = row.findViewById(R.id.tvStartTime);
            tv_start_time_val = row.findViewById(R.id.tvStartTimeVal);
            tv_finish_time_label = row.findViewById(R.id.tvFinishTime);
            tv_finish_time_val = row.findViewById(R.id.tvFinishTimeVal);
            tv_appName.setTypeface(tf_iWant);
            tv_start_time_label.setTypeface(tf_iWant);
            tv_finish_time_label.setTypeface(tf_iWant);
            iv_appIcon.setBackground(icon.get(position));
            iv_appIcon.setTag(pack_name.get(position));
            tv_appName.setText(app_name.get(position));

            // The switch is set before its listener is attached, so restoring the stored state
            // here does not write to the preferences. Unscheduled rows keep the layout's own
            // visibility for the time area and the message.
            if (spObjPrevSettingsStart
                    .contains(pack_name.get(position))) {
                switch_noti_limit.setChecked(true);
                rl_bottom.setVisibility(View.VISIBLE);
                tv_schedule_limit_msg.setVisibility(View.GONE);
                tv_start_time_val.setText(
                        spObjPrevSettingsStart.getString(pack_name.get(position), ""));
                tv_finish_time_val.setText(
                        spObjPrevSettingsEnd.getString(pack_name.get(position),""));
            }
            else {
                switch_noti_limit.setChecked(false);
            }

            //Limit notification Row
            switch_noti_limit
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                // add app time set for app;
                                if (!MainScreen.proPurchaseMade
                                        && spObjPrevSettingsStart.getAll()
                                        .size() >= 1) {
                                    mainActivity.getIntent().putExtra(
                                            "schedule time", true);
                                    DialogFragment dialog = new NPAlertDialog();
                                    dialog.show(
                                            getFragmentManager(),
                                            "schedule time");
                                    // Unchecked inside this listener, so CompoundButton does not
                                    // call it again.
                                    buttonView.setChecked(false);
                                }
                                else
                                {
                                    // A new schedule starts as 08:30 to 18:00, written to both
                                    // files.
                                    spObjPrevSettingsStartEdit.putString(
                                            pack_name.get(position), "08:30");
                                    spObjPrevSettingsStartEdit.apply();
                                    spObjPrevSettingsEndEdit.putString(
                                            pack_name.get(position), "18:00");
                                    spObjPrevSettingsEndEdit.apply();
                                    rl_bottom.setVisibility(View.VISIBLE);
                                    tv_schedule_limit_msg.setVisibility(View.GONE);
                                }

                            } else {
                                // Removing both keys makes the row read as unscheduled when the
                                // list is rebuilt.
                                spObjPrevSettingsStartEdit.remove(
                                        pack_name.get(position)).apply();
                                spObjPrevSettingsEndEdit.remove(pack_name.get(position))
                                        .apply();
                                tv_schedule_limit_msg.setVisibility(View.VISIBLE);
                                rl_bottom.setVisibility(View.GONE);
                            }
                        }
                    });


            tv_start_time_val.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sets the shared static flag; the picker itself uses the true passed to its
                    // constructor.
                    start = true;
                    // Both text views go to the picker so it reads the current time from one and
                    // writes the result into the matching one; st gives it this fragment's
                    // editors.
                    DialogFragment newFragment = new TimePickerFragment(
                            pack_name.get(position), tv_start_time_val,
                            tv_finish_time_val, true,st);
                    newFragment.show(getFragmentManager(), "timePicker");
                }
            });
            tv_finish_time_val.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    start = false;
                    DialogFragment newFragment = new TimePickerFragment(
                            pack_name.get(position), tv_start_time_val,
                            tv_finish_time_val, false,st);
                    newFragment.show(getFragmentManager(), "timePicker");
                }
            });

            // setBackground needs API 16; older versions use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                iv_appIcon.setBackground(icon.get(position));
            else
                iv_appIcon.setBackgroundDrawable(icon.get(position));
            iv_appIcon.setTag(pack_name.get(position));
            tv_appName.setText(app_name.get(position));

            return row;
        }
    }
    private ScheduleTime st;
    /**
     * Static, so every instance of this fragment shares it.
     */
    private static boolean start;
    private SwitchCompat switch_noti_limit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        // Kept so row listeners can hand this fragment to TimePickerFragment.
        st=this;
        ((MainScreen)getActivity()).setActionBarTitle(getString(R.string.schedule));
        spAppList=mainActivity.getSharedPreferences(getString(R.string.SPAppList), Context.MODE_PRIVATE);
        spObjPrevSettingsStart=mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSettingStart), Context.MODE_PRIVATE);
        spObjPrevSettingsStartEdit=spObjPrevSettingsStart.edit();
        // The finish file is opened through the application context and the start file through the
        // activity; both resolve to the app's private preferences by file name.
        spObjPrevSettingsEnd=mainActivity.getApplication().getSharedPreferences(mainActivity.getString(R.string.SPPrevSettingEnd), Context.MODE_PRIVATE);
        spObjPrevSettingsEndEdit=spObjPrevSettingsEnd.edit();
        ((MainScreen) getActivity()).ab.setDisplayShowHomeEnabled(true);
        ((MainScreen) getActivity()).ab.setDisplayHomeAsUpEnabled(true);
        ((MainScreen) getActivity()).ab.setHomeButtonEnabled(true);
        // Loaded once here and applied to the name and time labels of every row.
        tf_iWant = Typeface.createFromAsset(mainActivity.getAssets(),
                "fonts/GillSans.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.schedule_time, container,
                false);
        tv_schedule_msg=rootView.findViewById(R.id.tv_scheduleMsg);
        go_home=rootView.findViewById(R.id.btn_goto_home);
        lvSchedule= rootView.findViewById(R.id.schedule_List);

        go_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainScreen)getActivity()).showDashboard();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume picks up apps added to or removed from SPAppList while this
        // screen was away.
        populateListView();
    }

    private void populateListView() {
        ArrayList<String> package_name=new ArrayList<String>();
        ArrayList<Drawable> icon=new ArrayList<Drawable>();
        ArrayList<String> app_name=new ArrayList<String>();

        PackageManager packageManager=mainActivity.getPackageManager();
        Map<String,?> blocked_Pname;

        // Keying by label makes the TreeMap sort rows alphabetically by label; when two apps share
        // a label, only the package put last is kept.
        TreeMap<String,String> sorting_map = new TreeMap<String,String>(); // key=app_name, value=package_name

        blocked_Pname = spAppList.getAll();
        for(Map.Entry<String,?> entry : blocked_Pname.entrySet()){

            // Packages that are no longer installed throw NameNotFoundException and are left out.
            try {
                ApplicationInfo ai = packageManager
                        .getApplicationInfo(entry.getKey(), 0);
                String label = packageManager.getApplicationLabel(ai).toString();
                sorting_map.put(label, entry.getKey());
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        for(Map.Entry<String, String> entry : sorting_map.entrySet()) {
            // The icon is fetched before anything is added, so an app whose icon lookup fails is
            // left out of all three lists and they stay aligned.
            try {
                icon.add(packageManager.getApplicationIcon(entry.getValue()));
                package_name.add(entry.getValue());
                app_name.add(entry.getKey());
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        final AppListAdapter adapter = new AppListAdapter(mainActivity,
                R.layout.schedule_time_item, package_name, icon,
                app_name);
        lvSchedule.setAdapter(adapter);
        lvSchedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // get the icon from the listview of the app
                View iconView = lvSchedule.getAdapter().getView(position,
                        lvSchedule.getChildAt(position), lvSchedule);
                ImageView imageView = iconView
                        .findViewById(R.id.imageViewIcon);
                // Intent for starting the app
                Intent intent = mainActivity.getPackageManager()
                        .getLaunchIntentForPackage(imageView.getTag().toString());
                // Apps without a launcher activity can't be opened
                if (intent != null)
                startActivity(intent);
            }
        });
        // The empty-list message and home button are hidden only when at least one app is listed.
        if(package_name.size()>0){
            tv_schedule_msg.setVisibility(View.INVISIBLE);
            go_home.setVisibility(View.INVISIBLE);
        } else {
            tv_schedule_msg.setVisibility(View.VISIBLE);
            go_home.setVisibility(View.VISIBLE);
        }
    }
}
