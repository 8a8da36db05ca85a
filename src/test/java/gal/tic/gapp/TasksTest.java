/*
 * Checks one shared behaviour of every task class in app.cyravia.tasks: when cancelled before it
 * starts, a task reports failure exactly once, with a "Critical error" carrying its own code. Each
 * class is loaded by name and built through its first public constructor with placeholder
 * arguments. It is then handed to an executor that never runs it, cancelled, and the main looper
 * is drained so the posted cancellation callback runs. The expected code is read by reflection
 * from the class's static field whose name ends in errorcode.
 */
package gal.tic.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.callback.ApiCallback;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * A task cancelled while still queued never runs doInBackground: AsyncTask posts onCancelled to the main
     * thread, and the callback is told "Critical error" with the task's code.
     */
    @Test
    public void taskCancelledBeforeItRunsTellsTheCallbackItsCriticalError() throws Exception {
        for (String name : new String[] {"ActiveEntitiesTask", "ActiveProfileTask", "AddFollowupTask", "AssignUserTask",
                "CategoryFetchTask", "ChangeEntitiesTask", "ChangeProfileTask", "GenericFetchTask", "GetSupplierTask",
                "GroupTicketFetchTask", "InitSessionTask", "ItilCategoryFetchTask", "LocationsTask", "PluginListTask",
                "ProfilesTask", "SatisfactionUpdateTask", "SessionLoader", "SessionLoginTask", "SolutionTemplateTask",
                "TaskCategoryLoader", "TaskTemplateLoader", "TicketCountLoader", "TicketCreator", "TicketDocumentsTask",
                "TicketFollowupTask", "TicketItemsTask", "TicketSatisfactionTask", "TicketSurveyCheckTask",
                "TicketSolutionTask", "TicketSolutionListTask", "TicketStatusTask", "TicketTaskCreator", "TicketTaskUpdater",
                "TicketTasksTask", "UserSessionTask"}) {
            Class<?> type = Class.forName("app.cyravia.tasks." + name);
            List<GlpiApiError> told = new ArrayList<>();
            // Any success report fails the test at once. Every error is recorded, so the list size
            // shows how many times the callback was called.
            ApiCallback callback = (code, success, error, data) -> {
                assertFalse(name, success);
                told.add(error);
            };
            // getConstructors returns constructors in no set order, so this takes each class's
            // public constructor only when it has just one.
            Constructor<?> make = type.getConstructors()[0];
            Object[] args = new Object[make.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = make.getParameterTypes()[i];
                // Each parameter gets a placeholder chosen by its type. Any type not listed gets
                // null, so those constructors must accept null.
                args[i] = p == int.class ? 0 : p == boolean.class ? false : p == float.class ? 0f : p == String.class ? ""
                        : p == ApiCallback.class ? callback : p == GlpiUser.class ? new GlpiUser() : p == ConfigGapp.class ? new ConfigGapp() : null;
            }
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) make.newInstance(args);
            // The executor drops the runnable it is given, so doInBackground never runs and the
            // task stays queued.
            task.executeOnExecutor(queued -> { });
            // Cancelling a future that never ran makes AsyncTask post its result to the main
            // thread, and the cancelled flag routes that result to onCancelled.
            task.cancel(true);
            // Runs the message that cancel posted. Without this the callback would not have been
            // called yet.
            shadowOf(Looper.getMainLooper()).idle();
            String code = "";
            for (Field f : type.getDeclaredFields()) {
                // Underscores are removed and the name is lowercased, so both ERROR_CODE and
                // errorCode match. If several fields match, the last one read wins.
                if (f.getName().replace("_", "").toLowerCase().endsWith("errorcode")) {
                    f.setAccessible(true);
                    // get(null) reads a static field, so the matched field must be a static
                    // String.
                    code = (String) f.get(null);
                }
            }
            assertEquals(name, 1, told.size());
            assertEquals(name, "Critical error " + code, told.get(0).toString());
        }
    }
}
