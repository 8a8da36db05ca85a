/*
 * Robolectric tests that log in with a fixed account, drive the main ticket list screen and check
 * what it shows against the test server inherited from ServerTest. The static helpers reach into
 * the views directly: they fire drawer items, open the filter drawer without animation, bind list
 * rows through the adapter, and poll until a value has held steady. Each test acts on the UI and
 * then asserts on bound rows, toolbar titles, drawer items, toasts, dialogs and the intents the
 * screen starts. createTicket and sessionStatus talk plain HTTP to the same server as a separate
 * client, so server-side changes can be made and checked independently of the app's session.
 */
package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonParser;
import app.editor.SearchableDialog;
import gal.tic.gapp.LoginTest;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.AddTicketActivity;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.PluginActivity;
import gal.tic.gapp.vista.TicketActivity;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.ServerTest;

/** Main screen jobs M1-M10 of issue 5, run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends ServerTest {

    /** A tap on a drawer item: the NavigationView runs the listener the code set, then checks the item. */
    static void tapDrawer(MainActivityNew main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction only runs the item's selection listener, so the item is checked
        // separately on the next line to match a real tap.
        nav.getMenu().performIdentifierAction(id, 0);
        nav.setCheckedItem(id);
    }

    /**
     * The main navigation drawer's menu, used to read item visibility and checked state and to
     * reach action views such as the counter badge.
     */
    static Menu drawerMenu(MainActivityNew main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * First header view of the main drawer, which holds the profile and entity selectors and the
     * recursive switch.
     */
    static View header(MainActivityNew main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** The filter drawer swiped open (the drawer toggle then puts the applied filter back on its views). */
    static View openFilter(MainActivityNew main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        // The drawer opens with animation off, so it is open at once without running the looper.
        // The filter's header view is the same instance on every open, which lets a test keep one
        // reference across several opens.
        return ((NavigationView) main.findViewById(R.id.filter_nav_view)).getHeaderView(0);
    }

    /** Row i as the list's adapter binds it. */
    static View row(MainActivityNew main, int i) {
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        // A fresh holder of view type 0 is created and bound at position i, so the row is read
        // without relying on the RecyclerView having laid out its children. Each call inflates a
        // new view, so clicks on it go through the bound listeners but changes to it do not touch
        // what the list displays.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    static String ids(MainActivityNew main) {
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        StringBuilder s = new StringBuilder();
        // The loop stops at once when there is no adapter or it has no items, so an empty tab
        // gives "", which awaitList(main, "") waits for. Otherwise the ticket numbers are joined
        // by single spaces in adapter order, e.g. "#2 #1".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            s.append(i > 0 ? " " : "").append(text(row(main, i), R.id.ticketid));
        return s.toString();
    }

    /** Waits until actual gives expected on three checks in a row (10 s at most), then compares them. */
    static void await(String expected, Supplier<String> actual) {
        // The 10 s deadline is measured in wall-clock time, because idle really sleeps while
        // background work proceeds.
        long end = System.currentTimeMillis() + 10000;
        // ok counts consecutive matches and falls back to 0 on any mismatch, so a list that
        // flashes the expected value once and then changes does not pass. idle always returns true
        // and is there only to run the looper and sleep 50 ms before each check. The loop also
        // ends when the deadline passes.
        for (int ok = 0; ok < 3 && System.currentTimeMillis() < end; ) ok = idle(50) && expected.equals(actual.get()) ? ok + 1 : 0;
        // One last read is asserted, so on timeout the failure reports the actual value instead of
        // just failing.
        assertEquals(expected, actual.get());
    }

    /** Waits until the list shows these ticket numbers and the loading state has ended. */
    static void awaitList(MainActivityNew main, String expected) {
        // The processing button being shown is used as the sign that loading has finished. While
        // it is hidden, the supplier returns "(loading)", which never equals a list of ticket
        // numbers, so a half-loaded list cannot count as one of the three matches.
        await(expected, () -> main.findViewById(R.id.processing_fab).isShown() ? ids(main) : "(loading)");
    }

    static boolean idle(long ms) {
        // The first pass runs what is already queued on the main looper. The sleep lets background
        // threads progress, and the second pass runs the callbacks they posted back.
        shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    static String text(View v, int id) {
        // The view must be a TextView; a missing id or another view type throws instead of
        // returning a value.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types into the selector dialog's search box and taps the first row found (or its recursive icon). */
    static void pick(MainActivityNew main, String tag, String name, int viewId) {
        // The looper is drained first so that the fragment transaction showing the dialog has
        // committed and findFragmentByTag can find it.
        idle(0);
        SearchableDialog d = (SearchableDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
        ((SearchView) d.requireView().findViewById(R.id.search)).setQuery(name, false);
        RecyclerView r = d.requireView().findViewById(R.id.recycler);
        RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, 0);
        // Binds the first row of the filtered list. viewId R.id.layout taps the row itself, while
        // R.id.recursive taps its recursive icon, as in m8.
        r.getAdapter().bindViewHolder(h, 0);
        h.itemView.findViewById(viewId).performClick();
    }

    static AlertDialog latestDialog() {
        // The cast throws if the latest dialog is not an AppCompat AlertDialog, for example after
        // a DatePickerDialog was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog on screen, "" if none. */
    static String message() {
        // A missing or dismissed dialog gives null here, so message() returns "" while no dialog
        // is up and await keeps polling.
        TextView m = latestDialog() == null || !latestDialog().isShowing() ? null : latestDialog().findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** Waits for the next started activity and checks its class. */
    static Intent started(Activity from, Class<?> cls) {
        // peek leaves the intent in the queue; the next line consumes it, so a later started()
        // call waits for the following launch, not this one.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Another client of the server (its own session) creates a ticket; returns its id. */
    static int createTicket(String login, String name) throws Exception {
        // The login is also sent as the password, as the query parameters of initSession, and
        // session_token is read from the JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/initSession?login=" + login + "&password=" + login).openConnection();
        String token = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("session_token").getAsString();
        // The ticket is created with the token of this separate session in the Session-Token
        // header, so the app's own session sees it only by fetching again.
        c = (HttpURLConnection) new URL(server.baseUrl() + "/Ticket").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Session-Token", token);
        c.setDoOutput(true);
        // The name is put unescaped into the JSON body and is used as both the ticket's name and
        // its content.
        c.getOutputStream().write(("{\"input\":{\"name\":\"" + name + "\",\"content\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8));
        // The id the server assigned is returned, and tests use it to build the expected "#id"
        // list entry.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsInt();
    }

    @Test
    public void m1_m9_drawerTabsListTheUsersTickets_emptyTabShowsNoTickets_counterCountsSolvedTickets() {
        // The normal user starts on the first tab, where its tickets are listed newest first as
        // "#2 #1". Row 1 is ticket #1, whose date, icons, priority colour and hidden entity line
        // are checked.
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        Toolbar toolbar = main.findViewById(R.id.ticket_toolbar);
        assertEquals(main.getString(R.string.drawer_tab_no1), toolbar.getTitle().toString());
        assertEquals("#2 #1", ids(main));
        View printer = row(main, 1);
        assertEquals("Printer does not print", text(printer, R.id.titulo));
        assertEquals("May 3, 2024, 11:30 AM", text(printer, R.id.ticket_date_shown));
        assertEquals(R.drawable.icon_status_assig, shadowOf(((ImageView) printer.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_status_incident, shadowOf(((ImageView) printer.findViewById(R.id.typeImage)).getDrawable()).getCreatedFromResId());
        assertEquals(Color.parseColor("#ffbfbf"), ((ColorDrawable) printer.findViewById(R.id.priorityColor).getBackground()).getColor());
        assertEquals(View.GONE, printer.findViewById(R.id.entity_layout).getVisibility());
        assertFalse(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isVisible());
        View badge = drawerMenu(main).findItem(R.id.drawer_approval_pending).getActionView();
        // The counter badge is filled by an asynchronous request, so the test waits for it to
        // become visible before reading its number.
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", text(badge, R.id.counter));

        tapDrawer(main, R.id.drawer_approval_pending);
        awaitList(main, "#3");
        assertEquals(main.getString(R.string.drawer_tab_no3), toolbar.getTitle().toString());
        // On the approval tab the first status box in the filter is disabled.
        assertFalse(openFilter(main).findViewById(R.id.status_cb1).isEnabled());

        tapDrawer(main, R.id.drawer_assigned_tickets);
        awaitList(main, "");
        // An empty tab hides the list and shows the empty text and logo.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_ticket_text).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_ticket_logo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vista_reciclada).getVisibility());

        // Once the token is cleared, the tab reload fails, and the server's message with the "[3]"
        // suffix appears as a toast. The filter button stays enabled after the failure.
        main.userGapp.setSessionToken("");  // the server now refuses the session: its error shows
        tapDrawer(main, R.id.drawer_my_tickets);
        idleUntil(() -> ShadowToast.showedToast("parameter session_token is missing or empty [3]"));
        assertTrue(main.findViewById(R.id.openfilter).isEnabled());
    }

    @Test
    public void m1_m2_m9_technicianOpensOnTechTicketsOfAllEntities_noCounter_ttrSortShowsTimeToResolve() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        // The technician starts on the fourth tab, with that drawer item checked, and sees tickets
        // of all entities, so row 1 shows its full entity path.
        assertEquals(main.getString(R.string.drawer_tab_no4), ((Toolbar) main.findViewById(R.id.ticket_toolbar)).getTitle().toString());
        assertTrue(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isChecked());
        assertEquals("#2 #6 #1 #4", ids(main));
        View lab = row(main, 1);
        assertEquals(View.VISIBLE, lab.findViewById(R.id.entity_layout).getVisibility());
        assertEquals("Root entity > Headquarters > IT Lab", text(lab, R.id.main_chip));
        // The badge request is given time to finish before the test asserts that the technician
        // gets no counter.
        idle(200);
        assertEquals(View.GONE, drawerMenu(main).findItem(R.id.drawer_approval_pending).getActionView().getVisibility());

        View filter = openFilter(main);
        ((Spinner) filter.findViewById(R.id.spinner_sort)).setSelection(2);
        // Selecting sort position 2 unticks and disables status_cb4 straight away. Once applied,
        // the list loses #4, the first row shows "N/A" for lack of a date, and the late row gets
        // the red background.
        idle(0);
        MaterialCheckBox cb4 = filter.findViewById(R.id.status_cb4);
        assertFalse(cb4.isChecked());
        assertFalse(cb4.isEnabled());
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#2 #6 #1");
        assertEquals("N/A", text(row(main, 0), R.id.ticket_date_shown));
        View late = row(main, 2);
        assertEquals("May 2, 2024, 5:00 PM", text(late, R.id.ticket_date_shown));
        assertEquals(main.getColor(R.color.red_not_found_T), ((ColorDrawable) late.findViewById(R.id.date_background).getBackground()).getColor());
    }

    /**
     * month0 is zero-based, as DatePicker expects. For example, (2024, 4, 2) is 2 May 2024, which
     * the filter shows as "02-05-2024".
     */
    static void pickDate(View filter, int layout, int year, int month0, int day) {
        filter.findViewById(layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, month0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void m2_applyStatusOrderAndDates_thenReset_closingWithoutApplyingRestores() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        View filter = openFilter(main);
        // A long click leaves only status_cb3 ticked. Closing without applying and reopening puts
        // back the applied filter, so status_cb1 is ticked again.
        filter.findViewById(R.id.status_cb3).performLongClick();  // only this status stays ticked
        assertFalse(((MaterialCheckBox) filter.findViewById(R.id.status_cb1)).isChecked());
        assertTrue(((MaterialCheckBox) filter.findViewById(R.id.status_cb3)).isChecked());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.END, false);
        openFilter(main);
        assertTrue(((MaterialCheckBox) filter.findViewById(R.id.status_cb1)).isChecked());

        // Unticking status_cb1 and applying leaves "#1".
        filter.findViewById(R.id.status_cb1).performClick();
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#1");

        // Re-ticking status_cb1 and flipping the sort order reverses the list to "#1 #2".
        openFilter(main).findViewById(R.id.status_cb1).performClick();
        filter.findViewById(R.id.sort_order).performClick();
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#1 #2");

        openFilter(main);
        // A start date of 2 May keeps both tickets. A start date of 1 May with an end date of 4
        // May then keeps only "#1".
        pickDate(filter, R.id.start_date, 2024, 4, 2);
        assertEquals("02-05-2024", text(filter, R.id.start_date_text));
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#1 #2");

        openFilter(main);
        pickDate(filter, R.id.start_date, 2024, 4, 1);
        pickDate(filter, R.id.end_date, 2024, 4, 4);
        assertEquals("04-05-2024", text(filter, R.id.end_date_text));
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#1");

        // Reset brings back the default list "#2 #1" and sets the start date label back to
        // "anytime".
        openFilter(main).findViewById(R.id.reset_filter).performClick();
        awaitList(main, "#2 #1");
        openFilter(main);
        assertEquals(main.getString(R.string.anytime), text(filter, R.id.start_date_text));
    }

    @Test
    public void m3_swipeRefreshReloadsTheListAndStopsTheSpinner() throws Exception {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        // The ticket is created from another session, so it can appear only if the refresh really
        // fetches. Being newest, it is expected first.
        int id = createTicket("normal", "Keyboard misses keys");
        SwipeRefreshLayout swipe = main.findViewById(R.id.main_swipe);
        // The spinner is set on by hand so that the test can check it is turned off once the
        // refresh ends.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        awaitList(main, "#" + id + " #2 #1");
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void m4_tapOnRowFetchesTheTicketThenOpensIt_fetchErrorShowsInADialog() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        // A tap on row 1 opens ticket #1. The intent carries the id, a starting_point of 3, the
        // CONFIG, and a USER whose ticket is already fetched.
        row(main, 1).findViewById(R.id.ticket_list_layout).performClick();
        Intent open = started(main, TicketActivity.class);
        assertEquals(1, open.getIntExtra("id", 0));
        assertEquals(3, open.getIntExtra("starting_point", 0));
        assertNotNull(open.getParcelableExtra("CONFIG"));
        assertEquals(1, ((GlpiUser) open.getParcelableExtra("USER")).getTicket().getTicketId());

        // With the token cleared, the fetch fails: an error dialog shows the server's message and
        // no activity is started.
        main.userGapp.setSessionToken("");
        row(main, 1).findViewById(R.id.ticket_list_layout).performClick();
        await("parameter session_token is missing or empty", MainScreenJobsTest::message);
        assertEquals(main.getString(R.string.error), ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Opens the number dialog from the filter header, types the number and presses OK. idleFor
     * then advances the looper clock by a second, so delayed posts also run. The dialog is
     * returned so the caller can see whether it closed.
     */
    static AlertDialog askNumber(MainActivityNew main, String number) {
        openFilter(main).findViewById(R.id.search_ticket).performClick();
        AlertDialog d = latestDialog();
        ((TextInputLayout) d.findViewById(R.id.numeric_textinput)).getEditText().setText(number);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return d;
    }

    @Test
    public void m5_ticketNumberIsFetchedThenOpened_emptyRefused_unknownShowsServerError() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        // Empty and blank input leave the dialog open with the empty-field error; the negative
        // button closes it before the next try.
        for (String number : new String[] {"", "  "}) {   // blank text is refused as empty text is
            AlertDialog empty = askNumber(main, number);
            assertTrue(empty.isShowing());
            assertEquals(main.getString(R.string.error_empty_field), ((TextInputLayout) empty.findViewById(R.id.numeric_textinput)).getError().toString());
            empty.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }

        // An unknown number closes the dialog and shows the server's error in a new dialog, which
        // is then dismissed so that message() no longer sees it.
        assertFalse(askNumber(main, "999").isShowing());
        await("Item not found", MainScreenJobsTest::message);
        assertNull(shadowOf(main).getNextStartedActivity());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        askNumber(main, "3");
        Intent open = started(main, TicketActivity.class);
        assertEquals(3, open.getIntExtra("id", 0));
        assertEquals(3, ((GlpiUser) open.getParcelableExtra("USER")).getTicket().getTicketId());
    }

    @Test
    public void m6_floatingButtonOpensNewTicketScreen_returnedTicketOpens() throws Exception {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        // The processing button expands the menu. Choosing the incident item starts the new-ticket
        // screen with type 1, the user's entity path, and the config and user extras.
        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(R.id.fab_incident).performClick();
        Intent add = started(main, AddTicketActivity.class);
        assertEquals(1, add.getIntExtra("type", 0));
        assertEquals("Root entity > Headquarters", add.getStringExtra("entity"));
        assertNotNull(add.getParcelableExtra("CONFIG"));
        assertNotNull(add.getParcelableExtra("USER"));

        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(R.id.fab_request).performClick();
        // The for-result launch is read from its own list, and the next line removes the same
        // launch from the started list, so started() below waits for the TicketActivity instead.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        assertEquals(2, request.intent.getIntExtra("type", 0));
        assertEquals(MainActivityNew.ADD_TICKET_CODE, request.requestCode);

        int id = createTicket("normal", "Mouse is broken");
        // Returning RESULT_OK with a ticket_id makes the main screen open that ticket.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("ticket_id", id));
        Intent open = started(main, TicketActivity.class);
        assertEquals(id, open.getIntExtra("id", 0));
        assertEquals(id, ((GlpiUser) open.getParcelableExtra("USER")).getTicket().getTicketId());
    }

    @Test
    public void m7_profileChangeReloadsSessionEntitiesListAndMenus() {
        MainActivityNew main = LoginTest.loginToMain("demo", "demo");
        // The demo user's list is "#6 #4" and the header shows its profile selector set to
        // Self-Service.
        awaitList(main, "#6 #4");
        View selector = header(main).findViewById(R.id.profile_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals("Self-Service", text(header(main), R.id.profile_selector_text));
        assertFalse(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isVisible());

        selector.performClick();
        // Switching to Technician reloads the list as "#4", shows the technician and plugin drawer
        // items, moves the entity to Branch North and sets the active profile id to 4.
        pick(main, "Profiles", "Technician", R.id.layout);
        awaitList(main, "#4");
        assertEquals("Technician", text(header(main), R.id.profile_selector_text));
        assertTrue(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isVisible());
        assertTrue(drawerMenu(main).findItem(R.id.drawer_plugins).isVisible());
        assertEquals("Branch North", text(header(main), R.id.entity_selector_text));
        assertEquals(4, main.userGapp.getActiveProfileId());
    }

    @Test
    public void m8_entitySelectorRecursiveIconAndSwitchChangeTheListsScope_refusalsShowToasts() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        View header = header(main);
        header.findViewById(R.id.entity_selector).performClick();
        // Picking Headquarters narrows the list to "#2 #1". Turning the switch on makes it
        // recursive, adding "#6", and shows the recursive logo.
        pick(main, "Entities", "Headquarters", R.id.layout);
        awaitList(main, "#2 #1");
        assertTrue(text(header, R.id.entity_selector_text).endsWith("Headquarters"));

        header.findViewById(R.id.entity_switch).performClick();
        awaitList(main, "#2 #6 #1");
        assertEquals(View.VISIBLE, header.findViewById(R.id.recursive_logo).getVisibility());

        header.findViewById(R.id.entity_selector).performClick();
        // Tapping the recursive icon picks Branch North together with its sub-entities in one
        // step.
        pick(main, "Entities", "Branch North", R.id.recursive);
        awaitList(main, "#4");

        String before = text(header, R.id.entity_selector_text);
        // With the token cleared, the switch is refused with the recursivity toast and the logo is
        // hidden. An entity pick is refused with the server's "[4]" message, and the header text
        // stays as before.
        main.userGapp.setSessionToken("");
        header.findViewById(R.id.entity_switch).performClick();
        await(main.getString(R.string.recursivity_not_allowed), ShadowToast::getTextOfLatestToast);
        assertEquals(View.GONE, header.findViewById(R.id.recursive_logo).getVisibility());

        header.findViewById(R.id.entity_selector).performClick();
        pick(main, "Entities", "Headquarters", R.id.layout);
        await("parameter session_token is missing or empty [4]", ShadowToast::getTextOfLatestToast);
        assertEquals(before, text(header, R.id.entity_selector_text));
    }

    @Test
    public void m10_pluginsItemOpensTheServersPluginList_fullFlavourItemsHidden() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        Menu menu = drawerMenu(main);
        // Items of the full flavour are hidden; the resource name is the failure message, so a
        // failure names the item.
        for (int id : new int[] {R.id.drawer_plugins_tam, R.id.drawer_plugins_credit, R.id.drawer_plugins_fusion,
                R.id.drawer_notification_log, R.id.drawer_plugins_actualtime, R.id.drawer_task_planning})
            assertFalse(main.getResources().getResourceEntryName(id), menu.findItem(id).isVisible());
        assertTrue(menu.findItem(R.id.drawer_plugins).isVisible());
        tapDrawer(main, R.id.drawer_plugins);
        Intent open = started(main, PluginActivity.class);
        ConfigGapp config = open.getParcelableExtra("CONFIG");
        assertNotNull(open.getParcelableExtra("USER"));
        // PluginActivity is built on the intent that was started, so it gets the same CONFIG. Its
        // list must have one row per plugin in that config.
        PluginActivity plugins = Robolectric.buildActivity(PluginActivity.class, open).setup().get();
        RecyclerView list = plugins.findViewById(R.id.recycler_view);
        assertEquals(config.getPlugins().size(), list.getAdapter().getItemCount());
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, 0);
        assertEquals(plugins.getString(R.string.plugin_enabled), text(h.itemView, R.id.plugin_list_status));
        assertTrue(text(h.itemView, R.id.plugin_list_version).endsWith("1.6.2"));
    }

    /** The session token's status on the server: 200 while the session lives, 401 once it has ended. */
    static int sessionStatus(String token) {
        try {
            // A GET on getFullSession with the token answers 200 while the session lives.
            // Exceptions are rethrown unchecked so the call can be used inside idleUntil's lambda.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/getFullSession").openConnection();
            c.setRequestProperty("Session-Token", token);
            return c.getResponseCode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void m12_logoutEndsTheSessionOnTheServer_alsoWithNotificationsOff() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        // The token is taken from the launch intent, because the session must be checked on the
        // server after the activity has logged out.
        String token = ((GlpiUser) main.getIntent().getParcelableExtra("USER")).getSessionToken();
        assertEquals(200, sessionStatus(token));
        // Logout is checked with notifications turned off through the Kotlin top-level flag
        // setter.
        gal.tic.gapp.app.AppFlagsKt.setNotificationsEnabled(false);
        tapDrawer(main, R.id.drawer_logout);
        started(main, gal.tic.gapp.vista.LoginActivity.class);
        // The server is polled until it refuses the token, so the test waits for the session to
        // end after LoginActivity is started.
        idleUntil(() -> sessionStatus(token) == 401);
    }

    @Test
    public void m1_ttrBadgeOnlyOnOpenTicketsThatHaveATimeToResolve() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        // Row 0 (#2) has no time-to-resolve badge, while row 1 (#1) shows one.
        awaitList(main, "#2 #1");
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.ttr_layout).getVisibility());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.ttr_layout).getVisibility());
    }
}
