package app.cyravia.parse;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class HtmlText {
    /**
     * The first pass decodes entities, so escaped markup such as "&lt;b&gt;" is rendered by the
     * second pass.
     */
    public static Spanned toSpanned(String text) {
        //Go from HTML to plain text.
        String processedText = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH).toString();
        //Parse the resulting text as HTML again.
        return HtmlCompat.fromHtml(processedText, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
    }

    public static String escapeForHtml(String text) {
        // Example: "a\nb" gives "&lt;p&gt;a&lt;/p&gt;&lt;p&gt;b&lt;/p&gt;"; double quotes become
        // \".
        return ("&lt;p&gt;" + text.replaceAll("(\\r|\\n|\\r\\n)", "&lt;/p&gt;&lt;p&gt;") + "&lt;/p&gt;").replaceAll("\"", "\\\\\"");
    }
}
