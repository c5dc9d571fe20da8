/*
 * Runs the fortune-wheel shop screen: the wheel stays locked until the player pays stars or spends
 * a charge (directly with a subscription, otherwise after a rewarded ad), after which touches drag
 * the wheel around its center. On release, the fling measured from buffered touch events sets the
 * direction and number of turns, and the spin manager picks the outcome. The wheel is then
 * animated to land on that outcome, and when the animation ends the normal UI returns and an
 * outcome alert is shown unless the fragment is paused. `canSpin`, `startAngle`/`currentAngle` and
 * the measured center are shared between the click handlers, `onTouch` and `rotateWithSpeed`.
 * While resumed, a per-second broadcast keeps the charge counter and timer current.
 */
package com.torromex.rupee.controller.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.viewControllers.CityGeneralInfo;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.Point;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.entities.FortuneOutcome;
import com.torromex.sound.SoundPlayer;
import com.torromex.utils.CircleArray;
import com.torromex.utils.DateUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.Random;

public class ShopRouletteFragment extends BaseShopFragment implements View.OnTouchListener {

    /**
     * Recent raw touch positions with their event times, created with capacity argument 5; on
     * release, `getFirst()` supplies the earliest buffered event, which is used to measure the
     * fling.
     */
    private CircleArray<Pair<Point, Long>> lastEvents = new CircleArray<>(5);

    private FrameLayout roulette;

    private View rotateDisabled;
    private TextView timerDisabled;

    private View rotateForFree;
    private View rotateForPay;
    private View buttons;
    private View rouletteDimmer;

    private TextView charges;
    private TextView roatateAction;
    private ImageView roatateIcon;

    /**
     * Wheel rotation in radians while dragging; reset to 0 after each spin.
     */
    private double currentAngle;
    /**
     * Offset between the finger angle and the wheel rotation during a drag; after a spin it holds
     * the normalized final rotation, so the next drag starts from where the wheel stopped.
     */
    private double startAngle;
    private static final double TWO_PI = 2 * Math.PI;
    /**
     * Set only by `makeWheelRotatable` and cleared as soon as a spin starts; `onTouch` ignores
     * every event while it is false.
     */
    private boolean canSpin = false;

    /**
     * Screen coordinates of the wheel center; 0,0 means not measured yet, which is the condition
     * `fillCenter` checks before running.
     */
    private float centerX, centerY;

    private CityGeneralInfo cityGeneralInfo;
    private View cityInfo;

    private Random random = new Random();

    private static final String LOG_TAG = ShopRouletteFragment.class.getSimpleName();

    private FortuneOutcome currentOutcome;

