package com.pritelix.relens.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pritelix.relens.R;
import com.pritelix.relens.TestServer;
import com.pritelix.relens.data.api.ApiService;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.data.db.UserDao;
import com.pritelix.relens.data.model.RegisterRequest;
import com.pritelix.relens.data.model.RegisterResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.util.SecurityUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does and waits for its server and database threads. As a rule it
 * starts the stand-in server and logs the app out locally around each test: the database, the
 * cached token and the API client outlive a test in Robolectric's sandbox. An exception that ends
 * one of the app's worker threads, which would close the app on a device, fails the test.
 */
public class AppDriver extends ExternalResource {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public MainActivity main;
    private ActivityController<MainActivity> controller;
    private PrintStream console;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    @Override
    protected void before() throws Exception {
        TestServer.get();
        logOutLocally();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @Override
    protected void after() {
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (console != null) {
            System.setOut(console);
        }
        try {
            logOutLocally();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        if (!crashes.isEmpty()) {
            throw new AssertionError("a worker thread of the app crashed", crashes.get(0));
        }
    }

    /** Starts the app from the launcher activity, as MainActivityTest does, and opens the profile tab. */
    public AppDriver startOnProfile() {
        com.pritelix.relens.MainActivity launcher =
                Robolectric.buildActivity(com.pritelix.relens.MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_profile);
        idle();
        assertEquals(R.id.navigation_profile, destination());
        return this;
    }

    /** From the logged-out profile, the header opens the login screen. */
    public AppDriver openLogin() {
        click(R.id.profileInfoArea);
        waitFor(() -> shown(R.id.loginButton));
        return this;
    }

    /** On the login screen: agreement ticked, email and password typed, Log in. */
    public void login(String email, String password) {
        ((CheckBox) main.findViewById(R.id.agreementCheckBox)).setChecked(true);
        type(R.id.emailEditText, email);
        type(R.id.passwordEditText, password);
        click(R.id.loginButton);
    }

    /** Logs in from the profile and waits until the profile shows the user and the token is cached. */
    public void loggedIn(String email, String password) {
        openLogin().login(email, password);
        waitFor(() -> destination() == R.id.navigation_profile && shown(R.id.userIdText)
                && ShadowLog.getLogsForTag("RetrofitClient").stream()
                        .anyMatch(log -> log.msg.startsWith("Token cache updated")));
    }

    public int destination() {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after about five seconds. */
    public void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Lets the main looper and the app's worker threads run for about a second. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }

    /** The system Back button; the screen goes on the next turn of the main looper. */
    public void back() {
        main.getOnBackPressedDispatcher().onBackPressed();
    }

    /** A configuration change, such as turning the device: the activity is built again. */
    public void recreate() {
        controller.recreate();
        main = controller.get();
        idle();
    }

    public void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    public void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    public String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    public boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    /** A new address on each call, so no two tests share an account. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "-" + COUNT.incrementAndGet() + "@test.example";
    }

    /** Creates an account through the app's own API client; returns the server's user id. */
    public static String newAccount(String email, String password) throws Exception {
        ApiService api = RetrofitClient.getInstance().getApiService();
        api.sendVerificationCode(email, 1).execute().body().close();
        RegisterResponse answer = api.register(new RegisterRequest(email, TestServer.get().lastCode(email),
                SecurityUtil.encryptPassword(password))).execute().body();
        assertEquals(200, answer.getCode());
        return answer.getData().getUserId();
    }

    /** The user stored in Room, read off the main thread. */
    public static User storedUser() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> dao().getCurrentUser()).get();
    }

    private static UserDao dao() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication()).userDao();
    }

    private static void logOutLocally() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> dao().deleteAll()).get();
        RetrofitClient.clearCachedToken();
    }

    /** From now on keeps what the stand-in server prints (a line per request) instead of showing it. */
    public void captureServer() {
        console = System.out;
        System.setOut(new PrintStream(captured, true));
    }

    public String serverOutput() {
        return captured.toString();
    }
}
