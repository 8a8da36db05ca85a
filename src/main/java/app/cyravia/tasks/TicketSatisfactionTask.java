/*
 * Reads the satisfaction record of one ticket and reports whether it has been rated.
 * doInBackground fetches the ticket's satisfaction list with a GET and stores the status in result
 * as "ok", "empty" or an error. From the first entry it keeps the ticket id, score and comment in
 * fields, and it returns only that ticket id. onPostExecute chooses between three success shapes
 * and a failure by looking at result and satisfaction, so those fields are the real output.
 * onCancelled reports a failure from the same result field.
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

import org.json.JSONArray;

public class TicketSatisfactionTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Stays null until a non-empty reply is parsed; onPostExecute treats null, "null" and "0"
     * alike as not rated.
     */
    private String satisfaction = null;
    private String comment = null;
    /**
     * Stays 0 when the reply is empty or the request fails, because only the non-empty branch
     * assigns it.
     */
    private int responseTicketId;
    /**
     * Carries this task's status, since the AsyncTask result type is the ticket id rather than an
     * error.
     */
    private GlpiApiError result;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    private final int ticketId;
    private final int requestId;
    /**
     * Part of built error messages and of "Critical error 041".
     */
    private static final String errorCode = "041";

    public TicketSatisfactionTask(int ticketId, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public Integer doInBackground(Void... params) {
        try {
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + "/Ticketsatisfaction");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Session-Token", user.getSessionToken());
            connection.setConnectTimeout(config.getTimeoutMillis());
            connection.setReadTimeout(config.getTimeoutMillis());
            connection.connect();
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                if (AppState.getSessionActive()) {
                    if (AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                }
                // The body must be a JSON array; anything else throws into the outer catch.
                JSONArray response = new JSONArray(String.valueOf(sb));
                // An array with no entries serializes as "[]", which marks a ticket with no
                // satisfaction record.
                if (response.toString().equals("[]")) {
                    result = GlpiApiError.Companion.fromMessage("empty");
                } else {
                    result = GlpiApiError.Companion.fromMessage("ok");
                    // Only the first entry is read, and any further entries are ignored.
                    responseTicketId = response.getJSONObject(0).getInt("tickets_id");
                    // A missing key throws, and the outer catch then overwrites the "ok" result
                    // already set.
                    satisfaction = response.getJSONObject(0).getString("satisfaction");
                    comment = response.getJSONObject(0).getString("comment");
                }
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                try {
                    // A 400 or 401 error body in JSON array form becomes a structured error.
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
                    br.close();
                }
            } else {
                // Any other status keeps only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(connection.getResponseMessage());
            }
            connection.disconnect();
        } catch (Exception e) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Returns 0 on every path except a parsed non-empty reply.
        return responseTicketId;
    }

    @Override
    public void onPostExecute(Integer responseTicketId) {
        // For example, satisfaction "4" with comment "slow" reports success with message "4" and
        // data "slow", while satisfaction "0" reports "0" with the ticket id as data.
        if (result.toString().equals("ok")) {
            if (satisfaction != null && !satisfaction.equalsIgnoreCase("null") &&
                    !satisfaction.equalsIgnoreCase("0")) {
                callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage(satisfaction), comment);
            } else {
                // In the unrated case the callback gets the ticket id, not the comment.
                callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage("0"), responseTicketId);
            }
        } else if (result.toString().equals("empty")) {
            // A ticket without a record still counts as success, with an empty error and no data.
            callback.onResult(requestId, true, new GlpiApiError(), null);
        } else {
            callback.onResult(requestId, false, result, null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError text;
        // A null or empty result on cancel gives a fixed message.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            text = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            text = result;
        }
        callback.onResult(requestId, false, text, null);
    }
}
