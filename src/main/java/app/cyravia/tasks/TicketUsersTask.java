/*
 * First step of a chained load for one ticket: it clears group data, fetches the ticket's
 * Ticket_User relations with a GET and feeds them, with the signed-in user, to
 * UserGroupLoader.loadUserRelations. doInBackground returns a GlpiApiError whose text is "ok" on
 * success. onPostExecute then either reports the error or starts the group fetch through
 * TaskLauncher with the same ticket, listener, requestId, user and config. onCancelled reports an
 * error using the result field that doInBackground may already have set.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.gapp.TaskLauncher;
import app.cyravia.parse.UserGroupLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Loads the users related to the opened ticket and then hands over to the next loading step.
 */
public class TicketUsersTask extends AsyncTask<Void, Void, GlpiApiError> {
    /**
     * Code carried into built error messages and into the "Critical error 016" cancellation text.
     */
    private static final String ERROR_CODE = "016";
    private final int ticketId;
    private final ApiCallback listener;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    /**
     * Set by doInBackground and read by onCancelled, which treats a null or empty value as a
     * critical error.
     */
    private GlpiApiError result;

    public TicketUsersTask(int ticketId, ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestId = requestId;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground, so group data is cleared even when the
        // request later fails.
        GLPIClass.Companion.clearGroupData();
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // Example: ticketId 7 requests /Ticket/7/Ticket_User/?expand_dropdowns=true under the
            // configured API URL.
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + "/Ticket_User/?expand_dropdowns=true");
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Session-Token", user.getSessionToken());
            client.setConnectTimeout(config.getTimeoutMillis());
            client.setReadTimeout(config.getTimeoutMillis());

            client.connect();

            if (AppState.getNotificationsEnabled()) {
                // The first getResponseCode call sends the request; HttpURLConnection caches the
                // status for the checks below.
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + client.getResponseCode() + ") " + client.getResponseMessage());
            }

            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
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

                // Load users
                UserGroupLoader.loadUserRelations(new JSONArray(sb.toString()), user);

                // Reached only if the body parsed as a JSON array and loadUserRelations returned
                // normally; either failing sends control to the catch block.
                result = GlpiApiError.Companion.fromMessage("ok");
            } else {
                // For 400 and 401 the error body is first parsed as a JSON array; if that fails,
                // the text still in the reader becomes the message.
                if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(client.getErrorStream()));

                    try {
                        result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(br).getAsJsonArray());
                    } catch (Exception ignored) {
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
                    // Any other status is reported by its reason phrase only.
                    result = GlpiApiError.Companion.fromMessage(client.getResponseMessage());
                }
            }
            client.disconnect();

        } catch (Exception e) {
            // Any exception, including one from UserGroupLoader, becomes a message built with code
            // 016 and this class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, getClass().getSimpleName()));

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // On success this task does not call the listener itself. TaskLauncher.startFetchTicketGroups
        // continues with the same listener and requestId, so the caller hears back from a later
        // step.
        if (!result.toString().equals("ok")) {
            // With a null listener a failure is not reported anywhere.
            if (listener != null) {
                listener.onResult(requestId, false, result, null);
            }
        } else {
            // A null listener also stops the chain: startFetchTicketGroups is not called at all.
            if (listener != null) {
                TaskLauncher.startFetchTicketGroups(ticketId, listener, requestId, user, config);
            }
        }
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result is replaced
        // with "Critical error 016", and nothing is sent when the listener is null.
        GlpiApiError err = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        if (listener != null) {
            listener.onResult(requestId, false, err, null);
        }
    }
}
