/*
 * Email and password login page that lives as the only page inside LoginFragment's pager and
 * relies on that parent for the agreement checkbox, the progress indicator and navigation home. A
 * tap on the login button hides the keyboard and validates the trimmed input. It then calls
 * UserViewModel.login and observes the returned result, showing failures in this page's own error
 * text. The view model comes from the activity, so it is the same instance LoginFragment watches.
 * Touches on blank space, focus changes and each resume manage the soft keyboard and set the
 * window to resize for it.
 */
package com.pritelix.relens.ui.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.databinding.FragmentEmailLoginBinding;
import com.pritelix.relens.util.SecurityUtil;

public class EmailLoginFragment extends Fragment {
    private static final String TAG = "EmailLoginFragment";
    
    /**
     * Set in onCreateView and cleared in onDestroyView; listeners and observers use it only while
     * the view exists.
     */
    private FragmentEmailLoginBinding binding;
    private UserViewModel userViewModel;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentEmailLoginBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        
        // 设置根布局的触摸监听器，处理空白区域点击
        binding.getRoot().setOnTouchListener((v, event) -> {
            // Consuming ACTION_DOWN makes the root receive the rest of the gesture; touches
            // handled by a child view, such as a text field, never reach here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 隐藏软键盘并清除焦点
                hideKeyboardAndClearFocus();
                return true; // 消费该事件
            }
            return false;
        });
        
        // 设置焦点监听器 - 获得焦点时设置软键盘模式，失去焦点时隐藏键盘
        setupFocusChangeListeners();
        
        initViews();
    }
    
    private void initViews() {
        // 初始化视图状态
        binding.loginErrorText.setVisibility(View.GONE);
        binding.passwordRuleText.setVisibility(View.GONE);
        
        // 登录按钮点击事件
        binding.loginButton.setOnClickListener(v -> {
            // 点击按钮时隐藏键盘
            hideKeyboardAndClearFocus();
            attemptLogin();
        });
        
        // 忘记密码按钮点击事件
        binding.forgotPasswordButton.setOnClickListener(v -> {
            // 点击按钮时隐藏键盘
            hideKeyboardAndClearFocus();
            // getActivity is null once the fragment is detached, in which case the tap does
            // nothing.
            if (getActivity() != null) {
                // The controller is looked up through the activity's host view, and the actions
                // start from loginFragment, the destination that holds this page.
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                        .navigate(R.id.action_loginFragment_to_resetPasswordFragment);
            }
        });
        
        // 注册按钮点击事件
        binding.registerButton.setOnClickListener(v -> {
            // 点击按钮时隐藏键盘
            hideKeyboardAndClearFocus();
            if (getActivity() != null) {
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                        .navigate(R.id.action_loginFragment_to_registerFragment);
            }
        });
    }
    
    private void setupFocusChangeListeners() {
        // 为可编辑视图设置焦点变化监听器
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            // One listener serves both fields: gaining focus sets resize mode, and losing focus
            // hides the keyboard through the view that lost it.
            if (hasFocus) {
                // 当获得焦点时，设置软键盘调整模式
                requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                // 当失去焦点时，关闭键盘
                hideKeyboard(v);
            }
        };
        
        // 应用焦点监听器到需要管理键盘的视图
        binding.emailEditText.setOnFocusChangeListener(focusChangeListener);
        binding.passwordEditText.setOnFocusChangeListener(focusChangeListener);
    }
    
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding uses the window token of the given view, so it only takes effect while that
            // view is attached.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    
    /**
     * Checks run in a fixed order: the parent must be a LoginFragment, then the agreement box must
     * be ticked, then the fields are validated. The first two failures stop without marking any
     * field.
     */
    private void attemptLogin() {
        // 重置错误
        binding.emailLayout.setError(null);
        binding.passwordLayout.setError(null);
        binding.passwordRuleText.setVisibility(View.GONE);
        binding.loginErrorText.setVisibility(View.GONE);
        
        // 获取输入值
        String email = binding.emailEditText.getText().toString().trim();
        // The password is trimmed as well, so leading or trailing spaces are never sent.
        String password = binding.passwordEditText.getText().toString().trim();
        
        // 获取对父Fragment的引用
        Fragment parentFragment = this.getParentFragment();
        Log.d(TAG, "Parent fragment is: " + (parentFragment != null ? parentFragment.getClass().getSimpleName() : "null"));
        
        if (!(parentFragment instanceof LoginFragment)) {
            Log.e(TAG, "Parent fragment is not LoginFragment");
            // Outside LoginFragment the attempt ends with only a log entry and no message on
            // screen.
            return;
        }
        
        LoginFragment loginFragment = (LoginFragment) parentFragment;
        
        // 检查协议勾选状态
        if (!loginFragment.isAgreementChecked()) {
            // 显示提示信息并退出登录过程
            loginFragment.showAgreementRequiredMessage();
            return;
        }
        
        // cancel collects any failure, and focusView ends as the last failing field checked; email
        // is checked after password, so it wins the focus. Example: with both fields empty, both
        // errors show and the email field is focused.
        boolean cancel = false;
        View focusView = null;
        
        // 检查密码
        if (TextUtils.isEmpty(password)) {
            binding.passwordLayout.setError("请输入密码");
            focusView = binding.passwordEditText;
            cancel = true;
        }
        
        // 检查邮箱
        if (TextUtils.isEmpty(email)) {
            binding.emailLayout.setError("请输入邮箱");
            focusView = binding.emailEditText;
            cancel = true;
        } else if (!SecurityUtil.isValidEmail(email)) {
            binding.emailLayout.setError("请输入正确的邮箱地址");
            focusView = binding.emailEditText;
            cancel = true;
        }
        
        if (cancel) {
            // 有错误，请求焦点
            if (focusView != null) {
                // Focus moves to the failing field, and resize mode is set so the window resizes
                // around the keyboard while the user corrects it.
                focusView.requestFocus();
                // 设置软键盘调整模式以便用户修改
                requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            // 显示加载动画
            if (loginFragment != null) {
                loginFragment.showProgress(true);
            } else {
                binding.loginErrorText.setText("正在登录...");
                binding.loginErrorText.setVisibility(View.VISIBLE);
            }
            
            // 调用登录API
            performLogin(email, password);
        }
    }
    
    /**
     * Each call observes the LiveData returned by login for the lifetime of this view; the parent
     * is fetched again here for progress and navigation.
     */
    private void performLogin(String email, String password) {
        LoginFragment loginFragment = (LoginFragment) getParentFragment();
        
        userViewModel.login(email, password).observe(getViewLifecycleOwner(), resource -> {
            // A loading state only shows progress; every other state hides progress and the error
            // text before being sorted into success or failure.
            if (resource.isLoading()) {
                if (loginFragment != null) {
                    loginFragment.showProgress(true);
                }
            } else {
                if (loginFragment != null) {
                    loginFragment.showProgress(false);
                }
                
                binding.loginErrorText.setVisibility(View.GONE);
                
                // Success needs non-null data; a success with null data is shown as a failure.
                if (resource.isSuccess() && resource.data != null) {
                    // 登录成功
                    Toast.makeText(requireContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                    
                    // 始终导航到主页
                    if (loginFragment != null) {
                        // 使用父Fragment的导航方法
                        loginFragment.navigateToHome();
                    } else {
                        // 直接尝试导航到主页
                        try {
                            Navigation.findNavController(requireView()).navigate(R.id.action_loginFragment_to_homeFragment);
                        } catch (Exception e) {
                            Log.e(TAG, "无法导航到主页: " + e.getMessage());
                            // 显示成功消息，让用户知道登录成功但无法导航
                            Toast.makeText(requireContext(), getString(R.string.login_success_return), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // 登录失败
                    String errorMessage = resource.isError() ? 
                        (resource.message != null ? resource.message : getString(R.string.login_fail)) : 
                        getString(R.string.login_fail);
                    
                    // At this point errorMessage is the error's own message, or login_fail for an
                    // error without one or for any other state. A network error replaces it with
                    // error_network formatted with the resource message; for example, a message of
                    // timeout fills that string's placeholder.
                    if (resource.isNetworkError()) {
                        errorMessage = getString(R.string.error_network, resource.message);
                    }
                    
                    binding.loginErrorText.setText(errorMessage);
                    binding.loginErrorText.setVisibility(View.VISIBLE);
                    
                    Log.e(TAG, "登录失败: " + errorMessage);
                }
            }
        });
    }
    
    /**
     * 隐藏软键盘并清除焦点
     */
    private void hideKeyboardAndClearFocus() {
        // 获取当前焦点视图
        View currentFocus = requireActivity().getCurrentFocus();
        // The keyboard is hidden through whichever view in the activity holds focus. The two
        // fields are then cleared even if neither had it, and the root asks for focus so neither
        // field regains it.
        if (currentFocus != null) {
            hideKeyboard(currentFocus);
            currentFocus.clearFocus();
        }
        
        // 清除特定输入框的焦点
        binding.emailEditText.clearFocus();
        binding.passwordEditText.clearFocus();
        
        // 确保布局获得焦点，防止键盘重新弹出
        binding.getRoot().requestFocus();
    }
    
    @Override
    public void onResume() {
        // Resize mode is reapplied on each resume because it is a window-wide setting, also set by
        // LoginFragment.
        super.onResume();
        // 设置软键盘调整模式
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed view hierarchy be released; code running after
        // this point must not touch binding.
        binding = null;
    }
}
