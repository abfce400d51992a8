package com.pritelix.relens.data.model;

/**
 * 图片处理请求体
 * The action itself travels in the query string; this body carries the user, the image as a
 * "data:image/jpeg;base64,..." string and the action's parameters.
 */
public class PhotoRequest {
    private final int userId;
    /**
     * Target size, used by idphoto; 0 when the request is built with a Param.
     */
    private final int width;
    private final int height;
    private final String image;
    /**
     * Null for the size constructor, and Gson then leaves "param" out of the JSON.
     */
    private final Param param;

    public PhotoRequest(int userId, int width, int height, String image) {
        this.userId = userId;
        this.width = width;
        this.height = height;
        this.image = image;
        this.param = null;
    }

    public PhotoRequest(int userId, Param param, String image) {
        this.userId = userId;
        this.width = 0;
        this.height = 0;
        this.image = image;
        this.param = param;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * 功能参数
     */
    public static class Param {
        /**
         * Target age for changeAge; left out of the JSON while unset.
         */
        private Integer age;

        public void setAge(int age) {
            this.age = age;
        }
    }
}
