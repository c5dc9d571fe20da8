// Stand-in for com.torromex.sqba.common.ErrorCode of the maker's Sqba SDK, which can't be had:
// the failure a request ends with.
package com.torromex.sqba.common;

public class ErrorCode {
    public static final int BAD_REQUEST = 400;
    public static final int NOT_PAID = 402;
    public static final int NOT_FOUND = 404;
    public static final int ALREADY_USED = 409;
    public static final int STORAGE = 500;

    public final int code;
    public final String message;

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorCode{" + code + ": " + message + "}";
    }
}
