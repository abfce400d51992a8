/*
 * Builds the terms-of-use and privacy-policy page addresses from one base path, picking the
 * Chinese or English page by the default locale's language.
 */
package com.pritelix.relens.util;

import java.util.Locale;

public class Constants {
    // 网页托管地址
    private static final String BASE_URL = "https://www.photo-app.example/legal/";
    
    /**
     * 判断当前系统语言是否为中文
     * @return 如果是中文返回空字符串，否则返回"-en"后缀
     */
    private static String getLanguageBasedSuffix() {
        String language = Locale.getDefault().getLanguage();
        // Exact match on zh: Chinese gives terms-of-use.html, and any other language, such as en,
        // gives terms-of-use-en.html.
        return language.equals("zh") ? "" : "-en";
    }
    
    /**
     * 获取用户协议URL，根据系统语言自动选择中文或英文版本
     * @return 用户协议URL
     */
    public static String getUserAgreementUrl() {
        return BASE_URL + "terms-of-use" + getLanguageBasedSuffix() + ".html";
    }
    
    /**
     * 获取隐私政策URL，根据系统语言自动选择中文或英文版本
     * @return 隐私政策URL
     */
    public static String getPrivacyPolicyUrl() {
        return BASE_URL + "privacy-policy" + getLanguageBasedSuffix() + ".html";
    }

    public static final String SUPPORT_EMAIL = "support@photo-app.example";
}
