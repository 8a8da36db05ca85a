/*
 * Sends a PUT to the ticket-satisfaction endpoint of the configured API for one ticket, carrying a
 * rating and a free-text comment, and reports the outcome to an ApiCallback under requestId.
 * doInBackground builds the JSON body and maps the HTTP reply to a GlpiApiError whose message is
 * "ok" on 200, storing it in result. onPostExecute or onCancelled then hands that outcome to the
 * callback. Crashlytics logging happens only while notifications are enabled in AppState.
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
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SatisfactionUpdateTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Passed to AppUtils.buildErrorMessage on exceptions and appended to the fallback message in
     * onCancelled, so reports from this task carry their own code.
     */
    private static final String SATISFACTION_ERROR_CODE = "044";

    private final float satisfaction;
    private final String comment;
    private final int requestId;
    private final ApiCallback callback;
    private final int ticketId;
    /**
     * Written by doInBackground and also read by onCancelled, which falls back to a generic
     * critical error while it is still null or empty.
     */
    private GlpiApiError result;
    private final GlpiUser user;
    private final ConfigGapp config;

    public SatisfactionUpdateTask(float satisfaction, String comment, int ticketId, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.satisfaction = satisfaction;
        this.comment = comment;
        this.requestId = requestId;
        this.callback = callback;
        this.ticketId = ticketId;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {
            URL url = new URL(config.getApiUrl() + "/Ticketsatisfaction/" + ticketId);

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            // Method, headers and timeouts must be set before getOutputStream, because that call
            // opens the connection; one timeout value covers both connecting and reading.
            httpConnection.setRequestMethod("PUT");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Session-Token", user.getSessionToken());
            httpConnection.setConnectTimeout(config.getTimeoutMillis());
            httpConnection.setReadTimeout(config.getTimeoutMillis());

            httpConnection.setDoOutput(true);
            OutputStream os = httpConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // Example: satisfaction 4.0f, ticketId 12 and comment Good give {"input": {
            // "tickets_id": "12", "satisfaction": "4.0","comment": "Good"}}; JSONObject.quote adds
            // the surrounding quotes and escapes quotes or backslashes inside the comment.
            writer.write("{\"input\": { \"tickets_id\": \"" + ticketId + "\", \"satisfaction\": \"" + satisfaction + "\",\"comment\": " + JSONObject.quote(comment) + "}}");

            writer.flush();
            writer.close();
            os.close();

            httpConnection.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + httpConnection.getResponseCode() + ") " + httpConnection.getResponseMessage());

            // Only 200 counts as success; 400 and 401 read the error stream, and any other status
            // uses the HTTP reason phrase as the message.
            if (httpConnection.getResponseCode() == 200) {
                //SITUACIÓN EN LA QUE GLPI MANDA UN 200 DESPUES DE EJECUTAR UNA OPERACION
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (httpConnection.getResponseCode() == 400 || httpConnection.getResponseCode() == 401) {
                //Error code: 401 (UNAUTHORIZED)
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream()));
                try {
                    // The error body is first parsed as a JSON array for fromJsonArray; if that
                    // parse fails, whatever the reader still yields is collected as plain text.
                    result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(reader).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    reader.close();
                }
            } else {
                result = GlpiApiError.Companion.fromMessage(httpConnection.getResponseMessage());
            }

            httpConnection.disconnect();
        } catch (Exception e) {
            // Any exception during the request replaces result with a message built from the
            // exception, the error code and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, SATISFACTION_ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;

    }

    @Override
    public void onPostExecute(GlpiApiError error) {
        // The success flag is true only when the error's string form equals "ok", the marker set
        // on HTTP 200; the error object is passed either way and the extra argument is null.
        callback.onResult(requestId, error.toString().equals("ok"), error, null);

        //SI LA PETICION HA SIDO REALIZADA CON EXITO
        if (error.toString().equals("ok")) {
        }

    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute when the task is cancelled, so this path reports only
        // failure; result is still null if cancellation came before doInBackground assigned it.
        GlpiApiError error = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + SATISFACTION_ERROR_CODE) : result;
        callback.onResult(requestId, false, error, null);
    }

}
