/*
 * Describes one fortune wheel segment: its odds, wheel position and reward, all read from JSON,
 * and applies that reward to the shared game state through Manager. entityFromDictionary builds a
 * prototype from configuration, and copy makes a working instance whose probability starts again
 * at the base value. decreaseProbability then scales the odds down on each respin. applyEffect
 * dispatches on the kind resolved from the "name" field. The Building kind picks its target
 * through outcomeBuilding, which reads the current building list on every call.
 */
package com.torromex.rupee.model.game.entities;

import android.content.Context;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.shop.ShopSale;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * FortuneWheelOutcome
 *
 */
public class FortuneOutcome {
    private static final String LOG_TAG = "FortuneOutcome";

    /**
     * Configuration names matched exactly in entityFromDictionary; any other name yields
     * OutcomeKind.None, whose effect only logs.
     */
    private static final String FORTUNE_NOTHING            = "R_OUTCOME_NOTHING";
    private static final String FORTUNE_BUILDINGS          = "FW_OUTCOME_BUILDING";
    private static final String FORTUNE_BIG_MONEY          = "FW_OUTCOME_GIVE_PEOPLE_BIG";
    private static final String FORTUNE_BIG_BOOST          = "FW_OUTCOME_ACCELERATE_BIG";
    private static final String FORTUNE_SMALL_BOOST        = "FW_OUTCOME_ACCELERATE_SMALL";
    private static final String FORTUNE_HARD_BONUS         = "FW_OUTCOME_GIVE_STAR";
    private static final String FORTUNE_SMALL_MONEY        = "FW_OUTCOME_GIVE_PEOPLE_SMALL";
    private static final String FORTUNE_SALE               = "FW_OUTCOME_DOUBLE_IAP";

    /**
     * Each kind carries a fixed integer from 0 to 8 exposed through getValue; None (0) marks an
     * unrecognised name.
     */
    public enum OutcomeKind {

        None(0),
        Nothing(1),
        Sale(2),
        SmallMoney(3),
        BigMoney(4),
        Stars(5),
        SmallBoost(6),
        BigBoost(7),
        Building(8);

