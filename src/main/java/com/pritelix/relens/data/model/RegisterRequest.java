/*
 * Holds the email registration body, which UserRepository.register fills with the typed email and
 * code and the encrypted password, for Gson to write as JSON.
 */
package com.pritelix.relens.data.model;

/**
 * 邮箱注册请求体
 */
public class RegisterRequest {
    private final String email;
    private final String verificationCode;
    /**
     * Already passed through SecurityUtil.encryptPassword by the repository.
     */
    private final String password;

    public RegisterRequest(String email, String verificationCode, String password) {
        this.email = email;
        this.verificationCode = verificationCode;
        this.password = password;
    }
}
