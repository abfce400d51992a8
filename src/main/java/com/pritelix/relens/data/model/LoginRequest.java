package com.pritelix.relens.data.model;

/**
 * 邮箱登录请求体
 */
public class LoginRequest {
    private final String email;
    /**
     * Already passed through SecurityUtil.encryptPassword by the repository.
     */
    private final String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
