package com.torromex.rupee.model.advertising;

/**
 * The platform had no ad to show.
 */
public class AdNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public AdNotAvailableException() {
        super("Ad is not available");
    }
}
