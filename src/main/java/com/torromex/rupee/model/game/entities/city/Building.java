/*
 * Models one city building in two roles. One is a catalogue prototype that entityFromDictionary
 * builds from game-data JSON. The other is a player instance that newFromDictionary or copy clones
 * from a prototype found through the entity manager, before applying saved level, upgrade and
 * sharing state. Each level change goes through updateValues, which derives output per second, the
 * exponential people upgrade price, the stars price and the attached collector's level. tick
 * counts down a running upgrade and passes completion to the game manager, while
 * customLevelUpWithLevel applies levels and broadcasts "building_done". The price helpers compare
 * these values with the game state's people total to choose a currency and a stars cost.
 */
package com.torromex.rupee.model.game.entities.city;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.Rectangle;
import com.torromex.rupee.model.Tickable;
import com.torromex.rupee.model.core.FastEntityInterface;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameState;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Building implements FastEntityInterface<Building>, Tickable {
	private static final String CDR_IDENTIFIER = "identifier";
	private static final String CDR_LEVEL = "level";
	private static final String CDR_COLLECTOR = "collector";
	
	/**
	 * Keys of the saved-state form, written by toDictionary and read back by newFromDictionary.
	 */
	private static final String CDR_UPGRADING = "is_upgrading";
	private static final String CDR_TIME_TO_UPGRADE = "time_to_upgrade";
	private static final String CDR_COUNT = "buildings_count";
	private static final String CDR_PRODUCTION = "production";
	private static final String CDR_SHARED_AT = "building_shared_at";
	
	// Данные по постройке
	private int identifier;
	private String visualName;
	private int kind;
	private People basePPS;
	private People peoplePerSecond;
	private People upgradePrice;
	private People baseUpgradePrice;
	private double priceMultiplier;
	private double baseStarsPrice;
	private double specialStarsPrice;
	private int starsPrice; // Представляет собой комбинированную цену
	private int collectorId;
	private int sortIndex;
	private Rectangle visualRectangle;
	private int zIndex;
	
	/**
	 * Starts true and is never cleared in this class, so instances made by copy also report
	 * themselves as prototypes.
	 */
	private boolean prototype = true;
	/**
	 * Set from outside through setDisplayingPPS; entityFromDictionary seeds it with a copy of
	 * basePPS, and copy leaves it null.
	 */
	private People displayingPPS;
	private int level;
	private boolean isUpgrading;
	private double timeToUpgrade;
	private long baseUpgradeTime;
	private long upgradeTime;
	private int buildingUpgradesCount;
	private int sharedKind;
	
	private Collector collector;
	
	/**
	 * Field initialiser, so every construction, including the new Building() inside copy, needs
	 * the game defaults to be available.
	 */
	double satoshiMultiplier = Manager.getGameDefaults().getSatoshiMultiplier();
	
	private static final String LOG_TAG = Building.class.getSimpleName();

	// Коды видов построения
	public static final int ENUM_BUILDING_KIND_BORDELLO = 1;
	/**
	 * Kind codes tested by updateValues and customLevelUpWithLevel; a kind that is neither leaves
	 * peoplePerSecond as it was.
	 */
	public static final int ENUM_BUILDING_KIND_SIMPLE = 0;

	// Коды шаров постройки
	public static final int ENUM_BUILDING_SHARED_KIND_NONE = 0;
	/**
	 * Bit-style codes combined by setSharedKind with a bitwise OR.
	 */
	public static final int ENUM_BUILDING_SHARED_KIND_VKONTAKTE = 1;
	public static final int ENUM_BUILDING_SHARED_KIND_TWITTER = 3;

	public static final String INTENT_KEY = Building.class.getName();
	
	public Building() {

	}

	/**
	 * Copies the catalogue fields only; level, collector, upgrade state and upgradeTime stay at
	 * their defaults, displayingPPS and peoplePerSecond share the source's objects, and
	 * visualRectangle must be non-null for the clone call.
	 */
	public Building(Building building) {
		identifier = building.identifier;
		visualName = building.visualName;

		basePPS = new People(building.basePPS);
		baseUpgradePrice = new People(building.baseUpgradePrice);
		priceMultiplier = building.priceMultiplier;
		baseStarsPrice = building.baseStarsPrice;
		specialStarsPrice = building.specialStarsPrice;
		collectorId = building.collectorId;
		kind = building.kind;
		sortIndex = building.sortIndex;
		baseUpgradeTime = building.baseUpgradeTime;
		prototype = building.prototype;

		displayingPPS = building.displayingPPS;
		peoplePerSecond = building.peoplePerSecond;

		visualRectangle = (Rectangle) building.visualRectangle.clone();
		zIndex = building.zIndex;
	}

	/**
	 * Builds a level-0 prototype from one catalogue entry; the people amounts are parsed from
	 * strings and scaled by satoshiMultiplier, so a price of "5" with a multiplier of 100 is
	 * stored as 500.
	 */
	public Building entityFromDictionary(JSONObject dictionary) {
		Building building = new Building();

		building.identifier = dictionary.optInt("building_id");
		building.visualName = dictionary.optString("name");
		building.basePPS = new People(Common.parseCoolDoubleString(dictionary
				.optString("pps"))).multiply(satoshiMultiplier);
		building.baseUpgradePrice = new People(Common
				.parseCoolDoubleString(dictionary.optString("price")))
				.multiply(satoshiMultiplier);
		building.priceMultiplier = dictionary.optDouble("price_mp");
		building.baseStarsPrice = dictionary.optDouble("price_stars");
		building.specialStarsPrice = dictionary.optDouble("price_stars_special");
		building.collectorId = dictionary.optInt("collector");
		building.kind = dictionary.optInt("kind");
		building.sortIndex = dictionary.optInt("sort_index");
		building.baseUpgradeTime = dictionary.optLong("upgrade_time");

		// Перевод времени улучшения в миллисекунды
		building.upgradeTime = building.baseUpgradeTime * 1000;
		building.baseUpgradeTime = building.baseUpgradeTime * 1000;

		building.prototype = true;
		building.displayingPPS = new People(building.basePPS);
		building.peoplePerSecond = new People(0);
		building.prototype = true;

		building.visualRectangle = Rectangle.entityFromJSON(dictionary
				.optJSONArray("rect"));
		building.zIndex = dictionary.optInt("z");

		return building;
	}

	/**
	 * Restores a player building from its saved dictionary: it looks up the prototype by saved
	 * identifier, returns null when the catalogue has none, clones it at level 0 and then overlays
	 * the saved values.
	 */
	public static Building newFromDictionary(JSONObject dictionary) {
		Building building;
		int id = dictionary.optInt("identifier");
		Building buildingPrototype = Manager.getEntityManager().buildingWithId(
				id);
		if (buildingPrototype == null) {
			return null;
		}
		building = new Building(buildingPrototype).copy();
		building.level = dictionary.optInt("level");
		if (building.level < 0) {
			building.level = 0;
		}
		Collector dictCollector = Collector.newFromDictionary(dictionary
				.optJSONObject("collector"));
		// The saved collector replaces the fresh one only if the building has a collector and the
		// saved one resolved to a nonzero identifier; otherwise the catalogue copy is kept.
		if (building.collector != null && dictCollector != null
				&& dictCollector.getIdentifier() != 0) {
			building.collector = dictCollector;
		}
		building.isUpgrading = dictionary.optBoolean("is_upgrading");
		building.timeToUpgrade = dictionary.optDouble("time_to_upgrade");
		building.buildingUpgradesCount = dictionary.optInt("buildings_count");
		// A missing or non-positive batch size becomes 1, the same default copy and tick use.
		if (building.buildingUpgradesCount <= 0) {
			building.buildingUpgradesCount = 1;
		}
		// Runs after the saved level is set, so prices and output match it; it also calls setLevel
		// on the collector with the building level, replacing the level that was read from the
		// collector's own save.
		building.updateValues();
		building.sharedKind = dictionary.optInt("building_shared_at");
		return building;
	}

	/**
	 * Produces a fresh level-0 instance that shares the basePPS and baseUpgradePrice objects,
	 * resets upgradeTime to the base time and the batch size to 1.
	 */
	public Building copy() {
		Building building = new Building();
		building.identifier = identifier;
		building.visualName = visualName;
		building.basePPS = basePPS;
		building.baseUpgradePrice = baseUpgradePrice;
		building.baseStarsPrice = baseStarsPrice;
		building.priceMultiplier = priceMultiplier;
		building.specialStarsPrice = specialStarsPrice;
		building.collectorId = collectorId;
		building.kind = kind;
		building.sortIndex = sortIndex;
		building.baseUpgradeTime = baseUpgradeTime;
		building.upgradeTime = baseUpgradeTime;
		building.buildingUpgradesCount = 1;
		// Runs before the collector is attached, so the collector keeps the level copied from its
		// own prototype.
		building.updateValues();
		if (collectorId > 0)
			building.collector = Manager.getEntityManager()
					.collectorWithId(collectorId).copy();
		building.zIndex = zIndex;
		building.visualRectangle = (Rectangle) visualRectangle.clone();
		return building;
	}

	/**
	 * Внутренний метод для обновления всех дополнительных полей
	 */
	private void updateValues() {
		if (kind == ENUM_BUILDING_KIND_SIMPLE) {
			// Output grows linearly with level, so a base of 3 at level 4 gives 12, and level 0
			// gives nothing.
			peoplePerSecond = new People(basePPS.getValue() * level);
		} else if (kind == ENUM_BUILDING_KIND_BORDELLO) {
			peoplePerSecond = new People(0);
		}
		double mp = priceMultiplier;
		// Price grows exponentially with level: a base of 100 with multiplier 0.1 costs 100 ×
		// e^0.2 ≈ 122.1 at level 2.
		double upgradeVal = baseUpgradePrice.getValue()
				* Math.exp(level * mp);
		upgradePrice = new People(upgradeVal);
		starsPrice = (int) baseStarsPrice;

		// An unbuilt building is charged the special stars price once the building whose
		// identifier is one lower has at least one level; this relies on catalogue identifiers
		// being consecutive.
		if (level == 0 && Manager.gameStateExist()) {
			for (Building makeSureBuildingIsNotLocked : Manager.getGameState().getBuildings()) {
				if (makeSureBuildingIsNotLocked.identifier == identifier - 1) {
					// если предыдущее здание уже построено
					if (makeSureBuildingIsNotLocked.level > 0) {
						starsPrice = (int) specialStarsPrice;
					}
					break;
				}
			}
		}

		if (collector != null) {
			collector.setLevel(level);
		}
	}

	public JSONObject toDictionary() {
		JSONObject dictionary = new JSONObject();
		try {
			// Collector and batch size are written only when a collector is attached; the second
			// block rewrites identifier and level unconditionally.
			if (collector != null) {
				dictionary.put(CDR_IDENTIFIER, identifier);
				dictionary.put(CDR_LEVEL, level);
				dictionary.put(CDR_COLLECTOR, collector.toDictionary());
				dictionary.put(CDR_COUNT, buildingUpgradesCount);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Create JSONObject failed", e);
		}
		try {
			dictionary.put(CDR_IDENTIFIER, identifier);
			dictionary.put(CDR_LEVEL, level);
			dictionary.put(CDR_UPGRADING, isUpgrading);
			dictionary.put(CDR_SHARED_AT, sharedKind);
			dictionary.put(CDR_TIME_TO_UPGRADE, timeToUpgrade);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Create JSONObject failed", e);
		}
		return dictionary;
	}

	// Методы получения значения

	public String getVisualName() {
		return visualName;
	}

	public People getBasePPS() {
		return basePPS;
	}

	public People getBaseUpgradePrice() {
		return baseUpgradePrice;
	};

	@Override
	public void tick(float delta) {
		// The collector only counts down once it has a level, so a building with no levels never
		// makes its collector ready.
		if (collector != null && collector.getLevel() > 0)
			collector.tick(delta);
		if (!isUpgrading)
			return;
		timeToUpgrade -= (double) delta;
		// On completion the game manager receives the batch size and the batch resets to 1;
		// isUpgrading is not cleared here.
		if (timeToUpgrade < 0) {
			Manager.getGameManager().buildingFinishedUpgrading(this,
					buildingUpgradesCount);
			buildingUpgradesCount = 1;
			Bundle data = new Bundle();
			data.putInt(INTENT_KEY, getIdentifier());
			Common.sendIntent("building_done", data);
		}
	}

	/**
	 * Ignored while an upgrade runs. The timer starts at 0, so the first tick with a positive
	 * delta completes the upgrade.
	 */
	public void startUpgrade(int count) {
		if (isUpgrading) {
			return;
		}
		buildingUpgradesCount = count;
		isUpgrading = true;
		timeToUpgrade = 0;
	}

	public int getLevel() {
		return level;
	}

	public void customLevelUpWithLevel(int level)
	{
		isUpgrading = false;
		
		// A BORDELLO building at level 0 receives one extra level, so a request for 1 takes it to
		// level 2.
		if ((this.level==0) && (kind == ENUM_BUILDING_KIND_BORDELLO))
			++level;
		
		this.level += level;
        
		updateValues();
		// updateValues has just set the collector to the building level, so a collector at level 1
		// means it was just unlocked, and its timer is restarted.
		if (collector != null && collector.getLevel() == 1) {
			collector.resetTime();
		}
		Bundle data = new Bundle();
		data.putInt(INTENT_KEY, getIdentifier());
		Common.sendIntent("building_done", data);
		
	}
	
	public People getDisplayingPPS() {
		return displayingPPS;
	}

	public void setDisplayingPPS(People PPS) {
		displayingPPS = PPS;
	}

	public People getNextBasePPS() {
		// Previews output at the next level, basePPS times level + 1.
		return new People(basePPS.multiply(level + 1));
	}

	public People getPeoplePerSecond() {
		// Returns a new People each time, so changing the result leaves the stored value
		// unchanged.
		if (peoplePerSecond == null) {
			return new People(0);
		}
		return new People(peoplePerSecond);
	}

	public void setPeoplePerSecond(People PPS) {
		this.peoplePerSecond = PPS;
	}

	public People getUpgradePrice() {
		return upgradePrice;
	}

	/**
	 * Cumulative cost of forCount successive levels starting at the current one: a base of 100
	 * with multiplier 0 gives 300 for 3 levels. A forCount of 0 or less gives 0.
	 */
	public People getUpgradePrice(int forCount) {
		double upgradeVal = 0;
		for (int i = 0; i < forCount; ++i) {
			double mp = priceMultiplier;
			upgradeVal += baseUpgradePrice.getValue()
					* Math.exp((level + i) * mp);
		}
		return new People(upgradeVal);
	}
	
	/**
	 * Walks result upward while i stays below count and the game state's people total covers
	 * getUpgradePrice(result); it returns the last result reached.
	 */
	public int availableForUpgrade( int count )
	{
		int result = 0;
		// result отстаёт от i на один шаг
		for ( int i=0; (i<count)&&(Manager.getGameState().getPeopleTotal().getValue()>=getUpgradePrice(result).getValue()); result = i, ++i );
		
		return result;
	}

	/**
	 * The stars cost depends on state. During an upgrade it scales with the remaining time. When
	 * both currencies are accepted it is the stored starsPrice. Otherwise it is proportional to
	 * the missing share of the people price, capped by a defaults multiplier.
	 */
	public int getStarsPrice(int forCount) {
		double result;
		if (isUpgrading) {
			result = 1 + Manager.getGameDefaults()
					.getBuildingTimeInCrystals() * timeToUpgrade;
		} else if (availableCurrency() == AvailableCurrency.AvailableCurrencyBoth) {
			result = starsPrice;
		} else {
			GameState state = Manager.getGameState();
			GameDefaults defaults = Manager.getGameDefaults();

			// For example, a price of 1000 with 250 people gives a diff of 750; with factor 20
			// that is ceil(0.75 × 20) = 15, unless the cap ceil(baseStarsPrice × cap multiplier)
			// is lower.
			double diff = Math.abs(upgradePrice.getValue()
					- state.getPeopleTotal().getValue());
			// Requires the game state to report a last available building; the special factor
			// applies only to the next building in identifier order while it is unbuilt.
			double priceFactor = state.getLastAvailableBuilding()
					.getIdentifier() + 1 == identifier && level == 0 ? specialStarsPrice
					: baseStarsPrice;
			result = Math.min(
					Math.ceil(diff / upgradePrice.getValue() * priceFactor),
					Math.ceil(baseStarsPrice * defaults
							.getBuildingHardPriceConverterMaxCapByBuildingPriceMultiplier()));
		}
		// Each level beyond the first adds the full base stars price, so 3 levels add 2 ×
		// baseStarsPrice.
		result += (forCount - 1) * baseStarsPrice;

		return (int) result;
	}

	public int getBaseStarsPrice(int forCount) {
		int result = 0;

		// Stars are charged only for the levels that availableForUpgrade says the people total
		// cannot cover.
		result = forCount - availableForUpgrade(forCount);

		// The cast applies to baseStarsPrice before the multiplication, so 20.7 for 2 levels gives
		// 40.
		return (int) baseStarsPrice * result;
	}

	public int getSpecialStarsPrice() {
		return (int) specialStarsPrice;
	}

	/**
	 * Adds baseStarsPrice forCount times into an int accumulator; a forCount of 0 or less gives 0.
	 */
	public int getStarsPriceWithoutSale(int forCount) {
		int result = 0;

		for (int i = 0; i < forCount; ++i) {
			result += baseStarsPrice;
		}

		return result;
	}

	public boolean isUpgrading() {
		return isUpgrading;
	}

	public boolean isAvailable() {
		return true;
	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	public int getKind() {
		return kind;
	}

	@Override
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	@Override
	public boolean isPrototype() {
		return prototype;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public Collector getCollector() {
		return collector;
	}

	public long getBaseUpgradeTime() {
		return baseUpgradeTime;
	}

	public double getTimeToUpgrade() {
		return timeToUpgrade;
	}

	public long getUpgradeTime() {
		return upgradeTime;
	}

	public void setUpgradeTime(long upgradeTime) {
		this.upgradeTime = upgradeTime;
	}

	public void removeCollector() {
		collector = null;
	}

	public int getBuildingUpgradesCount() {
		return buildingUpgradesCount;
	}

	public int getSharedKind() {
		return sharedKind;
	}

	public void setSharedKind(int sharedKind) {
		// Sharing flags only accumulate: OR with the current value never clears a bit, and passing
		// NONE changes nothing.
		this.sharedKind = this.sharedKind | sharedKind;
	}

	public static enum AvailableCurrency {
		AvailableCurrencyNone, AvailableCurrencyBoth, AvailableCurrencyHard, AvailableCurrencySoft
	}

	public String getDetails(Context context) {
		Resources resources = context.getResources();
		// Looks up a string resource named after visualName plus "_desc", lowercased with
		// Locale.ENGLISH so device locale rules cannot change the key; a missing resource yields
		// an empty string.
		int resourceId = resources.getIdentifier(
				String.format("%s_desc", visualName).toLowerCase(Locale.ENGLISH),
				"string", context.getPackageName());
		if (resourceId == 0) {
			return "";
		}
		return context.getString(resourceId);
	}

	public String getName(Context context) {
		Resources resources = context.getResources();
		// Same lookup as getDetails but without the suffix; an unknown name returns an empty
		// string.
		int resourceId = resources.getIdentifier(String.format("%s", visualName)
				.toLowerCase(Locale.ENGLISH), "string", context.getPackageName());
		if (resourceId == 0) {
			return "";
		}
		return context.getString(resourceId);
	}

	public int getZIndex() {
		return zIndex;
	}

	public Rectangle getVisualRectangle() {
		return visualRectangle;
	}

	public int getCollectorId() {
		return collectorId;
	}

	/**
	 * A non-positive defaults multiplier accepts both currencies outright. Otherwise, if the
	 * people total covers the price, people pay. A built building, or an unbuilt one whose total
	 * reaches price × multiplier, may be paid in stars. Everything else is unavailable.
	 */
	private AvailableCurrency availableCurrency() {
		GameDefaults defaults = Manager.getGameDefaults();
		Double mp = defaults
				.getBuildingHardPriceAvailableAtSoftPriceMultipliedBy();
		if (mp <= 0) {
			return AvailableCurrency.AvailableCurrencyBoth;
		}

		GameState state = Manager.getGameState();
		People total = state.getPeopleTotal();

		if (total.getValue() >= upgradePrice.getValue()) {
			return AvailableCurrency.AvailableCurrencySoft;
		}

		if (level > 0) {
			return AvailableCurrency.AvailableCurrencyHard;
		}

		// For example, a price of 1000 with multiplier 0.5 accepts stars at level 0 from 500
		// people up, and below that neither currency is offered.
		if (total.getValue() >= upgradePrice.getValue() * mp.doubleValue()) {
			return AvailableCurrency.AvailableCurrencyHard;
		}

		return AvailableCurrency.AvailableCurrencyNone;
	}
}
