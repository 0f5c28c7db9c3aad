/*
 * Drives the four-step psychologist application screen against the Backend whose tables the tests
 * read and change directly. It checks step validation, the clinic fields that follow the
 * experience choice, the upload type and size rules, and the read-only application view with its
 * status colours. Each test starts as the signed-in user from the dashboard's profile tab and
 * follows the started intent into the screen. It then acts through small helpers that click, type,
 * select or pick and idle the main looper, so posted work runs before the asserts. Server answers
 * come on other threads, so those waits go through TestSupport.waitUntil. Gallery files are a test
 * content provider that answers MIME types from a static map, while their bytes are registered
 * with the shadow resolver.
 */
package in.soldato.app;

import static in.soldato.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PsychologistProfileActivityTest {

    /** Plays the gallery: types content://gallery.test/<name>; the bytes are registered with the resolver. */
    public static class Gallery extends ContentProvider {
        /**
         * Keyed by the Uri's last path segment; choose puts the name here before the screen asks
         * for its type. The map is static and never cleared, so a name keeps the type it was last
         * given, even across tests.
         */
        static final Map<String, String> TYPES = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return TYPES.get(uri.getLastPathSegment()); }
        /**
         * Query, insert, delete and update do nothing here: the screen's bytes come from the
         * stream registered with the shadow resolver, not from this provider.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reset to its seed data before each test; tests lock on this object while changing its
     * tables, the same monitor TestSupport.addRow locks.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // The backend is reset, the sign-in is stored in shared preferences and the gallery
        // authority is registered before any screen opens or picks a file.
        backend = TestSupport.backend();
        TestSupport.signIn();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
    }

    @Test
    public void newPsychologistAppliesAndTheDashboardFollowsTheApplication() throws IOException {
        PsychologistProfileActivity a = openAsNewPsychologist();
        assertEquals("Step 1 of 4 • Personal Details", text(a, R.id.stepText));
        fillStep1(a);

        // Items 0 and 2 are ticked and confirmed, and the field shows the chosen labels joined
        // with a comma and a space.
        pick(a, R.id.qualificationEt, 0, 2);
        assertEquals("B.A in Psychology, M.A in Psychology", text(a, R.id.qualificationEt));
        // Experience position 3 is the one saved as the 1-3 years band, as the application row
        // checks below.
        fillStep2(a, 3);

        select(a, R.id.consultationModeSpinner, 1);
        type(a, R.id.clinicNameEt, "Calm Minds Clinic");
        type(a, R.id.clinicAddressEt, "12 Lake Road, Pune");
        // The items are ticked out of position order; the joined text is the exact string later
        // stored in the languages column.
        pick(a, R.id.languagesEt, 1, 0, 2);
        assertEquals("English, Hindi, Marathi", text(a, R.id.languagesEt));
        click(a, R.id.nextBtn3);
        assertEquals("Step 4 of 4 • Verification", text(a, R.id.stepText));

        // Real PNG bytes from the app's drawables; the upload row is then found by this byte count
        // and its stored file compared byte for byte.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_green_dot.png"));
        choose(a, R.id.uploadPhotoBtn, "photo.png", "image/png", png);
        TestSupport.waitUntil(() -> "Profile Photo Uploaded".equals(message()));
        Map<String, String> upload = backend.find("uploads", "size", String.valueOf(png.length));
        // The server's path for the photo starts with uploads/photo_ and is the value the
        // application later stores as profile_photo.
        assertTrue(upload.get("path").startsWith("uploads/photo_"));
        assertTrue(Arrays.equals(png, Files.readAllBytes(Paths.get(upload.get("file")))));

        click(a, R.id.submitBtn);
        TestSupport.waitUntil(() -> "Applied Successfully".equals(message()));
        // OK on the success alert, then idling, lets the screen swap to its success layout before
        // the row and views are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<String, String> app = backend.find("applications", "email", TestSupport.EMAIL);
        assertEquals(upload.get("path"), app.get("profile_photo"));
        assertEquals("B.A in Psychology, M.A in Psychology", app.get("qualification"));
        assertEquals("1-3 years", app.get("experience"));
        assertEquals("Calm Minds Clinic", app.get("clinic_name"));
        assertEquals("English, Hindi, Marathi", app.get("languages"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.successLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.step4Layout).getVisibility());
        // The weekly discussion card fills from a separate answer, so it needs its own wait after
        // the success layout shows.
        TestSupport.waitUntil(() -> a.findViewById(R.id.weeklyDiscussionCard).getVisibility() == View.VISIBLE);
        assertEquals("Coping with Exam Stress", text(a, R.id.memberTopicTv));
        assertEquals("Register", text(a, R.id.registerDiscussionBtn));

        // A new dashboard for the same user: its appointment tab becomes disabled once it has
        // learned of the application, which is the signal to go on.
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.waitUntil(() -> !dash.findViewById(R.id.appointmentLayout).isEnabled());
        click(dash, R.id.profileLayout);
        // Peeking leaves the started intent in place, so follow can read and check it next.
        TestSupport.waitUntil(() -> shadowOf(dash).peekNextStartedActivity() != null);
        Activity again = ProfileSteps.follow(dash, PsychologistProfileActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.successLayout).getVisibility());
        // A second visit opens straight into the success layout, with the step 1 form hidden.
        assertEquals(View.GONE, again.findViewById(R.id.step1Layout).getVisibility());
    }

    @Test
    public void eachStepRefusesItsMissingFields() {
        PsychologistProfileActivity a = openAsNewPsychologist();
        // With every field empty the date of birth is checked first; field errors and alert
        // refusals then come in the screen's fixed order, so each fix exposes the next.
        click(a, R.id.nextBtn1);
        assertEquals("Required", error(a, R.id.dobEt));
        pickDob(a);
        assertEquals("Please select gender", refusal(a, R.id.nextBtn1));
        select(a, R.id.genderSpinner, 2);
        click(a, R.id.nextBtn1);
        assertEquals("Required", error(a, R.id.addressEt));
        type(a, R.id.addressEt, "4 Hill Street, Nashik");
        assertEquals("Please select state", refusal(a, R.id.nextBtn1));
        select(a, R.id.stateSpinner, 14);
        click(a, R.id.nextBtn1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.step2Layout).getVisibility());

        assertEquals("Please select qualification", refusal(a, R.id.nextBtn2));
        pick(a, R.id.qualificationEt, 5);
        assertEquals("Please select specialization", refusal(a, R.id.nextBtn2));
        click(a, R.id.specializationEt);
        // Specialization is a single choice: clicking the item alone sets the field, with no OK
        // press, unlike pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("School and College Teachers Training (SCTT)", text(a, R.id.specializationEt));
        assertEquals("Please select experience", refusal(a, R.id.nextBtn2));
        select(a, R.id.experienceSpinner, 2);
        click(a, R.id.nextBtn2);
        assertEquals("Required", error(a, R.id.bioEt));
        type(a, R.id.bioEt, "Counselling psychologist.");
        click(a, R.id.nextBtn2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.step3Layout).getVisibility());

        assertEquals("Please select consultation mode", refusal(a, R.id.nextBtn3));
        select(a, R.id.consultationModeSpinner, 3);
        click(a, R.id.nextBtn3);
        assertEquals("Required", error(a, R.id.clinicNameEt));
        type(a, R.id.clinicNameEt, "Calm Minds Clinic");
        click(a, R.id.nextBtn3);
        assertEquals("Required", error(a, R.id.clinicAddressEt));
        type(a, R.id.clinicAddressEt, "12 Lake Road, Pune");
        assertEquals("Please select languages", refusal(a, R.id.nextBtn3));
        // The last refusal keeps step 3 on screen; no step advances while one of its checks fails.
        assertEquals(View.VISIBLE, a.findViewById(R.id.step3Layout).getVisibility());
    }

    @Test
    public void fresherLeavesTheClinicFieldsDisabledAndUnchecked() {
        PsychologistProfileActivity a = openAsNewPsychologist();
        // The clinic name field is already disabled when the screen opens.
        assertFalse(a.findViewById(R.id.clinicNameEt).isEnabled());
        fillStep1(a);
        pick(a, R.id.qualificationEt, 0);
        fillStep2(a, 1);
        assertEquals("Fresher", ((Spinner) a.findViewById(R.id.experienceSpinner)).getSelectedItem());
        assertFalse(a.findViewById(R.id.clinicNameEt).isEnabled());
        assertFalse(a.findViewById(R.id.clinicAddressEt).isEnabled());
        select(a, R.id.consultationModeSpinner, 1);
        pick(a, R.id.languagesEt, 3);
        click(a, R.id.nextBtn3);
        // No Required error on the disabled clinic name, and the step still advances to step 4.
        assertNull(error(a, R.id.clinicNameEt));
        assertEquals(View.VISIBLE, a.findViewById(R.id.step4Layout).getVisibility());

        // Two back presses go from step 4 to step 2, where choosing experience position 4 enables
        // both clinic fields again.
        click(a, R.id.backArrow);
        click(a, R.id.backArrow);
        select(a, R.id.experienceSpinner, 4);
        assertTrue(a.findViewById(R.id.clinicNameEt).isEnabled());
        assertTrue(a.findViewById(R.id.clinicAddressEt).isEnabled());
    }

    @Test
    public void uploadsRefuseAWrongTypeOrAnOversizedFile() {
        PsychologistProfileActivity a = openAsNewPsychologist();
        // One byte above 1024 * 1024, that is 1,048,577 bytes, the smallest size over the 1 MB
        // named in the refusal.
        byte[] big = new byte[1024 * 1024 + 1];
        choose(a, R.id.uploadPhotoBtn, "photo.gif", "image/gif", new byte[100]);
        assertEquals("Only JPG, JPEG and PNG allowed", message());
        choose(a, R.id.uploadPhotoBtn, "big.png", "image/png", big);
        assertEquals("Image size must be less than 1 MB", message());
        choose(a, R.id.uploadDegreeBtn, "degree.jpg", "image/jpeg", big);
        assertEquals("Degree size must be less than 1 MB", message());
        // A refusal does not leave the progress dialog showing.
        assertFalse(a.progressDialog.isShowing());
        choose(a, R.id.uploadGovtIdBtn, "id.pdf", "application/pdf", new byte[100]);
        assertEquals("Only JPG, JPEG and PNG allowed", message());
        assertFalse(a.progressDialog.isShowing());
        choose(a, R.id.uploadResumeBtn, "resume.png", "image/png", new byte[100]);
        assertEquals("Only PDF and DOCX allowed", message());
        // Resumes take twice the image limit: 2 * 1024 * 1024 + 1 bytes is refused, and only PDF
        // or DOCX types pass.
        choose(a, R.id.uploadResumeBtn, "resume.pdf", "application/pdf", new byte[2 * 1024 * 1024 + 1]);
        assertEquals("Resume size must be less than 2 MB", message());
        assertFalse(a.progressDialog.isShowing());
        // None of the refused files reached the server.
        assertTrue(backend.tables.get("uploads").isEmpty());

        // a file that cannot be read, or an upload that the server fails, is told and not kept
        choose(a, R.id.uploadDegreeBtn, "degree.png", "image/png", () -> new InputStream() {
            @Override public int read() throws IOException { throw new IOException("unreadable"); }
        });
        // The read failure is reported within the idle after the pick, without a waitUntil, and
        // again leaves no progress dialog.
        assertEquals("Degree Upload Failed", message());
        assertFalse(a.progressDialog.isShowing());
        // With the uploads table gone under the backend lock, the server fails the next upload;
        // the failure arrives later, hence the wait, and uploadedImagePath stays empty.
        synchronized (backend) {
            backend.tables.remove("uploads");
        }
        choose(a, R.id.uploadPhotoBtn, "photo.png", "image/png", new byte[100]);
        TestSupport.waitUntil(() -> "Upload Failed".equals(message()));
        assertEquals("", a.uploadedImagePath);
        assertFalse(a.progressDialog.isShowing());
    }

    @Test
    public void applicationViewShowsTheServersValuesAndStatus() {
        Map<String, String> app = new HashMap<>();
        app.put("email", TestSupport.EMAIL);
        app.put("full_name", "Asha Verma");
        app.put("mobile", "9876543210");
        app.put("qualification", "PhD in Psychology");
        app.put("languages", "Hindi, English");
        app.put("verification_status", "pending");
        // Added directly so the user already has a pending application; this same map is changed
        // later to alter what the server returns.
        synchronized (backend) {
            backend.tables.get("applications").add(app);
        }
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        click(dash, R.id.profileLayout);
        TestSupport.waitUntil(() -> shadowOf(dash).peekNextStartedActivity() != null);
        Activity profile = ProfileSteps.follow(dash, PsychologistProfileActivity.class);
        TestSupport.waitUntil(() -> profile.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE);
        click(profile, R.id.viewApplicationBtn);
        // The view button's intent is kept and reused to build three more instances of the view
        // screen.
        Intent view = shadowOf(profile).getNextStartedActivity();

        Activity v = Robolectric.buildActivity(PsychologistApplicationViewActivity.class, view).setup().get();
        TestSupport.waitUntil(() -> "PhD in Psychology".equals(text(v, R.id.qualificationTv)));
        assertEquals("Hindi, English", text(v, R.id.languagesTv));
        assertEquals("9876543210", text(v, R.id.mobileTv));
        assertStatus(v, "Pending Verification", android.R.color.holo_orange_dark);

        // While this lock is held the server cannot answer, so the instance built inside shows
        // only the values kept from the first load.
        synchronized (backend) {
            app.put("verification_status", "approved");
            app.put("qualification", "MPhil in Psychology");
            // the server does not answer while the lock is held: the cached values show first
            Activity cached = Robolectric.buildActivity(PsychologistApplicationViewActivity.class, view).setup().get();
            assertEquals("PhD in Psychology", text(cached, R.id.qualificationTv));
            assertStatus(cached, "Pending Verification", android.R.color.holo_orange_dark);
        }
        // Once the lock is released, a new instance gets the server's answer, replacing the kept
        // values with the approved status and new qualification.
        Activity approved = Robolectric.buildActivity(PsychologistApplicationViewActivity.class, view).setup().get();
        TestSupport.waitUntil(() -> "Approved".equals(text(approved, R.id.statusTv)));
        assertStatus(approved, "Approved", android.R.color.holo_green_dark);
        assertEquals("MPhil in Psychology", text(approved, R.id.qualificationTv));

        synchronized (backend) {
            app.put("verification_status", "rejected");
        }
        Activity rejected = Robolectric.buildActivity(PsychologistApplicationViewActivity.class, view).setup().get();
        TestSupport.waitUntil(() -> "Rejected".equals(text(rejected, R.id.statusTv)));
        // Pending shows orange, approved green and rejected red, each compared as a resolved
        // colour by assertStatus.
        assertStatus(rejected, "Rejected", android.R.color.holo_red_dark);
    }

    // ---- steps through the screen ----

    /** A user with no application: the dashboard's profile tab, then the psychologist card. */
    private PsychologistProfileActivity openAsNewPsychologist() {
        DashboardActivity dash = ProfileSteps.openProfileTab(null, R.id.psychologistCard);
        click(dash, R.id.psychologistCard);
        PsychologistProfileActivity a = ProfileSteps.follow(dash, PsychologistProfileActivity.class);
        // Step 1 becoming visible is the signal that the screen's start-up load is done; the
        // checks after it confirm the form shows, not the success layout.
        TestSupport.waitUntil(() -> a.findViewById(R.id.step1Layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepText).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.successLayout).getVisibility());
        assertFalse(a.progressDialog.isShowing());
        return a;
    }

    /**
     * Fills step 1 with valid values, in the order step 1 checks them, and leaves the screen on
     * step 2.
     */
    private void fillStep1(Activity a) {
        pickDob(a);
        select(a, R.id.genderSpinner, 2);
        type(a, R.id.addressEt, "4 Hill Street, Nashik");
        select(a, R.id.stateSpinner, 14);
        click(a, R.id.nextBtn1);
        assertEquals("Step 2 of 4 • Professional Details", text(a, R.id.stepText));
    }

    /**
     * Ticks the first specialization and sets experience by position (1 is Fresher, 3 is the 1-3
     * years band), then moves to step 3.
     */
    private void fillStep2(Activity a, int experience) {
        click(a, R.id.specializationEt);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        select(a, R.id.experienceSpinner, experience);
        type(a, R.id.bioEt, "Counselling psychologist.");
        click(a, R.id.nextBtn2);
        assertEquals("Step 3 of 4 • Work Information", text(a, R.id.stepText));
    }

    private void pickDob(Activity a) {
        // DatePickerDialog months start at 0, so 4 is May and the field reads 12 May 1990.
        ProfileSteps.pickDate(a.findViewById(R.id.dobEt), 1990, 4, 12);
        assertEquals("12 May 1990", text(a, R.id.dobEt));
    }

    /** Opens a multi-choice picker, ticks the items in order and presses OK. */
    private void pick(Activity a, int field, int... items) {
        // The field click must open the dialog at once, since the dialog is taken as the latest
        // one created; idling after OK runs whatever the press posts.
        click(a, field);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            shadowOf(dialog).clickOnItem(item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps an upload button and answers the picker with a gallery file. */
    private void choose(Activity a, int button, String name, String type, byte[] bytes) {
        // Each call hands out a new stream over the same bytes.
        choose(a, button, name, type, () -> new ByteArrayInputStream(bytes));
    }

    private void choose(Activity a, int button, String name, String type, Supplier<InputStream> stream) {
        Uri uri = Uri.parse("content://gallery.test/" + name);
        Gallery.TYPES.put(name, type);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, stream);
        click(a, button);
        // receiveResult looks up the request of the intent it is given, so it must be the pick
        // intent the button just started; the result carries RESULT_OK and the gallery Uri.
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Taps a button and returns the refusal it shows, closing it. */
    private String refusal(Activity a, int button) {
        // Fails unless the latest alert is showing, so a closed alert from an earlier step is not
        // taken for this refusal; dismissing it keeps the next check clean.
        click(a, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = message();
        dialog.dismiss();
        return text;
    }

    /**
     * Compares the resolved colour of the framework resource with the text view's current colour,
     * not a colour id.
     */
    private static void assertStatus(Activity a, String text, int color) {
        TextView status = a.findViewById(R.id.statusTv);
        assertEquals(text, status.getText().toString());
        assertEquals(a.getResources().getColor(color), status.getCurrentTextColor());
    }

    /**
     * Null before any alert exists; otherwise the message of the alert created last, so callers
     * read it right after the action that should raise it.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Sets the position directly; idling delivers the selection callback, which is when the screen
     * enables or disables the clinic fields.
     */
    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        idle();
    }

    private static void type(Activity a, int field, String value) {
        ((EditText) a.findViewById(field)).setText(value);
    }

    /**
     * Idling after each click runs the dialogs and step changes the screen posts, so asserts see
     * their result.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Null when the field shows no error, as the fresher test expects for the disabled clinic
     * name.
     */
    private static String error(Activity a, int id) {
        CharSequence error = ((EditText) a.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Runs only tasks already queued on the main looper; replies from network threads need
     * TestSupport.waitUntil instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
