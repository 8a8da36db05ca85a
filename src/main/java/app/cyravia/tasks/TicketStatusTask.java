/*
 * Changes one ticket's status with a PUT to the Ticket endpoint of the configured API, sending
 * only the new status number in the input object. doInBackground sets result to an "ok" marker on
 * HTTP 200, or to an error built from the reply or the exception. onPostExecute reports success
 * with a newly constructed GlpiApiError and failure with the stored one, with a null extra
 * argument in both. onCancelled reports failure with result or a generic critical error.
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
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TicketStatusTask extends AsyncTask<Void, Void, GlpiApiError> {

    private static final String STATUS_ERROR_CODE = "034";

    private final ApiCallback callback;
    private final int ticketId;
    private final int requestId;
    private final GlpiUser user;
    /**
     * Written into the body unquoted, so it reaches the server as a JSON number equal to the given
     * int.
     */
    private final int status;
    private final ConfigGapp config;
    private GlpiApiError result;

    public TicketStatusTask(int ticketId, int status, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.callback = callback;
        this.ticketId = ticketId;
        this.status = status;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {
            // Example: ticketId 8 gives the apiUrl from config followed by /Ticket/8.
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId);

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setRequestMethod("PUT");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Session-Token", user.getSessionToken());
            httpConnection.setConnectTimeout(config.getTimeoutMillis());
            httpConnection.setReadTimeout(config.getTimeoutMillis());

            // setDoOutput(true) must come before getOutputStream; the headers and timeouts above
            // must already be set because getOutputStream opens the connection.
            httpConnection.setDoOutput(true);
            OutputStream os = httpConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // Example: status 5 gives the body {"input": { "status": 5}}.
            writer.write("{\"input\": { \"status\": " + status + "}}");

            writer.flush();
            writer.close();
            os.close();

            httpConnection.connect();

            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + httpConnection.getResponseCode() + ") " + httpConnection.getResponseMessage());

            // Only 200 counts as success; 400 and 401 read the error stream, and any other status
            // uses the HTTP reason phrase.
            if (httpConnection.getResponseCode() == 200) {
                //SITUACIÓN EN LA QUE GLPI MANDA UN 200 DESPUES DE EJECUTAR UNA OPERACION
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
            // Any exception, including a timeout after getTimeoutMillis, is reported with code 034
            // and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, STATUS_ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;

    }

    @Override
    public void onPostExecute(GlpiApiError error) {
        //SI LA PETICION NO HA SIDO REALIZADA CON EXITO
        if (!error.toString().equals("ok")) {
            callback.onResult(requestId, false, error, null);
        } else {
            //SI LA PETICION HA SIDO REALIZADA CON EXITO
            callback.onResult(requestId, true, new GlpiApiError(), null);
        }

    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result becomes a
        // critical error carrying this task's code.
        GlpiApiError error = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + STATUS_ERROR_CODE) : result;
        callback.onResult(requestId, false, error, null);
    }

}
