/*
 * Writes changes to one existing ticket task with a PUT whose JSON body wraps the fields in an
 * "input" object, then reports success or failure to the ApiCallback under requestId. The body is
 * built with the JsonFieldBuilder held in fields. It is written and its stream closed before the
 * status is read. The outcome is kept in result so that both onPostExecute and onCancelled can
 * report it.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.JsonFieldBuilder;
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
 * Sends a PUT to TicketTask that updates the task's category, content, state and action time, with
 * users_id_tech taken from user.getUserId(). On 200 the response body is not read.
 */
public class TicketTaskUpdater extends AsyncTask<Void,Void,GlpiApiError> {
    /**
     * Tag for buildErrorMessage and the "Critical error 039" fallback.
     */
    private static final String errorCode = "039";

    /**
     * Id of the task being changed, sent as "id" inside the input object.
     */
    private final int taskId;
    private final String content;
    private final boolean isPrivate;
    /**
     * Decides whether is_private is sent at all; isPrivate only matters when this is true.
     */
    private final boolean sendPrivate;
    private final int categoryId;
    private final int actionTime;
    private final int state;
    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Created per task in the constructor and used only while building the request body.
     */
    private final JsonFieldBuilder fields;

    private GlpiApiError result;

    /**
     * state comes before actionTime in the parameter list although the assignments below run in
     * the other order; callers must follow the parameter order.
     */
    public TicketTaskUpdater(int taskId, String content, boolean isPrivate, boolean sendPrivate, int categoryId, int state, int actionTime, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.taskId = taskId;
        this.content = content;
        this.isPrivate = isPrivate;
        this.sendPrivate = sendPrivate;
        this.actionTime = actionTime;
        this.state = state;
        this.categoryId = categoryId;
        this.callback = callback;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
        fields = new JsonFieldBuilder();
    }

    @Override
    public void onPreExecute() { }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            URL url = new URL(config.getApiUrl() + "/TicketTask");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Session-Token", user.getSessionToken());
            con.setConnectTimeout(config.getTimeoutMillis());
            con.setReadTimeout(config.getTimeoutMillis());

            // setDoOutput(true) must come before getOutputStream, otherwise HttpURLConnection
            // refuses to provide an output stream.
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Fields are appended in a fixed order; when sendPrivate is false an empty string
            // takes the place of is_private, so that key is absent from the body.
            sb.append("{\"input\": {")
                    .append(fields.appendInt("id", taskId))
                    .append(fields.appendInt("taskcategories_id", categoryId))
                    .append(fields.appendString("content", content))
                    .append(fields.appendInt("state", state))
                    .append(fields.appendInt("actiontime", actionTime))
                    .append(sendPrivate ? fields.appendBoolean("is_private", isPrivate):"")
                    .append(fields.appendInt("users_id_tech", user.getUserId()))
                    .append("}}");
            // The writer is flushed and closed, and then the underlying stream, before the status
            // is read, so the whole body is sent first.
            writer.write(sb.toString());
            writer.flush();
            writer.close();
            os.close();

            // getOutputStream has already opened the connection, so this call adds nothing; the
            // response is awaited when the response code is first read below.
            con.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + con.getResponseCode() + ") " + con.getResponseMessage());
            // Only 200 counts as success; any other code outside 400 and 401 is reported by its
            // reason phrase.
            if (con.getResponseCode() == 200) {    // Success
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == 400 || con.getResponseCode() == 401) {
                // 400 and 401 bodies are parsed as a JSON array of error details, falling back to
                // the remaining raw lines as the message.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                try {
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseReader(in).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder sbE = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sbE.append(line);
                    }
                    result = GlpiApiError.Companion.fromMessage(sbE.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {//Log
                        FirebaseCrashlytics.getInstance().log(sbE.toString());
                    }
                } finally {
                    in.close();
                }
            } else
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            con.disconnect();
        } catch (Exception e) {
            // Write failures, timeouts and other exceptions become an error tagged with errorCode
            // and the class name, and are recorded to Crashlytics when notifications are enabled.
            result  = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e,errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError response) {
        // Only the "ok" marker is success; the callback then gets a fresh GlpiApiError and no
        // payload.
        if (!response.toString().equals("ok"))
            callback.onResult(requestId, false, response, null);
        else
            callback.onResult(requestId, true, new GlpiApiError(), null);
    }
    @Override
    public void onCancelled() {
        // Uses "Critical error 039" when no non-empty result was recorded before cancellation, so
        // the callback still gets failure text.
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResult(requestId, false,result, null);
    }
}
