/*
 * Supplies the ShopItem subclasses chosen by ShopItem.getByCaptionInternal, each granting its
 * reward in applyEffect through the game and shop managers. Soft packs add people, star packs add
 * stars with sale and double bonuses, subscriptions activate a subscription and are not
 * consumable, and offer items apply the current seasonal Offer. Effects read live game state at
 * the moment they are applied.
 */
package com.torromex.rupee.model.shop;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameManager;
import com.torromex.rupee.model.seasonalOffer.Offer;

public class ShopItems {

    public static class PeopleItem extends ShopItem {

        @Override
        public void applyEffect() {
            // The amount comes from the game state's soft price by money at the time of purchase,
            // not from a stored field.
            Manager.getGameManager().addPeople(Manager.getGameState().getSoftPriceByMoney());
        }
    }

    public static class StarsItem extends ShopItem {
        @Override
        public void applyEffect() {
            // Each bonus is added separately and truncated by the int cast. For example, 100 stars
            // with sale power 0.5 and double active give 100 + 50 + 100 + 50 = 300.
            Manager.getGameManager().addStars(getStars());
            if (isSaleActive()) {
                Manager.getGameManager().addStars((int)(getStars() * getSale().getPower()));
            }
            if (isDoubleActive()) {
                Manager.getGameManager().addStars(getStars());
                if (isSaleActive()) {
                    Manager.getGameManager().addStars((int)(getStars() * getSale().getPower()));
                }
            }
        }
    }

    public static class SubscriptionItem extends ShopItem {
        @Override
        public boolean isConsumable() {
            return false;
        }

        @Override
        public boolean isSubscription() {
            return true;
        }

        @Override
        public boolean isAvailable() {
            // Unavailable while a subscription is already active in the game state.
            return super.isAvailable() && !Manager.getGameState().isActiveSubscriptionIap();
        }

        @Override
        public void applyEffect() {
            // Resets the bug processor's start timer and broadcasts "ui_bug_ended" before
            // activating the subscription under this item's IAP name.
            Manager.getGameState().getBugProcessor().resetTimeToStart();
            Common.sendIntent("ui_bug_ended");
            Manager.getGameManager().setActivateSubscription(getIapName());
        }
    }

    public static class OfferItem extends ShopItem {

        @Override
        public void applyEffect() {
            // The offer is recorded as bought through the shop manager before its stars and people
            // are granted.
            Offer currentOffer = Manager.getShopManager().getActualOffer();
            Manager.getShopManager().buyOffer(currentOffer);
            Manager.getGameManager().addStars(currentOffer.getStars());
            Manager.getGameManager().addPeople(currentOffer.getPeopleReward());
            // The target id is the last available building's id plus the offer's delta; the lower
            // bound reads index 3, so the building list needs at least four entries.
            int offerId = Manager.getGameState().getLastAvailableBuilding().getIdentifier() + currentOffer.getBuildingsDelta();
            int firstBuildingId = Manager.getGameState().getBuildings().get(3).getIdentifier();
            int lastBuildingId = Manager.getGameState().getBuildings().get(Manager.getGameState().getBuildings().size() - 1).getIdentifier();
            // Clamp the target building id to the range [4th building, last building]
            if (offerId < firstBuildingId) {
                offerId = firstBuildingId;
            }
            if (offerId > lastBuildingId) {
                offerId = lastBuildingId;
            }
            GameManager gameManager = Manager.getGameManager();
            // Worked case: last available id 12 with delta 3 gives 15; if the last building id is
            // 14, it clamps to 14, and id 13 is upgraded by the offer's building amount.
            gameManager.upgradeBuildingWithId(offerId - 1, currentOffer.getBuildingsAmount());
        }
    }
}
