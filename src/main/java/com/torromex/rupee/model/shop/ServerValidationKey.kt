/*
 * Holds one string key, built once on first access of the object and read through pblckKey. The
 * init block joins three literal pieces: the first with every character shifted down by one, the
 * middle one unchanged, and the last reversed and then shifted up by one.
 */
package com.torromex.rupee.model.shop

import com.torromex.rupee.R
import com.torromex.rupee.controller.core.ClickerCoreApplication

object ServerValidationKey {

    private var serverValidKey: String

    /**
     * Read-only access to the assembled key; the backing field is private and set only in init.
     */
    val pblckKey: String
        get() = serverValidKey

    init {
        serverValidKey = ClickerCoreApplication.getContext().getString(R.string.iab_64_base_key)

        // The key is assembled from three separately encoded parts
        serverValidKey = decrementEachLetter("NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBkc{3wvO04BZq3S") + getMiddleBit() +
                incrementEachLetter(reverseString("A@P@CHPjS.hdyxPkbC4SEh`fc`Q7heNnOre"))
    }

    /**
     * Each UTF-16 unit moves back by one, so "B" becomes "A".
     */
    private fun decrementEachLetter(string: String): String {
        val cs = string.toCharArray()
        val cp = cs.size
        for (i in 0 until cp) {
            cs[i]--
        }
        return String(cs)
    }

    private fun getMiddleBit(): String {
        return "rii+DydwM1X1c7ptCuyr2GNnBZxMDXOa6w4hBY12AZKsXRjtGyw54pcSahHzKvWTvt0HNwgQ75RRUT3LwYEhFmYmk+55PQz69EVAoZExkMcc4RALs4yAcLZIzAKHK+xWUkTNC12PK0hmnuZGI+Fd+AStYJthHo91z3eVPfNAHgCsEoyYjKmvfLwQLhNBvAmeT3t/ZuBUFYkmG495Cw3FENEZ9Mas//6lQ47kFClKyq3qJR0e2IHeTFchgyJoegTXwuOqkxrwIkguLc0AD0AgcbtmnScvYDheQaDxc/HJuQg"
    }

    /**
     * Each unit moves forward by one, so "A" becomes "B".
     */
    private fun incrementEachLetter(string: String): String {
        val cs = string.toCharArray()
        val cp = cs.size
        for (i in 0 until cp) {
            cs[i]++
        }
        return String(cs)
    }

    /**
     * Runs before incrementEachLetter in init, so "ab" becomes "ba" and then "cb".
     */
    private fun reverseString(string: String): String {
        return StringBuilder(string).reverse().toString()
    }
}
