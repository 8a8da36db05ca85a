/*
 * Posts to getMyEntities with a JSON body asking for recursive entities. It then stores the
 * returned myentities array through EntityLoaderKt.loadEntities and also keeps it as JSON text for
 * the listener. doInBackground returns a GlpiApiError whose text is "ok" on success; entitiesJson
 * is set only on that path, and onPostExecute passes it on. Error responses and exceptions become
 * GlpiApiError values as in the other tasks, with code 009 in built messages and in the
 * cancellation fallback.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.EntityLoaderKt;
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

/**
 * Retrieves the entities of the authenticated GLPI user, stores them and passes their JSON on to the listener.
 *
 * The request is a `POST` whose JSON body asks for recursive entities.
 */
public class EntitiesTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "009";
    private final ApiCallback listener;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    private GlpiApiError result;

    /**
     * Serialized myentities array from a successful response; null until then, and sent to the
     * listener only when the result is "ok".
     */
    private String entitiesJson;

    public EntitiesTask(ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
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
            URL url = new URL(config.getApiUrl() + "/getMyEntities");

            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Session-Token", user.getSessionToken());
            client.setConnectTimeout(config.getTimeoutMillis());
            client.setReadTimeout(config.getTimeoutMillis());

            // setDoOutput must be true before getOutputStream, or HttpURLConnection will not
            // provide a stream for the request body.
            client.setDoOutput(true);
            // Opening the output stream already connects, so the later connect() call adds
            // nothing; the body is complete before getResponseCode reads the answer.
            OutputStream os = client.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // The flag is sent as the string "true", not as a JSON boolean.
            writer.write("{\"is_recursive\":\"true\"}");

            writer.flush();
            writer.close();
            os.close();

            client.connect();

            // The first getResponseCode call reads the status; HttpURLConnection caches it for the
            // checks below.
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

                // The body must be an object holding a myentities array; if the key is missing,
                // get returns null and getAsJsonArray throws, and a non-array value throws too,
                // either way ending in the catch block.
                entitiesJson = JsonParser.parseString(sb.toString()).getAsJsonObject().get("myentities").getAsJsonArray().toString();

                // The same text is parsed a second time for the loader; if loadEntities throws,
                // the call becomes an error and entitiesJson, though already set, is not sent.
                EntityLoaderKt.loadEntities(JsonParser.parseString(sb.toString()).getAsJsonObject().getAsJsonArray("myentities"));

                result = GlpiApiError.Companion.fromMessage("ok");
            } else {
                // For 400 and 401 the error body is first parsed as a JSON array; if that fails,
                // the text still left in the reader becomes the message.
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
            // Any exception from writing the body, reading or parsing becomes a message built with
            // code 009 and this class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, getClass().getSimpleName()));

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // On success the listener receives an empty GlpiApiError and the entity JSON; on error it
        // gets the error and null.
        if (!result.toString().equals("ok")) {
            listener.onResult(requestId, false, result, null);
        } else {
            listener.onResult(requestId, true, new GlpiApiError(), entitiesJson);
        }
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after cancellation; a null or empty result is replaced
        // with "Critical error 009".
        GlpiApiError err = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        listener.onResult(requestId, false, err, null);
    }
}
