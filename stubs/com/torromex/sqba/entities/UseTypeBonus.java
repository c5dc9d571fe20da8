// Stand-in for com.torromex.sqba.entities.UseTypeBonus of the maker's Sqba SDK, which can't be had.
package com.torromex.sqba.entities;

public enum UseTypeBonus {
    MASS
}
