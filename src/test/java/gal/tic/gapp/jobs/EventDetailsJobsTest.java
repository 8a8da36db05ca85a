package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.LoginTest;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.TicketActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.ServerTest;

/** Event details jobs of issue 8 (show, V1-V6), from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsJobsTest extends ServerTest {

    /** Logs in, (optionally) taps a drawer tab, taps the ticket's row and builds the ticket screen on the intent it started. */
    static TicketActivity ticket(String login, int drawerTab, int ticketId) {
        MainActivityNew main = LoginTest.loginToMain(login, login);
        if (drawerTab != 0) {
            MainScreenJobsTest.tapDrawer(main, drawerTab);
            MainScreenJobsTest.await("#" + ticketId, () -> {
                String ids = main.findViewById(R.id.processing_fab).isShown() ? MainScreenJobsTest.ids(main) : "";
                return ids.contains("#" + ticketId) ? "#" + ticketId : ids;
            });
        }
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = MainScreenJobsTest.row(main, i);
            if (text(row, R.id.ticketid).equals("#" + ticketId)) row.findViewById(R.id.ticket_list_layout).performClick();
        }
        TicketActivity t = Robolectric.buildActivity(TicketActivity.class, MainScreenJobsTest.started(main, TicketActivity.class)).setup().get();
        idleUntil(() -> t.findViewById(R.id.ticket_progress).getVisibility() == View.GONE);
        return t;
    }

    /** Taps the timeline row of the event (type 0 followup, 1 solution, 2 task) and builds the details screen on the intent it started. */
    static ViewEventActivity tap(TicketActivity t, int type, int id) {
        RecyclerView timeline = t.findViewById(R.id.ticket_processing_recyclerview);
        RecyclerView.Adapter a = timeline.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(timeline, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            View frame = h.itemView.findViewById(R.id.ticket_processing_frame);
            if (frame == null) continue;
            frame.performClick();
            Intent next = shadowOf(t).getNextStartedActivity();
            System.out.println("ROW " + i + " -> " + (next == null ? null : next.getComponent().getShortClassName() + " " + next.getExtras()));
            if (next != null && next.getIntExtra("type", -1) == type && next.getIntExtra("id", -1) == id)
                return Robolectric.buildActivity(ViewEventActivity.class, next).setup().get();
        }
        throw new AssertionError("no event " + type + "/" + id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void probe() {
        TicketActivity t = ticket("normal", R.id.drawer_approval_pending, 3);
        ViewEventActivity v = tap(t, 1, 3);
        System.out.println("CHIP accept " + v.findViewById(R.id.chip_accept).getVisibility());
        t = ticket("normal", 0, 1);
        v = tap(t, 0, 1);
        System.out.println("FOLLOW " + text(v, R.id.chip_user) + "|" + text(v, R.id.chip_source) + "|" + text(v, R.id.contenido_fijo) + "|" + text(v, R.id.ticket_number) + "|" + text(v, R.id.entity_name));
    }
}
