/*
 * Drives LoginActivity through Robolectric against the server ServerTest provides. typeAndTap
 * fills the form and taps login, and loginToMain follows the started intent into MainActivityNew
 * for other tests. The two cases check that a typed login drops an expired session's state and
 * that a refused login shows the server's text in the form.
 */
package gal.tic.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.selfservice.R;
import gal.tic.gapp.vista.LoginActivity;
import gal.tic.gapp.vista.MainActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    static LoginActivity typeAndTap(String login, String password) {
        return typeAndTap(new Intent(context(), LoginActivity.class), login, password);
    }

    static LoginActivity typeAndTap(Intent start, String login, String password) {
        // setup runs the lifecycle through resume, so onCreate's automatic login would already
        // start if the preferences held one.
        LoginActivity login0 = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login0.findViewById(R.id.login_user)).setText(login);
        ((EditText) login0.findViewById(R.id.login_password)).setText(password);
        login0.findViewById(R.id.login_button).performClick();
        return login0;
    }

    /** Logs in as a person would and opens the main screen on the intent the launcher started. */
    public static MainActivityNew loginToMain(String login, String password) {
        LoginActivity activity = typeAndTap(login, password);
        // Polls until the launcher has started the next activity, since the chain of tasks
        // finishes asynchronously.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the intent off the queue; the peek above left it there.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
        // Built from that intent, the main screen gets every extra openMain put in.
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.vista_reciclada);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // An explicit measure and layout at 1080 by 4000 pixels make the list bind rows, so
        // callers can find the row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return main;
    }

    /** Another user's session expired on ticket 6: a login typed on the form starts plain. */
    @Test
    public void expiredSessionStateIsNotAppliedToALoginTypedOnTheForm() {
        // The state names ticket 6; with the state unapplied, no ticket extra reaches the main
        // screen.
        Intent expired = new Intent(context(), LoginActivity.class).putExtra("token_state", new TokenState(3, 1, true, 6, 3));
        LoginActivity activity = typeAndTap(expired, "maria", "maria");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("TICKET"));
        // No toast means no warnings, so no optional step failed.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refusedLoginShowsServerMessageInForm() {
        // A failed login reply is not an optional step, so the form shows the server's error and
        // no activity starts.
        LoginActivity activity = typeAndTap("normal", "wrong");
        TextView error = activity.findViewById(R.id.login_error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString(), error.getText().toString().contains("Incorrect username or password"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
