/*
 * Base for shop fragments: each subclass reports one of the integer shop kinds 0 to 5 from
 * getShopKind, for example 5 for AddStarsMarketFragment.
 */
package com.torromex.rupee.controller.fragments;

public abstract class BaseShopFragment extends BaseFragment {
    // ENUM_SHOP_KIND
    public static final int ENUM_SHOP_KIND_NONE                 = 0;
    public static final int ENUM_SHOP_KIND_BUILDINGS_SHOP       = 1;
    public static final int ENUM_SHOP_KIND_POWERUPS_SHOP        = 2;
    public static final int ENUM_SHOP_KIND_ROULETTE_SHOP        = 3;
    public static final int ENUM_SHOP_KIND_MARKET_SHOP          = 4;
    public static final int ENUM_SHOP_KIND_ADD_STARS_SHOP       = 5;

    public abstract int getShopKind();
}
