/*
 * Runs the email registration screen. A send-code button validates the email and asks the server
 * for a type 1 code, and a register button validates all fields and registers through the
 * activity-scoped UserViewModel. The code request answers through a Retrofit callback, and
 * registration through LiveData observed on the view lifecycle; both report failures in the shared
 * error text. After a code is sent, a 60-second timer keeps the send button disabled and shows the
 * seconds left. The binding and the timer exist only between onCreateView and onDestroyView, which
 * clears both.
 */
package com.pritelix.relens.ui.auth;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.ApiService;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.databinding.FragmentRegisterBinding;
import com.pritelix.relens.util.SecurityUtil;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 邮箱注册Fragment
 * 发送注册验证码（类型1），校验输入后通过UserViewModel注册，成功后回到登录页
 */
public class RegisterFragment extends Fragment {
    private static final String TAG = "RegisterFragment";

    /**
     * Null outside the view's lifetime. The Retrofit callbacks check it before touching views.
     */
    private FragmentRegisterBinding binding;
    /**
     * Set in onCreate, before any view exists, so the click handlers always find it ready.
     */
    private ApiService apiService;
    /**
     * Taken from the activity's ViewModelProvider, so this screen shares one instance with other
     * fragments of the same activity.
     */
    private UserViewModel userViewModel;
    /**
     * At most one runs at a time, because startCountDown cancels any earlier timer before creating
     * a new one.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化 ApiService
        apiService = RetrofitClient.getInstance().getApiService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root to container
        // itself.
        binding = FragmentRegisterBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        // 隐藏错误提示和密码规则
        binding.errorText.setVisibility(View.GONE);
        // passwordRuleText is shown only by validateInputs, when a non-empty password fails
        // SecurityUtil's rule.
        binding.passwordRuleText.setVisibility(View.GONE);

        // 返回按钮
        binding.btnBack.setOnClickListener(v -> Navigation.findNavController(requireView()).navigateUp());

        // 发送验证码按钮
        binding.btnSendVerification.setOnClickListener(v -> {
            String email = binding.etEmail.getText().toString().trim();
            // The empty check comes first, so isValidEmail is only reached with non-empty text.
            if (TextUtils.isEmpty(email) || !SecurityUtil.isValidEmail(email)) {
                binding.tilEmail.setError(getString(R.string.error_invalid_email));
            } else {
                // Clears any error left from an earlier invalid attempt before the request goes
                // out.
                binding.tilEmail.setError(null);
                sendVerificationCode(email);
            }
        });

        // 注册按钮
        binding.btnRegister.setOnClickListener(v -> {
            // The values passed on are read and trimmed the same way validateInputs read them. A
            // password with surrounding spaces is therefore registered without them.
            if (validateInputs()) {
                register(
                        binding.etEmail.getText().toString().trim(),
                        binding.etVerificationCode.getText().toString().trim(),
                        binding.etPassword.getText().toString().trim()
                );
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The async callbacks test binding for null to skip UI updates after the view is gone.
        binding = null;
        // 清理倒计时
        if (countDownTimer != null) {
            // Cancelling stops ticks that would write to the binding just set to null.
            countDownTimer.cancel();
            // Nulling the field makes startCountDown skip the cancel call for the next view.
            countDownTimer = null;
        }
    }

    /**
     * 发送注册验证码（类型1）
     */
    private void sendVerificationCode(String email) {
        // All three UI changes happen before enqueue, so they are in place before any callback can
        // run.
        binding.progressIndicator.setVisibility(View.VISIBLE);
        // Stays disabled on success until the countdown's onFinish re-enables it.
        binding.btnSendVerification.setEnabled(false);
        binding.errorText.setVisibility(View.GONE);

        // The 1 is the code type the class doc names for registration.
        apiService.sendVerificationCode(email, 1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // 视图已销毁时不再更新界面
                if (binding == null) {
                    return;
                }
                binding.progressIndicator.setVisibility(View.GONE);

                // This default survives when the JSON has no message key or parsing throws.
                String message = getString(R.string.error_verification_code_send_failed);
                try {
                    if (response.isSuccessful()) {
                        // A missing body becomes an empty string. new JSONObject("") throws
                        // JSONException, which the catch handles, so the default message is shown.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Only exactly 200 counts as sent, as on the reset screen.
                        if (jsonObject.optInt("code") == 200) {
                            Toast.makeText(requireContext(), getString(R.string.verification_code_sent), Toast.LENGTH_SHORT).show();
                            startCountDown();
                            return;
                        }
                        message = jsonObject.optString("message", message);
                    } else if (response.errorBody() != null) {
                        // For an HTTP error, the raw error body text is shown as it is. A JSON
                        // error body therefore appears as its full JSON text.
                        message = response.errorBody().string();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析发送验证码响应失败: " + e.getMessage());
                }
                // Reached on every path except a code-200 success, so the user can try again.
                binding.btnSendVerification.setEnabled(true);
                showError(message);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Logged before the binding check, so failures are recorded even after the view is
                // gone.
                Log.e(TAG, "网络错误: " + t.getMessage());
                if (binding == null) {
                    return;
                }
                binding.progressIndicator.setVisibility(View.GONE);
                binding.btnSendVerification.setEnabled(true);
                // The network message comes from t.getMessage(), which can be null. Formatting it
                // then prints the text "null".
                showError(getString(R.string.error_network, t.getMessage()));
            }
        });
    }

    /**
     * 开始60秒倒计时，结束前不能再次发送
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The timer runs for 60000 ms and ticks every 1000 ms. Integer division truncates, so 1999
        // ms left shows 1 second.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // onDestroyView cancels the timer, so binding is set whenever a tick arrives.
                binding.btnSendVerification.setText(getString(R.string.verification_code_countdown, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // No binding check here. Like onTick, it relies on onDestroyView cancelling the
                // timer first.
                binding.btnSendVerification.setEnabled(true);
                binding.btnSendVerification.setText(R.string.send_verification_code);
            }
        }.start();
    }

    /**
     * 验证输入；每个字段都检查，所有错误同时显示
     */
    private boolean validateInputs() {
        String email = binding.etEmail.getText().toString().trim();
        String verificationCode = binding.etVerificationCode.getText().toString().trim();
        String password = binding.etPassword.getText().toString().trim();
        String confirmPassword = binding.etConfirmPassword.getText().toString().trim();
        // Stays true only if all four checks pass. No check returns early, so every field shows
        // its own error at once.
        boolean isValid = true;

        // Hides the previous server error so it does not sit next to new field errors.
        binding.errorText.setVisibility(View.GONE);

        // 验证邮箱
        if (TextUtils.isEmpty(email) || !SecurityUtil.isValidEmail(email)) {
            binding.tilEmail.setError(getString(R.string.error_invalid_email));
            isValid = false;
        } else {
            binding.tilEmail.setError(null);
        }

        // 验证验证码
        if (TextUtils.isEmpty(verificationCode)) {
            binding.tilVerificationCode.setError(getString(R.string.error_empty_verification_code));
            isValid = false;
        } else {
            binding.tilVerificationCode.setError(null);
        }

        // 验证密码
        if (TextUtils.isEmpty(password)) {
            binding.tilPassword.setError(getString(R.string.error_empty_password));
            isValid = false;
        } else if (!SecurityUtil.isValidPassword(password)) {
            binding.tilPassword.setError(getString(R.string.error_invalid_password_length));
            binding.passwordRuleText.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            binding.tilPassword.setError(null);
            binding.passwordRuleText.setVisibility(View.GONE);
        }

        // 验证确认密码
        if (!confirmPassword.equals(password)) {
            binding.tilConfirmPassword.setError(getString(R.string.error_password_mismatch));
            isValid = false;
        } else {
            binding.tilConfirmPassword.setError(null);
        }

        return isValid;
    }

    /**
     * 注册；成功后回到登录页
     */
    private void register(String email, String verificationCode, String password) {
        // Each valid click creates and observes a new LiveData. Observing with the view lifecycle
        // owner stops updates once the view is destroyed, which keeps binding non-null inside.
        userViewModel.register(email, verificationCode, password).observe(getViewLifecycleOwner(), resource -> {
            if (resource.isLoading()) {
                binding.progressIndicator.setVisibility(View.VISIBLE);
                // The button is disabled while loading, which blocks duplicate submissions until a
                // final result arrives.
                binding.btnRegister.setEnabled(false);
                binding.errorText.setVisibility(View.GONE);
                return;
            }
            binding.progressIndicator.setVisibility(View.GONE);
            if (resource.isSuccess()) {
                Toast.makeText(requireContext(), getString(R.string.register_success), Toast.LENGTH_SHORT).show();
                // On success the button is not re-enabled, because navigation leaves this screen.
                Navigation.findNavController(requireView()).navigate(R.id.action_registerFragment_to_loginFragment);
            } else {
                binding.btnRegister.setEnabled(true);
                // Network errors get the formatted network string. Other failures use the server
                // message, or register_failed when there is none.
                if (resource.isNetworkError()) {
                    showError(getString(R.string.error_network, resource.message));
                } else {
                    showError(resource.message != null ? resource.message : getString(R.string.register_failed));
                }
            }
        });
    }

    /**
     * Needs a non-null binding. Every caller runs only after a binding check or under the view
     * lifecycle.
     */
    private void showError(String message) {
        binding.errorText.setText(message);
        binding.errorText.setVisibility(View.VISIBLE);
    }
}
