/*
 * Gives typed setters over one FirebaseCrashlytics instance, and each passes its key and value to
 * the matching setCustomKey overload. Distinct names let DSL callers choose the value type
 * explicitly, and setting a key again overwrites its earlier value.
 */
package app.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics

public class CrashlyticsLogger(private val crashlytics: FirebaseCrashlytics) {
        fun setDoubleKey(key: String, value: Double) {
                crashlytics.setCustomKey(key, value)
        }

        fun setFloatKey(key: String, value: Float) {
            crashlytics.setCustomKey(key, value)
        }

        fun setIntKey(key: String, value: Int) {
            crashlytics.setCustomKey(key, value)
        }

        fun setLongKey(key: String, value: Long) {
            crashlytics.setCustomKey(key, value)
        }

        fun setStringKey(key: String, value: String) {
            crashlytics.setCustomKey(key, value)
        }

        fun setBooleanKey(key: String, value: Boolean) {
            crashlytics.setCustomKey(key, value)
        }
}
