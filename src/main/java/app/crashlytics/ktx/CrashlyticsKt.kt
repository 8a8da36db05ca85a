package app.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import e.b.d.a0.b

/**
 * The [FirebaseCrashlytics] instance.
 */
val b.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()

/**
 * A helper method to allow for DSL-style customization of the [FirebaseCrashlytics] logger.
 */
fun FirebaseCrashlytics.customize(init: CrashlyticsLogger.() -> Unit) {
        // A new logger wraps this instance on each call, and its setters write straight to it.
        CrashlyticsLogger(this).apply(init)
}

public const val LIBRARY_NAME: String = "fire-cls-ktx"
