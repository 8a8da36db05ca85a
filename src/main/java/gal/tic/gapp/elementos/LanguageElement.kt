/*
 * Describes one entry of a language picker: a display name, the code stored as value, a flag
 * drawable and whether the entry is the active choice. Each companion factory builds one fixed
 * entry and takes only the active flag from the caller. languageNameFor turns a stored code back
 * into a display name. Each name is spelled in its own language, so it does not change with the
 * app's current locale.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker

import gal.tic.gapp.selfservice.R

@RuntimeMarker
class LanguageElement(
    val name: String,
    val value: String,
    val icon: Int,
    val selected: Boolean
) {

    /**
     * Anything that renders the entry through toString shows only the language name, for example
     * "Deutsch" for the german entry.
     */
    override fun toString(): String {
        return name
    }

    /**
     * Each display name is defined once here and shared by the factories and by languageNameFor,
     * so renaming it here changes both.
     */
    companion object {
        private const val NAME_SPANISH = "Español"
        private const val NAME_GALICIAN = "Galego"
        private const val NAME_CATALAN = "Català"
        private const val NAME_ENGLISH = "English"
        private const val NAME_PORTUGUESE = "Português"
        private const val NAME_FRENCH = "Français"
        private const val NAME_CHINESE = "简体中文"
        private const val NAME_POLISH = "Polski"
        private const val NAME_RUSSIAN = "русский"
        private const val NAME_ITALIAN = "Italiano"
        private const val NAME_CROATIAN = "Hrvatski"
        private const val NAME_GERMAN = "Deutsch"
        private const val NAME_TURKISH = "Türkçe"

        /**
         * Each factory pairs a fixed name with the code that languageNameFor maps back to that
         * name. For example, galician(true) gives name "Galego", value "gl", selected true.
         */
        @JvmStatic
        fun galician(active: Boolean): LanguageElement {
            return LanguageElement(NAME_GALICIAN, "gl", R.mipmap.flag_gl, active)
        }

        @JvmStatic
        fun italian(active: Boolean): LanguageElement {
            return LanguageElement(NAME_ITALIAN, "it", R.mipmap.flag_it, active)
        }

        @JvmStatic
        fun portuguese(active: Boolean): LanguageElement {
            return LanguageElement(NAME_PORTUGUESE, "pt", R.mipmap.flag_pt, active)
        }

        @JvmStatic
        fun polish(active: Boolean): LanguageElement {
            return LanguageElement(NAME_POLISH, "pl", R.mipmap.flag_pl, active)
        }

        @JvmStatic
        fun german(active: Boolean): LanguageElement {
            return LanguageElement(NAME_GERMAN, "de", R.mipmap.flag_de, active)
        }

        @JvmStatic
        fun croatian(active: Boolean): LanguageElement {
            return LanguageElement(NAME_CROATIAN, "hr", R.mipmap.flag_hr, active)
        }

        @JvmStatic
        fun chinese(active: Boolean): LanguageElement {
            return LanguageElement(NAME_CHINESE, "zh", R.mipmap.flag_cn, active)
        }

        @JvmStatic
        fun catalan(active: Boolean): LanguageElement {
            return LanguageElement(NAME_CATALAN, "ca", R.mipmap.flag_ca, active)
        }

        @JvmStatic
        fun english(active: Boolean): LanguageElement {
            return LanguageElement(NAME_ENGLISH, "en", R.mipmap.flag_en, active)
        }

        @JvmStatic
        fun french(active: Boolean): LanguageElement {
            return LanguageElement(NAME_FRENCH, "fr", R.mipmap.flag_fr, active)
        }

        @JvmStatic
        fun spanish(active: Boolean): LanguageElement {
            return LanguageElement(NAME_SPANISH, "es", R.mipmap.flag_es, active)
        }

        @JvmStatic
        fun russian(active: Boolean): LanguageElement {
            return LanguageElement(NAME_RUSSIAN, "ru", R.mipmap.flag_ru, active)
        }

        @JvmStatic
        fun turkish(active: Boolean): LanguageElement {
            return LanguageElement(NAME_TURKISH, "tr", R.mipmap.flag_and, active)
        }

        // Entry with the "def" code, shown under the given translated name.
        @JvmStatic
        fun defaultLanguage(active: Boolean, translatedName: String): LanguageElement {
            // languageNameFor does not list the "def" code, so passing it there returns the
            // caller's defaultLang and not this entry's name.
            return LanguageElement(translatedName, "def", R.mipmap.flag_and, active)
        }

        /**
         * Returns the display name for a language code, or [defaultLang] when the code is not known.
         */
        @JvmStatic
        fun languageNameFor(language: String, defaultLang: String): String {
            // Matching is exact and case-sensitive. "en" gives "English", but "EN" or "en-US" give
            // defaultLang.
            return when (language) {
                "ca" -> NAME_CATALAN
                "gl" -> NAME_GALICIAN
                "es" -> NAME_SPANISH
                "en" -> NAME_ENGLISH
                "fr" -> NAME_FRENCH
                "zh" -> NAME_CHINESE
                "pt" -> NAME_PORTUGUESE
                "pl" -> NAME_POLISH
                "ru" -> NAME_RUSSIAN
                "it" -> NAME_ITALIAN
                "hr" -> NAME_CROATIAN
                "tr" -> NAME_TURKISH
                else -> defaultLang
            }
        }
    }
}
