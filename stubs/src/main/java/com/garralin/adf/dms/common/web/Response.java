package com.garralin.adf.dms.common.web;

/**
 * Stand-in for the platform's web envelope: every endpoint answers {errCode, msg, body}.
 */
public class Response<T> {
    public static final int C200 = 200;

    private int errCode;
    private String msg;
    private T body;

    public Response() {
        this(C200);
    }

    public Response(int errCode) {
        this.errCode = errCode;
    }

    public Response(int errCode, String msg, T body) {
        this.errCode = errCode;
        this.msg = msg;
        this.body = body;
    }

    public static <T> Response<T> ok() {
        return new Response<>(C200);
    }

    public static <T> Response<T> ok(T body) {
        return new Response<>(C200, null, body);
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
