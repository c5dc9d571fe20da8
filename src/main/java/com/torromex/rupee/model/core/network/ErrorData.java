package com.torromex.rupee.model.core.network;

/**
 * A failed request: an error id and its message.
 */
public class ErrorData {
    public final int id;
    public final String message;

    public ErrorData(int id, String message) {
        this.id = id;
        this.message = message;
    }
}
