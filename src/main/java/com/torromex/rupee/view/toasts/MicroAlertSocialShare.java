package com.torromex.rupee.view.toasts;

import android.content.Context;
import android.widget.Toast;

import com.torromex.rupee.R;

/**
 * Result of sharing a building on the social network: success, with the stars it earned (0 when
 * the building was shared before), or failure.
 */
public class MicroAlertSocialShare extends MicroAlertToast {
    private final boolean success;
    private final int scores;

    public MicroAlertSocialShare(Context context, boolean success, int scores) {
        super(context);
        this.success = success;
        this.scores = scores;
    }

    @Override
    public Toast generateMicroAlert() {
        if (!success) {
            return makeToast(0, context.getString(R.string.micro_alert_share_failed_title),
                    context.getString(R.string.micro_alert_share_failed_message), true);
        }

        String message = scores > 0
                ? context.getResources().getQuantityString(R.plurals.micro_alert_share_stars, scores, scores)
                : context.getString(R.string.micro_alert_share_no_bonus);
        return makeToast(0, context.getString(R.string.micro_alert_share_title), message, false);
    }
}
