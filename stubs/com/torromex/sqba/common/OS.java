// Stand-in for com.torromex.sqba.common.OS of the maker's Sqba SDK, which can't be had.
package com.torromex.sqba.common;

public enum OS {
    ANDROID
}
