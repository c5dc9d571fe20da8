/*
 * Holds the player's city totals and building list, restored from a saved dictionary and written
 * back by toDictionary. Loading reads totals from a nested "data" object, rebuilds each saved
 * building through Building.newFromDictionary and strips their collectors. It then aligns the list
 * with the entity manager's building catalogue, so the result has exactly one entry per catalogue
 * building in catalogue order.
 */
package com.torromex.rupee.model.game.entities.city;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City {
	// Constants
	private static final String CDR_PEOPLE = "people";
	private static final String CDR_PPS = "pps";
	private static final String CDR_STARS = "stars";
	private static final String CDR_BUILDINGS = "buildings";

	// Data
	private People peopleTotal;
	private People peoplePerSecond;
	private List<Building> buildings;
	private int stars;

	/**
	 * buildings stays null until newFromDictionary assigns it.
	 */
	public City() {
		peopleTotal = new People(0);
		peoplePerSecond = new People(0);
	}

	public static City newFromDictionary(JSONObject dictionary) {
		City city = new City();
		JSONObject contents = dictionary.optJSONObject("data");
		// Without a "data" object the city keeps zero totals and a null building list, which
		// toDictionary tolerates.
		if (contents == null) {
			return city;
		}
		// optDouble returns NaN for a missing key, so an absent total is stored as NaN, not zero.
		city.peopleTotal = new People(contents.optDouble(CDR_PEOPLE));
		city.peoplePerSecond = new People(contents.optDouble(CDR_PPS));
		city.stars = contents.optInt(CDR_STARS);

		JSONArray array = contents.optJSONArray(CDR_BUILDINGS);
		List<Building> gotBuildings = new ArrayList<Building>();
		for (int i = 0; array != null && i < array.length(); ++i) {
			JSONObject newBuildingSaved = array.optJSONObject(i);
			Building newBuilding = Building.newFromDictionary(newBuildingSaved);
			if (newBuilding == null) {
				continue;
			}
			// Every loaded building loses its collector, whether or not one was saved.
			newBuilding.removeCollector();
			gotBuildings.add(newBuilding);
		}
		List<Building> correctBuildings = new ArrayList<Building>();
		// The result follows the catalogue order, and a saved building with a matching identifier
		// is used, the first match winning. A missing one is filled by a copy of the prototype.
		// Saved buildings absent from the catalogue are dropped.
		for (Building buildingPrototype : Manager.getEntityManager().getBuildings()) {
			boolean needUseExisting = false;
			for (Building building : gotBuildings) {
				if (buildingPrototype.getIdentifier() != building
						.getIdentifier()) {
					continue;
				}
				correctBuildings.add(building);
				needUseExisting = true;
				break;
			}
			if (!needUseExisting) {
				// Unsaved catalogue buildings enter as fresh level-0 copies.
				correctBuildings.add(buildingPrototype.copy());
			}
		}

		city.buildings = correctBuildings;
		return city;
	}

	public People getPeopleTotal() {
		return peopleTotal;
	}

	public People getPeoplePerSecond() {
		return peoplePerSecond;
	}

	public List<Building> getBuildings() {
		return buildings;
	}

	public int getStars() {
		return stars;
	}

	/**
	 * Writes the totals and buildings at the top level, while newFromDictionary reads them from
	 * inside a "data" object.
	 */
	public JSONObject toDictionary() {
		JSONObject dictionary = new JSONObject();
		try {
			dictionary.put(CDR_PEOPLE, getPeopleTotal().getValue());
			dictionary.put(CDR_PPS, getPeoplePerSecond().getValue());
			dictionary.put(CDR_STARS, getStars());

			JSONArray buildings = new JSONArray();
			for (Building building : getBuildings() != null ? getBuildings() : new ArrayList<Building>()) {
				JSONObject buildingDictionary = building.toDictionary();
				buildings.put(buildingDictionary);
			}

			dictionary.put(CDR_BUILDINGS, buildings);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dictionary;
	}
}
