package com.pritelix.relens;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.util.LocaleHelper;

/**
 * Custom Application class for ReLens
 * Used to initialize global components when application starts
 */
public class ReLensApplication extends Application {
    private static final String TAG = "ReLensApplication";

    /**
     * 在所有 Activity 启动之前被调用，确保语言设置先应用
     */
    @Override
    protected void attachBaseContext(Context base) {
        // This runs before any activity starts, so the application context also carries the chosen
        // language.
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(base));
        Log.d(TAG, "attachBaseContext: 应用语言设置");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Call init before any request, or the X-Client-Info header is left off. setAppDatabase
        // only starts a background token load, so the first requests may go out without
        // Authorization.
        Log.d(TAG, "Application started, initializing components...");
        
        // Initialize RetrofitClient with application context
        RetrofitClient.init(this);
        
        // Initialize RetrofitClient with AppDatabase for token caching
        RetrofitClient.setAppDatabase(AppDatabase.getInstance(this));
        
        Log.d(TAG, "Application initialization completed");
    }
    
    /**
     * 当应用配置发生变化时调用
     * 确保语言设置在配置变更后保持
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is applied again after the superclass has handled each configuration change.
        super.onConfigurationChanged(newConfig);
        // 重新应用语言设置
        LocaleHelper.INSTANCE.onAttach(this);
        Log.d(TAG, "onConfigurationChanged: 重新应用语言设置");
    }
}
