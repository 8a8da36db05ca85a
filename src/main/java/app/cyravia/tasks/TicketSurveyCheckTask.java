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

import org.json.JSONArray;

/**
 * This class is used to fetch and store the ticket satisfaction from an specific ticket in GLPI using GET.
 */
public class TicketSurveyCheckTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Also appended to "Critical error " in onCancelled, so failures from this task carry code
     * 040.
     */
    private static final String ERROR_CODE = "040";
    private final int ticketId;
    private final ApiCallback callback;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;
    /**
     * Stays 0 unless a non-empty array is parsed. It is returned on every path, but onPostExecute
     * only forwards it on success.
     */
    private int fetchedTicketId;
    /**
     * Stays null unless the first element is read. A null value, or the text "null", is reported
     * as "0".
     */
    private String satisfaction = null;

    public TicketSurveyCheckTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestCode = requestCode;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            // Setup the URL from the GLPI API to make the petition
            URL url = new URL(this.config.getApiUrl() + "/Ticket/" + this.ticketId + "/Ticketsatisfaction");

            // Open the connection
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            // The GLPI API needs a Session-Token header on this request. The value used is
            // whatever getSessionToken returns.
            client.setRequestProperty("Session-Token", this.user.getSessionToken());
            // The same value sets both timeouts. With HttpURLConnection, 0 means wait forever and
            // a negative value throws, which the outer catch reports as error 040.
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

                // readLine drops line breaks, so the lines are joined with no separator. JSON
                // parsing does not depend on them.
                while ((tempLine = in.readLine()) != null) {
                    sb.append(tempLine);
                }

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(sb.toString());
                }

                JSONArray jsonRoot = new JSONArray(sb.toString());
                // An array whose text is "[]" has no entries. This case is kept apart from "ok" so
                // the caller gets success without a ticket ID.
                if (jsonRoot.toString().equals("[]")) { // The JSON is empty
                    this.result = GlpiApiError.Companion.fromMessage("empty");
                } else { // The JSON could be parsed and is not empty
                    this.result = GlpiApiError.Companion.fromMessage("ok");

                    // Get the ticket ID from the JSON
                    this.fetchedTicketId = jsonRoot.getJSONObject(0).getInt("tickets_id");
                    this.satisfaction = jsonRoot.getJSONObject(0).getString("satisfaction");
                }
            } else if (client.getResponseCode() == 400 || client.getResponseCode() == 401) {
                // For 400 and 401, GLPI puts its error array on the error stream, not the input
                // stream.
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
                    // Runs whether the array parse or the plain-text fallback was used.
                    in.close();
                }
            } else {
                // For any other status only the status message is kept, and the body is not read.
                this.result = GlpiApiError.Companion.fromMessage(client.getResponseMessage());
            }
            client.disconnect();
        } catch (Exception err) { // Maybe the thread has been interrupted or the server is down
            // Also reached when a 200 body is not a JSON array or lacks the expected keys.
            this.result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(err, ERROR_CODE, this.getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(err);
        }
        return this.fetchedTicketId;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(Integer ticketId) {
        // The outcome is told apart only by the text of the result: "ok", "empty", or anything
        // else.
        if (!this.result.toString().equals("ok")) {
            if (this.result.toString().equals("empty")) { // No satisfaction found for the ticket
                // No satisfaction recorded counts as success, with a fresh GlpiApiError and no
                // payload.
                this.callback.onResult(this.requestCode, true, new GlpiApiError(), null);
            } else { // There was a problem getting the ticket satisfaction
                this.callback.onResult(this.requestCode, false, this.result, null);
            }
        } else { // Success getting the ticket
            // The status slot carries the satisfaction value, "0" when it is absent, and the
            // payload is the ticket ID from the response.
            this.callback.onResult(this.requestCode, true, this.satisfaction == null || this.satisfaction.equalsIgnoreCase("null") ? GlpiApiError.Companion.fromMessage("0") : GlpiApiError.Companion.fromMessage(this.satisfaction), ticketId);
        }
    }

    @Override
    public void onCancelled() {
        // In case the result is empty, build an error
        GlpiApiError auxResult = this.result == null || TextUtils.isEmpty(this.result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : this.result;
        this.callback.onResult(this.requestCode, false, auxResult, null);
    }
}
