/*
 * Wraps the AppLovin SDK: one call starts it, and the other shows the consent form only to users
 * the SDK places in the GDPR region, reporting whether it was shown.
 */
package com.torromex.rupee.model.gdpr.modules

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.torromex.rupee.controller.core.ClickerCoreApplication
import timber.log.Timber

class ApplovinMaxGdprModule {

    fun initialize(completionHandler: () -> Unit) {
        AppLovinSdk.initializeSdk(ClickerCoreApplication.getContext()) { completionHandler() }
    }

    fun checkGdpr(activity: Activity, completionHandler: (Boolean) -> Unit) {
        AppLovinSdk.getInstance(ClickerCoreApplication.getContext()).apply {
            if (configuration.consentFlowUserGeography != AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) completionHandler(false)
            else cmpService.showCmpForExistingUser(activity) { e ->
                e?.let { Timber.d(it.cmpMessage) }
                // This is true only when the form finished without error; an error is logged and
                // reported as false.
                completionHandler(e == null)
            }
        }
    }
}
