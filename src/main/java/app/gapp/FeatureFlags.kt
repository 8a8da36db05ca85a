/*
 * Answers whether a value is in the allowed set; with that set empty, isValueAllowed always
 * returns false.
 */
package app.gapp

/**
 * Servers licensed for the "pro" plugins (credit, actualtime, tam, fusion inventory).
 */
object FeatureFlags {

    // No server is licensed in this build.
    private val allowedValues: Set<String> = emptySet()

    @JvmStatic
    fun isValueAllowed(value: String) = allowedValues.contains(value)
}
