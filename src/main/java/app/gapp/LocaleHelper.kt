/*
 * Chooses the UI language from a saved preference or the system language and returns a Context
 * whose resources use it. wrap reads the "perfil" preferences, and applyLocale stores the choice
 * back and sets the JVM default Locale. It then either creates a configuration context on Android
 * N and later or updates the existing resources in place.
 */
package app.gapp

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import java.util.Locale

class LocaleHelper {
    companion object {
        /**
         * Two-letter ISO 639 language codes passed to Locale.
         */
        @JvmField
        val SPANISH: String = "es"
        @JvmField
        val ENGLISH: String = "en"
        @JvmField
        val CATALAN: String = "ca"
        @JvmField
        val GALICIAN: String = "gl"
        @JvmField
        val PORTUGUESE: String = "pt"
        @JvmField
        val FRENCH: String = "fr"
        @JvmField
        val ITALIAN: String = "it"
        @JvmField
        val CROATIAN: String = "hr"
        @JvmField
        val GERMAN = "de"
        @JvmField
        val RUSSIAN = "ru"
        @JvmField
        val CHINESE = "zh"
        @JvmField
        val POLISH = "pl"
        @JvmField
        val TURKISH = "tr"

        const val KEY_SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
        const val LANGUAGE_DEFAULT = "def"

        /**
         * A stored "def", which is also returned when the key is absent, means follow the system.
         * For example, with system "es" and nothing stored, this returns "es".
         */
        private fun getPersistedLanguage(context: Context, defaultLanguage: String)
                : String {
            val preferences = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
            val language = preferences.getString(KEY_SELECTED_LANGUAGE, LANGUAGE_DEFAULT)

            return if (language != LANGUAGE_DEFAULT) language!!
            else defaultLanguage
        }

        private fun persistLanguage(context: Context, language: String) {
            val preferences = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
            // A language equal to the system's language is stored as "def" rather than as its
            // code (the default Locale is the one applyLocale last set, not the system's).
            preferences.edit().putString(
                KEY_SELECTED_LANGUAGE,
                if (language != Resources.getSystem().configuration.locale.language) language else LANGUAGE_DEFAULT
            ).apply()
        }

        /**
         * Every wrap call rewrites the preference, so a stored code that matches the current
         * system language turns back into "def"; for example, a stored "gl" on a "gl" system
         * becomes "def".
         */
        private fun applyLocale(context: Context, language: String): Context {
            persistLanguage(context, language)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return createConfigContext(context, language)
            } else {
                return updateResourcesLegacy(context, language)
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        private fun createConfigContext(context: Context, language: String): Context {
            val locale = Locale(language)
            Locale.setDefault(locale)

            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)

            // Returns a new Context built from this configuration, which callers must use in place
            // of the old one.
            return context.createConfigurationContext(configuration)
        }

        private fun updateResourcesLegacy(context: Context, language: String): Context {
            val locale = Locale(language)
            Locale.setDefault(locale)

            val resources = context.resources
            val configuration = resources.configuration
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)

            // Before N the change is applied to the existing resources, so the same context is
            // returned.
            resources.updateConfiguration(configuration, resources.displayMetrics)

            return context
        }

        fun wrap(context: Context): Context {
            val language = getPersistedLanguage(context, Resources.getSystem().configuration.locale.language)
            return applyLocale(context, language)
        }
    }
}
