/*
 * Runs a GET against the ticket's Group_ticket endpoint on a background thread and hands a 200
 * body to UserGroupLoader as a JSON array. doInBackground reduces every outcome to a GlpiApiError
 * whose text is "ok" on success. onPostExecute then either reports the failure or chains straight
 * into the supplier fetch with the same callback id. onCancelled reports an error through the
 * callback instead.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.gapp.TaskLauncher;
import app.cyravia.parse.UserGroupLoader;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

import org.json.JSONArray;

/*
* Fetches the group relations of the requested ticket and loads them; on success it starts the next fetch through TaskLauncher, errors are reported through the callback.
*/

public class GroupTicketFetchTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Used in messages built from exceptions and in the cancellation fallback text, "Critical
     * error 017".
     */
    private static final String ERROR_CODE = "017";
    private final int callbackId;
    private final int ticketId;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Set by doInBackground and read again by onCancelled. It is still null if the task is
     * cancelled before any branch assigns it.
     */
    private GlpiApiError result;

    public GroupTicketFetchTask(int ticketId, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.callbackId = callbackId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // For ticket 5 this gives the API URL followed by
            // "/Ticket/5/Group_ticket/?expand_dropdowns=true".
            URL url = new URL(config.getApiUrl() + "/" + "Ticket/" + ticketId + "/Group_ticket/?expand_dropdowns=true");
            HttpURLConnection mConnection = (HttpURLConnection) url.openConnection();

            mConnection.setRequestMethod("GET");
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setRequestProperty("Session-Token", user.getSessionToken());
            mConnection.setConnectTimeout(config.getTimeoutMillis());
            mConnection.setReadTimeout(config.getTimeoutMillis());

            mConnection.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + mConnection.getResponseCode() + ") " + mConnection.getResponseMessage());

            // Only 200 counts as success. Body lines are joined with no separators, which is fine
            // for JSON.
            if (mConnection.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((mConnection.getInputStream())));

                StringBuilder sb = new StringBuilder();
                String output;

                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                if (AppState.getSessionActive())
                    if (AppState.getNotificationsEnabled())
                        FirebaseCrashlytics.getInstance().log(sb.toString());

                // Throws if the body is not a JSON array; the outer catch then turns that into an
                // error message that carries code 017.
                UserGroupLoader.loadGroupRelations(new JSONArray(sb.toString()));
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (mConnection.getResponseCode() == 400 || mConnection.getResponseCode() == 401) {
                BufferedReader br = new BufferedReader(new InputStreamReader((mConnection.getErrorStream())));

                try {
                    // The 400/401 body is parsed as a JSON error array first. If that fails, the
                    // lines the reader still yields become the message, and the finally block
                    // closes the reader on both paths.
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseReader(br).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    String output;

                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }

                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (AppState.getSessionActive())
                        if (AppState.getNotificationsEnabled())
                            FirebaseCrashlytics.getInstance().log(sb.toString());
                } finally {
                    br.close();
                }
            } else {
                // Any other status is reported with only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(mConnection.getResponseMessage());
            }

            mConnection.disconnect();
        } catch (Exception ex) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return result;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onPostExecute(GlpiApiError errorMsg) {
        // On success nothing is sent to the callback here. The caller next hears from the supplier
        // fetch that this call starts.
        if (!errorMsg.toString().equals("ok")) {
            callback.onResult(callbackId, false, errorMsg, null);
        } else {
            TaskLauncher.startFetchTicketSuppliers(ticketId, callback, callbackId, user, config);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error = result;
        // Falls back to a fixed message when no result was set or its text is empty, so the
        // callback always receives a non-empty error.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }

        callback.onResult(callbackId, false, error, null);
    }
}
