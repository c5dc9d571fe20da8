/*
 * Models one tap puzzle. A prototype is parsed from JSON with an id, a base tap count, a bonus id
 * and a drop probability. copy() makes a working instance whose bonus is looked up from the entity
 * manager by that id; the copy keeps no bonus id and is not marked as a prototype. A working
 * instance collects hash symbols and taps as the player taps. Progress is tapsProcessed divided by
 * neededTapsCount, which the caller sets. Every real change to the hash string broadcasts an
 * update intent.
 */
package com.torromex.rupee.model.hash;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;

import org.json.JSONObject;

public class TerminalHash {
	public static String EXTRA_HASH = "terminal_hash";

	/**
	 * Starts empty, so appendHashSymbol concatenates from the first symbol and setHashString can
	 * compare against it.
	 */
	private String hashString = "";

	private int identifier;

	/**
	 * Stays 0 until set; progress() on a fresh instance divides 0 by 0 in double and yields NaN.
	 */
	private int neededTapsCount;
	private int tapsProcessed = 0;

	private double probability;
	private int baseTapsCount;

	private int bonusId;
	private TerminalHashBonus bonus;

	private boolean prototype;

	/**
	 * optInt yields 0 and optDouble yields NaN for missing keys, so an incomplete entry still
	 * builds.
	 */
	public static TerminalHash entityFromDictionary(JSONObject object) {
		TerminalHash entity = new TerminalHash();

		entity.identifier = object.optInt("id");
		entity.baseTapsCount = object.optInt("taps");
		entity.bonusId = object.optInt("bonus");
		entity.probability = object.optDouble("probability");
		entity.prototype = true;

		return entity;
	}

	public TerminalHash copy() {
		TerminalHash entity = new TerminalHash();

		entity.identifier = identifier;
		entity.baseTapsCount = baseTapsCount;
		entity.probability = probability;
		// Uses this prototype's bonusId, so only prototypes carry the id needed to resolve a
		// bonus.
		entity.bonus = Manager.getEntityManager().terminalHashBonusWithId(bonusId);

		return entity;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void appendHashSymbol(String symbol) {
		setHashString(hashString.concat(symbol));
	}

	/**
	 * The update intent fires only if the string was non-empty, because setHashString ignores an
	 * equal value; the tap count is reset either way.
	 */
	public void eraseHash() {
		setHashString("");
		tapsProcessed = 0;
	}

	private void setHashString(String hashString) {
		if (this.hashString.equals(hashString)) return;

		this.hashString = hashString;
		Common.sendIntent("terminal_hash_string_updated");
	}

	/**
	 * Example: 30 taps of 120 needed gives 0.25.
	 */
	public double progress() {
		return (double) tapsProcessed / neededTapsCount;
	}

	public int progressPercent() {
		// Truncates rather than rounds, so 0.999 reports 99.
		return (int) (progress() * 100);
	}

	public double difficultyMultiplier() {
		// A base of 150 taps gives 1.5, which scales each step of the processor's tap schedule.
		return baseTapsCount / 100.0;
	}

	public TerminalHashBonus getBonus() {
		return bonus;
	}

	public void setBonus(TerminalHashBonus bonus) {
		this.bonus = bonus;
	}

	public String getHashString() {
		return hashString;
	}


	public int getTapsProcessed() {
		return tapsProcessed;
	}

	public void setTapsProcessed(int tapsProcessed) {
		this.tapsProcessed = tapsProcessed;
	}

	public int getNeededTapsCount() {
		return neededTapsCount;
	}

	public void setNeededTapsCount(int neededTapsCount) {
		this.neededTapsCount = neededTapsCount;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public int getBonusId() {
		return bonusId;
	}

	public double getProbability() {
		return probability;
	}

	public boolean isPrototype() {
		return prototype;
	}
}
