/*
 * Builds the follow-up JSON by string concatenation. The ticket id, the escaped text and optional
 * fragments for request type, privacy and reopening are appended in a fixed order. The version
 * check chooses both the endpoint and whether the ticket is named by itemtype/items_id or by
 * tickets_id. Only a 201 reply counts as success. The result reaches the callback on the main
 * thread, and a cancelled task reports an error instead.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.HtmlText;
import app.cyravia.parse.VersionComparer;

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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

/*
* Sends a new follow-up for the user's current ticket with a POST to the itilfollowup endpoint when the version check against 9.4.0 passes, or to TicketFollowup otherwise.
*/

public class TicketFollowupTask extends AsyncTask<Void, Void, GlpiApiError> {

    private static final String ERROR_CODE = "012";

    private final String content;
    private final boolean isPrivate;
    private final int callbackId;
    private final ApiCallback callback;
    private GlpiApiError result;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Sent as requesttypes_id unless it is 0.
     */
    private final int requestType;

    public TicketFollowupTask(String content, int requestType, boolean isPrivate, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.callback = callback;
        this.content = content;
        this.isPrivate = isPrivate;
        this.callbackId = callbackId;
        this.requestType = requestType;
        this.user = user;
        this.config = config;
    }

    /**
     * Returns a fragment that begins with a comma so it can follow the content field directly; for
     * example, 3 gives ,"requesttypes_id":"3".
     */
    private static String requestTypeJson(int requestType) {
        if (requestType == 0) return "";

        return ",\"requesttypes_id\":\"" + requestType + "\"";
    }

    /**
     * Adds "add_reopen":1 only when the current ticket's status is 4; any other status adds
     * nothing.
     */
    private static String reopenJson(GlpiUser user) {
        if (user.getTicket().getStatus() != 4) return "";

        return ",\"add_reopen\":1";
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            HttpURLConnection mConnection;
            // The same version check is made again when the body is built. Both checks must agree
            // so that an items_id body goes to itilfollowup and a tickets_id body goes to
            // TicketFollowup.
            if (VersionComparer.isVersionSupported("9.4.0", config)) {
                URL url = new URL(config.getApiUrl() + "/itilfollowup");
                mConnection = (HttpURLConnection) url.openConnection();
            } else {
                URL url = new URL(config.getApiUrl() + "/TicketFollowup");
                mConnection = (HttpURLConnection) url.openConnection();
            }
            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setRequestProperty("Session-Token", user.getSessionToken());
            mConnection.setConnectTimeout(config.getTimeoutMillis());
            mConnection.setReadTimeout(config.getTimeoutMillis());

            // Output must be enabled before getOutputStream, which also opens the connection, so
            // the later connect() call adds nothing.
            mConnection.setDoOutput(true);
            OutputStream os = mConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            String jsonCreate;
            // Backslashes are doubled before tabs become \t, so the backslash added for a tab is
            // not doubled again. For example, "a\tb" with a real tab becomes the six characters
            // a\\tb... in the body only as a\t b written as the escape sequence \t. The escaped
            // text then goes through the HTML escaper.
            if (VersionComparer.isVersionSupported("9.4.0", config))
                jsonCreate = "{\"input\": { \"itemtype\":\"Ticket\",\"items_id\": " + user.getTicket().getId() + ",\"content\": \"" + HtmlText.escapeForHtml(content.replace("\\", "\\\\").replace("\t", "\\t")) + "\"" + requestTypeJson(requestType) + privateJson(isPrivate) + reopenJson(user) + "}}";
            else
                jsonCreate = "{\"input\": { \"tickets_id\": " + user.getTicket().getId() + ",\"content\": \"" + HtmlText.escapeForHtml(content.replace("\\", "\\\\").replace("\t", "\\t")) + "\"" + requestTypeJson(requestType) + privateJson(isPrivate) + reopenJson(user) + "}}";
            writer.write(jsonCreate);

            writer.flush();
            writer.close();
            os.close();

            mConnection.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + mConnection.getResponseCode() + ") " + mConnection.getResponseMessage());

            // Creation replies with 201. Any other 2xx status falls through to the reason-phrase
            // branch and is treated as an error.
            if (mConnection.getResponseCode() == 201) {
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (mConnection.getResponseCode() == 400 || mConnection.getResponseCode() == 401) {
                BufferedReader br = new BufferedReader(new InputStreamReader((mConnection.getErrorStream())));

                try {
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseReader(br).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    String output;

                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }

                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (AppState.getSessionActive())
                        if (AppState.getNotificationsEnabled())
                            FirebaseCrashlytics.getInstance().log(sb.toString());
                } finally {
                    br.close();
                }
            } else {
                result = GlpiApiError.Companion.fromMessage(mConnection.getResponseMessage());
            }

            mConnection.disconnect();
        } catch (Exception ex) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return result;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onPostExecute(GlpiApiError errorMsg) {
        // TextUtils.equals also copes with a null string, which plain equals on the result of
        // toString would not.
        if (!TextUtils.equals(errorMsg.toString(), "ok")) {
            callback.onResult(callbackId, false, errorMsg, null);
        } else {
            callback.onResult(callbackId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error = result;
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }

        callback.onResult(callbackId, false, error, null);
    }

    /**
     * Adds "is_private":1 only when the follow-up is private; a public one leaves the field out.
     */
    private static String privateJson(boolean isPrivate) {
        if (!isPrivate) return "";

        return ",\"is_private\":1";
    }

}
