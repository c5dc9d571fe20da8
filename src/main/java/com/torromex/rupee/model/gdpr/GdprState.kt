/*
 * Holds the last consent-prompt time and copies it to and from a JSONObject under one key.
 */
package com.torromex.rupee.model.gdpr

import org.json.JSONException
import org.json.JSONObject

class GdprState {

    companion object {
        private const val CDR_LAST_GDPR_TIME = "last_gdpr_time"

        fun initWithCoder(decoder: JSONObject?): GdprState? {
            if (decoder == null) return null

            return GdprState().apply {
                // optLong yields 0 for a missing key, which GdprManager then replaces with the
                // current time.
                lastGdprTimestamp = decoder.optLong(CDR_LAST_GDPR_TIME)
            }
        }
    }

    var lastGdprTimestamp = 0L

    fun encodeWithCoder(aCoder: JSONObject) {
        try {
            aCoder.put(CDR_LAST_GDPR_TIME, lastGdprTimestamp)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
