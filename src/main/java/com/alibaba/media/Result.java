package com.alibaba.media;

/**
 * Outcome of one call: the data of a 2xx reply, or the status, code and message of an error.
 *
 */
public class Result<T> {

    private int httpStatus;

    private T data;

    private String requestId;

    private String code;

    private String message;

    /**
     * The exception of a request that could not be made.
     */
    private Throwable t;

    public static <T> Result<T> create(int status, T data) {
        return create(status, data, null);
    }

    public static <T> Result<T> create(int status, T data, String requestId) {
        Result<T> result = new Result<T>();
        result.httpStatus = status;
        result.data = data;
        result.requestId = requestId;
        return result;
    }

    public static <T> Result<T> create(int status, String requestId, String code, String message) {
        Result<T> result = create(status, null, requestId);
        result.code = code;
        result.message = message;
        return result;
    }

    /**
     * The error of another call's result, its exception included.
     */
    public static <T> Result<T> create(Result<?> r) {
        Result<T> result = create(r.getHttpStatus(), r.getRequestId(), r.getCode(), r.getMessage());
        result.t = r.getT();
        return result;
    }

    /**
     * A local failure: status 0, code "ClientError" and the exception kept.
     */
    public static <T> Result<T> create(Exception e) {
        Result<T> result = create(0, null, "ClientError", e.getMessage());
        result.t = e;
        return result;
    }

    public boolean isSuccess() {
        return httpStatus >= 200 && httpStatus < 300;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public T getData() {
        return data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getT() {
        return t;
    }

    public void setT(Throwable t) {
        this.t = t;
    }
}
