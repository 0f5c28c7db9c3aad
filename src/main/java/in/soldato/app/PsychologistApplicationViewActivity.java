/*
 * Shows a psychologist's application details and verification status. Values cached in the
 * "BTCA_APP" shared preferences appear first, then a server response replaces them on screen and
 * in the cache. onCreate binds the text views, sets a time-of-day greeting, and calls
 * loadApplicationData, which fills every field at once and queues one Volley GET keyed by the
 * stored email. The response handler writes each field to its view and to a single editor, then
 * applies that editor once. updateStatusUI maps a status string to one of three labels and
 * colours, for both the cached and the fetched value.
 */
package in.soldato.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;

public class PsychologistApplicationViewActivity extends AppCompatActivity {

    /**
     * Bound by initViews; every later method calls setText on these, so they stay null until
     * initViews has run.
     */
    TextView greetingText, nameTv, emailTv, statusTv, mobileTv, dobTv, ageTv,
            genderTv, addressTv, stateTv, qualificationTv, specializationTv,
            experienceTv, bioTv, clinicTv, consultationTv, clinicAddressTv, languagesTv;
    /**
     * Created in onCreate and owned by this activity; it is cancelled and stopped in onDestroy.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychologist_application_view);
        queue = Volley.newRequestQueue(this);

        // initViews must come first, because setGreeting and loadApplicationData dereference the
        // view fields it assigns.
        initViews();
        setGreeting();
        loadApplicationData();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The predicate matches every request, so any profile fetch still in flight is cancelled
        // and its response lambda will not touch the views of a destroyed activity; stop then
        // halts the queue's dispatcher threads.
        queue.cancelAll(request -> true);
        queue.stop();
    }

    private void initViews() {

        greetingText = findViewById(R.id.greetingText);

        nameTv = findViewById(R.id.nameTv);
        emailTv = findViewById(R.id.emailTv);
        mobileTv = findViewById(R.id.mobileTv);
        dobTv = findViewById(R.id.dobTv);
        ageTv = findViewById(R.id.ageTv);
        genderTv = findViewById(R.id.genderTv);
        addressTv = findViewById(R.id.addressTv);
        stateTv = findViewById(R.id.stateTv);
        qualificationTv = findViewById(R.id.qualificationTv);
        specializationTv = findViewById(R.id.specializationTv);
        experienceTv = findViewById(R.id.experienceTv);
        bioTv = findViewById(R.id.bioTv);
        clinicTv = findViewById(R.id.clinicTv);
        consultationTv = findViewById(R.id.consultationTv);
        clinicAddressTv = findViewById(R.id.clinicAddressTv);
        languagesTv = findViewById(R.id.languagesTv);
        statusTv = findViewById(R.id.statusTv);
    }

    private void setGreeting() {

        // HOUR_OF_DAY runs 0–23 in the device's default time zone.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        String greeting;

        // Each band includes its lower bound and excludes its upper bound, so 12 gives Afternoon
        // and 17 gives Evening. The final else covers 21–23 and 0–4, so 3 gives Good Night.
        if (hour >= 5 && hour < 12) greeting = "Good Morning \u2600\ufe0f";
        else if (hour >= 12 && hour < 17) greeting = "Good Afternoon \ud83c\udf24\ufe0f";
        else if (hour >= 17 && hour < 21) greeting = "Good Evening \ud83c\udf19";
        else greeting = "Good Night \ud83c\udf19";

        greetingText.setText(greeting);
    }

    private void loadApplicationData() {

        SharedPreferences prefs = getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        // If no email is stored this is empty, and the request below is still sent with an empty
        // email parameter.
        String email = prefs.getString("email", "");

        // The name falls back twice: the psychologist-specific key, then the general "name" key,
        // then an empty string.
        String name = prefs.getString("psychologist_name",
                prefs.getString("name", ""));

        nameTv.setText(name);

        // The displayed email prefers the cached profile email and falls back to the stored login
        // email.
        emailTv.setText(prefs.getString("psychologist_email", email));
        mobileTv.setText(prefs.getString("psychologist_mobile", ""));
        dobTv.setText(prefs.getString("psychologist_dob", ""));
        ageTv.setText(prefs.getString("psychologist_age", ""));
        genderTv.setText(prefs.getString("psychologist_gender", ""));
        addressTv.setText(prefs.getString("psychologist_address", ""));
        stateTv.setText(prefs.getString("psychologist_state", ""));

        qualificationTv.setText(prefs.getString("psychologist_qualification", ""));
        specializationTv.setText(prefs.getString("psychologist_specialization", ""));
        experienceTv.setText(prefs.getString("psychologist_experience", ""));
        bioTv.setText(prefs.getString("psychologist_bio", ""));
        clinicTv.setText(prefs.getString("psychologist_clinic", ""));
        consultationTv.setText(prefs.getString("psychologist_consultation", ""));
        clinicAddressTv.setText(prefs.getString("psychologist_clinic_address", ""));
        languagesTv.setText(prefs.getString("psychologist_languages", ""));

        String cachedStatus =
                prefs.getString("psychologist_verification_status", "");

        // The cached status is shown before the network answers. An empty or unrecognised value
        // displays as Pending Verification.
        updateStatusUI(cachedStatus);

        String URL =
                "https://service.example/app-api/get_psychologist_profile.php?email="
                        + Uri.encode(email);

        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, URL, null,

                        response -> {

                            // The catch only logs, so a failure partway through leaves the earlier
                            // views updated but nothing written to preferences, because apply is
                            // never reached.
                            try {

                                SharedPreferences.Editor editor = prefs.edit();

                                // optString returns an empty string for a missing key. That empty
                                // value overwrites both the visible field and its cached copy, so
                                // a field the server omits is cleared rather than kept.
                                String fName = response.optString("full_name");

                                nameTv.setText(fName);
                                editor.putString("psychologist_name", fName);

                                String eMail = response.optString("email");
                                emailTv.setText(eMail);
                                editor.putString("psychologist_email", eMail);

                                String mobile = response.optString("mobile");
                                mobileTv.setText(mobile);
                                editor.putString("psychologist_mobile", mobile);
                                
                                String dob = response.optString("dob");
                                dobTv.setText(dob);
                                editor.putString("psychologist_dob", dob);

                                String age = response.optString("age");
                                ageTv.setText(age);
                                editor.putString("psychologist_age",age);

                                String gender = response.optString("gender");
                                genderTv.setText(gender);
                                editor.putString("psychologist_gender",gender);

                                String address = response.optString("address");
                                addressTv.setText(address);
                                editor.putString("psychologist_address", address);

                                String state = response.optString("state");
                                stateTv.setText(state);
                                editor.putString("psychologist_state", state);

                                String qual = response.optString("qualification");
                                qualificationTv.setText(qual);
                                editor.putString("psychologist_qualification", qual);

                                String spec = response.optString("specialization");
                                specializationTv.setText(spec);
                                editor.putString("psychologist_specialization", spec);

                                String exp = response.optString("experience");
                                experienceTv.setText(exp);
                                editor.putString("psychologist_experience", exp);

                                String bio = response.optString("professional_bio");
                                bioTv.setText(bio);
                                editor.putString("psychologist_bio", bio);

                                String clinic = response.optString("clinic_name");
                                clinicTv.setText(clinic);
                                editor.putString("psychologist_clinic", clinic);

                                String consult = response.optString("consultation_mode");
                                consultationTv.setText(consult);
                                editor.putString("psychologist_consultation", consult);

                                String cAddress = response.optString("clinic_address");
                                clinicAddressTv.setText(cAddress);
                                editor.putString("psychologist_clinic_address",cAddress);

                                String lang = response.optString("languages");
                                languagesTv.setText(lang);
                                editor.putString("psychologist_languages", lang);

                                // The status goes through the same mapping as the cached value, so
                                // the label can switch, for example from Pending Verification to
                                // Approved, once the response arrives.
                                String status = response.optString("verification_status");
                                updateStatusUI(status);
                                editor.putString("psychologist_verification_status", status);

                                // All puts are committed together by one asynchronous apply. The
                                // next launch reads these keys as its cached values.
                                editor.apply();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        },
                        error -> error.printStackTrace()
                );

        // Volley delivers the response on the main thread, which is why the handler may call
        // setText directly.
        queue.add(request);
    }

    /**
     * Matching ignores case, so "APPROVED" and "approved" both give the green Approved label.
     * Every other value, including "" and "pending", gives the orange Pending Verification label.
     * Both callers pass a string from a lookup that defaults to empty text.
     */
    private void updateStatusUI(String status) {

        if (status.equalsIgnoreCase("approved")) {

            statusTv.setText("Approved");
            statusTv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

        } else if (status.equalsIgnoreCase("rejected")) {

            statusTv.setText("Rejected");
            statusTv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

        } else {

            statusTv.setText("Pending Verification");
            statusTv.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
        }
    }
}
