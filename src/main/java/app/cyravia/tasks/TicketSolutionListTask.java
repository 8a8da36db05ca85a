/*
 * Fetches the solutions recorded for one ticket and passes them to SolutionSync for storage.
 * doInBackground requests the ticket's itilsolution list with the session token, hands a 200 body
 * over as a JSON array, and stores "ok" or an error message in result; error replies, other status
 * codes and exceptions each produce their own message, the last tagged with ERROR_CODE. The
 * callback under requestCode then receives success or failure, always with true as its last
 * argument.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.SolutionSync;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is used to fetch and store the solutions of a ticket using GET
 */
public class TicketSolutionListTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "020";
    /**
     * Placed into the request path, so the id 42 gives ".../Ticket/42/itilsolution/...".
     */
    private final int ticketId;
    private final ApiCallback callback;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;

    public TicketSolutionListTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.callback = callback;
        this.requestCode = requestCode;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            // Setup the URL from the GLPI API to make the petition
            URL url = new URL(this.config.getApiUrl() + "/Ticket/" + this.ticketId + "/itilsolution/?expand_dropdowns=true&order=DESC");

            // Open the connection
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            // Authenticates with the user's session token rather than credentials.
            client.setRequestProperty("Session-Token", this.user.getSessionToken());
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

                while ((tempLine = in.readLine()) != null) {
                    sb.append(tempLine);
                }

                // The raw body reaches the crash log only with an active session and notifications
                // enabled.
                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(sb.toString());

                // Store the solutions
                SolutionSync.Companion.loadSolutions(JsonParser.parseString(sb.toString()).getAsJsonArray());
                this.result = GlpiApiError.Companion.fromMessage("ok");
            } else if (client.getResponseCode() == 400 || client.getResponseCode() == 401) {
                // Rejected requests put their details on the error stream; a JSON error array is
                // tried first and plain text is the fallback.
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
            // Interruption, timeouts, a down server or bad JSON all land here, building the
            // message from the exception, code 020 and the class name.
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
        // Any result whose text is not "ok" is a failure, and the stored error goes to the caller.
        if (!result.toString().equals("ok")) { // There was a problem getting the solutions
            this.callback.onResult(this.requestCode, false, result, true);
        } else { // Success getting the solutions
            // On success the caller gets a blank error and no data, because SolutionSync has
            // already stored the solutions.
            this.callback.onResult(this.requestCode, true, new GlpiApiError(), true);
        }
    }

    @Override
    public void onCancelled() {
        // In case the result is empty, build an error
        GlpiApiError auxResult = this.result == null || TextUtils.isEmpty(this.result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : this.result;
        // Cancellation reports failure with the stored result if non-empty, else "Critical error
        // 020", again with true as the last argument.
        this.callback.onResult(this.requestCode, false, auxResult, true);
    }
}
