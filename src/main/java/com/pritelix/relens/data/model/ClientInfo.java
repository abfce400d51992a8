package com.pritelix.relens.data.model;

import com.google.gson.Gson;

/**
 * 客户端信息，作为X-Client-Info请求头发送
 */
public class ClientInfo {
    private final String model;
    private final String osVersion;
    private final String appVersion;
    private final String language;
    private final String deviceId;
    private final String networkType;
    private final String regionId;

    public ClientInfo(String model, String osVersion, String appVersion, String language,
                      String deviceId, String networkType, String regionId) {
        this.model = model;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.language = language;
        this.deviceId = deviceId;
        this.networkType = networkType;
        this.regionId = regionId;
    }

    /**
     * 转为JSON字符串
     * One line of printable ASCII, because OkHttp rejects a header value holding any other
     * character: every character from DEL upward is written as a JSON unicode escape (backslash,
     * "u", four hex digits), which JSON readers turn back into the same text. Null fields are
     * left out.
     */
    public String toJson() {
        String json = new Gson().toJson(this);
        StringBuilder ascii = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x7f) {
                ascii.append(c);
            } else {
                ascii.append(String.format("\\u%04x", (int) c));
            }
        }
        return ascii.toString();
    }
}
