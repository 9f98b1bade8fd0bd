/*
 * Drives a home-screen widget that pauses and restores the notification volume and lists up to
 * five apps with the most missed notifications. Widget taps come back as broadcasts with the
 * actions "blocked", "unblocked" and "clear all"; onReceive changes preferences or volumes for
 * each, then broadcasts ACTION_APPWIDGET_UPDATE for all instances, which runs onUpdate. The block
 * flag and the saved pre-pause volume in the main preferences are shared between the block and
 * unblock branches. onUpdate ranks the per-package counts through getTopMissedNotis, fills one
 * RemoteViews for every widget id and attaches the click intents.
 */
package ixdavel.andriod.notipauser;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class NotiPauserWidget extends AppWidgetProvider {
	
	SharedPreferences spMain;
	SharedPreferences.Editor spMainEdit;
	
	SharedPreferences spAppList; //<packagename, missed notis>
	SharedPreferences.Editor spAppListEdit;
	
	
	// Temp TM for getting the top 5 missed notis
	TreeMap<String, Integer> tm_missed_notis;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// For an update broadcast this calls onUpdate before the fields below are assigned, so
		// onUpdate loads its own preferences.
		super.onReceive(context, intent);
		
		spMain = context.getSharedPreferences(context.getString(R.string.SPMain), Context.MODE_PRIVATE);
		spMainEdit = spMain.edit();
		
		spAppList = context.getSharedPreferences(context.getString(R.string.SPAppList), Context.MODE_PRIVATE);
		spAppListEdit = spAppList.edit();
		
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NotiPauserWidget.class));
		
		// Built up front and sent only by the branches that change state, so the widgets redraw
		// from the new values.
		Intent intentBroadcast = new Intent(context, NotiPauserWidget.class);
		intentBroadcast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		 
		// Update the widgets via broadcast
		intentBroadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		
		String action = intent.getAction();
		
		// The action strings match the ones onUpdate sets on the click intents.
		if(action != null && action.equals("blocked")) { 
			
			// With no tracked apps the press shows an error and changes neither the volume nor the
			// block flag.
			if(spAppList.getAll().isEmpty()) {
				Toast.makeText(context, context.getString(R.string.no_app_err_widget), Toast.LENGTH_LONG).show();
			}
			
			else {
				
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				
				// Both levels are saved before the probe below changes the ring volume.
				int currentRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				int currentNoti = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				
				// Set when moving the ring volume also moves the notification volume, meaning the
				// two streams are linked.
				boolean showToast = false;
				
				// Check if the volumes are linked or not
				if(currentNoti != 1) {
					// Noti volume isn't 1, set the ring volume to 1 to check
					audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
					if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 1) {
						showToast = true;
					}
				}
				else {
					// Noti volume is 1, set the ring volume to 2 to check
					audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
					// For example, with notification at 1 a probe of 1 could not tell anything, so
					// 2 is used; if notification then reads 2, it followed the ring stream.
					if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 2) {
						showToast = true;
					}
				}
				
				// Ring is restored first, then notification, so a linked notification stream ends
				// at its own saved level.
				audioManager.setStreamVolume(AudioManager.STREAM_RING, currentRing, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentNoti, 0);
				
				// The warning shows unless that preference has been set to false; it defaults to
				// true.
				if(showToast && spMain.getBoolean(context.getString(R.string.SPCShowLinkedVol), true)) {
					Toast.makeText(context, context.getString(R.string.linked_vol_toast), Toast.LENGTH_LONG).show();
				}
				
				// Read before the flag is set to true, so it holds the state from before this
				// press.
				boolean wasBlocked = spMain.getBoolean(context.getString(R.string.SPCBlock), false);
				spMainEdit.putBoolean(context.getString(R.string.SPCBlock), true);
				spMainEdit.commit();
				
				// This is read after the restore, so it stores the pre-pause level that unblocking
				// sets back. It must stay before the mute below, and is kept when already blocked,
				// as the stream is muted then.
				if (!wasBlocked) spMainEdit.putInt(context.getString(R.string.SPCNotiVolume), audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
				spMainEdit.commit();
				
				// Muting happens only after the level is saved above.
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
				
				// Resetting the missed noti counts of all apps
				ArrayList<String> keys = new ArrayList<String>(spAppList.getAll().keySet());


				// Counts restart at zero for the new pause; entries are kept, so the empty check
				// above still passes on later presses.
				for (int i = 0; i < keys.size(); i++) {
					spAppListEdit.putInt(keys.get(i), 0);
					spAppListEdit.commit();
				}
				
				// Update the widgets via broadcast
				context.sendBroadcast(intentBroadcast);
			}
		}
		else if (action != null && action.equals("unblocked") && spMain.getBoolean(context.getString(R.string.SPCBlock), false)) {
			
			// This branch only runs while blocked, so a press when already unblocked does nothing
			// and sends no update.
			spMainEdit.putBoolean(context.getString(R.string.SPCBlock), false);
			spMainEdit.commit();
			
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// Restores the level saved on block. This only runs while blocked, so that level is there.
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, spMain.getInt(context.getString(R.string.SPCNotiVolume), 0), 0);
			
			// Redraw so the unblocked radio is shown as on.
			context.sendBroadcast(intentBroadcast);
			
		}
		
		else if (action != null && action.equals("clear all")) {
			
			// Resetting the missed noti counts of all apps
			ArrayList<String> keys = new ArrayList<String>(spAppList.getAll().keySet());


			// The same reset as on block, without touching any volume.
			for (int i = 0; i < keys.size(); i++) {
				spAppListEdit.putInt(keys.get(i), 0);
				spAppListEdit.commit();
			}
			
			context.sendBroadcast(intentBroadcast);
			
		}
		else if (action != null && action.equals("click")) {
			// onUpdate points the widget body at an activity intent, so this branch runs only for
			// a broadcast carrying the "click" action.
			Intent intent1 = new Intent(context, MainScreen.class);
			context.startActivity(intent1);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Loaded here as well, because super.onReceive calls this before onReceive assigns these
		// fields.
		spAppList = context.getSharedPreferences(context.getString(R.string.SPAppList), Context.MODE_PRIVATE);

		spMain = context.getSharedPreferences(context.getString(R.string.SPMain), Context.MODE_PRIVATE);


		// sort the missed notis from the app list by count
		getTopMissedNotis();

		PackageManager packageManager = context.getPackageManager();


		// One RemoteViews is reused for every id, so all instances show the same content.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NotiPauserWidget.class));

		for (int widgetId : allWidgetIds) {

			// The block flag, defaulting to false, decides which radio is on and which label is
			// yellow.
			if(!spMain.getBoolean(context.getString(R.string.SPCBlock), false)) {
				rv.setInt(R.id.imageViewUnblocked, "setBackgroundResource", R.drawable.btn_radio_on);
				rv.setTextColor(R.id.textViewUnblock, context.getResources().getColor(R.color.notiStatusYellow));
				rv.setInt(R.id.imageViewBlocked, "setBackgroundResource", R.drawable.btn_radio_off);
				rv.setTextColor(R.id.textViewBlock, context.getResources().getColor(R.color.todayValColor));
			}
			else {
				rv.setInt(R.id.imageViewBlocked, "setBackgroundResource", R.drawable.btn_radio_on);
				rv.setTextColor(R.id.textViewBlock, context.getResources().getColor(R.color.notiStatusYellow));
				rv.setInt(R.id.imageViewUnblocked, "setBackgroundResource", R.drawable.btn_radio_off);
				rv.setTextColor(R.id.textViewUnblock, context.getResources().getColor(R.color.todayValColor));
			}
			
			// All five slots are blanked first so that, with fewer than five counted apps, rows
			// from an earlier list don't remain.
			rv.setTextViewText(R.id.textViewApp1, "");
			rv.setTextViewText(R.id.textViewApp1Val, "");
			rv.setTextViewText(R.id.textViewApp2, "");
			rv.setTextViewText(R.id.textViewApp2Val, "");
			rv.setTextViewText(R.id.textViewApp3, "");
			rv.setTextViewText(R.id.textViewApp3Val, "");
			rv.setTextViewText(R.id.textViewApp4, "");
			rv.setTextViewText(R.id.textViewApp4Val, "");
			rv.setTextViewText(R.id.textViewApp5, "");
			rv.setTextViewText(R.id.textViewApp5Val, "");

			int count = 0;

			// The map is ordered by count ascending, so the descending view gives the highest
			// first; ties come out in reverse package order, e.g. {a=3, b=7, c=3} gives b 7, c 3,
			// a 3.
			Set<Entry<String, Integer>> tm_missed_notis_set = tm_missed_notis.descendingMap().entrySet();
			// got the sorted list in descending order
			for(Entry<String, Integer> entryNotis : tm_missed_notis_set) {

				// count is the next free slot, 0 to 4; the sixth filled slot ends the loop.
				if(count < 5) {

					// An uninstalled app skips the count below, leaving its slot to the next one.
					switch (count) {
					case 0:
						try {
							rv.setTextViewText(R.id.textViewApp1, packageManager.getApplicationLabel(packageManager.getApplicationInfo(entryNotis.getKey(), 0)));
							rv.setTextViewText(R.id.textViewApp1Val, entryNotis.getValue() + "");
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							continue;
						}

						// break leaves only the switch, so count++ below moves to the next slot.
						break;
					case 1:
						try {
							rv.setTextViewText(R.id.textViewApp2, packageManager.getApplicationLabel(packageManager.getApplicationInfo(entryNotis.getKey(), 0)));
							rv.setTextViewText(R.id.textViewApp2Val, entryNotis.getValue() + "");
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							continue;
						}

						break;
					case 2:
						try {
							rv.setTextViewText(R.id.textViewApp3, packageManager.getApplicationLabel(packageManager.getApplicationInfo(entryNotis.getKey(), 0)));
							rv.setTextViewText(R.id.textViewApp3Val, entryNotis.getValue() + "");
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							continue;
						}

						break;
					case 3:
						try {
							rv.setTextViewText(R.id.textViewApp4, packageManager.getApplicationLabel(packageManager.getApplicationInfo(entryNotis.getKey(), 0)));
							rv.setTextViewText(R.id.textViewApp4Val, entryNotis.getValue() + "");
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							continue;
						}

						break;
					case 4:
						try {
							rv.setTextViewText(R.id.textViewApp5, packageManager.getApplicationLabel(packageManager.getApplicationInfo(entryNotis.getKey(), 0)));
							rv.setTextViewText(R.id.textViewApp5Val, entryNotis.getValue() + "");
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							continue;
						}

						break;

					default:
						break;
					}

				}
				else {
					// Stops once five slots are filled.
					break;
				}
				count++;
			}

			// Pushes the slots and radios to this instance; the click intents are added after the
			// loop.
			appWidgetManager.updateAppWidget(widgetId, rv);

		}

		
		//Setting up the on click for the Blocked button
		Intent clickIntentBlocked = new Intent(context, NotiPauserWidget.class); 
		// All four intents use request code 0, but their actions differ, so Android keeps them as
		// separate PendingIntents.
		clickIntentBlocked.setAction("blocked");
		rv.setOnClickPendingIntent(R.id.imageViewBlocked,
				PendingIntent.getBroadcast(context, 0, clickIntentBlocked, PendingIntent.FLAG_UPDATE_CURRENT));
		// Each call pushes rv with the handlers added so far; the last call carries all four.
		appWidgetManager.updateAppWidget(allWidgetIds, rv);

		//Setting up the on click for the Unblocked button
		Intent clickIntentUnblocked = new Intent(context, NotiPauserWidget.class); 
		clickIntentUnblocked.setAction("unblocked");
		rv.setOnClickPendingIntent(R.id.imageViewUnblocked,
				PendingIntent.getBroadcast(context, 0, clickIntentUnblocked, PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetManager.updateAppWidget(allWidgetIds, rv);

		//Setting up the on click for the Clear All Button
		Intent clickIntentClear = new Intent(context, NotiPauserWidget.class);
		clickIntentClear.setAction("clear all");
		rv.setOnClickPendingIntent(R.id.buttonClearAll, PendingIntent.getBroadcast(context, 0, clickIntentClear, PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetManager.updateAppWidget(allWidgetIds, rv);

		//Setting up the on click for the main screen
		Intent clickIntentMain = new Intent(context, MainScreen.class);  
		// FLAG_UPDATE_CURRENT below replaces the extras of an existing matching PendingIntent with
		// this one.
		clickIntentMain.putExtra("click", true);
		rv.setOnClickPendingIntent(R.id.widgetMain,
				PendingIntent.getActivity(context, 0, clickIntentMain, PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetManager.updateAppWidget(allWidgetIds, rv);

	}

	/**
	 * Copies every positive count into temp, then into a TreeMap whose comparator looks values up
	 * in temp, so temp must be filled before putAll. Every stored value must be an Integer for the
	 * casts.
	 */
	private void getTopMissedNotis() {

		Map<String,?> top_missed_notis = spAppList.getAll();


		Map<String,Integer> temp = new HashMap<String,Integer>();

		ValueComparator vc =  new ValueComparator(temp);

		tm_missed_notis = new TreeMap<String, Integer>(vc);

		for (Entry<String, ?> entry : top_missed_notis.entrySet()) {

			if((Integer)entry.getValue() > 0) {
				temp.put(entry.getKey(), (Integer)entry.getValue());
			}
		}

		tm_missed_notis.putAll(temp);

	}

	/**
	 * Orders package names by their count in base, ascending, with equal counts ordered by name.
	 * The name tie-break keeps two packages with the same count from comparing equal and being
	 * merged into one TreeMap key. Each compared key must be in base.
	 */
	static class ValueComparator implements Comparator<String> {

		Map<String, Integer> base;

		ValueComparator(Map<String, Integer> base) {
			this.base = base;
		}

		@Override
		public int compare(String lhs, String rhs) {
			Integer a = base.get(lhs);
			Integer b = base.get(rhs);
			if (a.equals(b)) 
				return lhs.compareTo(rhs);

			return a.compareTo(b);
		}

	}

	/**
	 * The widget needs no setup when the first instance is placed.
	 */
	@Override
	public void onEnabled(Context context) {
	}

}
