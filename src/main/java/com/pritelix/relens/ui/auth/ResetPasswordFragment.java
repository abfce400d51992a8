/*
 * Lets a user reset a forgotten password in two server calls. The send button requests a
 * verification code for the typed email. The reset button validates all four fields and posts the
 * email, the code and the SecurityUtil-transformed new password as JSON. Both requests run
 * asynchronously through Retrofit, and their callbacks share the view binding, which is nulled in
 * onDestroyView, so each callback checks it before touching the UI. A successful send starts a
 * 60-second countdown that keeps the send button disabled, and a successful reset navigates up.
 * The keyboard is dismissed and focus cleared before every button action and on a press of the
 * background.
 */
package com.pritelix.relens.ui.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.ApiService;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.databinding.FragmentResetPasswordBinding;
import com.pritelix.relens.util.SecurityUtil;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 重置密码Fragment
 * 用于验证邮箱、验证码和设置新密码
 */
public class ResetPasswordFragment extends Fragment {
    private static final String TAG = "ResetPasswordFragment";
    /**
     * Content type for the reset request body; the send request passes its arguments straight to
     * ApiService and does not use it.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    
    /**
     * Non-null only between onCreateView and onDestroyView; the network callbacks test it for null
     * to skip UI updates once the view is gone.
     */
    private FragmentResetPasswordBinding binding;
    /**
     * Fetched once in onCreate, so it outlives view recreation and serves both requests.
     */
    private ApiService apiService;
    /**
     * Holds the resend countdown so that a new countdown or the destruction of the view can cancel
     * it before it writes to the button again.
     */
    private CountDownTimer countDownTimer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化 ApiService
        apiService = RetrofitClient.getInstance().getApiService();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentResetPasswordBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化界面
        initViews();
        
