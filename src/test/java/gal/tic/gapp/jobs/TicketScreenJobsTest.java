/*
 * Exercises the ticket screen end to end. Each test logs in, taps a ticket in the main list,
 * builds TicketActivity on the Intent that tap started, and then works the tabs, timeline rows,
 * dialogs and floating menu as a user would. The four tabs are fragments tagged "1" (ticket), "2"
 * (items), "3" (processing) and "4" (history). Timeline rows are matched to events through
 * DataCache.getEvents(), which the screen fills. A second client session opened through api
 * changes data on the server behind the screen's back, and tests then swipe, resume or return a
 * result to watch the screen reload. The last built screen's controller is kept in a field so a
 * test can pause and resume it.
 */
package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.gapp.DataCache;
import app.ticket.detail.TicketFragment;
import gal.tic.gapp.LoginTest;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.elementos.UserInfo;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.AddEventActivity;
import gal.tic.gapp.vista.ImageViewerActivity;
import gal.tic.gapp.vista.ItemActivity;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.TicketActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDateTime;

import stubserver.StubServer;
import testsupport.ServerTest;

/** Ticket screen jobs of issue 6 (T1-T6, F1-F4, P1-P6, items and history tabs), from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TicketScreenJobsTest extends ServerTest {

    /**
     * The controller of the most recently built ticket screen. build replaces it on every call, so
     * pause and resume act on the screen the latest build returned.
     */
    ActivityController<TicketActivity> screen;

    // ---- acting on the screen as a person would

    /** Logs in, taps this ticket's row in the main list and builds the ticket screen on the intent that started. */
    TicketActivity open(String login, int ticketId) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above drains the application's queue of started Intents first, so earlier
        // starts cannot be taken for this tap's start.
        MainActivityNew main = LoginTest.loginToMain(login, login);
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row is bound and its ticketid text compared with "#" + ticketId. A matching
            // row's layout is clicked, and started then requires that the click queued a
            // TicketActivity.
            View row = bind(list, i);
            if (text(row, R.id.ticketid).equals("#" + ticketId)) row.findViewById(R.id.ticket_list_layout).performClick();
        }
        return build(started(main, TicketActivity.class));
    }

    TicketActivity build(Intent intent) {
        // setup() runs create, start and resume. The screen then loads asynchronously, so
        // awaitLoaded is needed before any assert.
        screen = Robolectric.buildActivity(TicketActivity.class, intent).setup();
        awaitLoaded(screen.get());
        return screen.get();
    }

    static void awaitLoaded(TicketActivity t) {
        // The screen turns ticket_progress GONE when loading ends. Tab changes and reloads reuse
        // the same wait.
        idleUntil(() -> t.findViewById(R.id.ticket_progress).getVisibility() == View.GONE);
    }

    static View bind(RecyclerView list, int i) {
        // Binds a fresh holder instead of reading laid-out children, so any position can be read
        // even though the list was never laid out.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
        list.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(AlertDialog d, int id) {
        // Dialog views live under the window's decor view, so the view lookup is done there.
        return text(d.getWindow().getDecorView(), id);
    }

    static void tab(TicketActivity t, int id) {
        ((BottomNavigationView) t.findViewById(R.id.ticket_navigation)).setSelectedItemId(id);
        awaitLoaded(t);
    }

    static View frag(TicketActivity t, String tag) {
        // Throws if no fragment has the tag or if that fragment has no view yet, which fails the
        // test at the lookup.
        return t.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    static boolean shown(TicketActivity t, String tag) {
        Fragment f = t.getSupportFragmentManager().findFragmentByTag(tag);
        // isVisible is true only when the fragment is added, not hidden, and its view is attached
        // and shown. The null check lets an absent tab read as not shown.
        return f != null && f.isVisible();
    }

    /** A tab's list (the items and history tabs share one layout, so looked up in the tab). */
    static RecyclerView list(View tab, int id) {
        return tab.findViewById(id);
    }

    /** The timeline as "Kind id" in its order. */
    static String timeline(TicketActivity t) {
        StringBuilder s = new StringBuilder();
        // The list can change while the screen is still loading. Iterating it then throws
        // ConcurrentModificationException.
        try {
            for (Event e : DataCache.getEvents()) s.append(s.length() > 0 ? ", " : "").append(e.getClass().getSimpleName()).append(' ').append(e.getId());
        } catch (java.util.ConcurrentModificationException stillLoading) {
            // "(loading)" never matches a timeline prefix, so an idleUntil waiting on a prefix
            // just keeps waiting.
            return "(loading)";
        }
        return s.toString();
    }

    /** The timeline row of this event, bound as the list binds it. */
    static View event(TicketActivity t, String kind, int id) {
        // Adapter positions are assumed to match the order of DataCache.getEvents(), so the event
        // found at index i is bound at the same position.
        RecyclerView r = list(frag(t, "3"), R.id.ticket_processing_recyclerview);
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) {
            Event e = DataCache.getEvents().get(i);
            if (e.getClass().getSimpleName().equals(kind) && e.getId() == id) return bind(r, i);
        }
        // The failure message lists the current timeline to show what was there instead.
        throw new AssertionError(kind + " " + id + " not in " + timeline(t));
    }

    static void swipe(TicketActivity t) throws Exception {
        SwipeRefreshLayout swipe = t.findViewById(R.id.processing_swipe);
        // Setting refreshing from code does not call the refresh listener. The listener is
        // therefore read from the layout's private field and called directly, as a real pull-down
        // would.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Turning on the spinner first matches the state the screen sees during a real swipe,
        // which lets tests check afterwards that the reload turns it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** Another client of the server, in its own session. */
    static String api(String login, String method, String path, String body) throws Exception {
        // Opens its own session, with the login also used as password. The session token comes
        // from the JSON answer of initSession.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/initSession?login=" + login + "&password=" + login).openConnection();
        String token = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("session_token").getAsString();
        c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // The token goes in the Session-Token header. Every call opens a new session, independent
        // of the app's.
        c.setRequestProperty("Session-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Status codes of 400 and above are read from the error stream, so a refusal's body is
        // returned instead of an exception being thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Intent started(Activity from, Class<?> cls) {
        Intent next = started(from);
        // Requires the queued Intent to open cls.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static AlertDialog dialog() {
        // Waits for a dialog that is actually showing. An earlier dismissed dialog may still be
        // the latest one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static Intent started(Activity a) {
        // Peeks until something is queued, then removes and returns that Intent.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- T1 load, T2 tabs

    @Test
    public void t1_ticketOpensOnTheProcessingTabWithItsTimelineAndBadges() {
        // Ticket 1 seen by the requester account.
        TicketActivity t = open("normal", 1);
        assertEquals("Ticket #1", t.titleText.getText().toString());
        assertEquals("Printer does not print", t.subtitleText.getText().toString());
        // Without a starting_point extra, the screen opens on the processing tab, tagged "3".
        assertTrue(shown(t, "3"));
        // Newest entries come first, and the ticket's own description, Index 0, closes the list.
        assertEquals("FollowUp 3, Task 1, Document 1, FollowUp 1, Index 0", timeline(t));
        BottomNavigationView nav = t.findViewById(R.id.ticket_navigation);
        assertEquals(4, nav.getBadge(R.id.ticket_ticket_menu_processing).getNumber());
        // The history badge of 6 matches the six history rows that t2 reads.
        assertEquals(6, nav.getBadge(R.id.ticket_ticket_menu_historical).getNumber());
        View followup = event(t, "FollowUp", 1);
        assertEquals("normal", text(followup, R.id.ticket_processing_owner));
        assertTrue(text(followup, R.id.ticket_processing_desc).contains("error 50.4 after switching it off"));
        assertEquals("/front/document.send.php?file=_pictures/2/2_normal.png", GLPIClass.Companion.getStatusNames().get(2));
        // No toast means every part of the load succeeded.
        assertNull(ShadowToast.getTextOfLatestToast());

        for (int point = 1; point <= 4; point++) // the start tab follows starting_point
            assertTrue("point " + point, shown(build(new Intent(t.getIntent()).putExtra("starting_point", point)), String.valueOf(point)));
    }

    @Test
    public void t1_reloadWithTheServerUnreachableListsTheFailedPartsInOneToast() throws Exception {
        TicketActivity t = open("normal", 1);
        // The port is kept so the server can be restarted where the app expects it.
        int port = server.port();
        server.stop();
        try {
            swipe(t);
            // Each part that fails to load is collected into a single toast.
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            String toast = ShadowToast.getTextOfLatestToast();
            for (String part : new String[] {"FOLLOWUPS: FAIL", "SOLUTIONS: FAIL", "TASKS: FAIL", "DOCS LIST: FAIL"})
                assertTrue(toast, toast.contains(part));
        } finally {
            // The restart in finally gives the base class's server field a live server again, even
            // if an assert failed.
            server = StubServer.start(port);
        }
    }

    @Test
    public void t2_history_bottomNavigationSwitchesTabs_itemsAndHistoryComeFromTheServer() {
        TicketActivity t = open("normal", 1);
        tab(t, R.id.ticket_ticket_menu_ticket);
        assertTrue(shown(t, "1"));
        assertEquals("Printer does not print", text(t.findViewById(R.id.ticket_fragment_container), R.id.ticket_ticket_title));
        tab(t, R.id.ticket_ticket_menu_items);
        assertTrue(shown(t, "2"));
        // The items tab lists the ticket's linked assets from the server, and row 0 is the
        // computer.
        View item = bind(list(frag(t, "2"), R.id.ticket_item_recyclerview), 0);
        assertEquals("PC-0042", text(item, R.id.ticket_item_row_name));
        item.findViewById(R.id.item_layout).performClick();
        // For the requester account, tapping an item starts nothing. Contrast the technician test
        // below.
        assertNull(shadowOf(t).getNextStartedActivity());
        tab(t, R.id.ticket_ticket_menu_historical);
        assertTrue(shown(t, "4"));
        RecyclerView history = list(frag(t, "4"), R.id.ticket_item_recyclerview);
        // Row 4 of the history is the status change, with user, field and description in separate
        // views.
        assertEquals(6, history.getAdapter().getItemCount());
        View status = bind(history, 4);
        assertEquals("Torres Tomas ", text(status, R.id.log_user));
        assertEquals("Status", text(status, R.id.log_field));
        assertEquals("Change New to Processing (assigned)", text(status, R.id.log_description));
        tab(t, R.id.ticket_ticket_menu_processing);
        assertTrue(shown(t, "3"));
    }

    // ---- Items tab

    @Test
    public void items_technicianOpensTheAssetScreenOfAnItem() {
        // The technician account can open assets from the items tab.
        TicketActivity t = open("tech", 1);
        tab(t, R.id.ticket_ticket_menu_items);
        View row = bind(list(frag(t, "2"), R.id.ticket_item_recyclerview), 0);
        assertEquals("PC-0042", text(row, R.id.ticket_item_row_name));
        row.findViewById(R.id.item_layout).performClick();
        Intent open = started(t, ItemActivity.class);
        // The Intent carries the asset's type, its id and a link ending in the type and id.
        assertEquals("Computer", open.getStringExtra("type"));
        assertEquals(1, open.getIntExtra("id", 0));
        assertTrue(open.getStringExtra("link"), open.getStringExtra("link").endsWith("/Computer/1"));
    }

    // ---- T3 status

    static ListView statusList(TicketActivity t) {
        // A long press on the status icon opens the status picker dialog.
        t.findViewById(R.id.statusicon).performLongClick();
        return dialog().findViewById(R.id.language_listview);
    }

    static void pickStatus(ListView l, int position) {
        // A freshly created row is passed as the clicked view, with the position also given as the
        // id.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    static int statusIcon(TicketActivity t) {
        // Reads the resource id the status icon's drawable was created from, so the icon can be
        // compared with a drawable id.
        return shadowOf(((android.widget.ImageView) t.findViewById(R.id.statusicon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void t3_longPressOffersTheAllowedStatuses_theServerStoresThePickedOne_orItsRefusalShows() throws Exception {
        TicketActivity t = open("tech", 2);
        ListView l = statusList(t);
        // For ticket 2 the technician is offered five statuses. Position 4 leads to the solved
        // icon and to status 5 on the server.
        assertEquals(5, l.getAdapter().getCount());
        pickStatus(l, 4);
        idleUntil(() -> statusIcon(t) == R.drawable.icon_status_solved);
        assertEquals(5, JsonParser.parseString(api("tech", "GET", "/Ticket/2", null)).getAsJsonObject().get("status").getAsInt());
        // Once the ticket is solved, the add-event button is no longer shown.
        assertFalse(t.findViewById(R.id.processing_fab).isShown());

        // The other session sets the status back to 1 on the server, while the screen still shows
        // solved.
        api("tech", "PUT", "/Ticket/2", "{\"input\":{\"status\":1}}");
        pickStatus(statusList(t), 5);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal text is shown as a toast, and the icon stays at solved because the
        // screen kept its state.
        assertEquals("You are not allowed to change the status from New to Closed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_status_solved, statusIcon(t));
    }

    // ---- T4 add events, T5/P1 reload

    @Test
    public void t4_fabMenuOpensTheAddEventScreenInFourModes_aChangeReloadsTheTicket() throws Exception {
        TicketActivity t = open("tech", 1);
        // Each mode gives the menu entry id, the event_type extra and the request code the screen
        // must use.
        int[][] modes = {{R.id.fab_document_label, 0, TicketActivity.REQ_DOCUMENT}, {R.id.fab_followup_label, 1, TicketActivity.REQ_FOLLOWUP_EVENT},
                {R.id.fab_solution_label, 2, TicketActivity.REQ_SOLUTION_EVENT}, {R.id.fab_task_label, 3, TicketActivity.REQ_TASK_EVENT}};
        ShadowActivity.IntentForResult request = null;
        for (int[] mode : modes) {
            // The floating button is clicked on every pass, because choosing an entry closes the
            // menu.
            t.findViewById(R.id.processing_fab).performClick();
            // The entries stay INVISIBLE; the framework draws and touches a view with an animation attached.
            View entry = t.findViewById(mode[0]);
            // isClickable together with an attached fill-after animation is what lets the
            // invisible entry take the click.
            assertTrue(entry.isClickable() && entry.getAnimation() != null && entry.getAnimation().getFillAfter());
            entry.performClick();
            request = shadowOf(t).getNextStartedActivityForResult();
            assertEquals(AddEventActivity.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(mode[1], request.intent.getIntExtra("event_type", -1));
            assertEquals(mode[2], request.requestCode);
            // The add screen gets ticket 1 and the ticket's current status, 2.
            assertEquals(1, request.intent.getIntExtra("ticket", 0));
            assertEquals(2, request.intent.getIntExtra("status_ticket", 0));
        }
        // A follow-up is added through the other session, so the reload has something new to show.
        api("tech", "POST", "/Ticket/1/ITILFollowup", "{\"input\":{\"content\":\"Part ordered\"}}");
        // Result code 1 with the last requested Intent makes the screen reload. The new follow-up,
        // id 7, then heads the timeline.
        shadowOf(t).receiveResult(request.intent, 1, new Intent());
        idleUntil(() -> timeline(t).startsWith("FollowUp 7"));
    }

    @Test
    public void t5_p1_swipingAndReturningToTheScreenReloadTheTimeline() throws Exception {
        TicketActivity t = open("normal", 1);
        // Posting one follow-up makes it id 7, and the swipe reload must bring it to the top.
        api("normal", "POST", "/Ticket/1/ITILFollowup", "{\"input\":{\"content\":\"Still broken\"}}");
        swipe(t);
        idleUntil(() -> timeline(t).startsWith("FollowUp 7"));
        awaitLoaded(t);
        // After the reload the swipe spinner is turned off.
        assertFalse(((SwipeRefreshLayout) t.findViewById(R.id.processing_swipe)).isRefreshing());
        api("normal", "POST", "/Ticket/1/ITILFollowup", "{\"input\":{\"content\":\"Any news?\"}}");
        // Pausing and resuming the same screen reloads it, bringing follow-up 8 to the top.
        screen.pause().resume();
        idleUntil(() -> timeline(t).startsWith("FollowUp 8"));
    }

    // ---- T6 expired session

    @Test
    public void t6_expiredSessionReturnsToLogin_loggingInAgainReopensTheTicket() throws Exception {
        TicketActivity t = open("normal", 1);
        // Every existing session is invalidated, so the swipe reload gets an authentication
        // failure.
        server.expireSessions();
        swipe(t);
        Intent login = started(t);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The token_state extra remembers which ticket to return to after the new login.
        TokenState state = login.getParcelableExtra("token_state");
        assertEquals(1, state.getTicketId());
        assertTrue(t.isFinishing());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get(); // logs in with the remembered login
        // The new main screen opens the remembered ticket directly, with no list tap.
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, started(again, MainActivityNew.class)).setup().get();
        TicketActivity reopened = build(started(main, TicketActivity.class));
        assertEquals("Ticket #1", reopened.titleText.getText().toString());
        assertEquals("Printer does not print", reopened.subtitleText.getText().toString());
    }

    // ---- F1-F4 ticket tab

    static View ticketTab(TicketActivity t) {
        tab(t, R.id.ticket_ticket_menu_ticket);
        // Selecting the ticket tab, then returning the view of the fragment tagged "1".
        return frag(t, "1");
    }

    /** The actors list as "name|name|..." and its rows. */
    static String actors(View tab) {
        RecyclerView r = tab.findViewById(R.id.ticket_ticket_recycler);
        StringBuilder s = new StringBuilder();
        // Group headers and members are rows of the same list, so the string interleaves headers
        // with names.
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) s.append(i > 0 ? "|" : "").append(text(bind(r, i), R.id.ticket_relation_user_text));
        return s.toString();
    }

    static View actor(View tab, String name) {
        RecyclerView r = tab.findViewById(R.id.ticket_ticket_recycler);
        // Returns the first row whose text matches, header rows included.
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) if (text(bind(r, i), R.id.ticket_relation_user_text).equals(name)) return bind(r, i);
        throw new AssertionError(name + " not in " + actors(tab));
    }

    @Test
    public void f1_f2_ticketTabShowsTheTicketsFields_onePanelOpenAtATime_linkedTicketChipOpensThatTicket() {
        TicketActivity t = open("normal", 1);
        View tab = ticketTab(t);
        assertEquals("Printer does not print", text(tab, R.id.ticket_ticket_title));
        assertTrue(text(tab, R.id.content_description).contains("shows error 50.4 and prints nothing"));
        assertEquals("Hardware > Printer", text(tab, R.id.info_chip_category));
        assertEquals("Main building > Floor 1", text(tab, R.id.info_chip_location));
        assertEquals(tab.getContext().getString(R.string.priority_high), text(tab, R.id.priority_text));
        assertEquals("Helpdesk", text(tab, R.id.info_chip_type));
        assertEquals(tab.getContext().getString(R.string.incident), text(tab, R.id.type_text));
        // Only the start of the creation text is checked, since the time that follows depends on
        // formatting.
        assertTrue(text(tab, R.id.info_chip_date_creation).startsWith("May 2, 2024"));
        assertEquals("#5 Screen flickers", text(tab, R.id.info_chip_relation1));
        // Ticket 1 has a single linked ticket, so the second relation chip is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.info_chip_relation2).getVisibility());
        assertEquals("Requester|normal|Assigned to|tech|Support|PrintCorp Services|Watcher|demo|facilities@example.com", actors(tab));
        // The requester account gets no add-me button on the Watcher group.
        assertEquals(View.INVISIBLE, actor(tab, tab.getContext().getString(R.string.watcher)).findViewById(R.id.ticket_relation_user_self).getVisibility());

        // The toggles work as an accordion. An open panel's arrow is turned 180 degrees, and
        // opening another panel closes the first.
        tab.findViewById(R.id.title_toggle).performClick();
        assertEquals(180f, tab.findViewById(R.id.title_toggle).getRotation(), 0);
        assertEquals(0f, tab.findViewById(R.id.info_toggle).getRotation(), 0);
        tab.findViewById(R.id.recycler_toggle).performClick();
        assertEquals(0f, tab.findViewById(R.id.title_toggle).getRotation(), 0);
        assertEquals(180f, tab.findViewById(R.id.recycler_toggle).getRotation(), 0);

        // The linked ticket chip starts a new ticket screen and finishes this one.
        tab.findViewById(R.id.info_chip_relation1).performClick();
        Intent linked = started(t, TicketActivity.class);
        assertTrue(t.isFinishing());
        assertEquals("Screen flickers", build(linked).subtitleText.getText().toString());
    }

    @Test
    public void f1_inlineImagesOfTheDescriptionLoadFromTheServer() throws Exception {
        // The new ticket gets id 9, and its description holds an image with a relative source.
        api("normal", "POST", "/Ticket", "{\"input\":{\"name\":\"See picture\",\"content\":\"<p>Look <img src=\\\"/front/document.send.php?docid=1\\\"></p>\"}}");
        View tab = ticketTab(open("normal", 9));
        // getSpans clamps the range to the text's length, so 0 to 1000 covers the whole
        // description.
        ImageSpan[] images = ((Spanned) ((TextView) tab.findViewById(R.id.content_description)).getText()).getSpans(0, 1000, ImageSpan.class);
        assertEquals(1, images.length);
        // The relative source is resolved against the server's base URL with the apirest.php
        // segment removed.
        assertEquals(server.baseUrl().replace("apirest.php", "") + "front/document.send.php?docid=1", images[0].getSource());
    }

    @Test
    public void f3_technicianAddsHimselfAsWatcher() throws Exception {
        View tab = ticketTab(open("tech", 1));
        View watchers = actor(tab, tab.getContext().getString(R.string.watcher));
        // The technician account gets the add-me button on the Watcher group.
        assertEquals(View.VISIBLE, watchers.findViewById(R.id.ticket_relation_user_self).getVisibility());
        String before = actors(tab);
        watchers.findViewById(R.id.ticket_relation_user_self).performClick();
        // The list changes only once the server has accepted the new watcher and the tab has
        // refreshed.
        idleUntil(() -> !actors(tab).equals(before));
        assertTrue(actors(tab), actors(tab).endsWith("|Watcher|demo|facilities@example.com|tech"));
        JsonArray rows = JsonParser.parseString(api("tech", "GET", "/Ticket/1/Ticket_User", null)).getAsJsonArray();
        boolean watcher = false;
        // The server must hold a Ticket_User row whose users_id and type are both 3.
        for (JsonElement r : rows) watcher |= r.getAsJsonObject().get("users_id").getAsInt() == 3 && r.getAsJsonObject().get("type").getAsInt() == 3;
        assertTrue(rows.toString(), watcher);
    }

    @Test
    public void f4_userCardFromTheActorsList_phoneOpensTheDialer_mailTheMailApp() {
        TicketActivity t = open("tech", 1);
        View tab = ticketTab(t);
        // A tap on the actor row opens that user's card.
        actor(tab, "normal").findViewById(R.id.ticket_relation_user_layout).performClick();
        AlertDialog card = dialog();
        assertEquals("normal", text(card, R.id.user_row_username_text));
        assertEquals("Nina Novak (2)", text(card, R.id.user_row_realname_text));
        // This user has no second phone or mail, so those rows are hidden.
        assertEquals(View.GONE, card.findViewById(R.id.user_row_tlf2_text).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.user_row_mail_text).getVisibility());
        assertEquals("May 10, 2024, 8:00 AM", text(card, R.id.user_row_lastlogin_text));
        // The first phone row opens the dialer with that number.
        card.findViewById(R.id.user_row_tlf_text).performClick();
        Intent dial = started(t);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34 600 111 222", dial.getData().toString());

        TicketFragment f = (TicketFragment) t.getSupportFragmentManager().findFragmentByTag("1");
        // Calls the fragment's result callback directly with a user that has a mail address. This
        // shows a new card in which the mail row is present.
        f.onResult(0, true, new GlpiApiError(), new UserInfo("nina@example.com", "Nina Novak", 2, "", "", "", "", LocalDateTime.MIN));
        dialog().findViewById(R.id.user_row_mail_text).performClick();
        Intent mail = started(t);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:nina@example.com", mail.getData().toString());
    }

    // ---- P2-P6 timeline rows

    @Test
    public void p2_followupTaskAndSolutionRowsOpenTheEventScreen() throws Exception {
        TicketActivity t = open("tech", 1);
        // The solution is added through the other session and gets id 5. The swipe reload then
        // puts it first in the timeline.
        api("tech", "POST", "/Ticket/1/ITILSolution", "{\"input\":{\"content\":\"New fuser\",\"solutiontypes_id\":1}}");
        swipe(t);
        idleUntil(() -> timeline(t).startsWith("Solution 5"));
        awaitLoaded(t);
        // Each row gives the event kind, its id and the type extra the event screen must receive.
        String[][] rows = {{"FollowUp", "2", "0"}, {"Task", "2", "2"}, {"Solution", "5", "1"}};
        for (String[] row : rows) {
            event(t, row[0], Integer.parseInt(row[1])).findViewById(R.id.ticket_processing_frame).performClick();
            ShadowActivity.IntentForResult open = shadowOf(t).getNextStartedActivityForResult();
            assertEquals(ViewEventActivity.class.getName(), open.intent.getComponent().getClassName());
            assertEquals(Integer.parseInt(row[2]), open.intent.getIntExtra("type", -1));
            assertEquals(Integer.parseInt(row[1]), open.intent.getIntExtra("id", 0));
            // All three rows start the event screen with request code 1.
            assertEquals(1, open.requestCode);
        }
    }

    @Test
    public void p3_p4_imageDocumentPreviewOpensTheViewer_fileCardDownloadsThroughTheSystemDownloadManager() {
        TicketActivity t = open("normal", 1);
        View doc = event(t, "Document", 1);
        // An image document shows a preview and hides the link card.
        assertEquals(View.VISIBLE, doc.findViewById(R.id.processing_document_preview).getVisibility());
        assertEquals(View.GONE, doc.findViewById(R.id.processing_document_card_url).getVisibility());
        doc.findViewById(R.id.processing_document_preview).performClick();
        Intent viewer = started(t, ImageViewerActivity.class);
        // The viewer gets the document's API URL and its file name.
        assertTrue(viewer.getStringExtra("URL"), viewer.getStringExtra("URL").endsWith("/apirest.php/Document/1"));
        assertEquals("error.png", viewer.getStringExtra("FILE"));

        shadowOf(t.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("error.png", text(doc, R.id.processing_document_file));
        doc.findViewById(R.id.processing_document_card_file).performClick();
        DownloadManager dm = (DownloadManager) t.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        idleUntil(() -> sdm.getRequestCount() == 1);
        long id = 0;
        while (sdm.getRequest(id) == null) id++;
        DownloadManager.Request request = sdm.getRequest(id);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/apirest.php/Document/1"));
        // The request asks the API for the raw file through its Accept header.
        assertTrue(shadowOf(request).getRequestHeaders().contains(new android.util.Pair<>("Accept", "application/octet-stream")));
        // The completion broadcast carries the request's id, and the screen answers with a
        // "downloaded" toast.
        t.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleUntil(() -> "error.png downloaded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void p5_linkDocumentOpensTheLink() throws Exception {
        // A link document attached to ticket 1 gets id 3 on the server.
        api("normal", "POST", "/Document", "{\"input\":{\"name\":\"Manual\",\"link\":\"https://docs.example/printer\",\"itemtype\":\"Ticket\",\"items_id\":1}}");
        TicketActivity t = open("normal", 1);
        View doc = event(t, "Document", 3);
        assertEquals("Manual", text(doc, R.id.processing_document_url));
        // Tapping the link card opens the document's link with ACTION_VIEW.
        doc.findViewById(R.id.processing_document_card_url).performClick();
        Intent view = started(t);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/printer", view.getData().toString());
    }

    @Test
    public void p6_avatarOpensTheUserCard() {
        TicketActivity t = open("normal", 1);
        // Follow-up 3 belongs to the technician, so the avatar opens that user's card.
        event(t, "FollowUp", 3).findViewById(R.id.ticket_processing_logo).performClick();
        AlertDialog card = dialog();
        assertEquals("tech", text(card, R.id.user_row_username_text));
        // This card has a second phone, and tapping it dials that number.
        assertEquals("4444", text(card, R.id.user_row_tlf2_text));
        card.findViewById(R.id.user_row_tlf2_text).performClick();
        assertEquals("tel:4444", started(t).getData().toString());
    }

    @Test
    public void t1_processingStartThatCannotLoadClosesTheScreen() throws Exception {
        TicketActivity t = open("normal", 1);
        int port = server.port();
        server.stop();
        try {
            // The ticket screen is rebuilt on the same Intent while the server is down.
            TicketActivity again = Robolectric.buildActivity(TicketActivity.class, t.getIntent()).setup().get();
            // When the initial load fails, the screen finishes instead of staying empty.
            idleUntil(again::isFinishing);
        } finally {
            server = StubServer.start(port);
        }
    }

    // ---- a row's holder rebound to another event, as the list recycles it; P8 task redirect

    static int position(String kind, int id) {
        // Finds an event's index in the shared list by class name and id, the same order the
        // adapter uses.
        for (int i = 0; i < DataCache.getEvents().size(); i++)
            if (DataCache.getEvents().get(i).getClass().getSimpleName().equals(kind) && DataCache.getEvents().get(i).getId() == id) return i;
        throw new AssertionError(kind + " " + id);
    }

    @Test
    public void p2_aRecycledRowKeepsNeitherTheOldClickNorTheLineLimit() throws Exception {
        String lines = "";
        // Twelve escaped paragraphs make a description longer than a collapsed row shows.
        for (int i = 1; i <= 12; i++) lines += "&lt;p&gt;Line " + i + "&lt;/p&gt;";
        api("normal", "POST", "/Ticket/1/ITILFollowup", "{\"input\":{\"content\":\"" + lines + "\"}}");
        api("normal", "POST", "/Ticket/1/ITILFollowup", "{\"input\":{\"content\":\"" + lines + "\"}}");
        TicketActivity t = open("normal", 1);
        RecyclerView r = list(frag(t, "3"), R.id.ticket_processing_recyclerview);
        // One holder is created and rebound to different events, the way the list recycles a row.
        RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, 0);
        TextView desc = h.itemView.findViewById(R.id.ticket_processing_desc);
        for (int id : new int[] {7, 8}) {
            r.getAdapter().bindViewHolder(h, position("FollowUp", id));
            // Measuring at a fixed width and laying out the row gives the description real line
            // counts.
            h.itemView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            h.itemView.layout(0, 0, 1080, h.itemView.getMeasuredHeight());
            // The pre-draw pass is where the row checks line counts and decides whether to show
            // the ellipsis. It must do so again on each rebind.
            desc.getViewTreeObserver().dispatchOnPreDraw();
            assertEquals("followup " + id, View.VISIBLE, h.itemView.findViewById(R.id.ticket_processing_ellipsis).getVisibility());
        }
        // Rebinding to the ticket's own description must remove the line limit and the click set
        // for follow-ups.
        r.getAdapter().bindViewHolder(h, position("Index", 0));
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines()); // the ticket's description shows whole
        h.itemView.findViewById(R.id.ticket_processing_frame).performClick();
        // Clicking the description row starts nothing.
        assertNull(shadowOf(t).getNextStartedActivity());
    }

    @Test
    public void p8_taskRedirectOpensTheTaskWithTheStoredId() {
        // REDIRECT_TASK is stored in "perfil" before the screen opens, so the load sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("perfil", Context.MODE_PRIVATE).edit().putInt("REDIRECT_TASK", 1).commit();
        TicketActivity t = open("tech", 1);
        assertTrue(timeline(t), timeline(t).indexOf("Task 2") < timeline(t).indexOf("Task 1"));
        // After loading, the screen opens the event screen for the task whose id was stored.
        assertEquals(1, started(t, ViewEventActivity.class).getIntExtra("id", 0));
    }
}
