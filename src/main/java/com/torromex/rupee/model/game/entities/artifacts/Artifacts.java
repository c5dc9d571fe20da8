/*
 * Defines the concrete artifact kinds, each a subclass of Artifact that supplies a drawable icon
 * id and an applyEffect that folds its power value into the shared game state reached through
 * Manager. Most icons are found by looking up a drawable named after the lowercased internal
 * caption, and some subclasses fall back to a fixed drawable. Effects either add power-scaled
 * production to the additional PPS or PPC totals and to each building's displayed PPS, or scale
 * probabilities, bonus durations, speed and heat limits, or unlock a terminal bonus. Each
 * applyEffect reads the current value from the game state and writes the new one back, so applying
 * one artifact twice stacks its effect.
 */
package com.torromex.rupee.model.game.entities.artifacts;

import android.content.Context;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;

import java.util.Locale;

public class Artifacts {

    /**
     * Boosts passive income by a fraction of the next PPS and adds the same fraction of each
     * building's own rate to that building's displayed rate.
     */
    public static class ArtifactSimplePPS extends Artifact {

        @Override
        public int getIconId() {
            Context context = ClickerCoreApplication.getContext();
            // getIdentifier yields 0 when no drawable has this name, so the check below falls back
            // to the generic icon.
            int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
            if (resourceID <= 0) return R.drawable.artifact_pps_simple;
            return resourceID;
        }

        @Override
        public void applyEffect
                () {
            // The additional total grows by power times getNextPPS; for example power 0.1 with a
            // next PPS of 500 adds 50.
            Manager.getGameState().setAdditionalPPS(
                    Manager.getGameState().getAdditionalPPS().sum(
                            Manager.getGameState().getNextPPS().multiply(power)
                    ));

            // Keeps the per-building display in step with the global boost by applying the same
            // fraction to each building.
            for (Building building : Manager.getGameState().getBuildings()) {
                building.setDisplayingPPS(building.getDisplayingPPS().sum(building.getPeoplePerSecond().multiply(power)));
            }
        }
    }

    public static class ArtifactSimplePPC extends Artifact {

        @Override
        public int getIconId() {
            // The caption's number after the prefix, minus one, picks the icon level:
            // "ARTIFACT_PPC_SIMPLE_3" gives level 2 and the name "artifact_ppc_simple_2". Level 0
            // uses the unsuffixed name, and levels above 6 reuse the level-6 icon. A non-numeric
            // suffix makes parseInt throw NumberFormatException.
            int level = Integer.parseInt(getCaptionInternal().replace("ARTIFACT_PPC_SIMPLE_", "")) - 1;
            if (level > 6) level = 6;
            String artifactName = "ARTIFACT_PPC_SIMPLE".toLowerCase(Locale.ENGLISH) + (level != 0 ? "_" + level : "");

            Context context = ClickerCoreApplication.getContext();
            int resourceID = context.getResources().getIdentifier(artifactName, "drawable",
                    context.getPackageName());
            if (resourceID <= 0) return R.drawable.artifact_ppc_simple;
            return resourceID;
        }

        @Override
        public void applyEffect
                () {
            // Adds power times the next PPC to the additional per-click total; no building display
            // is touched.
            Manager.getGameState().setAdditionalPPC(
                    Manager.getGameState().getAdditionalPPC().sum(
                            Manager.getGameState().getNextPPC().multiply(power)
                    ));
        }

    }

    public static class ArtifactBuildingPPS extends Artifact {

        @Override
        public int getIconId() {
            // With fewer than three underscore-separated parts the icon is looked up by name.
            // Otherwise the second part chooses a background: "ARTIFACT_PPS_BY_BUILDING_5_2_A"
            // splits to ["5","2","A"] and returns bg_2, while any other value returns bg_4.
            String[] buildingIdentifiers = getCaptionInternal().replace("ARTIFACT_PPS_BY_BUILDING_", "").split("_");
            if (buildingIdentifiers.length < 3) {
                Context context = ClickerCoreApplication.getContext();
                int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable",
                        context.getPackageName());
                if (resourceID == 0) return R.drawable.artifact_pps_by_building;
                return resourceID;
            }else {
                if (buildingIdentifiers[1].equals("2")) {
                    return R.drawable.artifact_pps_by_building_bg_2;
                }else {
                    return R.drawable.artifact_pps_by_building_bg_4;
                }
            }
        }

