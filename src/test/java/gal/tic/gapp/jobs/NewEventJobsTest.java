/*
 * Robolectric tests that add documents, followups, solutions and tasks to a ticket and then read
 * the result back from the test server. ticket() logs in, taps the ticket's row in the main list
 * and builds TicketActivity on the intent that was started. event() opens that screen's processing
 * menu and builds AddEventActivity on the for-result intent, which it keeps in started. send()
 * waits for the add-event screen to finish with RESULT_OK_CODE. After that, get, last and status
 * read the stored objects from the server, and e1 passes started back to the ticket screen to see
 * its timeline refresh. The row, search, tapFab, pickFile and hostFile helpers are shared with
 * NewTicketJobsTest.
 */
package gal.tic.gapp.jobs;

import static gal.tic.gapp.jobs.NewTicketJobsTest.get;
import static gal.tic.gapp.jobs.NewTicketJobsTest.row;
import static gal.tic.gapp.jobs.NewTicketJobsTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gal.tic.gapp.LoginTest;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.AddEventActivity;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.TicketActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ServerTest;

/** Add-event jobs E1-E5 of issue 7: from a ticket's processing menu against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NewEventJobsTest extends ServerTest {

    @Before
    public void resetFilePaths() throws Exception {
        // Runs NewTicketJobsTest.hostStart before every test; e1 then serves its picked file
        // through NewTicketJobsTest.hostFile.
        NewTicketJobsTest.hostStart();
    }

    /** Logs in, taps the ticket's row in the main list and builds the ticket screen on the intent started. */
    static TicketActivity ticket(String login, int id) {
        MainActivityNew main = LoginTest.loginToMain(login, login);
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        // Every row whose number matches "#id" is clicked, and the first started intent is then
        // used to build the ticket screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            if (((TextView) r.findViewById(R.id.ticketid)).getText().toString().equals("#" + id))
                r.findViewById(R.id.ticket_list_layout).performClick();
        }
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // setup() takes the activity through create, start and resume.
        TicketActivity t = Robolectric.buildActivity(TicketActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The progress view is hidden once the ticket has loaded, and only then are the processing
        // buttons used.
        idleUntil(() -> t.findViewById(R.id.ticket_progress).getVisibility() == View.GONE);
        return t;
    }

    /**
     * The latest add-event launch, overwritten by each event() call; e1 hands its intent back to
     * TicketActivity as a result.
     */
    IntentForResult started;

    /** Opens the ticket's processing menu, taps one of its buttons and builds the add-event screen it started. */
    AddEventActivity event(TicketActivity t, int fab) {
        t.findViewById(R.id.processing_fab).performClick();
        t.findViewById(fab).performClick();
        // The for-result launch is read so that its intent can build the add-event screen and
        // later be answered.
        started = shadowOf(t).getNextStartedActivityForResult();
        AddEventActivity e = Robolectric.buildActivity(AddEventActivity.class, started.intent).setup().get();
        idleUntil(() -> true);
        return e;
    }

    /** Once the templates have loaded: the template button of the menu, search, pick the first. */
    static void template(AddEventActivity e, String tag, String query) {
        // The template button gets its click listener only after the templates have loaded, so a
        // tap before that would do nothing.
        idleUntil(() -> e.findViewById(R.id.fab_solution_template).hasOnClickListeners());
        NewTicketJobsTest.tapFab(e, R.id.fab_solution_template);
        // Searches the selector dialog found by tag and picks the first matching row.
        row(search(e, tag, query), 0).findViewById(R.id.layout).performClick();
    }

    static void write(Activity a, String text) {
        ((EditText) a.findViewById(R.id.contenido)).setText(text);
    }

    static void send(AddEventActivity e) {
        e.findViewById(R.id.send).performClick();
        // The screen finishing is the sign that the send succeeded, and its result code is then
        // checked.
        idleUntil(e::isFinishing);
        assertEquals(AddEventActivity.RESULT_OK_CODE, shadowOf(e).getResultCode());
    }

    static JsonObject last(String path) throws Exception {
        // The server's reply holds the list under "r", and its last element is taken as the newest
        // object.
        JsonArray all = get(path).getAsJsonArray("r");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    static int status(int ticket) throws Exception {
        // Reads the ticket's current status number from the server.
        return get("/Ticket/" + ticket).getAsJsonObject("r").get("status").getAsInt();
    }

    // ---- E1 documents, E2 followup by a self-service user (chips locked), back on the ticket screen

    @Test
    public void e1_e2_documentUploadedToTheTicket_helpdeskFollowupPosted_ticketScreenShowsIt() throws Exception {
        // Storage permission is granted first so that picking a file is not blocked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TicketActivity t = ticket("normal", 1);
        AddEventActivity docs = event(t, R.id.fab_documents);
        // The send button stays hidden until a file has been picked.
        assertEquals(View.GONE, docs.findViewById(R.id.send).getVisibility());
        NewTicketJobsTest.pickFile(docs, NewTicketJobsTest.tapFab(docs, R.id.fab_file), NewTicketJobsTest.hostFile("log.txt", 100));
        assertEquals(View.VISIBLE, docs.findViewById(R.id.send).getVisibility());
        send(docs);
        // The newest document link of ticket 1 leads to the uploaded document, whose filename must
        // match.
        JsonObject doc = get("/Document/" + last("/Ticket/1/Document_Item").get("documents_id").getAsInt()).getAsJsonObject("r");
        assertEquals("log.txt", doc.get("filename").getAsString());

        AddEventActivity followup = event(t, R.id.fab_followup);
        // For the self-service user the private and status chips cannot be clicked, so the
        // followup is stored with is_private 0.
        assertFalse(followup.findViewById(R.id.chip_private).isClickable());
        assertFalse(followup.findViewById(R.id.chip_status).isClickable());
        // Sending with no text sets the empty-field error on the text box and keeps the screen
        // open.
        followup.findViewById(R.id.send).performClick();
        assertEquals(followup.getString(R.string.error_empty_field), ((EditText) followup.findViewById(R.id.contenido)).getError().toString());
        write(followup, "Still jammed");
        send(followup);
        JsonObject f = last("/Ticket/1/ITILFollowup");
        assertTrue(f.get("content").getAsString(), f.get("content").getAsString().contains("Still jammed"));
        assertEquals(0, f.get("is_private").getAsInt());

        RecyclerView timeline = t.findViewById(R.id.ticket_processing_recyclerview);
        int before = timeline.getAdapter().getItemCount();
        // Answering the ticket screen with RESULT_OK_CODE makes it reload, so its timeline gains
        // at least one entry.
        shadowOf(t).receiveResult(started.intent, AddEventActivity.RESULT_OK_CODE, new Intent());
        idleUntil(() -> timeline.getAdapter().getItemCount() > before);
    }

    // ---- E2 followup by a technician: private, status chosen from those the profile may reach

    @Test
    public void e2_technicianFollowupIsPrivateAndChangesTheStatus() throws Exception {
        TicketActivity t = ticket("tech", 1);
        AddEventActivity followup = event(t, R.id.fab_followup);
        // The technician can make the followup private and change the status, after which the
        // ticket's status reads 3.
        followup.findViewById(R.id.chip_private).performClick();
        followup.findViewById(R.id.chip_status).performClick();
        write(followup, "Ordered a new fuser");
        send(followup);
        JsonObject f = last("/Ticket/1/ITILFollowup");
        assertTrue(f.get("content").getAsString().contains("Ordered a new fuser"));
        assertEquals(1, f.get("is_private").getAsInt());
        assertEquals(3, status(1));
    }

    // ---- E3 solution from a template

    @Test
    public void e3_solutionFromTemplateSolvesTheTicket() throws Exception {
        TicketActivity t = ticket("tech", 1);
        AddEventActivity solution = event(t, R.id.fab_solution);
        // The chosen template fills the text and sets the solution type to "Fixed". The stored
        // solution has solutiontypes_id 1, and the ticket's status becomes 5.
        template(solution, "Templates", "Restarted");
        assertEquals("The device was restarted and works again.", ((EditText) solution.findViewById(R.id.contenido)).getText().toString().trim());
        assertEquals("Fixed", ((Chip) solution.findViewById(R.id.chip_solution_type)).getText().toString());
        send(solution);
        JsonObject s = last("/Ticket/1/ITILSolution");
        assertTrue(s.get("content").getAsString().contains("restarted"));
        assertEquals(1, s.get("solutiontypes_id").getAsInt());
        assertEquals(5, status(1));
    }

    // ---- E4 task: template fills it, then private, state, duration and category chosen

    @Test
    public void e4_taskFromTemplateWithChosenPrivacyStateDurationAndCategory() throws Exception {
        TicketActivity t = ticket("tech", 1);
        AddEventActivity task = event(t, R.id.fab_task);
        Chip category = task.findViewById(R.id.chip_category), time = task.findViewById(R.id.chip_time);
        // The category chip becomes clickable only after its data loads, so the test waits before
        // using the template.
        idleUntil(category::hasOnClickListeners);
        // The template fills the content, sets the category to "Repair > Remote" and sets the
        // duration to 30 minutes.
        template(task, "Template", "Remote");
        assertTrue(((EditText) task.findViewById(R.id.contenido)).getText().toString().contains("Connected remotely"));
        assertEquals("Repair > Remote", category.getText().toString());
        assertEquals("00:30h", time.getText().toString());

        task.findViewById(R.id.chip_private).performClick();
        task.findViewById(R.id.chip_type).performClick();
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Choosing 1 h 15 min shows "01:15h" and is stored as actiontime in seconds: 1 × 3600 + 15
        // × 60 = 4500.
        picker.updateTime(1, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01:15h", time.getText().toString());
        category.performClick();
        // Picking the first "Diag" match in the category dialog stores taskcategories_id 1.
        row(search(task, "Categorias", "Diag"), 0).findViewById(R.id.layout).performClick();
        send(task);
        JsonObject k = last("/Ticket/1/TicketTask");
        assertTrue(k.get("content").getAsString().contains("Connected remotely"));
        assertEquals(1, k.get("is_private").getAsInt());
        assertEquals(4500, k.get("actiontime").getAsInt());
        assertEquals(1, k.get("taskcategories_id").getAsInt());
    }

    // ---- E5 expired session

    @Test
    public void e5_expiredSessionOnSendReturnsToLogin() {
        TicketActivity t = ticket("tech", 1);
        AddEventActivity followup = event(t, R.id.fab_followup);
        write(followup, "Any news?");
        // The server expires every session after the text is typed, so only the send itself meets
        // the expired session.
        server.expireSessions();
        followup.findViewById(R.id.send).performClick();
        idleUntil(followup::isFinishing);
        // The add-event screen finishes and starts LoginActivity with a token_state extra.
        Intent login = shadowOf(followup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(login.getParcelableExtra("token_state"));
    }

    // ---- E2, E3 text with backslashes (a Windows path) is stored as typed

    @Test
    public void e2_e3_followupAndSolutionKeepTheBackslashesOfTheirText() throws Exception {
        TicketActivity t = ticket("tech", 1);
        AddEventActivity followup = event(t, R.id.fab_followup);
        // The Java literal holds single backslashes, so "\n" here is a backslash followed by n,
        // not a newline. The stored followup and solution must contain the text exactly as typed.
        write(followup, "Log in C:\\new\\data");
        send(followup);
        assertTrue(last("/Ticket/1/ITILFollowup").get("content").getAsString().contains("Log in C:\\new\\data"));
        AddEventActivity solution = event(t, R.id.fab_solution);
        write(solution, "Emptied C:\\temp");
        send(solution);
        assertTrue(last("/Ticket/1/ITILSolution").get("content").getAsString().contains("Emptied C:\\temp"));
    }
}
