/*
 * Starts background lookups for ticket history, one user and several users as LookupTask
 * instances, alongside the plugin-document and category tasks, all on
 * AsyncTask.THREAD_POOL_EXECUTOR. Each task reports once through ApiCallback.onResult(requestCode,
 * success, error, data) on the main thread, or not at all when the callback is null. Requests
 * carry the GlpiUser's session token and the ConfigGapp timeouts. Smaller helpers return to the
 * login screen, show a missing-right toast, keep the timer in preferences and clear cached events.
 */
package app.gapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.cyravia.parse.TicketParser;
import app.cyravia.tasks.ItilCategoryFetchTask;
import app.cyravia.tasks.TicketDocumentsTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ActualtimeMoment;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.HistoryEntry;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.elementos.UserInfo;
import gal.tic.gapp.vista.LoginActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.threeten.bp.LocalDateTime;

/**
 * Starts the session, ticket and user lookups that the ticket screens ask for, and the ActualTime
 * plugin calls. Replies go to the callback under the request code it was started with.
 */
public class GappTasks {

    /**
     * Holds only static starters; nothing is kept between calls.
     */
    public static class UserResolver {

        /**
         * Runs TicketDocumentsTask (plugin endpoint) on the thread pool.
         */
        public static void startFetchPluginDocuments(int ticketId, ApiCallback callback, int requestCode,
                                      GlpiUser user, ConfigGapp config) {
            // The thread pool lets several lookups run side by side instead of queuing on
            // AsyncTask's default serial executor.
            new TicketDocumentsTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Runs ItilCategoryFetchTask for the ticket type; the reply carries the categories JSON.
         */
        public static void fetchItilCategories(int ticketType, ApiCallback callback, int requestCode,
                                         GlpiUser user, ConfigGapp config) {
            new ItilCategoryFetchTask(ticketType, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Loads the ticket's history; the reply data is an ArrayList of HistoryEntry.
         */
        public static void fetchHistory(int ticketId, ApiCallback callback, int requestCode,
                                       GlpiUser user, ConfigGapp config) {
            // Built from the base URL plus the configured API path; LookupTask then appends
            // expand_dropdowns=true.
            new LookupTask(config.getBaseUrl() + GappSettings.getApiPath(config) + "/historyTicket/" + ticketId,
                    LookupTask.HISTORY, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Resolves the user ids queued in GLPIClass.integerIds; only the success flag is reported.
         */
        public static void loadUsers(ApiCallback callback, int requestCode,
                                     GlpiUser user, ConfigGapp config) {
            // The ids are read from GLPIClass at the moment of the call, and the results land in
            // GLPIClass.priorityNames and statusNames, not in the reply data.
            resolveUsers(GLPIClass.Companion.getIntegerIds(), callback, requestCode, user, config);
        }

        /**
         * Same lookup as loadUsers for the given ids, with nobody to report to.
         */
        public static void fetchUsers(ArrayList<Integer> ids, GlpiUser user, ConfigGapp config) {
            // With a null callback, onPostExecute returns early, so the only effect is the names
            // and picture paths stored in GLPIClass.
            resolveUsers(ids, null, 0, user, config);
        }

        /**
         * Loads one user; the reply data is a UserInfo.
         */
        public static void requestUserInfo(int userId, ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
            // Uses getApiUrl directly, unlike fetchHistory, which builds its URL from the base URL
            // and API path.
            new LookupTask(config.getApiUrl() + "/User/" + userId,
                    LookupTask.USER, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public static void startFetchUser(int userId, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
            requestUserInfo(userId, callback, requestCode, user, config);
        }

        /**
         * Back to the login screen in a cleared task, handing it the state to resume from.
         */
        public static void openLogin(Activity activity, TokenState tokenState) {
            Intent relogin = new Intent(activity, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the
            // screens that led here.
            relogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            relogin.putExtra("token_state", tokenState);
            activity.startActivity(relogin);
        }

        public static void handleInvalidToken(Activity activity, TokenState tokenState) {
            openLogin(activity, tokenState);
        }

        public static void resolveSession(Activity activity, TokenState tokenState) {
            openLogin(activity, tokenState);
        }

        /**
         * Tells the user that the ticket cannot be opened without the missing right.
         */
        public static void showMissingRight(Activity activity, int ticketId) {
            // Ticket 42 gives the text "#42: ERROR_RIGHT_MISSING".
            AppUtils.showToast(activity, "#" + ticketId + ": ERROR_RIGHT_MISSING");
        }

        private static void resolveUsers(ArrayList<Integer> ids, ApiCallback callback, int requestCode,
                                         GlpiUser user, ConfigGapp config) {
            StringBuilder targetUrl = new StringBuilder();
            targetUrl.append(config.getApiUrl()).append("/getMultipleItems?");
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    targetUrl.append("&");
                }
                // The ids [3, 7] give
                // "?items[0][itemtype]=User&items[0][items_id]=3&items[1][itemtype]=User&items[1][items_id]=7",
                // to which LookupTask adds "&expand_dropdowns=true".
                targetUrl.append("items[").append(i).append("][itemtype]=User&")
                        .append("items[").append(i).append("][items_id]=").append(ids.get(i));
            }
            // An empty id list becomes a null url, which LookupTask answers with success at once,
            // without any request.
            new LookupTask(ids.isEmpty() ? null : targetUrl.toString(),
                    LookupTask.USERS, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Starts the ActualTime timer of a task. The ActualTime plugin is not reachable from this
     * build, so the reply is always a failure.
     */
    public static void handleCommand(int action, int taskId, ApiCallback callback, int requestCode,
                                     GlpiUser user, ConfigGapp config) {
        // The reply is sent synchronously on the caller's thread before this returns, so callback
        // must not be null.
        callback.onResult(requestCode, false, GlpiApiError.Companion.fromMessage("Actualtime not available"), null);
    }

    /**
     * Keeps the running ActualTime timer in the "perfil" preferences, where the ticket screens
     * read it.
     */
    public static void saveActualtimeTimer(Activity activity, ActualtimeMoment moment, LocalDateTime now, GlpiUser user) {
        // apply() writes in the background; the date is stored in LocalDateTime.toString form, as
        // ISO-8601 text.
        activity.getSharedPreferences("perfil", Context.MODE_PRIVATE).edit()
                .putInt("actualtime_ticket", moment.getTicketId())
                .putInt("actualtime_task", moment.getTaskId())
                .putInt("actualtime_timer", moment.getTimer())
                .putString("actualtime_date", now.toString())
                .apply();
    }

    /**
     * Empties the cached events and documents, so the next load starts from nothing.
     */
    public static void clearCache(Context context) {
        DataCache.resetEventsAndDocuments();
    }

    /**
     * One GET whose JSON body is turned into the reply data: the history entries, one UserInfo,
     * or (for a list of users) their names and picture paths stored in GLPIClass. A null url
     * means nothing to ask, which succeeds at once.
     */
    private static class LookupTask extends AsyncTask<Void, Void, GlpiApiError> {

        /**
         * These kinds choose the parse in doInBackground; any kind other than HISTORY or USER is
         * handled as USERS.
         */
        static final int HISTORY = 1;
        static final int USER = 2;
        static final int USERS = 3;

        /**
         * Goes into the message of any caught exception and into the fallback text when the task
         * is cancelled.
         */
        private static final String errorCode = "060";

        private final String url;
        private final int kind;
        private final ApiCallback callback;
        private final int requestId;
        private final GlpiUser user;
        private final ConfigGapp config;
        /**
         * result is set in doInBackground and read again by onCancelled. data stays null for USERS
         * and for every failure.
         */
        private GlpiApiError result;
        private Object data;

        LookupTask(String url, int kind, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
            this.url = url;
            this.kind = kind;
            this.callback = callback;
            this.requestId = requestId;
            this.user = user;
            this.config = config;
        }

        @Override
        public GlpiApiError doInBackground(Void... params) {
            if (url == null) {
                result = GlpiApiError.Companion.fromMessage("ok");
                return result;
            }
            try {
                // A url that already has a query string gets "&expand_dropdowns=true" appended;
                // any other url gets "?expand_dropdowns=true".
                URL target = new URL(url + (url.contains("?") ? "&" : "?") + "expand_dropdowns=true");
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Session-Token", user.getSessionToken());
                // The same limit applies to connecting and to reading; a timeout throws, which the
                // catch below turns into an error result.
                connection.setConnectTimeout(config.getTimeoutMillis());
                connection.setReadTimeout(config.getTimeoutMillis());
                connection.connect();
                if (AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
                }
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                    // The reply body is logged only when a session is active and notifications are
                    // on.
                    if (AppState.getSessionActive() && AppState.getNotificationsEnabled()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                    // A body of the wrong shape, such as an object where an array is expected,
                    // makes the getAs call throw, which is caught below.
                    JsonElement body = JsonParser.parseString(sb.toString());
                    if (kind == HISTORY) {
                        data = HistoryEntry.Companion.parseList(body.getAsJsonArray());
                    } else if (kind == USER) {
                        data = toUserInfo(body.getAsJsonObject());
                    } else {
                        storeUsers(body.getAsJsonArray());
                    }
                    // onPostExecute treats a result whose toString() is "ok" as success.
                    result = GlpiApiError.Companion.fromMessage("ok");
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                        connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // For 400, 401 and 404, the server's error body is read instead of the reply
                    // body.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    try {
                        result = GlpiApiError.Companion.fromJsonArray(JsonParser.parseReader(br).getAsJsonArray());
                    } catch (Exception e) {
                        // Error body is not JSON: use it as plain text
                        StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        result = GlpiApiError.Companion.fromMessage(sb.toString());
                    } finally {
                        br.close();
                    }
                } else {
                    // Any other status uses the HTTP reason phrase as the error message.
                    result = GlpiApiError.Companion.fromMessage(connection.getResponseMessage());
                }
                connection.disconnect();
            } catch (Exception e) {
                // Network, timeout and parse failures all arrive here and become a message built
                // with errorCode and this class's name.
                result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                if (AppState.getNotificationsEnabled()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // AsyncTask hands this value to onPostExecute on the main thread, unless the task was
            // cancelled.
            return result;
        }

        /**
         * A JSON null or missing field reads as "", and a missing last login as LocalDateTime.MIN.
         */
        private static UserInfo toUserInfo(JsonObject item) {
            String lastLogin = text(item, "last_login");
            // With firstname "X" and no realname, the text "X " trims to "X"; with neither name
            // present, realName is "".
            String realName = (text(item, "firstname") + " " + text(item, "realname")).trim();
            return new UserInfo(
                    text(item, "name"),
                    realName,
                    item.get("id").getAsInt(),
                    text(item, "phone"),
                    text(item, "phone2"),
                    text(item, "mobile"),
                    text(item, "picture"),
                    lastLogin.isEmpty() ? LocalDateTime.MIN : LocalDateTime.parse(lastLogin, TicketParser.INSTANCE.getFormatter()));
        }

        /**
         * Names go to GLPIClass.priorityNames and picture paths to GLPIClass.statusNames, both keyed
         * by user id; a user without picture gets "/pics/picture.png".
         */
        private static void storeUsers(JsonArray items) {
            for (JsonElement element : items) {
                // Entries that are not JSON objects are skipped instead of failing the lookup.
                if (!element.isJsonObject()) continue;
                JsonObject item = element.getAsJsonObject();
                int id = item.get("id").getAsInt();
                String realName = (text(item, "firstname") + " " + text(item, "realname")).trim();
                String picture = text(item, "picture");
                // When both name fields are empty, the login name is stored instead.
                GLPIClass.Companion.getPriorityNames().put(id, realName.isEmpty() ? text(item, "name") : realName);
                GLPIClass.Companion.getStatusNames().put(id, picture.isEmpty() ? "/pics/picture.png"
                        : GappSettings.DOCUMENT_PATH_PREFIX + picture);
            }
        }

        private static String text(JsonObject item, String key) {
            JsonElement value = item.get(key);
            // A nested object or array makes getAsString throw, which doInBackground catches.
            return (value == null || value.isJsonNull()) ? "" : value.getAsString();
        }

        @Override
        public void onPostExecute(GlpiApiError result) {
            // Lookups started without a callback, as in fetchUsers, end here silently.
            if (callback == null) return;
            if (!result.toString().equals("ok")) {
                callback.onResult(requestId, false, result, null);
            } else {
                // Success passes an empty GlpiApiError together with the parsed data, which is
                // null for USERS.
                callback.onResult(requestId, true, new GlpiApiError(), data);
            }
        }

        @Override
        public void onCancelled() {
            if (callback == null) return;
            GlpiApiError text;
            if (result == null || TextUtils.isEmpty(result.toString())) {
                text = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
            } else {
                text = result;
            }
            callback.onResult(requestId, false, text, null);
        }
    }
}
