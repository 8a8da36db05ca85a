/*
 * Asks the ticket search endpoint how many tickets match two fixed criteria, one of them the
 * current user's id, and returns that number through the ApiCallback. The query is built once in
 * the constructor. doInBackground reads the "count" field of the JSON reply into the count field,
 * and onPostExecute passes that count as the payload on success. Failures, cancellation included,
 * reach the callback with success false and a null payload.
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

import org.json.JSONObject;

public class TicketCountLoader extends AsyncTask<Void,Void,GlpiApiError> {
    /**
     * Tag for buildErrorMessage and the "Critical error 011" fallback.
     */
    private static final String errorCode = "011";

    private final int requestId;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Built in the constructor from user.getUserId(), so a later change of the user's id does not
     * affect a task already created; criteria values and the sort column are passed through as
     * fixed numbers.
     */
    private final String query;
    private GlpiApiError result;
    /**
     * Set only when the reply parses; it stays 0 otherwise, but in that case it is never handed to
     * the callback.
     */
    private int count;

    /**
     * Takes requestId before callback, the reverse of the other loaders' constructors, so
     * arguments must be passed in this order.
     */
    public TicketCountLoader( int requestId, ApiCallback callback, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
        query = "/search/Ticket?uid_cols=true&is_deleted=0&criteria[0][link]=AND&criteria[0][field]=12&criteria[0][searchtype]=equals&criteria[0][value]=5&criteria[1][link]=AND&criteria[1][field]=4&criteria[1][searchtype]=equals&criteria[1][value]=" + user.getUserId()+"&sort=19&order=DESC&range=0-200";
    }

    @Override
    public void onPreExecute() { }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            URL url = new URL(config.getApiUrl() + query);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Session-Token", user.getSessionToken());
            con.setConnectTimeout(config.getTimeoutMillis());
            con.setReadTimeout(config.getTimeoutMillis());

            con.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + con.getResponseCode() + ") " + con.getResponseMessage());
            // 206 is also success because the search is ranged (range=0-200); the count is read
            // from the body either way.
            if (con.getResponseCode() == 200 || con.getResponseCode() == 206) {    // Success

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String currentLine;
                while ((currentLine = in.readLine()) != null)
                    sb.append(currentLine);

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled())
                    FirebaseCrashlytics.getInstance().log(sb.toString());

                // Only "count" is used; if it is missing or not a number, JSONObject throws and
                // the outer catch turns that into an error.
                JSONObject json = new JSONObject(sb.toString());
                count = json.getInt("count");

                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == 400 || con.getResponseCode() == 401) {
                // For 400 and 401 the body is tried as a JSON array of error details; otherwise
                // the remaining lines of the error stream become the message.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                try {
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseReader(in).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {//Log
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    in.close();
                }
            } else
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            con.disconnect();
        } catch (Exception e) {
            // Any exception becomes an error tagged with errorCode and the class name, and is
            // recorded to Crashlytics when notifications are enabled.
            result  = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e,errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError response) {
        // On success count is autoboxed into the payload; on failure the payload is null.
        if (response.toString().equals("ok"))
            callback.onResult(requestId, true, new GlpiApiError(), count);
        else
            callback.onResult(requestId, false, response, null);
    }
    @Override
    public void onCancelled() {
        // Uses "Critical error 011" when no non-empty result was recorded before cancellation.
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResult(requestId      , false,result, null);
    }
}