        @Override
        public void applyEffect
                () {
            String identifiers = captionInternal.replace("ARTIFACT_PPS_BY_BUILDING_", "");
            // The building identifier is the text before the first underscore:
            // "ARTIFACT_PPS_BY_BUILDING_5_2" becomes "5_2" and then 5. If no underscore remains,
            // indexOf returns -1 and substring throws.
            int buildingIdentifier = Integer.parseInt(identifiers.substring(0, identifiers.indexOf("_")));
            for (Building building : Manager.getGameState().getBuildings()) {
                // Only the first building with that identifier is boosted; if none matches, the
                // game state is left unchanged.
                if (building.getIdentifier() == buildingIdentifier) {
                    Manager.getGameState().setAdditionalPPS(
                            Manager.getGameState().getAdditionalPPS().sum( building.getPeoplePerSecond().multiply(power) )
                    );
                    building.setDisplayingPPS(building.getDisplayingPPS().sum(building.getPeoplePerSecond().multiply(power)));
                    break;
                }
            }
        }

    }

    public static class ArtifactTotalBuildingCountPPS extends Artifact {

        @Override
        public int getIconId() {
            Context context = ClickerCoreApplication.getContext();
            int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable",
                    context.getPackageName());
            // No fallback here, so 0 is returned when no drawable matches the caption.
            return resourceID;
        }

        @Override
        public void applyEffect
                () {
            // Summed as a double so it can be multiplied directly with the double factors below.
            double buildingLevelSum = 0;

            for (Building building : Manager.getGameState().getBuildings()) {
                buildingLevelSum += building.getLevel();
            }

            // Adds multiplier times total level times power; with multiplier 1, levels 3 and 4 and
            // power 0.5 this adds 3.5.
            Manager.getGameState().setAdditionalPPS(
                    Manager.getGameState().getAdditionalPPS().sum(Manager.getGameDefaults().getSatoshiMultiplier() * buildingLevelSum * power)
            );

            // Each building's display gets its own level times the same factor, so these shares
            // add up to the global amount added above.
            for (Building building : Manager.getGameState().getBuildings()) {
                building.setDisplayingPPS(
                        building.getDisplayingPPS().sum(Manager.getGameDefaults().getSatoshiMultiplier() * power * building.getLevel())
                );
            }
        }

    }

    public static class ArtifactTotalArtifactCountPPS extends Artifact {

        @Override
        public int getIconId() {
            Context context = ClickerCoreApplication.getContext();
            int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable",
                    context.getPackageName());
            return resourceID;
        }

        @Override
        public void applyEffect() {
            // The count is taken when the effect is applied, so the bonus reflects the number of
            // bought artifacts at that moment.
            double artifactsSum = Manager.getGameState().getBoughtArtifacts().size();

            Manager.getGameState().setAdditionalPPS(
                    Manager.getGameState().getAdditionalPPS().sum(Manager.getGameDefaults().getSatoshiMultiplier() * power * artifactsSum)
            );
        }
    }

    public static class ArtifactBackgroundPPS extends Artifact {

        @Override
        public int getIconId() {
            Context context = ClickerCoreApplication.getContext();
            int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable",
                    context.getPackageName());
            return resourceID;
        }

        @Override
        public void applyEffect() {
            // Multiplicative: power 0.2 turns a multiplier of 1.0 into 1.2, and applying it again
            // gives 1.44.
            Manager.getGameState().setBackgroundPeopleMultiplier(
                    Manager.getGameState().getBackgroundPeopleMultiplier() * (1 + power)
            );
        }
    }

    public static class ArtifactBonusProbability extends Artifact {

        @Override
        public int getIconId() {
            Context context = ClickerCoreApplication.getContext();
            int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable",
                    context.getPackageName());
            return resourceID;
        }

        @Override
        public void applyEffect() {
            // Both bonus probabilities are scaled by the same factor of 1 plus power.
            Manager.getGameState().setBonusX3Probability(Manager.getGameState().getBonusX3Probability() * (1 + power));
            Manager.getGameState().setBonusX7Probability(Manager.getGameState().getBonusX7Probability() * (1 + power));
        }
    }

    public static class ArtifactPPCByPPS extends Artifact {

        @Override
        public int getIconId() {
            return R.drawable.artifact_ppc_by_pps;
        }

        @Override
        public void applyEffect() {
            // Unlike the multiplicative effects, power is added linearly here.
            Manager.getGameState().setPowerPPCByPPS(
                    Manager.getGameState().getPowerPPCByPPS() + power
            );
        }
    }

    public static class ArtifactX3Multiplier extends Artifact {

        @Override
        public int getIconId() {
            return R.drawable.artifact_bonus_x3;
        }

        @Override
        public void applyEffect() {
            // Power is the direct factor here rather than 1 plus power; a time of 30000 with power
            // 1.5 becomes 45000, and the long cast drops any fraction.
            Manager.getGameState().setBonusX3Time((long) (Manager.getGameState().getBonusX3Time() * power));
        }

    }

    public static class ArtifactX7Multiplier extends Artifact {

        @Override
        public int getIconId() {
            return R.drawable.artifact_bonus_x7;
        }

        @Override
        public void applyEffect() {
            Manager.getGameState().setBonusX7Time((long) (Manager.getGameState().getBonusX7Time() * power));
        }

    }

    public static class ArtifactBonusMultiplier extends Artifact {

        @Override
        public int getIconId() {
            return R.drawable.artifact_bonus_all;
        }

        @Override
        public void applyEffect() {
            // The same factor is applied to both bonus durations, each truncated by its own cast.
            Manager.getGameState().setBonusX3Time((long) (Manager.getGameState().getBonusX3Time() * power));
            Manager.getGameState().setBonusX7Time((long) (Manager.getGameState().getBonusX7Time() * power));
        }
    }

    public static class ArtifactBuildingConstructionSpeed extends Artifact {

        @Override
        public int getIconId() {
            return R.drawable.artifact_building_time;
        }

        @Override
        public void applyEffect() {
            // Lowers the additional multiplier by power times the next building speed multiplier;
            // with additional 1.0, next 1.0 and power 0.1 the result is 0.9.
            Manager.getGameState().setAdditionalBuildingSpeedMultiplier(
                    Manager.getGameState().getAdditionalBuildingSpeedMultiplier() -
                            power * (Manager.getGameState().getNextBuildingSpeedMultiplier())
            );
        }

    }

    public static class ArtifactHeatMultiplierMax extends Artifact {

        @Override
        public int getIconId() {
            return R.drawable.artifact_heat_multiplier_max;
        }

        @Override
        public void applyEffect() {
            // Raises the next heat maximum by a power fraction of the default maximum, so stacked
            // artifacts add equal amounts.
            Manager.getGameState().setNextHeatMultiplierMax(
                    Manager.getGameState().getNextHeatMultiplierMax() + power * Manager.getGameDefaults().getHeatMultiplierMax()
            );
        }

    }

    public static class ArtifactTerminalBonus extends Artifact{

        @Override
        public int getIconId() {
            Context context = ClickerCoreApplication.getContext();
            int resourceID = context.getResources().getIdentifier(getCaptionInternal().toLowerCase(Locale.ENGLISH), "drawable",
                    context.getPackageName());
            return resourceID;
        }

        @Override
        public boolean isAvailable() {
            if (!super.isAvailable()) return false;

            // For this kind power holds a bonus type number, truncated to int, and the artifact is
            // offered only while that bonus type is not already available.
            int bonusType = (int) power;
            return !Manager.getGameState().hasAvailableTerminalHashBonus(bonusType);
        }

        @Override
        public void applyEffect() {
            int bonusType = (int) power;
            // Guard against adding the same bonus type twice if applyEffect runs when the bonus
            // already exists.
            if (Manager.getGameState().hasAvailableTerminalHashBonus(bonusType)) return;

            Manager.getGameState().addAvailableTerminalHashBonus(bonusType);
        }
    }
}
