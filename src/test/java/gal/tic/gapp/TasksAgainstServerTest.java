package gal.tic.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.callback.ApiCallback;
import app.config2.GappSettings;
import app.cyravia.tasks.PluginListTask;
import app.cyravia.tasks.SessionLoginTask;
import app.gapp.DataCache;
import app.gapp.TaskLauncher;
import app.gapp.TicketSearchUrls;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.FilterStatus;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Ticket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ServerTest;

/** The server calls, through TaskLauncher and the tasks as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class TasksAgainstServerTest extends ServerTest {

    /** Records each reply by its request code. */
    static class Replies implements ApiCallback {
        final Map<Integer, Object[]> got = new HashMap<>();

        @Override
        public void onResult(int code, boolean success, GlpiApiError error, Object data) {
            got.put(code, new Object[]{success, error, data});
        }

        Object[] await(int code) {
            idleUntil(() -> got.containsKey(code));
            return got.get(code);
        }

        boolean ok(int code) {
            Object[] r = await(code);
            assertTrue(code + ": " + r[1], (Boolean) r[0]);
            return true;
        }
    }

    final Replies replies = new Replies();
    final ConfigGapp config = new ConfigGapp();

    GlpiUser login(String login, String password) {
        Context context = context();
        GappSettings.loadConfig(context, config);
        TaskLauncher.startLookupByPair(login, password, replies, 1, config);
        replies.ok(1);
        GlpiUser user = new GlpiUser();
        user.setLogin((String) replies.got.get(1)[2]);
        TaskLauncher.startFetchSolutions(replies, 2, user, config);
        replies.ok(2);
        return user;
    }

    @Test
    public void loginChainFillsUserAndConfig() {
        GlpiUser user = login("tech", "tech");
        assertEquals("tech", user.getPhone());
        assertEquals(3, user.getGroupId());
        assertEquals("central", user.getProfileName());
        assertTrue(user.getProfileId() > 0);
        TaskLauncher.startFetchTickets(replies, 3, user, config);
        replies.ok(3);
        assertTrue(config.getAppToken(), config.getAppToken().contains("."));
        new SessionLoginTask(replies, 4, user, config).execute();
        replies.ok(4);
        String token = replies.got.get(4)[1].toString();
        assertEquals("tech-remote-token", token);
        new PluginListTask(replies, 5, user, config).execute();
        replies.ok(5);
        assertTrue(GappSettings.isPluginEnabled(config));
        TaskLauncher.startFetchItems(replies, 6, user, config);
        replies.ok(6);
        assertTrue((String) replies.got.get(6)[2], ((String) replies.got.get(6)[2]).contains("central"));
        TaskLauncher.startFetchValidations(replies, 7, user, config);
        replies.ok(7);
        assertTrue(((String) replies.got.get(7)[2]).startsWith("["));

        // The remote-access token logs in again without the password.
        TaskLauncher.startLookupByName(token, replies, 8, config);
        replies.ok(8);
    }

    @Test
    public void refusedLoginAndExpiredSessionReachTheCallback() {
        GappSettings.loadConfig(context(), config);
        TaskLauncher.startLookupByPair("normal", "bad", replies, 9, config);
        Object[] refused = replies.await(9);
        assertFalse((Boolean) refused[0]);
        assertTrue(((GlpiApiError) refused[1]).getHeaderOrDefault("").startsWith("ERROR_GLPI_LOGIN"));

        GlpiUser user = login("normal", "normal");
        server.expireSessions();
        TaskLauncher.startFetchTickets(replies, 3, user, config);
        Object[] expired = replies.await(3);
        assertFalse((Boolean) expired[0]);
        assertEquals("ERROR_SESSION_TOKEN_INVALID", ((GlpiApiError) expired[1]).getHeaderOrDefault(""));
    }

    @Test
    public void ticketSearchReturnsOnlyMatchingTickets() {
        GlpiUser user = login("normal", "normal");
        TaskLauncher.startFetchTickets(replies, 3, user, config);
        replies.ok(3);
        // Only new tickets (status 1) of which the user is the requester.
        FilterStatus filter = new FilterStatus(1);
        filter.setShowExpired(false);
        filter.setShowPending(false);
        filter.setShowClosed(false);
        filter.setShowHidden(false);
        filter.setShowOpen(false);
        TicketSearchUrls.applyFilter(filter);
        TaskLauncher.startFetchByQuery(TicketSearchUrls.buildTicketUrl(user), replies, 4, user, config);
        replies.ok(4);
        List<Integer> ids = new ArrayList<>();
        for (Ticket t : GLPIClass.Companion.getTickets()) ids.add(t.getTicketId());
        assertEquals(List.of(2), ids);
    }

    @Test
    public void followupWrittenIsReadBack() {
        GlpiUser user = login("normal", "normal");
        TaskLauncher.startFetchTickets(replies, 3, user, config);
        replies.ok(3);
        TaskLauncher.startToggleState(false, "Still broken after restart", replies, 1, 4, user, config);
        replies.ok(4);
        DataCache.resetEventsAndDocuments();
        TaskLauncher.startFetchReminders(1, replies, 5, user, config);
        replies.ok(5);
        boolean found = false;
        for (Event e : DataCache.getEvents()) found |= e.getContent().toString().contains("Still broken after restart");
        assertTrue(found);
    }
}
