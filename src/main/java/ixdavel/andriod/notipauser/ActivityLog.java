package ixdavel.andriod.notipauser;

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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

//Fragment class with fragment becoming visible listener
public class ActivityLog extends Fragment implements ActivityLogInterface {

    Activity mainActivity;
    ListView lvApps;
    SharedPreferences spAppList;
    SharedPreferences.Editor spAppListEdit;
    Typeface tf_iWant;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        // Keys are package names and values are missed-notification counts.
        spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppList), Context.MODE_PRIVATE);
        spAppListEdit = spAppList.edit();
        // Loaded once per fragment creation and shared by the button and every list row.
        tf_iWant = Typeface.createFromAsset(mainActivity.getAssets(),"fonts/GillSans.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_log, container, false);
        lvApps = view.findViewById(R.id.missedNotiList);
        Button btnClearAll = view.findViewById(R.id.buttonClearAll);
        btnClearAll.setTypeface(tf_iWant);
        //populate the listview with app name, icons, and missed notifications
        populateListView();
        //implement the clear all button
        btnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keys are copied first so the edits cannot disturb the iteration. Counts are
                // set to 0 rather than removed, so every package stays tracked but drops out of
                // the list.
                ArrayList<String> packList = new ArrayList<>(spAppList.getAll().keySet());
                for (int i = 0; i < packList.size(); i++) {
                    spAppListEdit.putInt(packList.get(i), 0);
                    spAppListEdit.commit();
                }
                populateListView();

                //reflect the clearall in the widget
                //get all the app widget ids for NotiPauserWidget provider
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity.getApplicationContext());
                ComponentName componentName = new ComponentName(mainActivity, NotiPauserWidget.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                //send intent to all the widgets with that provider
                Intent intent = new Intent(mainActivity, NotiPauserWidget.class);
                // Sent explicitly to NotiPauserWidget so its update handler redraws the cleared
                // counts. If no widgets are placed, the id array is empty.
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                mainActivity.sendBroadcast(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so counts changed while the fragment was away are shown.
        populateListView();
    }

    //custom Adapter for getting the icon, missed count, and other details
    private class AppListAdapter extends ArrayAdapter<String> {
        ArrayList<String> pack_name = new ArrayList<>();
        ArrayList<Drawable> icon  = new ArrayList<>();
        ArrayList<String> app_name = new ArrayList<>();
        ArrayList<Integer> missed_notis = new ArrayList<>();
        private LayoutInflater myInflator;

        //constructor
        public AppListAdapter (Context context,
                               int textViewResourceId, ArrayList<String> pack_name,
                               ArrayList<Drawable> icon, ArrayList<String> app_name,
                               ArrayList<Integer> missed_notis) {
            // The adapter's item count comes from app_name, so pack_name, icon and missed_notis
            // must have the same length and order.
            super(context, textViewResourceId, app_name);
            this.pack_name = pack_name;
            this.icon = icon;
            this.app_name = app_name;
            this.missed_notis = missed_notis;
            myInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent){
            View row = myInflator.inflate(R.layout.activity_list_item, null);
            //populate the list - app icon, app name, and number of missed notifications
            ImageView imageViewIcon = row.findViewById(R.id.imageViewIcon);
            TextView textViewApp = row.findViewById(R.id.textViewApp);
            TextView textViewNotis = row.findViewById(R.id.textViewNotis);
            textViewApp.setTypeface(tf_iWant);
            textViewNotis.setTypeface(tf_iWant);
            imageViewIcon.setBackground(icon.get(position));
            // The package name kept in the tag is what the click listener reads back to launch the
            // app.
            imageViewIcon.setTag(pack_name.get(position));
            textViewApp.setText(app_name.get(position));
            textViewNotis.setText(missed_notis.get(position).toString());
            return(row);
        }
    }

    //method to populate the listview
    private void populateListView(){
        ArrayList<String> pack_name = new ArrayList<>();
        ArrayList<Drawable> icon  = new ArrayList<>();
        ArrayList<String> app_name = new ArrayList<>();
        ArrayList<Integer> missed_notis = new ArrayList<>();
        //using treemap for sorting the list apps based on their names
        TreeMap<String, String> installedPackList = new TreeMap<>();
        PackageManager packManager = mainActivity.getPackageManager();

        /******* get the list of apps stored in the shared preference and the missed notification numbers and populate the treemap *******/
        for(Map.Entry<String,?> entry : spAppList.getAll().entrySet()){
            // Every stored value must parse as an integer, or this throws NumberFormatException.
            // Only apps with a positive missed count get a row.
            if(Integer.valueOf(entry.getValue().toString()) > 0) {
                try {
                    String pack = entry.getKey();
                    ApplicationInfo info = packManager.getApplicationInfo(pack, 0);
                    String appName = packManager.getApplicationLabel(info).toString();
                    // Keyed by app label and then package so rows come out in String natural
                    // order (case-sensitive), and two packages with the same label both get a row.
                    installedPackList.put(appName + '\0' + pack,pack);
                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
            }
        }
        for(Map.Entry<String,String> entry : installedPackList.entrySet()){
            try {
                icon.add(packManager.getApplicationIcon(entry.getValue()));
                pack_name.add(entry.getValue());
                app_name.add(entry.getKey().substring(0, entry.getKey().indexOf('\0')));
                missed_notis.add(spAppList.getInt(entry.getValue(), 0));
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }
        AppListAdapter adapter = new AppListAdapter(mainActivity, R.layout.activity_list_item, pack_name, icon, app_name, missed_notis );
        lvApps.setAdapter(adapter);

        //implement call back on item click for launching the apps when clicked
        lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gets the row for the clicked position through the adapter so its tag gives that
                // row's package name.
                ImageView imgV = lvApps.getAdapter().getView(position, lvApps.getChildAt(position), lvApps).findViewById(R.id.imageViewIcon);
                Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(imgV.getTag().toString());
                //apps without a launcher activity can't be opened
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
        });
    }

    //called to refresh the list when the fragment becomes visible
    @Override
    public void fragmentBecameVisible(){
        populateListView();
    }
}
