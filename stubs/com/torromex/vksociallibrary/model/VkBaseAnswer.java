// Stand-in for com.torromex.vksociallibrary.model.VkBaseAnswer of the maker's VK helper library, which
// can't be had: what the VK screen earned.
package com.torromex.vksociallibrary.model;

public class VkBaseAnswer {
    public double countCoins;
}
