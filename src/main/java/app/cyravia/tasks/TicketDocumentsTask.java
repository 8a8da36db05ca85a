/*
 * Fetches the document list of one ticket with a GET to the documentsTicket endpoint, asking for
 * expanded dropdowns, and merges any returned documents through DocumentSync.mergeDocuments.
 * doInBackground records in hasDocuments whether the list was non-empty and sets result to "ok" or
 * an error. onPostExecute turns that into a callback whose message is "0", "1" or "2". Its extra
 * argument is Boolean.TRUE in every case except an empty list.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.cyravia.parse.DocumentSync;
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

public class TicketDocumentsTask extends AsyncTask<Void, Void, GlpiApiError> {

    private static final String DOCUMENTS_ERROR_CODE = "030";

    private final ApiCallback callback;
    private final int requestId;
    private GlpiApiError result;
    /**
     * Set in doInBackground only on a 200 reply and read by onPostExecute only when result is
     * "ok".
     */
    private boolean hasDocuments;
    private final int ticketId;
    private final GlpiUser user;
    private final ConfigGapp config;

    public TicketDocumentsTask(int ticketId, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {
            // Example: ticketId 57 makes the path end in
            // /documentsTicket/57?expand_dropdowns=true.
            URL url = new URL(config.getBaseUrl() + GappSettings.getApiPath(config) + "/documentsTicket/" + ticketId + "?expand_dropdowns=true");

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Session-Token", user.getSessionToken());
            httpConnection.setConnectTimeout(config.getTimeoutMillis());
            httpConnection.setReadTimeout(config.getTimeoutMillis());

            httpConnection.connect();

            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + httpConnection.getResponseCode() + ") " + httpConnection.getResponseMessage());

            if (httpConnection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                //SI LA PETICION HA SIDO REALIZADA CON EXITO
                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(response.toString());

                // The body must be a JSON array; an object or invalid text throws and ends in the
                // outer catch with the documents error code.
                JSONArray docsTicket = new JSONArray(response.toString());

                // An empty array skips the merge, so DocumentSync is called only with at least one
                // document.
                if (docsTicket.length() == 0) {
                    hasDocuments = false;
                } else {
                    // The org.json array is turned back into text and reparsed with Gson because
                    // mergeDocuments takes a Gson JsonArray.
                    DocumentSync.mergeDocuments(JsonParser.parseString(docsTicket.toString()).getAsJsonArray(), config);
                    hasDocuments = true;
                }

                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (httpConnection.getResponseCode() == 400 || httpConnection.getResponseCode() == 401) {
                //Error code: 401 (UNAUTHORIZED)
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream()));
                try {
                    // The error body is first tried as a JSON array; if parsing fails, the
                    // remaining reader text becomes the message.
                    result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(reader).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    reader.close();
                }
            } else {
                result = GlpiApiError.Companion.fromMessage(httpConnection.getResponseMessage());
            }

            httpConnection.disconnect();
        } catch (Exception e) {
            // Exceptions, including timeouts, produce a message with the error code and class
            // name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, DOCUMENTS_ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;

    }

    @Override
    public void onPostExecute(GlpiApiError error) {
        //SI LA PETICION NO HA SIDO REALIZADA CON EXITO
        if (!error.toString().equals("ok")) {
            // Failures pass Boolean.TRUE as the extra argument, the same as the non-empty success
            // cases.
            callback.onResult(requestId, false, error, Boolean.TRUE);
        } else {
            //SI LA PETICION HA SIDO REALIZADA CON EXITO
            if (hasDocuments) {
                if (GappSettings.Companion.isDocumentAccessEnabled(config))
                    callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage("2"), Boolean.TRUE);
                else
                    callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage("1"), Boolean.TRUE);

            } else {
                callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage("0"), Boolean.FALSE);
            }
        }

    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result becomes a
        // critical error with this task's code, sent with Boolean.TRUE.
        GlpiApiError error = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + DOCUMENTS_ERROR_CODE) : result;
        callback.onResult(requestId, false, error, Boolean.TRUE);
    }

}
