/*
 * Runs one GET for the GLPI configuration off the main thread and writes selected values into the
 * shared ConfigGapp before reporting to the listener. doInBackground does the request, the parsing
 * and the config updates, and returns a GlpiApiError whose text is "ok" on success. onPostExecute
 * turns that into a listener call, and onCancelled reports a failure instead when the task is
 * cancelled. The result field is shared so onCancelled can pass on whatever error doInBackground
 * had already set. The planning times and private flags are optional: if they fail to parse, the
 * value stored through setAppToken is kept and the call still succeeds.
 */
package app.cyravia.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.gapp.AppState;
import app.gapp.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the GLPI configuration and stores its version, planning hours and private flags
 * for follow-ups and tasks in the app configuration.
 */
public class ConfigFetchTask extends AsyncTask<Void, Void, GlpiApiError> {
    /**
     * Code carried into error text, both through AppUtils.buildErrorMessage and in the "Critical
     * error 008" message built on cancellation.
     */
    private static final String ERROR_CODE = "008";

    private final ApiCallback listener;
    /**
     * Passed back unchanged in every listener call so the caller can tell which request answered.
     */
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    /**
     * Set by doInBackground on each path it completes; onCancelled reads it and may find it still
     * null if cancellation came first.
     */
    private GlpiApiError result;
    /**
     * Becomes true only once a 200 status is seen, so the catch block can tell a failure while
     * reading a successful response from a connection or HTTP failure.
     */
    private boolean responded = false;

    public ConfigFetchTask(ApiCallback listener, int requestId, GlpiUser user, ConfigGapp config) {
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
            URL url = new URL(config.getApiUrl() + "/getGlpiConfig");
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            // The Session-Token header carries the value of user.getSessionToken(), as in every request
            // made by these tasks.
            client.setRequestProperty("Session-Token", user.getSessionToken());
            client.setConnectTimeout(config.getTimeoutMillis());
            client.setReadTimeout(config.getTimeoutMillis());

            client.connect();

            if (AppState.getNotificationsEnabled()) {
                // The first getResponseCode call sends the request and reads the status;
                // HttpURLConnection keeps the value, so the later checks reuse it without another
                // request.
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + client.getResponseCode() + ") " + client.getResponseMessage());
            }

            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responded = true;

                BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                // A body that is not a JSON object throws here, after responded is set, so the
                // outer catch handles it with responded true.
                JSONObject response = new JSONObject(sb.toString());

                // The version string is stored through setAppToken; if cfg_glpi or version is
                // missing, getJSONObject or getString throws and the whole call fails through the
                // outer catch, unlike the optional fields below.
                config.setAppToken(response.getJSONObject("cfg_glpi").getString("version"));

                try {
                    // Times must match HH:mm:ss, e.g. "08:00:00" gives 08:00. Any failure is
                    // swallowed; since the start is set before the end is parsed, a valid
                    // planning_begin with a bad planning_end sets the start and leaves the end
                    // time as it was.
                    LocalTime beginTime = LocalTime.parse(response.getJSONObject("cfg_glpi").getString("planning_begin"), DateTimeFormatter.ofPattern("HH:mm:ss"));
                    config.setStartTime(beginTime);

                    LocalTime endTime = LocalTime.parse(response.getJSONObject("cfg_glpi").getString("planning_end"), DateTimeFormatter.ofPattern("HH:mm:ss"));
                    config.setEndTime(endTime);
                } catch (Exception ignored) {
                }

                try {
                    // Only the integer 1 means private, so 0 or 2 give false; a missing or
                    // non-integer followup_private throws before task_private is read, leaving
                    // both flags unchanged.
                    config.setFollowupPrivate(response.getJSONObject("cfg_glpi").getInt("followup_private") == 1);
                    config.setTaskPrivate(response.getJSONObject("cfg_glpi").getInt("task_private") == 1);
                } catch (Exception ignored) {
                }

                // This exact text is what onPostExecute tests to decide success.
                result = GlpiApiError.Companion.fromMessage("ok");

                if (AppState.getSessionActive()) {
                    if (AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                }
            } else {
                // Only 400 and 401 have their error body read; it is first parsed as a JSON array
                // into a GlpiApiError, and if that fails, whatever text the reader still holds
                // becomes the message.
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
                    // Any other status, such as 404 or 500, is reported by its reason phrase
                    // alone.
                    result = GlpiApiError.Companion.fromMessage(client.getResponseMessage());
                }
            }
            client.disconnect();

        } catch (Exception e) {
            // Any exception from URL building, I/O or JSON parsing lands here and becomes a
            // message built from the exception, ERROR_CODE and this class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, getClass().getSimpleName()));
            // An HTML page after a successful response means the server answered with a web page instead of JSON
            if (result.containsIgnoreCase("<!DOCTYPE") && responded) {
                result = GlpiApiError.Companion.fromMessage("MyDashboard");
            }

            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Success is decided by the text "ok" alone; on success the listener gets an empty
        // GlpiApiError and no data, since the values were written into config.
        if (!result.toString().equals("ok")) {
            listener.onResult(requestId, false, result, null);
        } else {
            listener.onResult(requestId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation; a null or empty result
        // falls back to "Critical error 008", otherwise the error doInBackground recorded is
        // passed on.
        GlpiApiError err = result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        listener.onResult(requestId, false, err, null);
    }
}
