/*
 * Delivers game notifications to the UI in two ways: queued alerts that a consumer pulls one at a
 * time, and dialogs shown at once. Alerts and micro alerts go into FIFO queues, and each add also
 * sends "alert_added_to_queue" so a listener can call nextAlert or nextMicroAlert until they
 * return null. Star-shop requests skip the queues and go through an Rx PublishSubject to its
 * current subscribers. The dialog methods pack their arguments into a Bundle under fixed keys and
 * pass only selected dialog outcomes on to the caller's callback.
 */
package com.torromex.rupee.model.alerts;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.fragments.BackPressDialog;
import com.torromex.rupee.controller.fragments.ExtraAdBuildingDialog;
import com.torromex.rupee.controller.fragments.NotEnoughDialog;
import com.torromex.rupee.model.AddStarsInfo;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.FortuneOutcome;
import com.torromex.rupee.model.game.entities.achievement.Achievement;
import com.torromex.rupee.view.ReferalReward;
import com.torromex.rupee.view.ReferralDialog;
import com.torromex.rupee.view.TerminalBonusAlert;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import rx.subjects.PublishSubject;

public class AlertsManager {

    public PublishSubject<AddStarsInfo> getOpenAddStarsEvent() {
        return openAddStarsEvent;
    }

    /**
     * PublishSubject delivers only to observers subscribed at the moment of onNext, so an event
     * emitted with no subscriber is lost.
     */
    private PublishSubject<AddStarsInfo> openAddStarsEvent;

    /**
     * LinkedList keeps insertion order, so alerts come out oldest first; it is not synchronized.
     */
    private Queue<Alert> alertQueue;
    private Queue<MicroAlert> microAlertQueue;
    private Queue<HelpAlert> helpAlertQueue;

    public AlertsManager() {
        alertQueue = new LinkedList<>();
        microAlertQueue = new LinkedList<>();
        helpAlertQueue = new LinkedList<>();
        openAddStarsEvent = PublishSubject.create();
    }

    /**
     * Removes and returns the oldest alert, or null when none is waiting.
     */
    public Alert nextAlert() {
        if (alertQueue.isEmpty()) {
            return null;
        }

        return alertQueue.poll();
    }

    public MicroAlert nextMicroAlert() {
        if (microAlertQueue.isEmpty()) {
            return null;
        }

        return microAlertQueue.poll();
    }

    private void addAlertToQueue(Alert alert) {
       alertQueue.add(alert);

        // The notice is sent after the add, so a receiver that polls at once finds the new alert.
        Common.sendIntent("alert_added_to_queue");
    }

    public void showStarShopAlert() {
        // Passes 0 stars and a null callback, so subscribers of openAddStarsEvent must accept a
        // null callback.
        showStarShopAlertWithStarsNeeded(0, null);
    }

    public void showStarShopAlertWithStarsNeeded(int stars, Block<Void> callback) {
        this.openAddStarsEvent.onNext(new AddStarsInfo(stars, callback));
    }

    public void showAfterSpinRouletteAlert(FortuneOutcome fortuneOutcome, String consoleAchievementString) {
        // Stored under the keys "outcome" and "message"; whoever handles this kind must read those
        // exact keys from getInfo.
        Map<String, Object> info = new HashMap<>();
        info.put("outcome", fortuneOutcome);
        info.put("message", consoleAchievementString);

        addAlertToQueue(new Alert(Alert.ALERT_KIND_AFTER_SPIN, info));
    }

    public void showTakeLeagueReward() {
        // An empty map rather than null, so getInfo returns an empty copy for this kind.
        HashMap<String, Object> info = new HashMap<>();
        addAlertToQueue(new Alert(Alert.ALERT_KIND_LEAGUE_PLACE_REWARD, info));
    }

    public void showNewLeague() {
        HashMap<String, Object> info = new HashMap<>();
        addAlertToQueue(new Alert(Alert.ALERT_KIND_LEAGUE_NEW, info));
    }

    public void showVideoRewardAlert(Map<String, Object> info) {
        // The caller's map is stored by reference; Alert makes a copy only when the map is read.
        addAlertToQueue(new Alert(Alert.ALERT_KIND_VIDEO_REWARD, info));
    }

    private void addMicroAlertToQueue(MicroAlert microAlert) {
        microAlertQueue.add(microAlert);

        Common.sendIntent("alert_added_to_queue");
    }

    public void showAchievementMicroAlert(Achievement achievement) {
        if (achievement == null) {
            return;
        }

        Map<String, Object> info = new HashMap<>();

        String idInConsole = achievement.getIdInConsole();
        // Only achievements without a console id get an in-game micro alert; a null achievement
        // has already returned above.
        if (idInConsole == null || idInConsole.isEmpty()) {
            info.put("achievement", achievement);
            addMicroAlertToQueue(new MicroAlert(MicroAlert.MICRO_ALERT_KIND_ACHIEVEMENT, info));
        }

        // achievements with a console id are unlocked in Play Games
        if (idInConsole != null && !idInConsole.isEmpty() && ClickerCoreApplication.getGameHelper() != null &&
                ClickerCoreApplication.getGameHelper().isSignedIn()) {
            Games.Achievements.unlock(ClickerCoreApplication.getGameHelper().getApiClient(), achievement.getIdInConsole());
        }
    }

