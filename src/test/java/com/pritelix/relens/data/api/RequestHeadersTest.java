package com.pritelix.relens.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Request headers (J21), as the stand-in server sees them: it prints one line per request. */
@RunWith(RobolectricTestRunner.class)
public class RequestHeadersTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void everyCallCarriesClientInfoAndTheTokenOnlyWhileLoggedIn() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().captureServer();
        app.loggedIn(email, "secret1");
        app.click(R.id.logoutButton);
        app.waitFor(() -> app.shown(R.id.notLoggedInText));
        RetrofitClient.getInstance().getApiService().sendPhoneVerificationCode("5550100").execute().body().close();

        List<String> calls = app.serverOutput().lines().filter(line -> line.startsWith("POST /"))
                .collect(Collectors.toList());
        assertEquals(3, calls.size());
        for (String call : calls) {
            assertTrue(call, call.contains("X-Client-Info={\"model\":\"robolectric\",\"osVersion\":\"15\",\"appVersion\":\"1.0.1\""));
        }
        assertTrue(calls.get(0), calls.get(0).startsWith("POST /api/auth/email/login ") && calls.get(0).endsWith("Authorization=no"));
        assertTrue(calls.get(1), calls.get(1).startsWith("POST /api/auth/logout?") && calls.get(1).endsWith("Authorization=yes"));
        assertTrue(calls.get(2), calls.get(2).endsWith("Authorization=no"));
    }
}
