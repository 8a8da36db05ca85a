/*
 * Posts a followup to one ticket on the GLPI REST API from a worker thread and reports the outcome
 * through ApiCallback. doInBackground picks the endpoint and body layout from the server version
 * check and writes the JSON with either a close or a reopen flag. It then maps the HTTP status to
 * a GlpiApiError kept in the result field. onPostExecute turns that result into a success flag for
 * the callback, while onCancelled delivers the stored result or a fixed "Critical error 043".
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.HtmlText;
import app.cyravia.parse.VersionComparer;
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

public class AddFollowupTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Error code passed to AppUtils.buildErrorMessage when an exception occurs, and appended to
     * the cancellation fallback text.
     */
    private final static String FOLLOWUP_ERROR_CODE = "043";
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Written by doInBackground and read by onCancelled; it stays null if the task is cancelled
     * before a value is assigned.
     */
    private GlpiApiError result;
    private final int ticketId;
    private final String content;
    private final ApiCallback callback;
    private final int callbackId;
    /**
     * Decides which flag buildCloseReopenField puts in the body, and is handed back to the
     * callback as the last argument on completion.
     */
    private final boolean addClose;


    public AddFollowupTask(boolean close, String content, ApiCallback callback,int ticketId, int callbackId, GlpiUser user, ConfigGapp config) {
        this.addClose = close;
        this.content = content;
        this.callback = callback;
        this.ticketId = ticketId;
        this.callbackId = callbackId;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {

        try {
            // From version 9.4.0 on the generic followup endpoint is used
            URL url;
            // The same version check is repeated when the body is written, so the URL and the body
            // shape (itemtype plus items_id, or tickets_id) always come from the same branch.
            url = VersionComparer.isVersionSupported("9.4.0", config) ?
                    new URL(config.getApiUrl() + "/itilfollowup") :
                    new URL(config.getApiUrl() + "/TicketFollowup");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Session-Token", user.getSessionToken());
            urlConnection.setConnectTimeout(config.getTimeoutMillis());
            urlConnection.setReadTimeout(config.getTimeoutMillis());

            urlConnection.setDoOutput(true);
            // setDoOutput(true) above is what allows this call, and getOutputStream already opens
            // the connection, so the later connect() has no further effect.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            if (VersionComparer.isVersionSupported("9.4.0", config)) {
                // Backslashes are doubled before tabs become \t; the reverse order would double
                // the backslash the tab step just added. Example: ticketId 42, content a<TAB>b and
                // close true give items_id 42, the text a\tb passed to escapeForHtml, then
                // "add_close": 1.
                writer.write("{\"input\": { \"itemtype\":\"Ticket\"," +
                        "\"items_id\": " + ticketId +
                        ",\"content\": \"" + HtmlText.escapeForHtml(content.replace("\\", "\\\\").replace("\t", "\\t")) + "\"," +
                        buildCloseReopenField(addClose) + "}}");
            } else {
                writer.write("{\"input\": { \"tickets_id\": " + ticketId +
                        ",\"content\": \"" + HtmlText.escapeForHtml(content.replace("\\", "\\\\").replace("\t", "\\t")) + "\"," +
                        buildCloseReopenField(addClose) + "}}");
            }

            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            }

            // Only 201 Created counts as success, and its body is not read. HttpURLConnection
            // caches the status, so the repeated getResponseCode calls do not send new requests.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                result = GlpiApiError.Companion.createError("ok");
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the error stream is read as a JSON array and turned into a
                // GlpiApiError by fromJson.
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
            // Catches timeouts, I/O failures and parse errors outside the inner catch; the message
            // combines the exception, the code 043 and the class name.
            result = GlpiApiError.Companion.createError(AppUtils.buildErrorMessage(e, FOLLOWUP_ERROR_CODE, this.getClass().getSimpleName()));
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
        // Success is judged by comparing the result's text with "ok", the text given to
        // createError on a 201; addClose is passed along so the caller knows which flag was sent.
        boolean ok = result.toString().equals("ok");
        callback.onResult(callbackId, ok, result, addClose);
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute when the task is cancelled; a null or empty result is
        // replaced by a fixed message, and null goes in place of the close flag.
        GlpiApiError errorToDeliver = result == null || TextUtils.isEmpty(result.toString()) ?
                GlpiApiError.Companion.createError("Critical error " + FOLLOWUP_ERROR_CODE) : result;
        callback.onResult(callbackId, false, errorToDeliver, null);
    }

    /**
     * true gives "add_close": 1 and false gives "add_reopen": 1, so every followup body carries
     * exactly one of the two.
     */
    private static String buildCloseReopenField(boolean addClose) {
        return addClose ? "\"add_close\": 1" : "\"add_reopen\": 1";
    }
}
