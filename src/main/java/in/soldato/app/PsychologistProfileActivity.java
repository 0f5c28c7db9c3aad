/*
 * Runs a psychologist's application screen: a four-step form whose values and uploaded documents
 * are posted to the portal, a success view shown once the server reports an application, and a
 * weekly discussion card with registration. The SharedPreferences file "BTCA_APP" caches name,
 * email, mobile and an applied flag, so the screen can draw before any reply arrives; fields hold
 * the ticked lists, picked URIs and each upload's reply. onCreate binds views, paints from the
 * cache, wires listeners, then starts the network loads. Each document goes picker, type and size
 * checks, cache copy, multipart OkHttp upload, and the reply text is sent later with the Volley
 * form submit.
 */
package in.soldato.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Which layout is visible is the screen's only record of the current step. The back arrow and
 * applyStep1Layout decide what to do next by reading those visibilities, so a new step has to be
 * added to their checks as well as to the Next buttons.
 */
public class PsychologistProfileActivity extends AppCompatActivity {
    EditText ageEt;
    /**
     * The four step-indicator dots. updateStepper switches each background between the active and
     * inactive drawables, while applySuccessLayout and applyStep1Layout hide or show all four
     * together.
     */
    View dot1, dot2, dot3, dot4;
    TextView headerNameTv;
    /**
     * qualificationEt, specializationEt and languagesEt are tap targets, not typed fields. Their
     * listeners open choice dialogs and write the chosen labels back as text, and nextBtn2 and
     * nextBtn3 treat the placeholder label as "nothing chosen".
     */
    TextView greetingText,
            stepText,
            qualificationEt, specializationEt, languagesEt;

    TextView backArrow;
    TextView uploadPhotoBtn, viewApplicationBtn;
    TextView nextBtn1, nextBtn2, nextBtn3, submitBtn;

    LinearLayout step1Layout;
    LinearLayout step2Layout;
    LinearLayout step3Layout;
    LinearLayout step4Layout;
    LinearLayout successLayout;
    LinearLayout weeklyDiscussionCard;

    /**
     * Id of the discussion shown on the card. It stays 0 until loadCurrentDiscussion parses a
     * discussion, and registerDiscussion refuses to post while it is 0.
     */
    private int discussionId = 0;

    TextView discussionInfoTv;
    TextView registerDiscussionBtn;

    TextView memberTopicTv;
    TextView memberDateTv;
    TextView memberTimeTv;
    TextView memberRegistrationEndTv;
    TextView memberStatusTv;
    ImageView memberStatusIcon;
    TextView memberAnnouncementTv;
    TextView memberParticipantsTv;
    TextView memberSeatsTv;

    TextView statusTv;

    /**
     * Name, email and mobile are filled twice: first from the cached values in
     * loadUserDataInstant, then from the get_user reply, which also rewrites the cache for the
     * next launch.
     */
    EditText nameEt, emailEt, mobileEt;
    EditText dobEt;
    EditText addressEt, bioEt,
            clinicNameEt, clinicAddressEt;

    Spinner genderSpinner;
    Spinner stateSpinner;

    ImageView profileImage;

    Spinner experienceSpinner, consultationModeSpinner;
    ImageView degreePreview,govtIdPreview;
    /**
     * Reply text from the ID upload, sent as govt_id_file on submit. It stays empty until an ID
     * upload gets a successful response.
     */
    String uploadedIdPath="";
    /**
     * Index 0 of this and the other spinner arrays is a prompt, not a value. The step buttons
     * reject position 0, so the prompt has to stay first in each array.
     */
    String[] genders = {
            "Select Gender",
            "Male",
            "Female",
            "Transgender",
            "Rather Not Say"
    };

    /**
     * Two entries matter beyond display. setupExperienceLogic and nextBtn3 compare the selected
     * text with "Fresher" and "Select Experience" to decide whether the clinic fields are enabled
     * and required, so renaming either label changes that rule.
     */
    String[] experiences = {
            "Select Experience",
            "Fresher",
            "Less than 1 year",
            "1-3 years",
            "3-5 years",
            "5-10 years",
            "More than 10 years"
    };

    String[] consultationModes = {
            "Select Consultation Mode",
            "Online",
            "Offline",
            "Both"
    };

    String[] states = {
            "Select State",

            "Andhra Pradesh",
            "Arunachal Pradesh",
            "Assam",
            "Bihar",
            "Chhattisgarh",
            "Goa",
            "Gujarat",
            "Haryana",
            "Himachal Pradesh",
            "Jharkhand",
            "Karnataka",
            "Kerala",
            "Madhya Pradesh",
            "Maharashtra",
            "Manipur",
            "Meghalaya",
            "Mizoram",
            "Nagaland",
            "Odisha",
            "Punjab",
            "Rajasthan",
            "Sikkim",
            "Tamil Nadu",
            "Telangana",
            "Tripura",
            "Uttar Pradesh",
            "Uttarakhand",
            "West Bengal",

            "Andaman and Nicobar Islands",
            "Chandigarh",
            "Dadra and Nagar Haveli and Daman and Diu",
            "Delhi",
            "Jammu and Kashmir",
            "Ladakh",
            "Lakshadweep",
            "Puducherry"
    };

    /**
     * No prompt entry here, unlike the spinner arrays. These labels feed a multi-choice dialog,
     * and one index addresses both this array and selectedQualifications.
     */
    String[] qualifications = {
            "B.A in Psychology",
            "B.Sc in Psychology",
            "M.A in Psychology",
            "M.Sc in Psychology",
            "MPhil in Psychology",
            "PhD in Psychology",
            "Others"
    };

    /**
     * Shown as a single-choice dialog. The chosen label itself, not its index, is written into
     * specializationEt and later submitted.
     */
    String[] specializations = {
            "Student Education Pathway Programs(SEPP)",
            "Couple and Marriage Counselling Programs (CMPP)",
            "School and College Teachers Training (SCTT)",
            "Staff Behavior Modification Program (SBMP)",
            "Psychometric Testing and Evaluation Programs (PTEP)",
            "Holistic Individual Conselling and wellbeing (HICW)",
            "Professional Skill Enhancement Program (PSEP)",
            "Family Guidance and Social Awareness (FGSA)",
            "Dedication and Rehabilitation Support Programs (DRSP)"
    };

    /**
     * Uses the same index scheme as selectedLanguages, while languageList holds the ticked labels
     * in the order they were ticked.
     */
    String[] languages = {
            "Hindi",
            "English",
            "Marathi",
            "Gujarati",
            "Punjabi",
            "Tamil",
            "Telugu",
            "Malayalam",
            "Kannada",
            "Bengali",
            "Urdu",
            "Odia",
            "Assamese",
            "Konkani",
            "Kashmiri",
            "Sindhi",
            "Manipuri",
            "Nepali",
            "Dogri",
            "Sanskrit"
    };

    /**
     * Tick state for the language dialog, allocated in setupLanguageSelector with one slot per
     * entry of languages. It lives as long as the activity, so reopening the dialog starts from
     * the earlier ticks.
     */
    boolean[] selectedLanguages;
    /**
     * Ticked language labels in tick order. The OK button joins this list, so tick order, not
     * array order, decides the text shown and submitted.
     */
    ArrayList<String> languageList = new ArrayList<>();

    boolean[] selectedQualifications;
    ArrayList<String> qualificationList = new ArrayList<>();
    ArrayList<String> specializationList = new ArrayList<>();

    /**
     * URIs from the four pickers. A new pick overwrites each one, and only the matching upload
     * path reads it.
     */
    Uri selectedImageUri;
    Uri selectedResumeUri;
    Uri selectedDegreeUri;
    Uri selectedGovtIdUri;

    /**
     * Server reply text from each upload, stored as it arrives and sent on submit as
     * profile_photo, resume_file and degree_certificate. Each stays empty until its upload gets a
     * successful response.
     */
    String uploadedImagePath = "";
    String uploadedResumePath = "";
    String uploadedDegreePath = "";
    /**
     * One dialog shared by the status check and every upload. showLoading only swaps its message,
     * so an operation started while another runs just relabels it, and whichever finishes first
     * dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Volley queue for the JSON and form requests, created in onCreate. onDestroy cancels its
     * requests and stops it. The file uploads use OkHttp instead and do not pass through this
     * queue.
     */
    RequestQueue queue;

