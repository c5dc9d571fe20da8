/*
 * Once the AppLovin SDK finishes initializing, this decides whether to show the consent form again
 * and records in the shared GdprState when it was last shown; onCompleted runs in every branch.
 */
package com.torromex.rupee.model.gdpr

import android.app.Activity
import com.torromex.rupee.model.Manager
import com.torromex.rupee.model.core.GameDefaults
import com.torromex.rupee.model.gdpr.modules.ApplovinMaxGdprModule

class GdprManager(val gdprState: GdprState) {

    private var applovinMaxModule = ApplovinMaxGdprModule()

    init {
        // A zero timestamp, as from a fresh or missing saved value, becomes now, so the first
        // repeat prompt waits a full gdprInterval.
        if (gdprState.lastGdprTimestamp <= 0) gdprState.lastGdprTimestamp = currentTime
    }

    fun checkGdpr(activity: Activity, onCompleted: () -> Unit) {
        applovinMaxModule.initialize {
            val gameDefaults: GameDefaults = Manager.getGameDefaults()
            if (gameDefaults.gdprRepeatable && (currentTime - gdprState.lastGdprTimestamp) > gameDefaults.gdprInterval) {
                applovinMaxModule.checkGdpr(activity) { consentDialogShown ->
                    if (consentDialogShown) gdprState.lastGdprTimestamp = currentTime
                    onCompleted()
                }
            } else onCompleted()
        }
    }

    private val currentTime get() = Manager.getAntiCheatManager().appTimer.actualTime / 1000
}
