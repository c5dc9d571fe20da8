/*
 * Help dialog that runs a background animation alongside the base class's animated content. The
 * content's show and hide animations are loaded in the constructor. prepareDialog inflates the
 * layout, hands the animated view and the hide button to the base class, and loads the background
 * animations only when the background view exists.
 */
package com.torromex.rupee.controller.dialogs;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torromex.rupee.R;

public class HelpPPSDialog extends GameAlertDialog {
    public HelpPPSDialog(Context context) {
        super(context);
        setShowAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_show));
        setHideAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_hide));
    }

    @Override
    public boolean prepareDialog() {
        View view = View.inflate(getContext(), R.layout.layout_help_dialog_pps, null);
        setContentView(view);

        setAnimatedView(view.findViewById(R.id.help_dialog_animated));
        setHideButton(view.findViewById(R.id.help_dialog_hide_button));

        background = view.findViewById(R.id.help_dialog_pps_bg);
        if (background != null) {
            bgShowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_bg_show);
            bgHideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_bg_hide);
        }

        return true;
    }

    private View background;
    private Animation bgShowAnim;
    private Animation bgHideAnim;

    @Override
    public void show() {
        super.show();
        if (background != null && bgShowAnim != null) {
            background.clearAnimation();
            background.startAnimation(bgShowAnim);
        }
    }

    @Override
    protected void onStartHiding() {
        // The base call starts the content hide animation, whose end dismisses the dialog;
        // fill-after keeps the background on its final hidden frame instead of snapping back while
        // that animation runs.
        super.onStartHiding();

        if (background != null && bgHideAnim != null) {
            bgHideAnim.setFillAfter(true);
            background.clearAnimation();
            background.startAnimation(bgHideAnim);
        }
    }
}
