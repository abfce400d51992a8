/*
 * Builds one shared Retrofit instance whose OkHttp client stamps each request with a bearer token
 * and a client-info header. The token is kept in a static cache, so requests never query the
 * database. The expected order is init with a context, then setAppDatabase, which schedules a
 * token load on a single background thread. getInstance may run before either call, because the
 * interceptor reads the static fields when each request is sent. clearCachedToken empties the
 * cache at once, and updateCachedToken reloads it from the current user row.
 */
package com.pritelix.relens.data.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.util.ClientInfoUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 客户端单例类
 * 用于创建和管理网络请求
 * 实现token缓存机制，避免每次请求都查询数据库
 */
public class RetrofitClient {
    private static final String TAG = "RetrofitClient";
    
    // API 基础URL，可用系统属性 relens.api.url 覆盖（须以 / 结尾）
    private static final String BASE_URL = System.getProperty("relens.api.url", "https://api.app.example/");
    
    // 唯一实例
    private static RetrofitClient instance;
    /**
     * Final and set only in the constructor, so every service from getApiService shares the same
     * OkHttp client and interceptors.
     */
    private final Retrofit retrofit;
    
    // 应用数据库实例
    private static AppDatabase appDatabase;
    
    // Application Context
    private static Context applicationContext;
    
    // 缓存token
    private static String cachedToken;

    // One thread for every token refresh, so refreshes run in order and no idle thread is left per call
    private static final Executor TOKEN_EXECUTOR = Executors.newSingleThreadExecutor();
    
    /**
     * 私有构造函数
     */
    private RetrofitClient() {
        // 创建日志拦截器 - 使用简化版本的日志
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
            message -> Log.i(TAG, message));
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS); // 只记录请求头，不记录请求体和响应体
        
        // 创建Token拦截器，使用缓存的token而不是异步查询
        Interceptor tokenInterceptor = chain -> {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            
            // 使用缓存的token
            String token = cachedToken;
            if (!TextUtils.isEmpty(token)) {
                // header replaces any Authorization value already on the request, so a per-call
                // header cannot override the cached token.
                requestBuilder.header("Authorization", "Bearer " + token);
                Log.i(TAG, "Adding Authorization header with token");
            } else {
                Log.w(TAG, "No token available for Authorization header");
            }
            
            // 添加客户端信息请求头
            Context context = applicationContext;
            if (context != null) {
                // Client info is fetched and serialized to JSON on every request, using the
                // application context stored by init.
                String clientInfoJson = ClientInfoUtil.getClientInfo(context).toJson();
                requestBuilder.header("X-Client-Info", clientInfoJson);
                Log.i(TAG, "Adding X-Client-Info header: " + clientInfoJson);
            } else {
                // Without init the request still goes out, just without this header.
                Log.e(TAG, "Cannot add X-Client-Info header: applicationContext is null");
            }
            
            return chain.proceed(requestBuilder.build());
        };
        
        // 创建OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(tokenInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        
        // 创建Retrofit实例
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
    
    /**
     * 获取单例实例
     * @return RetrofitClient实例
     */
    public static synchronized RetrofitClient getInstance() {
        // Synchronized so two first callers cannot build two clients; the instance is built even
        // without init, and a later init still takes effect because the interceptor reads
        // applicationContext per request.
        if (instance == null) {
            if (applicationContext == null) {
                Log.e(TAG, "RetrofitClient not initialized! Please call init() first.");
            }
            instance = new RetrofitClient();
        }
        return instance;
    }

    /**
     * 初始化RetrofitClient
     * 必须在使用前调用
     * @param context 应用上下文
     */
    public static void init(Context context) {
        if (context == null) {
            Log.e(TAG, "Cannot initialize RetrofitClient with null context!");
            return;
        }
        // Stored as the application context so the static field does not hold on to an Activity
        // that was passed in.
        applicationContext = context.getApplicationContext();
        Log.i(TAG, "RetrofitClient initialized with application context");
    }

    /**
     * 设置AppDatabase实例并更新token缓存
     * 可以在应用初始化后由数据库初始化完成时调用
     * @param database AppDatabase实例
     */
    public static void setAppDatabase(AppDatabase database) {
        appDatabase = database;
        // The load runs asynchronously, so requests sent right after this call may still go out
        // without an Authorization header.
        updateCachedToken(); // 更新缓存进行异步加载
        Log.i(TAG, "AppDatabase set and token cache updated");
    }
    
    /**
     * 更新缓存的token
     * 在后台线程中执行数据库查询
     */
    public static void updateCachedToken() {
        if (appDatabase == null) {
            Log.w(TAG, "Cannot update token cache: database not initialized");
            return;
        }
        
        // 在后台线程中执行数据库查询
        TOKEN_EXECUTOR.execute(() -> {
            try {
                // The query runs off the caller's thread; a null result means no signed-in user
                // and clears the cache.
                User currentUser = appDatabase.userDao().getCurrentUser();
                if (currentUser != null) {
                    String oldToken = cachedToken;
                    // An empty token from a found user is stored as well, and the interceptor then
                    // sends no Authorization header.
                    cachedToken = currentUser.getToken();
                    if (!TextUtils.isEmpty(cachedToken)) {
                        Log.i(TAG, "Token cache updated: " + 
                              (TextUtils.isEmpty(oldToken) ? "New token set" : "Token refreshed") + 
                              " for user: " + currentUser.getUsername());
                    } else {
                        Log.w(TAG, "User found but has empty token: " + currentUser.getUserId());
                    }
                } else {
                    if (cachedToken != null) {
                        Log.i(TAG, "Token cache cleared - no logged in user found");
                    }
                    cachedToken = null;
                }
            } catch (Exception e) {
                // Any database error also clears the cache, so a failed refresh leaves requests
                // without a token rather than with an old one.
                Log.e(TAG, "Error updating token cache", e);
                cachedToken = null;
            }
        });
    }
    
    /**
     * 清除缓存的token
     * 通常在用户登出时调用
     */
    public static void clearCachedToken() {
        // Unlike updateCachedToken, this takes effect at once on the caller's thread.
        if (cachedToken != null) {
            cachedToken = null;
            Log.i(TAG, "Token cache cleared by logout action");
        }
    }
    
    /**
     * 获取API服务接口
     * @return ApiService实例
     */
    public ApiService getApiService() {
        // Creates a new ApiService proxy from the shared Retrofit instance on each call.
        return retrofit.create(ApiService.class);
    }
}
