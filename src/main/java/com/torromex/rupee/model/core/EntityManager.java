/*
 * Loads the game's static config JSON once, at construction, into per-type lookup tables keyed by
 * each entity's identifier, and serves entities by id or as lists. The constructor resolves the
 * config path, reads the file, and passes the "collections" object to one parser per entity type.
 * Each parser fills its own SparseArrayCompat, and the terminal-hash parser also builds an ordered
 * list. No method here reloads or changes the tables after construction, so every lookup reflects
 * the file as it was read then.
 */
package com.torromex.rupee.model.core;

import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.ConfigLoader;
import com.torromex.rupee.controller.core.ConfigType;
import com.torromex.rupee.helpers.ArrayHelper;
import com.torromex.rupee.helpers.StringHelper;
import com.torromex.rupee.model.game.entities.FortuneOutcome;
import com.torromex.rupee.model.game.entities.SoftPacks;
import com.torromex.rupee.model.game.entities.TeleportItems;
import com.torromex.rupee.model.game.entities.achievement.Achievement;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.game.entities.city.Collector;
import com.torromex.rupee.model.hash.TerminalHash;
import com.torromex.rupee.model.hash.TerminalHashBonus;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.rupee.model.shop.ShopSale;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityManager {

    private static final String LOG_TAG = "EntityManager";

    /**
     * Each table maps an entity's identifier to the entity. A later config entry with the same
     * identifier replaces an earlier one, and looking up an unknown id returns null.
     */
    private SparseArrayCompat<Building> buildings = new SparseArrayCompat<>();
    private SparseArrayCompat<Collector> collectors = new SparseArrayCompat<>();
    private SparseArrayCompat<Achievement> achievements = new SparseArrayCompat<>();
    private SparseArrayCompat<Artifact> artifacts = new SparseArrayCompat<>();
    private SparseArrayCompat<FortuneOutcome> fortuneOutcomes = new SparseArrayCompat<>();
    private SparseArrayCompat<ShopItem> shopItems = new SparseArrayCompat<>();
    private SparseArrayCompat<ShopSale> shopSales = new SparseArrayCompat<>();
    private SparseArrayCompat<TerminalHashBonus> hashBonus = new SparseArrayCompat<>();
    private SparseArrayCompat<TerminalHash> hash = new SparseArrayCompat<>();
    private SparseArrayCompat<TeleportItems> teleportItems = new SparseArrayCompat<>();
    private SparseArrayCompat<SoftPacks> softPacks = new SparseArrayCompat<>();
    /**
     * Every terminal hash in config order, kept alongside the hash table; it stays null if the
     * constructor stops before parsing.
     */
    private ArrayList<TerminalHash> allHashes;

    public EntityManager() {
        // A path set on the application takes precedence; the default game config location from
        // ConfigLoader is used only when none is set.
        String pathToConfig = ClickerCoreApplication.getPathToConfig();
        if (pathToConfig == null) {
            pathToConfig = ConfigLoader.getConfigPath(ConfigType.Game);
        }
        File file = new File(pathToConfig);

        JSONObject gameConfig;

        try {
            gameConfig = StringHelper.toJsonObject(file);
        } catch (Exception e) {
            // If the file can't be read or parsed, construction ends here instead of throwing to
            // the caller. Every table is then empty and allTerminalHashes returns null.
            e.printStackTrace();
            return;
        }

        // The parsers need this object and, apart from soft_packs, each of their arrays.
        // optJSONObject and optJSONArray yield null for a missing key, and the loops call length()
        // on the result.
        JSONObject collections = gameConfig.optJSONObject("collections");

        // The parsers share no state, so their order does not change the result; an exception from
        // any of them propagates out of the constructor.
        parseBuildings(collections);
        parseAchievements(collections);
        parseArtifacts(collections);
        parseCollectors(collections);
        parseShopItems(collections);
        parseShopSales(collections);
        parseFortuneOutcomes(collections);
        parseTerminalBonuses(collections);
        parseTerminalHashes(collections);
        parseTeleportItems(collections);
        parseSoftPacks(collections);
    }

    public Building buildingWithId(int id) {
        return buildings.get(id);
    }

    public Collector collectorWithId(int id) {
        return collectors.get(id);
    }

    public Artifact artifactWithId(int id) {
        return artifacts.get(id);
    }

    public Achievement achievementWithId(int id) {
        return achievements.get(id);
    }

    public ShopItem shopItemWithId(int id) {
        return shopItems.get(id);
    }

    public FortuneOutcome fortuneOutcomeWithId(int id) {
        return fortuneOutcomes.get(id);
    }

    public TeleportItems teleportItemWithId(int id) {return teleportItems.get(id);}

    public SoftPacks softPacksWithId(int id) {return softPacks.get(id);}

    /**
     * Each list getter exposes its table's values through ArrayHelper.asList rather than handing
     * out the table itself.
     */
    public List<Building> getBuildings() {
        return ArrayHelper.<Building>asList(buildings);
    }

    public List<Achievement> getAchievements() {
        return ArrayHelper.<Achievement>asList(achievements);
    }

    public List<Artifact> getArtifacts() {
        return ArrayHelper.<Artifact>asList(artifacts);
    }

    public List<TerminalHashBonus> getTerminalHashBonuses() {
        return ArrayHelper.<TerminalHashBonus>asList(hashBonus);
    }

    public List<TeleportItems> getTeleportItems() {return ArrayHelper.<TeleportItems>asList(teleportItems);}

    public List<SoftPacks> getSoftPacks() {return ArrayHelper.<SoftPacks>asList(softPacks);};

    public List<Collector> getCollectors() {
        return ArrayHelper.<Collector>asList(collectors);
    }

    public List<ShopItem> getAllShopItems() {
        return ArrayHelper.<ShopItem>asList(shopItems);
    }

    public List<ShopSale> getAllShopSales() {
        return ArrayHelper.<ShopSale>asList(shopSales);
    }

    public List<FortuneOutcome> getAllFortuneOutcomes() {
        return ArrayHelper.<FortuneOutcome>asList(fortuneOutcomes);
    }

    /**
     * Finds an item by comparing iapName with equals in a linear scan over all shop items and
     * returns the first match. A null name returns null at once, and no match also gives null.
     */
    public ShopItem getShopItem(String iapName) {
        if (iapName == null)
            return null;

        for (ShopItem item : getAllShopItems()) {
            if (item.getIapName().equals(iapName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a new list on every call, keeping only items whose isAvailable() is true at that
     * moment, so the result can differ between calls if availability does.
     */
    public List<ShopItem> getAvailableShopItems() {
        List<ShopItem> availableItems = new ArrayList<>();
        for (ShopItem item : getAllShopItems()) {
            if (item.isAvailable()) {
                availableItems.add(item);
            }
        }
        return availableItems;
    }

    /**
     * Entries that aren't JSON objects are skipped, and each object becomes a Building stored
     * under its identifier. Achievements, artifacts and collectors below follow the same pattern.
     */
    private void parseBuildings(JSONObject collections) {
        JSONArray buildingArray = collections.optJSONArray("buildings");
        for (int i = 0; i < buildingArray.length(); i++) {
            JSONObject buildingDict = buildingArray.optJSONObject(i);
            if (buildingDict != null) {
                Building building = new Building().entityFromDictionary(buildingDict);
                buildings.put(building.getIdentifier(), building);
            }
        }
    }

    private void parseAchievements(JSONObject collections) {
        JSONArray achievementArray = collections.optJSONArray("achievements");
        for (int i = 0; i < achievementArray.length(); i++) {
            JSONObject achievementDict = achievementArray.optJSONObject(i);
            if (achievementDict != null) {
                Achievement achievement = new Achievement().entityFromDictionary(achievementDict);
                achievements.put(achievement.getIdentifier(), achievement);
            }
        }
    }

    private void parseArtifacts(JSONObject collections) {
        JSONArray artifactArray = collections.optJSONArray("artifacts");
        for (int i = 0; i < artifactArray.length(); i++) {
            JSONObject artifactDict = artifactArray.optJSONObject(i);
            if (artifactDict != null) {
                Artifact artifact = new Artifact().entityFromDictionary(artifactDict);
                artifacts.put(artifact.getIdentifier(), artifact);
            }
        }
    }

    private void parseCollectors(JSONObject collections) {
        JSONArray collectorArray = collections.optJSONArray("collectors");
        for (int i = 0; i < collectorArray.length(); i++) {
            JSONObject collectorDict = collectorArray.optJSONObject(i);
            if (collectorDict != null) {
                Collector collector = new Collector().entityFromDictionary(collectorDict);
                collectors.put(collector.getIdentifier(), collector);
            }
        }
    }

    /**
     * Here a JSONException from one entry is caught and logged. Only that entry is dropped, and
     * the loop carries on with the remaining shop items.
     */
    private void parseShopItems(JSONObject collections) {
        JSONArray shopItemArray = collections.optJSONArray("shop_items_android");
        for (int i = 0; i < shopItemArray.length(); i++) {
            try {
                JSONObject shopItemDict = shopItemArray.optJSONObject(i);
                if (shopItemDict != null) {
                    ShopItem shopItem = ShopItem.entityFromDictionary(shopItemDict);
                    shopItems.put(shopItem.getIdentifier(), shopItem);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Shop items from JSON fail", e);
            }
        }
    }

    /**
     * Same per-entry error handling as shop items, applied to the shop_sales array.
     */
    private void parseShopSales(JSONObject collections) {
        JSONArray shopSaleArray = collections.optJSONArray("shop_sales");
        for (int i = 0; i < shopSaleArray.length(); i++) {
            try {
                JSONObject shopSaleDict = shopSaleArray.optJSONObject(i);
                if (shopSaleDict != null) {
                    ShopSale shopItem = ShopSale.entityFromDictionary(shopSaleDict);
                    shopSales.put(shopItem.getIdentifier(), shopItem);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Shop sales from JSON fail", e);
            }
        }
    }

    /**
     * The factory may return null here, and such entries are skipped rather than stored. Teleport
     * items, soft packs, terminal bonuses and terminal hashes use the same check.
     */
    private void parseFortuneOutcomes(JSONObject collections) {
        JSONArray fortuneOutcomesArray = collections.optJSONArray("fortune_outcomes");
        for (int i = 0; i < fortuneOutcomesArray.length(); i++) {
            JSONObject dict = fortuneOutcomesArray.optJSONObject(i);
            if (dict != null) {
                FortuneOutcome fortuneOutcome = FortuneOutcome.entityFromDictionary(dict);
                if (fortuneOutcome != null) {
                    fortuneOutcomes.put(fortuneOutcome.getIdentifier(), fortuneOutcome);
                }
            }
        }
    }

    private void parseTeleportItems(JSONObject collections) {
        JSONArray teleportItemsArray = collections.optJSONArray("teleport_items");
        for (int i = 0; i < teleportItemsArray.length(); i++) {
            JSONObject dict = teleportItemsArray.optJSONObject(i);
            if (dict != null) {
                TeleportItems teleportItem = TeleportItems.entityFromDictionary(dict);
                if (teleportItem != null) {
                    teleportItems.put(teleportItem.getIdentifier(), teleportItem);
                }
            }
        }
    }

    private void parseSoftPacks(JSONObject collections) {
        JSONArray softPacksArray = collections.optJSONArray("soft_packs");
        // Soft packs are the one optional array: without the key, the table simply stays empty.
        if(softPacksArray == null) {
            return;
        }

        for (int i = 0; i < softPacksArray.length(); i++) {
            JSONObject dict = softPacksArray.optJSONObject(i);
            if (dict != null) {
                SoftPacks softPack = SoftPacks.entityFromDictionary(dict);
                if (softPack != null) {
                    softPacks.put(softPack.getIdentifier(), softPack);
                }
            }
        }
    }

    private void parseTerminalBonuses(JSONObject collections) {
        JSONArray terminalBonusesArray = collections.optJSONArray("terminal_bonuses");
        for (int i = 0; i < terminalBonusesArray.length(); i++) {
            JSONObject dict = terminalBonusesArray.optJSONObject(i);
            if (dict != null) {
                TerminalHashBonus terminalBonus = TerminalHashBonus.entityFromDictionary(dict);
                if (terminalBonus != null) {
                    hashBonus.put(terminalBonus.getIdentifier(), terminalBonus);
                }
            }
        }
    }

    private void parseTerminalHashes(JSONObject collections) {
        JSONArray terminalBonusesArray = collections.optJSONArray("terminal_hashes");
        // Created before the loop, so an empty array still yields an empty list rather than null.
        allHashes = new ArrayList<>();
        for (int i = 0; i < terminalBonusesArray.length(); i++) {
            JSONObject dict = terminalBonusesArray.optJSONObject(i);
            if (dict != null) {
                TerminalHash terminalHash = TerminalHash.entityFromDictionary(dict);
                if (terminalHash != null) {
                    hash.put(terminalHash.getIdentifier(), terminalHash);
                    // The list keeps every parsed hash, including those whose identifier a later
                    // entry overwrote in the table, so its size can exceed the table's.
                    allHashes.add(terminalHash);
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are seen here; it is null
     * if the config failed to load.
     */
    public ArrayList<TerminalHash> allTerminalHashes() {
        return allHashes;
    }

    /**
     * With no bonuses loaded, the loop never runs and a newly constructed TerminalHashBonus is
     * returned. Otherwise each pass repeats the same id lookup, so the result is the stored bonus,
     * or null when the id is absent.
     */
    public TerminalHashBonus terminalHashBonusWithId(int terminalHashBonusId){
        TerminalHashBonus result = new TerminalHashBonus();
        for(int i = 0 ; i < hashBonus.size() ; i++) {
            result = hashBonus.get(terminalHashBonusId);
        }
        return result;
    }
}
