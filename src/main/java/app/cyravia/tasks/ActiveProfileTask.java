/*
 * Runs the active-profile request on a background thread and reports the outcome to an
 * ApiCallback. doInBackground sends an authenticated GET, writes the parsed name into the shared
 * GlpiUser, and returns a GlpiApiError whose text is "ok" or a failure message. The user object is
 * therefore updated in two steps: the name on the worker thread and the id later on the main
 * thread. A failure after the name is set leaves the new name in place with the old id.
 * onCancelled reports a failure when the task is cancelled.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the active profile and stores its "interface" value as the user's profile name. On success
 * onPostExecute also stores profileId through setActiveProfileId.
 */
public class ActiveProfileTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final ApiCallback listener;
    private final int requestId;
    /**
     * The id the caller asks for. It is not sent in the request; it is copied onto the user only
     * once the read succeeds.
     */
    private final int profileId;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Shared between doInBackground and onCancelled, so a cancellation reports the last error
     * reached, if any.
     */
    private GlpiApiError result;
    /**
     * Code included in exception messages and in the cancellation fallback text.
     */
    private static final String errorCode = "024";

    public ActiveProfileTask(int profileId, ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.listener = listener;
        this.requestId = requestId;
        this.profileId = profileId;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // The same session-token header and config timeouts as the other requests; the
            // endpoint takes no parameters.
            URL url = new URL(config.getApiUrl() + "/getActiveProfile");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());
            urlConnection.connect();

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " " + "(" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

            // Unlike the search requests, only 200 counts as success here; 206 falls through to
            // the reason-phrase branch.
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(response.toString());
                }

                JSONObject json = new JSONObject(response.toString());

                // A missing active_profile object or interface key throws before "ok" is set, so
                // the outer catch produces the error and the id is never stored.
                user.setProfileName(json.getJSONObject("active_profile").getString("interface"));

                result = GlpiApiError.Companion.fromMessage("ok");

            } else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the body is read as a JSON array of errors, with a fallback to
                // the raw text when it is not one.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                try {
                    result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(reader).getAsJsonArray());
                } catch (Exception e) {

                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(response.toString());
                    }
                } finally {
                    reader.close();
                }
            } else {
                // Other statuses report only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            // Any exception, including a timeout or invalid JSON, becomes a message built with
            // errorCode "024".
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public void onPostExecute(GlpiApiError result) {
        // On success the listener gets an empty GlpiApiError and no payload. A failure passes the
        // error through unchanged.
        if(!result.toString().equals("ok"))
            listener.onResult(requestId, false, result, null);
        else {
            user.setActiveProfileId(profileId);
            listener.onResult(requestId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {

        // Called in place of onPostExecute after cancel. An empty or missing result becomes
        // "Critical error 024".
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

        listener.onResult(requestId, false, result, null);
    }
}
