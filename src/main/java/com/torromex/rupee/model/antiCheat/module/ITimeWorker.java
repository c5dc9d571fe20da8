/*
 * Last-pause timestamps in milliseconds, one for server time and one for the device clock.
 */
package com.torromex.rupee.model.antiCheat.module;

public interface ITimeWorker {
    long getLastPauseLocalGameTime();
    long getLastPauseGameTime();
}
