/*
 * Downloads the ITIL categories through the API search endpoint on a background thread and passes
 * the returned rows, together with the user, to GlpiTreeLoader. doInBackground returns a
 * GlpiApiError whose text is "ok" once loading has finished, or a failure message otherwise.
 * onPostExecute and onCancelled then notify the listener, and every callback carries "category" as
 * its last argument. The result field is shared between the worker thread and onCancelled.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.parse.GlpiTreeLoader;
import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CategoryFetchTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final CategoryFilter categoryFilter;
    private final int requestId;
    private final ApiCallback listener;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Set by doInBackground and reused by onCancelled if the task is cancelled.
     */
    private GlpiApiError result;
    /**
     * Code embedded in exception messages and in the cancellation fallback.
     */
    private static final String errorCode = "014";

    public CategoryFetchTask(CategoryFilter categoryFilter, ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
        this.categoryFilter = categoryFilter;
        this.requestId = requestId;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
        	// Fixed query: the forced display columns and a single page bounded by range=0-200.
        	// Categories outside that range are not requested.
        	URL url = new URL(config.getApiUrl() + "/search/ITILCategory?uid_cols=true&forcedisplay[0]=2&forcedisplay[1]=74&forcedisplay[2]=75&forcedisplay[3]=3&range=0-200");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());
            urlConnection.connect();

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " " + "(" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

            // Both 200 and 206 are treated as success, so a response marked as partial content is
            // still loaded.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(response.toString());
                }

                // The body passes through org.json first, so invalid JSON throws here. It is then
                // re-serialized and parsed by Gson to extract the "data" array of rows.
                JSONObject json = new JSONObject(response.toString());

                GlpiTreeLoader.loadItilCategories(JsonParser.parseString(json.toString()).getAsJsonObject().getAsJsonArray("data"), user);

                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is parsed as a JSON array when possible,
                // otherwise kept as plain text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                try {
                    result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(reader).getAsJsonArray());
                } catch (Exception e) {

                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(response.toString());
                    }
                } finally {
                    reader.close();
                }
            } else {
                // Any other status yields only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            // Exceptions from the connection, parsing or the tree loader all end here with
            // errorCode "014".
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public void onPostExecute(GlpiApiError result) {
        // A success passes an empty GlpiApiError, and a failure passes the error itself; both
        // carry the "category" tag.
        if(!result.toString().equals("ok"))
            listener.onResult(requestId, false, result, "category");
        else
            listener.onResult(requestId, true, new GlpiApiError(), "category");
    }

    @Override
    public void onCancelled() {

        // Runs instead of onPostExecute after cancel. A missing or empty result becomes "Critical
        // error 014" before the listener is called.
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

        listener.onResult(requestId, false, result, "category");
    }

}
