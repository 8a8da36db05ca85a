/*
 * Fetches the location list from the GLPI search endpoint on a worker thread and passes the rows
 * under "data" to ListLoader.loadLocations before reporting back. The HTTP status is mapped to a
 * GlpiApiError held in the result field. onPostExecute and onCancelled then call the callback,
 * always passing "location" as the last argument.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.ListLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LocationsTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final ConfigGapp config;
    private GlpiApiError result;
    private final ApiCallback callback;
    private final int callbackId;
    private final GlpiUser user;

    /**
     * Error code folded into exception messages and into the "Critical error 013" cancellation
     * fallback.
     */
    private static final String LOCATIONS_ERROR_CODE = "013";

    public LocationsTask(ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.callbackId = callbackId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
        //Do nothing
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {

            // range=0-200 limits which rows are requested; the forcedisplay entries and uid_cols
            // shape the columns in each row that loadLocations later receives.
            URL url = new URL(config.getApiUrl() + "/search/Location?uid_cols=true&forcedisplay[0]=2&forcedisplay[1]=14&range=0-200");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());
            urlConnection.connect();

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

            // 206 Partial Content is accepted alongside 200, so a response that covers only part
            // of the full list still loads.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

                // The body is read whole into one string because org.json's JSONObject is built
                // from the complete text, not from a stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(sb.toString());
                }

                // A body with no "data" array makes getJSONArray throw, which lands in the outer
                // catch and yields an error with code 013 instead of success.
                ListLoader.loadLocations(new JSONObject(sb.toString()).getJSONArray("data"));
                result = GlpiApiError.Companion.createError("ok");

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is parsed as a JSON array; if that fails,
                // whatever text is left on the reader becomes the message.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                try {
                    JsonArray root = JsonParser.parseReader(reader).getAsJsonArray();
                    result = GlpiApiError.Companion.fromJson(root);
                } catch (Exception e) {
                    // Error body is not JSON: use the remaining raw text
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = GlpiApiError.Companion.createError(sb.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    reader.close();
                }
            } else {
                // Any other status is reported with only the HTTP reason phrase.
                result = GlpiApiError.Companion.createError(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();

        } catch (Exception e) {
            // Covers timeouts, I/O failures and JSON errors from the success branch, tagged with
            // code 013 and the class name.
            result = GlpiApiError.Companion.createError(AppUtils.buildErrorMessage(e, LOCATIONS_ERROR_CODE, this.getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // On success a fresh GlpiApiError is sent instead of the "ok" result, so the callback
        // receives an empty error object.
        if (!result.toString().equals("ok")) {
            callback.onResult(callbackId, false, result, "location");
        } else {
            callback.onResult(callbackId, true, new GlpiApiError(), "location");
        }
    }

    @Override
    public void onCancelled() {
        // When cancelled, a null or empty result is replaced by "Critical error 013"; otherwise
        // the stored result is delivered with a false flag.
        GlpiApiError errorToDeliver = result == null || TextUtils.isEmpty(result.toString()) ?
                GlpiApiError.Companion.createError("Critical error " + LOCATIONS_ERROR_CODE) : result;
        callback.onResult(callbackId, false, errorToDeliver, "location");
    }
}
