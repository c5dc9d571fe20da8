/*
 * Describes a bonus that a finished hash can grant. A prototype parsed from catalogue JSON carries
 * id, power, duration, name and kind, and copy() clones those fields. A stored form holds only the
 * identifier and a revoke date. newFromDictionary rebuilds a bonus by copying the entity manager's
 * prototype for that identifier. The date is kept in milliseconds in memory and in seconds in the
 * stored form.
 */
package com.torromex.rupee.model.hash;

import com.torromex.rupee.model.Manager;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalHashBonus {

	private final static String CDR_IDENTIFIER = "identifier";
	private final static String CDR_REVOKE_DATE = "revoke_date";
	private int duration;
	private double power;
	private TerminalHashBonusKind kind;

	private int identifier;
	private String titleInternal;

	private boolean prototype;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getPower() {
		return power;
	}

	public void setPower(double power) {
		this.power = power;
	}

	public TerminalHashBonusKind getKind() {
		return kind;
	}

	public void setKind(TerminalHashBonusKind kind) {
		this.kind = kind;
	}

	/**
	 * Milliseconds; only newFromDictionary sets it, and copy() does not carry it over.
	 */
	private long revokeDate;
	
	public static TerminalHashBonus entityFromDictionary(JSONObject jsonObject) {
		TerminalHashBonus entity = new TerminalHashBonus();

		entity.identifier = jsonObject.optInt("id");
		entity.power = jsonObject.optDouble("power");
		entity.duration = jsonObject.optInt("duration");
		entity.titleInternal = jsonObject.optString("name");
		// Kind ids that fromId does not recognise map to the subscription kind.
		entity.kind = TerminalHashBonusKind.fromId(jsonObject.optInt("kind"));
		entity.prototype = true;

		return entity;
	}

	public TerminalHashBonus copy() {
		TerminalHashBonus entity = new TerminalHashBonus();

		entity.identifier = identifier;
		entity.power = power;
		entity.duration = duration;
		entity.titleInternal = titleInternal;
		entity.kind = kind;

		return entity;
	}

	public static TerminalHashBonus newFromDictionary(JSONObject dictionary) {
		int identifier = dictionary.optInt(CDR_IDENTIFIER);

		TerminalHashBonus bonus = Manager.getEntityManager().terminalHashBonusWithId(identifier).copy();
		// A stored 12.5 seconds becomes 12500 ms. A missing key gives NaN, and casting NaN to long
		// gives 0.
		bonus.revokeDate = (long) (dictionary.optDouble(CDR_REVOKE_DATE) * 1000) ;

		return bonus;
	}

	public JSONObject toDictionary() {
		JSONObject object = new JSONObject();

		// A JSONException is printed and the possibly partial object is still returned.
		try {
			object.put(CDR_IDENTIFIER, identifier);
			// Converts back to seconds, so 12500 ms is written as 12.5.
			object.put(CDR_REVOKE_DATE, ((double)revokeDate) / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	public String getTitle() {
		return titleInternal;
	}

	public int getIdentifier() {
		return identifier;
	}
}
