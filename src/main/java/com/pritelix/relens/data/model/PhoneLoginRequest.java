/*
 * Holds the phone number and verification code that UserRepository.phoneLogin passes unchanged,
 * for Gson to write as JSON.
 */
package com.pritelix.relens.data.model;

/**
 * 手机号验证码登录请求体
 */
public class PhoneLoginRequest {
    private final String phoneNumber;
    private final String verificationCode;

    public PhoneLoginRequest(String phoneNumber, String verificationCode) {
        this.phoneNumber = phoneNumber;
        this.verificationCode = verificationCode;
    }
}
