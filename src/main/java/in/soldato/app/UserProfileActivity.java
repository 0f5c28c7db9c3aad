/*
 * Collects a user's profile in a three-step form and posts it to the backend. onCreate binds the
 * views and fills the spinners. It then attaches the birth-date picker and prefills name, email
 * and mobile from the BTCA_APP preferences and a get_user request. Last, it wires the step buttons
 * and the back arrow. The three step layouts are shown one at a time: each next button validates
 * its step before swapping layouts, and the back arrow reverses a move by checking which layout is
 * visible. Submit needs the confidentiality box ticked; saveProfile then sends every field and, on
 * a plain success reply, copies them into the same preferences and opens the dashboard.
 */
package in.soldato.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserProfileActivity extends AppCompatActivity {

    Button nextBtn1, nextBtn2, submitBtn;
    TextView stepText, backArrow, userNameText, welcomeText;
    ProgressBar progressBar;

    /**
     * Blocking dialog that loadUserData shows only when the cached name or mobile is missing. Both
     * the response handler and the error handler dismiss it if it is still showing, so it cannot
     * outlive the fetch.
     */
    ProgressDialog progressDialog;

    /**
     * One Volley queue serves both the get_user and save_profile requests. onDestroy cancels
     * everything on it and stops it.
     */
    RequestQueue queue;

    TextView uploadPhotoBtn;

    Uri imageUri;

    ImageView profileImage;

    LinearLayout step1Layout, step2Layout, step3Layout;

    EditText nameEt, mobileEt, emailEt, dobEt, ageEt, cityEt;

    Spinner genderSpinner, maritalSpinner, stateSpinner,
            livingSpinner, supportSpinner, categorySpinner, familyTypeSpinner;

    CheckBox confidentialityCheck;

    View dot1, dot2, dot3;

    /**
     * Index 0 of each option array is a placeholder prompt. The step handlers compare the selected
     * text with that exact string to detect that nothing was chosen, so editing a placeholder here
     * means changing the matching check in setupStepButtons too.
     */
    String[] genders = {
            "Select Gender", "Male", "Female", "Transgender", "Rather Not Say"
    };

    String[] maritalStatus = {
            "Select Marital Status", "Married", "Unmarried", "Widowed", "Divorced", "Separated"
    };

    String[] states = {
            "Select State", "Andhra Pradesh", "Arunachal Pradesh", "Assam",
            "Bihar", "Chhattisgarh", "Goa", "Gujarat", "Haryana",
            "Himachal Pradesh", "Jharkhand", "Karnataka", "Kerala",
            "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya",
            "Mizoram", "Nagaland", "Odisha", "Punjab", "Rajasthan",
            "Sikkim", "Tamil Nadu", "Telangana", "Tripura",
            "Uttar Pradesh", "Uttarakhand", "West Bengal",
            "Andaman and Nicobar Islands", "Chandigarh",
            "Dadra and Nagar Haveli and Daman and Diu",
            "Delhi", "Jammu and Kashmir", "Ladakh",
            "Lakshadweep", "Puducherry"
    };

    String[] livingArrangements = {
            "Select Living Arrangement", "Alone", "With Family", "Hostel",
            "Workplace Accommodation"
    };

    String[] supportSystems = {
            "Select Primary Support System", "Family", "Friends", "None"
    };

    String[] categories = {
            "Select Category", "Student", "Adult", "MSME", "Academic Institution",
            "Corporate Professional", "Organization"
    };

    String[] familyTypes = {
            "Select Family Type", "Joint", "Nuclear"
    };

    /**
     * The call order matters. initViews must run first because every later call reads the bound
     * fields, and progressDialog must exist before loadUserData, which may show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        queue = Volley.newRequestQueue(this);

        initViews();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Details...");
        progressDialog.setCancelable(false);
        setupDropdowns();
        setupDOBPicker();
        loadUserData();
        setupStepButtons();
        setupBackArrow();

        setGreeting();

        // Starts with only the first dot active. The back arrow and the next buttons keep the dots
        // in step with the visible layout afterwards.
        updateStepper(1);
    }

    /**
     * Binds every widget field from activity_user_profile. userNameText is cleared so that it
     * shows nothing until loadUserData supplies a name from the cache or the server.
     */
    private void initViews() {

        step1Layout = findViewById(R.id.step1Layout);
        step2Layout = findViewById(R.id.step2Layout);
        step3Layout = findViewById(R.id.step3Layout);



        nextBtn1 = findViewById(R.id.nextBtn1);
        nextBtn2 = findViewById(R.id.nextBtn2);
        submitBtn = findViewById(R.id.submitBtn);
        progressBar = findViewById(R.id.progressBar);

        stepText = findViewById(R.id.stepText);
        backArrow = findViewById(R.id.backArrow);

        userNameText = findViewById(R.id.userNameText);
        userNameText.setText("");

        welcomeText = findViewById(R.id.welcomeText);

        confidentialityCheck = findViewById(R.id.confidentialityCheck);

        nameEt = findViewById(R.id.nameEt);
        mobileEt = findViewById(R.id.mobileEt);
        emailEt = findViewById(R.id.emailEt);
        dobEt = findViewById(R.id.dobEt);
        ageEt = findViewById(R.id.ageEt);
        cityEt = findViewById(R.id.cityEt);

        genderSpinner = findViewById(R.id.genderSpinner);
        maritalSpinner = findViewById(R.id.maritalSpinner);
        stateSpinner = findViewById(R.id.stateSpinner);
        livingSpinner = findViewById(R.id.livingSpinner);
        supportSpinner = findViewById(R.id.supportSpinner);
        categorySpinner = findViewById(R.id.categorySpinner);
        familyTypeSpinner = findViewById(R.id.familyTypeSpinner);

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
    }

    /**
     * A new adapter selects its first item, so every spinner starts on its placeholder entry and
     * fails validation until the user picks something else.
     */
    private void setupDropdowns() {

        genderSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, genders));

        maritalSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, maritalStatus));

        stateSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, states));

        livingSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, livingArrangements));

        supportSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, supportSystems));

        categorySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories));

        familyTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, familyTypes));
    }

    /**
     * Tapping the DOB field opens a date picker. A valid pick writes the formatted date into dobEt
     * and the computed whole-year age into ageEt, and both are later sent by saveProfile.
     */
    private void setupDOBPicker() {

        dobEt.setOnClickListener(v -> {

            // Picker opens at, and is limited to, the date 13 years ago
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -13);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(

                    this,

                    android.R.style.Theme_Holo_Light_Dialog_MinWidth,

                    (view, y, m, d) -> {

                        // The picker reports a zero-based month, which is the same convention
                        // Calendar.set uses, so m is passed through unchanged.
                        Calendar selected = Calendar.getInstance();
                        selected.set(y, m, d);

                        Calendar today = Calendar.getInstance();

                        // Age starts as the difference in years and drops by one if this year's
                        // birthday has not yet arrived. For example, born 20 August 2010 and today
                        // 15 March 2024 gives 14 first; today's month 2 is below 7, so the result
                        // is 13.
                        int age = today.get(Calendar.YEAR) - selected.get(Calendar.YEAR);

                        if (today.get(Calendar.MONTH) < selected.get(Calendar.MONTH)
                                || (today.get(Calendar.MONTH) == selected.get(Calendar.MONTH)
                                && today.get(Calendar.DAY_OF_MONTH) < selected.get(Calendar.DAY_OF_MONTH)))
                            age--;

                        // An age below 13 shows an alert and returns before anything is written,
                        // so dobEt and ageEt keep their earlier values.
                        if (age < 13) {

                            new AlertDialog.Builder(this)
                                    .setTitle("Invalid Age")
                                    .setMessage("Your age should be above 13 years")
                                    .setPositiveButton("OK", null)
                                    .show();

                            return;
                        }

                        // The date is written with English month names whatever the device
                        // language, for example 05 March 2011. This text is what gets posted and
                        // cached.
                        SimpleDateFormat sdf =
                                new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);

                        dobEt.setText(sdf.format(selected.getTime()));
                        // Removes any Required error that nextBtn1 may have set on this field.
                        dobEt.setError(null);
                        ageEt.setText(String.valueOf(age));
                    },
                    year, month, day
            );

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The limit uses the same instant 13 years back, so later dates cannot be picked in
            // the picker.
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

            dialog.show();
        });
    }

    /**
     * Fills the contact fields from the cache first so they appear at once, then lets the server
     * reply overwrite them.
     */
    private void loadUserData() {

        SharedPreferences prefs =
                getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        // A missing key reads as an empty string, so the emptiness checks below also cover a first
        // run with nothing stored.
        String email = prefs.getString("email", "");
        String cachedName = prefs.getString("name", "");
        String cachedMobile = prefs.getString("mobile", "");

        if (!cachedName.isEmpty()) {
            nameEt.setText(cachedName);
            userNameText.setText(cachedName);
        }

        if (!email.isEmpty()) {
            emailEt.setText(email);
        }

        if (!cachedMobile.isEmpty()) {
            mobileEt.setText(cachedMobile);
        }

        // The blocking dialog appears only if the cache cannot supply both name and mobile. When
        // both are cached, the fetch refreshes the fields in the background.
        if (cachedName.isEmpty() || cachedMobile.isEmpty()) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        // The email is URL-encoded so that characters such as + survive as a query value. An empty
        // stored email still sends the request, with an empty parameter.
        String URL =
                "https://app-backend.example/api/get_user.php?email=" + Uri.encode(email);

        JsonObjectRequest request =
                new JsonObjectRequest(

                        Request.Method.GET,

                        URL,

                        null,

                        response -> {

                            // The dialog is dismissed before parsing, so a malformed reply cannot
                            // leave the non-cancelable dialog on screen.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            try {

                                // getString throws when a key is absent, which jumps to the catch
                                // and skips the remaining fields. Name is handled first, so a
                                // reply that lacks only mobile still updates name and email.
                                String name = response.getString("name");

                                // Only the first character is upper-cased, so "abc def" becomes
                                // "Abc def". An empty name is kept as it is because substring(0,
                                // 1) would throw on it.
                                name = name.isEmpty() ? name :
                                        name.substring(0, 1).toUpperCase()
                                                + name.substring(1);

                                nameEt.setText(name);
                                userNameText.setText(name);

                                // Only the name is written back to preferences here. Email and
                                // mobile from the reply update the fields but not the cache.
                                getSharedPreferences("BTCA_APP", MODE_PRIVATE)
                                        .edit()
                                        .putString("name", name)
                                        .apply();

                                emailEt.setText(response.getString("email"));

                                mobileEt.setText(response.getString("mobile"));

                            } catch (Exception e) {
                                e.printStackTrace();
                                // The exception text is also shown to the user as a long toast.
                                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                            }

                        },

                        error -> {

                            // After a network or HTTP failure the fields keep whatever the cache
                            // supplied.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            error.printStackTrace();
                        }
                );

        queue.add(request);
    }

    /**
     * Each next button checks its own step in a fixed order and returns at the first problem, so
     * each tap reports only one missing item.
     */
    private void setupStepButtons() {

        nextBtn1.setOnClickListener(v -> {

            // Text fields get an inline Required error, while spinner problems are reported in an
            // alert dialog.
            if (nameEt.getText().toString().trim().isEmpty()) {
                nameEt.setError("Required");
                return;
            }

            if (dobEt.getText().toString().trim().isEmpty()) {
                dobEt.setError("Required");
                return;
            }

            if (genderSpinner.getSelectedItem().toString().equals("Select Gender")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select gender")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            if (maritalSpinner.getSelectedItem().toString().equals("Select Marital Status")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select marital status")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            if (cityEt.getText().toString().trim().isEmpty()) {
                cityEt.setError("Required");
                return;
            }

            if (stateSpinner.getSelectedItem().toString().equals("Select State")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select state")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            // Moving forward hides the current layout and shows the next one. setupBackArrow
            // relies on exactly one step layout being visible to decide where to go back.
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);

            // 50 marks step 2 of 3. The back arrow uses the same value when returning here from
            // step 3.
            progressBar.setProgress(50);
            updateStepper(2);

            stepText.setText("Step 2 of 3 • Lifestyle Details");

        });

        nextBtn2.setOnClickListener(v -> {

            if (livingSpinner.getSelectedItem().toString().equals("Select Living Arrangement")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select living arrangement")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            if (supportSpinner.getSelectedItem().toString().equals("Select Primary Support System")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select support system")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            if (categorySpinner.getSelectedItem().toString().equals("Select Category")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select category")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            if (familyTypeSpinner.getSelectedItem().toString().equals("Select Family Type")) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please select family type")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            step2Layout.setVisibility(View.GONE);
            step3Layout.setVisibility(View.VISIBLE);

            // 100 marks the final confirmation step.
            progressBar.setProgress(100);
            updateStepper(3);

            stepText.setText("Step 3 of 3 • Confirmation");

        });

        submitBtn.setOnClickListener(v -> {

            // Submit checks only the checkbox, because step 3 becomes visible only after both next
            // buttons have validated their steps.
            if (!confidentialityCheck.isChecked()) {

                new AlertDialog.Builder(this)
                        .setTitle("Required")
                        .setMessage("Please accept confidentiality policy.")
                        .setPositiveButton("OK", null)
                        .show();

                return;
            }

            saveProfile();

        });
    }

    /**
     * Posts every form value as form parameters and treats the reply as plain text. The outcome
     * depends on the text: profile_exists, success, or anything else.
     */
    private void saveProfile() {

        String URL =
                "https://app-backend.example/api/save_profile.php";

        StringRequest request =
                new StringRequest(

                        Request.Method.POST,

                        URL,

                        response -> {

                            // A reply that contains profile_exists anywhere is checked first and
                            // stops here. Nothing is cached and the user stays on the form.
                            if (response.contains("profile_exists")) {

                                new AlertDialog.Builder(this)
                                        .setTitle("Profile Exists")
                                        .setMessage("Your profile is already created.")
                                        .setPositiveButton("OK", null)
                                        .show();

                                return;
                            }
                            // Only a reply that is exactly success after trimming counts. Any
                            // other text falls to the else branch and is shown as it is.
                            if (response.trim().equals("success")) {

                                // This edit sets cache_profile_exists. The next edit sets
                                // profile_created and stores the profile copy that
                                // ViewProfileActivity reads back under the same keys.
                                getSharedPreferences("BTCA_APP", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("cache_profile_exists", true)
                                        .apply();

                                // Text fields are trimmed before caching, while getParams below
                                // sends them untrimmed. Spinner values are stored as their
                                // displayed labels.
                                getSharedPreferences("BTCA_APP", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("profile_created", true)

                                        .putString("name",
                                                nameEt.getText().toString().trim())

                                        .putString("email",
                                                emailEt.getText().toString().trim())

                                        .putString("mobile",
                                                mobileEt.getText().toString().trim())

                                        .putString("dob",
                                                dobEt.getText().toString().trim())

                                        .putString("age",
                                                ageEt.getText().toString().trim())

                                        .putString("gender",
                                                genderSpinner.getSelectedItem().toString())

                                        .putString("marital_status",
                                                maritalSpinner.getSelectedItem().toString())

                                        .putString("city",
                                                cityEt.getText().toString().trim())

                                        .putString("state",
                                                stateSpinner.getSelectedItem().toString())

                                        .putString("living_arrangement",
                                                livingSpinner.getSelectedItem().toString())

                                        .putString("support_system",
                                                supportSpinner.getSelectedItem().toString())

                                        .putString("category",
                                                categorySpinner.getSelectedItem().toString())

                                        .putString("family_type",
                                                familyTypeSpinner.getSelectedItem().toString())

                                        .apply();

                                // The dialog cannot be cancelled, so the user must tap OK. OK
                                // opens DashboardActivity with open_tab set to appointment and
                                // finishes this activity, so back does not return to the form.
                                new AlertDialog.Builder(this)
                                        .setTitle("Success")
                                        .setMessage("Profile Created Successfully")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", (dialog, which) -> {
                                            Intent intent =
                                                    new Intent(
                                                            UserProfileActivity.this,
                                                            DashboardActivity.class
                                            );

                                            intent.putExtra("open_tab", "appointment");
                                            startActivity(intent);
                                            finish();
                                        })
                                        .show();
                            } else {

                                // This dialog has no buttons; it closes through back or a tap
                                // outside it.
                                new AlertDialog.Builder(this)
                                        .setTitle("Response")
                                        .setMessage(response)
                                        .show();
                            }
                        },

                        error -> {

                            new AlertDialog.Builder(this)
                                    .setTitle("Error")
                                    .setMessage(error.toString())
                                    .show();
                        }
                ) {

                    // Volley calls this while building the request body, so the values are read
                    // from the widgets then, not when saveProfile was called.
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<>();

                        // user_id comes from preferences written elsewhere. If it is absent, it is
                        // sent as an empty string.
                        String userId =
                                getSharedPreferences("BTCA_APP", MODE_PRIVATE)
                                        .getString("user_id","");

                        params.put("user_id", userId);

                        params.put("email", emailEt.getText().toString());
                        params.put("full_name", nameEt.getText().toString());
                        params.put("mobile", mobileEt.getText().toString());
                        params.put("dob", dobEt.getText().toString());
                        params.put("age", ageEt.getText().toString());
                        params.put("gender", genderSpinner.getSelectedItem().toString());
                        params.put("marital_status", maritalSpinner.getSelectedItem().toString());
                        params.put("city", cityEt.getText().toString());
                        params.put("state", stateSpinner.getSelectedItem().toString());
                        params.put("living_arrangement", livingSpinner.getSelectedItem().toString());
                        params.put("support_system", supportSpinner.getSelectedItem().toString());
                        params.put("category", categorySpinner.getSelectedItem().toString());
                        params.put("family_type", familyTypeSpinner.getSelectedItem().toString());

                        return params;
                    }
                };

        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The always-true filter cancels every queued or running request, so no listener runs
        // against this destroyed activity's views.
        queue.cancelAll(request -> true);
        queue.stop();
    }

    /**
     * The back arrow steps back one layout at a time, deciding by which layout is visible. On step
     * 1 it closes the activity.
     */
    private void setupBackArrow() {

        backArrow.setOnClickListener(v -> {

            if (step3Layout.getVisibility() == View.VISIBLE) {

                step3Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                progressBar.setProgress(50);

                stepText.setText("Step 2 of 3 • Lifestyle Details");

                updateStepper(2);

            } else if (step2Layout.getVisibility() == View.VISIBLE) {

                step2Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.VISIBLE);

                // Returning to step 1 sets the bar to 25, while onCreate does not set the bar at
                // all.
                progressBar.setProgress(25);

                stepText.setText("Step 1 of 3 • Basic Details");

                updateStepper(1);

            } else {
                // On step 1 the arrow leaves the form without saving anything.
                finish();
            }
        });
    }

    /**
     * Picks the greeting from the device's current hour. The buckets are 5–11 morning, 12–16
     * afternoon and 17–20 evening; every other hour, midnight to 4 included, is night. For
     * example, 16:59 gives Good Afternoon and 17:00 gives Good Evening.
     */
    private void setGreeting() {

        int hour =
                Calendar.getInstance()
                        .get(Calendar.HOUR_OF_DAY);

        String greeting;

        if (hour >= 5 && hour < 12)
            greeting = "Good Morning ☀️";

        else if (hour >= 12 && hour < 17)
            greeting = "Good Afternoon 🌤️";

        else if (hour >= 17 && hour < 21)
            greeting = "Good Evening 🌙";

        else
            greeting = "Good Night 🌙";

        welcomeText.setText(greeting);
    }

    /**
     * Marks as active every dot up to the given step. Step 2 makes dot1 and dot2 active and dot3
     * inactive, and any value below 1 leaves all three inactive.
     */
    private void updateStepper(int step) {

        dot1.setBackgroundResource(
                step >= 1 ?
                        R.drawable.step_active_dot :
                        R.drawable.step_inactive_dot
        );

        dot2.setBackgroundResource(
                step >= 2 ?
                        R.drawable.step_active_dot :
                        R.drawable.step_inactive_dot
        );

        dot3.setBackgroundResource(
                step >= 3 ?
                        R.drawable.step_active_dot :
                        R.drawable.step_inactive_dot
        );
    }
}
