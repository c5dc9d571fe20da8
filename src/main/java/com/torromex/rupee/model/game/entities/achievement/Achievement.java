/*
 * Models a repeatable achievement whose threshold and people reward grow geometrically with its
 * level. Configuration rows become base-class prototypes via entityFromDictionary. copy turns a
 * prototype into the concrete subclass chosen by the caption prefix and recomputes derived values.
 * Saved progress holds only identifier and level: toDictionary writes them and newFromDictionary
 * rebuilds the achievement from the matching prototype. On earning, gotAchievement reports to
 * Manager, raises the level and recalculates, while checkGooglePlayAchievement unlocks the
 * matching Play Games achievement.
 */
package com.torromex.rupee.model.game.entities.achievement;

import android.content.Context;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.FastEntityInterface;
import com.google.android.gms.games.Games;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements FastEntityInterface<Achievement> {

    /**
     * Shared default-locale formatter; the static block swaps its grouping separator for a space.
     */
    private static DecimalFormat decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    private static final String CDR_IDENTIFIER = "identifier";
    private static final String CDR_LEVEL = "level";

    protected String captionInternal;
    protected int identifier;
    protected int level;
    /**
     * Derived by updateValues and overwritten on every recompute.
     */
    protected double neededCount;
    protected double lastCount;
    /**
     * Level-0 configuration values that updateValues scales once per level.
     */
    private double baseEventCount;
    private double eventCountMultiplier;
    private boolean isPrototype;
    private boolean isHidden;
    private int maxIconLevel;
    private String gcid;
    private People basePeopleAward;
    /**
     * Award for the current level, derived by updateValues from basePeopleAward and
     * awardMultiplier.
     */
    private People peopleAward;
    private double awardMultiplier;
    /**
     * Play Games achievement id; a null or empty value skips the unlock in
     * checkGooglePlayAchievement.
     */
    private String idInConsole;

    static {
        DecimalFormatSymbols customSymbols = decimalFormater.getDecimalFormatSymbols();
        customSymbols.setGroupingSeparator(' ');
        decimalFormater.setDecimalFormatSymbols(customSymbols);
    }

    public People getPeopleAward() {
        return peopleAward;
    }

    /**
     * The first matching prefix wins, so a new prefix that begins with an existing one must be
     * tested before it. Unknown names return null, which makes copy and newFromDictionary return
     * null.
     */
    public static Achievement getByCaptionInternal(String captionInternal) {
        if(captionInternal.startsWith("ACHIEVEMENT_TOTAL_PEOPLE")) {
                return new Achievements.AchievementTotalPeople();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_PEOPLE_PER_SECOND")) {
            return new Achievements.AchievementPeoplePerSecond();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_PEOPLE_PER_CLICK")) {
            return new Achievements.AchievementPeoplePerClick();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDINGS_TOTAL")) {
            return new Achievements.AchievementTotalBuildings();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDINGS_BY_KIND_")) {
            return new Achievements.AchievementTotalBuildingsOfKind();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_TIME_TOTAL")) {
            return new Achievements.AchievementTotalOnlineTime();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_ARTIFACTS_TOTAL")) {
            return new Achievements.AchievementTotalArtifactCount();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_PPC_TOTAL")) {
            return new Achievements.AchievementTotalPeopleByClick();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_HOSPITAL")) {
            return new Achievements.AchievementBuildingHospital();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_POLICE")) {
            return new Achievements.AchievementBuildingPolice();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_SPACEPORT")) {
            return new Achievements.AchievementBuildingSpaceport();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_THEATER")) {
            return new Achievements.AchievementBuildingTheater();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_SPACE_CENTER")) {
            return new Achievements.AchievementBuildingSpaceCenter();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_SPACE_G")) {
            return new Achievements.AchievementBuildingSpaceG();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_100")) {
            return new Achievements.AchievementBuilding100();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_500")) {
            return new Achievements.AchievementBuilding500();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_1500")) {
            return new Achievements.AchievementBuilding1500();
        }
        else if(captionInternal.startsWith("ACHIEVEMENT_BUILDING_25000")) {
            return new Achievements.AchievementBuilding25000();
        }
        else {
            return null;
        }
    }

    /**
     * Restores saved progress: looks up the prototype by id, copies it into its concrete subclass
     * and applies the saved level; an unknown id or unrecognised caption gives null.
     */
    public static Achievement newFromDictionary(JSONObject obj) {
        int identifier = obj.optInt(CDR_IDENTIFIER);
        Achievement prototype = Manager.getEntityManager().achievementWithId(identifier);

        if(prototype != null) {
            Achievement result = prototype.copy();

            if(result == null) return null;

            // A missing level reads as 0; updateValues must run again because copy computed values
            // for the prototype's level.
            result.level = obj.optInt(CDR_LEVEL);
            result.updateValues();

            return result;
        } else {
            return null;
        }
    }

    /**
     * Writes only the two fields newFromDictionary reads back; everything else comes from the
     * prototype on load.
     */
    public JSONObject toDictionary ()
    {
        JSONObject result = new JSONObject();

        try {

            result.put(CDR_IDENTIFIER, identifier);
            result.put(CDR_LEVEL, level);

        } catch (JSONException e) {
            // A JSONException is only printed, so the object may come back without one or both
            // keys.
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Always creates a plain Achievement rather than a subclass, flagged as a prototype; derived
     * values stay unset until a copy calls updateValues.
     */
    @Override
    public Achievement entityFromDictionary(JSONObject obj) {
        Achievement result = new Achievement();

        result.captionInternal = obj.optString("name");
        result.identifier = obj.optInt("achievement_id");
        result.baseEventCount = obj.optDouble("base_count");
        result.eventCountMultiplier = obj.optDouble("multiplier");
        result.maxIconLevel = obj.optInt("icon_max");
        result.gcid = obj.optString("gcid");
        // Only the value 1 marks the achievement hidden.
        result.isHidden = obj.optInt("hidden") == 1;
        result.basePeopleAward = new People ( obj.optDouble("award") );
        result.awardMultiplier = obj.optDouble("award_multiplier");
        result.idInConsole = obj.optString("play_services_id");

        result.isPrototype = true;

        return result;
    }

    /**
     * Example: base count 10, multiplier 2 and level 3 give 10·2·2·2 = 80, and the award is
     * multiplied by awardMultiplier three times in the same way.
     */
    public void updateValues() {
        double needCount = baseEventCount;
        People realPeopleAward = new People( basePeopleAward );

        // At level 0 the loop does not run and the base values are used unchanged.
        for(int i = 0; i < level; i++) {
            needCount = needCount * eventCountMultiplier;
            realPeopleAward.setValue( realPeopleAward.getValue() * awardMultiplier );
        }

        // For visible per-kind building achievements above level 0, one multiplier step is
        // replaced by a factor of 25: the 80 above becomes 80·25/2 = 1000, that is 10·2·2·25.
        if((this instanceof Achievements.AchievementTotalBuildingsOfKind) && !isHidden){
            if(level > 0) {
                needCount = needCount * (25 / eventCountMultiplier);
            }
        }
        // People-counting achievements are further scaled by the game's satoshi multiplier;
        // building and time achievements are not.
        if(this instanceof Achievements.AchievementPeoplePerClick
                || this instanceof Achievements.AchievementPeoplePerSecond
                || this instanceof Achievements.AchievementTotalPeople
                || this instanceof Achievements.AchievementTotalPeopleByClick
                ) {
            needCount = needCount * Manager.getGameDefaults().getSatoshiMultiplier();
        }

        neededCount = needCount;
        peopleAward = realPeopleAward;
    }

    /**
     * The concrete class comes from the caption, not from this object's class, so a base-class
     * prototype becomes its subclass; isPrototype stays false on the result.
     */
    public Achievement copy() {
        Achievement result = Achievement.getByCaptionInternal(captionInternal);

        if(result == null) return null;

        result.identifier = identifier;
        result.captionInternal = captionInternal;
        result.level = level;
        result.baseEventCount = baseEventCount;
        result.eventCountMultiplier = eventCountMultiplier;
        result.maxIconLevel = maxIconLevel;
        result.gcid = gcid;
        result.isHidden = isHidden;
        result.basePeopleAward = basePeopleAward;
        result.awardMultiplier = awardMultiplier;
        result.idInConsole = idInConsole;

        // Needed because only base fields are copied, not neededCount or peopleAward.
        result.updateValues();

        return result;
    }

    /**
     * Manager is notified before the level rises, so it sees the achievement at the level just
     * reached.
     */
    protected void gotAchievement() {
        Manager.gotAchievement(this);
        level = level + 1;
        updateValues();
    }

    protected void checkGooglePlayAchievement(double event) {
        if(idInConsole != null && !idInConsole.isEmpty()) {
            if(ClickerCoreApplication.getGameHelper() != null && ClickerCoreApplication.getGameHelper().isSignedIn()) {
                // Compared against baseEventCount, the level-0 threshold, not neededCount, so the
                // Play Games unlock happens at the first tier.
                if(event >= baseEventCount) {
                    // A NullPointerException from the unlock call is caught and logged rather than
                    // propagated.
                    try {
                        Games.Achievements.unlock(ClickerCoreApplication.getGameHelper().getApiClient(), getIdInConsole());
                    } catch (NullPointerException e) {
                        Log.e(getClass().getSimpleName(), "error: " + e.getLocalizedMessage());
                    }
                }
            }

        }
    }

    /**
     * Does nothing in this class.
     */
    public void tick() {

    }

    public String getCaptionInternal() {
        return captionInternal;
    }
    public double getNeededCount() {
        return neededCount;
    }
    public double getEventCountMultiplier(){return eventCountMultiplier;}
    @Override
    public int getIdentifier(){return identifier;}
    @Override
    public void setIdentifier(final int identifier) { this.identifier = identifier; }
    public int getLevel() {
        return level;
    }
    @Override
    public boolean isPrototype() {
        return isPrototype;
    }
    public boolean isHidden() {return isHidden; }
    public String getGcid() {
        return gcid;
    }
    /**
     * Looks up a string resource named after the lowercased caption and falls back to that
     * lowercased name when none exists.
     */
    public String getCaption(final Context context) {
        final String achievementString = captionInternal.toLowerCase(Locale.ENGLISH);
        final int achievementId = context.getResources().getIdentifier(achievementString, "string", context.getPackageName());

        if (achievementId == 0)
            return achievementString;

        return context.getResources().getString(achievementId);
    }
    public String getDescription(final Context context) {
        final String achievementDescriptionString = String.format("%s_desc", captionInternal.toLowerCase(Locale.ENGLISH));

        // parsed supplies the magnitude multiplier, which is shown in brackets before the
        // formatted count when it is nonzero.
        final Common.PeopleStructure parsed = Common.parsePeople(neededCount, false);
        final People neededPeople = new People(neededCount);

        String neededCountCoolString = Common.coolPeopleStringWithFormat(neededPeople, "0.######");

        if (parsed.getMultiplier() != 0)
            neededCountCoolString = String.format(Locale.getDefault(), "[%d] %s", parsed.getMultiplier(), neededCountCoolString);

        // The resource is a format string that receives the formatted count; a missing
        // "<caption>_desc" resource returns the key itself.
        final int achievementDescriptionId = context.getResources().getIdentifier(achievementDescriptionString, "string", context.getPackageName());

        if (achievementDescriptionId == 0)
            return achievementDescriptionString;

        return context.getResources().getString(achievementDescriptionId, neededCountCoolString);
    }
    /**
     * Returns the same generic drawable for every achievement; context is not used.
     */
    public int getAchievementIconId(final Context context) {
        return R.drawable.achievement_all;
    }
    public String getIdInConsole() {
        return idInConsole;
    }
    public void setIdInConsole(final String idInConsole) {
        this.idInConsole = idInConsole;
    }
}
