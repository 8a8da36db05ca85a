/*
 * Issues a GET for ITIL categories on a background thread and keeps the raw 200 body in a field.
 * The type argument appends a query flag that limits the list. onPostExecute reports success with
 * the body wrapped in a GlpiApiError, or reports the failure. Unlike the other tasks, this one
 * builds its URL from the base URL plus the configured API path.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.gapp.AppState;
import app.gapp.AppUtils;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

/*
* Fetches the ITIL categories, optionally limited to incidents or requests, and reports the response body through the callback.
*/

public class ItilCategoryFetchTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Used in messages built from exceptions and in the cancellation fallback text.
     */
    private static final String ERROR_CODE = "030";

    private final GlpiUser user;
    private final ConfigGapp config;
    private final ApiCallback callback;
    private final int requestId;
    private final int type;

    private GlpiApiError result;
    /**
     * Only assigned on a 200 response and read only on the success path in onPostExecute.
     */
    private String responseBody;

    /**
     * Values accepted for type. Any other value, such as 0, adds no filter and requests every
     * category.
     */
    public final static int INCIDENT_TYPE = 1;
    public final static int REQUEST_TYPE = 2;

    public ItilCategoryFetchTask(int type, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.type = type;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            // With type 2 the URL ends in "/itilCategory?expand_dropdowns=true&is_request=true".
            // The suffix begins with "&" because "?" is already present.
            URL url = new URL(config.getBaseUrl() + GappSettings.getApiPath(config) + "/itilCategory?expand_dropdowns=true" + typeSuffix(type));
            HttpURLConnection mConnection = (HttpURLConnection) url.openConnection();

            mConnection.setRequestMethod("GET");
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setRequestProperty("Session-Token", user.getSessionToken());
            // The same timeout value serves as both the connect timeout and the read timeout, in
            // milliseconds.
            mConnection.setConnectTimeout(config.getTimeoutMillis());
            mConnection.setReadTimeout(config.getTimeoutMillis());

            mConnection.connect();

            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + mConnection.getResponseCode() + ") " + mConnection.getResponseMessage());

            // Only 200 counts as success. Its body is kept verbatim, with lines joined without
            // separators.
            if (mConnection.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((mConnection.getInputStream())));

                StringBuilder sb = new StringBuilder();
                String output;

                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                if (AppState.getSessionActive())
                    if (AppState.getNotificationsEnabled())
                        FirebaseCrashlytics.getInstance().log(sb.toString());

                responseBody = sb.toString();

                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (mConnection.getResponseCode() == 400 || mConnection.getResponseCode() == 401) {
                BufferedReader br = new BufferedReader(new InputStreamReader((mConnection.getErrorStream())));

                try {
                    // The 400/401 body is parsed as a JSON error array first; if that fails, the
                    // remaining lines become the message. The reader is closed in both cases.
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
                // Any other status keeps only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(mConnection.getResponseMessage());
            }

            mConnection.disconnect();
        } catch (Exception ex) {
            // Any exception, including timeouts and malformed URLs, is turned into a message
            // tagged with this task's error code.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, getClass().getSimpleName()));
            if (AppState.getNotificationsEnabled())
                FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return result;
    }

    @Override
    public void onPreExecute() { }

    @Override
    public void onPostExecute(GlpiApiError errorMsg) {
        if (!errorMsg.toString().equals("ok")) {
            // Failures pass true as the last argument and success passes null. On success the body
            // travels as the message of the GlpiApiError argument, not as the last argument.
            callback.onResult(requestId, false, errorMsg, true);
        } else {
            callback.onResult(requestId, true, GlpiApiError.Companion.fromMessage(responseBody), null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error = result;
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }

        callback.onResult(requestId, false, error, true);
    }

    /**
     * Maps the type to an extra query parameter: 1 gives "&is_incident=true", 2 gives
     * "&is_request=true", and anything else gives an empty string.
     */
    private String typeSuffix(int type) {
        switch(type) {
            case INCIDENT_TYPE: return "&is_incident=true";
            case REQUEST_TYPE: return "&is_request=true";
            default: return "";
        }
    }
}
