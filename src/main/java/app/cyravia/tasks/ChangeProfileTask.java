/*
 * Asks the server to switch the session's active profile and, on success, chains into a second
 * task instead of reporting straight away. doInBackground posts the profile id and reduces the
 * reply or any exception to a GlpiApiError in the result field. onPostExecute either reports that
 * error to the callback or passes profileId, callback, requestId, user and config to
 * TaskLauncher.startFetchActiveProfile. The caller's success notice therefore comes from that
 * follow-up, not from this task. onCancelled reports a failure using whatever result was set.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.gapp.TaskLauncher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ChangeProfileTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final int profileId;
    private GlpiApiError result;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    private final int requestId;
    /**
     * Appears in built error messages and in the cancel text "Critical error 004".
     */
    private static final String errorCode = "004";

    public ChangeProfileTask(int profileId, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.profileId = profileId;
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
            URL url = new URL(config.getApiUrl() + "/changeActiveProfile");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Session-Token", user.getSessionToken());
            connection.setConnectTimeout(config.getTimeoutMillis());
            connection.setReadTimeout(config.getTimeoutMillis());
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The id is quoted, so profile 4 is sent as {"profiles_id":"4"}.
            String jsonInputString = "{\"profiles_id\":\"" + profileId + "\"}";
            writer.write(jsonInputString);
            writer.flush();
            writer.close();
            // The body must be fully written and closed before the status is read, since reading
            // the status completes the request.
            os.close();

            connection.connect();
            if (AppState.getNotificationsEnabled()) {
                // Logging reads the status, which sends the request; the checks below read the
                // cached value.
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Only 400 and 401 bodies are parsed; a JSON array becomes a structured error, and
                // anything else is kept as plain text.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                try {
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
                    // Runs whether or not parsing succeeded, so the error stream is closed on both
                    // paths.
                    br.close();
                }
            } else {
                // Falls back to the HTTP reason phrase for statuses other than 200, 400 and 401.
                result = GlpiApiError.Companion.fromMessage(connection.getResponseMessage());
            }
            connection.disconnect();
        } catch (Exception e) {
            // Turns any exception, including JSON, I/O and timeout failures, into an error
            // message, so this block never leaves result null.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Only the exact text "ok" counts as success; failures go to the callback with null as
        // extra data.
        if (!result.toString().equals("ok")) {
            callback.onResult(requestId, false, result, null);
        } else {
            // No callback is made here on success; the same callback and requestId are passed on
            // to the fetch task instead.
            TaskLauncher.startFetchActiveProfile(profileId, callback, requestId, user, config);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError text;
        // Cancellation before the result is set, or with empty result text, yields the fixed
        // message with this task's code.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            text = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            text = result;
        }
        callback.onResult(requestId, false, text, null);
    }
}
