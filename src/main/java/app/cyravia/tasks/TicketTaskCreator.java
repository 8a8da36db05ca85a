/*
 * Adds a task to a ticket with a POST to the GLPI TicketTask endpoint and reports back through
 * ApiCallback. The constructor stores the task fields and a JsonFieldBuilder. doInBackground
 * writes them as one input object and maps the HTTP status to a GlpiApiError; on a 201 it builds
 * that result from the returned id and "ok". onPostExecute passes the result object unchanged in
 * both branches, so the id travels inside it. onCancelled sends the stored result or "Critical
 * error 035".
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
import com.google.gson.JsonObject;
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

public class TicketTaskCreator extends AsyncTask<Void, Void, GlpiApiError> {

    private final int ticketId;
    private final int callbackId;
    private final int state;
    private final int actionTime;
    private final int categoryId;
    private final String taskContent;
    private final boolean isPrivate;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Written by doInBackground and read by onCancelled; it stays null if cancellation comes
     * before a value is assigned.
     */
    private GlpiApiError result;
    /**
     * Created once in the constructor and used for a single body; AsyncTask lets an instance
     * execute only once, so no second request shares this builder.
     */
    private final JsonFieldBuilder fields;

    /**
     * Error code used in exception messages and in the cancellation fallback text.
     */
    private static final String TASK_ERROR_CODE = "035";

    public TicketTaskCreator(int ticketId, String taskContent, boolean isPrivate, int categoryId, int state, int actionTime, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.taskContent = taskContent;
        this.isPrivate = isPrivate;
        this.actionTime = actionTime;
        this.state = state;
        this.categoryId = categoryId;
        this.callback = callback;
        this.callbackId = callbackId;
        this.user = user;
        this.config = config;
        this.fields = new JsonFieldBuilder();
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {

            URL url = new URL(config.getApiUrl() + "/TicketTask");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());

            // setDoOutput(true) must come before getOutputStream, which also opens the connection,
            // so the later connect() adds nothing.
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            // users_id_tech is filled from user.getUserId(), the same value TicketCreator sends
            // as the requester.
            String json = "{\"input\": {" +
                    fields.appendInt("tickets_id", ticketId) +
                    fields.appendInt("taskcategories_id", categoryId) +
                    fields.appendString("content", taskContent) +
                    fields.appendInt("state", state) +
                    fields.appendInt("actiontime", actionTime) +
                    fields.appendBoolean("is_private", isPrivate) +
                    fields.appendInt("users_id_tech", user.getUserId()) + "}}";

            // The content goes through appendString and is_private through appendBoolean, while
            // state, actiontime and the ids are sent as the ints given.
            writer.write(json);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

            // 201 Created is the only success status; its body is parsed directly from the stream
            // as a Gson object.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                final JsonObject created = JsonParser.parseReader(reader).getAsJsonObject();
                // JsonObject.get returns null for a missing "id", so getAsString then throws and
                // the outer catch reports code 035; a numeric id such as 17 becomes the string
                // "17".
                String taskId = created.get("id").getAsString();
                // The id and "ok" go into the two-argument constructor, so on success the callback
                // receives the id inside this object, while the last argument stays null.
                result = new GlpiApiError(taskId, "ok");
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is parsed as a JSON array; if that fails, the
                // text still on the reader becomes the message.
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
            // Reached on timeouts, I/O failures and parse errors from the success branch, tagged
            // with code 035 and the class name.
            result = GlpiApiError.Companion.createError(AppUtils.buildErrorMessage(e, TASK_ERROR_CODE, this.getClass().getSimpleName()));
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
        // Both branches pass the same result object; only the success flag differs, decided by
        // comparing its text with "ok".
        if (!result.toString().equals("ok")) {
            callback.onResult(callbackId, false, result, null);
        } else {
            callback.onResult(callbackId, true, result, null);
        }
    }

    @Override
    public void onCancelled() {
        // When cancelled, a null or empty result is replaced by "Critical error 035"; otherwise
        // the stored result is sent with a false flag.
        GlpiApiError errorToDeliver = result == null || TextUtils.isEmpty(result.toString()) ?
                GlpiApiError.Companion.createError("Critical error " + TASK_ERROR_CODE) : result;
        callback.onResult(callbackId, false, errorToDeliver, null);
    }
}
