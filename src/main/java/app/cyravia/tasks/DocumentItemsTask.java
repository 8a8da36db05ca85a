/*
 * Fetches the Document_Item links of one ticket with a GET and, when there are any, hands them
 * with config to DocumentSync.loadDocuments. doInBackground returns a GlpiApiError whose text is
 * "ok" on success and records in hasItems whether the array had entries; onPostExecute reads both
 * to pick which of three listener calls to make. Error handling follows the same scheme as the
 * other tasks: 400 and 401 bodies become error objects, other statuses use their reason phrase,
 * and exceptions become a message carrying code 022.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.DocumentSync;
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
 * Loads the documents linked to a ticket and reports whether it has any.
 */
public class DocumentItemsTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "022";
    private final int ticketId;
    private final ApiCallback listener;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    /**
     * Meaningful only once result is "ok"; it stays false on error paths and is not read there.
     */
    private boolean hasItems;
    private GlpiApiError result;

    public DocumentItemsTask(int ticketId, ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestId = requestId;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // The ticket id is inserted as given, e.g. 42 gives /Ticket/42/Document_Item/, with
            // expand_dropdowns and order=DESC passed as query options.
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + "/Document_Item/?expand_dropdowns=true&order=DESC");

            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Session-Token", user.getSessionToken());
            client.setConnectTimeout(config.getTimeoutMillis());
            client.setReadTimeout(config.getTimeoutMillis());

            client.connect();

            // The first getResponseCode call sends the request; HttpURLConnection caches the
            // status for the checks that follow.
            if (AppState.getNotificationsEnabled()) {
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

                // A body that is not a JSON array throws and ends in the catch block, so hasItems
                // is never set for it.
                JSONArray response = new JSONArray(sb.toString());

                // An empty array skips DocumentSync entirely; a failure inside loadDocuments goes
                // to the catch block and turns the call into an error.
                if (response.length() == 0) {
                    hasItems = false;
                } else {
                    DocumentSync.loadDocuments(response, config);
                    hasItems = true;
                }

                result = GlpiApiError.Companion.fromMessage("ok");
            } else {
                // For 400 and 401 the error body is first parsed as a JSON array; if that fails,
                // what the reader still holds is used as plain text.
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
                    result = GlpiApiError.Companion.fromMessage(client.getResponseMessage());
                }
            }
            client.disconnect();

        } catch (Exception e) {
            // Any exception, including one from DocumentSync, becomes a message built with code
            // 022 and this class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, getClass().getSimpleName()));

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // The outcome is encoded for the listener: an error passes the error and true, success
        // with documents passes "1" and true, and success without documents passes "0" and false.
        if (!result.toString().equals("ok")) {
            listener.onResult(requestId, false, result, true);
        } else if (hasItems) {
            listener.onResult(requestId, true, GlpiApiError.Companion.fromMessage("1"), true);
        } else {
            listener.onResult(requestId, true, GlpiApiError.Companion.fromMessage("0"), false);
        }
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result is replaced
        // with "Critical error 022".
        GlpiApiError err = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        listener.onResult(requestId, false, err, true);
    }
}
