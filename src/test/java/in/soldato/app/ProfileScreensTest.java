/*
 * Tests the profile screens reached from the dashboard's profile menu and from
 * ProfileMenuActivity. Menu cards start PastAppointmentsActivity, ViewProfileActivity and
 * EditProfileActivity; the view screen shows the server's profile fields, and the edit screen
 * checks the mobile number and a minimum age of 13 before updating both the server and the cached
 * mobile. ProfileSteps.follow builds the screen the dashboard just started, and the seeded profile
 * row is read or changed in place, under the backend's monitor while the app may be using it.
 */
package in.soldato.app;

import static in.soldato.app.ProfileSteps.follow;
import static in.soldato.app.ProfileSteps.latestAlertTitle;
import static in.soldato.app.ProfileSteps.openProfileTab;
import static in.soldato.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Test
    public void tabMenuOpensPastAppointmentsAndViewShowsServersProfile() {
        Backend backend = TestSupport.backend();
        TestSupport.signIn();
        ProfileSteps.seedProfile(backend);
        DashboardActivity dashboard = openProfileTab(null, R.id.profileMenuLayout);
        dashboard.findViewById(R.id.pastAppointmentsCard).performClick();
        // Only the started intent is checked; the past-appointments screen is not built here.
        assertEquals(PastAppointmentsActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        dashboard.findViewById(R.id.viewProfileCard).performClick();
        ViewProfileActivity view = follow(dashboard, ViewProfileActivity.class);
        TestSupport.waitUntil(() -> !text(view, R.id.dobTv).isEmpty()); // the sign-in caches no dob
        // Ids and expected values are paired by index, twelve of each, covering contact, personal
        // and family fields.
        int[] ids = {R.id.emailTv, R.id.mobileTv, R.id.dobTv, R.id.ageTv, R.id.genderTv, R.id.maritalTv,
            R.id.cityTv, R.id.stateTv, R.id.livingTv, R.id.supportTv, R.id.categoryTv, R.id.familyTv};
        String[] values = {TestSupport.EMAIL, "9876543210", "15 June 1995", "30", "Female", "Unmarried",
            "Pune", "Maharashtra", "With Family", "Friends", "Adult", "Nuclear"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], text(view, ids[i]));
        }
    }

    @Test
    public void editRefusesBadMobileAndUnderThirteenThenUpdatesServer() {
        Backend backend = TestSupport.backend();
        TestSupport.signIn();
        Map<String, String> profile = ProfileSteps.seedProfile(backend);
        synchronized (backend) {
            // A birth date making the user 12 sets up the age refusal below.
            profile.put("dob", "01 January 2020");
            profile.put("age", "12");
        }
        DashboardActivity dashboard = openProfileTab(null, R.id.profileMenuLayout);
        dashboard.findViewById(R.id.editProfileCard).performClick();
        EditProfileActivity edit = follow(dashboard, EditProfileActivity.class);
        EditText mobile = edit.findViewById(R.id.mobileEt);
        EditText dob = edit.findViewById(R.id.dobEt);
        EditText city = edit.findViewById(R.id.cityEt);
        // Fields fill after the profile fetch, so wait on the city before checking the rest.
        TestSupport.waitUntil(() -> "Pune".equals(city.getText().toString()));
        assertEquals("Asha Verma", ((EditText) edit.findViewById(R.id.nameEt)).getText().toString());
        assertEquals("Female", ((Spinner) edit.findViewById(R.id.genderSpinner)).getSelectedItem());
        assertEquals("Maharashtra", ((Spinner) edit.findViewById(R.id.stateSpinner)).getSelectedItem());

        // A five-digit mobile fails first, so the age check is not reached on this click.
        mobile.setText("98765");
        edit.findViewById(R.id.updateBtn).performClick();
        assertEquals("Enter valid 10 digit mobile number", String.valueOf(mobile.getError()));
        // With a valid mobile, the under-13 birth date is refused next.
        mobile.setText("9123456780");
        edit.findViewById(R.id.updateBtn).performClick();
        assertEquals("Minimum age should be 13", String.valueOf(dob.getError()));
        // After idling, the server still holds the old mobile: refused edits send nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9876543210", profile.get("mobile"));

        // pickDate takes a zero-based month, as DatePicker does, so 5 is the sixth month, matching
        // the stored string asserted below.
        ProfileSteps.pickDate(dob, 1995, 5, 15);
        city.setText("Nagpur");
        ProfileSteps.select(edit.findViewById(R.id.stateSpinner), "Kerala");
        edit.findViewById(R.id.updateBtn).performClick();
        // The Success alert appears only after the server accepts the update.
        TestSupport.waitUntil(() -> "Success".equals(latestAlertTitle()));
        synchronized (backend) {
            assertEquals("9123456780", profile.get("mobile"));
            assertEquals("15 June 1995", profile.get("dob"));
            // Age is recomputed from the new birth date, so it no longer equals the stored 12; its
            // exact value depends on today's date.
            assertNotEquals("12", profile.get("age"));
            assertEquals("Nagpur", profile.get("city"));
            assertEquals("Kerala", profile.get("state"));
            // Fields left untouched, such as the name, are sent back unchanged.
            assertEquals("Asha Verma", profile.get("full_name"));
        }
        // The edit screen also refreshes the cached mobile in BTCA_APP.
        assertEquals("9123456780", edit.getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE)
                .getString("mobile", null));
        // Confirming the alert finishes the edit screen.
        ProfileSteps.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void profileMenuScreenOpensPastAppointmentsViewAndEdit() {
        // Built on its own, without a backend or sign-in, since only the started intents are
        // checked.
        ProfileMenuActivity menu = Robolectric.buildActivity(ProfileMenuActivity.class).setup().get();
        int[] cards = {R.id.pastAppointmentsCard, R.id.viewProfileCard, R.id.editProfileCard};
        Class<?>[] screens = {PastAppointmentsActivity.class, ViewProfileActivity.class, EditProfileActivity.class};
        // Cards and expected screens are paired by index; each click's intent is taken before the
        // next click.
        for (int i = 0; i < cards.length; i++) {
            menu.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
