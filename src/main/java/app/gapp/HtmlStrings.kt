/*
 * Holds fixed strings and builds HTML anchor markup for links shown in app text.
 */
package app.gapp

class HtmlStrings {
    companion object {
        @JvmField
        val FACTORY = this

        @JvmField
        val ANONYMOUS_USER_NAME: String = "Anonymous User"

        @JvmField
        val LICENSE_LINK_OPEN: String =
            String.format("<a href=\"%s\">", "https://vendor.example/en/gapp-legal-license/")

        @JvmField
        val LINK_CLOSE = "</a>"

        /**
         * Wraps text in an anchor to a fixed permission page, closed with LINK_CLOSE; the text is
         * inserted as is, without escaping.
         */
        fun wrapInPermissionLink(text: String): String {
            return String.format(
                "<a href=\"%s\">",
                "https://vendor.example/en/you-dont-have-permission-to-perform-this-action-gapp"
            ) + text + LINK_CLOSE
        }

        fun toLink(text: String) = wrapInPermissionLink(text)
    }
}
