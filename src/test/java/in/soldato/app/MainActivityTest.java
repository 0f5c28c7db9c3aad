/*
 * Exercises MainActivity's login against the test backend: a known account reaches the dashboard
 * and fills the BTCA_APP preferences, while a wrong password or an empty field stores no user and
 * starts nothing.
 */
package in.soldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh backend per test, holding the account that signIn uses below.
        TestSupport.backend();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.emailEt)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEt)).setText(password);
        // The click only queues the request, so callers wait for its outcome.
        activity.findViewById(R.id.loginBtn).performClick();
    }

    private SharedPreferences prefs() {
        // Same preference file and mode that MainActivity writes on success.
        return activity.getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE);
    }

    @Test
    public void seededAccountSignsInAndOpensDashboard() {
        signIn(TestSupport.EMAIL, "asha1234");
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", prefs().getString("user_id", null));
        assertEquals(TestSupport.EMAIL, prefs().getString("email", null));
        assertEquals("Asha Verma", prefs().getString("name", null));
        assertEquals("9876543210", prefs().getString("mobile", null));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsDoNotSignIn() {
        // A wrong password ends in a toast; the checks below confirm nothing was stored and
        // nothing started.
        signIn(TestSupport.EMAIL, "wrong");
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prefs().getString("user_id", null));

        // Empty fields fail locally with a field error, before any request is sent.
        signIn("", "asha1234");
        assertNotNull(((EditText) activity.findViewById(R.id.emailEt)).getError());
        signIn(TestSupport.EMAIL, "");
        assertNotNull(((EditText) activity.findViewById(R.id.passwordEt)).getError());
        // Checked last, so neither empty-field attempt started the dashboard.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
