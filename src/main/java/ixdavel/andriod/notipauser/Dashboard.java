/*
 * Shows every launchable app as a checkable row and records the checked ones as keys in a
 * preferences store, which is the list of apps this screen manages. populateListView builds three
 * parallel lists (icons, labels, package names), with stored apps first and then the rest. Each
 * group is sorted by label and can be filtered by the search box, and the lists go to
 * AppListAdapter on the UI thread. Row checkboxes and the select-all switch write to the same
 * stores and then rebuild the list. Unchecking also drops the app's entries in the two
 * previous-settings stores.
 */
package ixdavel.andriod.notipauser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Dashboard extends Fragment {

    private Activity mainActivity;
    private Typeface tf_iWant;
    private AudioManager manager;

    private ListView lvApps;


    /**
     * Five preference stores, each opened in onCreate with its editor kept for reuse. The keys in
     * spAppList are the package names of checked apps, each stored with the value 0.
     */
    private SharedPreferences spMain;
    private SharedPreferences.Editor spMainEdit;
    public SharedPreferences spAppList;
    private SharedPreferences.Editor spAppListEdit;

    /**
     * Per-package entries in these two stores are removed whenever an app is unchecked, and both
     * stores are cleared when select-all is turned off.
     */
    private SharedPreferences spObjPrevSettingsStart, spObjPrevSettingsEnd;
    private SharedPreferences.Editor spObjPrevSettingsStartEdit, spObjPrevSettingsEndEdit;

    /**
     * Holds "selectAll" as the string "1" or "0", which is read to restore the switch.
     */
    public SharedPreferences spSelectAllCheck;
    private SharedPreferences.Editor spSelectAllCheckEdit;

    private EditText etx_search;
    private CheckBox sw_select;
    private ProgressBar pb_spinner;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public Dashboard() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        // getActivity() is non-null here because onCreate runs after the fragment is attached. The
        // cast to MainScreen at the end fails if another activity hosts this fragment.
        spMain = mainActivity.getSharedPreferences(getString(R.string.SPMain), Context.MODE_PRIVATE);
        spMainEdit = spMain.edit();
        spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppList), Context.MODE_PRIVATE);
        spAppListEdit = spAppList.edit();
        spObjPrevSettingsStart = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSettingStart), Context.MODE_PRIVATE);
        spObjPrevSettingsStartEdit = spObjPrevSettingsStart.edit();
        // This store is opened through the Application context, but a preferences name selects the
        // same private file from any context of the app.
        spObjPrevSettingsEnd = mainActivity.getApplication().getSharedPreferences(mainActivity.getString(R.string.SPPrevSettingEnd), Context.MODE_PRIVATE);
        spObjPrevSettingsEndEdit = spObjPrevSettingsEnd.edit();
        spSelectAllCheck = mainActivity.getSharedPreferences(getString(R.string.SPSelectAll), Context.MODE_PRIVATE);
        spSelectAllCheckEdit = spSelectAllCheck.edit();
        ((MainScreen) getActivity()).setActionBarTitle(getString(R.string.blocked_app));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard, container, false);
        RelativeLayout layout_dash = view.findViewById(R.id.layout_dash);
        LinearLayout layout_switch = view.findViewById(R.id.layout_switch);
        TextView tv_select_all = view.findViewById(R.id.tv_select_all);
        sw_select = view.findViewById(R.id.sw_select);
        pb_spinner = view.findViewById(R.id.progressBarSpinner);
        lvApps = view.findViewById(R.id.appList);
        etx_search = view.findViewById(R.id.sv);
        ((MainScreen) getActivity()).ab.setDisplayShowHomeEnabled(true);
        ((MainScreen) getActivity()).ab.setDisplayHomeAsUpEnabled(true);
        ((MainScreen) getActivity()).ab.setHomeButtonEnabled(true);
        // The switch is set before its listener is attached below, so restoring the saved state
        // does not rerun select-all.
        if (spSelectAllCheck.getString("selectAll", "0").equals("1")) {
            sw_select.setChecked(true);
        } else {
            sw_select.setChecked(false);
        }
        // INVISIBLE rather than GONE keeps the switch's space in the layout for users without the
        // pro purchase.
        if (MainScreen.proPurchaseMade) {
            layout_switch.setVisibility(View.VISIBLE);
        } else {
            layout_switch.setVisibility(View.INVISIBLE);
        }

        // Collects every installed app that has a launch intent into a TreeMap keyed by label, so
        // two apps with the same label keep only the package put last.
        sw_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                final PackageManager pm = mainActivity.getPackageManager();
                final List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                String packName;
                Map<String, String> map = new TreeMap<>();
                for (final ApplicationInfo appInfo : appList) {
                    try {
                        packName = appInfo.packageName;
                        final Intent launchIntent = pm.getLaunchIntentForPackage(packName);
                        if (launchIntent != null) {
                            map.put(pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString(), packName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Select-all writes every launchable package with value 0 and commits after each
                // put. It does not check the five-app limit that row checkboxes apply, and the
                // switch is only visible after a pro purchase.
                if (isChecked == true) { //if all is being selected
                    spSelectAllCheckEdit.putString("selectAll", "1");
                    spSelectAllCheckEdit.apply();

                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        packName = entry.getValue();
                        spAppListEdit.putInt(packName, 0);
                        spAppListEdit.commit();
                    }
                } else {  //all is being deselected
                    // Deselecting wipes all three stores, not just the apps that select-all added,
                    // so apps checked by hand are dropped too.
                    spAppListEdit.clear();
                    spAppListEdit.commit();
                    spObjPrevSettingsStartEdit.clear().apply();
                    spObjPrevSettingsEndEdit.clear().apply();
                    spSelectAllCheckEdit.putString("selectAll", "0");
                    spSelectAllCheckEdit.apply();
                }
                // This listener runs on the UI thread, so the whole list is rebuilt there.
                populateListView();
            }
        });
        // Each keystroke rebuilds the list synchronously on the UI thread; populateListView reads
        // the box's text itself.
        etx_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                populateListView();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The first build runs on a worker thread behind the spinner, while later rebuilds from
        // the listeners run on the UI thread.
        new popListView().execute();
        return view;
    }

    private void searchItem(String substring) {
        for (String item : spAppList.getAll().keySet()) {
            if (item.contains(substring)) {
            }
        }
    }

    public void initList() {
        Set<String> myset = spAppList.getAll().keySet();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Row adapter over three parallel lists that must have the same length and order. The base
     * ArrayAdapter gets app_name, so the row count equals the number of labels.
     */
    public class AppListAdapter extends ArrayAdapter<String> {
        ArrayList<Drawable> icon = new ArrayList<>();
        ArrayList<String> app_name = new ArrayList<>();
        ArrayList<String> pack_name = new ArrayList<>();

        private LayoutInflater myInflator;


        public AppListAdapter(Context context, int resource, ArrayList<Drawable> icon, ArrayList<String> app_name, ArrayList<String> pack_name) {
            super(context, resource, app_name);
            this.icon = icon;
            this.app_name = app_name;
            this.pack_name = pack_name;
            myInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call and convertView is never reused, so every
            // checkbox starts unchecked with no old listener attached.
            final View results = myInflator.inflate(R.layout.app_list_item, null);
            final ImageView iv_icon = results.findViewById(R.id.imageViewIcon);
            final TextView tv_app = results.findViewById(R.id.textViewApp);
            final CheckBox cb = results.findViewById(R.id.checkBoxApp);
            // When the SPCBlock flag is true, every row is greyed and italic and has a disabled
            // checkbox, so no app can be checked or unchecked.
            if (spMain.getBoolean(getString(R.string.SPCBlock), false) == true) {
                tv_app.setTypeface(tf_iWant, Typeface.ITALIC);
                tv_app.setTextColor(getResources().getColor(R.color.disableColor));
                cb.setEnabled(false);
            } else {
                tv_app.setTypeface(tf_iWant);
                tv_app.setTextColor(getResources().getColor(R.color.todayValColor));
                cb.setEnabled(true);
            }
            tv_app.setText(app_name.get(position) + " ");

            // The tag carries the package name to the checkbox listener below.
            cb.setTag(pack_name.get(position));

            if (icon.get(position) != null) {
                iv_icon.setBackground(icon.get(position));
            } else {
                iv_icon.setImageResource(R.drawable.ic_launcher_noti);
            }

            // The box is checked before its listener is attached, so marking a stored app does not
            // write it again.
            if (spAppList.contains(pack_name.get(position))) {
                cb.setChecked(true);
            }

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {

                        // With five or more stored apps and neither purchase flag set, the new
                        // check is reverted. For example, with five apps already stored, checking
                        // a sixth reverts it and shows the dialog.
                        if (spAppList.getAll().size() >= 5 && MainScreen.proPurchaseMade == false && MainScreen.oneTimeProPurchaseMade == false) {
                            // Unchecked inside this listener, so CompoundButton does not call it
                            // again, and nothing is stored or removed.
                            cb.setChecked(false);
                            // Marks the host activity's intent with a "three apps" extra, then
                            // shows NPAlertDialog under the same tag.
                            mainActivity.getIntent().putExtra("three apps", true);
                            NPAlertDialog dialog = new NPAlertDialog();
                            dialog.show(getFragmentManager(), "three apps");
                        } else {
                            spAppListEdit.putInt(buttonView.getTag().toString(), 0);
                            spAppListEdit.commit();
                        }
                    } else {
                        // Remove the app and its stored settings, and clear the select-all state.
                        spAppListEdit.remove(buttonView.getTag().toString());
                        spAppListEdit.commit();
                        // The package taken from pack_name at this position is the same string the
                        // checkbox tag was set to.
                        spObjPrevSettingsStartEdit.remove(pack_name.get(position)).apply();
                        spObjPrevSettingsEndEdit.remove(pack_name.get(position)).apply();
                        spSelectAllCheckEdit.putString("selectAll", "0");
                        spSelectAllCheckEdit.apply();
                    }
                }
            });
            return results;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the spinner shows only during the first build.
     */
    private class popListView extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            pb_spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            populateListView();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // populateListView queued its adapter post on the main thread before this result was
            // posted, so the spinner is hidden after the list is set.
            pb_spinner.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Rebuilds the rows in two groups: packages stored in spAppList come first, then every other
     * launchable app, each group sorted by label through a TreeMap. With a non-empty search text,
     * both groups keep only labels that contain it, case-sensitively; for example, "Map" matches
     * "Maps" but not "maps". It can be called from the UI thread or a worker thread, and the
     * adapter is set on the UI thread.
     */
    public void populateListView() {
        ArrayList<Drawable> icon = new ArrayList<>();
        ArrayList<String> app_name = new ArrayList<>();
        ArrayList<String> pack_name = new ArrayList<>();
        // The query is captured once, so the final check can tell whether the box changed while
        // the list was being built.
        final String query = etx_search.getText().toString();
        if (!query.isEmpty() && query != null) {
            final PackageManager pm = mainActivity.getPackageManager();
            ArrayList<String> keys = new ArrayList<>(spAppList.getAll().keySet());
            Map<String, String> map = new TreeMap<String, String>();
            String packName;
            for (int i = 0; i < keys.size(); i++) {
                try {
                    // A stored package that is no longer installed throws NameNotFoundException
                    // and is skipped, so it is not shown but stays in the store.
                    packName = keys.get(i);
                    if (pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString().contains(query)) {
                        map.put(pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString(), packName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The icon is fetched first, so when that lookup fails nothing is added and the three
            // lists stay aligned.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    icon.add(pm.getApplicationIcon(entry.getValue()));
                    app_name.add(entry.getKey());
                    pack_name.add(entry.getValue());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // keys.contains excludes stored apps, so each package appears once. Unlike stored
            // apps, these must also have a launch intent.
            final List<ApplicationInfo> appList = mainActivity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            Map<String, String> map1 = new TreeMap<String, String>();
            for (final ApplicationInfo appInfo : appList) {
                try {
                    packName = appInfo.packageName;
                    final Intent launchIntent = pm.getLaunchIntentForPackage(packName);
                    if (pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString().contains(query)) {
                        if (launchIntent != null && !keys.contains(packName)) {
                            map1.put(pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString(), packName);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            for (Map.Entry<String, String> entry : map1.entrySet()) {
                try {
                    icon.add(pm.getApplicationIcon(entry.getValue()));
                    app_name.add(entry.getKey());
                    pack_name.add(entry.getValue());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //  app_name, pack_name, icon, keys=pack names
            final PackageManager pm = mainActivity.getPackageManager();
            ArrayList<String> keys = new ArrayList<>(spAppList.getAll().keySet());
            Map<String, String> map = new TreeMap<String, String>();
            String packName;
            // Without a search, stored apps are listed whether or not they still have a launch
            // intent.
            for (int i = 0; i < keys.size(); i++) {
                try {
                    packName = keys.get(i);
                    map.put(pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString(), packName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    icon.add(pm.getApplicationIcon(entry.getValue()));
                    app_name.add(entry.getKey());
                    pack_name.add(entry.getValue());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // insert rest of the apps from phone into icon, app_name, pack_name
            final List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            Map<String, String> map1 = new TreeMap<String, String>();
            for (final ApplicationInfo appInfo : appList) {
                try {
                    packName = appInfo.packageName;
                    final Intent launchIntent = pm.getLaunchIntentForPackage(packName);
                    // Same exclusion as in the search branch: only launchable apps that are not
                    // already stored.
                    if (launchIntent != null && !keys.contains(packName)) {
                        map1.put(pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)).toString(), packName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Duplicate labels within a group collapse to one row, since the TreeMap keeps the
            // last package put under a label.
            for (Map.Entry<String, String> entry : map1.entrySet()) {
                try {
                    icon.add(pm.getApplicationIcon(entry.getValue()));
                    app_name.add(entry.getKey());
                    pack_name.add(entry.getValue());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // The adapter is built on the calling thread. From a worker thread the Runnable is queued,
        // and from the UI thread it runs at once.
        final AppListAdapter adapter = new AppListAdapter(mainActivity, R.layout.app_list_item, icon, app_name, pack_name);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A list built for an older search text is dropped.
                if (query.equals(etx_search.getText().toString()))
                lvApps.setAdapter(adapter);
            }
        });
    }

    /**
     * Static and public so the framework can recreate the dialog fragment without an outer
     * Dashboard instance. The positive button opens the system notification listener settings, and
     * both buttons dismiss the dialog.
     */
    public static class NotiAcessFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.grant_noti_access_title));
            builder.setMessage(getString(R.string.grant_noti_access_msg))
                    .setPositiveButton(getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivity(i);
                            dismiss();

                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dismiss();
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


}
