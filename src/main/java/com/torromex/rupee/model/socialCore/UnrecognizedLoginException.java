/*
 * Checked exception that can only be built with a message.
 */
package com.torromex.rupee.model.socialCore;

public class UnrecognizedLoginException extends Exception {

    public UnrecognizedLoginException(String message) {
        super(message);
    }
}
