/*
 * Tests the dashboard's profile tab under Robolectric. Without a profile it shows choice cards and
 * a guest discussion card whose button asks for a profile; with a seeded profile it shows the menu
 * and a weekly discussion card whose Register button posts a registration. The tests cover
 * one-time registration, a refusal reaching a screen loaded before someone registered, a reply
 * that arrives after the tab was left, and full or closed discussions. Each openProfileTab call
 * yields a separate dashboard, so two can hold different snapshots of the same server state, and
 * backend rows are edited while holding its monitor.
 */
package in.soldato.app;

import static in.soldato.app.ProfileSteps.openProfileTab;
import static in.soldato.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Returns the resource id the shown drawable came from: the image of an ImageView, otherwise
     * the view's background.
     */
    private static int shownDrawable(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void withoutProfileShowsChoiceCardsAndGuestDiscussion() {
        TestSupport.backend();
        TestSupport.signIn();
        DashboardActivity dashboard = openProfileTab(null, R.id.userCard);

        assertEquals("Asha Verma", text(dashboard, R.id.userNameText));
        assertFalse(text(dashboard, R.id.greetingText).isEmpty());
        for (int id : new int[] {R.id.psychologistCard, R.id.titleTv, R.id.guestDiscussionCard}) {
            assertEquals(View.VISIBLE, dashboard.findViewById(id).getVisibility());
        }
        // The profile menu and the weekly card stay hidden while no profile exists.
        assertEquals(View.GONE, dashboard.findViewById(R.id.profileMenuLayout).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.weeklyDiscussionCard).getVisibility());
        assertEquals("Coping with Exam Stress", text(dashboard, R.id.guestTopicTv));
        assertEquals("Registration Open", text(dashboard, R.id.guestStatusTv));
        assertEquals("🎟 20 Seats Remaining", text(dashboard, R.id.guestSeatsTv));

        View guestButton = dashboard.findViewById(R.id.guestDiscussionBtn);
        assertEquals("Create Profile", ((TextView) guestButton).getText().toString());
        // Without a profile the guest button opens a Profile Required dialog instead of
        // registering.
        guestButton.performClick();
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Profile Required",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void registersForWeeklyDiscussionOnceThenIsRefused() {
        Backend backend = TestSupport.backend();
        TestSupport.signIn();
        ProfileSteps.seedProfile(backend);
        // Both dashboards load the same state; the second one is later used as a screen that went
        // stale after the first registered.
        DashboardActivity first = openProfileTab(null, R.id.profileMenuLayout);
        DashboardActivity second = openProfileTab(null, R.id.profileMenuLayout);
        assertEquals(View.GONE, first.findViewById(R.id.guestDiscussionCard).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.weeklyDiscussionCard).getVisibility());
        TextView button = first.findViewById(R.id.registerDiscussionBtn);
        assertEquals("Register", button.getText().toString());
        assertTrue(button.isEnabled());
        // An open discussion shows the green status dot.
        assertEquals(R.drawable.ic_green_dot, shownDrawable(first.findViewById(R.id.memberStatusIcon)));

        button.performClick();
        // On success the button is updated in place: relabelled and disabled without reloading.
        TestSupport.waitUntil(() -> "Registration Successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Already Registered", button.getText().toString());
        assertFalse(button.isEnabled());
        // The stored registration ties user 1 to discussion 1.
        Map<String, String> registration = backend.find("registrations", "user_id", "1");
        assertEquals("1", registration.get("discussion_id"));

        // A screen loaded before the registration is refused by the server.
        TextView stale = second.findViewById(R.id.registerDiscussionBtn);
        // The stale screen still offers Register; the server refuses and the screen takes on the
        // registered state.
        stale.performClick();
        TestSupport.waitUntil(() -> "Already Registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Already Registered", stale.getText().toString());
        assertFalse(stale.isEnabled());
        // Still one row: the refused click stored nothing.
        assertEquals(1, backend.tables.get("registrations").size());

        // Coming back, the button shows the registration.
        DashboardActivity later = openProfileTab(null, R.id.profileMenuLayout);
        TextView loaded = later.findViewById(R.id.registerDiscussionBtn);
        assertEquals("Already Registered", loaded.getText().toString());
        assertFalse(loaded.isEnabled());
        // A fresh load shows the registered state from the start, with its own background and a
        // participant count of one.
        assertEquals(R.drawable.button_registered, shownDrawable(loaded));
        assertEquals("👥 1 People Registered", text(later, R.id.memberParticipantsTv));
    }

    @Test
    public void registrationAnsweredAfterLeavingTheTabIsDropped() throws InterruptedException {
        Backend backend = TestSupport.backend();
        TestSupport.signIn();
        ProfileSteps.seedProfile(backend);
        DashboardActivity dashboard = openProfileTab(null, R.id.profileMenuLayout);
        synchronized (backend) {
            // Holding the monitor keeps the request unanswered until the tab has switched to home
            // and the transaction has run.
            dashboard.findViewById(R.id.registerDiscussionBtn).performClick();
            dashboard.findViewById(R.id.homeTab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestSupport.waitUntil(() -> backend.find("registrations", "user_id", "1") != null);
        Thread.sleep(1000); // the answer's way back
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means the reply that came after leaving the tab was ignored.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullOrClosedDiscussionDisablesRegistration() {
        Backend backend = TestSupport.backend();
        TestSupport.signIn();
        ProfileSteps.seedProfile(backend);
        DashboardActivity open = openProfileTab(null, R.id.profileMenuLayout);
        Map<String, String> discussion = backend.find("discussions", "id", "1");
        synchronized (backend) {
            // Zero seats makes the already loaded screen stale: it still offers Register.
            discussion.put("max_participants", "0");
        }

        // Filled up since the screen loaded: the server's refusal is shown.
        open.findViewById(R.id.registerDiscussionBtn).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Discussion is fully booked", ShadowToast.getTextOfLatestToast());
        // The refusal stores no registration.
        assertNull(backend.find("registrations", "user_id", "1"));

        // A new load reads the full discussion and disables the button with the closed background.
        DashboardActivity full = openProfileTab(null, R.id.profileMenuLayout);
        TextView fullButton = full.findViewById(R.id.registerDiscussionBtn);
        assertEquals("Fully Booked", fullButton.getText().toString());
        assertFalse(fullButton.isEnabled());
        assertEquals(R.drawable.button_closed, shownDrawable(fullButton));
        assertEquals("🔴 Fully Booked", text(full, R.id.memberSeatsTv));

        synchronized (backend) {
            // Seats are restored but the status is set to Closed, so the closed state alone drives
            // the button.
            discussion.put("max_participants", "20");
            discussion.put("discussion_status", "Closed");
        }
        DashboardActivity closed = openProfileTab(null, R.id.profileMenuLayout);
        TextView closedButton = closed.findViewById(R.id.registerDiscussionBtn);
        assertEquals("Registration Closed", closedButton.getText().toString());
        assertFalse(closedButton.isEnabled());
        assertEquals("Registration Closed", text(closed, R.id.memberStatusTv));
        assertEquals(R.drawable.ic_red_dot, shownDrawable(closed.findViewById(R.id.memberStatusIcon)));

        // Without a profile the guest card's button is disabled the same way.
        synchronized (backend) {
            // Clearing profiles sends the tab to the guest layout, which must follow the same
            // closed status.
            backend.tables.get("profiles").clear();
        }
        DashboardActivity guest = openProfileTab(null, R.id.userCard);
        // The guest button settles after loading, so wait for it to turn disabled.
        TestSupport.waitUntil(() -> !guest.findViewById(R.id.guestDiscussionBtn).isEnabled());
        assertEquals("Registration Closed", text(guest, R.id.guestDiscussionBtn));
        assertEquals("Registration Closed", text(guest, R.id.guestStatusTv));
    }
}
