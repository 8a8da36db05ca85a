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
     * Runs ActiveProfileTask on the shared thread pool, so it may overlap other tasks and finish
     * in any order.
     */
    public static void startFetchGroups(int ticketId, ApiCallback callback,
                                        int requestCode, GlpiUser user, ConfigGapp config) {
        ActiveProfileTask task;
        task = new ActiveProfileTask(ticketId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ProfilesTask on the thread pool; it takes no ticket id, only the user and config.
     */
    public static void startFetchItems(ApiCallback callback, int requestCode,
                                       GlpiUser user, ConfigGapp config) {
        ProfilesTask task;
        task = new ProfilesTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Runs GroupTicketFetchTask. Here the request code comes first and the ticket id third; both
     * are int, so swapped arguments still compile.
     */
    public static void startFetchTasks(int requestCode, ApiCallback callback, int ticketId,
                                       GlpiUser user, ConfigGapp config) {
        GroupTicketFetchTask task;
        task = new GroupTicketFetchTask(requestCode, callback, ticketId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs GetSupplierTask on the thread pool with the ticket id first, unlike startFetchTasks.
     */
    public static void startFetchProfiles(int ticketId, ApiCallback callback,
                                          int requestCode, GlpiUser user, ConfigGapp config) {
        GetSupplierTask task;
        task = new GetSupplierTask(ticketId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * SERIAL_EXECUTOR is process-wide: this TicketLinkTask waits behind every serial task already
     * queued, and each one starts only after the previous one ends.
     */
    public static void startSerialSyncTasks(int requestCode, ApiCallback callback, int ticketId,
                                            GlpiUser user, ConfigGapp config) {
        TicketLinkTask task;
        task = new TicketLinkTask(requestCode, callback, ticketId, user, config);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs TicketUsersTask on the same serial queue as startSerialSyncTasks, so when both are
     * called the earlier call finishes first.
     */
    public static void startSerialSyncSolutions(int requestCode, ApiCallback callback, int ticketId,
                                                GlpiUser user, ConfigGapp config) {
        TicketUsersTask task;
        task = new TicketUsersTask(requestCode, callback, ticketId, user, config);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs TicketSolutionListTask on the thread pool; startFullSync passes its fetchType here as the
     * request code.
     */
    public static void startFetchEntities(int ticketId, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
        TicketSolutionListTask task;
        task = new TicketSolutionListTask(ticketId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketTasksTask on the thread pool; startFullSync passes its source value here as the
     * request code.
     */
    public static void startFetchLocations(int ticketId, ApiCallback callback,
                                           int requestCode, GlpiUser user, ConfigGapp config) {
        TicketTasksTask task;
        task = new TicketTasksTask(ticketId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketFetchTask on the serial queue, after any serial task or upload already waiting.
     */
    public static void startSerialFetchCategories(int requestCode, ApiCallback callback,
                                                  int ticketId, GlpiUser user, ConfigGapp config) {
        TicketFetchTask task;
        task = new TicketFetchTask(requestCode, callback, ticketId, user, config);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs UserSessionTask from a session token; no GlpiUser is passed, only the token and config.
     */
    public static void startLookupByName(String sessionToken, ApiCallback callback,
                                         int requestCode, ConfigGapp config) {
        UserSessionTask task;
        task = new UserSessionTask(sessionToken, callback, requestCode, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs InitSessionTask with a user name and password; like the token lookup it takes no
     * GlpiUser.
     */
    public static void startLookupByPair(String userName, String password, ApiCallback callback,
                                         int requestCode, ConfigGapp config) {
        InitSessionTask task;
        task = new InitSessionTask(userName, password, callback, requestCode, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketTaskUpdater. Seven values precede the callback in the order the task constructor
     * takes them; several are int or boolean, so a swap still compiles.
     */
    public static void startSearchTickets(int ticketId, String userId, boolean isPrivate,
                                          boolean isRecurring, int entityId, int recurrenceType,
                                          int totalDuration, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
        TicketTaskUpdater task;
        task = new TicketTaskUpdater(ticketId, userId, isPrivate, isRecurring, entityId,
                recurrenceType, totalDuration, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SatisfactionUpdateTask; the float, String and int are handed on unchanged in this
     * order.
     */
    public static void startSaveImage(float language, String menuId, int menuTitle,
                                      ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        SatisfactionUpdateTask task;
        task = new SatisfactionUpdateTask(language, menuId, menuTitle, callback, requestCode,
                user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketSolutionTask; callbackId fills the slot that other methods use for the request
     * code.
     */
    public static void startUpdateRecord(int taskId, String taskType, int deleteAttachments,
                                         ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        TicketSolutionTask task;
        task = new TicketSolutionTask(taskId, taskType, deleteAttachments, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketTaskCreator with six task values before the callback; the four ints must keep
     * this order, as the compiler cannot catch a swap.
     */
    public static void startCreateRecord(int taskId, String taskDescription, boolean taskPrivate, int taskActionTime,
                                         int taskRequester, int taskTechnician, ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        TicketTaskCreator task;
        task = new TicketTaskCreator(taskId, taskDescription, taskPrivate, taskActionTime, taskRequester, taskTechnician, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketStatusTask. The callback sits third and menuTitle fills the slot after it, where
     * other methods take the request code.
     */
    public static void startRefreshDashboard(int taskId, int menuId, ApiCallback callback, int menuTitle,
                                             GlpiUser user, ConfigGapp config) {
        TicketStatusTask task;
        task = new TicketStatusTask(taskId, menuId, callback, menuTitle, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * execute() runs on AsyncTask's default serial executor, so uploads run one at a time and
     * share the queue with the startSerial methods. Two int codes are passed, requestCode and
     * callbackId.
     */
    public static void uploadFile(GappFile uploadTask, int requestCode, ApiCallback callback, int callbackId,
                                  GlpiUser user, ConfigGapp config) {
        FileUploadTask task;
        task = new FileUploadTask(uploadTask, requestCode, callback, callbackId, user, config);
        task.execute();
    }

    /**
     * Runs TicketFollowupTask; the id is a String here, while message is an int.
     */
    public static void startSendMessage(String taskId, int message, boolean isPrivate,
                                        ApiCallback callback, int callbackId, GlpiUser user, ConfigGapp config) {
        TicketFollowupTask task;
        task = new TicketFollowupTask(taskId, message, isPrivate, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs AddFollowupTask; the callback comes before taskId and callbackId.
     */
    public static void startToggleState(boolean attachments, String targetType, ApiCallback callback,
                                        int taskId, int callbackId, GlpiUser user, ConfigGapp config) {
        AddFollowupTask task;
        task = new AddFollowupTask(attachments, targetType, callback, taskId, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketCreator with the token, the action and four int values in constructor order
     * before the callback.
     */
    public static void startSubmitForm(String token, String action, int targetType, int itemId, int formData,
                                       int value, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        TicketCreator task;
        task = new TicketCreator(token, action, targetType, itemId, formData, value, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ChangeEntitiesTask for the given Entity with two boolean flags.
     */
    public static void startLoadEntityDetails(Entity entity, boolean schedule, boolean authenticated, ApiCallback callback,
                                              int callbackId, GlpiUser user, ConfigGapp config) {
        ChangeEntitiesTask task;
        task = new ChangeEntitiesTask(entity, schedule, authenticated, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ChangeProfileTask for one supplierId.
     */
    public static void startFetchUserProfile(int supplierId, ApiCallback callback, int callbackId,
                                             GlpiUser user, ConfigGapp config) {
        ChangeProfileTask task;
        task = new ChangeProfileTask(supplierId, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketSatisfactionTask for one ticket on the thread pool.
     */
    public static void startFetchDocuments(int ticketId, ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        TicketSatisfactionTask task;
        task = new TicketSatisfactionTask(ticketId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SessionKillTask with no callback, so the caller gets no result and cannot tell when it
     * ends.
     */
    public static void startFetchCategories(GlpiUser user, ConfigGapp config) {
        SessionKillTask task;
        task = new SessionKillTask(user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketSurveyCheckTask for one task id.
     */
    public static void startFetchTaskDetails(int taskId, ApiCallback callback, int callbackId,
                                             GlpiUser user, ConfigGapp config) {
        TicketSurveyCheckTask task;
        task = new TicketSurveyCheckTask(taskId, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs CategoryFetchTask limited by the given filter.
     */
    public static void startFilteredLoad(CategoryFilter filter, ApiCallback callback,
                                         int requestCode, GlpiUser user, ConfigGapp config) {
        CategoryFetchTask task;
        task = new CategoryFetchTask(filter, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TaskCategoryLoader; it needs only the user and config.
     */
    public static void startFetchTasksByStatus(ApiCallback callback, int requestCode,
                                               GlpiUser user, ConfigGapp config) {
        TaskCategoryLoader task;
        task = new TaskCategoryLoader(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ConfigFetchTask; it needs only the user and config.
     */
    public static void startFetchTickets(ApiCallback callback, int requestCode,
                                         GlpiUser user, ConfigGapp config) {
        ConfigFetchTask task;
        task = new ConfigFetchTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SessionLoader; it needs only the user and config.
     */
    public static void startFetchSolutions(ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        SessionLoader task;
        task = new SessionLoader(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ItemListTask; it needs only the user and config.
     */
    public static void startFetchApprovals(ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        ItemListTask task;
        task = new ItemListTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs ActiveEntitiesTask; it needs only the user and config.
     */
    public static void startFetchFollowups(ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        ActiveEntitiesTask task;
        task = new ActiveEntitiesTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs EntitiesTask; it needs only the user and config.
     */
    public static void startFetchValidations(ApiCallback callback, int requestCode,
                                             GlpiUser user, ConfigGapp config) {
        EntitiesTask task;
        task = new EntitiesTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs FollowupLoader; startFullSync starts it first, with the caller's own request code.
     */
    public static void startFetchReminders(int reminderId, ApiCallback callback, int requestCode,
                                           GlpiUser user, ConfigGapp config) {
        FollowupLoader task;
        task = new FollowupLoader(reminderId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketItemsTask for one task id.
     */
    public static void startFetchAttachments(int taskId, ApiCallback callback, int callbackId,
                                             GlpiUser user, ConfigGapp config) {
        TicketItemsTask task;
        task = new TicketItemsTask(taskId, callback, callbackId, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs DocumentItemsTask; startFullSync uses it as the fourth fetch when the alternative fetch
     * is off.
     */
    public static void startFetchComments(int ticketId, ApiCallback callback, int requestCode,
                                          GlpiUser user, ConfigGapp config) {
        DocumentItemsTask task;
        task = new DocumentItemsTask(ticketId, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs GenericFetchTask with a query string built by the caller.
     */
    public static void startFetchByQuery(String query, ApiCallback callback, int requestCode,
                                         GlpiUser user, ConfigGapp config) {
        GenericFetchTask task;
        task = new GenericFetchTask(query, callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TicketCountLoader without a request code, so the callback gets none from this call to
     * tell the result apart.
     */
    public static void startDeleteItem(int reminderId, ApiCallback callback,
                                       GlpiUser user, ConfigGapp config) {
        TicketCountLoader task;
        task = new TicketCountLoader(reminderId, callback, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs LocationsTask; it needs only the user and config.
     */
    public static void startArchiveItem(ApiCallback callback, int requestCode,
                                        GlpiUser user, ConfigGapp config) {
        LocationsTask task;
        task = new LocationsTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SolutionTemplateTask; it needs only the user and config.
     */
    public static void startCloseItem(ApiCallback callback, int requestCode,
                                      GlpiUser user, ConfigGapp config) {
        SolutionTemplateTask task;
        task = new SolutionTemplateTask(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs TaskTemplateLoader; it needs only the user and config.
     */
    public static void startReopenItem(ApiCallback callback, int requestCode,
                                       GlpiUser user, ConfigGapp config) {
        TaskTemplateLoader task;
        task = new TaskTemplateLoader(callback, requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts four fetches for one task id on the thread pool. Each gets its own code (requestCode,
     * fetchType, source, target) on the shared callback, which must match results by code since
     * they can arrive in any order.
     */
    public static void startFullSync(int taskId, ApiCallback callback, int requestCode,
                                     int fetchType, int source, int target,
                                     GlpiUser user, ConfigGapp config) {
        // Events and documents are emptied before any fetch is started, never while one started
        // here is running.
        DataCache.resetEventsAndDocuments();
        startFetchReminders(taskId, callback, requestCode, user, config);
        startFetchEntities(taskId, callback, fetchType, user, config);
        startFetchLocations(taskId, callback, source, user, config);

        // Either branch uses the target code, so the callback sees the same code whichever path
        // the setting picks.
        if (GappSettings.isPluginEnabled(config)) {
            GappTasks.UserResolver.startFetch(taskId, callback, target,
                    user, config);
        } else
            startFetchComments(taskId, callback, target, user, config);
    }

    /**
     * Runs PluginListTask, which updates the plugin states in config; a successful reply carries
     * those plugins as its data.
     */
    public static void fetchPlugins(int kind, ApiCallback callback, int requestCode,
                                    GlpiUser user, ConfigGapp config) {
        PluginListTask task;
        task = new PluginListTask((code, success, error, data) ->
                callback.onResult(code, success, error, success ? config.getPlugins() : data),
                requestCode, user, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        callback.onResult(requestCode, false, GlpiApiError.Companion.fromMessage("TAM not available"), null);
    }

    /**
     * Plugin screens of the Full flavour; every argument is ignored, so calling them has no effect.
     */
    public static void openNotificationLog(Activity activity, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    public static void openCredit(Activity activity, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    public static void openFusionInventory(Activity activity, String title, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    public static void openTam(Activity activity, GlpiUser user, ConfigGapp config) {
        // No operation.
    }

    public static void renewSession(Activity activity, TokenState tokenState) {
        GappTasks.UserResolver.openLogin(activity, tokenState);
    }

    public static void showMissingRight(Activity activity, int ticketId) {
        GappTasks.UserResolver.showMissingRight(activity, ticketId);
    }

}