    /**
     * The launchers are registered in field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED. Registering one later, for example inside a
     * click listener, throws.
     */
    ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                // A cancelled pick returns a non-OK code or no data. In that case nothing changes:
                // the earlier URI, preview and uploaded path all stay.
                if(result.getResultCode()==RESULT_OK &&
                        result.getData()!=null){

                    selectedImageUri =
                            result.getData().getData();

                    // The type comes from the content provider, not the file name, so a renamed
                    // file is judged by what the provider reports. Null means the provider gave no
                    // type at all.
                    String fileType =
                            getContentResolver().getType(selectedImageUri);

                    if(fileType==null){
                        showMessage("Invalid File");
                        return;
                    }

                    if(!(fileType.equals("image/jpeg")
                            || fileType.equals("image/png"))){

                        showMessage("Only JPG, JPEG and PNG allowed");
                        return;
                    }

                    try{

                        // This stream is read to its end only to count bytes. The upload reopens
                        // the URI because this stream is used up.
                        InputStream is =
                                getContentResolver().openInputStream(selectedImageUri);

                        int sizeBytes =
                                byteCount(is);

                        is.close();

                        // Sizes are in binary megabytes. 1,048,576 bytes gives exactly 1.0 and
                        // passes, while 1,572,864 bytes gives 1.5 and is refused.
                        double sizeMb =
                                (double) sizeBytes /
                                        (1024 *1024);

                        if(sizeMb > 1.0){

                            showMessage("Image size must be less than 1 MB");
                            return;
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // The preview and the loading dialog come only after both checks pass. The
                    // degree and ID pickers show them first and run their checks inside the upload
                    // method.
                    profileImage.setImageURI(selectedImageUri);

                    showLoading("Uploading Profile Photo...");

                    uploadImageToServer();
                }
            }
    );

