/*
 * Downloads the server's plugin list and writes it into the shared ConfigGapp rather than
 * returning it. doInBackground sends a GET and hands the parsed JSON array to
 * PluginConfigSync.syncPlugins. It then prunes the plugin map in config and records success, a
 * server error or an exception as a GlpiApiError in the result field. onPostExecute only reports
 * true or false to the callback, so callers read the new plugin state from config afterwards. No
 * status line is logged to Crashlytics here.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.PluginConfigSync;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PluginListTask extends AsyncTask<Void, Void, GlpiApiError> {

    private GlpiApiError result;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    private final int requestId;
    /**
     * Used in built error messages and in "Critical error 029" on cancel.
     */
    private static final String errorCode = "029";

    public PluginListTask(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;

    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            // The address is built from the base URL plus a path taken from GappSettings, not from
            // config.getApiUrl().
            URL url = new URL(config.getBaseUrl() + GappSettings.getApiPath(config) + "/pluginList");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Session-Token", user.getSessionToken());
            connection.setRequestProperty("App-Token", "");
            connection.setConnectTimeout(config.getTimeoutMillis());
            connection.setReadTimeout(config.getTimeoutMillis());
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // On 200 the lines of the body are joined without their line breaks, which JSON
                // parsing tolerates.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                // The body must be a JSON array; an object or malformed text throws and ends in
                // the outer catch as an error result.
                PluginConfigSync.syncPlugins(JsonParser.parseString(sb.toString()).getAsJsonArray(), config);
                // After syncing, an active gappextended (slot 2, always added by syncPlugins) drops
                // gappessentials (slot 1). getPlugins() is a SparseArray keyed by these fixed slots,
                // so get and remove take slot keys, not positions.
                if (config.getPlugins().get(2).getStatus() == 1) {
                    // Runs after syncing, so the removal applies to the freshly synced map.
                    config.getPlugins().remove(1);
                }
                // Set only after syncing and pruning both succeed, so a throw in either leaves an
                // error result instead.
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                try {
                    // A JSON array in a 400 or 401 body becomes a structured error.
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
            // Any exception from the request, the sync or the pruning lands here, and config may
            // already be partly updated by then.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        if (!result.toString().equals("ok")) {
            callback.onResult(requestId, false, result, null);
        } else {
            // The success notice carries no data, because the plugin list now lives in config.
            callback.onResult(requestId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError text;
        // A null or empty result on cancel becomes a fixed message.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            text = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            text = result;
        }
        callback.onResult(requestId, false, text, null);
    }
}
