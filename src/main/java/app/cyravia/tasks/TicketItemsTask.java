/*
 * Loads the items linked to one ticket from the GLPI API and hands the JSON array to
 * ItemParser.loadItems. onPreExecute first calls GLPIClass.Companion.clearItems() on the UI
 * thread. doInBackground then fetches and parses the list and records the outcome in the result
 * field. The callback learns only success or failure, with null as the last argument in every
 * path.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.parse.ItemParser;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class TicketItemsTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final ConfigGapp config;
    private GlpiApiError result;
    private final int ticketId;
    private final ApiCallback callback;
    private final int callbackId;
    private final GlpiUser user;

    /**
     * Error code used in exception messages and in the "Critical error 018" cancellation fallback.
     */
    private final static String ITEMS_ERROR_CODE = "018";

    public TicketItemsTask(int ticketId, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.callbackId = callbackId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before the request starts, so this call happens even when the
        // request later fails.
        GLPIClass.Companion.clearItems();
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {
            // The ticket id goes into the path; the query string is the same for every ticket.
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + "/Item_Ticket/?expand_dropdowns=true");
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

            // Only 200 is accepted here; unlike LocationsTask, a 206 falls through to the
            // reason-phrase branch.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader chunk = new InputStreamReader(urlConnection.getInputStream());
                // Gson parses straight from the stream; a body that is not a JSON array makes
                // getAsJsonArray throw, and the outer catch reports it with code 018.
                JsonArray jsonResponse = JsonParser.parseReader(chunk).getAsJsonArray();
                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(jsonResponse.toString());
                }
                // loadItems runs on the worker thread and finishes before onPostExecute reaches
                // the callback.
                ItemParser.loadItems(jsonResponse);
                result = GlpiApiError.Companion.createError("ok");
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is parsed as a JSON array; if that fails, the
                // leftover text becomes the message.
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
            result = GlpiApiError.Companion.createError(AppUtils.buildErrorMessage(e, ITEMS_ERROR_CODE, this.getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        if (!result.toString().equals("ok")) {
            callback.onResult(callbackId, false, result, null);
        } else {
            // On success an empty GlpiApiError is sent instead of the "ok" result.
            callback.onResult(callbackId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        // When cancelled, a null or empty result is replaced by "Critical error 018".
        GlpiApiError errorToDeliver = result == null || TextUtils.isEmpty(result.toString()) ?
                GlpiApiError.Companion.createError("Critical error " + ITEMS_ERROR_CODE) : result;
        callback.onResult(callbackId, false, errorToDeliver, null);
    }
}
