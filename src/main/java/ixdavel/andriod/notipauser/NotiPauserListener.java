/*
 * Runs as the system's notification listener. For each posted notification it reads the blocking
 * flag from SPMain. When blocking is on and the posting package is already a key in SPAppList, it
 * adds one to that package's count and sends an update broadcast to every instance of the big
 * widget so it redraws.
 */
package ixdavel.andriod.notipauser;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Counts the notifications that picked apps post while blocking is on, in SPAppList under each
 * app's package name, and has the big widget redraw its top five.
 */
public class NotiPauserListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        SharedPreferences spMain = getSharedPreferences(getString(R.string.SPMain), MODE_PRIVATE);
        SharedPreferences spAppList = getSharedPreferences(getString(R.string.SPAppList), MODE_PRIVATE);
        String pack = sbn.getPackageName();
        if (spMain.getBoolean(getString(R.string.SPCBlock), false) && spAppList.contains(pack)) {
            // commit writes synchronously, so the count is stored before the widget broadcast
            // below is sent. The contains check above means a package not in SPAppList is never
            // added here.
            spAppList.edit().putInt(pack, spAppList.getInt(pack, 0) + 1).commit();

            // The ids of every placed NotiPauserWidget go into the broadcast, so all of them
            // refresh; if none is placed the array is empty.
            int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                    .getAppWidgetIds(new ComponentName(this, NotiPauserWidget.class));
            Intent widgetIntent = new Intent(this, NotiPauserWidget.class);
            widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(widgetIntent);
        }
    }
}
