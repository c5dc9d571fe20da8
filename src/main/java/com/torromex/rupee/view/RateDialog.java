/*
 * Rating prompt with five tappable stars. Opening it already schedules the next prompt after the
 * default remind time. Four or five stars open the app's store page; a lower rating reveals a
 * button that composes a feedback e-mail. Both of these end by dismissing with the largest long
 * value as the delay. The ready button dismisses with the remind time until a low rating rewires
 * it to that largest delay.
 */
package com.torromex.rupee.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.helpers.TreeHelperDbj;
import com.torromex.rupee.model.Manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RateDialog extends Dialog implements View.OnClickListener {

    private static final String LOG_TAG = RateDialog.class.getSimpleName();
    /**
     * Compared with the zero-based star index: indices 0–2 (one to three stars) count as low, 3
     * and 4 as high.
     */
    private static final int BORDER_RATE = 3;

    private List<ImageView> stars = new ArrayList<>();

    private Activity activity;

    private TextView readyButton;
    private TextView somethingWrongButton;

    public RateDialog(final Activity activity) {
        super(activity, R.style.DialogTheme);

        setContentView(R.layout.layout_rate_request_dialog);

        // Set before any user choice, so a dialog closed by back or by an outside tap still keeps
        // this remind time.
        Manager.getGameState().setTimeToRateRequestAppearance(Manager.getGameDefaults().getRatingRemindTime());

        this.activity = activity;

        this.stars.add((ImageView)findViewById(R.id.stars_1));
        this.stars.add((ImageView)findViewById(R.id.stars_2));
        this.stars.add((ImageView)findViewById(R.id.stars_3));
        this.stars.add((ImageView)findViewById(R.id.stars_4));
        this.stars.add((ImageView)findViewById(R.id.stars_5));

        for (View star : stars) {
            star.setOnClickListener(this);
        }

        this.readyButton = (TextView)findViewById(R.id.ready);
        this.somethingWrongButton = (TextView)findViewById(R.id.something_wrong);

        this.somethingWrongButton.setOnClickListener(view -> {
            // The mail body is filled from the review template with app version, revision, the API
            // level such as "API30", device model and manufacturer, the player id and a boolean
            // from TreeHelperDbj; a chooser lets the user pick the mail app.
            Intent reportIssueIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Manager.getGameDefaults().getDeveloperEmail(), null));
            reportIssueIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mail_subject));
            reportIssueIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.ratemyapp_review_body,
                    Manager.getGameDefaults().getServiceAppVersion(),
                    Manager.getGameDefaults().getAppRevision(),
                    String.format(Locale.getDefault(), "API%d", Build.VERSION.SDK_INT),
                    Build.MODEL, Build.MANUFACTURER, Manager.getGeneralState().getPlayerId(),
                    Boolean.toString(TreeHelperDbj.isJellyBrean())));
            activity.startActivity(Intent.createChooser(reportIssueIntent, activity.getString(R.string.email_intent_caption)));
            dismissAndDelay(Long.MAX_VALUE);
        });

        this.readyButton.setOnClickListener(view -> {
            dismissAndDelay(Manager.getGameDefaults().getRatingRemindTime());
        });
    }

    @Override
    public void onClick(View v) {
        // Only the stars use this listener, so the cast holds and indexOf gives 0 to 4; e.g.
        // tapping the third star fills stars 0–2 and empties 3–4.
        ImageView clickedStar = (ImageView)v;
        int clickdeStarIndex = this.stars.indexOf(clickedStar);

        Log.d(LOG_TAG, "Click on " + clickdeStarIndex);
        for (int i = 0; i < this.stars.size(); i++) {
            ImageView star = this.stars.get(i);

            if (i <= clickdeStarIndex) {
                star.setImageResource(R.drawable.active_star);
            }
            else {
                star.setImageResource(R.drawable.inactive_star);
            }
        }

        if (clickdeStarIndex < BORDER_RATE) {
            this.somethingWrongButton.setVisibility(View.VISIBLE);
            this.readyButton.setText(R.string.ready);
            this.readyButton.setOnClickListener(view -> {
                dismissAndDelay(Long.MAX_VALUE);
            });
        }
        else {
            this.somethingWrongButton.setVisibility(View.GONE);
            this.readyButton.setText(R.string.ready);
            rateApp();
            dismissAndDelay(Long.MAX_VALUE);
        }
    }

    private void dismissAndDelay(long time) {
        Manager.getGameState().setTimeToRateRequestAppearance(time);
        this.dismiss();
    }

    private void rateApp() {
        final String appPackageName = activity.getPackageName();

        try {
            // The market scheme opens the store app; if no activity handles it, the same listing
            // is opened as a web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
