package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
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
import com.google.android.material.switchmaterial.SwitchMaterial;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ServerTest;

/** Main screen jobs M1-M10 of issue 5, from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends ServerTest {

    // ---- acting on the screen as a person would

    /** A tap on a drawer item: the NavigationView runs the listener the code set, then checks the item. */
    static void tapDrawer(MainActivityNew main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        nav.setCheckedItem(id);
    }

    static Menu drawerMenu(MainActivityNew main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** The filter drawer opened by swiping (the toggle then puts the applied filter back on the views). */
    static View openFilter(MainActivityNew main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        return ((NavigationView) main.findViewById(R.id.filter_nav_view)).getHeaderView(0);
    }

    static View header(MainActivityNew main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** The rows as the list's adapter binds them. */
    static View row(MainActivityNew main, int i) {
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    static String ids(MainActivityNew main) {
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        StringBuilder s = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            s.append(s.length() > 0 ? " " : "").append(text(row(main, i), R.id.ticketid));
        return s.toString();
    }

    /** Waits until the list shows these ticket numbers (and the loading state has ended). */
    static void awaitList(MainActivityNew main, String expected) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && !(expected.equals(ids(main)) && main.findViewById(R.id.processing_fab).isShown())) idle(20);
        idle(0);
        assertEquals(expected, ids(main));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types into the selector dialog's search box and taps the first row found (or its recursive icon). */
    static void pick(MainActivityNew main, String tag, String name, int viewId) {
        idle(0);
        SearchableDialog d = (SearchableDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
        ((SearchView) d.requireView().findViewById(R.id.search)).setQuery(name, false);
        RecyclerView r = d.requireView().findViewById(R.id.recycler);
        RecyclerView.ViewHolder h = r.getAdapter().createViewHolder(r, 0);
        r.getAdapter().bindViewHolder(h, 0);
        h.itemView.findViewById(viewId).performClick();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a shown dialog with a message and returns the message. */
    static String awaitMessage() {
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && !message(latestDialog()).isEmpty());
        return message(latestDialog());
    }

    static String message(AlertDialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** Waits for the next started activity and checks its class. */
    static Intent started(Activity from, Class<?> cls) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Another client on the server (a second session), for changes made outside the app. */
    static String api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Session-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int createTicket(String login, String name) throws Exception {
        String token = JsonParser.parseString(api("GET", "/initSession?login=" + login + "&password=" + login, null, null))
                .getAsJsonObject().get("session_token").getAsString();
        String reply = api("POST", "/Ticket", token, "{\"input\":{\"name\":\"" + name + "\",\"content\":\"" + name + "\"}}");
        return JsonParser.parseString(reply).getAsJsonObject().get("id").getAsInt();
    }

    // ---- M1 ticket tabs

    @Test
    public void m1_drawerTabsListTheUsersTickets_emptyTabShowsNoTickets() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        Toolbar toolbar = main.findViewById(R.id.ticket_toolbar);
        assertEquals(main.getString(R.string.drawer_tab_no1), toolbar.getTitle().toString());
        assertEquals("#2 #1", ids(main));
        View printer = row(main, 1);
        assertEquals("Printer does not print", text(printer, R.id.titulo));
        assertEquals(R.drawable.icon_status_assig,
                shadowOf(((android.widget.ImageView) printer.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        assertEquals(android.graphics.Color.parseColor("#ffbfbf"),
                ((android.graphics.drawable.ColorDrawable) printer.findViewById(R.id.priorityColor).getBackground()).getColor());
        assertEquals(View.GONE, printer.findViewById(R.id.entity_layout).getVisibility());
        assertEquals("May 3, 2024, 11:30 AM", text(printer, R.id.ticket_date_shown));
        assertFalse(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isVisible());

        tapDrawer(main, R.id.drawer_approval_pending);
        awaitList(main, "#3");
        assertEquals(main.getString(R.string.drawer_tab_no3), toolbar.getTitle().toString());
        assertFalse(openFilter(main).findViewById(R.id.status_cb1).isEnabled());

        tapDrawer(main, R.id.drawer_assigned_tickets);
        awaitList(main, "");
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_ticket_text).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_ticket_logo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vista_reciclada).getVisibility());
    }

    @Test
    public void m1_technicianOpensOnTechTicketsOfAllVisibleEntities() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        assertEquals(main.getString(R.string.drawer_tab_no4),
                ((Toolbar) main.findViewById(R.id.ticket_toolbar)).getTitle().toString());
        assertTrue(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isChecked());
        assertEquals("#2 #6 #1 #4", ids(main));
        View lab = row(main, 1);
        assertEquals(View.VISIBLE, lab.findViewById(R.id.entity_layout).getVisibility());
        assertTrue(text(lab, R.id.main_chip), text(lab, R.id.main_chip).endsWith("IT Lab"));
    }

    @Test
    public void m1_serverErrorShowsItsMessage() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        main.userGapp.setLogin("");
        tapDrawer(main, R.id.drawer_approval_pending);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("[3]"));
        assertEquals("parameter session_token is missing or empty [3]", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.openfilter).isEnabled());
    }

    // ---- M2 filter and sort

    @Test
    public void m2_applyStatusDateAndOrder_thenReset() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        View filter = openFilter(main);
        ((MaterialCheckBox) filter.findViewById(R.id.status_cb1)).setChecked(false);
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#1");

        openFilter(main);
        ((MaterialCheckBox) filter.findViewById(R.id.status_cb1)).setChecked(true);
        filter.findViewById(R.id.sort_order).performClick();
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#1 #2");

        openFilter(main);
        filter.findViewById(R.id.start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(2024, 4, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("04-05-2024", text(filter, R.id.start_date_text));
        filter.findViewById(R.id.apply_filter).performClick();
        awaitList(main, "#2");

        openFilter(main);
        filter.findViewById(R.id.reset_filter).performClick();
        awaitList(main, "#2 #1");
        openFilter(main);
        assertEquals(main.getString(R.string.anytime), text(filter, R.id.start_date_text));
    }

    @Test
    public void m2_closingWithoutApplyingRestoresTheAppliedValues_ttrSortDisablesLaterStatuses() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View filter = openFilter(main);
        MaterialCheckBox cb2 = filter.findViewById(R.id.status_cb2);
        cb2.setChecked(false);
        drawer.closeDrawer(GravityCompat.END, false);
        openFilter(main);
        assertTrue(cb2.isChecked());

        ((android.widget.Spinner) filter.findViewById(R.id.spinner_sort)).setSelection(2);
        idle(0);
        MaterialCheckBox cb4 = filter.findViewById(R.id.status_cb4);
        assertFalse(cb4.isChecked());
        assertFalse(cb4.isEnabled());
    }

    // ---- M3 refresh

    @Test
    public void m3_swipeRefreshReloadsTheListAndStopsTheSpinner() throws Exception {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        int id = createTicket("normal", "Keyboard misses keys");
        SwipeRefreshLayout swipe = main.findViewById(R.id.main_swipe);
        swipe.setRefreshing(true);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        awaitList(main, "#" + id + " #2 #1");
        assertFalse(swipe.isRefreshing());
    }

    // ---- M4 open a ticket from the list

    @Test
    public void m4_tapOnRowFetchesTheTicketThenOpensIt() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        row(main, 1).findViewById(R.id.ticket_list_layout).performClick();
        Intent open = started(main, TicketActivity.class);
        assertEquals(1, open.getIntExtra("id", 0));
        assertEquals(3, open.getIntExtra("starting_point", 0));
        assertNotNull(open.getParcelableExtra("CONFIG"));
        GlpiUser user = open.getParcelableExtra("USER");
        assertEquals(1, user.getTicket().getTicketId());
    }

    @Test
    public void m4_fetchErrorShowsInADialog() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        main.userGapp.setLogin("");
        row(main, 1).findViewById(R.id.ticket_list_layout).performClick();
        assertEquals("parameter session_token is missing or empty", awaitMessage());
        assertEquals(main.getString(R.string.error), ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    // ---- M5 open a ticket by its number

    static AlertDialog askNumber(MainActivityNew main, String number) {
        openFilter(main).findViewById(R.id.search_ticket).performClick();
        AlertDialog d = latestDialog();
        TextInputLayout input = d.findViewById(R.id.numeric_textinput);
        input.getEditText().setText(number);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return d;
    }

    @Test
    public void m5_ticketNumberIsFetchedThenOpened_emptyRefused_unknownShowsServerError() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        AlertDialog empty = askNumber(main, "");
        assertTrue(empty.isShowing());
        assertEquals(main.getString(R.string.error_empty_field),
                ((TextInputLayout) empty.findViewById(R.id.numeric_textinput)).getError().toString());
        empty.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog unknown = askNumber(main, "999");
        assertFalse(unknown.isShowing());
        assertEquals("Item not found", awaitMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        askNumber(main, "3");
        Intent open = started(main, TicketActivity.class);
        assertEquals(3, open.getIntExtra("id", 0));
        assertEquals(3, ((GlpiUser) open.getParcelableExtra("USER")).getTicket().getTicketId());
    }

    // ---- M6 new incident / request

    @Test
    public void m6_floatingButtonOpensNewTicketScreen_returnedTicketOpens() throws Exception {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(R.id.fab_incident).performClick();
        Intent add = started(main, AddTicketActivity.class);
        assertEquals(1, add.getIntExtra("type", 0));
        assertTrue(add.getStringExtra("entity").endsWith("Headquarters"));
        assertNotNull(add.getParcelableExtra("CONFIG"));
        assertNotNull(add.getParcelableExtra("USER"));

        main.findViewById(R.id.processing_fab).performClick();
        main.findViewById(R.id.fab_request).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        assertEquals(2, request.intent.getIntExtra("type", 0));
        assertEquals(MainActivityNew.ADD_TICKET_CODE, request.requestCode);

        int id = createTicket("normal", "Mouse is broken");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("ticket_id", id));
        Intent open = started(main, TicketActivity.class);
        assertEquals(id, open.getIntExtra("id", 0));
        assertEquals(id, ((GlpiUser) open.getParcelableExtra("USER")).getTicket().getTicketId());
    }

    // ---- M7 active profile

    @Test
    public void m7_profileChangeReloadsSessionEntitiesListAndMenus() {
        MainActivityNew main = LoginTest.loginToMain("demo", "demo");
        awaitList(main, "#6 #4");
        View selector = header(main).findViewById(R.id.profile_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals("Self-Service", text(header(main), R.id.profile_selector_text));
        assertFalse(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isVisible());

        selector.performClick();
        pick(main, "Profiles", "Technician", R.id.layout);
        awaitList(main, "#4");
        assertEquals("Technician", text(header(main), R.id.profile_selector_text));
        assertTrue(drawerMenu(main).findItem(R.id.drawer_tech_tickets).isVisible());
        assertTrue(drawerMenu(main).findItem(R.id.drawer_plugins).isVisible());
        assertTrue(text(header(main), R.id.entity_selector_text).endsWith("Branch North"));
        assertEquals(4, main.userGapp.getEntityId());
    }

    // ---- M8 active entity and recursivity

    @Test
    public void m8_entitySelectorRecursiveIconAndSwitchChangeTheListsScope() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        View header = header(main);
        header.findViewById(R.id.entity_selector).performClick();
        pick(main, "Entities", "Headquarters", R.id.layout);
        awaitList(main, "#2 #1");
        assertTrue(text(header, R.id.entity_selector_text).endsWith("Headquarters"));

        SwitchMaterial recursive = header.findViewById(R.id.entity_switch);
        recursive.performClick();
        awaitList(main, "#2 #6 #1");
        assertEquals(View.VISIBLE, header.findViewById(R.id.recursive_logo).getVisibility());

        header.findViewById(R.id.entity_selector).performClick();
        pick(main, "Entities", "Branch North", R.id.recursive);
        awaitList(main, "#4");
    }

    @Test
    public void m8_refusedEntityChangeShowsToastAndRestoresSelector() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        View header = header(main);
        String before = text(header, R.id.entity_selector_text);
        main.userGapp.setLogin("");
        header.findViewById(R.id.entity_selector).performClick();
        pick(main, "Entities", "Headquarters", R.id.layout);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("parameter session_token is missing or empty [4]", ShadowToast.getTextOfLatestToast());
        assertEquals(before, text(header, R.id.entity_selector_text));
    }

    // ---- M9 approval counter

    @Test
    public void m9_approvalCounterShowsSolvedTicketsAwaitingMyApproval() {
        MainActivityNew main = LoginTest.loginToMain("normal", "normal");
        View badge = drawerMenu(main).findItem(R.id.drawer_approval_pending).getActionView();
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", text(badge, R.id.counter));

        MainActivityNew tech = LoginTest.loginToMain("tech", "tech");
        idle(200);
        assertEquals(View.GONE, drawerMenu(tech).findItem(R.id.drawer_approval_pending).getActionView().getVisibility());
    }

    // ---- M10 plugins

    @Test
    public void m10_pluginsItemOpensTheServersPluginList_fullFlavourItemsHidden() {
        MainActivityNew main = LoginTest.loginToMain("tech", "tech");
        Menu menu = drawerMenu(main);
        for (int id : new int[] {R.id.drawer_plugins_tam, R.id.drawer_plugins_credit, R.id.drawer_plugins_fusion,
                R.id.drawer_notification_log, R.id.drawer_plugins_actualtime, R.id.drawer_task_planning})
            assertFalse(main.getResources().getResourceEntryName(id), menu.findItem(id).isVisible());
        assertTrue(menu.findItem(R.id.drawer_plugins).isVisible());
        tapDrawer(main, R.id.drawer_plugins);
        Intent open = started(main, PluginActivity.class);
        ConfigGapp config = open.getParcelableExtra("CONFIG");
        assertNotNull(open.getParcelableExtra("USER"));
        PluginActivity plugins = Robolectric.buildActivity(PluginActivity.class, open).setup().get();
        RecyclerView list = plugins.findViewById(R.id.recycler_view);
        assertEquals(config.getPlugins().size(), list.getAdapter().getItemCount());
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, 0);
        assertEquals(plugins.getString(R.string.plugin_enabled), text(h.itemView, R.id.plugin_list_status));
        assertTrue(text(h.itemView, R.id.plugin_list_version).endsWith("1.6.2"));
    }
}