        private final int value;
        OutcomeKind(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    private int identifier;
    private int icon;

    /**
     * Current weight, starting at baseProbability and shrunk multiplicatively by
     * decreaseProbability.
     */
    private double probability;
    private double baseProbability;
    /**
     * Factor applied per respin; it is 1 when the configuration omits it, which leaves probability
     * unchanged.
     */
    private double respinProbabilityMultiplier;
    private String captionInternal;
    private double power;
    private double duration;
    private double width;
    private float angle;
    private OutcomeKind kind;
    private boolean isPrototype;

    /**
     * Read from the optional "info" object; count is passed as the upgrade amount for a Building
     * outcome, and idOffset shifts the target id away from the last levelled building.
     */
    private int count;
    private int idOffset;
    /**
     * Last target id computed by outcomeBuilding; it is written on each call but never returned
     * directly, since getOutcomeBuildingId recomputes.
     */
    private int outcomeBuildingId;

    /**
     * Missing numeric keys fall back to org.json defaults: 0 for optInt and NaN for optDouble.
     */
    public static FortuneOutcome entityFromDictionary(JSONObject obj) {
        FortuneOutcome outcome = new FortuneOutcome();

        outcome.identifier = obj.optInt("outcome_id");
        outcome.captionInternal = obj.optString("name");
        outcome.baseProbability = obj.optDouble("base_p");
        if (obj.has("respin_p_mp")) {
            outcome.respinProbabilityMultiplier = obj.optDouble("respin_p_mp");
        } else {
            outcome.respinProbabilityMultiplier = 1;
        }
        outcome.angle = (float)obj.optDouble("angle");
        outcome.width = obj.optDouble("width");
        outcome.power = obj.optDouble("power");
        outcome.duration = obj.optDouble("duration");
        // A freshly parsed prototype starts at its base weight; only later respins lower it.
        outcome.probability = outcome.baseProbability;
        outcome.isPrototype = true;

        // Without "info", count and idOffset both stay 0.
        JSONObject prototypeInfo = obj.optJSONObject("info");
        if(prototypeInfo != null){
            outcome.count = prototypeInfo.optInt("count");
            outcome.idOffset = prototypeInfo.optInt("id_offset");
        }

        // Matching is exact and case-sensitive, so a misspelled name ends up as None rather than
        // failing.
        switch (outcome.captionInternal) {
            case FORTUNE_NOTHING:
                outcome.kind = OutcomeKind.Nothing;
                break;
            case FORTUNE_BUILDINGS:
                outcome.kind = OutcomeKind.Building;
                break;
            case FORTUNE_BIG_MONEY:
                outcome.kind = OutcomeKind.BigMoney;
                break;
            case FORTUNE_BIG_BOOST:
                outcome.kind = OutcomeKind.BigBoost;
                break;
            case FORTUNE_SMALL_BOOST:
                outcome.kind = OutcomeKind.SmallBoost;
                break;
            case FORTUNE_HARD_BONUS:
                outcome.kind = OutcomeKind.Stars;
                break;
            case FORTUNE_SMALL_MONEY:
                outcome.kind = OutcomeKind.SmallMoney;
                break;
            case FORTUNE_SALE:
                outcome.kind = OutcomeKind.Sale;
                break;
            default:
                outcome.kind = OutcomeKind.None;
        }

        return outcome;
    }

    /**
     * Compounds per respin: base 0.2 with multiplier 0.5 gives 0.1 after one respin and 0.05 after
     * two; copy restores the base value.
     */
    public void decreaseProbability() {
        probability = probability * respinProbabilityMultiplier;
    }

    /**
     * Reads and writes global game state via Manager, so each call grants the reward again;
     * callers decide when it runs.
     */
    public void applyEffect() {
        switch (kind) {

            // The sale starts now, and its end adds getFortuneVideoSaleTime to epoch milliseconds,
            // so that value is taken as milliseconds; power becomes the sale's power.
            case Sale:
                ShopSale sale = new ShopSale();

                sale.setStartDate(new Date());
                sale.setEndDate(new Date(sale.getStartDate().getTime() +
                        Manager.getGameDefaults().getFortuneVideoSaleTime()));
                sale.setPower(power);
                Manager.getShopManager().setSale(sale);

                // The broadcast lets listeners refresh displayed prices after the shop sale
                // changes.
                Common.sendIntent("prices_updated");

                Log.d(LOG_TAG, "Sale!");
                break;

            // Grants power seconds of passive income: with 5 people per second and power 60, 300
            // people are added to the total.
            case SmallMoney: {
                People change = Manager.getGameState().getPeoplePerSecond().multiply(power);
                People smallMoneyPeople = Manager.getGameState().getPeopleTotal().sum(change);
                Manager.getGameState().setPeopleTotal(smallMoneyPeople);
                Log.d(LOG_TAG, "Add small money");
            }
            break;

            // Same arithmetic as SmallMoney; the two differ only through the configured power.
            case BigMoney: {
                People change = Manager.getGameState().getPeoplePerSecond().multiply(power);
                People bigMoneyPeople = Manager.getGameState().getPeopleTotal().sum(change);
                Manager.getGameState().setPeopleTotal(bigMoneyPeople);
                Log.d(LOG_TAG, "Add big money");
            }
            break;

            case Stars:
                // Fractional power is truncated, so 2.9 gives 2 stars.
                Manager.getGameState().addStars((int)power);
                Log.d(LOG_TAG, "Hard bonus!");
                break;

            case SmallBoost:
                // Duration is configured in seconds; the long cast drops fractions before
                // conversion, so 30.7 becomes 30000 ms.
                Manager.getGameManager().takeBonusX10(TimeUnit.SECONDS.toMillis((long)getDuration()), getPower());
                Log.d(LOG_TAG, "Add small boost");
                break;

            case BigBoost:
                Manager.getGameManager().takeBonusX100(TimeUnit.SECONDS.toMillis((long)getDuration()), getPower());
                Log.d(LOG_TAG, "Add big boost");
                break;

            case Building:
                // The target is resolved when the reward is applied, so it follows whatever
                // buildings the player has levelled by then.
                Manager.getGameManager().upgradeBuildingWithId(outcomeBuilding().getIdentifier(), count);
                Log.d(LOG_TAG, "Add building");
                break;

            default:
                Log.d(LOG_TAG, "Make nothing");
                break;
        }
    }

    /**
     * Probability is reset to baseProbability rather than copied, so each copy starts with full
     * odds; isPrototype stays false on the copy.
     */
    public FortuneOutcome copy() {
        FortuneOutcome result = new FortuneOutcome();

        result.identifier         = identifier;
        result.captionInternal    = captionInternal;
        result.baseProbability     = baseProbability;
        result.respinProbabilityMultiplier       = respinProbabilityMultiplier;
        result.power        = power;
        result.duration   = duration;
        result.probability        = baseProbability;
        result.kind               = kind;
        result.width              = width;
        result.angle              = angle;
        result.icon               = icon;
        result.count              = count;
        result.idOffset           = idOffset;

        return result;
    }

    public int getIdentifier() {
        return identifier;
    }

    /**
     * Resolves a drawable named after the lowercased caption at call time; Android returns 0 when
     * no such drawable exists.
     */
    public int getIcon() {
        Context context = ClickerCoreApplication.getContext();
        return context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
    }

    public OutcomeKind getKind() {
        return kind;
    }

    public float getAngle() {
        return angle;
    }

    public double getProbability() {
        return probability;
    }


    public String getCaptionInternal() {
        return captionInternal;
    }

    public double getPower() {
        return power;
    }

    public double getDuration() {
        return duration;
    }

    public boolean isPrototype() {
        return isPrototype;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Chooses the building a Building outcome upgrades, looking only at buildings of kind
     * ENUM_BUILDING_KIND_SIMPLE.
     */
    private Building outcomeBuilding() {
        Building lastBuilding = null;
        Building lastLeveled = null;
        Building firstActive = null;
        Building firstMarketUpgrade = null;

        List<Building> buildings = Manager.getGameState().getBuildings();
        // Walks from the end of the list, so firstMarketUpgrade ends up as the last simple
        // building and lastLeveled as the last simple one with a nonzero level.
        for(int i = buildings.size() - 1; i >= 0; i--) {
            lastBuilding = buildings.get(i);

            if(lastBuilding.getKind() == Building.ENUM_BUILDING_KIND_SIMPLE && firstMarketUpgrade == null) firstMarketUpgrade = lastBuilding;

            if(lastBuilding.getLevel() != 0 && lastBuilding.getKind() == Building.ENUM_BUILDING_KIND_SIMPLE) {
                lastLeveled = lastBuilding;
                break;
            }
        }

        // Forward scan for the earliest simple building, which serves as the lower bound and the
        // fallback target.
        for(Building b : buildings) {
            if(b.getKind() == Building.ENUM_BUILDING_KIND_SIMPLE) {
                firstActive = b;
                break;
            }
        }

        if(lastLeveled == null || firstActive == null || firstMarketUpgrade == null) {
            Log.e(LOG_TAG, "Why there's null?");
        }

        // With nothing levelled yet, the earliest simple building is chosen and idOffset is
        // ignored.
        if(lastLeveled == null) {
            return firstActive;
        } else {
            // clamp the offset target into the range of kind-0 buildings
            outcomeBuildingId = lastLeveled.getIdentifier() + idOffset;
            // Bounds are identifiers, not list positions. Example: last levelled id 5 with
            // idOffset 2 gives 7, and if the last simple building has id 6 the target becomes 6.
            // With idOffset -10 and earliest id 1 the target becomes 1.
            if(outcomeBuildingId > firstMarketUpgrade.getIdentifier()) {
                outcomeBuildingId = firstMarketUpgrade.getIdentifier();
            } else if(outcomeBuildingId < firstActive.getIdentifier()) {
                outcomeBuildingId = firstActive.getIdentifier();
            }

            // The final id is looked up through the entity manager rather than taken from the
            // scanned list.
            return Manager.getEntityManager().buildingWithId(outcomeBuildingId);
        }
    }

    /**
     * Recomputes the target from current state on every call, updating outcomeBuildingId as a side
     * effect.
     */
    public int getOutcomeBuildingId() {
        return outcomeBuilding().getIdentifier();
    }
}
