/*
 * Sends one POST to the itilsolution endpoint. The ticket id comes from the constructor, not from
 * the user's current ticket, and no version check is made. The JSON body is built by
 * concatenation, with an optional solution-type fragment placed between the ticket id and the
 * escaped content. Only a 201 reply is reported as success; every other outcome, and cancellation,
 * goes to the callback as an error.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.HtmlText;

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
* Posts a solution for the given ticket to the itilsolution endpoint and reports the result through the callback.
*/

public class TicketSolutionTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Used in messages built from exceptions and in the cancellation fallback text.
     */
    private static final String ERROR_CODE = "032";
    private GlpiApiError result;
    private final String content;
    /**
     * A negative value leaves solutiontypes_id out of the body, while 0 and positive values are
     * sent.
     */
    private final int solutionType;
    private final int callbackId;
    private final int ticketId;
    private final ApiCallback callback;
    private final GlpiUser user;
    private final ConfigGapp config;

    public TicketSolutionTask(int ticketId, String content, int solutionType, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.content = content;
        this.solutionType = solutionType;
        this.callback = callback;
        this.callbackId = callbackId;
        this.user = user;
        this.config = config;
    }

    /**
     * Unlike the follow-up fragments, this one ends in a comma because it sits before the content
     * field. For example, 4 gives "solutiontypes_id":"4", and the content key follows directly
     * after it.
     */
    private String solutionTypeJson() {
        if (solutionType < 0) return "";
        return "\"solutiontypes_id\":\"" + solutionType + "\",";
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/itilsolution");
            HttpURLConnection mConnection = (HttpURLConnection) url.openConnection();

            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setRequestProperty("Session-Token", user.getSessionToken());
            mConnection.setConnectTimeout(config.getTimeoutMillis());
            mConnection.setReadTimeout(config.getTimeoutMillis());

            mConnection.setDoOutput(true);
            OutputStream os = mConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // For ticket 7 with solution type 4, the body starts {"input": {
            // "itemtype":"Ticket","items_id": 7,"solutiontypes_id":"4","content": ". Backslashes
            // are doubled before tabs become \t, so the tab escape is not doubled.
            String jsonCreate = "{\"input\": { \"itemtype\":\"Ticket\",\"items_id\": " + ticketId + "," + solutionTypeJson() + "\"content\": \"" + HtmlText.escapeForHtml(content.replace("\\", "\\\\").replace("\t", "\\t")) + "\"}}";
            writer.write(jsonCreate);

            writer.flush();
            writer.close();
            os.close();

            mConnection.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + mConnection.getResponseCode() + ") " + mConnection.getResponseMessage());

            // Only 201 is success. On 400/401 the error body is parsed as a JSON array, falling
            // back to its remaining lines, and any other status keeps only the reason phrase.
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
        // On success the callback gets an empty GlpiApiError; on failure it gets the error built
        // in doInBackground.
        if (!TextUtils.equals(errorMsg.toString(), "ok")) {
            callback.onResult(callbackId, false, errorMsg, null);
        } else {
            callback.onResult(callbackId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error = result;
        // Falls back to a fixed message when cancellation comes before a result was set, so the
        // callback always receives a non-empty error.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }

        callback.onResult(callbackId, false, error, null);
    }

}
