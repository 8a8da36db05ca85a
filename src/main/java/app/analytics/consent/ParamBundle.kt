/*
 * Wraps one Android Bundle that callers fill through typed put methods and then read through
 * bundle. Each method calls the Bundle directly, so reusing a key replaces its earlier value.
 */
package app.analytics.consent

import android.os.Bundle

class ParamBundle {
    val bundle: Bundle = Bundle()

    fun putDouble(key: String, value: Double) {
        bundle.putDouble(key, value)
    }

    fun putLong(key: String, value: Long) {
        bundle.putLong(key, value)
    }

    fun putBundle(key: String, value: Bundle) {
        bundle.putBundle(key, value)
    }

    fun putString(key: String, value: String) {
        bundle.putString(key, value)
    }

    fun putParcelableArray(key: String, value: Array<Bundle>) {
        bundle.putParcelableArray(key, value)
    }
}
