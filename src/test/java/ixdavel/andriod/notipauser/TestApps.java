/*
 * Helpers shared by the Robolectric tests. They register fake installed apps with the shadow
 * package manager, read and write the app's preferences, start MainScreen, and inspect dialogs and
 * broadcasts. All of this state lives in the test's Robolectric environment, so pick and
 * allowNotificationAccess must run before launch, or before a widget is created, for the screens
 * to see it.
 */
package ixdavel.andriod.notipauser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the tests: installed apps, the app's preferences and its start. */
final class TestApps {

    private TestApps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String key(int name) {
        return app().getString(name);
    }

    /**
     * Preference files are named by string resources, so tests and app code reach the same file
     * when both use the same resource.
     */
    static SharedPreferences prefs(int name) {
        return app().getSharedPreferences(key(name), Context.MODE_PRIVATE);
    }

    /** Installs a launchable app with the given label. */
    static void install(String pack, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(pack, new ColorDrawable(Color.GRAY));
        // A Main activity with a MAIN/LAUNCHER filter makes the package launchable; without the
        // filter getLaunchIntentForPackage finds nothing for it.
        ComponentName main = new ComponentName(pack, pack + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Installs an app and stores it as picked, with its missed count. */
    static void pick(String pack, String label, int missed) {
        install(pack, label);
        // Picked apps live in SPAppList as a map from package name to missed count.
        prefs(R.string.SPAppList).edit().putInt(pack, missed).commit();
    }

    static void allowNotificationAccess() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "ixdavel.andriod.notipauser/ixdavel.andriod.notipauser.NotiPauserListener");
    }

    /** Starts the app as the launcher does. */
    static MainScreen launch() {
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable(Color.BLUE));
        // The launch intent comes from the app's own manifest. setup drives the activity through
        // create, start and resume until it is visible.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainScreen.class, launch).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DialogFragment dialog(MainScreen activity, String tag) {
        // Idling first commits pending fragment transactions so that a dialog shown just before
        // can be found. A tag with no fragment gives null.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static CharSequence message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText();
    }

    static boolean broadcastTo(Class<?> receiver) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Only explicit broadcasts are matched; intents without a component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return true;
            }
        }
        return false;
    }
}
