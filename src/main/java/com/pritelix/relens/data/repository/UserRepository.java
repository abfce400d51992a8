package com.pritelix.relens.data.repository;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pritelix.relens.data.api.ApiService;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.data.db.UserDao;
import com.pritelix.relens.data.model.LoginRequest;
import com.pritelix.relens.data.model.LoginResponse;
import com.pritelix.relens.data.model.PhoneLoginRequest;
import com.pritelix.relens.data.model.RegisterRequest;
import com.pritelix.relens.data.model.RegisterResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.util.SecurityUtil;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户数据仓库
 * 负责登录、注册、退出和删除账户的网络请求，以及本地用户的保存
 * Each returned LiveData starts at loading and later gets one result through postValue. Passwords
 * are encrypted here, exactly once, so callers pass the text the user typed.
 */
public class UserRepository {
    private static final String TAG = "UserRepository";
    /**
     * The server's "code" for success; any other code carries the reason in "message".
     */
    private static final int CODE_SUCCESS = 200;

    private final AppDatabase database;
    private final UserDao userDao;
    private final ApiService apiService;
    /**
     * Database reads and writes run here, one at a time in submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final LiveData<User> loggedInUser;

    public UserRepository(Application application) {
        database = AppDatabase.getInstance(application);
        userDao = database.userDao();
        apiService = RetrofitClient.getInstance().getApiService();
        loggedInUser = userDao.getLoggedInUser();
    }

    /**
     * 邮箱登录
     * On success the user and token are stored before success is posted.
     */
    public LiveData<Resource<User>> login(String email, String password) {
        MutableLiveData<Resource<User>> result = new MutableLiveData<>(Resource.loading(null));
        LoginRequest request = new LoginRequest(email, SecurityUtil.encryptPassword(password));
        apiService.login(request).enqueue(loginCallback(result));
        return result;
    }

    /**
     * 手机号验证码登录
     */
    public LiveData<Resource<User>> phoneLogin(String phoneNumber, String verificationCode) {
        MutableLiveData<Resource<User>> result = new MutableLiveData<>(Resource.loading(null));
        PhoneLoginRequest request = new PhoneLoginRequest(phoneNumber, verificationCode);
        apiService.phoneLogin(request).enqueue(loginCallback(result));
        return result;
    }

    /**
     * 邮箱注册
     * The created user is returned but not stored: registering does not log in.
     */
    public LiveData<Resource<User>> register(String email, String verificationCode, String password) {
        MutableLiveData<Resource<User>> result = new MutableLiveData<>(Resource.loading(null));
        RegisterRequest request = new RegisterRequest(email, verificationCode,
                SecurityUtil.encryptPassword(password));
        apiService.register(request).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(@NonNull Call<RegisterResponse> call, @NonNull Response<RegisterResponse> response) {
                // body() is null for an HTTP error, which then counts as a failure without a message.
                RegisterResponse body = response.body();
                if (body != null && body.getCode() == CODE_SUCCESS && body.getData() != null) {
                    RegisterResponse.Data data = body.getData();
                    result.postValue(Resource.success(
                            new User(data.getUserId(), data.getEmail(), data.getUsername(), null)));
                } else {
                    Log.e(TAG, "注册失败: HTTP " + response.code());
                    result.postValue(Resource.error(body != null ? body.getMessage() : null, null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<RegisterResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "注册网络错误: " + t.getMessage());
                result.postValue(Resource.networkError(t.getMessage(), null));
            }
        });
        return result;
    }

    /**
     * 获取当前登录用户
     * Room's own LiveData: it holds no value until the first query answers, then the user or null.
     */
    public LiveData<User> getLoggedInUser() {
        return loggedInUser;
    }

