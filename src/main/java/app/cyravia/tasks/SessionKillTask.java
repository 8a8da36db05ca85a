package app.cyravia.tasks;

import android.os.AsyncTask;

import app.gapp.AppState;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the GLPI API to end the current session; the response is only logged.
 */
public class SessionKillTask extends AsyncTask<Void, Void, Void> {
    private static final String ERROR_CODE = "028";
    private final GlpiUser user;
    private final ConfigGapp config;

    public SessionKillTask(GlpiUser user, ConfigGapp config) {
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Only IOException is caught here; any other exception leaves doInBackground.
        try {
            URL url = new URL(config.getApiUrl() + "/killSession");
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Session-Token", user.getSessionToken());
            client.setConnectTimeout(config.getTimeoutMillis());
            client.setReadTimeout(config.getTimeoutMillis());

            client.connect();

            // Reading the status is what sends the request; it is logged only when notifications
            // are enabled. Nothing else in the response is used, and no caller is told the outcome.
            client.getResponseCode();
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + client.getResponseCode() + ") " + client.getResponseMessage());
            }

            client.disconnect();

        } catch (IOException e) {
            if (AppState.getNotificationsEnabled()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
    }

    @Override
    public void onCancelled() {
    }
}
