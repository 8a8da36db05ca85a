/*
 * Forwards a task's timer request to GappTasks.handleCommand and reads task ids out of reply data;
 * it keeps only the Context it was built with.
 */
package app.gapp;

import android.content.Context;

import app.callback.ApiCallback;
import gal.tic.gapp.elementos.ActualtimeMoment;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;

/**
 * Starts or stops the ActualTime timer of a task shown in the ticket's timeline, as
 * GappTasks.handleCommand does for a new task.
 */
public class GappHandler {

    private final Context context;

    public GappHandler(Context context) {
        this.context = context;
    }

    /**
     * The reply comes back under requestCode, through GappTasks.handleCommand.
     */
    public void handleResult(int requestCode, Integer taskId, ApiCallback callback, GlpiUser user, ConfigGapp config) {
        // Action 0 is always passed, and taskId is unboxed here, so a null taskId throws
        // NullPointerException before the call.
        GappTasks.handleCommand(0, taskId, callback, requestCode, user, config);
    }

    /**
     * The task to scroll to: the task id of the moment a reply carried, else 0.
     */
    public int findIndex(Object data) {
        // Any data that is not an ActualtimeMoment, including null, gives 0.
        return data instanceof ActualtimeMoment ? ((ActualtimeMoment) data).getTaskId() : 0;
    }

    /**
     * Nothing is held between two requests.
     */
    public void reset() {
    }
}