    /**
     * 退出登录
     * The local user is cleared whatever the server answers, so logout works offline too.
     */
    public void logout() {
        executor.execute(() -> {
            User user = userDao.getCurrentUser();
            if (user == null) {
                RetrofitClient.clearCachedToken();
                return;
            }
            // The token is still cached here, so the request carries Authorization.
            apiService.logout(user.getUserId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    Log.i(TAG, "退出登录: HTTP " + response.code());
                    executor.execute(() -> clearLocalUser());
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    Log.e(TAG, "退出登录网络错误: " + t.getMessage());
                    executor.execute(() -> clearLocalUser());
                }
            });
        });
    }

    /**
     * 删除账户
     * The local user is cleared only after the server confirms with code 200.
     */
    public LiveData<Resource<Boolean>> deleteAccount() {
        MutableLiveData<Resource<Boolean>> result = new MutableLiveData<>(Resource.loading(null));
        executor.execute(() -> {
            User user = userDao.getCurrentUser();
            if (user == null) {
                result.postValue(Resource.error(null, false));
                return;
            }
            apiService.deleteUser(user.getUserId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    JSONObject json = parseBody(response);
                    if (json.optInt("code") == CODE_SUCCESS) {
                        executor.execute(() -> {
                            clearLocalUser();
                            result.postValue(Resource.success(true));
                        });
                    } else {
                        Log.e(TAG, "删除账户失败: HTTP " + response.code());
                        result.postValue(Resource.error(json.optString("message", null), false));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    Log.e(TAG, "删除账户网络错误: " + t.getMessage());
                    result.postValue(Resource.networkError(t.getMessage(), false));
                }
            });
        });
        return result;
    }

    /**
     * 发送手机验证码
     * Success carries the server's message.
     */
    public LiveData<Resource<String>> sendPhoneVerificationCode(String phoneNumber) {
        MutableLiveData<Resource<String>> result = new MutableLiveData<>(Resource.loading(null));
        apiService.sendPhoneVerificationCode(phoneNumber).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                JSONObject json = parseBody(response);
                String message = json.optString("message", null);
                if (json.optInt("code") == CODE_SUCCESS) {
                    result.postValue(Resource.success(message));
                } else {
                    result.postValue(Resource.error(message, null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e(TAG, "发送手机验证码网络错误: " + t.getMessage());
                result.postValue(Resource.networkError(t.getMessage(), null));
            }
        });
        return result;
    }

    /**
     * Shared by email and phone login: code 200 with data stores the user, anything else posts
     * the server's message.
     */
    private Callback<LoginResponse> loginCallback(MutableLiveData<Resource<User>> result) {
        return new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                LoginResponse body = response.body();
                if (body != null && body.getCode() == CODE_SUCCESS && body.getData() != null) {
                    LoginResponse.Data data = body.getData();
                    saveUser(new User(data.getUserId(), data.getEmail(), data.getUsername(),
                            data.getToken()), result);
                } else {
                    Log.e(TAG, "登录失败: HTTP " + response.code());
                    result.postValue(Resource.error(body != null ? body.getMessage() : null, null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "登录网络错误: " + t.getMessage());
                result.postValue(Resource.networkError(t.getMessage(), null));
            }
        };
    }

    /**
     * Replaces any stored user in one transaction, so observers of the logged-in user never see a
     * null in between, then refreshes the token cache and posts success.
     */
    private void saveUser(User user, MutableLiveData<Resource<User>> result) {
        executor.execute(() -> {
            try {
                database.runInTransaction(() -> {
                    userDao.deleteAll();
                    userDao.insert(user);
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "保存用户失败", e);
                result.postValue(Resource.error(e.getMessage(), null));
                return;
            }
            RetrofitClient.updateCachedToken();
            result.postValue(Resource.success(user));
        });
    }

    /**
     * Runs on the executor: deletes the stored user and drops the cached token.
     */
    private void clearLocalUser() {
        userDao.deleteAll();
        RetrofitClient.clearCachedToken();
    }

    /**
     * Reads a {"code","message"} answer. An HTTP error or an unreadable body gives an empty object,
     * whose code reads as 0.
     */
    private static JSONObject parseBody(Response<ResponseBody> response) {
        ResponseBody body = response.body();
        try {
            return new JSONObject(body != null ? body.string() : "");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "解析响应失败: " + e.getMessage());
            return new JSONObject();
        }
    }
}
