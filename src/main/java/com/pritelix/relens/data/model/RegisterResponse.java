package com.pritelix.relens.data.model;

/**
 * 注册响应
 * code 200 means the account was created. The data holds no token: the user logs in afterwards.
 */
public class RegisterResponse {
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

        public String getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getUsername() {
            return username;
        }
    }
}
