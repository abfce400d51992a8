package com.pritelix.relens.data.repository;

/**
 * 网络/数据请求结果的包装类
 * Exactly one of the is checks is true. A network error (no answer from the server) is not an
 * error in the isError sense, so callers can tell it from a failure the server reported.
 */
public class Resource<T> {
    private enum Status {
        LOADING, SUCCESS, ERROR, NETWORK_ERROR
    }

    private final Status status;
    public final T data;
    public final String message;

    private Resource(Status status, T data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Resource<T> loading(T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    /**
     * 服务器返回的失败
     * @param message 失败原因，可以为null（调用方显示通用提示）
     */
    public static <T> Resource<T> error(String message, T data) {
        return new Resource<>(Status.ERROR, data, message);
    }

    /**
     * 网络错误（请求未得到服务器响应）
     * @param message 异常信息
     */
    public static <T> Resource<T> networkError(String message, T data) {
        return new Resource<>(Status.NETWORK_ERROR, data, message);
    }

    public boolean isLoading() {
        return status == Status.LOADING;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isNetworkError() {
        return status == Status.NETWORK_ERROR;
    }
}
