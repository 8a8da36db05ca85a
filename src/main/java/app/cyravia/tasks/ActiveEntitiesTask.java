/*
 * Fetches the session's active entity from the API on a background thread and reports it to an
 * ApiCallback. doInBackground sends an authenticated GET, parses the body into the activeEntity
 * and activeEntityRecursive fields, and returns a GlpiApiError whose text is "ok" on success or
 * describes the failure. onPostExecute reads that text to choose how it calls the listener, and
 * onCancelled reports a failure instead if the task is cancelled. The two entity fields are
 * written only by doInBackground and read only afterwards, so they hold parsed values only when
 * the result is "ok".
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
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ActiveEntitiesTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final ApiCallback listener;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Written by doInBackground and read again by onCancelled, so a cancelled task reports
     * whatever error had already been reached before falling back to a generic message.
     */
    private GlpiApiError result;
    /**
     * Code carried in every error message this task builds, both for caught exceptions and for
     * cancellation.
     */
    private static final String errorCode = "025";
    private boolean activeEntityRecursive;
    private Entity activeEntity;

    public ActiveEntitiesTask(ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.listener = listener;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // The session token from GlpiUser authenticates the call, and the connect and read
            // timeouts both use the same millisecond value from config.
            URL url = new URL(config.getApiUrl() + "/getActiveEntities");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());
            urlConnection.connect();

            // The status line goes to Crashlytics only when notifications are enabled; the body is
            // logged further down only if a session is also active.
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " " + "(" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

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

                // The entity keeps only the id and gets an empty name. If active_entity or its id
                // is missing, the exception ends in the outer catch and the result is never "ok".
                activeEntity = new Entity(json.getJSONObject("active_entity").getInt("id"), "");
                try {
                    // Example: {"active_entity_recursive": 1} makes getBoolean throw, so the catch
                    // reads it with getInt and 1 gives true, while 0 gives false.
                    activeEntityRecursive = json.getJSONObject("active_entity").getBoolean("active_entity_recursive");
                } catch(Exception e2) {
                    // the flag may come as a number instead of a boolean
                    activeEntityRecursive = json.getJSONObject("active_entity").getInt("active_entity_recursive") != 0;
                }

                // The literal "ok" is the success marker that onPostExecute compares against.
                result = GlpiApiError.Companion.fromMessage("ok");

            } else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the detail is in the error stream. It is read first as a JSON
                // array for fromJsonArray, and if that fails, as plain text.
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
                // Any other status, such as 404 or 500, reports only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            // Network failures, timeouts and malformed JSON all end here and become a message
            // tagged with errorCode.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Runs on the main thread. On success the recursive flag travels as the text "true" or
        // "false" in the error slot, with activeEntity as the payload; a failure passes a null
        // payload.
        if(!result.toString().equals("ok"))
            listener.onResult(requestId, false, result, null);
        else
            listener.onResult(requestId, true, GlpiApiError.Companion.fromMessage(activeEntityRecursive + ""), activeEntity);
    }

    @Override
    public void onCancelled() {

        // AsyncTask calls this instead of onPostExecute after cancellation. A missing or empty
        // result becomes "Critical error 025", so the listener always receives a message.
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

        listener.onResult(requestId, false, result, null);
    }
}
