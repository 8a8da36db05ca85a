/*
 * Turns each request into one background task: every public launcher builds a task object from its
 * arguments and starts it on an AsyncTask executor, and the task reports through the given
 * ApiCallback with the caller's code, so one callback can tell many requests apart. Most tasks go
 * to the thread pool and may finish in any order; startFetchLinkedTickets, startFetchTicketUsers
 * and startFetchTicket use SERIAL_EXECUTOR, and uploadFile uses execute(), which by default feeds
 * the same serial queue. startFullSync resets DataCache events and documents and then starts four
 * fetches at once. fetchTamStatus answers at once with a failure, several screen openers do
 * nothing, and renewSession and showMissingRight hand off to GappTasks.UserResolver.
 */
package app.gapp;

import android.app.Activity;
import android.os.AsyncTask;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.cyravia.tasks.ActiveEntitiesTask;
import app.cyravia.tasks.ActiveProfileTask;
import app.cyravia.tasks.AddFollowupTask;
import app.cyravia.tasks.CategoryFetchTask;
import app.cyravia.tasks.ChangeEntitiesTask;
import app.cyravia.tasks.ChangeProfileTask;
import app.cyravia.tasks.ConfigFetchTask;
import app.cyravia.tasks.DocumentItemsTask;
import app.cyravia.tasks.EntitiesTask;
import app.cyravia.tasks.FileUploadTask;
import app.cyravia.tasks.FollowupLoader;
import app.cyravia.tasks.GenericFetchTask;
import app.cyravia.tasks.GetSupplierTask;
import app.cyravia.tasks.GroupTicketFetchTask;
import app.cyravia.tasks.InitSessionTask;
import app.cyravia.tasks.ItemListTask;
import app.cyravia.tasks.LocationsTask;
import app.cyravia.tasks.PluginListTask;
import app.cyravia.tasks.ProfilesTask;
import app.cyravia.tasks.SatisfactionUpdateTask;
import app.cyravia.tasks.SessionKillTask;
import app.cyravia.tasks.SessionLoader;
import app.cyravia.tasks.SolutionTemplateTask;
import app.cyravia.tasks.TaskCategoryLoader;
import app.cyravia.tasks.TaskTemplateLoader;
import app.cyravia.tasks.TicketCountLoader;
import app.cyravia.tasks.TicketCreator;
import app.cyravia.tasks.TicketFetchTask;
import app.cyravia.tasks.TicketFollowupTask;
import app.cyravia.tasks.TicketItemsTask;
import app.cyravia.tasks.TicketLinkTask;
import app.cyravia.tasks.TicketSatisfactionTask;
import app.cyravia.tasks.TicketSurveyCheckTask;
import app.cyravia.tasks.TicketSolutionTask;
import app.cyravia.tasks.TicketSolutionListTask;
import app.cyravia.tasks.TicketStatusTask;
import app.cyravia.tasks.TicketTaskCreator;
import app.cyravia.tasks.TicketTaskUpdater;
import app.cyravia.tasks.TicketTasksTask;
import app.cyravia.tasks.TicketUsersTask;
import app.cyravia.tasks.UserSessionTask;

import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.TokenState;

import org.threeten.bp.LocalDateTime;

/**
 * Starts the background task for each requested action. The callback, values and request code
 * are handed to the task, which reports back through the callback when it ends.
 */
public class TaskLauncher {

