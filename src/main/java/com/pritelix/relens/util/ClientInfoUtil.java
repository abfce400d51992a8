/*
 * Builds a single ClientInfo describing the device model, OS release, language, device id, network
 * type and country, caches it in a static field, and returns that same object until
 * clearClientInfo drops it. The device id comes from DeviceIdUtil; the network and country values
 * come from the private helpers, each read once when the object is created.
 */
package com.pritelix.relens.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pritelix.relens.data.model.ClientInfo;

import java.util.Locale;

/**
 * 客户端信息工具类
 * 用于获取客户端基本信息和参数，包括设备型号、系统版本、设备ID、网络类型、地区等
 */
public class ClientInfoUtil {
    private static final String TAG = "ClientInfoUtil";
    
    // 缓存客户端信息对象，避免重复计算
    private static ClientInfo clientInfo;

    /**
     * 获取客户端信息
     * 第一次获取时会创建缓存，后续调用直接返回缓存
     */
    public static ClientInfo getClientInfo(Context context) {
        // The unlocked check skips locking once the cache is filled; the second check inside the
        // lock keeps two threads that both saw null from building it twice.
        if (clientInfo == null) {
            synchronized (ClientInfoUtil.class) {
                if (clientInfo == null) {
                    // 获取手机品牌和型号
                    String model = Build.MODEL;
                    
                    // 获取系统版本
                    String version = Build.VERSION.RELEASE;
                    
                    // 获取当前语言
                    String language = Locale.getDefault().getLanguage();
                    
                    // 获取设备ID
                    String deviceId = DeviceIdUtil.getDeviceId(context);
                    
                    // 获取网络类型
                    String networkType = getNetworkType(context);
                    
                    // 获取准确的地区代码
                    String regionId = getCountryCode(context);
                    
                    // The app version is the literal 1.0.1; because the object is cached, later
                    // network or locale changes do not show until the cache is cleared.
                    clientInfo = new ClientInfo(
                            model,      // 手机型号
                            version,    // 系统版本
                            "1.0.1",    // 应用版本号
                            language,   // 语言
                            deviceId,   // 设备ID
                            networkType, // 网络类型
                            regionId    // 地区ID
                    );
                    
                    Log.i(TAG, "Client info created: " + clientInfo.toJson());
                }
            }
        }
        return clientInfo;
    }
    
    /**
     * 获取准确的地区代码
     * 通过多种方式尝试获取国家代码，确保准确性
     */
    private static String getCountryCode(Context context) {
        // Stays null only if the first lookup throws; otherwise the last value tried is returned,
        // which can be an empty string when neither source has a country.
        String regionId = null;
        
        try {
            // 尝试从Configuration获取
            regionId = context.getResources().getConfiguration().locale.getCountry();
            
            // Example: a configuration locale of zh_CN returns CN here without checking the
            // default locale.
            if (!TextUtils.isEmpty(regionId)) {
                Log.d(TAG, "Country code from system config: " + regionId);
                return regionId;
            }
            
            // 如果第一种方法失败，尝试从默认地区获取
            regionId = Locale.getDefault().getCountry();
            
            if (!TextUtils.isEmpty(regionId)) {
                Log.d(TAG, "Country code from default locale: " + regionId);
                return regionId;
            }
            
            Log.w(TAG, "Could not determine country code");
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting country code", e);
        }
        
        return regionId;
    }
    
    /**
     * 获取网络类型
     */
    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the currently active network counts; with none active this is null and the result
        // is UNKNOWN.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is checked only for mobile networks; Ethernet and other network
                // types fall through to UNKNOWN.
                switch (networkInfo.getSubtype()) {
                    // Every other mobile subtype reports MOBILE.
                    case TelephonyManager.NETWORK_TYPE_NR: // 5G
                        return "5G";
                    case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                        return "4G";
                    default:
                        return "MOBILE";
                }
            }
        }
        return "UNKNOWN";
    }
    
    /**
     * 清除客户端信息缓存
     * 在设备信息可能发生变化时调用
     */
    public static void clearClientInfo() {
        // Only the cached object is dropped; DeviceIdUtil keeps its own cached id, so the next
        // getClientInfo rebuilds everything else but reuses that id.
        clientInfo = null;
        Log.i(TAG, "Client info cache cleared");
    }
}
