package app.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

/**
 * The [FirebaseCrashlytics] instance.
 */
val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()

/**
 * A helper method to allow for DSL-style customization of the [FirebaseCrashlytics] logger.
 */
fun FirebaseCrashlytics.customize(init: CrashlyticsLogger.() -> Unit) {
        // A new logger wraps this instance on each call, and its setters write straight to it.
        CrashlyticsLogger(this).apply(init)
}

public const val LIBRARY_NAME: String = "fire-cls-ktx"
