/*
 * Opens a GLPI API session from a personal user token instead of a login and password.
 * doInBackground sends a GET to initSession with a user_token Authorization header and reduces the
 * reply to one GlpiApiError in result: the session token on 200, an error array or text on 400 or
 * 401, the status message on other codes, and a message tagged with ERROR_CODE on exceptions. On
 * success onPostExecute passes the stored value on to the callback under requestCode, while
 * onCancelled always reports failure.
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * This class is used to initialize a session in GLPI with a user token using GET
 */
public class UserSessionTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "055";
    private final String userToken;
    private final ApiCallback callback;
    private final int requestCode;
    private final ConfigGapp config;
    /**
     * Kept so onCancelled can report the last outcome; it is null if cancellation comes before
     * doInBackground assigns it.
     */
    private GlpiApiError result;

    public UserSessionTask(String userToken, ApiCallback callback, int requestCode, ConfigGapp config) {
        this.userToken = userToken;
        this.callback = callback;
        this.requestCode = requestCode;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            // Setup the URL from the GLPI API to make the petition
            URL url = new URL(this.config.getApiUrl() + "/initSession/");

            // Open the connection
            HttpURLConnection client = (HttpURLConnection) url.openConnection();

            // The Authorization value is "user_token " followed by the token as given, with no
            // encoding, unlike the Basic scheme.
            client.setRequestProperty("Authorization", "user_token " + this.userToken);

            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            client.setConnectTimeout(this.config.getTimeoutMillis());
            client.setReadTimeout(this.config.getTimeoutMillis());
            client.connect();

            // Logs the response code and message from the endpoint
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + client.getResponseCode() + ") " + client.getResponseMessage());

            // Store the response
            if (client.getResponseCode() == 200) { // The response has been OK
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String tempLine;

                // Lines are joined without separators because readLine strips terminators.
                while ((tempLine = in.readLine()) != null) {
                    sb.append(tempLine);
                }

                try {
                    // Try to get the session token
                    JSONObject jsonRoot = new JSONObject(sb.toString());
                    // Only a JSON object with session_token counts as success; the token is stored
                    // with the "ok" marker tested in onPostExecute.
                    this.result = new GlpiApiError(jsonRoot.getString("session_token"), "ok");
                } catch (Exception err) {
                    // For an HTML reply, text before "<!DOCTYPE" is dropped, so "x<!DOCTYPE html>"
                    // becomes "<!DOCTYPE html>".
                    if (sb.toString().contains("<!DOCTYPE")) { // The response is an HTML page
                        this.result = GlpiApiError.Companion.fromMessage(sb.toString().substring(sb.toString().indexOf("<!DOCTYPE")));
                    } else {
                        // Any other unparsable body becomes the message as it is.
                        this.result = GlpiApiError.Companion.fromMessage(sb.toString());
                    }
                }
            } else if (client.getResponseCode() == 400 || client.getResponseCode() == 401) {
                // A 400 or 401 reply is read from the error stream, as a JSON error array if
                // possible and as plain text otherwise.
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getErrorStream()));
                try {
                    // Gets the JSON response error array
                    this.result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(in).getAsJsonArray());
                } catch (Exception err) {
                    StringBuilder sb = new StringBuilder();
                    String tempLine;

                    while ((tempLine = in.readLine()) != null) {
                        sb.append(tempLine);
                    }
                    this.result = GlpiApiError.Companion.fromMessage(sb.toString());

                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    in.close();
                }
            } else {
                // Other codes keep only the HTTP reason phrase.
                this.result = GlpiApiError.Companion.fromMessage(client.getResponseMessage());
            }
            client.disconnect();
        } catch (Exception err) { // Maybe the thread has been interrupted or the server is down
            // Failures anywhere above become a message built from the exception, code 055 and the
            // class name.
            this.result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(err, ERROR_CODE, this.getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(err);
        }
        return this.result;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        if (result.toString().equals("ok")) { // Success initializing a session with GLPI
            // The payload is read back with getHeaderOrDefault, with "" as the fallback, while the
            // error slot gets a blank GlpiApiError.
            this.callback.onResult(this.requestCode, true, new GlpiApiError(), result.getHeaderOrDefault(""));
        } else { // There was a problem initializing a session with GLPI
            this.callback.onResult(this.requestCode, false, result, null);
        }
    }

    @Override
    public void onCancelled() {
        // In case the result is empty, build an error
        GlpiApiError auxResult = this.result == null || TextUtils.isEmpty(this.result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : this.result;
        // Cancellation always reports failure, keeping a stored non-empty result or else "Critical
        // error 055".
        this.callback.onResult(this.requestCode, false, auxResult, null);
    }
}
