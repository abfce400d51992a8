/*
 * Supplies a per-install identifier, read from an in-memory cache first, then from private
 * SharedPreferences; only when both are empty is a new one generated and stored. Generation mixes
 * in a random UUID, so each new id differs even on the same device, and an id lasts only as long
 * as the stored preference.
 */
package com.pritelix.relens.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * 设备ID工具类
 * 提供设备标识符的生成和管理
 */
public class DeviceIdUtil {
    private static final String TAG = "DeviceIdUtil";
    private static final String PREFS_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";
    
    // 内存缓存
    private static String cachedDeviceId;

    /**
     * 获取设备ID
     * 如果缓存中存在，则返回缓存；否则生成新的并缓存
     */
    public static String getDeviceId(Context context) {
        // 首先检查内存缓存
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null means no id has been stored for this install yet, or it was cleared.
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);

        if (deviceId == null) {
            // 生成新的设备ID
            deviceId = generateDeviceId(context);
            // 保存到SharedPreferences
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            Log.d(TAG, "Generated new device ID: " + deviceId);
        } else {
            Log.d(TAG, "Retrieved existing device ID: " + deviceId);
        }

        // 更新内存缓存
        cachedDeviceId = deviceId;
        return deviceId;
    }

    /**
     * 生成设备ID
     * 使用多个设备特征组合生成唯一标识符
     */
    private static String generateDeviceId(Context context) {
        StringBuilder deviceInfo = new StringBuilder();

        // 添加Android ID
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // A null Android ID is appended as the text null by StringBuilder, so generation still
        // succeeds.
        deviceInfo.append(androidId);

        // 添加其他设备特征
        deviceInfo.append(Build.BOARD)
                .append(Build.BRAND)
                .append(Build.DEVICE)
                .append(Build.HARDWARE)
                .append(Build.MODEL)
                .append(Build.PRODUCT);

        // 添加随机UUID作为补充
        String uuid = UUID.randomUUID().toString();
        deviceInfo.append(uuid);

        // 生成最终的设备ID
        UUID deviceUuid = UUID.nameUUIDFromBytes(deviceInfo.toString().getBytes());
        // nameUUIDFromBytes hashes the combined text into a name-based UUID; removing the dashes
        // leaves 32 hex characters.
        return deviceUuid.toString().replace("-", "");
    }

    /**
     * 清除设备ID
     */
    public static void clearDeviceId(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_DEVICE_ID)
                .apply();
        // With both stores cleared, the next getDeviceId generates a new random id;
        // ClientInfoUtil's cached object keeps the old id until it is cleared too.
        cachedDeviceId = null;
        Log.d(TAG, "Device ID cleared");
    }
}
