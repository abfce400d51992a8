/*
 * Tests the email login, register and reset password screens against a server whose port comes
 * from the relens.api.url system property. AppDriver starts the app, types, clicks and polls with
 * waitFor until asynchronous server replies reach the UI. Accounts and verification codes are set
 * up or read on the server side through AppDriver and TestServer. error() and string() read from
 * app.main, so they work only after a start call.
 */
package com.pritelix.relens.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.textfield.TextInputLayout;
import com.pritelix.relens.R;
import com.pritelix.relens.TestServer;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.model.LoginRequest;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.ui.AppDriver;
import com.pritelix.relens.util.SecurityUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;

import stubs.server.ApiServer;

/** Email login (J4), register (J5) and reset password (J6), reached from the profile header. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Returns null when the layout shows no error. The cast assumes the id names a
     * TextInputLayout.
     */
    private String error(int layout) {
        CharSequence error = ((TextInputLayout) app.main.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    private String string(int id) {
        return app.main.getString(id);
    }

    @Test
    public void emailLoginStoresUserAndTokenAndProfileShowsThem() throws Exception {
        String email = AppDriver.newEmail();
        String id = AppDriver.newAccount(email, "secret1");
        app.startOnProfile().loggedIn(email, "secret1");

        assertEquals(email, app.text(R.id.userEmailText));
        assertEquals("ID: " + id, app.text(R.id.userIdText));
        assertFalse(app.shown(R.id.notLoggedInText));
        User stored = AppDriver.storedUser();
        assertEquals(id, stored.getUserId());
        assertEquals(email, stored.getEmail());
        assertTrue(stored.getToken().length() > 10);
    }

    @Test
    public void loginChecksAgreementAndFieldsAndShowsTheServersRefusal() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().openLogin();
        app.type(R.id.emailEditText, email);
        app.type(R.id.passwordEditText, "secret1");
        app.click(R.id.loginButton);
        assertEquals(string(R.string.please_agree_terms), ShadowToast.getTextOfLatestToast());

        app.login("", " ");
        assertEquals("请输入邮箱", error(R.id.emailLayout));
        assertEquals("请输入密码", error(R.id.passwordLayout));
        app.login("user@test", "secret1");
        assertEquals("请输入正确的邮箱地址", error(R.id.emailLayout));

        // For a wrong password, the server's own message is shown word for word, the screen stays
        // on login, and no user is stored.
        app.login(email, "secret2");
        app.waitFor(() -> app.shown(R.id.loginErrorText));
        assertEquals("wrong email or password", app.text(R.id.loginErrorText));
        assertEquals(R.id.loginFragment, app.destination());
        assertNull(AppDriver.storedUser());
    }

    @Test
    public void loginWithoutServerShowsNetworkError() throws Exception {
        TestServer.get().stop();
        try {
            app.startOnProfile().openLogin().login(AppDriver.newEmail(), "secret1");
            app.waitFor(() -> app.shown(R.id.loginErrorText));
            assertTrue(app.text(R.id.loginErrorText).startsWith("Network error: "));
            assertNull(AppDriver.storedUser());
        } finally {
            // A new stand-in on the same port takes the stopped one's place for later tests.
            Field server = TestServer.class.getDeclaredField("server");
            // getDeclaredField with setAccessible lets the write work whatever the field's
            // visibility. set(null, ...) works only because the field is static.
            server.setAccessible(true);
            server.set(null, ApiServer.start(URI.create(System.getProperty("relens.api.url")).getPort()));
        }
    }

    @Test
    public void registerSendsCodeCreatesAccountAndReturnsToLogin() throws Exception {
        String email = AppDriver.newEmail();
        app.startOnProfile().openLogin().click(R.id.registerButton);
        assertEquals(R.id.registerFragment, app.destination());

        app.type(R.id.etEmail, email);
        app.click(R.id.btnSendVerification);
        app.waitFor(() -> app.text(R.id.btnSendVerification).matches("\\d+s"));
        assertFalse(app.main.findViewById(R.id.btnSendVerification).isEnabled());
        app.type(R.id.etVerificationCode, TestServer.get().lastCode(email));
        app.type(R.id.etPassword, "secret1");
        app.type(R.id.etConfirmPassword, "secret1");
        app.click(R.id.btnRegister);
        app.waitFor(() -> app.destination() == R.id.loginFragment);
        assertEquals(string(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.storedUser());
        // Logs in straight through the API with the password passed through
        // SecurityUtil.encryptPassword, so code 200 proves the account exists with that password
        // in the form the app sends.
        assertEquals(200, RetrofitClient.getInstance().getApiService()
                .login(new LoginRequest(email, SecurityUtil.encryptPassword("secret1"))).execute().body().getCode());
    }

    @Test
    public void registerValidatesInputAndShowsTheServersRefusal() throws Exception {
        String taken = AppDriver.newEmail();
        AppDriver.newAccount(taken, "secret1");
        app.startOnProfile().openLogin().click(R.id.registerButton);

        app.type(R.id.etEmail, "user@");
        app.click(R.id.btnSendVerification);
        app.click(R.id.btnRegister);
        assertEquals(string(R.string.error_invalid_email), error(R.id.tilEmail));
        assertEquals(string(R.string.error_empty_verification_code), error(R.id.tilVerificationCode));
        assertEquals(string(R.string.error_empty_password), error(R.id.tilPassword));
        app.type(R.id.etPassword, "12345");
        app.type(R.id.etConfirmPassword, "12346");
        app.click(R.id.btnRegister);
        assertEquals(string(R.string.error_invalid_password_length), error(R.id.tilPassword));
        assertTrue(app.shown(R.id.passwordRuleText));
        assertEquals(string(R.string.error_password_mismatch), error(R.id.tilConfirmPassword));
        assertEquals(R.id.registerFragment, app.destination());

        // For a taken email, the server's refusal is shown in errorText and the send button stays
        // enabled, so no countdown has started.
        app.type(R.id.etEmail, taken);
        app.click(R.id.btnSendVerification);
        app.waitFor(() -> app.shown(R.id.errorText));
        assertEquals("email already registered", app.text(R.id.errorText));
        assertTrue(app.main.findViewById(R.id.btnSendVerification).isEnabled());
    }

    @Test
    public void resetPasswordChangesItAndTheNewOneLogsIn() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().openLogin().click(R.id.forgotPasswordButton);
        assertEquals(R.id.resetPasswordFragment, app.destination());

        app.type(R.id.emailEditText, AppDriver.newEmail());
        app.click(R.id.sendVerificationButton);
        app.waitFor(() -> app.shown(R.id.errorText));
        assertEquals("email not registered", app.text(R.id.errorText));

        app.type(R.id.emailEditText, email);
        app.click(R.id.sendVerificationButton);
        app.waitFor(() -> app.text(R.id.sendVerificationButton).matches("\\d+秒"));
        app.type(R.id.verificationCodeEditText, TestServer.get().lastCode(email));
        app.type(R.id.newPasswordEditText, "secret2");
        app.type(R.id.confirmPasswordEditText, "secret2");
        app.click(R.id.resetPasswordButton);
        app.waitFor(() -> app.destination() == R.id.loginFragment && app.shown(R.id.loginButton));
        assertEquals(string(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());

        app.login(email, "secret2");
        app.waitFor(() -> app.destination() == R.id.navigation_profile && app.shown(R.id.userIdText));
        assertEquals(email, app.text(R.id.userEmailText));
    }
}
