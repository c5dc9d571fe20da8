/*
 * Base activity for the game's screens that ties each activity's lifecycle to
 * ClickerCoreApplication. In onCreate it asks the application whether the config defaults are
 * initialized; if they are not, the application has already relaunched the loader and this
 * activity should skip its setup. onStart and onStop report the activity to the application's
 * counter of started screens and attach or release a reset receiver. onStart and onResume scale
 * the root view so a 360 dp wide design fills the screen, and onResume and onSaveInstanceState
 * mark the span in which fragments may be started.
 */
package com.torromex.rupee.controller.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.model.socialCore.SocialCore;

import rx.subscriptions.CompositeSubscription;

public abstract class ClickerCoreActivity extends FragmentActivity {
    /**
     * Created in onCreate, then unsubscribed and set to null in onDestroy, so it is only usable
     * between those two calls.
     */
    protected CompositeSubscription subscription;
    private boolean mCanInitialize = false;
    /**
     * True from onResume until onSaveInstanceState, because Android rejects fragment commits once
     * state has been saved; isCanStartFragments exposes the flag for that check.
     */
    private boolean canStartFragments = false;

    public boolean isApplicationWorkNormally(){
        return mCanInitialize;
    }

    public boolean isCanStartFragments() {
        return canStartFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscription = new CompositeSubscription();
        // False means the application has already started the loader activity and finished this
        // one; FriendCityActivity tests isApplicationWorkNormally before building any views.
        mCanInitialize = ((ClickerCoreApplication) getApplication()).checkApplicationState(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((ClickerCoreApplication) getApplication()).onActivityStart(this);
        Common.subscribeToIntent(IntentService.UI_STATES_WILL_RESET, receiver);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Scale is relative to a 360 dp wide layout: a 1080 px screen at density 3 is 360 dp,
        // giving scale 1, while 1440 px at density 3.5 is about 411 dp, giving about 1.14.
        float scale = dpWidth/360;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        View view = findViewById(R.id.activity_root_view);
        if (view==null)return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params==null) return;
        view.setScaleX(scale);
        view.setScaleY(scale);
        // The view is laid out at screen size divided by scale and then scaled up by scale, so it
        // covers exactly the screen: with size.x 1440 and scale 1.14, the width is about 1260 px
        // before scaling.
        params.width = (int) (size.x/scale);
        params.height = (int) (size.y/scale);

        // On Android 9 and later the window draws under a translucent status bar and into
        // short-edge display cutouts; checkSafeArea in onResume then adds the top inset to the
        // height.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The params were changed in place, and setting them back triggers a layout with the new
        // size.
        view.setLayoutParams(params);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((ClickerCoreApplication) getApplication()).onActivityStop(this);
        Common.unsubcribeFromIntent(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onStart, so on Android 9 and later the height from checkSafeArea
        // replaces the one set in onStart.
        this.canStartFragments = true;
        SocialCore.getSocialCore().onResumeActivity(this);
        checkSafeArea();
    }

    private void checkSafeArea(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            View root = findViewById(R.id.activity_root_view);
            if (root == null) return;
            ViewGroup.LayoutParams mParams = root.getLayoutParams();

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = outMetrics.widthPixels / density;
            float scale = dpWidth/360;

            // The height covers the screen plus the top safe-area inset, both in unscaled units:
            // with size.y 2000, an inset of 100 and scale 1.25, the result is 1600 + 80 = 1680.
            mParams.height = (int) (size.y/scale + SafeArea.getSafeAreaTop()/scale);
            root.setLayoutParams(mParams);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SocialCore.getSocialCore().onPauseActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) subscription.unsubscribe();
        subscription = null;
    }

    /**
     * Passed to Common.subscribeToIntent with UI_STATES_WILL_RESET in onStart and released in
     * onStop; onReceive asks the application to restart the game through the loader with reset_key
     * set.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ClickerCoreApplication) getApplication()).restartGame(ClickerCoreActivity.this);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.canStartFragments = false;
    }
}
