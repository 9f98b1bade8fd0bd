package ixdavel.andriod.notipauser;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The launcher activity. Every screen is a fragment shown in its R.id.main container: the home
 * screen first, and the screens its cards open on the back stack under "dashboard".
 */
public class MainScreen extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    // No purchase flow exists, so both stay false (unpaid).
    static boolean proPurchaseMade = false;
    static boolean oneTimeProPurchaseMade = false;

    ActionBar ab;

    public MainScreen() {
        // Screens restored after a rotation reach ab from their onCreate, inside super.onCreate.
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                ab = getSupportActionBar();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main, new HomeDashboard()).commit();
        }
    }

    public void setActionBarTitle(String title) {
        ab.setTitle(title);
    }

    /**
     * Pops every screen the cards opened, back to the home screen.
     */
    public void showDashboard() {
        getSupportFragmentManager().popBackStack("dashboard", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        showDashboard();
        return true;
    }

    /**
     * Back and Up both land here; on the home screen the title and the Up arrow go back to its own.
     */
    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            ab.setTitle(R.string.app_name);
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }
}
