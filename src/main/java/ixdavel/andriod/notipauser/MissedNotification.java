/*
 * Shows every app whose stored missed-notification count is above zero as a list row with its
 * icon, label and count, lets a row open that app, and lets a button reset all counts. The counts
 * live in one preferences file keyed by package name; populateListView reads it, drops zero counts
 * and packages it can't resolve, sorts the rest by label, and hands four index-aligned lists to
 * AppListAdapter. The list is rebuilt in onCreateView, onResume and fragmentBecameVisible, and
 * after clear-all zeroes every key and asks every NotiPauserWidget instance to redraw.
 */
package ixdavel.andriod.notipauser;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class MissedNotification extends Fragment implements ActivityLogInterface {

	private ListView lvApps;
	private Typeface tf_iWant;

	private SharedPreferences spAppList; //<packagename, missed notis>
	private SharedPreferences.Editor spAppListEdit;

	/**
	 * Set in onCreate and used by every later callback, so onCreateView and the listeners rely on
	 * onCreate having run first.
	 */
	Activity mainActivity;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mainActivity = getActivity();

		// This is the same preferences file the widget reads and resets, keyed by package name.
		spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppList), Context.MODE_PRIVATE);

		// One editor is kept for the clear-all handler below.
		spAppListEdit = spAppList.edit();

		// AB title
		((MainScreen) getActivity()).setActionBarTitle(getString(R.string.missed_noti));

		// Loaded once here, before onCreateView, because the clear-all button and every adapter
		// row apply it.
		tf_iWant = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GillSans.ttc");

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)  {

		View ll = layoutInflater.inflate(R.layout.missed_noti, container, false);

		lvApps = ll.findViewById(R.id.missedNotiList);

		RelativeLayout layoutBack = ll.findViewById(R.id.layoutBack);
		Button btnClearAll = ll.findViewById(R.id.buttonClearAll);

		btnClearAll.setTypeface(tf_iWant);

		// Must come after lvApps is found, since populateListView sets its adapter.
		populateListView();

		/*
		 * Setting the AB to c Home button -
		 * ((MainScreen)getActivity()) - to get the calling activity
		 * .setDisplayShowHomeEnabled(true) - to show the icon on the ab
		 */
		((MainScreen)getActivity()).ab.setDisplayShowHomeEnabled(true);


		((MainScreen)getActivity()).ab.setDisplayHomeAsUpEnabled(true);
		((MainScreen)getActivity()).ab.setHomeButtonEnabled(true);
	
		btnClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Keys are copied into a list first, and each one is set to 0 rather than removed,
				// so the apps stay in the file.
				ArrayList<String> keys = new ArrayList<String>(spAppList.getAll().keySet());


				for (int i = 0; i < keys.size(); i++) {
					spAppListEdit.putInt(keys.get(i), 0);
					// commit writes synchronously, so populateListView below reads the zeros and
					// shows an empty list.
					spAppListEdit.commit();
				}

				populateListView();

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity.getApplicationContext());

				// Sending ACTION_APPWIDGET_UPDATE with these ids makes the widget provider run
				// onUpdate for each placed instance.
				int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mainActivity, NotiPauserWidget.class));

				Intent intentBroadcast = new Intent(mainActivity, NotiPauserWidget.class);
				intentBroadcast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				// Update the widgets via broadcast
				intentBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
				mainActivity.sendBroadcast(intentBroadcast);

			}
		});

		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilt on each resume so counts changed while the fragment was hidden are shown.
		populateListView();

	}

	/**
	 * Works in two passes: the first keeps packages with a positive count that PackageManager can
	 * resolve, keyed by label; the second resolves each icon, strips the label back out of the key
	 * and re-reads the count.
	 */
	private void populateListView() {
		ArrayList<String> pack_name = new ArrayList<String>();
		ArrayList<Drawable> icon = new ArrayList<Drawable>();
		ArrayList<String> app_name = new ArrayList<String>();
		ArrayList<Integer> missed_notis = new ArrayList<Integer>();

		PackageManager packageManager = mainActivity.getPackageManager();

		// Keyed by label and then package, so rows come out in alphabetical label order and two
		// packages with the same label both get a row.
		TreeMap<String, String> appName_pack = new TreeMap<String, String>();

		for (Map.Entry<String, ?> entry : spAppList.getAll().entrySet()) {

			// The value is parsed through its string form, so it must be text of an integer.
			int apps_missed = Integer.valueOf(entry.getValue().toString()).intValue();

			if (apps_missed > 0) {
				try {
					ApplicationInfo appInfo = packageManager.getApplicationInfo(entry.getKey(), 0);
					// For example, label "Mail" for packages p1 and p2 gives keys "Mail\0p1" and
					// "Mail\0p2"; since '\0' sorts lowest, "Mail" also comes before "Mailbox".
					appName_pack.put(packageManager.getApplicationLabel(appInfo).toString() + '\0' + entry.getKey(), entry.getKey());

				} catch (NameNotFoundException e) {
					// A package that is not installed is just left out of the list; its count
					// stays in the file.
					e.printStackTrace();
				}
			}
		}

		Set<Entry<String, String>> appName_pack_set = appName_pack.entrySet();

		for (Entry<String, String> appName_pack_entry : appName_pack_set) {

			try {

				// The icon is fetched first, so if it throws, none of the four lists gets an entry
				// and they stay index-aligned.
				icon.add(packageManager.getApplicationIcon(appName_pack_entry.getValue()));
				pack_name.add(appName_pack_entry.getValue());
				// The text before '\0' is the label.
				app_name.add(appName_pack_entry.getKey().substring(0, appName_pack_entry.getKey().indexOf('\0')));
				missed_notis.add(spAppList.getInt(appName_pack_entry.getValue(), 0));


			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			} 


		}

		// app_name is the list given to ArrayAdapter, so its size sets the row count.
		AppListAdapter appsAdapter = new AppListAdapter(mainActivity, R.layout.missed_noti_item, pack_name, icon, app_name, missed_notis);

		lvApps.setAdapter(appsAdapter);

		// Set again on each rebuild, replacing the previous listener.
		lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The package is read back from the icon's tag, which getView sets.
				View v = lvApps.getAdapter().getView(position, lvApps.getChildAt(position), lvApps);

				ImageView iconView = v.findViewById(R.id.imageViewIcon);

				String pack = iconView.getTag().toString();

				PackageManager manager = mainActivity.getPackageManager();
				Intent i = manager.getLaunchIntentForPackage(pack);

				// Apps without a launcher activity can't be opened
				if (i != null) {
					startActivity(i);
				}

			}
		});
	}

	@Override
	public void fragmentBecameVisible() {

		// Refreshes the counts whenever the host reports this fragment as shown.
		populateListView();

	}

	/**
	 * An inner class so getView can use the fragment's typeface.
	 */
	public class AppListAdapter extends ArrayAdapter<String>{

		ArrayList<String> pack_name = new ArrayList<String>();
		ArrayList<Drawable> icon = new ArrayList<Drawable>();
		ArrayList<String> app_name = new ArrayList<String>();
		ArrayList<Integer> missed_notis = new ArrayList<Integer>();

		private LayoutInflater myInflator;

		public AppListAdapter(Context context, int layoutResourceId,ArrayList<String> pack_name, ArrayList<Drawable> icon, ArrayList<String> app_name, ArrayList<Integer> missed_notis) {
			super(context, layoutResourceId, app_name);

			this.pack_name = pack_name;
			this.icon = icon;
			this.app_name = app_name;
			this.missed_notis = missed_notis;

			myInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Every call inflates a new row from missed_noti_item.
			View v = myInflator.inflate(R.layout.missed_noti_item, null);


			ImageView image = v.findViewById(R.id.imageViewIcon);
			TextView textApp = v.findViewById(R.id.textViewApp);
			TextView textNotis = v.findViewById(R.id.textViewNotis);

			textApp.setTypeface(tf_iWant);
			textNotis.setTypeface(tf_iWant);


			// Each position reads the same index of the four lists built by populateListView.
			image.setBackground(icon.get(position));

			image.setTag(pack_name.get(position)); //setting pack name as tag on image to identify it on click

			textApp.setText(app_name.get(position));

			textNotis.setText(missed_notis.get(position).toString());

			return v;
		}


	}

}
