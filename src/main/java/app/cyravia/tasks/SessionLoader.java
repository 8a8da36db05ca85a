/*
 * Fetches the full session for the user's session token from config.getApiUrl() +
 * "/getFullSession" and copies its fields into the shared GlpiUser and into the priority label map
 * of ConfigGapp. doInBackground does all network and parsing work on a background thread and
 * stores the outcome in result. onPostExecute or onCancelled then reports that outcome to the
 * ApiCallback under requestId. A GlpiApiError built from the message "ok" marks success. Every
 * other path, including exceptions, reports success false with a message-bearing error.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SessionLoader extends AsyncTask<Void,Void,GlpiApiError> {
    /**
     * Tag passed to AppUtils.buildErrorMessage and used in the "Critical error 007" fallback, so
     * failures from this task can be told apart from other loaders.
     */
    private static final String errorCode = "007";
    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    /**
     * Written by doInBackground and read again in onCancelled, which AsyncTask calls instead of
     * onPostExecute after cancel(); it stays null if cancellation comes before any outcome was
     * assigned.
     */
    private GlpiApiError result;


    public SessionLoader(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.callback = callback;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() { }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            URL url = new URL(config.getApiUrl() + "/getFullSession");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Session-Token", user.getSessionToken());
            // Connect and read both use timeoutMillis; a value of 0 means HttpURLConnection waits
            // without limit.
            con.setConnectTimeout(config.getTimeoutMillis());
            con.setReadTimeout(config.getTimeoutMillis());

            con.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + con.getResponseCode() + ") " + con.getResponseMessage());
            // Only 200 counts as success here; 206 or any other code outside 400 and 401 falls to
            // the final else and is reported by its reason phrase.
            if (con.getResponseCode() == 200) {    // Success
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String currentLine;
                while ((currentLine = in.readLine()) != null)
                    sb.append(currentLine);

                // The raw session body is logged only while a session is active and notifications
                // are enabled, a stricter condition than the status-line log above.
                if (AppState.getSessionActive() && AppState.getNotificationsEnabled())
                    FirebaseCrashlytics.getInstance().log(sb.toString());

                JsonObject response;
                // If Gson cannot turn the text into an object, the text is re-serialized through
                // org.json's JSONObject and parsed again; if that also fails, the exception
                // reaches the outer catch and an error is reported.
                try {
                    response = JsonParser.parseString(sb.toString()).getAsJsonObject();
                } catch (Exception e) {
                    response = JsonParser.parseString(new JSONObject(sb.toString()).toString()).getAsJsonObject();
                }

                // Get user info
                String entityName = response.getAsJsonObject("session").getAsJsonPrimitive("glpiactive_entity_name").getAsString();
                // Cuts everything from " (tree" onward, e.g. "Sales (tree 3)" becomes "Sales";
                // names without that marker are kept whole.
                if (entityName.contains(" (tree"))
                    entityName = entityName.substring(0,entityName.indexOf(" (tree"));
                // A missing "session" object or key makes these chained getters yield null and
                // throw, which the outer catch turns into an error result; only the fields wrapped
                // in their own try blocks are optional.
                user.setEntity(new Entity(response.getAsJsonObject("session").getAsJsonPrimitive("glpiactive_entity").getAsInt(),entityName));
                // ticket_status is read as an object first, then as an array, and null is stored
                // when neither form can be read.
                try {
                    user.setTicketStatusRights(response.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonObject("ticket_status"));
                } catch (Exception e) {
                    try {
                        user.setTicketStatusRights(response.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonArray("ticket_status"));
                    } catch (Exception ex) {
                        user.setTicketStatusRights(null);
                    }
                }
                user.setTicketRights(response.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonPrimitive("ticket").getAsInt());
                // getAsJsonPrimitive gives null for a missing key, so getAsInt throws
                // NullPointerException and the user is marked not enabled; a value of 1 enables,
                // any other number disables.
                try{
                    user.setEnabled(response.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonPrimitive("plugin_tam_active_timer").getAsInt() == 1);
                } catch (NullPointerException e) {
                    user.setEnabled(false);
                }
                user.setActiveProfileId(response.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonPrimitive("id").getAsInt());
                // If either name part is missing or unreadable, the real name becomes "Unknown"
                // instead of failing the whole load.
                try {
                    user.setRealName(response.getAsJsonObject("session").getAsJsonPrimitive("glpifirstname").getAsString() + " " +
                            response.getAsJsonObject("session").getAsJsonPrimitive("glpirealname").getAsString());
                } catch (Exception e) {
                    user.setRealName("Unknown");
                }
                user.setProfileName(response.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonPrimitive("interface").getAsString());
                user.setUserId(response.getAsJsonObject("session").getAsJsonPrimitive("glpiID").getAsInt());
                user.setLoginName(response.getAsJsonObject("session").getAsJsonPrimitive("glpiname").getAsString());

                // "1" and "true" in any case set recursion, so both numeric and boolean JSON
                // values work; "0", "false" or any other text clears it.
                if (response.getAsJsonObject("session").getAsJsonPrimitive("glpiactive_entity_recursive").getAsString().equalsIgnoreCase("1")||
                        response.getAsJsonObject("session").getAsJsonPrimitive("glpiactive_entity_recursive").getAsString().equalsIgnoreCase("true")) // Subentidades incluidas
                    user.setRecursive(true);
                else
                    user.setRecursive(false);

                // Priority labels
                config.getLabels().put(1,response.getAsJsonObject("session").getAsJsonPrimitive("glpipriority_1").getAsString());
                // These writes fill keys 1 to 6 of the shared label map from the background
                // thread; a missing priority key aborts via the outer catch after the user fields
                // above were already changed.
                config.getLabels().put(2, response.getAsJsonObject("session").getAsJsonPrimitive("glpipriority_2").getAsString());
                config.getLabels().put(3,response.getAsJsonObject("session").getAsJsonPrimitive("glpipriority_3").getAsString());
                config.getLabels().put(4,response.getAsJsonObject("session").getAsJsonPrimitive("glpipriority_4").getAsString());
                config.getLabels().put(5,response.getAsJsonObject("session").getAsJsonPrimitive("glpipriority_5").getAsString());
                config.getLabels().put(6,response.getAsJsonObject("session").getAsJsonPrimitive("glpipriority_6").getAsString());

                // "ok" is the success marker that onPostExecute checks for.
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == 400 || con.getResponseCode() == 401) {
                // For 400 and 401 the error body is parsed as a JSON array into a GlpiApiError; if
                // that fails, the remaining lines of the error stream become the message text.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                try {
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseReader(in).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {//Log
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    in.close();
                }
            } else
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            con.disconnect();
        } catch (Exception e) {
            // Network errors, timeouts and parse failures all end here; the message combines the
            // exception, errorCode and class name, and Crashlytics records the exception when
            // notifications are enabled.
            result  = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e,errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError response) {
        // Compares the string form of the result with "ok"; on success the callback gets a fresh
        // GlpiApiError instead of the marker object, and no payload.
        if (response.toString().equals("ok"))
            callback.onResult(requestId, true, new GlpiApiError(), null);
        else
            callback.onResult(requestId, false, response, null);
    }

    @Override
    public void onCancelled() {
        // Falls back to "Critical error 007" when no result or only an empty message exists, so a
        // cancelled task still reports a failure with text.
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResult(requestId, false,result, null);
    }
}
