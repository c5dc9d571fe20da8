/*
 * Extends AntiCheatModule with a server-time source. Every loadCurrentServerTime call is handed
 * unchanged to the INetworkLoader given at construction. AntiCheatManager supplies its
 * loadServerTime as that loader.
 */
package com.torromex.rupee.model.antiCheat;

import com.torromex.rupee.delegates.Action;
import com.torromex.rupee.model.antiCheat.module.AntiCheatModule;
import com.torromex.rupee.model.antiCheat.module.ITimeWorker;

class CryptoAntiCheatModule extends AntiCheatModule {
    private INetworkLoader networkLoader;

    protected CryptoAntiCheatModule(ITimeWorker timeWorker, INetworkLoader networkLoader, float updateTimeout) {
        super(timeWorker, updateTimeout);

        this.networkLoader = networkLoader;
    }

    @Override
    protected void loadCurrentServerTime(boolean fromStartData, Action<Long> onSuccess, Action<String> onError, Runnable onCheatDetected) {
        networkLoader.loadNetworkTime(fromStartData, onSuccess, onError, onCheatDetected);
    }
}
