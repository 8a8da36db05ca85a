/*
 * Holds two optional Firebase consent statuses, and toMap puts in only the ones that are set, so
 * unset statuses are left out of the map.
 */
package app.analytics.consent

import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType

class ConsentSettings {
    var adStorage: ConsentStatus? = null
    var analyticsStorage: ConsentStatus? = null

    fun toMap(): MutableMap<ConsentType, ConsentStatus> {
        val map: MutableMap<ConsentType, ConsentStatus> = mutableMapOf()
        adStorage?.let { map.put(ConsentType.AD_STORAGE, it) }
        analyticsStorage?.let { map.put(ConsentType.ANALYTICS_STORAGE, it) }
        return map
    }
}
