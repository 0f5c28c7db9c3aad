/*
 * Shows the user's profile for editing and saves it back to the server. onCreate binds the views,
 * fills each dropdown from a fixed option list, wires the date-of-birth picker and greeting, then
 * loadProfile fills the form first from values cached in shared preferences and again from a GET
 * request, caching what the server returns. The date picker enforces a minimum age of 13 and
 * writes both the formatted date and the computed age. updateProfile checks mobile length and age,
 * posts every field keyed by the stored email, and on an "updated" reply caches the submitted
 * values and closes the screen once the user confirms.
 */
package in.soldato.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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

public class EditProfileActivity extends AppCompatActivity {

    TextView greetingText, headerNameTv, updateBtn;
    EditText nameEt, mobileEt, emailEt, dobEt, ageEt, cityEt;

    Spinner genderSpinner, maritalSpinner, stateSpinner, livingSpinner,
            supportSpinner, categorySpinner, familyTypeSpinner;

    /**
     * Read from preferences in loadProfile and used as the key for both the fetch and the update;
     * the server reply writes an email into the field and preferences but does not reassign this
     * variable, so updateProfile posts this value, not the text in emailEt.
     */
    String email = "";

    RequestQueue queue;

    /**
     * Option lists for the dropdowns; stored and server values are matched against these texts
     * ignoring case, so a value not spelled like one of them leaves its spinner where it was.
     */
    String[] genders = {"Male", "Female", "Transgender", "Rather Not Say"};
    String[] maritalStatus = {"Married", "Unmarried", "Widowed", "Divorced", "Separated"};
    String[] states = {"Andhra Pradesh", "Arunachal Pradesh", "Assam", "Bihar", "Chhattisgarh",
            "Goa", "Gujarat", "Haryana", "Himachal Pradesh", "Jharkhand", "Karnataka", "Kerala",
            "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya", "Mizoram", "Nagaland",
            "Odisha", "Punjab", "Rajasthan", "Sikkim", "Tamil Nadu", "Telangana", "Tripura",
            "Uttar Pradesh", "Uttarakhand", "West Bengal"};
    String[] livingArrangements = {"Alone", "With Family", "Hostel", "Workplace Accommodation"};
    String[] supportSystems = {"Family", "Friends", "None"};
    String[] categories = {"Student", "Adult", "MSME", "Academic Institution", "Corporate Professional", "Organization"};
    String[] familyTypes = {"Joint", "Nuclear"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        queue = Volley.newRequestQueue(this);

        // Order matters: the views must be bound first, and adapters must exist before
        // loadProfile, because setSpinnerSelection casts and walks each spinner's adapter.
        initViews();
        setupDropdowns();
        setupDOBPicker();
        setGreeting();
        loadProfile();

        updateBtn.setOnClickListener(v -> updateProfile());
    }

    private void initViews() {

        greetingText = findViewById(R.id.greetingText);
        headerNameTv = findViewById(R.id.headerNameTv);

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

        updateBtn = findViewById(R.id.updateBtn);
    }