    public void showLeagueChangedMicroAlert() {
        // These kinds carry no info, so getInfo returns null for them.
        addMicroAlertToQueue(new MicroAlert(MicroAlert.MICRO_ALERT_KIND_LEAGUE, null));
    }

    public void showCompleteBuildingMicroAlert() {
        addMicroAlertToQueue(new MicroAlert(MicroAlert.MICRO_ALERT_KIND_BUILDINGCOMPLETE, null));
    }

    public void cleanMicroAlertQueue() {
        microAlertQueue.clear();
    }


    public void cleanHelpQueue() {
        helpAlertQueue.clear();
    }

    public void cleanAlertQueue() {
        alertQueue.clear();
    }

    /**
     * Drops every pending alert without showing it and without sending any notice.
     */
    public void cleanAllQueues() {
        cleanAlertQueue();
        cleanMicroAlertQueue();
        cleanHelpQueue();
    }

    public void showReferalsAlert(android.app.FragmentManager fm) {
        // The link is saved to the game state inside the async callback before the dialog opens,
        // so it is already stored when ReferralDialog appears.
        Manager.getReferalsManager().getReferalLink(referalLink -> {
            Manager.getGameState().setRefLink(referalLink);
            ReferralDialog.show(fm);
        });
    }

    public void showReferalsReward(android.app.FragmentManager fm, int amount) {
        Bundle b = new Bundle();
        b.putInt("reward", amount);
        ReferalReward referalReward = new ReferalReward();
        referalReward.setArguments(b);
        referalReward.show(fm, "Referal reward");
    }

    public void showNotEnoughPeopleAlert(android.app.FragmentManager fm, int imageId, int textId, double delta, int starsPrice, int index, boolean availability, Block<Void> callback) {
        Bundle b = new Bundle();
        b.putInt("imageId", imageId);
        b.putInt("textId", textId);
        b.putDouble("delta", delta);
        b.putInt("starsPrice", starsPrice);
        b.putInt("index", index);
        b.putBoolean("availability", availability);

        NotEnoughDialog notEnoughDialog = new NotEnoughDialog();
        notEnoughDialog.setArguments(b);
        // Only success reaches the caller, and a failure from the dialog is ignored; callback must
        // be non-null because it is called without a check.
        notEnoughDialog.addCallback(new Block<Void>() {
            @Override
            public void onSuccess(Void object) {
                callback.onSuccess(null);
            }

            @Override
            public void onFail(Exception e) {

            }
        });
        notEnoughDialog.show(fm, "NotEnoughDialog");
    }

    public void showExtraBuildingForAdDialog(android.app.FragmentManager fm, int imageId, int textId, int index,
                                             CancelableBlock<Void> callback) {
        Bundle b = new Bundle();
        b.putInt("imageId", imageId);
        b.putInt("textId", textId);
        b.putInt("index", index);

        ExtraAdBuildingDialog dialog = new ExtraAdBuildingDialog();
        dialog.setArguments(b);
        // Success and cancel are passed on to the caller; a failure is dropped.
        dialog.addCallback(new CancelableBlock<Void>() {
            @Override
            public void onSuccess(Void object) {
                callback.onSuccess(null);
            }

            @Override
            public void onFail(Exception e) {

            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        dialog.show(fm, "NotEnoughDialog");
    }

    public void showBackPress(android.app.FragmentManager fm, Block<Void> callback) {
        BackPressDialog backPressDialog = new BackPressDialog();
        backPressDialog.addCallback(new Block<Void>() {
            @Override
            public void onSuccess(Void object) {
                callback.onSuccess(null);
            }

            @Override
            public void onFail(Exception e) {

            }
        });
        backPressDialog.show(fm, "NotEnoughDialog");
    }

    public void showTerminalBonusAlert(androidx.fragment.app.FragmentManager fm, double size, boolean showForAlways) {
        TerminalBonusAlert alert = new TerminalBonusAlert();
        Bundle b = new Bundle();
        b.putDouble("bonusSize", size);
        alert.setArguments(b);
        // commit throws IllegalStateException once the activity state is saved; the retry builds a
        // new transaction and uses commitAllowingStateLoss, accepting that the added alert may be
        // lost if state is restored.
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.for_alert, alert).addToBackStack(null).commit();
        } catch (IllegalStateException ex) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.for_alert, alert).addToBackStack(null).commitAllowingStateLoss();
        }

        // After 5000 ms the alert is dismissed unless showForAlways is true, and an
        // IllegalStateException from dismissing after state saving is swallowed so the timer
        // cannot crash the app.
        new Handler().postDelayed(() -> {
            if (!showForAlways) {
                try {
                    alert.dismiss();
                } catch (IllegalStateException ex) {

                }
            }
        }, 5000);
    }
}