        // 设置根视图触摸监听，隐藏键盘并清除焦点
        binding.getRoot().setOnTouchListener((v, event) -> {
            // Only the press is consumed; returning false for other actions leaves them to default
            // handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboardAndClearFocus();
                return true;
            }
            return false;
        });
        
        // 设置输入框失去焦点监听器，收取键盘
        setupFocusChangeListeners();
        
        // 设置返回按钮点击
        binding.backButton.setOnClickListener(v -> {
            hideKeyboardAndClearFocus();
            // Delegates to the activity's back handling rather than the navigation controller, so
            // whatever back behaviour the activity has applies here too.
            requireActivity().onBackPressed();
        });
        
        // 设置发送验证码按钮点击事件
        binding.sendVerificationButton.setOnClickListener(v -> {
            hideKeyboardAndClearFocus();
            // Only the email is checked here, and only for emptiness after trimming; the full
            // validateInputs pass belongs to the reset button.
            String email = binding.emailEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(email)) {
                sendVerificationCode(email);
            } else {
                binding.emailLayout.setError("请输入邮箱");
            }
        });
        
        // 设置重置密码按钮点击事件
        binding.resetPasswordButton.setOnClickListener(v -> {
            hideKeyboardAndClearFocus();
            if (validateInputs()) {
                // Fields are re-read and trimmed after validation succeeds, the same trimmed
                // values validateInputs compared, so the password sent is the one that matched its
                // confirmation.
                resetPassword(
                        binding.emailEditText.getText().toString().trim(),
                        binding.verificationCodeEditText.getText().toString().trim(),
                        binding.newPasswordEditText.getText().toString().trim()
                );
            }
        });
    }
    
    /**
     * 初始化界面元素
     */
    private void initViews() {
        // 隐藏错误提示文本
        binding.errorText.setVisibility(View.GONE);
        // 隐藏密码规则提示
        binding.passwordRuleText.setVisibility(View.GONE);
    }
    
    /**
     * 设置输入框焦点变化监听器，失去焦点时收起键盘
     */
    private void setupFocusChangeListeners() {
        // One listener shared by all four fields; it receives the field that lost focus, whose
        // window token names the window the keyboard is attached to.
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        };
        
        binding.emailEditText.setOnFocusChangeListener(focusChangeListener);
        binding.verificationCodeEditText.setOnFocusChangeListener(focusChangeListener);
        binding.newPasswordEditText.setOnFocusChangeListener(focusChangeListener);
        binding.confirmPasswordEditText.setOnFocusChangeListener(focusChangeListener);
    }
    
    /**
     * 隐藏键盘并清除焦点
     */
    private void hideKeyboardAndClearFocus() {
        // The keyboard is hidden through whichever view holds focus, which may not be one of the
        // four fields; with nothing focused there is no token to use, so that step is skipped.
        View currentFocus = requireActivity().getCurrentFocus();
        if (currentFocus != null) {
            hideKeyboard(currentFocus);
        }
        // Clearing focus can hand it to another focusable view, so the root request below parks it
        // on the root instead of letting it land on a field again.
        binding.emailEditText.clearFocus();
        binding.verificationCodeEditText.clearFocus();
        binding.newPasswordEditText.clearFocus();
        binding.confirmPasswordEditText.clearFocus();
        // 让根视图获取焦点
        binding.getRoot().requestFocus();
    }
    
    /**
     * 隐藏键盘
     */
    private void hideKeyboard(View view) {
        // Flags of 0 ask for the keyboard to be hidden without conditions.
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer must also be stopped here because its onTick and onFinish use binding with no
        // null check.
        binding = null;
        // 清理倒计时
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    
    /**
     * 发送验证码
     */
    private void sendVerificationCode(String email) {
        // 显示进度条
        binding.progressIndicator.setVisibility(View.VISIBLE);
        // The button stays disabled for the whole request; every failure path re-enables it, while
        // on success startCountDown keeps it disabled until the countdown ends.
        binding.sendVerificationButton.setEnabled(false);
        // 隐藏错误信息
        binding.errorText.setVisibility(View.GONE);
        
        // The argument 2 is passed to ApiService unchanged. This catch covers only errors thrown
        // while creating or enqueuing the call; failures during the request arrive in onFailure.
        try {
            // 创建API请求，类型参数为2
            Call<ResponseBody> call = apiService.sendVerificationCode(email, 2);
            
            // 发送请求
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // 视图已销毁时不再更新界面
                    if (binding == null) {
                        return;
                    }
                    binding.progressIndicator.setVisibility(View.GONE);
                    
                    if (response.isSuccessful()) {
                        try {
                            // A missing body becomes an empty string, which JSONObject rejects, so
                            // it lands in the catch below with the generic send-failed message.
                            String responseBody = response.body() != null ? response.body().string() : "";
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // optInt yields 0 when code is absent, so only an explicit 200 counts
                            // as success; for example, a body with code 429 and a message
                            // re-enables the button and shows that message.
                            int code = jsonObject.optInt("code");
                            // Falls back to the localized send-failed string when the body has no
                            // message.
                            String message = jsonObject.optString("message", getString(R.string.error_verification_code_send_failed));
                            
                            if (code == 200) {
                                // 验证码发送成功，开始倒计时
                                Toast.makeText(requireContext(), getString(R.string.verification_code_sent), Toast.LENGTH_SHORT).show();
                                startCountDown();
                            } else {
                                // 业务逻辑失败
                                binding.sendVerificationButton.setEnabled(true);
                                binding.errorText.setText(message);
                                binding.errorText.setVisibility(View.VISIBLE);
                                Log.e(TAG, "发送验证码业务处理失败: " + message);
                            }
                        } catch (Exception e) {
                            binding.sendVerificationButton.setEnabled(true);
                            binding.errorText.setText(getString(R.string.error_verification_code_send_failed));
                            binding.errorText.setVisibility(View.VISIBLE);
                            Log.e(TAG, "解析发送验证码响应失败: " + e.getMessage());
                        }
                    } else {
                        // HTTP请求失败
                        binding.sendVerificationButton.setEnabled(true);
                        try {
                            // For non-2xx statuses the raw error body text is shown as the
                            // message, without JSON parsing.
                            String errorMessage = response.errorBody() != null ? response.errorBody().string() : getString(R.string.error_verification_code_send_failed);
                            binding.errorText.setText(errorMessage);
                            binding.errorText.setVisibility(View.VISIBLE);
                            Log.e(TAG, "发送验证码HTTP请求失败: " + errorMessage);
                        } catch (IOException e) {
                            // Reading the error body can fail with an I/O error; the generic
                            // string is shown instead.
                            Log.e(TAG, "读取错误响应失败: " + e.getMessage());
                            binding.errorText.setText(getString(R.string.error_verification_code_send_failed));
                            binding.errorText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    // Logged before the binding check, so network failures are recorded even after
                    // the view is gone.
                    Log.e(TAG, "网络错误: " + t.getMessage());
                    // 视图已销毁时不再更新界面
                    if (binding == null) {
                        return;
                    }
                    binding.progressIndicator.setVisibility(View.GONE);
                    binding.sendVerificationButton.setEnabled(true);
                    binding.errorText.setText("网络错误: " + t.getMessage());
                    binding.errorText.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            binding.progressIndicator.setVisibility(View.GONE);
            binding.sendVerificationButton.setEnabled(true);
            binding.errorText.setText("请求构建失败: " + e.getMessage());
            binding.errorText.setVisibility(View.VISIBLE);
            Log.e(TAG, "请求构建失败: " + e.getMessage());
        }
    }
    
    /**
     * 开始倒计时
     */
    private void startCountDown() {
        // 取消之前的倒计时
        if (countDownTimer != null) {
            // Cancelling any earlier timer leaves only one timer writing to the button label.
            countDownTimer.cancel();
        }
        
        // 60000 ms in total with a tick every 1000 ms; the label shows whole seconds left by
        // integer division, so 45300 ms remaining displays 45秒.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                binding.sendVerificationButton.setText((millisUntilFinished / 1000) + "秒");
            }
            
            @Override
            public void onFinish() {
                // Re-enables the button disabled in sendVerificationCode and restores its label
                // with literal text rather than a string resource.
                binding.sendVerificationButton.setEnabled(true);
                binding.sendVerificationButton.setText("发送验证码");
            }
        }.start();
    }
    
    /**
     * 验证输入
     */
    private boolean validateInputs() {
        // All four fields are trimmed, so passwords are checked and compared without leading or
        // trailing spaces.
        String email = binding.emailEditText.getText().toString().trim();
        String verificationCode = binding.verificationCodeEditText.getText().toString().trim();
        String newPassword = binding.newPasswordEditText.getText().toString().trim();
        String confirmPassword = binding.confirmPasswordEditText.getText().toString().trim();
        // Every check runs even after one fails, so all field errors appear at once, and passing
        // fields have their earlier errors cleared.
        boolean isValid = true;
        
        // 清除之前的错误信息
        binding.errorText.setVisibility(View.GONE);
        
        // 验证邮箱
        if (TextUtils.isEmpty(email)) {
            binding.emailLayout.setError("请输入邮箱");
            isValid = false;
        } else {
            binding.emailLayout.setError(null);
        }
        
        // 验证验证码
        if (TextUtils.isEmpty(verificationCode)) {
            binding.verificationCodeLayout.setError("请输入验证码");
            isValid = false;
        } else {
            binding.verificationCodeLayout.setError(null);
        }
        
        // 验证新密码
        if (TextUtils.isEmpty(newPassword)) {
            binding.newPasswordLayout.setError("请输入新密码");
            isValid = false;
        } else if (!SecurityUtil.isValidPassword(newPassword)) {
            // The rule itself is in SecurityUtil.isValidPassword; this message and the rule hint
            // are shown whenever it rejects the password.
            binding.newPasswordLayout.setError("密码长度必须在6-20个字符之间");
            binding.passwordRuleText.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            binding.newPasswordLayout.setError(null);
            binding.passwordRuleText.setVisibility(View.GONE);
        }
        
        // 验证确认密码
        if (TextUtils.isEmpty(confirmPassword)) {
            binding.confirmPasswordLayout.setError("请确认新密码");
            isValid = false;
        } else if (!confirmPassword.equals(newPassword)) {
            binding.confirmPasswordLayout.setError("两次输入的密码不一致");
            isValid = false;
        } else {
            binding.confirmPasswordLayout.setError(null);
        }
        
        // True only when email, code, new password and confirmation all pass.
        return isValid;
    }
    
    /**
     * 重置密码
     */
    private void resetPassword(String email, String verificationCode, String newPassword) {
        // 显示进度条
        binding.progressIndicator.setVisibility(View.VISIBLE);
        // Disabled until a response arrives; on success it stays disabled because the fragment
        // navigates away.
        binding.resetPasswordButton.setEnabled(false);
        // 隐藏错误信息
        binding.errorText.setVisibility(View.GONE);
        
        try {
            // 构建请求体
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email);
            jsonObject.put("verificationCode", verificationCode);
            // Only the new password goes through SecurityUtil.encryptPassword; the email and code
            // are sent as typed, after trimming.
            jsonObject.put("newPassword", SecurityUtil.encryptPassword(newPassword));
            
            // Uses the RequestBody.create overload that takes the media type first, with the JSON
            // object serialized to its text form.
            RequestBody requestBody = RequestBody.create(JSON_TYPE, jsonObject.toString());
            
            // 发送重置密码请求
            Call<ResponseBody> call = apiService.resetPassword(requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // 视图已销毁时不再更新界面
                    if (binding == null) {
                        return;
                    }
                    binding.progressIndicator.setVisibility(View.GONE);
                    
                    if (response.isSuccessful()) {
                        try {
                            // As on the send path, a missing body becomes an empty string that
                            // fails JSON parsing and falls through to the catch below.
                            String responseBody = response.body() != null ? response.body().string() : "";
                            JSONObject jsonObject = new JSONObject(responseBody);
                            
                            int code = jsonObject.optInt("code");
                            
                            // Here any code from 200 to 399 counts as success, unlike the send
                            // path, which accepts only 200. optInt returns 0 when "code" is
                            // absent, so a body without it is a failure.
                            if (code >= 200 && code < 400) {
                                // 重置密码成功
                                Toast.makeText(requireContext(), getString(R.string.reset_password_success), Toast.LENGTH_SHORT).show();
                                // 返回上一页
                                Navigation.findNavController(requireView()).navigateUp();
                            } else {
                                // 处理业务逻辑失败
                                String message = jsonObject.optString("message", getString(R.string.reset_password_failed));
                                binding.resetPasswordButton.setEnabled(true);
                                binding.errorText.setText(message);
                                binding.errorText.setVisibility(View.VISIBLE);
                                Log.e(TAG, "密码重置HTTP返回成功但业务逻辑失败: " + message);
                            }
                        } catch (Exception e) {
                            binding.resetPasswordButton.setEnabled(true);
                            binding.errorText.setText(getString(R.string.reset_password_failed));
                            binding.errorText.setVisibility(View.VISIBLE);
                            Log.e(TAG, "密码重置响应成功但解析响应失败: " + e.getMessage());
                        }
                    } else {
                        // HTTP请求失败
                        binding.resetPasswordButton.setEnabled(true);
                        try {
                            // For non-2xx statuses the raw error body text is shown as-is.
                            String errorMessage = response.errorBody() != null ? response.errorBody().string() : getString(R.string.reset_password_failed);
                            binding.errorText.setText(errorMessage);
                            binding.errorText.setVisibility(View.VISIBLE);
                            Log.e(TAG, "密码重置失败（HTTP请求失败）: " + errorMessage);
                        } catch (IOException e) {
                            Log.e(TAG, "密码重置失败（HTTP请求失败响应失败）: " + e.getMessage());
                            binding.errorText.setText(getString(R.string.reset_password_failed));
                            binding.errorText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    Log.e(TAG, "网络错误: " + t.getMessage());
                    // 视图已销毁时不再更新界面
                    if (binding == null) {
                        return;
                    }
                    binding.progressIndicator.setVisibility(View.GONE);
                    binding.resetPasswordButton.setEnabled(true);
                    binding.errorText.setText("网络错误: " + t.getMessage());
                    binding.errorText.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            // Only a JSONException from building the body is handled here; it undoes the progress
            // and button state set at the start.
            binding.progressIndicator.setVisibility(View.GONE);
            binding.resetPasswordButton.setEnabled(true);
            binding.errorText.setText("请求构建失败: " + e.getMessage());
            binding.errorText.setVisibility(View.VISIBLE);
            Log.e(TAG, "请求构建失败: " + e.getMessage());
        }
    }
}
