/*
 * Gives the UI its account operations by forwarding each call to a UserRepository built from the
 * Application. Each method returns the repository's LiveData unchanged, so observers receive its
 * results directly, while logout returns nothing.
 */
package com.pritelix.relens.ui.auth;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pritelix.relens.data.model.User;
import com.pritelix.relens.data.repository.Resource;
import com.pritelix.relens.data.repository.UserRepository;

/**
 * 用户认证ViewModel
 * 负责处理用户登录、注册和退出操作
 */
public class UserViewModel extends AndroidViewModel {
    /**
     * Created once per ViewModel, so it lasts as long as the ViewModel, across configuration
     * changes.
     */
    private final UserRepository userRepository;

    public UserViewModel(@NonNull Application application) {
        super(application);
        // Built with the Application rather than an activity context, so holding it keeps no
        // screen alive.
        this.userRepository = new UserRepository(application);
    }

    /**
     * 用户登录
     */
    public LiveData<Resource<User>> login(String email, String password) {
        return userRepository.login(email, password);
    }

    /**
     * 用户注册
     */
    public LiveData<Resource<User>> register(String email, String verificationCode, String password) {
        return userRepository.register(email, verificationCode, password);
    }

    /**
     * 获取当前登录用户
     */
    public LiveData<User> getLoggedInUser() {
        return userRepository.getLoggedInUser();
    }

    /**
     * 退出登录
     */
    public void logout() {
        // No result is returned to the caller.
        userRepository.logout();
    }
    
    /**
     * 删除账户
     */
    public LiveData<Resource<Boolean>> deleteAccount() {
        return userRepository.deleteAccount();
    }
    
    /**
     * 发送手机验证码
     */
    public LiveData<Resource<String>> sendPhoneVerificationCode(String phoneNumber) {
        return userRepository.sendPhoneVerificationCode(phoneNumber);
    }
    
    /**
     * 手机号登录
     */
    public LiveData<Resource<User>> phoneLogin(String phoneNumber, String verificationCode) {
        return userRepository.phoneLogin(phoneNumber, verificationCode);
    }
}
