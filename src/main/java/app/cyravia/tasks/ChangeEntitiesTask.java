/*
 * Switches the session's active entity on the server in the background and reports the outcome
 * through an ApiCallback tagged with requestId. doInBackground posts the entity id and recursion
 * flag, then turns the HTTP reply or any exception into a GlpiApiError held in the result field.
 * onPostExecute applies the change to the GlpiUser only when that result reads "ok". When the task
 * is cancelled, onCancelled runs instead of onPostExecute and reuses the same result field, with a
 * fixed message as fallback. refreshFlag plays no part in the request and is only handed back to
 * the callback.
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
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ChangeEntitiesTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final Entity entity;
    private final boolean recursive;
    /**
     * Passed unchanged as the last callback argument on every outcome: success, failure or cancel.
     */
    private final boolean refreshFlag;
    /**
     * Written on the worker thread and read by onCancelled, so it is null if cancellation comes
     * before any branch assigns it.
     */
    private GlpiApiError result;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    private final int requestId;
    /**
     * Fed to AppUtils.buildErrorMessage and to the cancel text, so a failure from this task
     * carries "003", e.g. "Critical error 003".
     */
    private static final String errorCode = "003";

    public ChangeEntitiesTask(Entity entity, boolean recursive, boolean refreshFlag, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.entity = entity;
        this.recursive = recursive;
        this.refreshFlag = refreshFlag;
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
            URL url = new URL(config.getApiUrl() + "/changeActiveEntities");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Session-Token", user.getSessionToken());
            connection.setConnectTimeout(config.getTimeoutMillis());
            connection.setReadTimeout(config.getTimeoutMillis());
            // Needed before getOutputStream, which otherwise refuses to accept a request body.
            connection.setDoOutput(true);

            // Getting the output stream opens the connection, so the later connect() call has no
            // further effect.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The id is sent quoted as a JSON string, while recursion is a bare boolean; for id 7
            // and recursive true the body is {"entities_id":"7","is_recursive":true}.
            String jsonInputString = "{\"entities_id\":\"" + entity.getId() + "\",\"is_recursive\":" + recursive + "}";
            writer.write(jsonInputString);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
            }
            // HttpURLConnection caches the status after the first read, so the repeated
            // getResponseCode calls do not resend the request.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the server's explanation is in the error stream, not the input
                // stream; a JSON array there becomes a structured error.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                try {
                    this.result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(br).getAsJsonArray());
                } catch (Exception e) {
                    // Error body is not JSON: use it as plain text
                    StringBuilder sb = new StringBuilder();
                    String output;
                    // Reads from the same reader the failed parse used, so the text holds whatever
                    // the parser had not consumed.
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
                // Any other status, such as 404 or 500, keeps only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(connection.getResponseMessage());
            }
            connection.disconnect();
        } catch (Exception e) {
            // Catches every failure in the block, including timeouts and unreachable hosts, so
            // this path also leaves a non-null result.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // The success marker is the GlpiApiError built from "ok" in the 200 branch; any other
        // string form counts as a failure.
        if (!result.toString().equals("ok")) {
            callback.onResult(requestId, false, result, refreshFlag);
        } else {
            // The user object changes only after the server has accepted the switch, so local
            // state never runs ahead of the session.
            user.setEntity(entity);
            user.setRecursive(recursive);
            callback.onResult(requestId, true, new GlpiApiError(), refreshFlag);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError text;
        // Covers a result that was never set and one whose text is empty; both become "Critical
        // error 003".
        if (result == null || TextUtils.isEmpty(result.toString())) {
            text = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            text = result;
        }
        callback.onResult(requestId, false, text, refreshFlag);
    }
}
