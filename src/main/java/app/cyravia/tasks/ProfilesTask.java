/*
 * Fetches the profiles available to the session user, feeds them to ProfileLoader and also returns
 * them to the caller as a JSON string. doInBackground sends a POST with no body and parses the
 * "myprofiles" array of a 200 reply twice. Gson keeps it as text in profilesJson, and org.json
 * turns it into a JSONArray for ProfileLoader.loadProfiles. The outcome is stored in result.
 * onPostExecute passes profilesJson to the callback only on success; every failure path sends null
 * instead.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.ProfileLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilesTask extends AsyncTask<Void, Void, GlpiApiError> {

    private GlpiApiError result;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns; it stays null unless the 200 branch parsed the body.
     */
    private String profilesJson;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    private final int requestId;
    /**
     * Part of built error messages and of the cancel text "Critical error 010".
     */
    private static final String errorCode = "010";

    public ProfilesTask(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.callback = callback;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            URL url = new URL(config.getApiUrl() + "/getMyProfiles");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // No output is enabled or written, so the request goes out with an empty body.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Session-Token", user.getSessionToken());
            connection.setConnectTimeout(config.getTimeoutMillis());
            connection.setReadTimeout(config.getTimeoutMillis());
            connection.connect();
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                // The raw body is logged only while a session is active and notifications are
                // enabled.
                if (AppState.getSessionActive()) {
                    if (AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                }
                // A body without a "myprofiles" array throws here, before ProfileLoader runs; for
                // example {"myprofiles":[{"id":1}]} yields profilesJson [{"id":1}].
                profilesJson = JsonParser.parseString(sb.toString()).getAsJsonObject().get("myprofiles").getAsJsonArray().toString();
                // The same text is parsed a second time into org.json types, because loadProfiles
                // takes a JSONArray.
                JSONObject response = new JSONObject(sb.toString());
                JSONArray myProfiles = response.getJSONArray("myprofiles");
                ProfileLoader.loadProfiles(myProfiles);
                // Reached only after both parses and the loader have succeeded.
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                try {
                    // A 400 or 401 body in JSON array form becomes a structured error; any other
                    // text is kept as is.
                    this.result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(br).getAsJsonArray());
                } catch (Exception e) {
                    // Error body is not JSON: use it as plain text
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (AppState.getSessionActive()) {
                        if (AppState.getNotificationsEnabled()) {
                            FirebaseCrashlytics.getInstance().log(sb.toString());
                        }
                    }
                } finally {
                    br.close();
                }
            } else {
                // Any other status keeps only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(connection.getResponseMessage());
            }
            connection.disconnect();
        } catch (Exception e) {
            // Exceptions from parsing or from ProfileLoader land here too, so profilesJson may
            // already be set while result is an error; onPostExecute then ignores it.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        if (!result.toString().equals("ok")) {
            callback.onResult(requestId, false, result, null);
        } else {
            // The profile list travels as the callback's fourth argument.
            callback.onResult(requestId, true, new GlpiApiError(), profilesJson);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError text;
        // A missing or empty result on cancel becomes a fixed message.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            text = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            text = result;
        }
        callback.onResult(requestId, false, text, null);
    }
}
