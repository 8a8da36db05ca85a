/*
 * Sends a GET to the basicInfo endpoint, authenticated with the user's current session token,
 * loads the returned settings into config and picks a token out of the reply. doInBackground sets
 * result to an "ok" marker or an error and fills token on success. onPostExecute then passes
 * either the error or the token, wrapped with fromMessage, to the callback under requestId.
 * onCancelled reports failure with the stored result or a generic critical error.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.cyravia.parse.ConfigLoader;
import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SessionLoginTask extends AsyncTask<Void, Void, GlpiApiError> {

    private static final String SESSION_ERROR_CODE = "037";

    private final ConfigGapp config;
    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private GlpiApiError result;
    /**
     * Filled only on a 200 reply; holds an empty string when the reply has no token member.
     */
    private String token;

    public SessionLoginTask(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
        GLPIClass.Companion.getPeticionEjecutada();
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {
            // The address is the base URL plus the API path from GappSettings, not
            // config.getApiUrl as the PUT tasks use.
            URL url = new URL(config.getBaseUrl() + GappSettings.getApiPath(config) + "/basicInfo");

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Session-Token", user.getSessionToken());
            httpConnection.setConnectTimeout(config.getTimeoutMillis());
            httpConnection.setReadTimeout(config.getTimeoutMillis());

            httpConnection.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + httpConnection.getResponseCode() + ") " + httpConnection.getResponseMessage());

            // On 200 the whole body is read into one string, since it is parsed twice below.
            if (httpConnection.getResponseCode() == 200) {
                //SITUACIÓN EN LA QUE GLPI MANDA UN 200 DESPUES DE EJECUTAR UNA OPERACION
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                //SI LA PETICION HA SIDO REALIZADA CON EXITO
                if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().log(response.toString());

                // ConfigLoader runs before the token is read, so config is updated even when the
                // reply lacks a token; a body that is not a JSON object throws here and ends in
                // the outer catch.
                ConfigLoader.loadConfig(new JSONObject(response.toString()), config);

                // The same text is parsed again with Gson only to read the token member.
                JsonObject json = new JsonParser().parse(response.toString()).getAsJsonObject();
                try {
                    token = json.getAsJsonPrimitive("token").getAsString();
                } catch (NullPointerException e) {
                    token = "";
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
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, SESSION_ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;

    }

    @Override
    public void onPostExecute(GlpiApiError error) {
        //SI LA PETICION NO HA SIDO REALIZADA CON EXITO
        if (!error.toString().equals("ok")) {
            // Failure is anything whose string form is not "ok"; the error goes through unchanged.
            callback.onResult(requestId, false, error, null);
        } else {
            //SI LA PETICION HA SIDO REALIZADA CON EXITO
            callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage(token), null);
        }
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result becomes a
        // critical error carrying this task's code.
        GlpiApiError error = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + SESSION_ERROR_CODE) : result;
        callback.onResult(requestId, false, error, null);
    }

}
