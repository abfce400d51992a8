/*
 * Container page for signing in. It hosts a ViewPager2 whose only page is EmailLoginFragment,
 * created as a child fragment so that page can reach this one through getParentFragment. It owns
 * the agreement checkbox, the progress indicator and the policy links, and offers public methods
 * the child calls for them and for navigateToHome. The activity-scoped UserViewModel is checked
 * when the view is created and on every resume, and observed in between, so a logged-in user is
 * sent on as soon as that state is seen. The back button returns to the ID photo selection page
 * when the arguments say the user came from there.
 */
package com.pritelix.relens.ui.auth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.pritelix.relens.R;
import com.pritelix.relens.databinding.FragmentLoginBinding;
import com.pritelix.relens.util.Constants;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";
    
    // 手机登录功能开关
    private static final boolean ENABLE_PHONE_LOGIN = false;
    
    private FragmentLoginBinding binding;
    private UserViewModel userViewModel;
    
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private LoginPagerAdapter pagerAdapter;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentLoginBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 确保在视图创建时键盘处理正确
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // 初始化ViewModel
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        
        // 检查用户是否已经登录
        if (userViewModel.getLoggedInUser().getValue() != null) {
            // 用户已经登录，直接导航到主页
            navigateToHome();
            // Returning here skips the observer, the touch listener and the pager, so none of them
            // exist for this view when a user was already logged in.
            return;
        }
        
        // 观察登录状态
        userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), user -> {
            // Tied to the view lifecycle, the observer reacts to any later non-null user,
            // including one set by a login started from the child page.
            if (user != null) {
                // 登录成功，导航到主页
                navigateToHome();
            }
        });
        
        // 设置根布局的触摸监听器，处理空白区域点击
        binding.getRoot().setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 隐藏软键盘并清除焦点
                hideKeyboardAndClearFocus();
                return true; // 消费该事件
            }
            return false;
        });
        
        initViews();
    }
    
    private void initViews() {
        // 设置返回按钮点击事件
        binding.backButton.setOnClickListener(v -> {
            // 隐藏软键盘
            hideKeyboardAndClearFocus();
            
            // 检查是否是从证件照页面跳转过来的
            Bundle arguments = getArguments();
            // The flag and sizes come from whoever navigated here. The width and height are passed
            // back unchanged, falling back to 295 and 413 when a key is missing; without the flag,
            // back acts as a normal back press.
            if (arguments != null && arguments.getBoolean("fromIdPhotoFragment", false)) {
                // 如果是从证件照页面过来的，返回到证件照照片选择页面
                Bundle bundle = new Bundle();
                // 不重置证件照尺寸，传递之前保存的尺寸信息
                bundle.putString("selectionMode", "idphoto");
                bundle.putInt("width", arguments.getInt("width", 295));
                bundle.putInt("height", arguments.getInt("height", 413));
                
                Navigation.findNavController(requireView())
                        .navigate(R.id.action_loginFragment_to_idPhotoSelectionFragment, bundle);
            } else {
                // 如果不是从证件照页面过来的，则正常返回
                requireActivity().onBackPressed();
            }
        });
        
        // 设置标签页与ViewPager
        setupViewPager();
        
        // 设置协议链接点击事件
        setupAgreementLinks();
    }
    
    private void setupViewPager() {
        viewPager = binding.viewPager;
        tabLayout = binding.tabLayout;
        
        // 创建Pager适配器
        pagerAdapter = new LoginPagerAdapter(this);
        // Passing this fragment as host makes the pager's pages child fragments of it, which
        // EmailLoginFragment relies on to find its parent. With one page the mediator below
        // creates a single tab, and the tab bar is then hidden.
        viewPager.setAdapter(pagerAdapter);
        
        // 将TabLayout与ViewPager2关联
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // 只显示邮箱登录选项卡
            tab.setText(getString(R.string.email_login));
        }).attach();
        
        // 隐藏选项卡栏
        tabLayout.setVisibility(View.GONE);
    }
    
    /**
     * 隐藏软键盘并清除输入框焦点
     */
    private void hideKeyboardAndClearFocus() {
        // 获取当前焦点视图
        View currentFocus = requireActivity().getCurrentFocus();
        // Unlike the child page's version, nothing happens when no view has focus; the root only
        // asks for focus after a focused view was cleared.
        if (currentFocus != null) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            
            // 清除焦点
            currentFocus.clearFocus();
            
            // 确保根布局获得焦点，防止键盘重新弹出
            binding.getRoot().requestFocus();
        }
    }
    
    @Override
    public void onResume() {
        // The logged-in check is repeated each time this page returns to the foreground;
        // userViewModel is null only before onViewCreated has run.
        super.onResume();
        
        // 确保在恢复时键盘处理正确
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // 如果用户已登录，确保导航到主页
        if (userViewModel != null && userViewModel.getLoggedInUser().getValue() != null) {
            Log.d(TAG, "用户已登录，立即返回");
            navigateToHome();
        }
    }
    
    /**
     * Does nothing once the view is destroyed, so the child's observer may call it at any time.
     */
    public void showProgress(boolean show) {
        // 安全地检查binding
        if (binding != null && binding.progressIndicator != null) {
            binding.progressIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Does nothing if the fragment is detached or has no view. From the loginFragment destination
     * it follows that destination's action; from any other destination it navigates straight to
     * navigation_profile. Any exception from the lookup or navigation, such as an action not valid
     * from the current destination, is logged and swallowed.
     */
    public void navigateToHome() {
        try {
            // 检查Fragment是否已附加到上下文中
            if (!isAdded() || getView() == null) {
                return;
            }
            
            // requireView resolves the controller of the NavHostFragment that holds this page.
            NavController navController = Navigation.findNavController(requireView());
            // 根据当前目的地选择导航方式
            if (navController.getCurrentDestination() != null && 
                navController.getCurrentDestination().getId() == R.id.loginFragment) {
                // 如果当前在登录页面，则使用登录页面特定的导航
                navController.navigate(R.id.action_loginFragment_to_homeFragment);
            } else {
                // 否则直接导航到个人页面
                navController.navigate(R.id.navigation_profile);
            }
        } catch (Exception e) {
            // 导航失败时记录错误
            Log.e(TAG, "导航到主页时出错: " + e.getMessage());
        }
    }
    
    /**
     * 设置协议链接点击事件
     */
    private void setupAgreementLinks() {
        // 隐私政策点击事件
        binding.privacyPolicyLink.setOnClickListener(v -> {
            openWebUrl(Constants.getPrivacyPolicyUrl());
        });
        
        // 用户协议点击事件
        binding.userAgreementLink.setOnClickListener(v -> {
            openWebUrl(Constants.getUserAgreementUrl());
        });
    }
    
    /**
     * 打开WEB链接
     */
    private void openWebUrl(String url) {
        try {
            // Opens the link with any app that handles ACTION_VIEW. When none exists a toast
            // reports it, while other exceptions are not caught here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "无法打开链接: " + url, e);
            Toast.makeText(requireContext(), getString(R.string.cannot_open_link), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 检查用户是否已勾选协议
     */
    public boolean isAgreementChecked() {
        // Returns false once the view is destroyed, so a late login attempt is treated as not
        // agreed.
        return binding != null && binding.agreementCheckBox != null && binding.agreementCheckBox.isChecked();
    }
    
    /**
     * 显示请求同意协议的提示信息
     */
    public void showAgreementRequiredMessage() {
        if (binding != null) {
            Toast.makeText(requireContext(), getString(R.string.please_agree_terms), Toast.LENGTH_SHORT).show();
            
            // 让复选框获得焦点以提示用户
            binding.agreementCheckBox.requestFocus();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is dropped with the view; the public methods above check it for null because
        // the child page can call them.
        binding = null;
    }
    
    // ViewPager2的适配器
    private static class LoginPagerAdapter extends FragmentStateAdapter {
        
        public LoginPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }
        
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Every position gets a new EmailLoginFragment, and getItemCount keeps the pager at a
            // single page; FragmentStateAdapter saves and restores that page's state.
            return new EmailLoginFragment();
        }
        
        @Override
        public int getItemCount() {
            return 1; // 只有一个选项卡（邮箱登录）
        }
    }
}
