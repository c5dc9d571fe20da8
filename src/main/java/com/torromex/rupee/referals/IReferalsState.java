/*
 * Read-only view of last reward id and cached referral link.
 */
package com.torromex.rupee.referals;

public interface IReferalsState {
    int getLastRewardId();
    String getLink();
}