    private void setupDropdowns() {

        genderSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, genders));

        maritalSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, maritalStatus));

        stateSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, states));

        livingSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, livingArrangements));

        supportSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, supportSystems));

        categorySpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, categories));

        familyTypeSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, familyTypes));
    }

    private void setupDOBPicker() {

        dobEt.setOnClickListener(v -> {

            Calendar calendar = Calendar.getInstance();

            // Moved back 13 years; this same instance supplies both the picker's starting date and
            // its latest selectable date further down.
            calendar.add(Calendar.YEAR, -13); // restrict 13+

            int defaultYear = calendar.get(Calendar.YEAR);
            int defaultMonth = calendar.get(Calendar.MONTH);
            int defaultDay = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    this,
                    android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                    (view, selectedYear, selectedMonth, selectedDay) -> {

                        Calendar selectedDate = Calendar.getInstance();
                        selectedDate.set(selectedYear, selectedMonth, selectedDay);

                        Calendar today = Calendar.getInstance();

                        // Starts from the year difference and subtracts one if this year's
                        // birthday has not yet come; a birthday on the 20th of the current month,
                        // 13 years back, gives 13 - 1 = 12 when today is the 10th.
                        int age = today.get(Calendar.YEAR) - selectedDate.get(Calendar.YEAR);

                        if (today.get(Calendar.MONTH) < selectedDate.get(Calendar.MONTH)
                                || (today.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
                                && today.get(Calendar.DAY_OF_MONTH) < selectedDate.get(Calendar.DAY_OF_MONTH))) {
                            age--;
                        }

                        // An age under 13 shows a dialog and returns early, leaving both the date
                        // and age fields as they were.
                        if (age < 13) {

                            new AlertDialog.Builder(this)
                                    .setTitle("Invalid Age")
                                    .setMessage("Your age should be above 13 years")
                                    .setPositiveButton("OK", null)
                                    .show();

                            return;
                        }

                        // Show DOB as day, full month name, year
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);

                        dobEt.setText(sdf.format(selectedDate.getTime()));
                        // Clears an earlier "Minimum age" error set by updateProfile.
                        dobEt.setError(null);

                        // ✅ Put age into ageEt
                        ageEt.setText(String.valueOf(age));

                    },
                    defaultYear,
                    defaultMonth,
                    defaultDay
            );

            // Transparent dialog window background
            datePickerDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );

            // Latest selectable date is 13 years ago
            datePickerDialog.getDatePicker()
                    .setMaxDate(calendar.getTimeInMillis());

            datePickerDialog.show();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending request so no callback updates views or shows a dialog after the
        // activity is destroyed.
        queue.cancelAll(request -> true);
        queue.stop();
    }

    private void showMessage(String message){

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Buckets the current hour: 5 to 11 morning, 12 to 16 afternoon, 17 to 20 evening, and any
     * other hour (21 to 4) night, so hour 4 gives "Good Night".
     */
    private void setGreeting() {

        Calendar c = Calendar.getInstance();

        int hour = c.get(Calendar.HOUR_OF_DAY);

        String greeting;

        if (hour >= 5 && hour < 12)
            greeting = "Good Morning ☀️";

        else if (hour >= 12 && hour < 17)
            greeting = "Good Afternoon 🌤️";

        else if (hour >= 17 && hour < 21)
            greeting = "Good Evening 🌙";

        else
            greeting = "Good Night 🌙";

        greetingText.setText(greeting);
    }

    /**
     * Fills the form in two passes: cached preference values first so the screen is not empty
     * while the request runs, then the server reply overwrites both the fields and the cache.
     */
    private void loadProfile() {

        SharedPreferences prefs = getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        email = prefs.getString("email", "");

        String cachedName = prefs.getString("name", "");

        // With no cached name, the header and name field keep whatever the layout supplies.
        if (!cachedName.isEmpty()) {

            headerNameTv.setText(cachedName);
            nameEt.setText(cachedName);
        }

        emailEt.setText(prefs.getString("email", ""));
        mobileEt.setText(prefs.getString("mobile", ""));
        dobEt.setText(prefs.getString("dob", ""));
        ageEt.setText(prefs.getString("age", ""));
        cityEt.setText(prefs.getString("city", ""));

        // Empty cached values are skipped by setSpinnerSelection, so each spinner keeps its
        // current entry.
        setSpinnerSelection(genderSpinner, prefs.getString("gender", ""));
        setSpinnerSelection(maritalSpinner, prefs.getString("marital_status", ""));
        setSpinnerSelection(stateSpinner, prefs.getString("state", ""));
        setSpinnerSelection(livingSpinner, prefs.getString("living_arrangement", ""));
        setSpinnerSelection(supportSpinner, prefs.getString("support_system", ""));
        setSpinnerSelection(categorySpinner, prefs.getString("category", ""));
        setSpinnerSelection(familyTypeSpinner, prefs.getString("family_type", ""));

        String URL = "https://counselling-api.example/api/get_profile.php?email=" + Uri.encode(email);

        JsonObjectRequest request = new JsonObjectRequest(

                Request.Method.GET,
                URL,
                null,

                response -> {

                    // If any key is missing, getString throws at that point: fields already set
                    // keep their new text, but apply is never reached, so nothing fetched in this
                    // reply is cached.
                    try {

                        SharedPreferences.Editor editor = prefs.edit();

                        String fullName = response.getString("full_name");

                        // Upper-cases only the first character and leaves the rest as sent, so
                        // "abc def" becomes "Abc def"; an empty name is kept as is.
                        String capitalizedName = fullName.isEmpty() ? fullName :
                                fullName.substring(0, 1).toUpperCase()
                                        + fullName.substring(1);

                        headerNameTv.setText(capitalizedName);
                        nameEt.setText(capitalizedName);

                        // The capitalised form is cached, which the cached pass above shows next
                        // time.
                        editor.putString("name", capitalizedName);

                        String mobile = response.getString("mobile");
                        mobileEt.setText(mobile);
                        editor.putString("mobile", mobile);

                        String emailValue = response.getString("email");
                        emailEt.setText(emailValue);
                        // Updates the field and cache, but not the email variable used as the
                        // request key.
                        editor.putString("email", emailValue);

                        String dob = response.getString("dob");
                        dobEt.setText(dob);
                        editor.putString("dob", dob);

                        String age = response.getString("age");
                        ageEt.setText(age);
                        editor.putString("age", age);

                        String city = response.getString("city");
                        cityEt.setText(city);
                        editor.putString("city", city);

                        String gender = response.getString("gender");
                        setSpinnerSelection(genderSpinner, gender);
                        editor.putString("gender", gender);

                        String marital = response.getString("marital_status");
                        setSpinnerSelection(maritalSpinner, marital);
                        editor.putString("marital_status", marital);

                        String state = response.getString("state");
                        setSpinnerSelection(stateSpinner, state);
                        editor.putString("state", state);

                        String living = response.getString("living_arrangement");
                        setSpinnerSelection(livingSpinner, living);
                        editor.putString("living_arrangement", living);

                        String support = response.getString("support_system");
                        setSpinnerSelection(supportSpinner, support);
                        editor.putString("support_system", support);

                        String category = response.getString("category");
                        setSpinnerSelection(categorySpinner, category);
                        editor.putString("category", category);

                        String familyType = response.getString("family_type");
                        setSpinnerSelection(familyTypeSpinner, familyType);
                        editor.putString("family_type", familyType);

                        // apply writes the editor's changes together, in the background, without
                        // blocking the UI thread.
                        editor.apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(e.toString());
                    }

                },

                error -> error.printStackTrace()
        );

        queue.add(request);
    }

    /**
     * Validates, then posts the whole form; the server's reply decides whether values are cached
     * and the screen closed.
     */
    private void updateProfile() {

        String mobile = mobileEt.getText().toString().trim();

        // Only the trimmed length is checked here; exactly 10 characters pass.
        if (mobile.length() != 10) {
            mobileEt.setError("Enter valid 10 digit mobile number");
            return;
        }

        String age = ageEt.getText().toString().trim();

        // An empty age skips the check, so a profile with no date chosen can still be saved.
        if (!age.isEmpty()) {

            int userAge = Integer.parseInt(age);

            if (userAge < 13) {

                dobEt.setError("Minimum age should be 13");
                return;
            }
        }

        String URL = "https://counselling-api.example/api/update_profile.php";

        StringRequest request = new StringRequest(

                Request.Method.POST,
                URL,

                response -> {

                    // Success is judged by the substring "updated" anywhere in the body.
                    if (response.contains("updated")) {

                        // 🔥 SAVE UPDATED DATA IN SHARED PREFERENCES

                        SharedPreferences prefs = getSharedPreferences("BTCA_APP", MODE_PRIVATE);

                        SharedPreferences.Editor editor = prefs.edit();

                        // Caches the form's current texts and spinner selections so the next
                        // cached pass in loadProfile matches what was submitted.
                        editor.putString("name", nameEt.getText().toString());
                        editor.putString("mobile", mobileEt.getText().toString());
                        editor.putString("dob", dobEt.getText().toString());
                        editor.putString("age", ageEt.getText().toString());
                        editor.putString("city", cityEt.getText().toString());

                        editor.putString("gender", genderSpinner.getSelectedItem().toString());
                        editor.putString("marital_status", maritalSpinner.getSelectedItem().toString());
                        editor.putString("state", stateSpinner.getSelectedItem().toString());
                        editor.putString("living_arrangement", livingSpinner.getSelectedItem().toString());
                        editor.putString("support_system", supportSpinner.getSelectedItem().toString());
                        editor.putString("category", categorySpinner.getSelectedItem().toString());
                        editor.putString("family_type", familyTypeSpinner.getSelectedItem().toString());

                        editor.apply();

                        new AlertDialog.Builder(this)

                                .setTitle("Success")

                                .setMessage("Profile Updated Successfully")

                                .setPositiveButton("OK", (dialog, which) -> {

                                    // Closes the screen only after the user taps OK.
                                    finish();
                                })

                                .show();
                    } else {

                        // Every other body is shown as the error message, verbatim.
                        showMessage(response);
                    }
                },

                error -> {

                    new AlertDialog.Builder(this)

                            .setTitle("Error")

                            .setMessage(error.toString())

                            .show();
                }
        ) {

            // Volley calls this when building the POST body, so it posts the form as it stands at
            // send time, keyed by the stored email.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("email", email);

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

    /**
     * Selects the first adapter entry equal to the value ignoring case, so "male" selects "Male";
     * null, empty or unmatched values leave the selection unchanged, and the spinner must already
     * have an ArrayAdapter.
     */
    private void setSpinnerSelection(Spinner spinner, String value) {

        if (value == null || value.isEmpty()) return;

        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {

            if (adapter.getItem(i).toString().equalsIgnoreCase(value)) {

                spinner.setSelection(i);
                break;
            }
        }
    }
}