    /**
     * The degree picker does no checks itself. uploadDegreeToServer checks type and size, and its
     * refusal goes through showMessage, which closes the loading dialog opened here.
     */
    ActivityResultLauncher<Intent> degreePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if(result.getResultCode()==RESULT_OK &&
                        result.getData()!=null){

                    selectedDegreeUri =
                            result.getData().getData();

                    degreePreview.setVisibility(View.VISIBLE);
                    degreePreview.setImageURI(selectedDegreeUri);
                    showLoading("Uploading Degree...");

                    uploadDegreeToServer(selectedDegreeUri);
                }
            }
    );

    /**
     * The resume has no preview. uploadResumeToServer checks for PDF or DOCX and applies the 2 MB
     * limit.
     */
    ActivityResultLauncher<Intent> resumePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if(result.getResultCode()==RESULT_OK &&
                        result.getData()!=null){

                    selectedResumeUri =
                            result.getData().getData();

                    showLoading("Uploading Resume...");

                    uploadResumeToServer(selectedResumeUri);
                }
            }
    );
    /**
     * Follows the same flow as the degree picker: preview and loading first, then the checks and
     * the upload inside uploadGovtIdToServer.
     */
    ActivityResultLauncher<Intent> govtIdPickerLauncher =
            registerForActivityResult(

                    new ActivityResultContracts.StartActivityForResult(),

                    result -> {

                        if(result.getResultCode()==RESULT_OK &&
                                result.getData()!=null){

                            selectedGovtIdUri =
                                    result.getData().getData();

                            govtIdPreview.setVisibility(View.VISIBLE);
                            govtIdPreview.setImageURI(selectedGovtIdUri);

                            showLoading("Uploading AADHAR Card...");

                            uploadGovtIdToServer(selectedGovtIdUri);
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(
                R.layout.activity_psychologist_profile
        );

        // The queue has to exist before the three network loads at the end of onCreate run, and
        // before any listener can post a request.
        queue = Volley.newRequestQueue(this);

        // These three views are hidden by id before initViews runs. Of them, only stepText is
        // shown again later, by applyStep1Layout.
        findViewById(R.id.headerSubtitleTv).setVisibility(View.GONE);
        findViewById(R.id.stepperLayout).setVisibility(View.GONE);
        findViewById(R.id.stepText).setVisibility(View.GONE);
        // initViews must come before every line below that touches a view field, because until it
        // runs those fields are all null.
        initViews();

        // Created after initViews but before checkPsychologistStatusInstant, which may call
        // showLoading. showLoading does nothing while this field is still null.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
// instantly hide everything
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        step4Layout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        weeklyDiscussionCard.setVisibility(View.GONE);
        stepText.setVisibility(View.GONE);
        dot1.setVisibility(View.GONE);
        dot2.setVisibility(View.GONE);
        dot3.setVisibility(View.GONE);
        dot4.setVisibility(View.GONE);

// load cached data instantly
        loadUserDataInstant();

// check cached status instantly
        checkPsychologistStatusInstant();

        // The card's button is wired before loadCurrentDiscussion runs, because that load may
        // later disable the button or change its text once the discussion arrives.
        registerDiscussionBtn.setOnClickListener(

                v -> registerDiscussion()

        );

        // The setup calls can run in any order, since each only attaches adapters or listeners to
        // its own views.
        setupDropdowns();

        setupDOBPicker();

        setupQualificationSelector();

        setupSpecializationSelector();

        setupLanguageSelector();
        setupExperienceLogic();

        setupButtons();

        setupUploadButtons();

        setupBackArrow();

        setGreeting();

        // The three network loads start last, after every view and listener exists. Their replies
        // can arrive in any order, and each repaints only its own views.
        loadCurrentDiscussion();

        // loadUserData refreshes the cache the instant load read, so the next launch paints
        // current values. checkPsychologistStatus replaces the cached applied flag the instant
        // check used.
        loadUserData();
        checkPsychologistStatus();

        // Replaces the listener set for this same button at the end of setupButtons. Both
        // listeners open the application view.
        viewApplicationBtn.setOnClickListener(v ->
                startActivity(new Intent(
                        PsychologistProfileActivity.this,
                        PsychologistApplicationViewActivity.class
                ))
        );
    }

    /**
     * Binds every view field by id. An id missing from the layout leaves its field null and fails
     * at first use, which for the step layouts and dots is still in onCreate.
     */
    private void initViews(){

        greetingText =
                findViewById(R.id.greetingText);

        headerNameTv = findViewById(R.id.headerNameTv);

        stepText =
                findViewById(R.id.stepText);

        qualificationEt =
                findViewById(R.id.qualificationEt);

        specializationEt =
                findViewById(R.id.specializationEt);

        languagesEt =
                findViewById(R.id.languagesEt);

        backArrow =
                findViewById(R.id.backArrow);

        nameEt =
                findViewById(R.id.nameEt);

        emailEt =
                findViewById(R.id.emailEt);

        mobileEt =
                findViewById(R.id.mobileEt);

        dobEt =
                findViewById(R.id.dobEt);

        ageEt =
                findViewById(R.id.ageEt);

        addressEt =
                findViewById(R.id.addressEt);

        clinicNameEt =
                findViewById(R.id.clinicNameEt);

        clinicAddressEt =
                findViewById(R.id.clinicAddressEt);

        bioEt =
                findViewById(R.id.bioEt);

        genderSpinner =
                findViewById(R.id.genderSpinner);

        stateSpinner =
                findViewById(R.id.stateSpinner);

        experienceSpinner =
                findViewById(R.id.experienceSpinner);

        consultationModeSpinner =
                findViewById(R.id.consultationModeSpinner);

        uploadPhotoBtn =
                findViewById(R.id.uploadPhotoBtn);
        uploadDegreeBtn =
                findViewById(R.id.uploadDegreeBtn);

        uploadResumeBtn =
                findViewById(R.id.uploadResumeBtn);
        uploadGovtIdBtn =
                findViewById(R.id.uploadGovtIdBtn);

        nextBtn1 =
                findViewById(R.id.nextBtn1);

        nextBtn2 =
                findViewById(R.id.nextBtn2);

        nextBtn3 =
                findViewById(R.id.nextBtn3);

        submitBtn =
                findViewById(R.id.submitBtn);

        statusTv =
                findViewById(R.id.statusTv);

        profileImage =
                findViewById(R.id.profileImage);

        step1Layout =
                findViewById(R.id.step1Layout);

        step2Layout =
                findViewById(R.id.step2Layout);

        step3Layout =
                findViewById(R.id.step3Layout);

        step4Layout =
                findViewById(R.id.step4Layout);
        viewApplicationBtn = findViewById(R.id.viewApplicationBtn);
        successLayout =
                findViewById(R.id.successLayout);

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);

        degreePreview =
                findViewById(R.id.degreePreview);
        govtIdPreview =
                findViewById(R.id.govtIdPreview);

        weeklyDiscussionCard =
                findViewById(R.id.weeklyDiscussionCard);

        discussionInfoTv =
                findViewById(R.id.discussionInfoTv);

        registerDiscussionBtn =
                findViewById(R.id.registerDiscussionBtn);

        memberTopicTv =
                findViewById(R.id.memberTopicTv);

        memberDateTv =
                findViewById(R.id.memberDateTv);

        memberTimeTv =
                findViewById(R.id.memberTimeTv);

        memberStatusTv =
                findViewById(R.id.memberStatusTv);

        memberStatusIcon =
                findViewById(R.id.memberStatusIcon);

        memberAnnouncementTv =
                findViewById(R.id.memberAnnouncementTv);

        memberParticipantsTv =
                findViewById(R.id.memberParticipantsTv);

        memberSeatsTv =
                findViewById(R.id.memberSeatsTv);

        memberRegistrationEndTv =
                findViewById(R.id.memberRegistrationEndTv);


        // Looked up locally because nothing else reads this view. Its text carries HTML line
        // breaks.
        TextView paymentNoteTv =
                findViewById(R.id.paymentNoteTv);

        String paymentNote =
                "Note : Please make a payment of ₹1000 on below QR/UPI ID.<br><br>"

                        + "Send the screenshot to +91 9000000000 on WhatsApp with your name.<br><br>"

                        + "The Payment is for registration at Sample Counselling Academy.<br><br>"

                        + "We will communicate further on email.<br><br>"

                        + "Please contact at enquiry@portal.example";

        // FROM_HTML_MODE_LEGACY turns each <br> into a line break, so every <br><br> pair leaves a
        // blank line between sentences.
        paymentNoteTv.setText(
                HtmlCompat.fromHtml(
                        paymentNote,
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                )
        );
    }

    /**
     * Each spinner shows its array with the platform dropdown layout. Because the adapter wraps
     * the array itself, a selected position indexes straight into that array, which
     * setupExperienceLogic relies on.
     */
    private void setupDropdowns(){

        genderSpinner.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        genders
                )
        );

        experienceSpinner.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        experiences
                )
        );

        consultationModeSpinner.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        consultationModes
                )
        );

        stateSpinner.setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        states
                )
        );
    }

    /**
     * Declared here but bound in initViews like the other view fields, so they are null until it
     * runs.
     */
    TextView uploadDegreeBtn,uploadGovtIdBtn,uploadResumeBtn;

    /**
     * Paints the cached identity before any network reply, so the form is not blank. An empty
     * cached value leaves the field as the layout set it, so a missing key never wipes text.
     */
    private void loadUserDataInstant(){

        SharedPreferences sp =
                getSharedPreferences(
                        "BTCA_APP",
                        MODE_PRIVATE
                );

        // Each key defaults to an empty string, and below an empty value counts as "not cached".
        String cachedName =
                sp.getString("name", "");

        String cachedEmail =
                sp.getString("email", "");

        String cachedMobile =
                sp.getString("mobile", "");

        // instantly fill cached values

        if(!cachedName.isEmpty()){

            headerNameTv.setText(cachedName);

            nameEt.setText(cachedName);
        }

        if(!cachedEmail.isEmpty()){

            emailEt.setText(cachedEmail);
        }

        if(!cachedMobile.isEmpty()){

            mobileEt.setText(cachedMobile);
        }
    }

    private void checkPsychologistStatusInstant(){

        SharedPreferences sp =
                getSharedPreferences(
                        "BTCA_APP",
                        MODE_PRIVATE
                );

        // contains, rather than a read with an empty default, separates "never checked" from a
        // stored answer. On a first visit the loading dialog stays up and every layout stays
        // hidden until checkPsychologistStatus answers.
        if(!sp.contains("psy_is_applied")){

            showLoading("Checking Profile...");

            return;
        }

        String appliedStatus =
                sp.getString(
                        "psy_is_applied",
                        ""
                );

        // Any stored value other than "yes", including "no", falls through to the form.
        if(appliedStatus.equals("yes")){

            applySuccessLayout();

        } else{

            applyStep1Layout();
        }
    }

    /**
     * Fetches the user by the cached email, repaints name, email and mobile, and writes them back
     * to the cache. A reply missing any of the three keys throws inside the try, so the views and
     * cache keep whatever they held before that key was reached.
     */
    private void loadUserData(){

        SharedPreferences sharedPreferences =
                getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        String email =
                sharedPreferences.getString("email", "");

        // Uri.encode escapes characters such as '+' and '@', so the address arrives as one query
        // value.
        String URL =
                "https://portal.example/app-api/get_user.php?email=" + Uri.encode(email);

        JsonObjectRequest request =
                new JsonObjectRequest(
                        com.android.volley.Request.Method.GET,
                        URL,
                        null,

                        response -> {

                            try{

                                String name = response.getString("name");

                                // Only the first character is upper-cased and the rest is kept, so
                                // "xyz" becomes "Xyz" and "XYZ" stays as it is. The empty check
                                // avoids substring(0,1) throwing on an empty name.
                                name = name.isEmpty() ? name : name.substring(0,1)
                                        .toUpperCase()
                                        + name.substring(1);

                                nameEt.setText(name);

                                headerNameTv.setText(name);

                                String fetchedEmail = response.getString("email");

                                String fetchedMobile = response.getString("mobile");

                                emailEt.setText(fetchedEmail);

                                mobileEt.setText(fetchedMobile);

                                // The capitalised name is the one cached, so the instant load on
                                // the next launch shows the same form.
                                sharedPreferences.edit()

                                        .putString("name", name)

                                        .putString("email", fetchedEmail)

                                        .putString("mobile", fetchedMobile)

                                        .apply();

                            }
                            catch(Exception e){

                                e.printStackTrace();
                            }
                        },

                        error -> error.printStackTrace()
                );

        // Volley delivers both callbacks on the main thread, so they can set views directly.
        queue.add(request);
    }

    private void setupDOBPicker(){

        dobEt.setOnClickListener(v -> {

            Calendar calendar =
                    Calendar.getInstance();

            // allow only 18+
            calendar.add(Calendar.YEAR, -18);

            // The dialog opens on the date eighteen years before today. setMaxDate below uses the
            // same calendar, so no later date can be picked.
            int defaultYear =
                    calendar.get(Calendar.YEAR);

            int defaultMonth =
                    calendar.get(Calendar.MONTH);

            int defaultDay =
                    calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog =
                    new DatePickerDialog(

                            this,

                            android.R.style.Theme_Holo_Light_Dialog_MinWidth,

                            (view, selectedYear, selectedMonth, selectedDay) -> {

                                // getInstance followed by set keeps the current time of day. Only
                                // year, month and day matter to the age calculation below.
                                Calendar selectedDate =
                                        Calendar.getInstance();

                                selectedDate.set(
                                        selectedYear,
                                        selectedMonth,
                                        selectedDay
                                );

                                Calendar today =
                                        Calendar.getInstance();

                                // The age is the year difference, minus one if this year's
                                // birthday is still ahead. If the difference is 30 and the birth
                                // month is later than the current month, or the same month with a
                                // later day, the age comes out as 29.
                                int age =
                                        today.get(Calendar.YEAR)
                                                - selectedDate.get(Calendar.YEAR);

                                if(today.get(Calendar.MONTH)
                                        < selectedDate.get(Calendar.MONTH)
                                        || (today.get(Calendar.MONTH)
                                        == selectedDate.get(Calendar.MONTH)
                                        && today.get(Calendar.DAY_OF_MONTH)
                                        < selectedDate.get(Calendar.DAY_OF_MONTH)))
                                {
                                    age--;
                                }

                                if(age < 13){

                                    new AlertDialog.Builder(this)

                                            .setTitle("Invalid Age")

                                            .setMessage(
                                                    "Your age should be above 18 years"
                                            )

                                            .setPositiveButton("OK", null)

                                            .show();

                                    return;
                                }

                                // Formats the date as day, full English month name and year.
                                // Locale.ENGLISH keeps month names in English whatever the device
                                // language, and the discussion card uses the same pattern.
                                SimpleDateFormat sdf =
                                        new SimpleDateFormat(
                                                "dd MMMM yyyy",
                                                Locale.ENGLISH
                                        );

                                dobEt.setText(

                                        sdf.format(
                                                selectedDate.getTime()
                                        )
                                );

                                // Clears the "Required" error that nextBtn1 may have set on this
                                // field.
                                dobEt.setError(null);

                                // The age field is written only here, from the same calculation,
                                // so it always matches the last accepted pick.
                                ageEt.setText(
                                        String.valueOf(age)
                                );
                            },

                            defaultYear,
                            defaultMonth,
                            defaultDay
                    );

            // Makes the dialog window's background transparent, so only the Holo-themed picker
            // content is drawn.
            datePickerDialog.getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    android.graphics.Color.TRANSPARENT
                            )
                    );

            // calendar still holds today minus eighteen years from above, so that moment is the
            // latest selectable date.
            datePickerDialog.getDatePicker()
                    .setMaxDate(
                            calendar.getTimeInMillis()
                    );

            datePickerDialog.show();
        });
    }

    /**
     * Multi-choice dialog for qualifications. selectedQualifications and qualificationList survive
     * across openings and are updated together in the tick callback. OK joins the list into the
     * field; closing any other way keeps the ticks but leaves the field text unchanged.
     */
    private void setupQualificationSelector(){

        // Allocated once per setup, so ticks survive closing and reopening the dialog. The dialog
        // writes each tick back into this array.
        selectedQualifications =
                new boolean[qualifications.length];

        qualificationEt.setOnClickListener(v -> {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

            builder.setTitle(
                    "Select Qualification"
            );

            builder.setMultiChoiceItems(

                    qualifications,

                    selectedQualifications,

                    (dialog, which, isChecked) -> {

                        // Adds or removes by label. A label can only be ticked while it is
                        // unticked, so the list never holds duplicates, and unticking removes its
                        // single entry.
                        if(isChecked){

                            qualificationList
                                    .add(qualifications[which]);

                        } else{

                            qualificationList
                                    .remove(qualifications[which]);
                        }
                    }
            );

            builder.setPositiveButton(
                    "OK",

                    (dialog, which) -> {

                        StringBuilder joined =
                                new StringBuilder();

                        // Joins with ", " between items but not after the last. Ticking "PhD in
                        // Psychology" then "M.A in Psychology" gives "PhD in Psychology, M.A in
                        // Psychology"; an empty list gives empty text.
                        for(int i=0;
                            i<qualificationList.size();
                            i++){

                            joined.append(
                                    qualificationList.get(i)
                            );

                            if(i != qualificationList.size()-1){

                                joined.append(", ");
                            }
                        }

                        qualificationEt.setText(
                                joined.toString()
                        );
                    }
            );

            builder.show();
        });
    }

    /**
     * Single choice with no preselection (-1). Tapping an item writes its label and closes the
     * dialog at once, so there is no OK button, and reopening starts unselected again.
     */
    private void setupSpecializationSelector(){

        specializationEt.setOnClickListener(v -> {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

            builder.setTitle(
                    "Select Specialization"
            );

            builder.setSingleChoiceItems(

                    specializations,

                    -1,

                    (dialog, which) -> {

                        String selected =
                                specializations[which];

                        specializationEt.setText(
                                selected
                        );

                        dialog.dismiss();
                    }
            );

            builder.show();
        });
    }

    /**
     * Follows the qualification selector's pattern: a persistent tick array and label list, joined
     * into the field on OK.
     */
    private void setupLanguageSelector(){

        selectedLanguages =
                new boolean[languages.length];

        languagesEt.setOnClickListener(v -> {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

            builder.setTitle(
                    "Select Languages"
            );

            builder.setMultiChoiceItems(

                    languages,

                    selectedLanguages,

                    (dialog, which, isChecked) -> {

                        if(isChecked){

                            languageList.add(
                                    languages[which]
                            );

                        } else{

                            languageList.remove(
                                    languages[which]
                            );
                        }
                    }
            );

            builder.setPositiveButton(
                    "OK",

                    (dialog, which) -> {

                        StringBuilder joined =
                                new StringBuilder();

                        // Joins the labels in tick order with ", " between them, as for
                        // qualifications.
                        for(int i=0;
                            i<languageList.size();
                            i++){

                            joined.append(
                                    languageList.get(i)
                            );

                            if(i != languageList.size()-1){

                                joined.append(", ");
                            }
                        }

                        languagesEt.setText(
                                joined.toString()
                        );
                    }
            );

            builder.show();
        });
    }

    /**
     * Enables clinic name and address only for a real experience above fresher. A Spinner also
     * reports its initial selection, so on first layout position 0 disables both fields. nextBtn3
     * applies the same two-label rule when deciding whether they are required.
     */
    private void setupExperienceLogic(){

        experienceSpinner.setOnItemSelectedListener(

                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(

                            AdapterView<?> parent,

                            View view,

                            int position,

                            long id
                    ) {

                        // position indexes experiences directly, because setupDropdowns built the
                        // adapter from this same array.
                        String selected =
                                experiences[position];

                        // block Fresher and default selection
                        boolean enable =

                                !selected.equals("Fresher")
                                        && !selected.equals("Select Experience");

                        clinicNameEt.setEnabled(enable);

                        clinicAddressEt.setEnabled(enable);

                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent
                    ) {

                    }
                }
        );
    }

    /**
     * Each Next button validates only its own step, stops at the first failure with an inline
     * error or a dialog, then swaps layouts, the step label and the dots.
     * submitPsychologistProfile reads the fields as they are, so these checks are the only
     * validation before posting.
     */
    private void setupButtons(){

        nextBtn1.setOnClickListener(v -> {

            // Checks run in field order and return at the first miss, so each tap shows at most
            // one error.
            if(dobEt.getText().toString().trim().isEmpty()){

                dobEt.setError("Required");
                return;
            }

            // Position 0 is the "Select Gender" prompt.
            if(genderSpinner.getSelectedItemPosition()==0){

                showMessage("Please select gender");
                return;
            }

            if(addressEt.getText().toString().trim().isEmpty()){

                addressEt.setError("Required");
                return;
            }

            // Position 0 is the "Select State" prompt.
            if(stateSpinner.getSelectedItemPosition()==0){

                showMessage("Please select state");
                return;
            }

            // Progress lives only in layout visibility, so the step text and dots are updated here
            // by hand to match.
            step1Layout.setVisibility(View.GONE);

            step2Layout.setVisibility(View.VISIBLE);

            stepText.setText("Step 2 of 4 • Professional Details");
            updateStepper(2);
        });

        nextBtn2.setOnClickListener(v -> {

            // Compares with the placeholder label. Any other text, as written by the dialog's OK,
            // passes.
            if(qualificationEt.getText().toString().equals("Select Qualification")){

                showMessage("Please select qualification");
                return;
            }

            if(specializationEt.getText().toString().equals("Select Specialization")){

                showMessage("Please select specialization");
                return;
            }

            // Position 0 is the experience prompt.
            if(experienceSpinner.getSelectedItemPosition()==0){

                showMessage("Please select experience");
                return;
            }

            if(bioEt.getText().toString().trim().isEmpty()){

                bioEt.setError("Required");
                return;
            }

            step2Layout.setVisibility(View.GONE);

            step3Layout.setVisibility(View.VISIBLE);

            stepText.setText("Step 3 of 4 • Work Information");
            updateStepper(3);
        });

        nextBtn3.setOnClickListener(v -> {

            // Position 0 is the consultation mode prompt.
            if(consultationModeSpinner.getSelectedItemPosition()==0){

                showMessage("Please select consultation mode");
                return;
            }

            // Reads the label, not the index, so this rule matches setupExperienceLogic, which
            // also compares labels.
            String selectedExperience =
                    experienceSpinner.getSelectedItem().toString();
            if(

                    !selectedExperience.equals("Fresher")

                            && !selectedExperience.equals("Select Experience")

            ){

                if(clinicNameEt.getText().toString().trim().isEmpty()){

                    clinicNameEt.setError("Required");
                    return;
                }

                if(clinicAddressEt.getText().toString().trim().isEmpty()){

                    clinicAddressEt.setError("Required");
                    return;
                }
            }

            // Uses the same placeholder comparison as the qualification check.
            if(languagesEt.getText().toString()
                    .equals("Select Languages")){

                showMessage("Please select languages");
                return;
            }

            step3Layout.setVisibility(View.GONE);

            step4Layout.setVisibility(View.VISIBLE);

            stepText.setText("Step 4 of 4 • Verification");
            updateStepper(4);
        });
        viewApplicationBtn.setOnClickListener(v ->

                startActivity(
                        new Intent(
                                PsychologistProfileActivity.this,
                                PsychologistApplicationViewActivity.class
                        )
                )

        );
        // Runs no checks here. The Next buttons of the earlier steps carry all the validation.
        submitBtn.setOnClickListener(v -> {

            submitPsychologistProfile();

        });
    }

    /**
     * Goes back one step by finding the visible layout, checking from the success view downward.
     * From the success view it reopens step 4. On step 1, or when nothing is visible yet, as
     * during a first-visit status check, it finishes the activity.
     */
    private void setupBackArrow(){

        backArrow.setOnClickListener(v -> {

            if(successLayout.getVisibility()==View.VISIBLE){

                successLayout.setVisibility(View.GONE);

                step4Layout.setVisibility(View.VISIBLE);
                updateStepper(4);

            } else if(step4Layout.getVisibility()==View.VISIBLE){

                step4Layout.setVisibility(View.GONE);

                step3Layout.setVisibility(View.VISIBLE);
                updateStepper(3);

            } else if(step3Layout.getVisibility()==View.VISIBLE){

                step3Layout.setVisibility(View.GONE);

                step2Layout.setVisibility(View.VISIBLE);
                updateStepper(2);

            } else if(step2Layout.getVisibility()==View.VISIBLE){

                step2Layout.setVisibility(View.GONE);

                step1Layout.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);

                updateStepper(1);
            } else{

                finish();
            }
        });
    }

    /**
     * Marks the dots up to and including step as active. Step 3 makes dots 1 to 3 active and dot 4
     * inactive; 0 or less leaves all inactive, and 4 or more makes all active.
     */
    private void updateStepper(int step){

        dot1.setBackgroundResource(
                step >= 1
                        ? R.drawable.step_active_dot
                        : R.drawable.step_inactive_dot
        );

        dot2.setBackgroundResource(
                step >= 2
                        ? R.drawable.step_active_dot
                        : R.drawable.step_inactive_dot
        );

        dot3.setBackgroundResource(
                step >= 3
                        ? R.drawable.step_active_dot
                        : R.drawable.step_inactive_dot
        );

        dot4.setBackgroundResource(
                step >= 4
                        ? R.drawable.step_active_dot
                        : R.drawable.step_inactive_dot
        );
    }

    private void setGreeting(){

        // Uses the device's local hour in 24-hour form. Hour 12 falls to afternoon, and the final
        // else catches both 21 to 23 and 0 to 4.
        int hour =
                Calendar.getInstance()
                        .get(Calendar.HOUR_OF_DAY);

        String greeting;

        // 5 AM - 11:59 AM
        if(hour >= 5 && hour < 12){

            greeting =
                    "Good Morning ☀️";
        }

// 12 PM - 4:59 PM
        else if(hour >= 12 && hour < 17){

            greeting =
                    "Good Afternoon 🌤️";
        }

// 5 PM - 8:59 PM
        else if(hour >= 17 && hour < 21){

            greeting =
                    "Good Evening 🌙";
        }

// 9 PM - 4:59 AM
        else{

            greeting =
                    "Good Night 🌙";
        }

        greetingText.setText(greeting);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels every queued or running Volley request, so no reply callback touches the views
        // of a destroyed activity, then stops the queue's threads.
        queue.cancelAll(request -> true);

        queue.stop();
    }

    /**
     * Serves validation messages, upload refusals and upload results alike. The upload error paths
     * end here, so the loading dialog is closed before the alert appears.
     */
    private void showMessage(String msg){

        // the degree, resume and ID pickers show the loading before their checks can refuse
        hideLoading();

        new AlertDialog.Builder(this)

                .setMessage(msg)

                .setPositiveButton(
                        "OK",
                        null
                )

                .show();
    }

    /**
     * Photo, degree and ID pick from the media store image collection. The resume uses
     * ACTION_GET_CONTENT with any type, so the PDF/DOCX check in uploadResumeToServer is what
     * limits it.
     */
    private void setupUploadButtons(){

        uploadPhotoBtn.setOnClickListener(v -> {

            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );

            imagePickerLauncher.launch(intent);

        });

        uploadResumeBtn.setOnClickListener(v -> {

            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT
            );

            intent.setType("*/*");

            resumePickerLauncher.launch(intent);

        });
        uploadDegreeBtn.setOnClickListener(v -> {

            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );

            degreePickerLauncher.launch(intent);

        });
        uploadGovtIdBtn.setOnClickListener(v -> {

            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );

            govtIdPickerLauncher.launch(intent);
        });
    }

    /**
     * Posts every form value and the four upload replies as form fields. A reply containing
     * "success" shows an alert whose OK swaps step 4 for the success view and reloads status and
     * discussion. Any other reply, or a network error, shows a message.
     */
    private void submitPsychologistProfile(){

        String URL =
                "https://portal.example/app-api/submit_psychologist_profile.php";

        StringRequest request =

                new StringRequest(

                        com.android.volley.Request.Method.POST,

                        URL,

                        response -> {

                            // A substring test, so the server's wording only needs to contain
                            // "success" somewhere.
                            if(response.contains("success")){

                                new AlertDialog.Builder(this)

                                        .setTitle(
                                                "Application Submitted"
                                        )

                                        .setMessage(
                                                "Applied Successfully"
                                        )

                                        .setPositiveButton(

                                                "OK",

                                                (dialog, which) -> {

                                                    step4Layout.setVisibility(View.GONE);

                                                    successLayout.setVisibility(View.VISIBLE);

                                                    // The recheck stores the applied flag and calls
                                                    // applySuccessLayout, which also hides the dots and
                                                    // reveals the discussion card.
                                                    checkPsychologistStatus();

                                                    loadCurrentDiscussion();
                                                }
                                        )

                                        .show();

                            } else{

                                showMessage("Submission Failed");
                            }
                        },

                        error -> showMessage(error.toString())
                ){

                    // Volley calls this when it builds the POST body, so values are read from the
                    // views at that point, not when the request object was created.
                    @Override
                    protected Map<String,String> getParams(){

                        Map<String,String> params =
                                new HashMap<>();

                        params.put(
                                "full_name",
                                nameEt.getText().toString()
                        );

                        params.put(
                                "email",
                                emailEt.getText().toString()
                        );

                        params.put(
                                "mobile",
                                mobileEt.getText().toString()
                        );

                        params.put(
                                "dob",
                                dobEt.getText().toString()
                        );

                        params.put(
                                "age",
                                ageEt.getText().toString()
                        );

                        // Spinner values are sent as the selected label text, for example "3-5
                        // years", not as positions.
                        params.put(
                                "gender",
                                genderSpinner
                                        .getSelectedItem()
                                        .toString()
                        );

                        params.put(
                                "address",
                                addressEt.getText().toString()
                        );

                        params.put(
                                "state",
                                stateSpinner
                                        .getSelectedItem()
                                        .toString()
                        );

                        params.put(
                                "qualification",
                                qualificationEt.getText().toString()
                        );

                        params.put(
                                "specialization",
                                specializationEt.getText().toString()
                        );

                        params.put(
                                "experience",
                                experienceSpinner
                                        .getSelectedItem()
                                        .toString()
                        );

                        params.put(
                                "professional_bio",
                                bioEt.getText().toString()
                        );

                        params.put(
                                "clinic_name",
                                clinicNameEt.getText().toString()
                        );

                        params.put(
                                "consultation_mode",
                                consultationModeSpinner
                                        .getSelectedItem()
                                        .toString()
                        );

                        params.put(
                                "clinic_address",
                                clinicAddressEt.getText().toString()
                        );

                        params.put(
                                "languages",
                                languagesEt.getText().toString()
                        );

                        // Each upload field carries the raw reply text of its upload. An upload
                        // that was never done, or never succeeded, sends an empty string.
                        params.put(
                                "profile_photo",
                                uploadedImagePath
                        );

                        params.put(
                                "resume_file",
                                uploadedResumePath
                        );
                        params.put(
                                "degree_certificate",
                                uploadedDegreePath
                        );
                        params.put(
                                "govt_id_file",
                                uploadedIdPath
                        );

                        return params;
                    }
                };

        queue.add(request);
    }

    /**
     * Copies the picked image into a fixed cache file, posts it as the multipart field "image" and
     * stores the reply body as uploadedImagePath. OkHttp runs the call on its own thread, so both
     * callbacks switch to the UI thread before touching views or dialogs.
     */
    private void uploadImageToServer(){

        try{

            InputStream inputStream =
                    getContentResolver()
                            .openInputStream(selectedImageUri);

            // A fixed name means each new pick overwrites the previous copy, so the cache holds at
            // most one profile copy.
            File file =
                    new File(
                            getCacheDir(),
                            "profile.jpg"
                    );

            FileOutputStream outputStream =
                    new FileOutputStream(file);

            byte[] buffer =
                    new byte[1024];

            int length;

            // read returns -1 at the end of the stream, and the > 0 test ends the loop on that.
            while(
                    (length = inputStream.read(buffer)) > 0
            ){

                outputStream.write(
                        buffer,
                        0,
                        length
                );
            }

            outputStream.close();
            inputStream.close();

            RequestBody requestBody =

                    new MultipartBody.Builder()

                            .setType(
                                    MultipartBody.FORM
                            )

                            .addFormDataPart(

                                    "image",

                                    file.getName(),

                                    RequestBody.create(
                                            file,
                                            MediaType.parse(
                                                    "image/*"
                                            )
                                    )
                            )

                            .build();

            Request request =

                    new Request.Builder()

                            .url(
                                    "https://portal.example/app-api/upload_profile_photo.php"
                            )

                            .post(requestBody)

                            .build();

            // enqueue returns at once and the call runs on OkHttp's worker thread, so the loading
            // dialog stays up until a callback fires.
            OkHttpClient client =
                    new OkHttpClient();

            client.newCall(request)

                    .enqueue(new Callback() {

                        @Override
                        public void onFailure(
                                Call call,
                                IOException e
                        ) {

                            runOnUiThread(() -> {

                                hideLoading();

                                showMessage(
                                        "Upload Failed"
                                );

                            });
                        }

                        @Override
                        public void onResponse(
                                Call call,
                                Response response
                        ) {

                            runOnUiThread(() -> {

                                try{

                                    // A non-2xx status is turned into an exception, so it shares
                                    // the failure message. uploadedImagePath then keeps its
                                    // previous value.
                                    if(!response.isSuccessful()){
                                        throw new IOException(response.toString());
                                    }

                                    // Whatever text the server returns is taken as the file path,
                                    // with no trimming or parsing.
                                    uploadedImagePath =
                                            response.body().string();

                                }
                                catch(Exception e){

                                    e.printStackTrace();

                                    showMessage(
                                            "Upload Failed"
                                    );

                                    return;
                                }

                                // On success the loading dialog closes here. The failure branch
                                // returns after showMessage, which closes it too.
                                hideLoading();

                                showMessage(
                                        "Profile Photo Uploaded"
                                );

                            });
                        }
                    });

        }
        catch(Exception e){

            // Reached for errors before the call is enqueued, such as a URI that can no longer be
            // opened or a failed cache write.
            e.printStackTrace();

            showMessage(
                    "Upload Failed"
            );
        }
    }

    /**
     * Checks the resume's type and size, then uploads it the same way as the profile photo, but as
     * the field "file" to the resume endpoint. The picker already showed the loading dialog, so
     * each refusal goes through showMessage to close it.
     */
    private void uploadResumeToServer(Uri fileUri){

        try{

            String fileType =
                    getContentResolver().getType(fileUri);

            if(fileType == null){

                showMessage("Invalid File");
                return;
            }

            // Only PDF and the Word .docx type pass. Older .doc files report a different type and
            // are refused.
            if(!(fileType.equals("application/pdf")
                    || fileType.equals(
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))){

                showMessage("Only PDF and DOCX allowed");
                return;
            }

            InputStream inputStream =
                    getContentResolver().openInputStream(fileUri);

            int sizeBytes =
                    byteCount(inputStream);

            inputStream.close();

            // The limit is 2 binary MB. 2,097,152 bytes gives exactly 2.0 and passes; one byte
            // more is refused.
            double sizeMb =
                    (double) sizeBytes /
                            (1024 * 1024);

            if(sizeMb > 2.0){

                showMessage(
                        "Resume size must be less than 2 MB"
                );

                return;
            }

            // Opens a second stream because byteCount consumed the first one to its end.
            InputStream is =

                    getContentResolver()
                            .openInputStream(fileUri);

            // A fixed cache name with no extension, so the server sees "resume_file" as the part's
            // file name whatever the original type was.
            File file =

                    new File(

                            getCacheDir(),

                            "resume_file"
                    );

            FileOutputStream outputStream =

                    new FileOutputStream(file);

            byte[] buffer =
                    new byte[1024];

            int length;

            while(
                    (length = is.read(buffer)) > 0
            ){

                outputStream.write(
                        buffer,
                        0,
                        length
                );
            }

            outputStream.close();
            is.close();

            RequestBody requestBody =

                    new MultipartBody.Builder()

                            .setType(
                                    MultipartBody.FORM
                            )

                            .addFormDataPart(

                                    "file",

                                    file.getName(),

                                    RequestBody.create(
                                            file,
                                            MediaType.parse("*/*")
                                    )
                            )

                            .build();

            Request request =

                    new Request.Builder()

                            .url(
                                    "https://portal.example/app-api/upload_resume.php"
                            )

                            .post(requestBody)

                            .build();

            OkHttpClient client =
                    new OkHttpClient();

            client.newCall(request)

                    .enqueue(new Callback() {

                        @Override
                        public void onFailure(
                                Call call,
                                IOException e
                        ){

                            runOnUiThread(() -> {

                                hideLoading();

                                showMessage(
                                        "Resume Upload Failed"
                                );

                            });
                        }

                        @Override
                        public void onResponse(
                                Call call,
                                Response response
                        ){

                            runOnUiThread(() -> {

                                try{

                                    if(!response.isSuccessful()){
                                        throw new IOException(response.toString());
                                    }

                                    // This reply is what submit later sends as resume_file.
                                    uploadedResumePath =
                                            response.body().string();

                                }
                                catch(Exception e){

                                    e.printStackTrace();

                                    showMessage(
                                            "Resume Upload Failed"
                                    );

                                    return;
                                }

                                hideLoading();

                                showMessage(
                                        "Resume Uploaded"
                                );

                            });
                        }
                    });

        }
        catch(Exception e){

            e.printStackTrace();

            showMessage(
                    "Resume Upload Failed"
            );
        }
    }

    /**
     * Applies the same checks as the profile photo (JPEG or PNG, at most one binary MB) and the
     * same copy-and-upload flow, posting to the degree endpoint and storing the reply as
     * uploadedDegreePath.
     */
    private void uploadDegreeToServer(Uri fileUri) {

        try {

            String fileType =
                    getContentResolver().getType(fileUri);

            if(fileType == null){

                showMessage("Invalid File");
                return;
            }

            if(!(fileType.equals("image/jpeg")
                    || fileType.equals("image/png"))){

                showMessage("Only JPG, JPEG and PNG allowed");
                return;
            }

            InputStream inputStream =
                    getContentResolver().openInputStream(fileUri);

            int sizeBytes =
                    byteCount(inputStream);

            inputStream.close();

            double sizeMb =
                    (double) sizeBytes /
                            (1024 * 1024);

            if(sizeMb > 1.0){

                showMessage(
                        "Degree size must be less than 1 MB"
                );

                return;
            }

            InputStream is =

                    getContentResolver()
                            .openInputStream(fileUri);

            File file =

                    new File(

                            getCacheDir(),

                            "degree_file.jpg"
                    );

            FileOutputStream outputStream =

                    new FileOutputStream(file);

            byte[] buffer =
                    new byte[1024];

            int length;

            while(
                    (length = is.read(buffer)) > 0
            ){

                outputStream.write(
                        buffer,
                        0,
                        length
                );
            }

            outputStream.close();
            is.close();

            RequestBody requestBody =

                    new MultipartBody.Builder()

                            .setType(
                                    MultipartBody.FORM
                            )

                            .addFormDataPart(

                                    "image",

                                    file.getName(),

                                    RequestBody.create(
                                            file,
                                            MediaType.parse("image/*")
                                    )
                            )

                            .build();

            Request request =

                    new Request.Builder()

                            .url(
                                    "https://portal.example/app-api/upload_degree.php"
                            )

                            .post(requestBody)

                            .build();

            OkHttpClient client =
                    new OkHttpClient();

            client.newCall(request)

                    .enqueue(new Callback() {

                        @Override
                        public void onFailure(
                                Call call,
                                IOException e
                        ){

                            runOnUiThread(() -> {

                                hideLoading();

                                showMessage(
                                        "Degree Upload Failed"
                                );

                            });
                        }

                        @Override
                        public void onResponse(
                                Call call,
                                Response response
                        ){

                            runOnUiThread(() -> {

                                try{

                                    if(!response.isSuccessful()){
                                        throw new IOException(response.toString());
                                    }

                                    // This reply is what submit later sends as degree_certificate.
                                    uploadedDegreePath =
                                            response.body().string();

                                }
                                catch(Exception e){

                                    e.printStackTrace();

                                    showMessage(
                                            "Degree Upload Failed"
                                    );

                                    return;
                                }

                                hideLoading();

                                showMessage(
                                        "Degree Uploaded"
                                );

                            });
                        }
                    });

        }

        catch(Exception e){

            e.printStackTrace();

            showMessage(
                    "Degree Upload Failed"
            );
        }
    }
    /**
     * Follows the degree upload's flow with its own cache file, endpoint and messages. The reply
     * becomes uploadedIdPath and is sent as govt_id_file.
     */
    private void uploadGovtIdToServer(Uri fileUri){

        try{

            String fileType =
                    getContentResolver().getType(fileUri);

            if(fileType==null){

                showMessage("Invalid File");
                return;
            }

            if(!(fileType.equals("image/jpeg")
                    || fileType.equals("image/png"))){

                showMessage(
                        "Only JPG, JPEG and PNG allowed"
                );

                return;
            }

            InputStream inputStream =
                    getContentResolver()
                            .openInputStream(fileUri);

            int sizeBytes =
                    byteCount(inputStream);

            inputStream.close();

            double sizeMb =
                    (double) sizeBytes /
                            (1024 * 1024);

            if(sizeMb > 1.0){

                showMessage(
                        "AADHAR Card size must be less than 1 MB"
                );

                return;
            }

            InputStream is =
                    getContentResolver()
                            .openInputStream(fileUri);

            // Uses a cache name distinct from the degree copy, so one upload's file never replaces
            // the other's.
            File file =
                    new File(
                            getCacheDir(),
                            "govt_id.jpg"
                    );

            FileOutputStream outputStream =
                    new FileOutputStream(file);

            byte[] buffer=new byte[1024];

            int length;

            while(
                    (length = is.read(buffer)) > 0
            ){

                outputStream.write(
                        buffer,
                        0,
                        length
                );
            }

            outputStream.close();
            is.close();

            RequestBody requestBody =

                    new MultipartBody.Builder()

                            .setType(
                                    MultipartBody.FORM
                            )

                            .addFormDataPart(

                                    "image",

                                    file.getName(),

                                    RequestBody.create(
                                            file,
                                            MediaType.parse(
                                                    "image/*"
                                            )
                                    )
                            )

                            .build();

            Request request =

                    new Request.Builder()

                            .url(
                                    "https://portal.example/app-api/upload_id.php"
                            )

                            .post(requestBody)

                            .build();

            OkHttpClient client =
                    new OkHttpClient();

            client.newCall(request)

                    .enqueue(new Callback() {

                        @Override
                        public void onFailure(
                                Call call,
                                IOException e
                        ){

                            runOnUiThread(() -> {

                                hideLoading();

                                showMessage(
                                        "AADHAR Card Upload Failed"
                                );

                            });
                        }

                        @Override
                        public void onResponse(
                                Call call,
                                Response response
                        ){

                            runOnUiThread(() -> {

                                try{

                                    if(!response.isSuccessful()){
                                        throw new IOException(response.toString());
                                    }

                                    uploadedIdPath =
                                            response.body()
                                                    .string();

                                }
                                catch(Exception e){

                                    e.printStackTrace();

                                    showMessage(
                                            "AADHAR Card Upload Failed"
                                    );

                                    return;
                                }

                                hideLoading();

                                showMessage(
                                        "AADHAR Card Uploaded"
                                );

                            });
                        }
                    });

        }

        catch(Exception e){

            e.printStackTrace();

            showMessage(
                    "AADHAR Card Upload Failed"
            );
        }
    }
    /**
     * Switches to the applied view: hides every step layout, the step label and the dots, then
     * shows the success view and the discussion card. loadCurrentDiscussion fills the card and can
     * hide it again when there is no user id or no discussion.
     */
    private void applySuccessLayout(){

        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        step4Layout.setVisibility(View.GONE);

        stepText.setVisibility(View.GONE);

        dot1.setVisibility(View.GONE);
        dot2.setVisibility(View.GONE);
        dot3.setVisibility(View.GONE);
        dot4.setVisibility(View.GONE);

        successLayout.setVisibility(View.VISIBLE);

        weeklyDiscussionCard.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the form at step 1 unless the user is already on steps 2 to 4. The guard matters
     * because the status reply can arrive after the form is in use; without it, a late "no" reply
     * or an error would send someone on step 3 back to step 1.
     */
    private void applyStep1Layout(){

        if(step2Layout.getVisibility()==View.VISIBLE
                || step3Layout.getVisibility()==View.VISIBLE
                || step4Layout.getVisibility()==View.VISIBLE){

            return;
        }

        step1Layout.setVisibility(View.VISIBLE);

        step2Layout.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        step4Layout.setVisibility(View.GONE);

        successLayout.setVisibility(View.GONE);

        weeklyDiscussionCard.setVisibility(View.GONE);

        stepText.setVisibility(View.VISIBLE);

        dot1.setVisibility(View.VISIBLE);
        dot2.setVisibility(View.VISIBLE);
        dot3.setVisibility(View.VISIBLE);
        dot4.setVisibility(View.VISIBLE);

        updateStepper(1);
    }

    /**
     * Asks the server whether this email has applied, caches "yes" or "no" as psy_is_applied for
     * the next launch's instant check, and picks the layout. On a network error nothing is cached
     * and the form is shown, so a failed check never opens the success view.
     */
    private void checkPsychologistStatus(){

        SharedPreferences sharedPreferences =
                getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        String email =
                sharedPreferences.getString("email", "");

        String URL =
                "https://portal.example/app-api/get_psychologist_status.php?email=" + Uri.encode(email);

        StringRequest request =

                new StringRequest(

                        com.android.volley.Request.Method.GET,

                        URL,

                        response -> {

                            // Closes the dialog checkPsychologistStatusInstant opened when no flag
                            // was cached. It does nothing if none is showing.
                            hideLoading();

                            SharedPreferences.Editor editor =
                                    sharedPreferences.edit();

                            // Substring test: any reply containing "yes" counts as applied.
                            if(response.contains("yes")){

                                editor.putString(
                                        "psy_is_applied",
                                        "yes"
                                ).apply();

                                applySuccessLayout();

                            } else{

                                editor.putString(
                                        "psy_is_applied",
                                        "no"
                                ).apply();

                                applyStep1Layout();
                            }
                        },

                        error -> {

                            // On error, loading closes and the form is offered, guarded as usual
                            // by applyStep1Layout.
                            hideLoading();

                            applyStep1Layout();

                        }
                );

        queue.add(request);
    }

    /**
     * Does nothing before the dialog exists. Called while the dialog is showing, it only changes
     * the text.
     */
    private void showLoading(String msg){

        if(progressDialog!=null){

            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog is not showing, so callers can use it on every path without
     * tracking state.
     */
    private void hideLoading(){

        if(progressDialog!=null &&
                progressDialog.isShowing()){

            progressDialog.dismiss();
        }
    }

    /** The bytes the stream holds, read to its end: available() only tells what can be read at once. */
    private int byteCount(InputStream in) throws IOException {

        int count = 0;

        // Reads 8 KB at a time. The loop ends when read returns -1 at the end of the stream.
        byte[] buffer = new byte[8192];

        for(int n; (n = in.read(buffer)) > 0; ){
            count += n;
        }

        return count;
    }

    /**
     * Loads the current weekly discussion for the cached user id and fills the card: topic, dates,
     * time, status, participants, seats and button state. With no user id, or a "no_discussion"
     * status, it hides the card instead. Other replies are read key by key, and a missing key
     * stops the fill at that key.
     */
    private void loadCurrentDiscussion(){

        String userId =
                getSharedPreferences(
                        "BTCA_APP",
                        MODE_PRIVATE
                ).getString("user_id","");

        if(userId.isEmpty()){

            // The null check covers a call made before initViews has bound the card.
            if(weeklyDiscussionCard != null){

                weeklyDiscussionCard.setVisibility(View.GONE);
            }

            return;
        }

        String url =
                "https://portal.example/app-api/get_current_discussion.php?user_id=" + userId;

        JsonObjectRequest request =

                new JsonObjectRequest(

                        com.android.volley.Request.Method.GET,

                        url,

                        null,

                        response -> {

                            try{

                                // optString returns "" for a missing status, so only an explicit
                                // "no_discussion" hides the card; any other value goes on to parse
                                // the discussion.
                                String status =
                                        response.optString("status");

                                if(status.equalsIgnoreCase("no_discussion")){

                                    if(weeklyDiscussionCard != null){

                                        weeklyDiscussionCard.setVisibility(View.GONE);
                                    }

                                    return;
                                }

                                // Stored first, because registerDiscussion posts this id.
                                discussionId =
                                        response.getInt("id");

                                String title =
                                        response.getString("title");

                                String date =
                                        response.getString("discussion_date");

                                String registrationEnd =
                                        response.getString("registration_end");

                                String time =
                                        response.getString("discussion_time");

                                String announcement =
                                        response.getString("announcement");

                                String discussionStatus =
                                        response.getString("discussion_status");

                                int registeredCount =
                                        response.getInt("registered_count");

                                int maxParticipants =
                                        response.getInt("max_participants");

                                boolean registered =
                                        response.getBoolean("registered");

                                // DATE FORMAT
                                SimpleDateFormat inputFormat =
                                        new SimpleDateFormat(
                                                "yyyy-MM-dd",
                                                Locale.ENGLISH
                                        );

                                // Server dates in year-month-day digits become day, full English
                                // month name and year, matching the DOB field's format.
                                SimpleDateFormat outputFormat =
                                        new SimpleDateFormat(
                                                "dd MMMM yyyy",
                                                Locale.ENGLISH
                                        );

                                // TIME FORMAT
                                SimpleDateFormat inputTimeFormat =

                                        new SimpleDateFormat(

                                                "HH:mm:ss",

                                                Locale.ENGLISH
                                        );

                                // Converts the server's 24-hour time to 12-hour with AM/PM, so
                                // "14:30:00" shows as "02:30 PM".
                                SimpleDateFormat outputTimeFormat =

                                        new SimpleDateFormat(

                                                "hh:mm a",

                                                Locale.ENGLISH
                                        );

                                // A failed parse stops the remaining conversions, and each value
                                // not yet converted is shown as the server sent it, because each
                                // variable is reassigned only after its own parse succeeds.
                                try{

                                    Date parsedDate =
                                            inputFormat.parse(date);

                                    date =
                                            outputFormat.format(parsedDate);

                                    Date parsedRegistrationEnd =
                                            inputFormat.parse(registrationEnd);

                                    registrationEnd =
                                            outputFormat.format(parsedRegistrationEnd);

                                    try{

                                        Date parsedTime =

                                                inputTimeFormat.parse(
                                                        time
                                                );

                                        time =

                                                outputTimeFormat.format(
                                                        parsedTime
                                                );
                                    }

                                    catch(Exception e){

                                        // fall back to times without seconds
                                        SimpleDateFormat shortFormat =

                                                new SimpleDateFormat(

                                                        "HH:mm",

                                                        Locale.ENGLISH
                                                );

                                        // The fallback handles "14:30", which the seconds pattern
                                        // rejects. If it fails too, the outer catch keeps the raw
                                        // time.
                                        Date parsedTime =

                                                shortFormat.parse(
                                                        time
                                                );

                                        time =

                                                outputTimeFormat.format(
                                                        parsedTime
                                                );
                                    }
                                }
                                catch(Exception e){

                                    e.printStackTrace();
                                }

                                // SET DATA
                                memberTopicTv.setText(title);

                                memberDateTv.setText(date);

                                memberTimeTv.setText(time);

                                memberRegistrationEndTv.setText(
                                        registrationEnd
                                );

                                memberAnnouncementTv.setText(
                                        announcement
                                );

                                // Compares case-insensitively. Any status other than "open" shows
                                // as closed with the red dot.
                                boolean isOpen =

                                        discussionStatus.equalsIgnoreCase("Open");

                                if(isOpen){

                                    memberStatusTv.setText(
                                            "Registration Open"
                                    );

                                    memberStatusIcon.setImageResource(
                                            R.drawable.ic_green_dot
                                    );

                                } else{

                                    memberStatusTv.setText(
                                            "Registration Closed"
                                    );

                                    memberStatusIcon.setImageResource(
                                            R.drawable.ic_red_dot
                                    );
                                }

                                memberParticipantsTv.setText(

                                        "👥 "
                                                + registeredCount
                                                + " People Registered"
                                );

                                // With 20 places and 17 registered this gives 3, shown as "⚠ Only
                                // 3 Seats Left". With 10 registered it shows "🎟 10 Seats
                                // Remaining". The warning wording starts at 5 or fewer.
                                int seatsLeft =
                                        maxParticipants - registeredCount;

                                if(seatsLeft <= 5){

                                    memberSeatsTv.setText(

                                            "⚠ Only "
                                                    + seatsLeft
                                                    + " Seats Left"
                                    );

                                } else{

                                    memberSeatsTv.setText(

                                            "🎟 "
                                                    + seatsLeft
                                                    + " Seats Remaining"
                                    );
                                }

                                // BUTTON STATES

                                // FULLY BOOKED
                                if(seatsLeft <= 0 && !registered){

                                    // The branch order matters: a full discussion shows "Fully
                                    // Booked" only to users not yet registered, registration
                                    // outranks a "Closed" status, and the button stays enabled
                                    // only when none of the earlier cases hold.
                                    registerDiscussionBtn.setText(
                                            "Fully Booked"
                                    );

                                    registerDiscussionBtn.setEnabled(false);

                                    registerDiscussionBtn
                                            .setBackgroundResource(
                                                    R.drawable.button_closed
                                            );

                                } else if(registered){

                                    registerDiscussionBtn.setText(
                                            "Already Registered"
                                    );

                                    registerDiscussionBtn.setEnabled(false);

                                    registerDiscussionBtn.setAlpha(1f);

                                    registerDiscussionBtn
                                            .setBackgroundResource(
                                                    R.drawable.button_registered
                                            );

                                } else if(discussionStatus.equalsIgnoreCase("Closed")){

                                    registerDiscussionBtn.setText(
                                            "Registration Closed"
                                    );

                                    registerDiscussionBtn.setEnabled(false);

                                    registerDiscussionBtn.setAlpha(1f);

                                    registerDiscussionBtn
                                            .setBackgroundResource(
                                                    R.drawable.button_closed
                                            );

                                } else{

                                    registerDiscussionBtn.setText(
                                            "Register"
                                    );

                                    registerDiscussionBtn.setEnabled(true);

                                    registerDiscussionBtn.setAlpha(1f);

                                    registerDiscussionBtn
                                            .setBackgroundResource(
                                                    R.drawable.button_register
                                            );
                                }

                            }
                            catch(JSONException e){

                                e.printStackTrace();
                            }
                        },

                        error -> error.printStackTrace()
                );

        queue.add(request);
    }

    /**
     * Posts the cached user id and discussionId to register. discussionId 0 means no discussion
     * has been loaded, and then no request is sent. Replies are told apart by substring: "success"
     * first, then "already_registered"; any other text is shown raw in a toast.
     */
    private void registerDiscussion(){

        String userId =

                getSharedPreferences(
                        "BTCA_APP",
                        MODE_PRIVATE
                ).getString("user_id","");

        if(discussionId==0){

            Toast.makeText(

                    this,

                    "No active discussion.",

                    Toast.LENGTH_SHORT

            ).show();

            return;
        }

        String url =
                "https://portal.example/app-api/register_weekly_discussion.php";

        StringRequest request =

                new StringRequest(

                        com.android.volley.Request.Method.POST,

                        url,

                        response -> {

                            // On success the button takes the same disabled "Already Registered"
                            // look that loadCurrentDiscussion gives registered users, without
                            // reloading the card.
                            if(response.contains("success")){

                                Toast.makeText(

                                        this,

                                        "Registration Successful",

                                        Toast.LENGTH_LONG

                                ).show();

                                registerDiscussionBtn.setEnabled(false);

                                registerDiscussionBtn.setText(
                                        "Already Registered"
                                );

                                registerDiscussionBtn.setBackgroundResource(
                                        R.drawable.button_registered
                                );
                            }

                            else if(response.contains("already_registered")){

                                registerDiscussionBtn.setEnabled(false);

                                registerDiscussionBtn.setText(
                                        "Already Registered"
                                );

                                registerDiscussionBtn.setBackgroundResource(
                                        R.drawable.button_registered
                                );

                                Toast.makeText(

                                        this,

                                        "Already Registered",

                                        Toast.LENGTH_SHORT

                                ).show();
                            }

                            else{

                                Toast.makeText(

                                        this,

                                        response,

                                        Toast.LENGTH_SHORT

                                ).show();
                            }
                        },

                        error -> Toast.makeText(

                                this,

                                error.toString(),

                                Toast.LENGTH_LONG

                        ).show()
                ){

                    @Override
                    protected Map<String,String> getParams(){

                        // userId comes from the local read when registerDiscussion ran, while
                        // discussionId is read from the field when Volley builds the body.
                        HashMap<String,String> map =
                                new HashMap<>();

                        map.put(
                                "user_id",
                                userId
                        );

                        map.put(
                                "discussion_id",
                                String.valueOf(discussionId)
                        );

                        return map;
                    }
                };

        queue.add(request);
    }
}
