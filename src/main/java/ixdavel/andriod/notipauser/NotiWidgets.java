/*
 * Home-screen widget that switches a shared "blocked" state, in which the notification stream is
 * muted and later restored. onUpdate draws every instance from the SPCBlock flag in the SPMain
 * preferences. It also wires the widget's buttons to broadcasts with the actions "blocked" and
 * "unblocked", aimed back at this class. onReceive handles those actions by changing the flag and
 * the notification volume. It then broadcasts ACTION_APPWIDGET_UPDATE for all instance ids, so
 * onUpdate runs again and redraws. Blocking needs at least one entry in the SPAppList preferences,
 * and the volume saved under SPCNotiVolume on block is the one written back on unblock.
 */
package ixdavel.andriod.notipauser;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class NotiWidgets extends AppWidgetProvider {

    /**
     * Loaded at the start of onReceive and onUpdate; onUpdate loads only the two
     * SharedPreferences, not the editors.
     */
    SharedPreferences spAppList,spMain;
    SharedPreferences.Editor spAppListEdit,spMainEdit;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns standard widget actions, such as the update broadcast sent below,
        // into calls like onUpdate; the custom actions fall through to the branches that follow.
        super.onReceive(context, intent);
        spMain=context.getSharedPreferences(context.getString(R.string.SPMain), Context.MODE_PRIVATE);
        spMainEdit=spMain.edit();
        spAppList=context.getSharedPreferences(context.getString(R.string.SPAppList), Context.MODE_PRIVATE);
        spAppListEdit=spAppList.edit();
        AppWidgetManager awm = AppWidgetManager.getInstance(context.getApplicationContext());
        // Built before any branch runs so that a state change can redraw every instance of this
        // widget, not only the one tapped.
        int ids[] = awm.getAppWidgetIds(new ComponentName(context, NotiWidgets.class));
        Intent widgetIntent = new Intent(context, NotiWidgets.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        String action=intent.getAction();
        if(action!=null && action.equals("blocked"))  {
            // With no apps chosen there is nothing to pause, so the block request leaves all state
            // alone and only shows why.
            if(spAppList.getAll().isEmpty()){
                Toast.makeText(context,context.getString(R.string.no_app_err_widget),Toast.LENGTH_LONG).show();
            }else {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                boolean linkedVolume = false;
                // Probe for devices that tie ring and notification volume together: ring is set to
                // a level that differs from the current notification level, and the notification
                // level is read back. Example: notification at 5, ring set to 1; if notification
                // now reads 1, the streams are linked. When notification is already 1, the probe
                // uses 2 so it can still show a change.
                int ringVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                int notiVol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if (notiVol != 1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
                    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 1)
                        linkedVolume = false;
                    else
                        linkedVolume = true;
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
                    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 2)
                        linkedVolume = false;
                    else
                        linkedVolume = true;
                }
                // Ring is restored first and notification second, because on a linked device the
                // ring write also moves notification; the last write leaves both at their recorded
                // values.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVol, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notiVol, 0);
                // A missing preference counts as true, so the toast shows until that setting is
                // switched off.
                if (linkedVolume && spMain.getBoolean(context.getString(R.string.SPCShowLinkedVol), true)) {
                    Toast.makeText(context, context.getString(R.string.linked_vol_toast), Toast.LENGTH_LONG).show();
                }
                // The current notification volume must be saved before it is set to 0, because
                // "unblocked" restores exactly this saved value. It is kept when already blocked,
                // as the stream is muted then.
                boolean wasBlocked = spMain.getBoolean(context.getString(R.string.SPCBlock), false);
                // commit writes at once, so the flag is stored before the widgets redraw from it.
                spMainEdit.putBoolean(context.getString(R.string.SPCBlock), true).commit();
                if (!wasBlocked) spMainEdit.putInt(context.getString(R.string.SPCNotiVolume), audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).commit();
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                // Redraws every instance through onUpdate with the new blocked state.
                context.sendBroadcast(widgetIntent);
            }
        }
        else if (action!=null && action.equals("unblocked") && spMain.getBoolean(context.getString(R.string.SPCBlock), false)) {
            spMainEdit.putBoolean(context.getString(R.string.SPCBlock), false).commit();
            AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // This only runs while blocked, so the volume saved on block is there.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, spMain.getInt(context.getString(R.string.SPCNotiVolume),0), 0);
            context.sendBroadcast(widgetIntent);
        }
        else if(action!=null && action.equals("click")){

            context.startActivity(new Intent(context,MainScreen.class));

        }

    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views;
        spAppList=context.getSharedPreferences(context.getString(R.string.SPAppList), Context.MODE_PRIVATE);
        spMain=context.getSharedPreferences(context.getString(R.string.SPMain), Context.MODE_PRIVATE);
        views=new RemoteViews(context.getPackageName(), R.layout.noti_widgets);
        ComponentName componentName=new ComponentName(context,NotiWidgets.class);
        int allWidgetIds[]=appWidgetManager.getAppWidgetIds(componentName);
        for (int id : allWidgetIds) {
            // Every instance reads the same flag, so all of them get identical views; the
            // unblocked branch highlights the unblock side and greys the block switch, and the
            // blocked branch does the reverse.
            if (!spMain.getBoolean(context.getString(R.string.SPCBlock), false)) {
                views.setViewVisibility(R.id.textViewBlock, View.INVISIBLE);
                views.setViewVisibility(R.id.textViewUnblock, View.VISIBLE);
                views.setInt(R.id.iv_Unblocked_grey, "setBackgroundResource", R.drawable.btn_off_sw);
                views.setTextColor(R.id.textViewUnblock, context.getResources().getColor(R.color.notiStatusYellow));
                views.setInt(R.id.iv_Blocked, "setBackgroundResource",R.drawable.on_grey);
                views.setTextColor(R.id.textViewBlock,context.getResources().getColor(R.color.todayValColor));
            }
            else{
                views.setViewVisibility(R.id.iv_Unblocked_grey,View.VISIBLE);
                views.setViewVisibility(R.id.textViewBlock,View.VISIBLE);
                views.setViewVisibility(R.id.textViewUnblock,View.INVISIBLE);
                views.setInt(R.id.iv_Blocked, "setBackgroundResource", R.drawable.btn_on_sw);
                views.setTextColor(R.id.textViewBlock,context.getResources().getColor(R.color.notiStatusYellow));
                views.setInt(R.id.iv_Unblocked_grey, "setBackgroundResource",R.drawable.off_grey);
                views.setTextColor(R.id.textViewUnblock,context.getResources().getColor(R.color.todayValColor));
            }
            // Pushes the state drawing now; the click targets are added to the same RemoteViews
            // below and pushed again.
            appWidgetManager.updateAppWidget(id, views);
        }



        // Both broadcasts use request code 0 but differ in action, so they stay separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes one that already exists instead of making
        // another.
        Intent intent=new Intent(context, NotiWidgets.class);
        intent.setAction("blocked");
        PendingIntent pi=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_Blocked, pi);
        // Each updateAppWidget call sends the actions gathered so far, so after the last call
        // every instance carries the state, both switches and the open-app target.
        appWidgetManager.updateAppWidget(allWidgetIds, views);
        intent=new Intent(context, NotiWidgets.class);
        intent.setAction("unblocked");
        pi=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_Unblocked, pi);
        appWidgetManager.updateAppWidget(allWidgetIds, views);
        // Tapping the widget body opens MainScreen directly with a "click" extra, rather than
        // through the "click" broadcast branch of onReceive.
        intent=new Intent(context, MainScreen.class);
        intent.putExtra("click",true);
        pi=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.notiWidget_main,pi);
        appWidgetManager.updateAppWidget(allWidgetIds, views);
    }

    @Override
    public void onEnabled(Context context) {

    }

}
