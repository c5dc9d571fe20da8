/*
 * Defines a purchasable artifact and how it moves between game data, saves and the UI.
 * entityFromDictionary builds a base-class prototype from a definition record, and copy turns a
 * prototype into the Artifacts subclass chosen by caption prefix through getByCaptionInternal. A
 * save holds only the identifier and revoke date: newFromDictionary looks the prototype up by
 * identifier, copies it and restores the date, and toDictionary writes those two keys back.
 * isAvailable checks purchase prerequisites against completed achievements and bought artifacts,
 * and the caption also names the title and description string resources.
 */
package com.torromex.rupee.model.game.entities.artifacts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.FastEntityInterface;
import com.torromex.rupee.model.game.entities.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class Artifact implements FastEntityInterface<Artifact> {

	public static final String INTENT_KEY = Artifact.class.getName();

	/**
	 * Key that selects the subclass in getByCaptionInternal and the resource names in getNameId
	 * and getDescId.
	 */
	protected String captionInternal;
	protected double power;

	protected boolean isMultiusable = false;

	private boolean isPrototype;

	private int identifier;

	private int level = 0;
	private boolean isActive;
	private People peoplePrice;
	private int starsPrice;
	private long actionTime;

	/**
	 * Pairs of achievement identifier and minimum level, all of which isAvailable requires.
	 */
	private List<Pair<Integer, Integer>> requiredAchievementsDics = new ArrayList<>();
	private List<Integer> requiredArtifactsIds = new ArrayList<>();

	/**
	 * Held in milliseconds; saves store it as seconds.
	 */
	private long revokeDate;
	private static final String CDR_REVOKE_DATE = "revoke_date";
	private static final String CDR_IDENTIFIER = "identifier";
	private boolean isAvailable;
	private String needsText;

	public static Artifact getByCaptionInternal(String captionInternal) {

		// Order matters where one prefix begins another: ARTIFACT_PPS_BY_BUILDINGS_COUNT must be
		// tested before ARTIFACT_PPS_BY_BUILDING, or count-based captions would get the
		// per-building subclass.
		if (captionInternal.startsWith("ARTIFACT_PPS_SIMPLE")) {
			return new Artifacts.ArtifactSimplePPS();
		} else if (captionInternal.startsWith("ARTIFACT_PPS_BY_BUILDINGS_COUNT")) {
			return new Artifacts.ArtifactTotalBuildingCountPPS();
		} else if (captionInternal.startsWith("ARTIFACT_PPS_BY_BUILDING")) {
			return new Artifacts.ArtifactBuildingPPS();
		} else if (captionInternal.startsWith("ARTIFACT_PPS_BY_ARTIFACTS_COUNT")) {
			return new Artifacts.ArtifactTotalArtifactCountPPS();
		} else if (captionInternal.startsWith("ARTIFACT_BG_PPS_BY_TOTAL_PPS")) {
			return new Artifacts.ArtifactBackgroundPPS();
		} else if (captionInternal.startsWith("ARTIFACT_BONUS_PROBABILITY")) {
			return new Artifacts.ArtifactBonusProbability();
		} else if (captionInternal.startsWith("ARTIFACT_PPC_SIMPLE")) {
			return new Artifacts.ArtifactSimplePPC();
		} else if (captionInternal.startsWith("ARTIFACT_PPC_BY_PPS")) {
			return new Artifacts.ArtifactPPCByPPS();
		} else if (captionInternal.startsWith("ARTIFACT_BONUS_X3")) {
			return new Artifacts.ArtifactX3Multiplier();
		} else if (captionInternal.startsWith("ARTIFACT_BONUS_X7")) {
			return new Artifacts.ArtifactX7Multiplier();
		} else if (captionInternal.startsWith("ARTIFACT_BONUS_ALL")) {
			return new Artifacts.ArtifactBonusMultiplier();
		} else if (captionInternal.startsWith("ARTIFACT_HEAT_MULTIPLIER_MAX")) {
			return new Artifacts.ArtifactHeatMultiplierMax();
		} else if (captionInternal.startsWith("ARTIFACT_BUILDINGS_SPEED")) {
			return new Artifacts.ArtifactBuildingConstructionSpeed();
		} else if (captionInternal.startsWith("ARTIFACT_TERMINAL_BONUS_")) {
			return new Artifacts.ArtifactTerminalBonus();
		}

		// An unknown prefix yields null, which copy logs and passes on.
		return null;
	}

	public static Artifact newFromDictionary(JSONObject dic) {

		int identifier = dic.optInt(CDR_IDENTIFIER);

		Artifact entity = null;

		try {
			// A missing prototype or a null copy makes this dereference throw, and the catch below
			// turns that into a null result.
			entity = Manager.getEntityManager().artifactWithId(identifier).copy();

			// The save stores seconds as a double, so 1.5 becomes 1500 ms; a missing key gives
			// NaN, which casts to 0.
			entity.revokeDate = (long) (dic.optDouble(CDR_REVOKE_DATE) * 1000.0);
		} catch (NullPointerException ignored) {
			return null;
		}

		return entity;
	}

	public JSONObject toDictionary() {

		JSONObject dic = new JSONObject();
		try {
			dic.put(CDR_IDENTIFIER, identifier);
			// Inverse of the conversion in newFromDictionary: 1500 ms is written as 1.5. On a
			// JSONException the stack trace is printed and the possibly partial object is still
			// returned.
			dic.put(CDR_REVOKE_DATE, (double) revokeDate / 1000.0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dic;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		// Only the caption travels in the bundle, so the receiver must find the artifact by
		// caption.
		bundle.putString(INTENT_KEY, captionInternal);
		return bundle;
	}

	@Override
	public Artifact entityFromDictionary(JSONObject dic) {

		// Builds a plain Artifact, not a subclass, and reads nothing from this instance; copy
		// later picks the subclass.
		Artifact artifact = new Artifact();

		artifact.identifier = dic.optInt("artifact_id");
		artifact.captionInternal = dic.optString("name");

		JSONArray requiredArtifactsArray = dic.optJSONArray("required_artifacts");
		// When the key is absent the list stays empty.
		if (requiredArtifactsArray != null) {
			artifact.requiredArtifactsIds = new ArrayList<>();

			for (int i = 0; i < requiredArtifactsArray.length(); i++) {
				try {
					// An entry that is not an integer is logged and skipped, leaving the rest of
					// the list intact.
					int id = requiredArtifactsArray.getInt(i);

					artifact.requiredArtifactsIds.add(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONArray requiredAchievementsArray = dic.optJSONArray("required_achievements");
		if (requiredAchievementsArray != null) {
			artifact.requiredAchievementsDics = new ArrayList<>();

			for (int i = 0; i < requiredAchievementsArray.length(); i++) {
				JSONObject achievementDic = null;
				try {
					achievementDic = requiredAchievementsArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (achievementDic != null) {
					// Missing id or lvl keys default to 0 through optInt.
					int identifier = achievementDic.optInt("id");
					int level = achievementDic.optInt("lvl");
					Pair<Integer, Integer> pair = new Pair<>(identifier, level);
					artifact.requiredAchievementsDics.add(pair);
				}
			}
		}

		double satoshiToPeopleMultiplier = Manager.getGameDefaults().getSatoshiMultiplier();

		// The price string is parsed and then scaled by the satoshi multiplier from the game
		// defaults.
		artifact.peoplePrice = new People(Common.parseCoolDoubleString(dic.optString("price"))).multiply(satoshiToPeopleMultiplier);
		artifact.starsPrice = dic.optInt("price_stars");
		artifact.power = dic.optDouble("power");

		// Seconds to milliseconds; a missing key gives NaN, which casts to 0.
		artifact.actionTime = (long) (dic.optDouble("action_time") * 1000.0);

		artifact.level = dic.optInt("level");

		// Only action times above 100 ms count as active: 0.2 s gives 200 and is active, 0.05 s
		// gives 50 and is not.
		artifact.isActive = artifact.actionTime > 100;
		artifact.isPrototype = true;

		return artifact;
	}

	public Artifact copy() {
		// The new instance's class comes from the caption prefix; an unknown caption logs and
		// returns null.
		Artifact copy = getByCaptionInternal(captionInternal);
		if (copy == null) {
			Log.d("Artifact", "Caption not found: " + captionInternal);
			return null;
		}

		copy.identifier = identifier;
		copy.captionInternal = captionInternal;
		// The lists and peoplePrice are assigned by reference, so the copy shares them with the
		// prototype and a change to one shows in both. copy does not set isPrototype or
		// revokeDate.
		copy.requiredArtifactsIds = requiredArtifactsIds;
		copy.requiredAchievementsDics = requiredAchievementsDics;
		copy.peoplePrice = peoplePrice;
		copy.starsPrice = starsPrice;
		copy.power = power;
		copy.actionTime = actionTime;
		copy.isActive = actionTime > 100L;
		copy.level = level;

		return copy;
	}

	public boolean isAvailable() {

		// Each achievement requirement needs a completed achievement with that identifier at the
		// required level or higher; the first unmet one returns false.
		for (Pair<Integer, Integer> required : this.requiredAchievementsDics) {

			int achievementIdentifier = required.first;
			int level = required.second;

			Achievement achievement = Manager.getGameState().getCompletedAchievements().get(achievementIdentifier);

			if (achievement != null && achievement.getLevel() >= level) {
				continue;
			}

			return false;
		}

		// Then every required artifact must already be bought; with both lists empty the artifact
		// is available.
		for (Integer requiredArtifactId : this.requiredArtifactsIds) {

			if (Manager.getGameState().getBoughtArtifact(requiredArtifactId) == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Does nothing in this class.
	 */
	public void applyEffect() {

	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	@Override
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	@Override
	public boolean isPrototype() {
		return isPrototype;
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Returns the millisecond long as a double.
	 */
	public double getRevokeDate() {
		return revokeDate;
	}

	public void setRevokeDate(long revokeDate) {
		this.revokeDate = revokeDate;
	}

	public long getActionTime() {
		return actionTime;
	}

	public boolean isMultiusable() {
		return isMultiusable;
	}

	public int getIconId() {
		return 0;
	}

	public String getCaptionInternal() {
		return captionInternal;
	}

	public People getPeoplePrice() {
		return peoplePrice;
	}

	public int getStarsPrice() {
		return starsPrice;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Looks up a string resource named by the lowercased caption, so ARTIFACT_BONUS_X3 maps to
	 * artifact_bonus_x3. Locale.ENGLISH keeps the lowercasing independent of the device locale,
	 * and 0 comes back when no such resource exists.
	 */
	public int getNameId(Context context) {
		return context.getResources().getIdentifier(
				getCaptionInternal().toLowerCase(Locale.ENGLISH), "string", context.getPackageName());
	}

	/**
	 * Same lookup with a _desc suffix, e.g. artifact_bonus_x3_desc.
	 */
	public int getDescId(Context context) {
		return context.getResources().getIdentifier(
				String.format("%s_desc", getCaptionInternal().toLowerCase(Locale.ENGLISH)), "string", context.getPackageName());
	}

}
