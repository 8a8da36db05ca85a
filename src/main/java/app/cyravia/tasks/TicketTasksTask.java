/*
 * Loads the tasks of one ticket over the API on a background thread and hands the returned JSON
 * array, together with the user, to TaskSync.loadTasks. doInBackground returns a GlpiApiError
 * whose text is "ok" after loading, or a failure message otherwise. onPostExecute and onCancelled
 * report to the listener, always with true as the last argument. The result field is shared so
 * that a cancellation can report an error already reached.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.parse.TaskSync;
import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TicketTasksTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final int ticketId;
    private final int requestId;
    private final ApiCallback listener;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;
    /**
     * Code embedded in exception messages and the cancellation fallback.
     */
    private static final String errorCode = "021";

    public TicketTasksTask(int ticketId, ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestId = requestId;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {

            // The sub-resource name changes case with isHelpdesk. Example: ticket 42 for a
            // helpdesk user gives
            // "<api>/Ticket/42/TicketTask/?expand_dropdowns=true&order=DESC&range=0-100", with
            // newest tasks first and rows bounded by range 0-100.
            URL url = new URL(config.getApiUrl() +
                "/Ticket/" +
                ticketId +
                (user.isHelpdesk() ? "/TicketTask" : "/tickettask") +
                "/?expand_dropdowns=true&order=DESC&range=0-100");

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

            // 206 is accepted alongside 200, so a partial list is loaded like a full one.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

                // Parsed straight from the stream with no intermediate string. The body must be a
                // JSON array; an object or invalid JSON throws into the outer catch.
                JsonArray jsonResult = JsonParser.parseReader(new InputStreamReader(urlConnection.getInputStream())).getAsJsonArray();

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    // The logged text is Gson's re-serialization of the array, not the raw bytes
                    // received.
                    FirebaseCrashlytics.getInstance().log(jsonResult.toString());
                }

                TaskSync.Companion.loadTasks(jsonResult, user);

                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is parsed as a JSON array when possible,
                // otherwise taken as plain text.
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
                // Other statuses carry only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();
        } catch(Exception e) {
            // Any exception, including a failure inside TaskSync, becomes a message tagged with
            // "021".
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if(AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public void onCancelled() {

        // Runs in place of onPostExecute after cancel. An empty or missing result becomes
        // "Critical error 021".
        if(result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

        listener.onResult(requestId, false, result, true);
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // A success passes an empty GlpiApiError, and a failure passes the error as returned by
        // doInBackground.
        if(!result.toString().equals("ok"))
            listener.onResult(requestId, false, result, true);
        else
            listener.onResult(requestId, true, new GlpiApiError(), true);
    }
}
