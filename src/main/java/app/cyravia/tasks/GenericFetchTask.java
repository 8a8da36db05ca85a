/*
 * Performs a GET for a caller-supplied API path on a background thread and hands a successful JSON
 * object body to TicketParser.parseTickets. doInBackground returns a GlpiApiError whose text is
 * "ok" after parsing, or describes the failure. onPostExecute turns that into a success callback
 * with an empty error or a failure callback with the error. onCancelled supplies a fallback
 * message if the task is cancelled.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.parse.TicketParser;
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

public class GenericFetchTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Appended verbatim to the API URL. Spaces are the only characters that get encoded, so any
     * other special characters must already be escaped by the caller.
     */
    private final String path;
    private final int requestId;
    private final ApiCallback listener;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;
    /**
     * Code used in exception messages and the cancellation fallback.
     */
    private final static String errorCode = "001";

    public GenericFetchTask(String path, ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.path = path;
        this.requestId = requestId;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // Example: a path of "/search/Ticket?x=a b" becomes "<api>/search/Ticket?x=a%20b". The
            // replacement covers the base URL as well as the path.
            URL url = new URL((config.getApiUrl() + path).replace(" ", "%20"));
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

            // 206 is accepted alongside 200, so a partial page is parsed like a full one.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(response.toString());
                }

                // The body must be a JSON object. An array or invalid JSON throws here and ends in
                // the outer catch with code "001".
                TicketParser.parseTickets(JsonParser.parseString(response.toString()).getAsJsonObject());

                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is read as a JSON array, with the raw text as
                // the fallback message.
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
                // Other statuses report just the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            // Network, timeout and parsing failures all become one message built with errorCode.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError glpiApiError) {
        // Success is recognised only by the exact text "ok"; any other text, including an empty
        // one, is treated as failure.
        if(glpiApiError.toString().equals("ok"))
            listener.onResult(requestId, true, new GlpiApiError(), null);
        else
            listener.onResult(requestId, false, glpiApiError, null);
    }

    @Override
    public void onCancelled() {

        // Used instead of onPostExecute after cancellation. A missing or empty result is replaced
        // with "Critical error 001".
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

        listener.onResult(requestId, false, result, null);
    }
}
