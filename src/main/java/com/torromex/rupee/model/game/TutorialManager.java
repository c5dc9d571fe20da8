/*
 * Decides when to show hints from the idle time since the last reset and publishes show, hide and
 * rank-hint events through RxJava subjects. tickWithDt is called per tick, and reset restarts the
 * idle timer, clears the current type and emits a hide event. The shown type depends on whether
 * the next building is ready.
 */
package com.torromex.rupee.model.game;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;

import rx.subjects.PublishSubject;

public class TutorialManager {

    private GameState gameState = Manager.getGameState();

    private PublishSubject<HintType> hintShow = PublishSubject.create();
    private PublishSubject<Void> hintHide = PublishSubject.create();
    private PublishSubject<Void> hintRank = PublishSubject.create();
    private long lastClickTime;

    private HintType currentType = null;

    public TutorialManager() {
        reset();
    }

    public PublishSubject<HintType> getShowHintEvent() {
        return hintShow;
    }

    public PublishSubject<Void> getHideHintEvent() {
        return hintHide;
    }

    public PublishSubject<Void> getHintRankEvent() {
        return hintRank;
    }

    /**
     * Chooses only between NEXT_BUILDING and CONSOLE and remembers it for getCurrentType.
     */
    private void showHint() {
        if (Manager.getGameManager().isReadyNextBuilding()) {
            currentType = HintType.NEXT_BUILDING;
        } else {
            currentType = HintType.CONSOLE;
        }
        hintShow.onNext(currentType);
    }

    private void showRankHint() {
        hintRank.onNext(null);
    }

    public HintType getCurrentType() {
        return currentType;
    }

    /**
     * Also called from the constructor; a PublishSubject doesn't replay, so that first hide event
     * reaches no one subscribed later.
     */
    public void reset() {
        lastClickTime = System.currentTimeMillis();
        hintHide.onNext(null);
        currentType = null;
    }

    /**
     * Idle time is measured from lastClickTime with the wall clock. The timer switches from the
     * initial value to the regular one once buildings exceed the threshold. While the condition
     * holds, each tick re-emits the hint until reset is called, and the rank hint repeats each
     * tick while the tutorial isn't shown and people total at least 1000.
     */
    void tickWithDt(long tick) {
        GameDefaults defaults = Manager.getGameDefaults();
        long timeHint = gameState.buildingsTotal() > defaults.getBuildingsToIncreaseHint() ? defaults.getHintTimer() : defaults.getHintTimerInit();
        if (System.currentTimeMillis() - lastClickTime > timeHint) {
            showHint();
        }
        if (!gameState.isTutorialShowed() && gameState.getPeopleTotal().getValue() >= 1000) {
            showRankHint();
        }
    }

    public enum HintType {
        NEXT_BUILDING, LAST_BUILDING, CONSOLE
    }

}
