/*
 * Tests the profile tab through AppDriver: logout and account deletion for a freshly registered
 * account, the language dialog, and the about dialog and outside links. Deletion is checked in the
 * UI and also by a direct login call through RetrofitClient, which must no longer return code 200.
 * Choosing Chinese or English recreates MainActivity, so a helper swaps the resumed replacement
 * into app.main before any further lookups. Choosing follow-system asks for a restart instead,
 * which the test declines.
 */
package com.pritelix.relens.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.model.LoginRequest;
import com.pritelix.relens.ui.AppDriver;
import com.pritelix.relens.ui.MainActivity;
import com.pritelix.relens.util.Constants;
import com.pritelix.relens.util.SecurityUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile page: logged-in state and logout (J7), delete (J8), language (J9), about and links (J10). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void logoutClearsTheStoredUserAndShowsLoggedOut() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().loggedIn(email, "secret1");
        // A logged-in profile shows both account buttons.
        assertTrue(app.shown(R.id.logoutButton) && app.shown(R.id.deleteAccountButton));

        app.click(R.id.logoutButton);
        app.waitFor(() -> app.shown(R.id.notLoggedInText));
        assertFalse(app.shown(R.id.userIdText) || app.shown(R.id.logoutButton) || app.shown(R.id.deleteAccountButton));
        // Logout also clears the user kept on the device, not just the views.
        assertNull(AppDriver.storedUser());
    }

    @Test
    public void deleteAccountRemovesTheUserOnTheServerAndLocally() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().loggedIn(email, "secret1");

        app.click(R.id.deleteAccountButton);
        // The confirm button belongs to the delete dialog, not the activity, so it is found
        // through ShadowDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmDelete).performClick();
        app.waitFor(() -> app.shown(R.id.notLoggedInText));
        assertEquals(app.main.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.storedUser());
        // Logging in again with the same password, encrypted by SecurityUtil.encryptPassword, must
        // not return 200 once the account is gone from the server.
        assertNotEquals(200, RetrofitClient.getInstance().getApiService()
                .login(new LoginRequest(email, SecurityUtil.encryptPassword("secret1"))).execute().body().getCode());
    }

    /** Picks a row of the language dialog (auto, Chinese, English) and confirms it. */
    private void chooseLanguage(int row) {
        app.click(R.id.languageSettingsItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row number is passed as both position and id to select that language before the
        // positive button confirms it.
        dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** Replaces app.main by the activity recreated in its place. */
    private void recreated() {
        MainActivity old = app.main;
        // Only resumed activities are searched, so the old, recreated one is skipped.
        // findFirst().get() throws if no MainActivity is resumed.
        app.main = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(activity -> activity instanceof MainActivity).findFirst().get();
        // A different instance proves the activity was really recreated.
        assertNotSame(old, app.main);
    }

    @Test
    public void languageChoiceRecreatesTheScreensInThatLanguage() throws Exception {
        app.startOnProfile();
        // Before any choice the row reads follow-system, in English.
        assertEquals("Follow system", app.text(R.id.languageText));

        chooseLanguage(1);
        recreated();
        // The recreated activity reopens on the profile tab.
        assertEquals(R.id.navigation_profile, app.destination());
        assertEquals("未登录，点击登录", app.text(R.id.notLoggedInText));
        assertEquals("中文", app.text(R.id.languageText));

        chooseLanguage(2);
        recreated();
        assertEquals("Not logged in. Tap to log in.", app.text(R.id.notLoggedInText));
        assertEquals("English", app.text(R.id.languageText));

        MainActivity before = app.main;
        chooseLanguage(0);
        // Row 0 (auto) does not recreate at once. It shows a restart dialog whose message is
        // checked below.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.main.getString(R.string.language_change_restart),
                ((TextView) restart.findViewById(android.R.id.message)).getText().toString());
        restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle();
        // Declining the restart keeps the old activity alive, yet the language row already reads
        // follow-system.
        assertFalse(before.isDestroyed());
        assertEquals("Follow system", app.text(R.id.languageText));
    }

    @Test
    public void aboutDialogAndLinksOpenTheirTargets() throws Exception {
        app.startOnProfile().click(R.id.aboutItem);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About ReLens", ((TextView) about.findViewById(R.id.title)).getText().toString());
        // Only the start of the message is compared, so text after the version line may change
        // freely.
        assertTrue(((TextView) about.findViewById(R.id.message)).getText().toString().startsWith("Version 1.0.1"));
        about.findViewById(R.id.btnClose).performClick();
        // The close button dismisses the dialog.
        assertFalse(about.isShowing());

        app.click(R.id.userAgreementItem);
        // getNextStartedActivity takes the intents in start order, so each link is checked against
        // the intent its own click started.
        Intent agreement = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, agreement.getAction());
        assertEquals(Constants.getUserAgreementUrl(), agreement.getDataString());
        app.click(R.id.privacyPolicyItem);
        assertEquals(Constants.getPrivacyPolicyUrl(), shadowOf(app.main).getNextStartedActivity().getDataString());
        app.click(R.id.contactSupportItem);
        Intent mail = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Contact support starts a SENDTO intent with a mailto address rather than a web page.
        assertEquals("mailto", mail.getData().getScheme());
    }
}
