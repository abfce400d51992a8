package com.pritelix.relens.data.model;

/**
 * 图片处理响应
 * On success data.file holds the result as base64 PNG; on failure message gives the reason.
 */
public class PhotoResponse {
    private boolean success;
    private String message;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String file;

        public String getFile() {
            return file;
        }
    }
}
