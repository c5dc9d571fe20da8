/*
 * Runs the game economy on a repeating main-looper timer and applies player actions to one shared
 * GameState. resume() posts a HandlerTick that calls tick() every getTaskTime() until pause()
 * clears handlerTimer. Each tick credits people earned since the stored previous time, counts down
 * bonus, bug and heat timers, and on a ten-step cycle runs achievements, artifact availability,
 * anti-cheat and subscription checks. Purchases go through buyForPeople, buyForStars or buyForAds
 * with Block callbacks, and anything that changes buildings, bonuses, artifacts or the
 * subscription calls updatePPStuff to rebuild the per-second and per-click rates from defaults.
 */
package com.torromex.rupee.model.game;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.entities.achievement.Achievement;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.hash.TerminalHashProcessor;

import java.util.Iterator;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GameManager {

    /**
     * currentTick runs 1 to 9 and then 0 under this count, so each case in the switch in tick()
     * fires once per this many ticks; a case above count minus one would never fire.
     */
    private static final int TICK_LOOP_COUNT = 10;
    private static final String LOG_TAG = "GameManager";
    /**
     * Static, so it is shared by every GameManager; the no-argument Handler binds to the Looper of
     * the thread on which this class is first initialised, and onMoveFromBackground clears
     * everything queued on it.
     */
    private static Handler appDestroyer = new Handler();
    /**
     * Single permit held for the body of tick(); a permit that is never released would make every
     * later tick block in acquire().
     */
    private Semaphore mutex = new Semaphore(1);
    /**
     * Non-null only while the tick loop runs; isPaused() tests it, and each HandlerTick compares
     * its own handler with it to decide whether to keep looping.
     */
    private Handler handlerTimer;
    private GameState state;
    /**
     * timeToCheckSubscription drops by one once per ten-tick cycle, so the first check comes after
     * 300 cycles and each later one after 5 * 60 = 300 more.
     */
    private int currentTick, timeToCheckSubscription = 300;
    private GameDefaults defaults;
    /**
     * Defaults 10 and 100 are replaced by takeBonusX10 and takeBonusX100 and read by updatePPStuff
     * while those bonuses are active; they live on this object, not in GameState, so a new
     * GameManager starts at 10 and 100 again.
     */
    private double x10Multiplier = 10, x100Multiplier = 100;

    private TerminalHashProcessor terminalHashProcessor;

    private Random rand;
    private long pauseStartTime = -1, pauseTime = -1;

    /**
     * Order matters: defaults and the hash processor are set before updatePPStuff, which reads
     * defaults and refreshes the processor only when it is non-null.
     */
    public GameManager(GameState gameState) {

        this.defaults = Manager.getGameDefaults();

        this.state = gameState;
        this.rand = new Random();
        // Every revoke timer except the X2 one is set to -1 before the first rate calculation;
        // processBackgroundTimeForLastTick clears the same group.
        this.state.setTimeToBonusX7Revoke(-1);
        this.state.setTimeToBonusX3Revoke(-1);
        this.state.setTimeToBonusProRevoke(-1);
        this.state.setTimeToBonusX10Revoke(-1);
        this.state.setTimeToBonusX100Revoke(-1);
        this.state.setTimeToHashBonusX2Revoke(-1);
        this.state.setTimeToHashBonusX4Revoke(-1);
        this.state.setTimeToHashBonusX8Revoke(-1);
        // Built from the available terminal hash bonuses; updatePPStuff later pushes the current
        // set into it on each recompute.
        this.terminalHashProcessor = new TerminalHashProcessor(gameState.getAvailableTerminalHashBonus());

        updatePPStuff();
    }

    public void init() {
        resume();
    }

    /**
     * The click amount is peoplePerClick scaled by the tester multiplier, then increased by itself
     * times the heat multiplier held before this click. Example: PPC 10, tester 1, heat 0.5 gives
     * 10 + 5 = 15. Heat then rises by one step, capped at heatMultiplierMax, and the unheat
     * cooldown restarts; processPeopleTime drops heat to 0 once that cooldown runs out.
     */
    public void processPeopleClick() {
        People peoplesForClick = state.getPeoplePerClick().multiply(defaults.getTesterMultiplier());
        peoplesForClick = peoplesForClick.sum(peoplesForClick.multiply(state.getHeatMultiplier()));
        state.setPeopleByClickTotal(state.getPeopleByClickTotal().sum(peoplesForClick));
        state.setHeatMultiplier(Math.min(state.getHeatMultiplier() + defaults.getHeatMultiplierPerClick(), state.getHeatMultiplierMax()));
        state.setTimeToUnheat(defaults.getHeatMultiplierCooldownTime());
        state.setOverallTaps(state.getOverallTaps() + 1);

        addPeople(peoplesForClick);
    }

    public TerminalHashProcessor getTerminalHashProcessor() {
        return terminalHashProcessor;
    }

    /**
     * Used for gains and, with a negated price from buyForPeople, for spending; the total is not
     * clamped here, so canBuyForPeople is what keeps purchases from driving it below the price.
     */
    public void addPeople(People val) {

        state.setPeopleTotal(state.getPeopleTotal().sum(val));

        // We don't add peoples for substraction
        if (val.getValue() > 0) {
            state.addOverallPeople(val);
        }

    }

    public void addStars(int val) {
        state.addStars(val);
    }

    /**
     * The building is levelled up and rates recomputed first; the completion alert only shows when
     * the building ends with a level above 0.
     */
    public void buildingFinishedUpgrading(Building b, int levelsAmount) {
        finishUpgradeForBuilding(b, levelsAmount);

        if (b.getLevel() > 0) {
            Manager.getAlertsManager().showCompleteBuildingMicroAlert();
        }
    }

    /**
     * Shared end step of every upgrade path: level up, rebuild rates so the new building output
     * counts at once, then save.
     */
    private void finishUpgradeForBuilding(Building b, int levelsAmount) {
        b.customLevelUpWithLevel(levelsAmount);

        updatePPStuff();

        Manager.saveStateIfNeeded(false);

        // check if building completed
        for (Building localBuilding : state.buildings) {
            if (b.getLevel() > 0) {
                continue;
            }
        }
    }

    /**
     * Rebuilds every derived rate from defaults on each call instead of adjusting current values,
     * so repeated calls give the same result and any effect not reapplied here is lost. Steps:
     * base sums from buildings, artifact effects on the freshly reset next/additional fields,
     * compounding timed multipliers, building speed, bordello share, PPS-to-PPC transfer, then the
     * final totals and appearance timers.
     */
    private void updatePPStuff() {

        // Reset to 0 so only effects applied later in this call count; at 0 the PPS-to-PPC
        // transfer near the end adds nothing.
        state.setPowerPPCByPPS(0.0);

        // Starts from the base rate and adds each building's output, giving each building a copy
        // of its own PPS to display.
        People val = defaults.getBasePeoplePerSecond();
        for (Building buil : state.getBuildings()) {
            People res = buil.getPeoplePerSecond();

            buil.setDisplayingPPS(new People(res));
            val = val.sum(buil.getPeoplePerSecond());
        }

        state.setAltarPowerPPS(new People(0.0));
        state.setNextPPS(val);
        state.setBasePPS(val);
        state.setAdditionalPPS(new People(0.0));
        state.setAltarAdditionalPPC(new People(0.0));

        val = defaults.getBasePeoplePerClick();
        state.setNextPPC(val);
        state.setAdditionalPPC(new People(0.0));

        state.setNextHeatMultiplierMax(defaults.getHeatMultiplierMax());

        state.setNextBuildingSpeedMultiplier(1);
        state.setAdditionalBuildingSpeedMultiplier(0);

        state.setBackgroundPeopleMultiplier(defaults.getBaseBackgroundPPSMultiplier());
        state.setBugActiveTime(defaults.getTimeToEnd());
        state.setBonusX2Time(defaults.getBonusX2Time());
        state.setBonusX3Time(defaults.getBonusX3Time());
        state.setBonusX7Time(defaults.getBonusX7Time());
        state.setBonusProTime(defaults.getProTime());
        state.setBonusBribe(defaults.getBonusBribePeopleMultiplier());
        state.setTempProccessingUnitPriceFactor(1);

        // A timed artifact whose revoke date has passed is moved back to the available set and
        // dropped from bought without applying its effect; every other bought artifact reapplies
        // its effect on top of the reset values.
        for (Artifact artifact : state.getBoughtArtifacts()) {
            if (artifact.isActive()) {
                double diff = artifact.getRevokeDate() - System.currentTimeMillis();
                if (diff < 0) {
                    state.addAvailableArtifacts(artifact);
                    state.deleteBoughtArtifacts(artifact.getIdentifier());
                    continue;
                }
            }
            artifact.applyEffect();
        }

        // Each active bonus does additional += (additional + next) * (m - 1), which multiplies
        // next + additional by m, so bonuses compound. Example: next 100, additional 0; X7 gives
        // additional 600 (total 700); X3 then gives 600 + 700 * 2 = 2000 (total 2100 = 100 * 7 *
        // 3). The order of these blocks does not change the product.
        if (state.isBonusX7Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() + (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (defaults.getBonusX7Multiplier() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (defaults.getBonusX7Multiplier() - 1)));
        }
        if (state.isBonusX3Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() + (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (defaults.getBonusX3Multiplier() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (defaults.getBonusX3Multiplier() - 1)));
        }
        if (state.isBonusProActive()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() + (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (defaults.getProMultiplier() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (defaults.getProMultiplier() - 1)));

        }
        if (state.isBonusX2Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() + (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (defaults.getBonusX2Multiplier() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (defaults.getBonusX2Multiplier() - 1)));
        }

        if (state.isBonusX10Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() + (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (x10Multiplier - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (x10Multiplier - 1)));

        }

        if (state.isBonusX100Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() + (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (x100Multiplier - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (x100Multiplier - 1)));

        }

        // The multipliers of the three hash bonuses are read from the entity manager's terminal
        // hash bonus list at positions 3, 4 and 5, not from the state.
        if (state.isHashBonusX2Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() +
                    (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (Manager.getEntityManager().getTerminalHashBonuses().get(3).getPower() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (Manager.getEntityManager().getTerminalHashBonuses().get(3).getPower() - 1)));

        }

        if (state.isHashBonusX4Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() +
                    (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (Manager.getEntityManager().getTerminalHashBonuses().get(4).getPower() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (Manager.getEntityManager().getTerminalHashBonuses().get(4).getPower() - 1)));
        }

        if (state.isHashBonusX8Active()) {
            state.setAdditionalPPS(new People(state.getAdditionalPPS().getValue() +
                    (state.getAdditionalPPS().getValue() + state.getNextPPS().getValue()) * (Manager.getEntityManager().getTerminalHashBonuses().get(5).getPower() - 1)));
            state.setAdditionalPPC(new People(state.getAdditionalPPC().getValue() + (state.getAdditionalPPC().getValue() + state.getNextPPC().getValue()) * (Manager.getEntityManager().getTerminalHashBonuses().get(5).getPower() - 1)));
        }


        // Speed is next plus additional, floored at 0, and scales every building's base upgrade
        // time. Example: 1 + (-0.3) = 0.7, so a base of 1000 becomes 700.
        state.setBuildingSpeedMultiplier(state.getNextBuildingSpeedMultiplier() + state.getAdditionalBuildingSpeedMultiplier());
        if (state.getBuildingSpeedMultiplier() < 0) {
            state.setBuildingSpeedMultiplier(0);
        }

        for (Building b : state.buildings) {
            b.setUpgradeTime((long) (b.getBaseUpgradeTime() * state.getBuildingSpeedMultiplier()));

            // Only a built bordello adds output, as a share of the additional PPS alone; with no
            // bonuses or artifact extras that share is 0. multiplier = max - (max - min) * slope /
            // (level + slope) grows with level toward max. Example: max 50, min 10, slope 5, level
            // 5 gives 50 - 40 * 5 / 10 = 30, times 0.01, so 30% of additional PPS is added and
            // shown as the building's PPS.
            if (b.getKind() == Building.ENUM_BUILDING_KIND_BORDELLO && b.getLevel() > 0) {
                double value = state.getAdditionalPPS().getValue();
                People res = new People(value);
                double r = 0.01;

                GameDefaults def = Manager.getGameDefaults();

                double multiplier = def.getBuildingBordelloMax() - ((def.getBuildingBordelloMax() - def.getBuildingBordelloMin()) * def.getBuildingBordelloSlope()) / (b.getLevel() + def.getBuildingBordelloSlope());

                double resValue = r * multiplier * res.getValue();
                People toBord = new People(resValue);
                state.setBordelloPPS(toBord);
                state.setAdditionalPPS(state.getAdditionalPPS().sum(state.getBordelloPPS()));
                b.setDisplayingPPS(state.getBordelloPPS());
            }
        }

        // Converts part of total PPS into extra PPC. Example: factor 0.05 with next + additional
        // PPS of 2000 adds 100 per click.
        state.setAdditionalPPC(state.getAdditionalPPC().sum(state.getPowerPPCByPPS() * state.getAdditionalPPS().sum(state.getNextPPS()).getValue()));

        // Extra PPS from altar power is (next + additional) times the altar factor, which was
        // reset to 0 earlier in this method.
        double res = state.getNextPPS().getValue() + state.getAdditionalPPS().getValue();
        res *= state.getAltarPowerPPS().getValue();

        People peoplesFromPower = new People(res);


        // Final rates: PPS = next + additional + altar extra; PPC = next + additional + altar PPC.
        state.setPeoplePerSecond(state.getNextPPS().sum(state.getAdditionalPPS()).sum(peoplesFromPower));
        state.setPeoplePerClick(state.getNextPPC().sum(state.getAdditionalPPC()).sum(state.getAltarAdditionalPPC()));
        state.setUnitPriceFactor(state.getTempProccessingUnitPriceFactor());

        state.setHeatMultiplierMax(state.getNextHeatMultiplierMax());

        if (terminalHashProcessor != null) {
            terminalHashProcessor.updateAvailableBonuses(state.getAvailableTerminalHashBonus());
        }

        // These re-roll the X7, X3, Pro and bribe appearance countdowns, so every recompute
        // (purchase, bonus expiry, subscription change) restarts them.
        updateTimeToNextX7Bonus();
        updateTimeToNextX3Bonus();
        updateTimeToNextProBonus();
        updateTimeToNextBribeBonus();
    }

    /**
     * Runs on the main looper via HandlerTick. currentTick is incremented before the switch, so
     * the first tick is case 1; cases 0 and 2 to 5 do nothing extra. People time, the every-tick
     * intent and the shop and referral ticks run on every tick.
     */
    private void tick() {
        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Acquire mutex fail", e);
            return;
        }
        currentTick++;
        if (currentTick >= TICK_LOOP_COUNT) {
            currentTick = 0;
        }

        processPeopleTime();

        Common.sendIntent("ui_every_tick");

        switch (currentTick) {
            case 1:
                processAchievements();
                break;
            case 6:
                // artifacts
                processArtifactsAvailability();
                break;
            case 7:
                Manager.getAntiCheatManager().tick(1);
                break;
            case 8:
                Common.sendIntent("ui_second_tick");
                break;
            case 9:
                // The counter only moves on case 9, once per ten-tick cycle, and is restored to
                // 300 after each check.
                timeToCheckSubscription = timeToCheckSubscription - 1;
                if (timeToCheckSubscription <= 0) {
                    updateSubscription();
                    timeToCheckSubscription = 5 * 60;
                }
                break;
            default:
                break;
        }

        Manager.getShopManager().tick(100f);
        Manager.getReferalsManager().tick(100f);

        mutex.release();
    }

    private void processAchievements() {
        for (Achievement achievement : state.getActiveAchievements()) {
            if (achievement != null) {
                achievement.tick();
            }
        }
    }

    /**
     * dt is measured on the anti-cheat app timer from the stored previous time. A negative dt
     * skips everything, including the store at the end, so the next tick measures from the same
     * old point.
     */
    private void processPeopleTime() {
        long birthTimeDiff = Manager.getAntiCheatManager().getAppTimer().getActualTime() - state.getPreviousBirthTime();

        if (birthTimeDiff < 0) {
            return;
        }

        // Bonus, bribe and bug countdowns use dt scaled by the tester multiplier; tutorial,
        // fortune, heat, buildings and ads use raw dt.
        long birthTimeDiffForMultiplier = (long) (birthTimeDiff * defaults.getTesterMultiplier());

        // request rate appearing
        state.setTimeToRateRequestAppearance(state.getTimeToRateRequestAppearance() - birthTimeDiff);
        state.setTimeToReferalRequestAppearance(state.getTimeToReferalRequestAppearance() - birthTimeDiff);

        // A gap at least as long as the offline reset time, with no bug running, restarts the bug
        // start countdown instead of advancing it.
        if (birthTimeDiff >= defaults.getOfflineTimeToReset() && !state.isBugActive()) {
            state.getBugProcessor().resetTimeToStart();
        } else {
            state.getBugProcessor().processTime(birthTimeDiff);
        }

        // time for tutorial
        Manager.getTutorialManager().tickWithDt(birthTimeDiff);
        // time for fortune
        Manager.getFortuneManager().tickWithDt(birthTimeDiff);

        state.setBonusX2Reload(state.getBonusX2Reload() - birthTimeDiff);

        if (state.getBonusX2Reload() < 0) {
            Common.sendIntent("ui_bonus_active_changed");
        }

        Common.sendIntent("ui_bonus_active_changed");

        state.setOfflineTimeToReset(state.getOfflineTimeToReset() - birthTimeDiff);

        if (state.getOfflineTimeToReset() < 0) {
            Common.sendIntent("bug_status_changed");
        }

        state.addTimeOnline(birthTimeDiff);

        // bribe bonus
        state.setTimeToBribeBonusAppearance(state.getTimeToBribeBonusAppearance() - birthTimeDiffForMultiplier);
        if (state.getTimeToBribeBonusAppearance() < 0) {
            processBribeBonusAppearance();
        }

        People peoplesPerSecond = state.getPeoplePerSecond();
        // Gain is taken from the PPS in effect before any bonus below expires, so a bonus ending
        // during this tick still counts for the whole dt.
        People peoplesGained = peoplesPerSecond.multiply(((double) birthTimeDiff) * defaults.getTesterMultiplier());

        // Only running timers are counted down; when the countdown turns a bonus off, rates are
        // rebuilt at once and the UI is told.
        if (state.isHashBonusX2Active()) {
            state.setTimeToHashBonusX2Revoke(state.getTimeToHashBonusX2Revoke() - birthTimeDiffForMultiplier);
            if (!state.isHashBonusX2Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        }

        if (state.isHashBonusX4Active()) {
            state.setTimeToHashBonusX4Revoke(state.getTimeToHashBonusX4Revoke() - birthTimeDiffForMultiplier);
            if (!state.isHashBonusX4Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        }

        if (state.isHashBonusX8Active()) {
            state.setTimeToHashBonusX8Revoke(state.getTimeToHashBonusX8Revoke() - birthTimeDiffForMultiplier);
            if (!state.isHashBonusX8Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        }

        if (state.isBonusX10Active()) {
            state.setTimeToBonusX10Revoke(state.getTimeToBonusX10Revoke() - birthTimeDiffForMultiplier);
            if (!state.isBonusX10Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        }

        if (state.isBonusX100Active()) {
            state.setTimeToBonusX100Revoke(state.getTimeToBonusX100Revoke() - birthTimeDiffForMultiplier);
            if (!state.isBonusX100Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        }

        // X7, X3 and Pro share one pattern: while active, the revoke timer runs; while inactive,
        // the appearance timer runs instead and, once negative, announces the bonus and re-rolls.
        if (state.isBonusX7Active()) {
            state.setTimeToBonusX7Revoke(state.getTimeToBonusX7Revoke() - birthTimeDiffForMultiplier);
            if (!state.isBonusX7Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        } else {
            state.setTimeToBonusX7Appearance(state.getTimeToBonusX7Appearance() - birthTimeDiffForMultiplier);
            if (state.getTimeToBonusX7Appearance() < 0) {
                processBonusX7Appearance();
            }
        }

        if (state.isBonusX3Active()) {
            state.setTimeToBonusX3Revoke(state.getTimeToBonusX3Revoke() - birthTimeDiffForMultiplier);
            if (!state.isBonusX3Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        } else {
            state.setTimeToBonusX3Appearance(state.getTimeToBonusX3Appearance() - birthTimeDiffForMultiplier);
            if (state.getTimeToBonusX3Appearance() < 0) {
                processBonusX3Appearance();
            }
        }

        if (state.isBonusProActive()) {
            state.setTimeToBonusProRevoke(state.getTimeToBonusProRevoke() - birthTimeDiffForMultiplier);
            if (!state.isBonusProActive()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        } else {
            state.setTimeToBonusProAppearance(state.getTimeToBonusProAppearance() - birthTimeDiffForMultiplier);
            if (state.getTimeToBonusProAppearance() < 0) {
                processBonusProAppearance();
            }
        }

        if (state.isBonusX2Active()) {
            state.setTimeToBonusX2Revoke(state.getTimeToBonusX2Revoke() - birthTimeDiffForMultiplier);
            if (!state.isBonusX2Active()) {
                updatePPStuff();
                Common.sendIntent("ui_bonus_active_changed");
            }
        }

        if (state.isBugActive()) {
            state.setTimeToResetBug(state.getTimeToResetBug() - birthTimeDiffForMultiplier);
            if (!state.isBugActive()) {
                updatePPStuff();
                Common.sendIntent("bug_status_changed");
            }
        }

        // dt is in milliseconds and PPS is per second, hence the 0.001. Example: PPS 50 over dt
        // 100 adds 50 * 100 * 0.001 = 5.
        addPeople(peoplesGained.multiply(0.001));

        // Heat decays all at once: it stays until the cooldown set by the last click runs out,
        // then drops to 0.
        if (state.getHeatMultiplier() > 0) {
            state.setTimeToUnheat(state.getTimeToUnheat() - birthTimeDiff);
            if (state.getTimeToUnheat() < 0) {
                state.setHeatMultiplier(0);
            }
        }

        // Once any active artifact's revoke date has passed, the rates are recomputed and the check
        // ends there; the rest of the tick runs as usual.
        for (Artifact artifact : state.getBoughtArtifacts()) {
            if (artifact.isActive()) {
                double diff = artifact.getRevokeDate() - System.currentTimeMillis();
                if (diff < 0) {
                    updatePPStuff();
                    break;
                }
            }
        }

        for (Building b : state.getBuildings()) {
            b.tick(birthTimeDiff);
        }

        // calc time for interstitials
        if (state.isTutorialOpen()) {
            state.setLastInterstitialWatch(state.getLastInterstitialWatch() + birthTimeDiff);
        }
        // wait time for next ad to appear
        Manager.getAdsManager().tickTimeToAd(birthTimeDiff);

        // Read from the timer again rather than reusing the start value, so time spent inside this
        // call is not counted by the next tick.
        state.setPreviousBirthTime(Manager.getAntiCheatManager().getAppTimer().getActualTime());
    }

    /**
     * Announces the bonus to the UI and re-rolls the next appearance; the bonus only starts when
     * takeBonusX7 is called.
     */
    private void processBonusX7Appearance() {
        Common.sendIntent("bonus_x7_appeared");
        updateTimeToNextX7Bonus();

        Log.e("APPEARANCE", "X7");
    }

    private void processBonusX3Appearance() {
        Common.sendIntent("bonus_x3_appeared");
        updateTimeToNextX3Bonus();


        Log.e("APPEARANCE", "X3");
    }

    private void processBonusProAppearance() {
        Common.sendIntent("bonus_pro_appeared");
        updateTimeToNextProBonus();
        Log.e("APPEARANCE", "Pro");
    }

    /**
     * Sums all building levels. Example: levels 3 and 2 give 5, which meets a threshold of 5, so
     * the bribe is announced. The timer is re-rolled either way.
     */
    private void processBribeBonusAppearance() {

        int level = 0;
        for (Building b : state.getBuildings()) {
            level += b.getLevel();
        }

        if (level >= defaults.getBonusBribeAppearanceBuilding()) {
            Common.sendIntent("bonus_bribe_appeared");
        }

        updateTimeToNextBribeBonus();
    }

    public void openTutorial() {
        state.setTutorialOpen(true);
    }

    public void closeTutorial() {
        state.setTutorialOpen(false);
    }

    /**
     * Compares the parsed structures from Common.parsePeople rather than raw doubles; the local
     * named state hides the field, so this.state supplies the total.
     */
    public boolean isEnoughPeoples(People count) {
        Common.PeopleStructure pl = Common.parsePeople(count, false);
        Common.PeopleStructure state = Common.parsePeople(this.state.getPeopleTotal(), false);
        return state.compareTo(pl) >= 0;
    }

    /**
     * Charges first; the artifact is recorded only after buyForPeople reports success, and a
     * shortfall reaches callback as onFail.
     */
    public void buyArtifactByPeople(final Artifact artifact, final Block<Void> callback) {
        buyForPeople(artifact.getPeoplePrice(), new Block<Void>() {
            @Override
            public void onSuccess(Void data) {

                boughtArtifact(artifact);

                if (callback != null) {
                    callback.onSuccess(null);
                }

            }

            @Override
            public void onFail(Exception error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Charges stars through buyForStars, which may show the star shop and retry before success;
     * the artifact is recorded and callback told only on success.
     */
    public void buyArtifactByStars(final Artifact artifact, final Block<Void> callback) {
        buyForStars(artifact.getStarsPrice(), new Block<Void>() {
            @Override
            public void onSuccess(Void data) {

                boughtArtifact(artifact);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(Exception error) {

            }
        });
    }

    /**
     * Delay in seconds = base + (1 / p) * u, where u = 0.5 + nextInt(10000) / 10000 * 0.5 lies in
     * [0.5, 1). Example: base 60, p 0.01, roll 5000 gives 60 + 100 * 0.75 = 135 s, stored as
     * 135000 ms. The bribe base is added unconverted, unlike the X7, X3 and Pro bases.
     */
    private void updateTimeToNextBribeBonus() {
        long time = defaults.getBonusBribeTimeAppearance() + (long) ((1 / defaults.getBonusBribeProbability()) * (0.5 + ((double) rand.nextInt(10000)) / 10000 * 0.5));
        state.setTimeToBribeBonusAppearance(time * 1000);
    }

    private void updateTimeToNextX7Bonus() {
        // Same randomised spread as the bribe delay; the base appearance is held in ms, so it is
        // turned into seconds before it is added.
        long time = defaults.getBonusX7Appearance() / 1000 + (long) ((1 / defaults.getBonusX7Probability()) * (0.5 + ((double) rand.nextInt(10000)) / 10000 * 0.5));
        state.setTimeToBonusX7Appearance(time * 1000);
    }

    private void updateTimeToNextX3Bonus() {
        // Example: base 30000 ms and p 0.005 give 30 + 200 * u, so between 130 and 230 s.
        long time = defaults.getBonusX3Appearance() / 1000 + (long) ((1 / defaults.getBonusX3Probability()) * (0.5 + ((double) rand.nextInt(10000)) / 10000 * 0.5));
        state.setTimeToBonusX3Appearance(time * 1000);
    }

    private void updateTimeToNextProBonus() {
        long time = defaults.getBonusProAppearance() / 1000 + (long) ((1 / defaults.getProProbability()) * (0.5 + ((double) rand.nextInt(10000)) / 10000 * 0.5));
        state.setTimeToBonusProAppearance(time * 1000);
    }

    /**
     * Adds straight to the total, bypassing addPeople, so the lifetime counter is not raised; the
     * next bribe countdown restarts.
     */
    public void takeBribeBonus(People bonusSum) {
        state.setPeopleTotal(state.getPeopleTotal().sum(bonusSum));
        updateTimeToNextBribeBonus();
    }

    /**
     * Example: PPS 40 with a bribe multiplier of 60 gives 2400.
     */
    public People createBribeSum() {
        return state.getPeoplePerSecond().multiply(state.getBonusBribe());
    }

    /**
     * Adds straight to the total; a null bonus is ignored.
     */
    public void addOfflineBonus(People offlineBonus) {
        if (offlineBonus == null) {
            return;
        }

        state.setPeopleTotal(state.getPeopleTotal().sum(offlineBonus));
    }

    /**
     * Example: bonus 1000, X2 multiplier 2, offline PPS multiplier 1.5: the total gains 2000, and
     * with a subscription addTotalPeople also receives 3000.
     */
    public void multiplyOfflineBonus(People offlineBonus) {
        if (offlineBonus == null) {
            return;
        }

        state.setPeopleTotal(state.getPeopleTotal().sum(offlineBonus.multiply(defaults.getBonusX2Multiplier())));

        if (state.isSubscriptionAvailable()) {
            state.addTotalPeople(offlineBonus.multiply(defaults.getBonusX2Multiplier() * defaults.getOfflinePpsMultiplier()));
        }
    }

    /**
     * diff is in milliseconds and is capped, in seconds, at the offline mining limit. When X2 is
     * not active, the earlier X2 revoke time, clipped to diff, adds extra seconds. Example: diff
     * 7,200,000 gives 7200 s, capped to 3600; an X2 revoke of 600,000 gives 600 s; PPS 10 and
     * power 0.5 yield 18000 + 3000 = 21000.
     */
    public People createOfflineBonus(long diff) {
        long time;

        long secDiff = TimeUnit.MILLISECONDS.toSeconds(diff);

        if (secDiff > defaults.getOfflineMiningLimit()) {
            time = defaults.getOfflineMiningLimit();
        } else {
            time = secDiff;
        }

        long bonusX2TimeApplyable = 0;
        if (state.getPreviousX2Revoke() > 0) {
            bonusX2TimeApplyable = TimeUnit.MILLISECONDS.toSeconds(state.getPreviousX2Revoke() < diff ? state.getPreviousX2Revoke() : diff);
        }

        People bonusSum;
        if (state.isBonusX2Active()) {
            bonusSum = state.getPeoplePerSecond().multiply(time * defaults.getOfflinePower());
        } else {
            bonusSum = state.getPeoplePerSecond().multiply(time * defaults.getOfflinePower()).sum(state.getPeoplePerSecond().multiply(bonusX2TimeApplyable * defaults.getOfflinePower()));
        }

        return bonusSum;
    }

    /**
     * Starts the timed bonus and counts it as collected; updatePPStuff rolls the X7 appearance
     * delay again, and that later roll is the one kept.
     */
    public void takeBonusX7() {
        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToBonusX7Revoke(state.getBonusX7Time());
        updateTimeToNextX7Bonus();

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    public void takeBonusX3() {
        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToBonusX3Revoke(state.getBonusX3Time());
        updateTimeToNextX3Bonus();

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    public void takeBonusPro() {
        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToBonusProRevoke(state.getBonusProTime());
        updateTimeToNextProBonus();


        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    /**
     * The multiplier given here takes over from the stored one for every later X10 recompute until
     * it is replaced.
     */
    public void takeBonusX10(long revokeTime, double x10Multiplier) {
        this.x10Multiplier = x10Multiplier;

        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToBonusX10Revoke(revokeTime);

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    public void takeBonusX100(long revokeTime, double x100Multiplier) {
        this.x100Multiplier = x100Multiplier;

        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToBonusX100Revoke(revokeTime);

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    /**
     * Unlike the other take methods, this does not raise the collected-bonus count.
     */
    public void takeBonusX2() {
        state.setTimeToBonusX2Revoke(state.getBonusX2Time());

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    public void takeTimeToResetBug() {
        state.setTimeToResetBug(state.getBugActiveTime());

        updatePPStuff();
        Common.sendIntent("bug_status_changed");
    }

    /**
     * The revoke time is used as given; the multiplier applied is read from the entity manager's
     * list inside updatePPStuff.
     */
    public void takeHashBonusX2(long revokeTime, double power) {
        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToHashBonusX2Revoke(revokeTime);

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    public void takeHashBonusX4(long revokeTime, double power) {
        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToHashBonusX4Revoke(revokeTime);

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    public void takeHashBonusX8(long revokeTime, double power) {
        state.setBonusesCollectedTotal(state.getBonusesCollectedTotal() + 1);

        state.setTimeToHashBonusX8Revoke(revokeTime);

        updatePPStuff();
        Common.sendIntent("ui_bonus_active_changed");
    }

    /**
     * An empty string means no subscription. The early return skips both no-change cases: nothing
     * active and nothing given, or the same product as stored. Activating while a bug runs ends
     * the bug. The subscription hash bonus kind is added when turning on and removed when turning
     * off, then rates are rebuilt, the UI told and state saved.
     */
    public void setActivateSubscription(String iapThatWasActivated) {

        // No subscription or already set
        if ((!state.isActiveSubscriptionIap() && TextUtils.isEmpty(iapThatWasActivated)) ||
                Objects.equals(state.getActiveSubscriptionIap(), iapThatWasActivated)) {
            return;
        }

        state.setActiveSubscriptionIap(iapThatWasActivated);

        if (state.isBugActive() && !TextUtils.isEmpty(iapThatWasActivated)) {
            state.getBugProcessor().resetTimeToStart();
            Common.sendIntent("ui_bug_ended");
        }

        // Kept boxed: if the collection is a List, an unboxed int would pick remove by index
        // instead of remove by value.
        Integer kindOfBonusActivated = defaults.getSubscriptionTerminalBonusKind();

        if (!TextUtils.isEmpty(iapThatWasActivated) && !state.hasAvailableTerminalHashBonus(kindOfBonusActivated)) {
            state.addAvailableTerminalHashBonus(kindOfBonusActivated);
        } else if (TextUtils.isEmpty(iapThatWasActivated) && state.hasAvailableTerminalHashBonus(kindOfBonusActivated)) {
            state.getAvailableTerminalHashBonus().remove(kindOfBonusActivated);
        }

        updatePPStuff();

        Common.sendIntent("ui_subscription_changed");

        Manager.saveState();
    }

    /**
     * A timed artifact gets a revoke date of now plus its action time. A single-use artifact joins
     * bought, so updatePPStuff reapplies it on each rebuild; a multiusable one goes to waiting,
     * has its effect applied once here, and is never in bought.
     */
    private void boughtArtifact(Artifact artifact) {

        if (artifact.isActive()) {
            artifact.setRevokeDate(System.currentTimeMillis() + artifact.getActionTime());
        }

        if (!artifact.isMultiusable()) {
            state.addBoughtArtifact(artifact.getIdentifier(), artifact);
            state.removeAvailableArtifacts(artifact);
            state.deleteWaitingArtifacts(artifact);
        } else {
            state.removeAvailableArtifacts(artifact);
            state.addWaitingArtifacts(artifact);
            artifact.applyEffect();
        }

        processArtifactsAvailability();
        updatePPStuff();

        Common.sendIntent("ui_available_artifacts_changed");
        Common.sendIntent("ui_available_artifacts_terminal_changed", artifact.toBundle());


        Manager.saveStateIfNeeded(false);
    }

    /**
     * A failure is reported as onFail(null), carrying no exception.
     */
    public void buyForPeople(People price, Block<Void> callback) {
        if (canBuyForPeople(price)) {
            addPeople(new People(-price.getValue()));
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onFail(null);
            }
        }
    }

    /**
     * Stars are deducted and saved before callback runs. On a shortfall the star shop alert gets
     * the deficit; when that alert succeeds, the whole purchase is retried, and it shows the alert
     * again if stars are still short.
     */
    public void buyForStars(final int stars, final Block<Void> callback) {
        if (canBuyForStars(stars)) {
            addStars(-stars);
            Manager.saveState();
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            Manager.getAlertsManager().showStarShopAlertWithStarsNeeded(stars - state.getStars(), new Block<Void>() {
                @Override
                public void onSuccess(Void data) {
                    buyForStars(stars, callback);
                }

                @Override
                public void onFail(Exception error) {
                    Manager.getAlertsManager().showStarShopAlert();
                }
            });
        }
    }

    /**
     * A cancelled ad calls neither onSuccess nor onFail on callback.
     */
    public void buyForAds(final Block<Void> callback) {
        Manager.getAdsManager().showRewardedAd(new CancelableBlock<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (callback != null) {
                    callback.onSuccess(null);
                }

            }

            @Override
            public void onFail(Exception error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Uses <=, so spending the exact total is allowed.
     */
    public boolean canBuyForPeople(People price) {
        return price.getValue() <= state.getPeopleTotal().getValue();
    }

    public boolean canBuyForStars(int price) {
        return price <= state.getStars();
    }

    /**
     * The first pass only checks whether any waiting artifact is ready, so the iterator pass runs
     * only when needed. Both passes lock the waiting collection itself; other code must lock the
     * same object to be kept out. One intent is sent per moved artifact.
     */
    public void processArtifactsAvailability() {
        boolean toProcess = false;

        synchronized (state.getWaitingArtifacts()) {
            for (Artifact artifact : state.getWaitingArtifacts()) {
                if (artifact.isAvailable()) {
                    toProcess = true;
                    break;
                }
            }
        }

        if (!toProcess) {
            return;
        }

        synchronized (state.getWaitingArtifacts()) {
            Iterator<Artifact> artifactIterator = state.getWaitingArtifacts().iterator();
            while (artifactIterator.hasNext()) {
                Artifact artifact = artifactIterator.next();

                if (artifact.isAvailable()) {
                    state.addAvailableArtifacts(artifact);
                    artifactIterator.remove();


                    Common.sendIntent("ui_available_artifacts_changed");
                }
            }
        }
    }

    /**
     * Brings state up to date after time in the background. Timed bonuses other than X2 are
     * cleared and rates rebuilt first, then countdowns, bug, buildings and ads advance by the
     * offline time. The previous time is stored before resume() so the first tick does not count
     * the offline span again.
     */
    public void processBackgroundTimeForLastTick(long backgroundTime) {

        // Reset bonus revokes before offline time calculated
        state.setTimeToBonusX3Revoke(-1);
        state.setTimeToBonusX7Revoke(-1);
        state.setTimeToBonusProRevoke(-1);
        state.setTimeToHashBonusX2Revoke(-1);
        state.setTimeToHashBonusX4Revoke(-1);
        state.setTimeToHashBonusX8Revoke(-1);
        state.setTimeToBonusX10Revoke(-1);
        state.setTimeToBonusX100Revoke(-1);
        updatePPStuff();

        // The seconds value is cast to long before the multiply, so fractions are dropped: 12.7 s
        // becomes 12000 ms.
        long offlineTime = (long) Manager.getAntiCheatManager().getOfflineTime() * 1000;

        // request rate appearing
        state.setTimeToRateRequestAppearance(state.getTimeToRateRequestAppearance() - offlineTime);
        state.setTimeToReferalRequestAppearance(state.getTimeToReferalRequestAppearance() - offlineTime);

        Manager.getFortuneManager().offlineTick(offlineTime);

        state.setBonusX2Reload(state.getBonusX2Reload() - offlineTime);
        if (state.getBonusX2Reload() < 0) {
            Common.sendIntent("ui_bonus_active_changed");
        }

        state.setOfflineTimeToReset(state.getOfflineTimeToReset() - offlineTime);

        if (state.getOfflineTimeToReset() < 0) {
            Common.sendIntent("bug_status_changed");
        }

        if (offlineTime >= defaults.getOfflineTimeToReset() && !state.isBugActive()) {
            state.getBugProcessor().resetTimeToStart();
        } else {
            state.getBugProcessor().processTime(offlineTime);
        }

        // X2 and bug timers advance by offline time scaled by the tester multiplier, matching the
        // scaled dt used in ticks.
        state.setTimeToBonusX2Revoke(state.getTimeToBonusX2Revoke() - (long) (offlineTime * defaults.getTesterMultiplier()));
        state.setTimeToResetBug(state.getTimeToResetBug() - (long) (offlineTime * defaults.getTesterMultiplier()));

        for (Building b : state.getBuildings()) {
            b.tick(offlineTime);
        }

        Manager.getAdsManager().tickTimeToAd(offlineTime);

        state.setPreviousBirthTime(Manager.getAntiCheatManager().getAppTimer().getActualTime());

        resume();
    }

    /**
     * Counts every building with an id up to the max start id, then counts on to the first unbuilt
     * one and stops; if the building before that is the last start building and also unbuilt, it
     * is not counted. The result is raised to getMaxBuiltIndex, capped at the list size. Example:
     * ids 1 to 6, max start id 3, levels 1,1,0,0,0,0 give 3.
     */
    public int getNextAvailableBuildingIndex() {
        int count = 0;

        for (int i = 0; i < state.getBuildings().size(); ++i) {
            Building b = state.getBuildings().get(i);

            if (b.getIdentifier() <= defaults.getBuildingMaxStartId()) {
                ++count;
            } else {
                ++count;
                if (b.getLevel() == 0) {
                    if (i > 0) {
                        b = state.getBuildings().get(i - 1);
                        if (b.getIdentifier() == defaults.getBuildingMaxStartId() && b.getLevel() == 0) {
                            --count;
                            break;
                        }
                    }
                    break;
                }
            }
        }

        int max = getMaxBuiltIndex();
        if (count < max) {
            if (max > state.buildings.size()) {
                max = state.buildings.size();
            }
            count = max;
        }

        return count;
    }

    /**
     * Returns the index of the highest built building plus 2, or plus 1 when it is last, so one
     * more building beyond it counts; 0 if none is built. Example: levels 1,1,0,0,0,0 give index
     * 1, so 3.
     */
    private int getMaxBuiltIndex() {
        int last = state.getBuildings().size();

        for (int i = last - 1; i >= 0; --i) {
            Building b = state.getBuildings().get(i);
            if (b.getLevel() > 0) {
                if (i != state.getBuildings().size() - 1) {
                    ++i;
                }
                ++i;
                return i;
            }
        }

        return 0;
    }

    /**
     * The index is the next available count minus one, floored at 0; an empty list gives false.
     * The price test is strict, unlike canBuyForPeople.
     */
    public boolean isReadyNextBuilding() {
        int index = getNextAvailableBuildingIndex();
        --index;

        if (index < 0) {
            index = 0;
        }

        if (state.getBuildings().isEmpty()) {
            return false;
        }

        return state.getBuildings().get(index).getUpgradePrice().getValue() < state.getPeopleTotal().getValue();
    }

    public boolean isReadyLastBuilding() {
        return state.getLastAvailableBuilding().getUpgradePrice().getValue() < state.getPeopleTotal().getValue();
    }

    /**
     * A zero price goes through buyForPeople, so it succeeds whenever the total is not negative,
     * and subtracting 0 leaves the total as it was.
     */
    public void freeUpgradeForBuilding(final Building building, final int levels, final Block<Void> callback) {
        buyForPeople(new People(0), new Block<Void>() {
            @Override
            public void onSuccess(Void data) {
                finishUpgradeForBuilding(building, levels);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(Exception error) {
                if (callback != null) {
                    callback.onFail(null);
                }
            }
        });
    }

    public void buyUpgradeForBuilding(final Building building, final int levels, final Block<Void> callback) {
        buyForPeople(building.getUpgradePrice(levels), new Block<Void>() {
            @Override
            public void onSuccess(Void data) {
                finishUpgradeForBuilding(building, levels);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(Exception error) {
                if (callback != null) {
                    callback.onFail(null);
                }
            }
        });
    }

    /**
     * No callback: a star shortfall is handled by the star shop alert inside buyForStars.
     */
    public void buyUpgradeForBuildingByStars(final Building building, final int stars, final int levels) {
        buyForStars(stars, new Block<Void>() {
            @Override
            public void onSuccess(Void data) {
                finishUpgradeForBuilding(building, levels);
            }

            @Override
            public void onFail(Exception error) {

            }
        });
    }

    public void buyUpgradeForBuildingByAds(final Building building, final int levels, final Block<Void> callback) {
        buyForAds(new Block<Void>() {
            @Override
            public void onSuccess(Void data) {
                finishUpgradeForBuilding(building, levels);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(Exception error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Ids are one-based: the building with id n is read at index n - 1. This only starts the
     * upgrade; rates are not rebuilt here.
     */
    public void upgradeBuildingWithId(int buildingId, int levelsAmount) {
        Building b = state.getBuildings().get(buildingId - 1);
        startUpgradeBuilding(b, levelsAmount);
    }

    public void buyBordelloUpgradeForBuilding(final Building b, int levelsAmount) {
        finishUpgradeForBuilding(b, levelsAmount);
    }

    private void startUpgradeBuilding(final Building b, int levelsAmount) {
        b.startUpgrade(levelsAmount);
    }

    public boolean isPaused() {
        return handlerTimer == null;
    }

    /**
     * Calling it while running does nothing. Each resume makes a new Handler and a new HandlerTick
     * bound to it, and the first tick waits one task time.
     */
    public void resume() {
        if (handlerTimer != null) {
            return;
        }

        long defDelay = defaults.getTaskTime();

        handlerTimer = new Handler(Looper.getMainLooper());
        handlerTimer.postDelayed(new HandlerTick(handlerTimer), defDelay);
    }

    /**
     * Clearing the handler stops the loop: a HandlerTick already posted still runs once but
     * returns because its handler no longer matches.
     */
    public void pause() {
        if (handlerTimer == null) {
            return;
        }

        handlerTimer = null;
        Manager.saveState();
    }

    /**
     * Cancels the runnable queued by onMoveToBackground, if the return comes before the minimal
     * offline time.
     */
    public void onMoveFromBackground() {
        appDestroyer.removeCallbacksAndMessages(null);
    }

    /**
     * The runnable fires only if the app stays in the background for the minimal offline time.
     */
    public void onMoveToBackground(Runnable runnable) {
        appDestroyer.postDelayed(runnable, Manager.getGameDefaults().getMinimalOfflineTime());
        Manager.saveState();
    }

    public void updatePlayerWithData(JSONObject data, final Block<Void> callback) {
        Manager.getMetaManager().requestPlayerLeague(new Block<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(Exception error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * setActivateSubscription receives the product string the shop check reports, with empty
     * meaning none.
     */
    public void updateSubscription() {
        Manager.getShopManager().checkForSubscription(this::setActivateSubscription);
    }


    public void setTutorialShowed() {
        this.state.setTutorialdShowed();
    }

    public void setPrivacyShowed() {
        this.state.setPrivacyShowed();
    }

    public boolean isTutorialShowed() {
        return state.isTutorialShowed();
    }

    public boolean isPrivacyShowed() {
        return state.isPrivacyShowed();
    }

    public void setReferralSystemEnabled() {
        state.setReferralSystemEnabled();
    }

    public boolean isReferralSystemEnabled() {
        return state.isReferralSystemEnabled();
    }

    /**
     * Both conditions are needed: offline time in ms above the minimum, and PPS at least the
     * minimal offline PPS.
     */
    public boolean isShowOfflineScreenOnStart() {
        long offlineTime = (long) (Manager.getAntiCheatManager().getOfflineTime()) * 1000;
        return offlineTime > defaults.getMinimalOfflineTime() && state.getPeoplePerSecond().getValue() >= defaults.getMinimalOfflinePps();
    }

    public long getOfflineTime() {
        return (long) Manager.getAntiCheatManager().getOfflineTime() * 1000;
    }

    /**
     * Picks the building at the last available building's id minus one, or at 4 if that lookup
     * throws, stepping back once when that is one past the end. Value = upgrade price * (pack
     * price / special stars price) * pack multiplier. Example: price 1000, pack price 50, special
     * stars 10, multiplier 2 give 10000.
     */
    public People getValueForSoftPack(int identifier) {
        People result = new People(0);

        int buildingsCount = state.getBuildings().size();
        if (buildingsCount == 0) {
            return result;
        }


        int id = 4;
        try {
            id = state.getLastAvailableBuilding().getIdentifier() - 1;
        } catch (NullPointerException e) {
        }
        if (id >= buildingsCount) {
            id--;
        }
        Building building = state.getBuildings().get(id);
        result = building.getUpgradePrice();
        result = result.multiply(Manager.getEntityManager().softPacksWithId(identifier).getPrice() / building.getSpecialStarsPrice());
        result = result.multiply(Manager.getEntityManager().softPacksWithId(identifier).getMultiplier());

        return result;
    }

    /**
     * Divides by 1000 until the value is at most 1000, then picks a format by integer digits.
     * Example: 25,000 becomes 25, giving "00.00000"; 999,999 gives "000.0000"; exactly 1,000,000
     * stops at 1000 and gives "###.####".
     */
    public String lengthInChars(double value) {
        String result = "0";

        if (value >= 1000) {
            do {
                value = value / 1000;
                if (value <= 1000) {
                    break;
                }
            } while (true);
        }

        if (value < 1) {
            result = "0.000000";
        } else if (value >= 1 && value < 10) {
            result = "0.000000";
        } else if (value >= 10 && value < 100) {
            result = "00.00000";
        } else if (value >= 100 && value < 1000) {
            result = "000.0000";
        } else {
            return "###.####";
        }

        return result;
    }

    /**
     * Each loop is bound to the handler it was made for, so a quick pause and resume leaves the
     * old loop to stop and only the new one running.
     */
    private class HandlerTick implements Runnable {

        private Handler handler;

        private HandlerTick(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handlerTimer != handler) {
                return;
            }

            tick();


            // Reposts after tick() returns, so the spacing between ticks is the task time plus the
            // time the tick took.
            handlerTimer.postDelayed(this, defaults.getTaskTime());
        }
    }
}
