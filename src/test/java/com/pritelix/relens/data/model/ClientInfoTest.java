package com.pritelix.relens.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Map;

import okhttp3.Headers;

public class ClientInfoTest {

    @Test
    public void toJsonIsOneAsciiLineAnHttpHeaderTakesAndReadsBackTheSame() {
        String json = new ClientInfo("Pixel \"8\"\n", "15", "1.0.1", "zh", "设备é", "WIFI", null).toJson();

        assertTrue(json, json.chars().allMatch(c -> c >= 0x20 && c < 0x7f));
        assertEquals(json, Headers.of("X-Client-Info", json).get("X-Client-Info"));
        Map<?, ?> back = new Gson().fromJson(json, Map.class);
        assertEquals("Pixel \"8\"\n", back.get("model"));
        assertEquals("设备é", back.get("deviceId"));
        assertFalse(back.containsKey("regionId"));
    }
}
