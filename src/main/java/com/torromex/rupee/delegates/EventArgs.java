/*
 * Marker interface with no members, used as the required bound for event handler payload types.
 */
package com.torromex.rupee.delegates;

public interface EventArgs {
}
