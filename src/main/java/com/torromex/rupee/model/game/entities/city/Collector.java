/*
 * Models a building's collector, which refills over a timer and, when taken, pays out people or
 * stars through the game manager. Catalogue prototypes come from entityFromDictionary. Player
 * instances are copies, either fresh or restored by newFromDictionary with a saved level and
 * remaining time. Building drives it by calling setLevel, which recomputes the payout, tick, which
 * counts down and flips readiness, and resetTime, which restarts the cycle. Every readiness change
 * is broadcast as "collector_ready_changed" with the identifier.
 */
package com.torromex.rupee.model.game.entities.city;

import android.os.Bundle;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.FastEntityInterface;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Collector implements FastEntityInterface<Collector>, Serializable {
	// Dictionary Representation Constants
	private static final String CDR_IDENTIFIER = "id";
	private static final String CDR_LEVEL = "level";
	private static final String CDR_TTR = "ttr";

	// Data
	private int identifier;
	private int kind;
	private int level;
	private double itemsCount;
	/**
	 * Remaining time in milliseconds; the saved form stores seconds.
	 */
	private long timeToReady;

	private String captionInternal;

	private long baseReadyTime;
	private double itemsMultiplier;
	private double itemsMax;
	private double baseItems;
	private boolean isReady;
	private boolean isPrototype;

	public static final int COLLECTOR_KIND_STARS = 1;
	public static final int COLLECTOR_KIND_PEOPLE = 0;

	public static final String INTENT_KEY = "identifier";

	private static final String LOG_TAG = Collector.class.getSimpleName();

	/**
	 * Copies and restored collectors keep isPrototype false; only entityFromDictionary sets it
	 * true.
	 */
	public Collector() {
		isPrototype = false;
	}

	public Collector entityFromDictionary(JSONObject dictionary) {
		Collector collector = new Collector();
		collector.identifier = dictionary.optInt("collector_id");
		collector.captionInternal = dictionary.optString("name");

		// перевод в миллисекунды
		collector.baseReadyTime = dictionary.optLong("time") * 1000;

		collector.itemsMax = Common.parseCoolDoubleString(dictionary
				.optString("max"));
		collector.baseItems = Common.parseCoolDoubleString(dictionary
				.optString("items_base"));
		collector.itemsMultiplier = dictionary.optDouble("items_multiplier");
		collector.level = 0;
		collector.isPrototype = true;
		// Only the exact caption "COLLECTOR_PEOPLE" pays people; any other name, including an
		// empty one, makes a stars collector.
		collector.kind = collector.captionInternal.equals("COLLECTOR_PEOPLE") ? COLLECTOR_KIND_PEOPLE
				: COLLECTOR_KIND_STARS;
		return collector;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int id) {
		this.identifier = id;
	}

	public boolean isPrototype() {
		return isPrototype;
	}

	/**
	 * Copies the catalogue data and level but not the timer or readiness, so a copy starts with
	 * zero time left and not ready.
	 */
	public Collector copy() {
		Collector collector = new Collector();
		collector.identifier = identifier;
		collector.captionInternal = captionInternal;
		collector.kind = kind;

		collector.baseReadyTime = baseReadyTime;
		collector.itemsMax = itemsMax;
		collector.baseItems = baseItems;
		collector.itemsMultiplier = itemsMultiplier;
		collector.level = level;
		return collector;
	}

	public static Collector newFromDictionary(JSONObject dictionary) {
		if (dictionary == null) {
			return null;
		}

		int id = dictionary.optInt(CDR_IDENTIFIER);
		Collector collectorPrototype = Manager.getEntityManager()
				.collectorWithId(id);
		if (collectorPrototype == null) {
			return null;
		}
		Collector collector = collectorPrototype.copy();
		collector.level = dictionary.optInt(CDR_LEVEL);
		// Saved seconds become milliseconds, so 2.5 is stored as 2500, and fractions of a
		// millisecond are truncated.
		double seconds = dictionary.optDouble(CDR_TTR);
		collector.timeToReady = (long) (seconds * 1e3);
		return collector;
	}

	public JSONObject toDictionary() {
		JSONObject dictionary = new JSONObject();
		try {
			dictionary.put(CDR_IDENTIFIER, identifier);
			dictionary.put(CDR_LEVEL, level);
			// Converts milliseconds back to seconds as a float, the inverse of newFromDictionary.
			dictionary.put(CDR_TTR, timeToReady / 1e3f);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Create dictionary fail", e);
		}
		return dictionary;
	}

	/**
	 * Payout is baseItems × itemsMultiplier^level, clamped to itemsMax: a base of 10 with
	 * multiplier 2 and max 50 gives 10, 20, 40, then 50 from level 3. At level 0 the base is used
	 * unclamped.
	 */
	public void update() {
		double items = baseItems;
		for (int i = 0; i < level; ++i) {
			items *= itemsMultiplier;
			if (items > itemsMax) {
				items = itemsMax;
				break;
			}
		}
		itemsCount = items;
	}

	public void take() {
		if (kind == COLLECTOR_KIND_PEOPLE) {
			Manager.getGameManager().addPeople(new People(itemsCount));
		} else {
			// Stars are paid as an int, so a fractional count is truncated.
			Manager.getGameManager().addStars((int) itemsCount);
		}
		resetTime();
	}
	
	public void tick(float interval) {
		if (isReady) {
			return;
		}
		// The float interval is cast to long before subtracting, so 16.7 counts as 16
		// milliseconds.
		timeToReady -= (long) interval;
		// Readiness is set once; later ticks return early until resetTime clears it.
		if (timeToReady < 0) {
			setReady(true);
		}
	}

	public void resetTime() {
		setReady(false);
		timeToReady = baseReadyTime;
	}

	/**
	 * Broadcasts on every call, even when the value is unchanged.
	 */
	public void setReady(boolean isReady) {
		this.isReady = isReady;
		Bundle data = new Bundle();
		data.putInt(INTENT_KEY, identifier);
		Common.sendIntent("collector_ready_changed", data);
	}

	public double partReady() {
		// from 0 to 1
		// 1 mean 100% readiness
		// 0 mean no readiness
		if (timeToReady > 0 && baseReadyTime >= 100)
			return 1 - ((double) timeToReady / (double) baseReadyTime);
		return 0;
	}
	
	public int getKind() {
		return kind;
	}

	public int getLevel() {
		return level;
	}
	
	/**
	 * Building.updateValues calls this on each level change so itemsCount follows the building
	 * level.
	 */
	public void setLevel( int level )
	{
		this.level = level;
		update();
	}

	public boolean isReady() {
		return isReady;
	}

	public double getItemsCount() {
		return itemsCount;
	}

	public long getTimeToReady() {
		return timeToReady;
	}
}