    private boolean isPause = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_roulette, container, false);

        // Posted so the wheel has been laid out and its size and screen location are real when the
        // center and icon positions are computed; a null container skips it.
        view.post(() -> {
            if (container != null) {
                fillCenter(container.getContext());
            }
        });

        roulette = (FrameLayout) view.findViewById(R.id.roulette);
        roulette.setOnTouchListener(this);

        rotateDisabled = view.findViewById(R.id.rotate_disabled);
        timerDisabled = view.findViewById(R.id.timer_disabled);

        rotateForFree = view.findViewById(R.id.rotate_for_free);
        rotateForPay = view.findViewById(R.id.rotate_for_pay);
        charges = view.findViewById(R.id.charges_amount);
        buttons = view.findViewById(R.id.buttons);
        roatateAction = view.findViewById(R.id.rotate_action);
        roatateIcon = view.findViewById(R.id.rotate_icon);

        rouletteDimmer = view.findViewById(R.id.roulette_dim_inactive);

        // If the player has fewer stars than the price, the alert is given the shortfall, e.g. 3
        // stars against a price of 10 asks for 7; the price is a double truncated to int.
        rotateForPay.setOnClickListener(v -> {
            int stars = Manager.getGameState().getStars();
            double price = Manager.getGameDefaults().getFortuneWheelAvoidStars();
            if (stars < price) {
                Manager.getAlertsManager().showStarShopAlertWithStarsNeeded((int) price - stars, new Block<Void>() {
                    @Override
                    public void onSuccess(Void value) {

                    }

                    @Override
                    public void onFail(Exception e) {

                    }
                });
                return;
            }

            // Stars are deducted before the wheel is unlocked, using the same truncated price.
            Manager.getGameState().setStars(stars - (int) price);
            makeWheelRotatable();
        });

        // A charge is required. Subscribers spend it immediately, while everyone else spends it
        // only in the ad's success callback, so a cancelled or failed ad costs nothing.
        rotateForFree.setOnClickListener(v -> {
            if (Manager.getFortuneState().getChargesAmount() > 0) {
                if (Manager.getGameState().isActiveSubscriptionIap()) {
                    Manager.getFortuneManager().resetTimer();
                    Manager.getFortuneManager().wasteCharge();
                    makeWheelRotatable();
                } else {
                    Manager.getAdsManager().showRewardedAd(new CancelableBlock<Void>() {
                        @Override public void onCancel() { Log.i(LOG_TAG, "Ad cancelled"); }
                        @Override public void onSuccess(Void value) {
                            Manager.getFortuneManager().resetTimer();
                            Manager.getFortuneManager().wasteCharge();
                            makeWheelRotatable();
                            Manager.getAnalyticsManager().sendAdsViewFromRoulette();
                        }
                        @Override public void onFail(Exception e) { Log.i(LOG_TAG, "Ad failed"); }
                    });
                }
            } else {
                // No charges left: only a short notice is shown, the wheel stays locked.
                showMessage(getString(R.string.please_wait));
            }
        });

        // Fills the buttons and counters immediately instead of waiting for the first tick
        // broadcast.
        onSecondTick();

        GameDefaults gameDefaults = Manager.getGameDefaults();
        if (gameDefaults != null) {
            ((TextView) view.findViewById(R.id.price_of_rotate)).setText(String.valueOf((int) gameDefaults.getFortuneWheelAvoidStars()));
        }

        // Preloads the sound that `onTouch` plays when a spin starts.
        SoundPlayer.getPlayer().loadSounds(R.raw.effect_money);

        return view;
    }

    private View.OnClickListener crystalButtonListener = view -> {
        SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
        Common.sendIntent("ui_open_shop_stars");
    };

    private View.OnClickListener settingsButtonListener = view -> {
        SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
        Common.sendIntent("ui_open_settings");
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cityGeneralInfo = view.findViewById(R.id.city_general_info);

        cityInfo = view.findViewById(R.id.fragment_shop_market_canopy);
        cityInfo.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
        // The height grows by the same top inset that is added as padding, so the content area
        // keeps its original size.
        cityInfo.getLayoutParams().height += SafeArea.getSafeAreaTop();

        view.findViewById(R.id.layout_city_info_crystal_container).setOnClickListener(crystalButtonListener);
        view.findViewById(R.id.layout_city_settings).setOnClickListener(settingsButtonListener);
    }

    private void showMessage(String message) {
        // Anchored on the buttons view.
        Snackbar snackbar = Snackbar.make(buttons, message, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        view.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        snackbar.show();
    }

    /**
     * Unlocks the wheel: hides the buttons, city info and dimmer, shows the rotate hint, and
     * broadcasts fullscreen-on. The matching fullscreen-off is sent when the spin animation ends,
     * or in `onDestroy` if the wheel is still unlocked.
     */
    private void makeWheelRotatable() {
        canSpin = true;
        buttons.setVisibility(View.GONE);
        cityInfo.setVisibility(View.GONE);

        rouletteDimmer.setVisibility(View.GONE);
        roatateAction.setVisibility(View.VISIBLE);
        roatateIcon.setVisibility(View.VISIBLE);

        Common.sendIntent("ui_roulette_fullscreen_on");
    }

    private void fillCenter(Context context) {

        // Runs only while the center is still 0,0, so icons are added once per view.
        if (centerX == 0 && centerY == 0 && context != null) {

            int[] location = new int[2];
            roulette.getLocationOnScreen(location);
            centerX = location[0] + (roulette.getWidth() / 2);
            centerY = location[1] + (roulette.getHeight() / 2);

            // Ensures the outcome list exists before iterating it.
            if (Manager.getFortuneState().getPossibleOutcomes() == null) {
                Manager.getFortuneManager().recalculateValues();
            }

            for (FortuneOutcome i: Manager.getFortuneState().getPossibleOutcomes()) {

                ImageView imageView = new ImageView(context);
                imageView.setImageResource(i.getIcon());

                // Both sides are taken from `getWidth()`, so each icon is square.
                int width = DimensionHelper.getDimensionPixelSize(context, (float) i.getWidth());
                int height = DimensionHelper.getDimensionPixelSize(context, (float) i.getWidth());

                roulette.addView(imageView, new FrameLayout.LayoutParams(width, height));

                // Distance by which the icon is lifted above the wheel center.
                int offset = DimensionHelper.getDimensionPixelSize(context, 90);

                int centeredLeft = (roulette.getWidth() - width) / 2;
                int centeredTop = (roulette.getHeight() - height) / 2 - offset;

                imageView.setX(centeredLeft);
                imageView.setY(centeredTop);

                imageView.setPivotX(width / 2);
                // The pivot sits at the wheel center (offset plus half the icon height below the
                // icon's top), so rotating by the outcome angle moves the icon around the rim.
                imageView.setPivotY(offset + height / 2);
                imageView.setRotation(i.getAngle());
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!canSpin) {
            Log.i(LOG_TAG, "cannot spin");
            return false;
        }

        // Touch vector relative to the wheel center; `atan2` gives its angle in radians within
        // -π..π.
        Point touchPoint = new Point(event.getRawX() - centerX, event.getRawY() - centerY);
        double currentAngle = Math.atan2(touchPoint.y, touchPoint.x);

        // The raw position is buffered with its time for the fling measurement on release.
        Point p = new Point(event.getRawX(), event.getRawY());
        lastEvents.add(new Pair<>(p, event.getEventTime()));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Stores the previous rotation minus the finger angle as the offset, so
                // `ACTION_MOVE` sets rotation = old rotation + finger delta. Example: wheel at 0.5
                // rad and finger down at 1.0 gives an offset of -0.5, so moving to 1.2 turns the
                // wheel to 0.7 rad.
                this.currentAngle = startAngle - currentAngle;
                this.startAngle = this.currentAngle;
            } break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                // Fling vector: the displacement from the earliest buffered event to the release
                // point, scaled with the elapsed milliseconds.
                Pair<Point, Long> firstPoint = lastEvents.getFirst();
                Point end = p.deduct(firstPoint.first);
                end.multiply(event.getEventTime() - firstPoint.second);
                lastEvents.clear();

                // Projects the release point along the fling; the angle between the projected and
                // release points is the speed passed on, and its sign gives the direction.
                Point finish = touchPoint.add(end.multiply(1.25f));
                double finishAngle = Math.atan2(finish.y, finish.x);
                double angle = finishAngle - currentAngle;

                // Below 0.001 rad this is treated as no fling: the offset is turned back into the
                // current wheel rotation and the wheel stays unlocked for another try.
                if (Math.abs(angle) < 0.001) {
                    startAngle += currentAngle;
                    return true;
                }

                // The result is decided here, before any animation; the animation only lands the
                // wheel on it.
                FortuneOutcome outcome = Manager.getFortuneManager().spinWheel();
                SoundPlayer.getPlayer().playSound(R.raw.effect_money);

                roatateAction.setVisibility(View.GONE);
                roatateIcon.setVisibility(View.GONE);

                rotateWithSpeed(angle, outcome);
            } break;

            case MotionEvent.ACTION_MOVE: {
                this.currentAngle = startAngle + currentAngle;
                roulette.setRotation((float) Math.toDegrees(this.currentAngle));
            } break;
        }

        return true;
    }

    /**
     * The target is minus the outcome angle plus random jitter in -20..20 degrees, with extra full
     * turns chosen by speed band; negative speed spins clockwise by subtracting turns. Example:
     * outcome 90°, jitter +5, speed -0.08 gives -85 - 720 = -805° over 5000 ms.
     */
    private void rotateWithSpeed(double speed, final FortuneOutcome outcome) {

        if (outcome == null) {
            Log.e(LOG_TAG, "Outcome is null");
            return;
        }

        Log.d(LOG_TAG, "Outcome: " + outcome.getCaptionInternal());

        // Locks touches immediately so the wheel cannot be dragged during the animation.
        canSpin = false;

        final boolean clockwise = speed < 0;
        float afterTwoCircles = -outcome.getAngle();
        afterTwoCircles += (random.nextFloat() * 40 - 20);

        float angle;
        long duration;

        if (Math.abs(speed) < 0.04) {
            angle = (float) ((double) afterTwoCircles + Math.toDegrees(TWO_PI) * (clockwise ? -1 : 1));
            duration = 6000;
        } else if (Math.abs(speed) < 0.06) {
            angle = (float) ((double) afterTwoCircles + Math.toDegrees(TWO_PI) * (clockwise ? -1 : 1));
            duration = 4000;
        } else if (Math.abs(speed) < 0.1) {
            angle = (float) ((double) afterTwoCircles + 2 * Math.toDegrees(TWO_PI) * (clockwise ? -1 : 1));
            duration = 5000;
        } else {
            angle = (float) ((double) afterTwoCircles + 4 * Math.toDegrees(TWO_PI) * (clockwise ? -1 : 1));
            duration = 6000;
        }

        // The animation starts from the normalized rotation left by the last drag or spin.
        float currentRotation = (float) Math.toDegrees(normalizeAngle(startAngle));

        // Guarantees at least one visible turn: a target within 360° of the start gets one more
        // turn in the spin direction.
        if (Math.abs(angle - currentRotation) < Math.toDegrees(TWO_PI)) {
            angle = (float) ((double) angle + (clockwise ? -1 : 1) * Math.toDegrees(TWO_PI));
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(roulette, "rotation", currentRotation, angle);
        animation.setDuration(duration);
        // Ease-out curve, so the wheel decelerates into the target.
        animation.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.8f, 0.5f, 1f));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                canSpin = false;

                buttons.setVisibility(View.VISIBLE);
                cityInfo.setVisibility(View.VISIBLE);
                rouletteDimmer.setVisibility(View.VISIBLE);

                roatateAction.setVisibility(View.GONE);
                roatateIcon.setVisibility(View.GONE);

                Common.sendIntent("ui_roulette_fullscreen_off");

                currentOutcome = outcome;

                // While paused, no alert is shown, but the outcome is still stored in
                // `currentOutcome`.
                if (!isPause) {
                    switch (outcome.getKind()) {
                        case SmallBoost:
                            showMessageAfterSpin(outcome, getString(R.string.fw_outcome_accelerate_small_action));
                            break;
                        case BigBoost:
                            showMessageAfterSpin(outcome, getString(R.string.fw_outcome_accelerate_big_action));
                            break;
                        case Sale:
                            showMessageAfterSpin(outcome, getString(R.string.fw_outcome_double_iap_action));
                            break;
                        case SmallMoney:
                        case BigMoney: {
                            // Money outcomes pay the current people-per-second multiplied by the
                            // outcome power.
                            People money = Manager.getGameState().getPeoplePerSecond().multiply(outcome.getPower());
                            showMessageAfterSpin(outcome, Common.coolPeopleStringWithFormat(money, Manager.getGameManager().lengthInChars(money.getValue())) + getContext().getString(R.string.bitcoin));
                        } break;
                        case Stars:
                            showMessageAfterSpin(outcome, String.valueOf((int) outcome.getPower()));
                            break;
                        case Building:
                            // Building ids are 1-based, hence the -1 when indexing the buildings
                            // list.
                            showMessageAfterSpin(outcome, getString(R.string.fw_outcome_building_action, Manager.getGameState().getBuildings().get(outcome.getOutcomeBuildingId() - 1).getName(ClickerCoreApplication.getContext())));
                            break;
                        default:
                            showMessageAfterSpin(outcome, getString(R.string.r_outcome_nothing_action));
                            break;
                    }
                }
            }
        });
        animation.start();

        // Set right after the animation starts, so the next drag begins from the final angle,
        // normalized to -π..π radians.
        this.startAngle = normalizeAngle(Math.toRadians(angle));

        this.currentAngle = 0;
    }

    public void showMessageAfterSpin(FortuneOutcome outcome, String subtitle) {
        Manager.getAlertsManager().showAfterSpinRouletteAlert(outcome, subtitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        // Tick updates arrive only between `onResume` and `onPause`.
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        Common.unsubcribeFromIntent(broadcastReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        cityGeneralInfo.setCity(Manager.getGameState().getLocalCity());
        cityGeneralInfo.resumeUpdates();
    }

    @Override
    public void onStop() {
        if (cityGeneralInfo != null) cityGeneralInfo.stopUpdates();
        super.onStop();
    }

    @Override
    public int getShopKind() {
        return ENUM_SHOP_KIND_ROULETTE_SHOP;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSecondTick();
        }
    };

    /**
     * Shows the free button when charges remain, otherwise the disabled view. At full charges the
     * counter reads e.g. "3/3"; with none, the disabled view shows the countdown; otherwise it
     * reads e.g. "2/3 (time)".
     */
    private void onSecondTick() {

        final boolean hasCharges = (Manager.getFortuneState().getChargesAmount() > 0);

        if (hasCharges) {
            rotateForFree.setVisibility(View.VISIBLE);
            rotateDisabled.setVisibility(View.GONE);
        } else {
            rotateDisabled.setVisibility(View.VISIBLE);
            rotateForFree.setVisibility(View.GONE);
        }

        if (Manager.getFortuneState().getChargesAmount() == Manager.getGameDefaults().getFortuneChargesAmount()) {
            charges.setText(String.format("%s/%s", Manager.getFortuneState().getChargesAmount(), Manager.getGameDefaults().getFortuneChargesAmount()));
        } else {
            if (!hasCharges) {
                // The time until the next charge is wrapped in a `Date` and formatted with the
                // shared formatter.
                timerDisabled.setText(DateUtils.getInstance().getStandart().format(new Date(Manager.getFortuneState().getTimeToNextCharge())));
            } else {
                charges.setText(String.format("%s/%s (%s)", Manager.getFortuneState().getChargesAmount(), Manager.getGameDefaults().getFortuneChargesAmount(), DateUtils.getInstance().getStandart().format(new Date(Manager.getFortuneState().getTimeToNextCharge()))));
            }
        }
    }

    @Override
    public void onDestroy() {
        // If destroyed while unlocked, no animation end will send fullscreen-off, so it is sent
        // here.
        if (canSpin) {
            Common.sendIntent("ui_roulette_fullscreen_off");
        }
        super.onDestroy();
    }

    /**
     * Brings an angle into -π..π by repeatedly adding or subtracting 2π; e.g. 4 rad becomes about
     * -2.28. Exactly ±π is kept as is.
     */
    public static double normalizeAngle(double angle) {
        while (angle > Math.PI || angle < -Math.PI) {
            if (angle > Math.PI) {
                angle -= TWO_PI;
            }
            if (angle < -Math.PI) {
                angle += TWO_PI;
            }
        }
        return angle;
    }
}
