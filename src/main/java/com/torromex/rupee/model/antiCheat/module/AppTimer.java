/*
 * Clock that returns the last server time plus accumulated work time, in milliseconds; tick turns
 * frame seconds into whole-second steps.
 */
package com.torromex.rupee.model.antiCheat.module;

class AppTimer implements IAppTimer {

    private long serverTime;
    private long workTime;
    private float tickTime;

    public long getActualTime() {
        return serverTime + workTime;
    }

    void tick(float deltaTime) {
        tickTime += deltaTime;

        // Fractions carry over: 0.7 then 0.6 makes 1.3, which adds 1000 ms and keeps 0.3; a 2.5
        // total adds 2000 ms.
        if (tickTime >= 1) {
            if (tickTime < 2) {
                --tickTime;
                workTime += 1000;
            } else {
                long time = (long)(tickTime);
                tickTime -= time;
                workTime += time * 1000;
            }
        }
    }

    void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    void resetWorkTime() {
        workTime = 0;
    }

    public void addWorkTime(long workTime) {
        this.workTime += workTime;
    }
}