    /**
     * Builds a new ActiveProfileTask for profileId and runs it on the thread pool; every call
     * needs a fresh task because an AsyncTask instance can execute only once and a second execute
     * throws IllegalStateException.
     */
    public static void startFetchActiveProfile(int profileId, ApiCallback callback,
                                        int requestCode, GlpiUser user, ConfigGapp config) {
        new ActiveProfileTask(profileId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ProfilesTask on the thread pool, so it may finish before or after pool tasks started
     * just earlier; callers must not rely on callback order.
     */
    public static void startFetchMyProfiles(ApiCallback callback, int requestCode,
                                       GlpiUser user, ConfigGapp config) {
        new ProfilesTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Runs GroupTicketFetchTask on the thread pool.
     */
    public static void startFetchTicketGroups(int ticketId, ApiCallback callback, int requestCode,
                                       GlpiUser user, ConfigGapp config) {
        new GroupTicketFetchTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs GetSupplierTask on the thread pool.
     */
    public static void startFetchTicketSuppliers(int ticketId, ApiCallback callback,
                                          int requestCode, GlpiUser user, ConfigGapp config) {
        new GetSupplierTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses SERIAL_EXECUTOR rather than the pool: the task waits until every earlier task on that
     * process-wide queue has finished, including ones started elsewhere, so a slow task queued
     * first delays this one.
     */
    public static void startFetchLinkedTickets(int ticketId, ApiCallback callback, int requestCode,
                                            GlpiUser user, ConfigGapp config) {
        new TicketLinkTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs TicketUsersTask on the same serial queue as startFetchLinkedTickets, so when both are
     * called the earlier call finishes first.
     */
    public static void startFetchTicketUsers(int ticketId, ApiCallback callback, int requestCode,
                                                GlpiUser user, ConfigGapp config) {
        new TicketUsersTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs TicketSolutionListTask on the thread pool; startFullSync passes its solutionsCode here as
     * the request code.
     */
    public static void startFetchTicketSolutions(int ticketId, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
        new TicketSolutionListTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketTasksTask on the thread pool; startFullSync passes its tasksCode here as the
     * request code.
     */
    public static void startFetchTicketTasks(int ticketId, ApiCallback callback,
                                           int requestCode, GlpiUser user, ConfigGapp config) {
        new TicketTasksTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Also on SERIAL_EXECUTOR, so it starts only after pending linked-ticket, ticket-user or
     * upload tasks queued before it, and holds back later ones until it ends.
     */
    public static void startFetchTicket(int ticketId, ApiCallback callback,
                                                  int requestCode, GlpiUser user, ConfigGapp config) {
        new TicketFetchTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs UserSessionTask from a user token; no GlpiUser is passed, only the token and config.
     */
    public static void startInitSessionWithToken(String userToken, ApiCallback callback,
                                         int requestCode, ConfigGapp config) {
        new UserSessionTask(userToken, callback, requestCode, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands userName and password to InitSessionTask on the thread pool; with no GlpiUser
     * parameter it can be called before any user object exists.
     */
    public static void startInitSessionWithPassword(String userName, String password, ApiCallback callback,
                                         int requestCode, ConfigGapp config) {
        new InitSessionTask(userName, password, callback, requestCode, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forwards eleven values to TicketTaskUpdater in the order of its own parameters; isPrivate
     * and sendPrivate share a type, as do categoryId, state and actionTime, so swapping any of
     * them would still compile.
     */
    public static void startUpdateTicketTask(int taskId, String content, boolean isPrivate,
                                          boolean sendPrivate, int categoryId, int state,
                                          int actionTime, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
        new TicketTaskUpdater(taskId, content, isPrivate, sendPrivate, categoryId,
                state, actionTime, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * satisfaction is a float and ticketId comes after comment, unlike most launchers where the id
     * leads; SatisfactionUpdateTask receives them in this order.
     */
    public static void startUpdateSatisfaction(float satisfaction, String comment, int ticketId,
                                      ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        new SatisfactionUpdateTask(satisfaction, comment, ticketId, callback, requestCode,
                user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * callbackId is passed in the slot the other launchers use for requestCode.
     */
    public static void startAddSolution(int ticketId, String content, int solutionType,
                                         ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        new TicketSolutionTask(ticketId, content, solutionType, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes the update parameters with ticketId in place of taskId and no sendPrivate; all values
     * reach TicketTaskCreator unchanged and in order.
     */
    public static void startAddTicketTask(int ticketId, String taskContent, boolean isPrivate, int categoryId,
                                         int state, int actionTime, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        new TicketTaskCreator(ticketId, taskContent, isPrivate, categoryId, state, actionTime, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketStatusTask. The callback sits third, before the request code.
     */
    public static void startChangeTicketStatus(int ticketId, int status, ApiCallback callback, int requestCode,
                                             GlpiUser user, ConfigGapp config) {
        new TicketStatusTask(ticketId, status, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls execute() instead of executeOnExecutor, which uses AsyncTask's default executor,
     * serial by default, so uploads run one at a time and share that queue with the
     * SERIAL_EXECUTOR fetches; both requestCode and callbackId go to FileUploadTask.
     */
    public static void uploadFile(GappFile file, int requestCode, ApiCallback callback, int callbackId,
                                  GlpiUser user, ConfigGapp config) {
        new FileUploadTask(file, requestCode, callback, callbackId, user, config).execute();
    }

    /**
     * Runs TicketFollowupTask; the content is a String here, while requestType is an int.
     */
    public static void startAddFollowup(String content, int requestType, boolean isPrivate,
                                        ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        new TicketFollowupTask(content, requestType, isPrivate, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs AddFollowupTask; the callback comes before ticketId and callbackId.
     */
    public static void startAnswerSolution(boolean close, String content, ApiCallback callback,
                                        int ticketId, int callbackId, GlpiUser user, ConfigGapp config) {
        new AddFollowupTask(close, content, callback, ticketId, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketCreator with the name, the content and four int values in constructor order
     * before the callback.
     */
    public static void startCreateTicket(String name, String content, int categoryId, int locationId, int type,
                                       int requestTypeId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        new TicketCreator(name, content, categoryId, locationId, type, requestTypeId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes entity, recursive and refreshFlag to ChangeEntitiesTask in this order; the two
     * booleans sit side by side, so a swap still compiles.
     */
    public static void startChangeActiveEntity(Entity entity, boolean recursive, boolean refreshFlag, ApiCallback callback,
                                              int callbackId, GlpiUser user, ConfigGapp config) {
        new ChangeEntitiesTask(entity, recursive, refreshFlag, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ChangeProfileTask for one profileId.
     */
    public static void startChangeActiveProfile(int profileId, ApiCallback callback, int callbackId,
                                             GlpiUser user, ConfigGapp config) {
        new ChangeProfileTask(profileId, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketSatisfactionTask on the thread pool with the usual id, callback, code, user and
     * config order.
     */
    public static void startFetchSatisfaction(int ticketId, ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        new TicketSatisfactionTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Has no callback or request code, so the caller gets no result and cannot tell whether the
     * task succeeded.
     */
    public static void startKillSession(GlpiUser user, ConfigGapp config) {
        new SessionKillTask(user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketSurveyCheckTask for one ticket id.
     */
    public static void startSurveyCheck(int ticketId, ApiCallback callback, int callbackId,
                                             GlpiUser user, ConfigGapp config) {
        new TicketSurveyCheckTask(ticketId, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * filter is handed to CategoryFetchTask as given, ahead of the callback.
     */
    public static void startLoadCategories(CategoryFilter filter, ApiCallback callback,
                                         int requestCode, GlpiUser user, ConfigGapp config) {
        new CategoryFetchTask(filter, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes no id: TaskCategoryLoader gets only the callback, code, user and config.
     */
    public static void startLoadTaskCategories(ApiCallback callback, int requestCode,
                                               GlpiUser user, ConfigGapp config) {
        new TaskCategoryLoader(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ConfigFetchTask on the pool; its reply may arrive before or after other pool tasks
     * started with it.
     */
    public static void startFetchGlpiConfig(ApiCallback callback, int requestCode,
                                         GlpiUser user, ConfigGapp config) {
        new ConfigFetchTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * SessionLoader receives only the callback, code, user and config, like the other id-less
     * launchers.
     */
    public static void startFetchFullSession(ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        new SessionLoader(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ItemListTask on the thread pool with no ticket id.
     */
    public static void startSyncDocuments(ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        new ItemListTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same argument order as startFetchMyEntities, but runs ActiveEntitiesTask.
     */
    public static void startFetchActiveEntities(ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        new ActiveEntitiesTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs EntitiesTask on the thread pool; the launcher itself never touches DataCache entities.
     */
    public static void startFetchMyEntities(ApiCallback callback, int requestCode,
                                             GlpiUser user, ConfigGapp config) {
        new EntitiesTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * startFullSync calls this with its plain requestCode for the followups.
     */
    public static void startFetchTicketFollowups(int ticketId, ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        new FollowupLoader(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketItemsTask for one ticket id.
     */
    public static void startFetchTicketItems(int ticketId, ApiCallback callback, int callbackId,
                                             GlpiUser user, ConfigGapp config) {
        new TicketItemsTask(ticketId, callback, callbackId, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * startFullSync calls this under documentsCode when GappSettings reports the plugin as
     * disabled.
     */
    public static void startFetchTicketDocuments(int ticketId, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
        new DocumentItemsTask(ticketId, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * query is handed to GenericFetchTask unchanged, ahead of the callback.
     */
    public static void startFetchByQuery(String query, ApiCallback callback, int requestCode,
                                         GlpiUser user, ConfigGapp config) {
        new GenericFetchTask(query, callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketCountLoader; here the request code comes before the callback.
     */
    public static void startFetchTicketCount(int requestCode, ApiCallback callback,
                                       GlpiUser user, ConfigGapp config) {
        new TicketCountLoader(requestCode, callback, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes no id; LocationsTask gets the callback, code, user and config.
     */
    public static void startLoadLocations(ApiCallback callback, int requestCode,
                                        GlpiUser user, ConfigGapp config) {
        new LocationsTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SolutionTemplateTask on the thread pool with the usual id-less argument order.
     */
    public static void startLoadSolutionTemplates(ApiCallback callback, int requestCode,
                                      GlpiUser user, ConfigGapp config) {
        new SolutionTemplateTask(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Like the location and solution-template loaders, takes only callback, code, user and config
     * and runs on the pool.
     */
    public static void startLoadTaskTemplates(ApiCallback callback, int requestCode,
                                       GlpiUser user, ConfigGapp config) {
        new TaskTemplateLoader(callback, requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts four fetches for one ticket id on the thread pool. Each gets its own code (requestCode,
     * solutionsCode, tasksCode, documentsCode) on the shared callback, which must match results by
     * code since they can arrive in any order.
     */
    public static void startFullSync(int ticketId, ApiCallback callback, int requestCode,
                                     int solutionsCode, int tasksCode, int documentsCode,
                                     GlpiUser user, ConfigGapp config) {
        // Resets DataCache events and documents to new empty collections before any of the four
        // fetches starts, so readers of DataCache from here on see empty collections instead of
        // earlier entries.
        DataCache.resetEventsAndDocuments();
        startFetchTicketFollowups(ticketId, callback, requestCode, user, config);
        startFetchTicketSolutions(ticketId, callback, solutionsCode, user, config);
        startFetchTicketTasks(ticketId, callback, tasksCode, user, config);

        // Either branch uses documentsCode, so the callback sees the same code whichever path
        // the setting picks.
        if (GappSettings.isPluginEnabled(config)) {
            // With the plugin enabled the documents come through
            // GappTasks.UserResolver.startFetchPluginDocuments rather than DocumentItemsTask.
            GappTasks.UserResolver.startFetchPluginDocuments(ticketId, callback, documentsCode,
                    user, config);
        } else
            startFetchTicketDocuments(ticketId, callback, documentsCode, user, config);
    }

    /**
     * Runs PluginListTask, which updates the plugin states in config; a successful reply carries
     * those plugins as its data.
     */
    public static void fetchPlugins(int kind, ApiCallback callback, int requestCode,
                                    GlpiUser user, ConfigGapp config) {
        // Wraps the caller's callback: code, success flag and error pass through unchanged; on
        // success config.getPlugins() is read when the callback fires, so it reflects config as
        // the task left it, and on failure the task's own data is forwarded.
        new PluginListTask((code, success, error, data) ->
                callback.onResult(code, success, error, success ? config.getPlugins() : data),
                requestCode, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The plugin states already live in the ConfigGapp that PluginListTask updated, so nothing
     * else is kept.
     */
    public static void storePlugins(Activity activity, Object plugins, LocalDateTime checkedAt, GlpiUser user) {
        // No operation.
    }

    /**
     * The TAM plugin is not licensed for any server in this build (FeatureFlags), so the reply is
     * always a failure.
     */
    public static void fetchTamStatus(Object filter, int kind, ApiCallback callback, int requestCode,
                                      GlpiUser user, ConfigGapp config) {
        // Calls the callback synchronously on the caller's thread before this method returns, with
        // success false and null data, so callers must cope with the result arriving during the
        // call.
        callback.onResult(requestCode, false, GlpiApiError.Companion.fromMessage("TAM not available"), null);
    }

    /**
     * Plugin screens of the Full flavour; every argument is ignored, so calling them has no effect.
     */
    public static void openNotificationLog(Activity activity, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    /**
     * Empty, so calling it opens nothing and returns at once.
     */
    public static void openCredit(Activity activity, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    /**
     * Empty, like openCredit; it returns at once.
     */
    public static void openFusionInventory(Activity activity, String title, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    /**
     * Empty, like openCredit; it returns at once.
     */
    public static void openTam(Activity activity, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    /**
     * Hands activity and tokenState to GappTasks.UserResolver.openLogin unchanged.
     */
    public static void renewSession(Activity activity, TokenState tokenState) {
        GappTasks.UserResolver.openLogin(activity, tokenState);
    }

    /**
     * Hands activity and ticketId to GappTasks.UserResolver.showMissingRight unchanged.
     */
    public static void showMissingRight(Activity activity, int ticketId) {
        GappTasks.UserResolver.showMissingRight(activity, ticketId);
    }

}
