/*
 * Checks how the main screen starts and navigates under Robolectric. start() builds the launcher
 * activity, requires it to finish, and replays the intent it started to build the ui MainActivity.
 * destination() reads the NavController's current destination id. The tests use these two helpers
 * to check the home tab, tab switching, bottom bar visibility, back key handling and the privacy
 * dialog's two buttons.
 */
package com.pritelix.relens.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pritelix.relens.R;
import com.pritelix.relens.util.PrivacyPolicyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The launcher must finish once it has started the next activity, and that same intent is
     * passed on so its extras reach MainActivity. idleFor(1 s) moves the paused main looper's
     * clock forward, so work posted with a delay of up to one second has run before a test looks
     * at the UI.
     */
    private MainActivity start() {
        com.pritelix.relens.MainActivity launcher =
                Robolectric.buildActivity(com.pritelix.relens.MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Finds the controller hosted in nav_host_fragment. This relies on a destination having been
     * set, which start() makes sure of by idling.
     */
    private int destination(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void launchOpensHomeAndTabsSwitchRootsAndBackFinishes() {
        MainActivity main = start();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_photo, destination(main));
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.setSelectedItemId(R.id.navigation_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_profile, destination(main));

        // onKeyDown is called directly, so only the activity's own back handling decides the
        // result.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void barIsHiddenOffTheRoots() {
        MainActivity main = start();
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.loginFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void privacyAgreeIsStored() {
        MainActivity main = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(PrivacyPolicyHelper.isPrivacyAgreed(main));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void privacyDisagreeFinishes() {
        MainActivity main = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertFalse(PrivacyPolicyHelper.isPrivacyAgreed(main));
        assertTrue(main.isFinishing());
    }
}
