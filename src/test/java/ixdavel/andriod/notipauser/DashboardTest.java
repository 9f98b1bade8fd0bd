/*
 * Robolectric tests for the app-picking screen opened from the first home card. They cover the
 * list order, storing and removing picks in SPAppList and the schedule preferences, the five-app
 * cap and its prompt when unpaid, search by label, and rows locked while blocking with select-all
 * offered only after payment.
 */
package ixdavel.andriod.notipauser;

import static ixdavel.andriod.notipauser.TestApps.key;
import static ixdavel.andriod.notipauser.TestApps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * proPurchaseMade is a static field shared by every test in the process, so it is reset after
     * each test to keep a paid state from leaking into the next one.
     */
    @After
    public void unpaid() {
        MainScreen.proPurchaseMade = false;
    }

    private static ListView open() throws InterruptedException {
        MainScreen activity = TestApps.launch();
        activity.findViewById(R.id.card_view).performClick();
        TestApps.idle();
        ListView list = activity.findViewById(R.id.appList);
        // Waits for the list adapter with up to 200 polls, 20 ms apart (about 4 s), draining the
        // main looper each time. It returns the list even if the adapter is still null, which
        // makes the later calls fail.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            TestApps.idle();
        }
        return list;
    }

    /**
     * Finds the row whose adapter item equals the label and builds a new row view for it with
     * getView(i, null, list) instead of taking one from the screen. Throws AssertionError when no
     * item matches.
     */
    private static CheckBox row(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(label)) {
                return adapter.getView(i, null, list).findViewById(R.id.checkBoxApp);
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void pickingAppsStoresAndRemovesThem() throws InterruptedException {
        TestApps.install("com.b", "Beta");
        TestApps.install("com.a", "Alpha");
        TestApps.pick("com.g", "Gamma", 2);
        prefs(R.string.SPPrevSettingStart).edit().putString("com.g", "08:30").commit();
        prefs(R.string.SPPrevSettingEnd).edit().putString("com.g", "18:00").commit();
        ListView list = open();
        ListAdapter adapter = list.getAdapter();
        // Expected order: the picked Gamma first, then the unpicked apps by label, with Alpha
        // before Beta even though Beta was installed first.
        assertEquals("Gamma", adapter.getItem(0));
        assertEquals("Alpha", adapter.getItem(1));
        assertEquals("Beta", adapter.getItem(2));
        assertTrue(row(list, "Gamma").isChecked());

        row(list, "Alpha").performClick();
        // Checking a row stores the package with a count of 0. The default of -1 tells a missing
        // key apart from a zero count.
        assertEquals(0, prefs(R.string.SPAppList).getInt("com.a", -1));
        row(list, "Gamma").performClick();
        // Unchecking removes the package from SPAppList and also removes its saved start and end
        // times.
        assertFalse(prefs(R.string.SPAppList).contains("com.g"));
        assertFalse(prefs(R.string.SPPrevSettingStart).contains("com.g"));
        assertFalse(prefs(R.string.SPPrevSettingEnd).contains("com.g"));
    }

    @Test
    public void aSixthAppIsRefusedWhenUnpaid() throws InterruptedException {
        for (int i = 1; i <= 5; i++) {
            TestApps.pick("com.app" + i, "App " + i, 0);
        }
        TestApps.install("com.f", "Foxtrot");
        ListView list = open();
        CheckBox sixth = row(list, "Foxtrot");
        sixth.performClick();
        assertFalse(sixth.isChecked());
        // Five picks fill the unpaid limit. The sixth click is undone, SPAppList keeps five
        // entries, and the "three apps" prompt appears with its message.
        assertEquals(5, prefs(R.string.SPAppList).getAll().size());
        MainScreen activity = (MainScreen) list.getContext();
        assertEquals(activity.getString(R.string.three_apps_msg), TestApps.message(TestApps.dialog(activity, "three apps")));
    }

    @Test
    public void searchFiltersByLabel() throws InterruptedException {
        TestApps.install("com.a", "Alpha");
        TestApps.pick("com.b", "Beta", 0);
        ListView list = open();
        EditText search = ((View) list.getParent()).findViewById(R.id.sv);
        search.setText("Al");
        TestApps.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alpha", list.getAdapter().getItem(0));
    }

    @Test
    public void rowsAreLockedWhileBlockingAndSelectAllNeedsPayment() throws InterruptedException {
        TestApps.pick("com.a", "Alpha", 0);
        prefs(R.string.SPMain).edit().putBoolean(key(R.string.SPCBlock), true).commit();
        ListView list = open();
        assertFalse(row(list, "Alpha").isEnabled());
        View selectAll = ((View) list.getParent()).findViewById(R.id.layout_switch);
        // With blocking on, rows are disabled, and while unpaid the select-all layout is
        // invisible.
        assertEquals(View.INVISIBLE, selectAll.getVisibility());

        // The flag is set before the screen is reopened so the new screen reads it. Select-all
        // then stores the unpicked Beta even though blocking is still on.
        MainScreen.proPurchaseMade = true;
        TestApps.install("com.b", "Beta");
        list = open();
        selectAll = ((View) list.getParent()).findViewById(R.id.layout_switch);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        selectAll.findViewById(R.id.sw_select).performClick();
        assertTrue(prefs(R.string.SPAppList).contains("com.b"));
    }
}
