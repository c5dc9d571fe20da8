package com.torromex.rupee.view.toasts;

import androidx.fragment.app.FragmentActivity;

/**
 * Makes the toast for a micro alert kind. Every kind the game queues (achievement, league,
 * building done) is drawn by MicroAlertToast, which reads the kind from the alert it is given.
 */
public final class MicroAlertToastBuilder {

    private MicroAlertToastBuilder() {
    }

    public static MicroAlertToast instantiateMicroAlertToast(FragmentActivity activity, int kind) {
        return new MicroAlertToast(activity);
    }
}
