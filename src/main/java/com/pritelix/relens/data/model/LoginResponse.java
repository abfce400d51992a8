package com.pritelix.relens.data.model;

/**
 * 登录响应（邮箱登录与手机号登录共用）
 * code 200 means success; any other code comes with the reason in message and no data.
 */
public class LoginResponse {
    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The server sends a JSON number; Gson reads it into this String as its decimal text.
         */
        private String userId;
        private String email;
        private String username;
        private String token;

        public String getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getUsername() {
            return username;
        }

        public String getToken() {
            return token;
        }
    }
}
