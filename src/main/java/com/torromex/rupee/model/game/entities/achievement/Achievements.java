/*
 * Holds the concrete achievement kinds. Each is an Achievement subclass whose tick reads one
 * figure from the shared game state through Manager and compares it with the inherited
 * neededCount. When the figure reaches that target, tick calls gotAchievement, and it then records
 * the figure in lastCount. Whole-number counts are compared with a slack of 0.1, while
 * people-based figures use a slack scaled by the game defaults' satoshi multiplier. The
 * building-specific kinds also hand their count to checkGooglePlayAchievement after storing it.
 */
package com.torromex.rupee.model.game.entities.achievement;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.Building;

@SuppressWarnings({"ConstantConditions", "unused"})
public class Achievements {

	public static class AchievementTotalOnlineTime extends Achievement {

		@Override
		public void tick() {

			// whole seconds online
			double currentCount = Manager.getGameState().getTimeOnline() / 1000L;

			// The 0.1 slack turns the double comparison into "at least neededCount" for whole
			// counts: with neededCount 3600, a count of 3600 passes (3600 > 3599.9) and 3599 does
			// not. gotAchievement is called on every tick while this holds.
			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;
		}
	}

	public static class AchievementTotalArtifactCount extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().getBoughtArtifacts().size();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;
		}
	}

	public static class AchievementTotalPeopleByClick extends Achievement {

		@Override
		public void tick() {

			double currentCount = Manager.getGameState().getPeopleByClickTotal().getValue();

			// People values use a slack of 0.1 times the satoshi multiplier instead of a flat 0.1;
			// with a multiplier of 100 the target counts as met once the total is above
			// neededCount minus 10.
			if (currentCount > neededCount - Manager.getGameDefaults().getSatoshiMultiplier() * 0.1) {
				gotAchievement();
			}

			lastCount = currentCount;
		}
	}

	public static class AchievementTotalBuildingsOfKind extends Achievement {

		@Override
		public void tick() {

			// The building kind comes from the caption's numeric suffix, so
			// ACHIEVEMENT_BUILDINGS_BY_KIND_7 targets identifier 7; a suffix that is not an
			// integer makes parseInt throw NumberFormatException on every tick.
			int buildingIdentifier = Integer.parseInt(captionInternal.replace("ACHIEVEMENT_BUILDINGS_BY_KIND_", ""));

			double totalCount = 0;

			// Sums levels rather than counting entries, so two buildings of this kind at levels 3
			// and 4 give 7.
			for (Building building : Manager.getGameState().getBuildings()) {
				if (building.getIdentifier() == buildingIdentifier) {
					totalCount += building.getLevel();
				}
			}

			if (totalCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = totalCount;
		}
	}


	public static class AchievementTotalBuildings extends Achievement {

		@Override
		public void tick() {

			double totalCount = 0;

			// Total of all building levels; an empty building list gives 0, which meets only a
			// neededCount below 0.1.
			for (Building building : Manager.getGameState().getBuildings()) {
				totalCount += building.getLevel();
			}

			if (totalCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = totalCount;
		}
	}

	public static class AchievementPeoplePerSecond extends Achievement {

		@Override
		public void tick() {

			double currentCount = Manager.getGameState().getPeoplePerSecond().getValue();

			if (currentCount > neededCount - Manager.getGameDefaults().getSatoshiMultiplier() * 0.1) {
				gotAchievement();
			}

			lastCount = currentCount;
		}
	}

	public static class AchievementPeoplePerClick extends Achievement {

		@Override
		public void tick() {

			double currentCount = Manager.getGameState().getPeoplePerClick().getValue();

			if (currentCount > neededCount - Manager.getGameDefaults().getSatoshiMultiplier() * 0.1) {
				gotAchievement();
			}

			lastCount = currentCount;
		}
	}

	public static class AchievementTotalPeople extends Achievement {

		@Override
		public void tick() {

			double currentCount = Manager.getGameState().getPeopleTotal().getValue();

			if (currentCount > neededCount - Manager.getGameDefaults().getSatoshiMultiplier() * 0.1) {
				gotAchievement();
			}

			lastCount = currentCount;
		}
	}

	public static class AchievementBuildingPolice extends Achievement {

		@Override
		public void tick() {

			// Reads position 9 of the buildings list, not the building whose identifier is 9; a
			// list shorter than 10 makes get throw IndexOutOfBoundsException. The same holds for
			// positions 2, 14, 23, 47 and 54 in the kinds below.
			double currentCount = (double) Manager.getGameState().getBuildings().get(9).getLevel();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			// Called after lastCount is updated and whether or not the threshold was met, so it
			// receives every tick's count.
			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuildingHospital extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().getBuildings().get(2).getLevel();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuildingSpaceport extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().getBuildings().get(14).getLevel();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuildingTheater extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().getBuildings().get(23).getLevel();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuildingSpaceCenter extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().getBuildings().get(47).getLevel();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuildingSpaceG extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().getBuildings().get(54).getLevel();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuilding100 extends Achievement {

		@Override
		public void tick() {

			// The number in this class name is not used; the target comes only from neededCount,
			// and the next three kinds run the same code.
			double currentCount = (double) Manager.getGameState().buildingsTotal();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuilding500 extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().buildingsTotal();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuilding1500 extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().buildingsTotal();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}

	public static class AchievementBuilding25000 extends Achievement {

		@Override
		public void tick() {

			double currentCount = (double) Manager.getGameState().buildingsTotal();

			if (currentCount > neededCount - 0.1d) {
				gotAchievement();
			}

			lastCount = currentCount;

			checkGooglePlayAchievement(currentCount);
		}
	}
}
