/*
 * Checked exception, with or without a message, that SocialCore passes to callbacks when VK is
 * logged out.
 */
package com.torromex.rupee.model.socialCore;

public class NotLoggedInException extends Exception {

    public NotLoggedInException() {
        super();
    }

    public NotLoggedInException(String message) {
        super(message);
    }

}
