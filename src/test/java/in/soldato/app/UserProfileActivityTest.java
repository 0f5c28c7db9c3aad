/*
 * Walks the signed-in user through the three-step personal profile form, from the dashboard's
 * profile tab to the saved row in the profiles table and back to the dashboard's profile menu. The
 * name is first changed on the server, so the form's values from the sign-in can be told apart
 * from the server's later answer. Each step must then refuse empty fields and missing choices in a
 * fixed order before it moves on. A second save is refused and leaves one profile row.
 */
package in.soldato.app;

import static in.soldato.app.ProfileSteps.latestAlert;
import static in.soldato.app.ProfileSteps.latestAlertMessage;
import static in.soldato.app.ProfileSteps.latestAlertTitle;
import static in.soldato.app.ProfileSteps.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Test
    public void createsProfileStepByStepThenSavingAgainIsRefusedAndTabShowsMenu() {
        Backend backend = TestSupport.backend();
        TestSupport.signIn();
        synchronized (backend) {
            // Under the backend lock the server's name now differs from the name stored at
            // sign-in, so the name field changing later shows that the server answered.
            backend.find("users", "user_id", "1").put("name", "Asha Rani Verma");
        }
        DashboardActivity dashboard = ProfileSteps.openProfileTab(null, R.id.userCard);
        dashboard.findViewById(R.id.userCard).performClick();
        UserProfileActivity form = ProfileSteps.follow(dashboard, UserProfileActivity.class);
        EditText name = form.findViewById(R.id.nameEt);
        EditText dob = form.findViewById(R.id.dobEt);
        EditText city = form.findViewById(R.id.cityEt);
        View next1 = form.findViewById(R.id.nextBtn1);
        View next2 = form.findViewById(R.id.nextBtn2);
        View submit = form.findViewById(R.id.submitBtn);
        View step1 = form.findViewById(R.id.step1Layout);
        View step2 = form.findViewById(R.id.step2Layout);
        View step3 = form.findViewById(R.id.step3Layout);
        TextView stepText = form.findViewById(R.id.stepText);

        // The sign-in's cached name and mobile fill the form at once, with no loading dialog.
        assertEquals("9876543210", ((EditText) form.findViewById(R.id.mobileEt)).getText().toString());
        // Every dialog shown so far is scanned, not only the latest, so a loading dialog that came
        // and went also fails the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog
                    && "Loading Details...".equals(String.valueOf(shadowOf((ProgressDialog) shown).getMessage())));
        }
        TestSupport.waitUntil(() -> "Asha Rani Verma".equals(name.getText().toString())); // the server's answer
        assertEquals(TestSupport.EMAIL, ((EditText) form.findViewById(R.id.emailEt)).getText().toString());

        // Step 1 refuses each empty field and unselected choice, in order.
        assertEquals(View.VISIBLE, step1.getVisibility());
        assertEquals(View.GONE, step2.getVisibility());
        name.setText("");
        next1.performClick();
        // String.valueOf turns a missing error into the text null, so the assert also fails when
        // no error was set.
        assertEquals("Required", String.valueOf(name.getError()));
        name.setText("Asha Verma");
        next1.performClick();
        assertEquals("Required", String.valueOf(dob.getError()));
        // Month 5 is June, since DatePickerDialog months start at 0; picking the date also fills
        // the age field.
        ProfileSteps.pickDate(dob, 1995, 5, 15);
        assertEquals("15 June 1995", dob.getText().toString());
        assertTrue(((EditText) form.findViewById(R.id.ageEt)).getText().length() > 0);
        next1.performClick();
        assertEquals("Please select gender", latestAlertMessage());
        // Choices are picked by their label, and select fails if the spinner does not offer that
        // label.
        select(form.findViewById(R.id.genderSpinner), "Female");
        next1.performClick();
        assertEquals("Please select marital status", latestAlertMessage());
        select(form.findViewById(R.id.maritalSpinner), "Unmarried");
        next1.performClick();
        assertEquals("Required", String.valueOf(city.getError()));
        city.setText("Pune");
        next1.performClick();
        assertEquals("Please select state", latestAlertMessage());
        select(form.findViewById(R.id.stateSpinner), "Maharashtra");
        next1.performClick();
        assertEquals(View.GONE, step1.getVisibility());
        assertEquals(View.VISIBLE, step2.getVisibility());
        assertEquals("Step 2 of 3 • Lifestyle Details", stepText.getText().toString());

        // The back arrow returns to step 1 with its values kept.
        form.findViewById(R.id.backArrow).performClick();
        assertEquals(View.VISIBLE, step1.getVisibility());
        assertEquals("Step 1 of 3 • Basic Details", stepText.getText().toString());
        // Pressing next with the kept values goes straight back to step 2, showing that nothing
        // was cleared.
        next1.performClick();

        // Step 2: each choice is required.
        String[][] step2Choices = {
            {"Please select living arrangement", "With Family"},
            {"Please select support system", "Friends"},
            {"Please select category", "Adult"},
            {"Please select family type", "Nuclear"}};
        int[] spinners = {R.id.livingSpinner, R.id.supportSpinner, R.id.categorySpinner, R.id.familyTypeSpinner};
        // Each pass presses next with the choice still missing, checks the refusal that names it,
        // then fills it, so the loop follows the screen's checking order.
        for (int i = 0; i < spinners.length; i++) {
            next2.performClick();
            assertEquals(step2Choices[i][0], latestAlertMessage());
            select((Spinner) form.findViewById(spinners[i]), step2Choices[i][1]);
        }
        next2.performClick();
        assertEquals(View.VISIBLE, step3.getVisibility());

        // Step 3: the confidentiality check, then the save.
        submit.performClick();
        assertEquals("Please accept confidentiality policy.", latestAlertMessage());
        ((CheckBox) form.findViewById(R.id.confidentialityCheck)).setChecked(true);
        submit.performClick();
        TestSupport.waitUntil(() -> "Success".equals(latestAlertTitle()));
        AlertDialog success = latestAlert();
        // The saved row holds the typed and picked values, with the date in the same text the
        // field shows.
        Map<String, String> saved = backend.find("profiles", "user_id", "1");
        assertEquals("Asha Verma", saved.get("full_name"));
        assertEquals("9876543210", saved.get("mobile"));
        assertEquals("15 June 1995", saved.get("dob"));
        assertEquals("Maharashtra", saved.get("state"));
        assertEquals("Nuclear", saved.get("family_type"));

        // The same form submitted again gets a Profile Exists answer from the server, and the row
        // count stays at one.
        submit.performClick();
        TestSupport.waitUntil(() -> "Profile Exists".equals(latestAlertTitle()));
        assertEquals(1, backend.tables.get("profiles").size());

        // OK on the earlier success alert finishes the form and starts the dashboard; that intent
        // opens a dashboard whose profile tab now shows the menu instead of the user card.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        DashboardActivity again = ProfileSteps.openProfileTab(
                shadowOf(form).getNextStartedActivity(), R.id.profileMenuLayout);
        assertEquals(View.GONE, again.findViewById(R.id.userCard).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.weeklyDiscussionCard).getVisibility());
    }
}
