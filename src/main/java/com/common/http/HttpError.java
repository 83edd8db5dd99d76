package com.common.http;

/**
 * A refusal that the server gives with its own result code (101, 102 or -16).
 */
public class HttpError extends Error {
    public final int code;

    public HttpError(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
