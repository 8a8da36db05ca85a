/*
 * Requests a document list from the URL that DocumentSync.buildDocumentsUrl builds from config and
 * passes the returned JSON array to DocumentSync.updateDocuments. doInBackground returns a
 * GlpiApiError whose text is "ok" when the status is 200 and both parsing and the update succeed.
 * onPostExecute and onCancelled then report to the listener with the same requestId. The response
 * data is not sent to the listener, which receives only success or the error, with true as the
 * last argument in each call.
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
 * Downloads document metadata from the URL built by DocumentSync and stores it.
 */
public class ItemListTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "023";
    private final ApiCallback listener;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    private GlpiApiError result;

    public ItemListTask(ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.listener = listener;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // The URL comes wholly from DocumentSync; a malformed value throws here and is
            // reported through the catch block with code 023.
            URL url = new URL(DocumentSync.buildDocumentsUrl(config));

            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Session-Token", user.getSessionToken());
            client.setConnectTimeout(config.getTimeoutMillis());
            client.setReadTimeout(config.getTimeoutMillis());

            client.connect();

            // The first getResponseCode call sends the request; the status is cached for the
            // checks that follow.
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

                // The body must be a JSON array; an object or other text throws here, so
                // updateDocuments is not called for it.
                JSONArray response = new JSONArray(sb.toString());

                // An exception from updateDocuments also reaches the catch block, so "ok" is not
                // set and the built error message is returned instead.
                DocumentSync.updateDocuments(response);

                result = GlpiApiError.Companion.fromMessage("ok");
            } else {
                // For 400 and 401 the error body is first parsed as a JSON array; if that fails,
                // the remaining reader text becomes the message.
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
            // Any exception becomes a message built from it, code 023 and this class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, getClass().getSimpleName()));

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Success is judged by the text "ok"; the listener then gets an empty GlpiApiError.
        if (!result.toString().equals("ok")) {
            listener.onResult(requestId, false, result, true);
        } else {
            listener.onResult(requestId, true, new GlpiApiError(), true);
        }
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result is replaced
        // with "Critical error 023".
        GlpiApiError err = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        listener.onResult(requestId, false, err, true);
    }
}
