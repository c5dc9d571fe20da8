/*
 * Measures how long the app stayed paused, in seconds, and keeps a clock anchored to server time.
 * calculateOfflineTime uses the local clock unless the gap since the last pause is negative,
 * longer than the pause limit, or a forced reload is requested. In those cases it asks the
 * subclass for server time, stores it in the AppTimer and restarts its work time, which tick then
 * advances.
 */
package com.torromex.rupee.model.antiCheat.module;

import com.torromex.rupee.delegates.Action;

public abstract class AntiCheatModule {
    private static final float MAX_AVAILABLE_PAUSE_TIME = 600f;
    private AppTimer appTimer = new AppTimer();
    private ITimeWorker timeWorker;
    private float offlineTime;
    private final float maxPauseTime;
    private boolean offlineTimeFromServer;

    protected abstract void loadCurrentServerTime(boolean force, Action<Long> onSuccess, Action<String> onFailed, Runnable onTimeout);


    public IAppTimer getAppTimer() { return appTimer; }
    public final float getOfflineTime() { return offlineTime; }
    public final boolean isNeedUpdateServerTime() {
        float timeAfterLastPause = getLocalOfflineTime();
        // With a 300 s limit, a 400 s gap and a clock set back (a negative gap) both return true.
        return timeAfterLastPause < 0 || timeAfterLastPause > maxPauseTime;
    }

    public final void tick(float deltaTime) {
        appTimer.tick(deltaTime);
    }

    public final void calculateOfflineTime(boolean isInfinityConnection, final Runnable onSuccess, Action<String> onError, Runnable onTimeout) {
        boolean updateServerTime = isInfinityConnection || isNeedUpdateServerTime();

        if (updateServerTime) {
            // Until this callback runs, offlineTime keeps its previous value; on error or timeout
            // it is never updated.
            loadCurrentServerTime(isInfinityConnection, serverTime -> {
                float timeAfterLastPause = getServerOfflineTime(serverTime);
                appTimer.setServerTime(serverTime);
                appTimer.resetWorkTime();

                offlineTime = timeAfterLastPause;
                offlineTimeFromServer = true;

                if (onSuccess != null) onSuccess.run();
            }, onError, onTimeout);
        } else {
            offlineTime = getLocalOfflineTime();
            offlineTimeFromServer = false;

            if (onSuccess != null) onSuccess.run();
        }
    }

    protected AntiCheatModule(ITimeWorker timeWorker, float maxPauseTime) {
        this.timeWorker = timeWorker;
        // Limits above 600 seconds are cut to 600.
        this.maxPauseTime = Math.min(maxPauseTime, MAX_AVAILABLE_PAUSE_TIME);
    }

    private float getServerOfflineTime(long serverTime) {
        return getOfflineTime(serverTime, timeWorker.getLastPauseGameTime());
    }

    private float getLocalOfflineTime() {
        return getOfflineTime(System.currentTimeMillis(), timeWorker.getLastPauseLocalGameTime());
    }

    public final boolean isOfflineTimeFromServer() {
        return offlineTimeFromServer;
    }
    private float getOfflineTime(long time, long pauseTime) {
        // Converts milliseconds to seconds: timestamps 90500 ms apart give 90.5 s.
        return (time - pauseTime) / 1000f;
    }
}
