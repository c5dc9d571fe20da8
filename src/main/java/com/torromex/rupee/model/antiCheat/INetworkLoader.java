/*
 * The contract through which CryptoAntiCheatModule asks for verified server time.
 */
package com.torromex.rupee.model.antiCheat;

import com.torromex.rupee.delegates.Action;

interface INetworkLoader {
    void loadNetworkTime(boolean fromStartData, Action<Long> onSuccess, Action<String> onError, Runnable onCheatDetected);
}
