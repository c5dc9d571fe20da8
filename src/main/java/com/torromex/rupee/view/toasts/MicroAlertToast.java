/*
 * Turns a micro alert into a toast at the top of the screen. generateMicroAlert picks an icon,
 * title and message by the alert's kind and passes them to makeToast, which fills the inflated
 * layout and wraps it in a Toast. setMicroAlert must be called first, or generation returns null.
 * MicroAlertSocialShare overrides generateMicroAlert and reuses makeToast and context.
 */
package com.torromex.rupee.view.toasts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torromex.rupee.R;
import com.torromex.rupee.model.alerts.MicroAlert;
import com.torromex.rupee.model.game.entities.achievement.Achievement;

import java.util.Map;

/**
 * A short toast at the top of the screen for a micro alert: an earned achievement, a league change
 * or a finished building.
 */
public class MicroAlertToast {
    /**
     * parseColor reads eight hex digits as alpha then RGB, so the leading E6 (230 of 255) makes
     * both backgrounds about 90% opaque.
     */
    private static final int BG_COLOR = Color.parseColor("#E62A3550");
    private static final int ERROR_BG_COLOR = Color.parseColor("#E6B02A24");

    /**
     * Protected so subclasses can read strings with it, as MicroAlertSocialShare does.
     */
    protected final Context context;
    /**
     * Stays null until setMicroAlert is called; MicroAlertSocialShare's override never reads it.
     */
    private MicroAlert microAlert;

    public MicroAlertToast(Context context) {
        this.context = context;
    }

    public void setMicroAlert(MicroAlert microAlert) {
        this.microAlert = microAlert;
    }

    /**
     * Returns null when there is nothing to show: no alert, an unknown kind, or an achievement
     * alert without its achievement.
     */
    public Toast generateMicroAlert() {
        if (microAlert == null) {
            return null;
        }

        switch (microAlert.getKind()) {
            case MicroAlert.MICRO_ALERT_KIND_ACHIEVEMENT: {
                Map<String, Object> info = microAlert.getInfo();
                // A null info map, a missing key and a value of another type all fail the
                // instanceof check below, so the cast never throws.
                Object achievement = info == null ? null : info.get("achievement");
                if (!(achievement instanceof Achievement)) {
                    return null;
                }
                Achievement a = (Achievement) achievement;
                return makeToast(a.getAchievementIconId(context), a.getCaption(context), a.getDescription(context), false);
            }
            case MicroAlert.MICRO_ALERT_KIND_LEAGUE:
                return makeToast(0, context.getString(R.string.micro_alert_league_title),
                        context.getString(R.string.micro_alert_league_message), false);
            case MicroAlert.MICRO_ALERT_KIND_BUILDINGCOMPLETE:
                return makeToast(0, context.getString(R.string.micro_alert_building_title),
                        context.getString(R.string.micro_alert_building_message), false);
            default:
                return null;
        }
    }

    /**
     * iconId 0 shows no icon. An error toast has a red background.
     */
    protected Toast makeToast(int iconId, String title, String message, boolean error) {
        // Inflated without a parent because the Toast takes the view; the layout must hold the
        // icon, title and message ids looked up below.
        View view = View.inflate(context, R.layout.view_micro_alert_toast, null);
        view.setBackgroundColor(error ? ERROR_BG_COLOR : BG_COLOR);

        ImageView icon = view.findViewById(R.id.micro_alert_icon);
        if (iconId != 0) {
            icon.setImageResource(iconId);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.micro_alert_title)).setText(title);
        ((TextView) view.findViewById(R.id.micro_alert_message)).setText(message);

        Toast toast = new Toast(context);
        // Stretches the toast across the full width at the top edge, with no offset.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        return toast;
    }
}
