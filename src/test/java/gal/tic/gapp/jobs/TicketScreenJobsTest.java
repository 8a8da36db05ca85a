package gal.tic.gapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.LoginTest;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.MainActivityNew;
import gal.tic.gapp.vista.TicketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.ServerTest;

/** Ticket screen jobs of issue 6 (T1-T6, F1-F4, P1-P6, items and history tabs), from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TicketScreenJobsTest extends ServerTest {

    /** Logs in, taps the main list's row of this ticket and builds the ticket screen on the intent it started. */
    static TicketActivity open(String login, int ticketId) {
        MainActivityNew main = LoginTest.loginToMain(login, login);
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(h, i);
            if (text(h.itemView, R.id.ticketid).equals("#" + ticketId)) {
                h.itemView.findViewById(R.id.ticket_list_layout).performClick();
                break;
            }
        }
        Intent next = MainScreenJobsTest.started(main, TicketActivity.class);
        TicketActivity t = Robolectric.buildActivity(TicketActivity.class, next).setup().get();
        awaitLoaded(t);
        return t;
    }

    static void awaitLoaded(TicketActivity t) {
        idleUntil(() -> t.findViewById(R.id.ticket_progress).getVisibility() == View.GONE);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void t1_loadsTheTicketOnTheProcessingTab() {
        TicketActivity t = open("normal", 1);
        assertEquals("Ticket #1", t.titleText.getText().toString());
        assertEquals("Printer does not print", t.subtitleText.getText().toString());
        RecyclerView timeline = t.findViewById(R.id.ticket_processing_recyclerview);
        assertNotNull(timeline);
        assertEquals(5, timeline.getAdapter().getItemCount());
    }
}
