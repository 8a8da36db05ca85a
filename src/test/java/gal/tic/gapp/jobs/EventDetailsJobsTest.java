/*
 * Drives the event details screen end to end against the stub server provided by ServerTest. Each
 * test logs in through LoginTest, reaches a ticket list the way a user would, builds
 * TicketActivity from the intent its row started, and then taps a timeline row to build
 * ViewEventActivity from the intent the adapter started. The helpers chain in that order, and
 * activities are always built with Robolectric from captured intents. A second group of helpers
 * talks to the same server over HTTP as an independent client. It prepares data before a screen
 * loads and reads back what the screen stored, so changes made by one client are seen by the
 * other.
 */
package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.editor.SearchableDialog;
import gal.tic.gapp.LoginTest;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.ImageViewerActivity;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.TicketActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ServerTest;

/**
 * Event details jobs of issue 8 (show, V1-V6), from the launcher against the replacement server.
 * Every test takes the whole path: login, main list (drawer tab / filter / profile as a person would),
 * row tap -> TicketActivity on the intent started, processing timeline row tap -> ViewEventActivity
 * on the intent the adapter started. The screen compares the users of expanded fields with the login name.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsJobsTest extends ServerTest {

    /**
     * Does nothing: the list shown right after login is used as it is.
     */
    static final Consumer<MainActivityNew> MY_TICKETS = m -> { };
    /**
     * Switches the list by tapping the drawer_approval_pending drawer entry.
     */
    static final Consumer<MainActivityNew> SOLVED = m -> MainScreenJobsTest.tapDrawer(m, R.id.drawer_approval_pending);
    /**
     * Opens the list filter, long-clicks the status_cb6 box and applies the filter.
     */
    static final Consumer<MainActivityNew> CLOSED = m -> {
        View f = MainScreenJobsTest.openFilter(m);
        f.findViewById(R.id.status_cb6).performLongClick();
        f.findViewById(R.id.apply_filter).performClick();
    };
    /**
     * Opens the profile selector in the drawer header and picks "Technician" from the "Profiles"
     * dialog.
     */
    static final Consumer<MainActivityNew> TECHNICIAN = m -> {
        MainScreenJobsTest.header(m).findViewById(R.id.profile_selector).performClick();
        MainScreenJobsTest.pick(m, "Profiles", "Technician", R.id.layout);
    };

    /** Logs in, reaches the list (waits for these rows), taps the ticket's row and builds the ticket screen on the intent started. */
    static TicketActivity ticket(String login, Consumer<MainActivityNew> reach, String rows, int ticketId) {
        // Every test account uses its login name as its password.
        MainActivityNew main = LoginTest.loginToMain(login, login);
        reach.accept(main);
        // Waits until the list shows exactly these ticket numbers in this order, so the row scan
        // below sees loaded data.
        MainScreenJobsTest.awaitList(main, rows);
        String id = "#" + ticketId;
        // Scans every adapter position, not just the visible ones, and clicks each row whose
        // number text equals "#id".
        for (int i = 0; i < main.<RecyclerView>findViewById(R.id.vista_reciclada).getAdapter().getItemCount(); i++) {
            View row = MainScreenJobsTest.row(main, i);
            if (text(row, R.id.ticketid).equals(id)) row.findViewById(R.id.ticket_list_layout).performClick();
        }
        // Takes the intent that the row click started and builds the ticket screen from it.
        TicketActivity t = Robolectric.buildActivity(TicketActivity.class, MainScreenJobsTest.started(main, TicketActivity.class)).setup().get();
        // Returns only after the progress view is gone, which means the ticket's loads have
        // finished.
        idleUntil(() -> t.findViewById(R.id.ticket_progress).getVisibility() == View.GONE);
        return t;
    }

    /** Taps the timeline row of the event (type 0 followup, 1 solution, 2 task) and builds the details screen on the intent started. */
    static ViewEventActivity tap(TicketActivity t, int type, int id) {
        RecyclerView timeline = t.findViewById(R.id.ticket_processing_recyclerview);
        // Retries for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {           // late sub-loads (documents) may still rebuild the timeline
            RecyclerView.Adapter a = timeline.getAdapter();
            for (int i = 0; i < a.getItemCount(); i++) {
                // Creates and binds a holder for every position instead of reading laid-out
                // children, so rows off screen can be tapped too.
                RecyclerView.ViewHolder h = a.createViewHolder(timeline, a.getItemViewType(i));
                a.bindViewHolder(h, i);
                View frame = h.itemView.findViewById(R.id.ticket_processing_frame);
                // Positions whose layout has no processing frame cannot be tapped and are skipped.
                if (frame == null) continue;
                frame.performClick();
                // Each click may start an intent. An intent for a different event is taken off the
                // queue and dropped, so only the matching one is used.
                Intent next = shadowOf(t).getNextStartedActivity();
                // Both extras default to -1 when missing, which never matches the type and id the
                // tests ask for.
                if (next != null && next.getIntExtra("type", -1) == type && next.getIntExtra("id", -1) == id) {
                    assertEquals(ViewEventActivity.class.getName(), next.getComponent().getClassName());
                    return Robolectric.buildActivity(ViewEventActivity.class, next).setup().get();
                }
            }
            // Lets pending work run for 100 ms before scanning the rebuilt timeline again.
            MainScreenJobsTest.idle(100);
        }
        throw new AssertionError("no event " + type + "/" + id + " in the timeline");
    }

    static ViewEventActivity open(String login, Consumer<MainActivityNew> reach, String rows, int ticketId, int type, int id) {
        return tap(ticket(login, reach, rows, ticketId), type, id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static int icon(Activity a, int chip) {
        // Chip icons come back wrapped by DrawableCompat. Unwrapping gives the original drawable,
        // whose shadow knows the resource it was built from.
        return shadowOf((android.graphics.drawable.Drawable) androidx.core.graphics.drawable.DrawableCompat.unwrap(
                ((com.google.android.material.chip.Chip) a.findViewById(chip)).getChipIcon())).getCreatedFromResId();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static AlertDialog dialog() {
        // Idles first, so that dialogs posted by the last action are shown before the latest one
        // is read.
        MainScreenJobsTest.idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first search. It returns the first view of the class, the root itself included,
        // and null when no view matches.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    static EditText input(Dialog d) {
        return find(d.getWindow().getDecorView(), EditText.class);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles after the click, so the button's callbacks and any requests they start have run
        // before the caller checks the result.
        MainScreenJobsTest.idle(0);
    }

    static void awaitFinished(Activity a) {
        // Waits until the activity is finishing, which the screens do after the server has
        // answered.
        idleUntil(a::isFinishing);
    }

    // ------------------------------------------------------------ another client of the server

    static String session(String login) throws Exception {
        // Opens a session through the HTTP API, with the login also used as the password, and
        // returns the session token.
        return call(null, "GET", "/initSession?login=" + login + "&password=" + login, null).getAsJsonObject().get("session_token").getAsString();
    }

    static JsonElement call(String token, String method, String path, String body) throws Exception {
        // Every request goes to the base URL of the shared server field, so a server restarted on
        // the same port is reached the same way.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // The session header is only sent when a token is given, which is why session passes null.
        if (token != null) c.setRequestProperty("Session-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            // When there is a body, it is written as UTF-8 JSON before the response is read.
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The whole response body is parsed as JSON. getInputStream throws on an error status, so
        // a refused call ends the test with an exception.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** An item as the server holds it now (read by the technician, who sees every entity). */
    static JsonObject item(String path) throws Exception {
        JsonElement e = call(session("tech"), "GET", path, null);
        // List endpoints answer with an array, and in that case the first element is returned.
        return e.isJsonArray() ? e.getAsJsonArray().get(0).getAsJsonObject() : e.getAsJsonObject();
    }

    /** normal, as its own client, approves the waiting solution of ticket 3 (the server opens the survey). */
    static void normalApprovesTicket3() throws Exception {
        // add_close 1 asks the server to approve the solution through this followup.
        call(session("normal"), "POST", "/ITILFollowup", "{\"input\":{\"itemtype\":\"Ticket\",\"items_id\":3,\"content\":\"ok\",\"add_close\":1}}");
    }

    static boolean followupsOfTicket3Contain(String text) throws Exception {
        return call(session("tech"), "GET", "/Ticket/3/ITILFollowup", null).toString().contains(text);
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void show_followupAndTaskWithTheirDetails_inlineImageTapOpensTheViewer() throws Exception {
        // Adds a public followup from normal whose escaped content embeds an image from the
        // server's document endpoint. The timeline is then expected to show it as followup 7.
        call(session("normal"), "POST", "/ITILFollowup", "{\"input\":{\"itemtype\":\"Ticket\",\"items_id\":1,\"is_private\":0,"
                + "\"content\":\"&lt;p&gt;Screen: &lt;img src=\\\"/front/document.send.php?docid=1\\\" /&gt;&lt;/p&gt;\"}}");
        // tech's default list shows tickets 1, 2, 6 and 4. Ticket 1 is opened.
        TicketActivity t = ticket("tech", MY_TICKETS, "#1 #2 #6 #4", 1);
        ViewEventActivity f = tap(t, 0, 2);
        assertEquals(f.getString(R.string.ticket) + " #1", text(f, R.id.ticket_number));
        assertEquals("Root entity > Headquarters", text(f, R.id.entity_name));
        assertEquals(f.getString(R.string.followup) + " #2", text(f, R.id.event_type));
        assertEquals(R.drawable.icon_status_incident_contrast, shadowOf(((ImageView) f.findViewById(R.id.ticket_type)).getDrawable()).getCreatedFromResId());
        assertEquals("tech", text(f, R.id.chip_user));
        // The date text follows the test device's locale and time settings.
        assertEquals("May 2, 2024, 10:00 AM", text(f, R.id.chip_creation_date));
        assertEquals("Internal: the fuser unit is probably worn out.", text(f, R.id.contenido_fijo).trim());
        assertEquals("Direct", text(f, R.id.chip_source));
        assertEquals(R.drawable.icon_processing_private, icon(f, R.id.chip_private));
        // The edit button stays hidden for this followup.
        assertEquals(View.GONE, shown(f, R.id.edit));

        // The same ticket screen is reused, and each tap builds a separate details screen.
        ViewEventActivity task = tap(t, 2, 2);
        assertEquals(f.getString(R.string.task) + " #2", text(task, R.id.event_type));
        assertEquals(R.drawable.icon_processing_private, icon(task, R.id.chip_private));
        assertEquals("tech", text(task, R.id.chip_tech));
        assertEquals("01:00h", text(task, R.id.chip_time));
        assertEquals("Repair", text(task, R.id.chip_category));
        assertEquals(R.drawable.chip_task_unchecked, icon(task, R.id.chip_type));
        // The planning chip puts the day, the start time and the end time on one line.
        assertEquals("May 3, 2024 | 3:00 PM ➜ 4:00 PM", text(task, R.id.chip_planning_date));

        ViewEventActivity img = tap(t, 0, 7);
        Spanned desc = (Spanned) ((TextView) img.findViewById(R.id.contenido_fijo)).getText();
        URLSpan[] links = desc.getSpans(0, desc.length(), URLSpan.class);
        // The embedded image becomes exactly one link span in the rendered content.
        assertEquals(1, links.length);
        links[0].onClick(img.findViewById(R.id.contenido_fijo));
        Intent viewer = shadowOf(img).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The relative image source is resolved against the server's address and port before it is
        // handed to the viewer.
        assertEquals("http://127.0.0.1:" + server.port() + "/front/document.send.php?docid=1", viewer.getStringExtra("URL"));
    }

    /** demo, as its own client under its Technician profile, adds a task of ticket 4 with itself as technician. */
    static int demoTaskOnTicket4() throws Exception {
        String demo = session("demo");
        // Profile 4 is switched to before the task is created, and users_id_tech 4 names the
        // technician.
        call(demo, "POST", "/changeActiveProfile", "{\"profiles_id\":4}");
        // Returns the id that the server gave to the new task, so the test can open it and read it
        // back.
        return call(demo, "POST", "/TicketTask", "{\"input\":{\"tickets_id\":4,\"content\":\"Order it\",\"state\":1,"
                + "\"actiontime\":600,\"taskcategories_id\":1,\"users_id_tech\":4}}").getAsJsonObject().get("id").getAsInt();
    }

    @Test
    public void v1_technicianEditsHisTask_serverStoresTaskAndTicketStatus() throws Exception {
        // Opens task 2 of ticket 1. The list order here differs from the default list because
        // earlier server changes can reorder it.
        ViewEventActivity v = open("tech", MY_TICKETS, "#2 #6 #1 #4", 1, 2, 2);
        assertEquals(View.VISIBLE, shown(v, R.id.edit));
        v.findViewById(R.id.edit).performClick();
        // The category chip gets its listener only once edit mode has finished loading its
        // choices, so this waits for that.
        idleUntil(() -> v.findViewById(R.id.chip_category).hasOnClickListeners());
        assertEquals(View.VISIBLE, shown(v, R.id.chip_status));

        ((EditText) v.findViewById(R.id.contenido)).setText("Ordered the laptop");
        v.findViewById(R.id.chip_private).performClick();
        v.findViewById(R.id.chip_type).performClick();                  // state 1 -> 2 (done)
        v.findViewById(R.id.chip_status).performClick();                // ticket 1 (assigned) -> 3
        v.findViewById(R.id.chip_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 h 5 min is what the chip then shows as 01:05h, and the server stores it as 3600 + 300
        // = 3900 seconds.
        time.updateTime(1, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01:05h", text(v, R.id.chip_time));
        v.findViewById(R.id.chip_category).performClick();
        MainScreenJobsTest.idle(0);
        // The category picker is found as the fragment with the tag "Categorias".
        SearchableDialog d = (SearchableDialog) v.getSupportFragmentManager().findFragmentByTag("Categorias");
        ((SearchView) d.requireView().findViewById(R.id.search)).setQuery("Remote", false);
        RecyclerView r = d.requireView().findViewById(R.id.recycler);
        RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, 0);
        r.getAdapter().bindViewHolder(h, 0);
        h.itemView.findViewById(R.id.layout).performClick();
        assertEquals("Remote", text(v, R.id.chip_category));

        // The edit button is clickable only when there are changes to send. Tapping it a second
        // time sends them.
        assertTrue(v.findViewById(R.id.edit).isClickable());
        v.findViewById(R.id.edit).performClick();
        awaitFinished(v);
        // The screen finishes with result code 1 after a successful send.
        assertEquals(1, shadowOf(v).getResultCode());
        JsonObject stored = item("/TicketTask/2");
        assertTrue(stored.get("content").getAsString(), stored.get("content").getAsString().contains("Ordered the laptop"));
        assertEquals(2, stored.get("state").getAsInt());
        assertEquals(3900, stored.get("actiontime").getAsInt());
        // The task was shown as private before, so one toggle stores it as not private.
        assertEquals(0, stored.get("is_private").getAsInt());
        // Picking "Remote" stores category id 3.
        assertEquals(3, stored.get("taskcategories_id").getAsInt());
        assertEquals(3, item("/Ticket/1").get("status").getAsInt());
    }

    @Test
    public void v1_unsentChangesAskBeforeLeaving_serverRefusalShowsItsDialogAndCloses() throws Exception {
        int task = demoTaskOnTicket4();
        // The task id comes from the server, so the test does not depend on fixed numbering.
        ViewEventActivity v = open("demo", MY_TICKETS, "#4 #6", 4, 2, task);   // self-service: the server refuses task edits
        v.findViewById(R.id.edit).performClick();
        idleUntil(() -> v.findViewById(R.id.chip_category).hasOnClickListeners());
        com.google.android.material.chip.Chip time = v.findViewById(R.id.chip_time);
        // Setting 2 h makes the chip show its close icon, which marks a changed value.
        time.performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(2, 0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(time.isCloseIconVisible());
        time.performCloseIconClick();                                   // the close icon restores the loaded duration
        // The task was created with an actiontime of 600 seconds, which is 10 minutes, hence
        // 00:10h.
        assertEquals("00:10h", time.getText().toString());
        assertFalse(time.isCloseIconVisible());
        // Toggling privacy leaves one unsent change, so pressing back has to ask before leaving.
        v.findViewById(R.id.chip_private).performClick();
        v.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals(v.getString(R.string.exit_confirmation), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);                      // continue
        assertFalse(v.isFinishing());

        v.findViewById(R.id.edit).performClick();
        // Waits for a dialog that is not the exit question and is showing, which is the server's
        // error.
        idleUntil(() -> dialog() != ask && dialog().isShowing());
        AlertDialog error = dialog();
        assertEquals(v.getString(R.string.error_edit), ((TextView) error.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("You don't have permission to perform this action.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The server kept is_private at 0, so the refused edit changed nothing.
        assertEquals(0, item("/TicketTask/" + task).get("is_private").getAsInt());
        press(error, DialogInterface.BUTTON_POSITIVE);
        // Confirming the error closes the screen with the same result code 1 as a successful send.
        assertTrue(v.isFinishing());
        assertEquals(1, shadowOf(v).getResultCode());
    }

    @Test
    public void v2_requesterApprovesWaitingSolution_serverClosesTicket_surveyOpens() throws Exception {
        // normal opens solution 3 of ticket 3 from the list of tickets waiting for approval.
        ViewEventActivity v = open("normal", SOLVED, "#3", 3, 1, 3);
        assertEquals(View.VISIBLE, shown(v, R.id.chip_accept));
        assertEquals(View.VISIBLE, shown(v, R.id.chip_refuse));
        v.findViewById(R.id.chip_accept).performClick();
        AlertDialog comment = dialog();
        // The approval comment starts empty, and sending it empty is allowed.
        assertEquals("", input(comment).getText().toString());
        press(comment, DialogInterface.BUTTON_POSITIVE);
        // After the approval, a new dialog opens and it must be the satisfaction survey.
        idleUntil(() -> dialog() != comment && dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.solution_survey_rating));
        // The server stores ticket 3 with status 6, solution 3 with status 3, and a followup with
        // the approval text.
        assertEquals(6, item("/Ticket/3").get("status").getAsInt());
        assertEquals(3, item("/ITILSolution/3").get("status").getAsInt());
        assertTrue(followupsOfTicket3Contain(v.getString(R.string.solution_approved)));
    }

    @Test
    public void v3_refusalNeedsAComment_serverReopensTicket() throws Exception {
        ViewEventActivity v = open("normal", SOLVED, "#3", 3, 1, 3);
        v.findViewById(R.id.chip_refuse).performClick();
        AlertDialog comment = dialog();
        // Sending an empty refusal keeps the dialog open with a field error, and the ticket stays
        // at status 5 on the server.
        press(comment, DialogInterface.BUTTON_POSITIVE);
        assertTrue(comment.isShowing());
        assertEquals(v.getString(R.string.error_empty_field), input(comment).getError().toString());
        assertEquals(5, item("/Ticket/3").get("status").getAsInt());

        input(comment).setText("Still no network");
        press(comment, DialogInterface.BUTTON_POSITIVE);
        awaitFinished(v);
        assertEquals(1, shadowOf(v).getResultCode());
        // A refusal with a comment stores ticket 3 with status 2, solution 3 with status 4, and
        // the comment as a followup.
        assertEquals(2, item("/Ticket/3").get("status").getAsInt());
        assertEquals(4, item("/ITILSolution/3").get("status").getAsInt());
        assertTrue(followupsOfTicket3Contain("Still no network"));
    }

    @Test
    public void v4_v5_unratedChipOpensSurvey_zeroStarsRefused_ratingStored() throws Exception {
        // Another client approves first, so ticket 3 is closed and has an unanswered survey when
        // the screen loads.
        normalApprovesTicket3();
        ViewEventActivity v = open("normal", CLOSED, "#3 #5", 3, 1, 3);
        // The rating chip appears only after the survey state has loaded, so this waits for it.
        idleUntil(() -> shown(v, R.id.rating_chip) == View.VISIBLE);
        v.findViewById(R.id.rating_chip).performClick();
        AlertDialog survey = dialog();
        // Sending with no stars opens a warning instead of storing anything.
        press(survey, DialogInterface.BUTTON_POSITIVE);
        AlertDialog warning = dialog();
        assertEquals(v.getString(R.string.select_rating), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The warning's neutral button returns to the survey, which is still showing.
        press(warning, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(survey.isShowing());

        ((RatingBar) survey.findViewById(R.id.solution_survey_rating)).setRating(4);
        ((EditText) survey.findViewById(R.id.solution_survey_text)).setText("Fast, thanks");
        press(survey, DialogInterface.BUTTON_POSITIVE);
        awaitFinished(v);
        assertEquals(1, shadowOf(v).getResultCode());
        JsonObject answer = item("/Ticket/3/TicketSatisfaction");
        assertEquals(4, answer.get("satisfaction").getAsInt());
        assertEquals("Fast, thanks", answer.get("comment").getAsString());
    }

    @Test
    public void v5_acceptedSolutionShowsTypeApproverDateAndTheGivenRating() throws Exception {
        // Solution 2 of ticket 5 was already approved and rated when the screen loads.
        ViewEventActivity v = open("normal", CLOSED, "#5", 5, 1, 2);
        assertEquals(v.getString(R.string.solution) + " #2", text(v, R.id.event_type));
        assertEquals("Fixed", text(v, R.id.chip_category));
        assertEquals("normal", text(v, R.id.chip_user_approval));
        assertFalse(text(v, R.id.chip_date_approval).isEmpty());
        assertEquals(View.GONE, shown(v, R.id.chip_accept));
        RatingBar rating = v.findViewById(R.id.rating);
        // The stored rating is loaded after the screen opens, so this waits before reading the
        // bar.
        idleUntil(() -> rating.getVisibility() == View.VISIBLE);
        assertEquals(4f, rating.getRating(), 0f);
        assertEquals("Quick fix, thanks", text(v, R.id.satisfaction_text));
        // Once a rating exists, the chip that opens the survey stays hidden.
        assertEquals(View.GONE, shown(v, R.id.rating_chip));
    }

    @Test
    public void v6_expiredSessionReturnsToLoginWithTheTicket_automaticReloginReopensIt() {
        ViewEventActivity v = open("normal", SOLVED, "#3", 3, 1, 3);
        // All sessions expire on the server, so the next request made by the screen is refused.
        server.expireSessions();
        v.findViewById(R.id.chip_accept).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent login = MainScreenJobsTest.started(v, LoginActivity.class);
        assertTrue(v.isFinishing());
        // The login intent carries the ticket id and the ticket screen in a TokenState extra.
        TokenState state = login.getParcelableExtra("token_state");
        assertEquals(3, state.getTicketId());
        assertEquals(3, state.getTicketScreen());

        // Building the login screen from that intent logs in again with no typing and starts the
        // main screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();   // automatic login
        Intent main = MainScreenJobsTest.started(again, MainActivityNew.class);
        // The main screen receives the same ticket and screen as TICKET and SCREEN extras.
        assertEquals(3, main.getIntExtra("TICKET", 0));
        assertEquals(3, main.getIntExtra("SCREEN", 0));
    }

    @Test
    public void v3_refusalCommentKeepsItsBackslashes() throws Exception {
        ViewEventActivity v = open("normal", SOLVED, "#3", 3, 1, 3);
        v.findViewById(R.id.chip_refuse).performClick();
        AlertDialog comment = dialog();
        // The Java literal holds one backslash.
        input(comment).setText("Still no C:\\temp");
        press(comment, DialogInterface.BUTTON_POSITIVE);
        awaitFinished(v);
        assertTrue(followupsOfTicket3Contain("Still no C:\\\\temp"));   // the backslash as JSON writes it
    }

    @Test
    public void v2_failedApprovalShowsItsErrorAndBackLeaves() throws Exception {
        ViewEventActivity v = open("normal", SOLVED, "#3", 3, 1, 3);
        v.findViewById(R.id.chip_accept).performClick();
        AlertDialog comment = dialog();
        // The port is kept so that a new server can be started on the same address after the
        // outage.
        int port = server.port();
        server.stop();
        try {
            press(comment, DialogInterface.BUTTON_POSITIVE);
            idleUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Runs even if the wait fails, so later requests and tests find a server on the same
            // port again.
            server = stubserver.StubServer.start(port);
        }
        // After a failed approval, back leaves without asking.
        v.onBackPressed();
        assertTrue(v.isFinishing());
    }

    @Test
    public void v1_editModeStartsWithNothingToSend_typingEnablesSend_undoneTextLeavesWithoutAsking() throws Exception {
        ViewEventActivity v = open("tech", MY_TICKETS, "#2 #6 #1 #4", 1, 2, 2);
        v.findViewById(R.id.edit).performClick();
        idleUntil(() -> v.findViewById(R.id.chip_category).hasOnClickListeners());
        EditText editor = v.findViewById(R.id.contenido);
        // Edit mode starts with the task's stored content in the editor.
        assertEquals("Replace the fuser unit.", editor.getText().toString());
        // Nothing has changed yet, so the send button cannot be clicked.
        assertFalse(v.findViewById(R.id.edit).isClickable());
        editor.append(" Ordered.");
        assertTrue(v.findViewById(R.id.edit).isClickable());
        // Restoring the original text leaves nothing to send, so back closes the screen without
        // the exit question.
        editor.setText("Replace the fuser unit.");
        v.onBackPressed();
        assertTrue(v.isFinishing());
    }

    @Test
    public void show_tapOnAnImageWithAShortSourceOpensTheViewer() throws Exception {
        // The image source is a bare file name with no path.
        call(session("normal"), "POST", "/ITILFollowup", "{\"input\":{\"itemtype\":\"Ticket\",\"items_id\":1,\"is_private\":0,"
                + "\"content\":\"&lt;p&gt;&lt;img src=\\\"a.png\\\" /&gt;&lt;/p&gt;\"}}");
        ViewEventActivity img = open("tech", MY_TICKETS, "#1 #2 #6 #4", 1, 0, 7);
        Spanned desc = (Spanned) ((TextView) img.findViewById(R.id.contenido_fijo)).getText();
        desc.getSpans(0, desc.length(), URLSpan.class)[0].onClick(img.findViewById(R.id.contenido_fijo));
        // The bare source is handed to the viewer unchanged, not resolved against the server.
        assertEquals("a.png", shadowOf(img).getNextStartedActivity().getStringExtra("URL"));
    }
}
