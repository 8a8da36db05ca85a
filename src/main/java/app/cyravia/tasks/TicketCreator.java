/*
 * Creates a ticket with a POST to the GLPI Ticket endpoint on a worker thread and returns the new
 * ticket's id through ApiCallback. doInBackground builds the input object with JsonFieldBuilder
 * and maps the HTTP status to a GlpiApiError in the result field. On success it keeps the id from
 * the response in createdId. onPostExecute reads both fields: a failure passes the error and null,
 * a success passes an empty error and the id. onCancelled reports the stored result or a fixed
 * "Critical error 038".
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.JsonFieldBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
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

import org.json.JSONObject;

public class TicketCreator extends AsyncTask<Void, Void, GlpiApiError> {

    private final int callbackId;
    /**
     * Written by doInBackground and read by onCancelled; it stays null if cancellation comes
     * before a value is assigned.
     */
    private GlpiApiError result;
    private final String name;
    private final String content;
    private final ApiCallback callback;
    private final int categoryId;
    private final int locationId;
    private final int type;
    private final int requestTypeId;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Set only when a 201 body parses; otherwise it keeps its default of 0, but it reaches the
     * callback only on the success path.
     */
    private int createdId;

    /**
     * Error code used in exception messages and in the cancellation fallback text.
     */
    private static final String CREATE_ERROR_CODE = "038";

    public TicketCreator(String name, String content, int categoryId, int locationId, int type, int requestTypeId, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.name = name;
        this.content = content;
        this.categoryId = categoryId;
        this.locationId = locationId;
        this.type = type;
        this.requestTypeId = requestTypeId;
        this.callbackId = callbackId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/Ticket");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            final JsonFieldBuilder fieldBuilder = new JsonFieldBuilder();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());
            // setDoOutput(true) is what allows getOutputStream, and getOutputStream opens the
            // connection itself, so the later connect() adds nothing.
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            // The name goes through appendPlainString and the content through appendString.
            String json = "{\"input\": {" +
                    fieldBuilder.appendPlainString("name", name) +
                    fieldBuilder.appendInt("itilcategories_id", categoryId) +
                    fieldBuilder.appendInt("type", type) +
                    fieldBuilder.appendInt("locations_id", locationId) +
                    fieldBuilder.appendString("content", content) +
                    fieldBuilder.appendInt("requesttypes_id", requestTypeId) +
                    fieldBuilder.appendInt("_users_id_requester", user.getUserId()) + "}}";

            // The whole body is built as one string before writing; the requester is always the
            // session user from user.getUserId(), not a constructor argument.
            writer.write(json);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

            // 201 Created is the only success status; its body is read whole into a String because
            // org.json parses from text.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject jo = new JSONObject(sb.toString());
                // getInt throws when "id" is missing or cannot be read as a number, and the outer
                // catch turns that into an error with code 038. Example: a body of {"id":17,...}
                // sets createdId to 17, and the callback later receives 17.
                createdId = jo.getInt("id");
                result = GlpiApiError.Companion.createError("ok");
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is parsed as a JSON array; if that fails, the
                // text still left on the reader becomes the message.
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
            // Reached on timeouts, I/O failures and JSON errors; the message carries code 038 and
            // the class name.
            result = GlpiApiError.Companion.createError(AppUtils.buildErrorMessage(e, CREATE_ERROR_CODE, this.getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Success is decided by comparing the result's text with "ok"; the success branch sends a
        // fresh empty GlpiApiError with createdId as the last argument.
        if (!result.toString().equals("ok")) {
            callback.onResult(callbackId, false, result, null);
        } else {
            callback.onResult(callbackId, true, new GlpiApiError(), createdId);
        }
    }

    @Override
    public void onCancelled() {
        // When cancelled, a null or empty result is replaced by "Critical error 038", and null
        // goes in place of an id.
        GlpiApiError errorToDeliver = result == null || TextUtils.isEmpty(result.toString()) ?
                GlpiApiError.Companion.createError("Critical error " + CREATE_ERROR_CODE) : result;
        callback.onResult(callbackId, false, errorToDeliver, null);
    }
}
