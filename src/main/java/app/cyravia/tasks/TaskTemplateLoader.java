/*
 * Fetches task templates from /TaskTemplate with expand_dropdowns=true and passes the returned
 * JSON array to GlpiTreeLoader.loadTaskTemplates. doInBackground sends a GET with the user's
 * session token and stores the outcome in result. onPostExecute or onCancelled then forwards that
 * outcome to the ApiCallback under requestId. The message "ok" marks success; any other outcome
 * reaches the callback as a failure.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import app.cyravia.parse.GlpiTreeLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TaskTemplateLoader extends AsyncTask<Void,Void,GlpiApiError> {
    /**
     * Tag for error messages from this task, also used in the "Critical error 061" cancellation
     * fallback.
     */
    private static final String errorCode = "061";

    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    /**
     * Shared between doInBackground and onCancelled; null until an outcome is assigned.
     */
    private GlpiApiError result;

    public TaskTemplateLoader(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.callback = callback;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
    }

    /**
     * Unlike TaskCategoryLoader, no cache reset happens here before the request.
     */
    @Override
    public void onPreExecute() { }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        URL url;
        HttpURLConnection con;

        try {
            url = new URL(config.getApiUrl() + "/TaskTemplate?expand_dropdowns=true");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Session-Token", user.getSessionToken());
            con.setConnectTimeout(config.getTimeoutMillis());
            con.setReadTimeout(config.getTimeoutMillis());

            con.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + con.getResponseCode() + ") " + con.getResponseMessage());
            // Only 200 is success here; a 206 partial response falls to the final else and is
            // reported by its reason phrase.
            if (con.getResponseCode() == 200) {    // Success

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String currentLine;
                while ((currentLine = in.readLine()) != null)
                    sb.append(currentLine);

                if (AppState.getSessionActive() && AppState.getNotificationsEnabled())
                    FirebaseCrashlytics.getInstance().log(sb.toString());

                // Parsing as a JSON array throws for any other shape, so loadTaskTemplates is not
                // called and the outer catch reports an error.
                GlpiTreeLoader.loadTaskTemplates(JsonParser.parseString(sb.toString()).getAsJsonArray());

                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == 400 || con.getResponseCode() == 401) {
                // 400 and 401 bodies are read as a JSON array of error details, with the remaining
                // raw text as the fallback message.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                try {
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseReader(in).getAsJsonArray());
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {//Log
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    in.close();
                }
            } else
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            con.disconnect();
        } catch (Exception e) {
            // Exceptions of any kind become an error tagged with errorCode and the class name;
            // Crashlytics records them only when notifications are enabled.
            result  = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e,errorCode, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError response) {
        // Only the "ok" marker counts as success, in which case the callback receives a fresh
        // GlpiApiError and no payload.
        if (!response.toString().equals("ok"))
            callback.onResult(requestId, false, response, null);
        else
            callback.onResult(requestId, true, new GlpiApiError(), null);
    }
    @Override
    public void onCancelled() {
        // Ensures a cancelled task reports a non-empty message, using "Critical error 061" when
        // needed.
        if (result == null || TextUtils.isEmpty(result.toString()))
            result = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResult(requestId, false,result, null);
    }
}
