/*
 * Builds comma-joined JSON member text one field at a time. The shared count makes the first
 * non-empty string or non-negative int field come out without a leading comma and every later one
 * with it. appendBoolean always leads with a comma and does not use up the first slot.
 */
package app.cyravia.parse;

import org.json.JSONObject;

public class JsonFieldBuilder {

    private int count = 0;

    private static String escapeJson(String value) {
        String quoted = JSONObject.quote(value);
        // quote wraps the escaped text in double quotes, and dropping the first and last
        // characters leaves only the escaped body.
        return quoted.substring(1, quoted.length() - 1);
    }

    private boolean consumeFirst() {
        if (count == 0) {
            count++;
            return true;
        } else {
            return false;
        }
    }

    public String appendBoolean(String fieldName, boolean value) {
        return "," + "\"" + fieldName + "\":" + (value ? "1" : "0");
    }

    public String appendString(String fieldName, String value) {
        // Null or empty values give "" and leave the first-field slot unused.
        if (value == null) {
            return "";
        } else if (!value.equalsIgnoreCase("")) {
            // Backslashes and tabs are escaped first, then escapeForHtml wraps the text in escaped
            // paragraph tags and escapes double quotes.
            return (consumeFirst() ? "" : ",") + "\"" + fieldName + "\":\"" + HtmlText.escapeForHtml(value.replace("\\", "\\\\").replace("\t", "\\t")) + "\"";
        } else {
            return "";
        }
    }

    public String appendInt(String fieldName, int value) {

        // A negative value adds no field and leaves the first-field slot unused.
        if (value >= 0) {
            return (consumeFirst() ? "" : ",") + "\"" + fieldName + "\":" + value;
        } else {
            return "";
        }
    }

    public String appendNestedString(String fieldName, String value) {
        if (value == null) {
            return "";
        } else if (!value.equalsIgnoreCase("")) {
            // The value is wrapped in an object under key "0", giving text like "f": { "0":"v"}.
            return (consumeFirst() ? "" : ",") + "\"" + fieldName + "\": { \"0\":\"" + escapeJson(value) + "\"}";
        } else {
            return "";
        }
    }

    public String appendPlainString(String fieldName, String value) {
        if (value == null) {
            return "";
        } else if (!value.equalsIgnoreCase("")) {
            return (consumeFirst() ? "" : ",") + "\"" + fieldName + "\":\"" + escapeJson(value) + "\"";
        } else {
            return "";
        }
    }
}
