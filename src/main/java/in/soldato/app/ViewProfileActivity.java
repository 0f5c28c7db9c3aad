/*
 * Shows the stored profile as read-only text: first from the BTCA_APP preferences, then from a
 * get_profile request that refreshes both the screen and that cache. onCreate binds the greeting
 * and the thirteen field TextViews, sets the time-of-day greeting, then calls loadProfile.
 * onDestroy cancels every pending request so the response handler does not run after the activity
 * is gone. The preference keys are the ones saveProfile in UserProfileActivity writes.
 */
package in.soldato.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;

public class ViewProfileActivity extends AppCompatActivity {

    TextView greetingText;
    TextView nameTv, emailTv, mobileTv, dobTv, ageTv, genderTv, maritalTv;
    TextView cityTv, stateTv, livingTv, supportTv, categoryTv, familyTv;
    /**
     * Holds only the get_profile request. onDestroy cancels everything on it and stops it.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_profile);

        queue = Volley.newRequestQueue(this);

        greetingText = findViewById(R.id.greetingText);

        nameTv = findViewById(R.id.nameTv);
        emailTv = findViewById(R.id.emailTv);
        mobileTv = findViewById(R.id.mobileTv);
        dobTv = findViewById(R.id.dobTv);
        ageTv = findViewById(R.id.ageTv);
        genderTv = findViewById(R.id.genderTv);
        maritalTv = findViewById(R.id.maritalTv);

        cityTv = findViewById(R.id.cityTv);
        stateTv = findViewById(R.id.stateTv);
        livingTv = findViewById(R.id.livingTv);
        supportTv = findViewById(R.id.supportTv);
        categoryTv = findViewById(R.id.categoryTv);
        familyTv = findViewById(R.id.familyTv);

        // Set from the device clock before loading, with the same hour buckets as the profile
        // form.
        setGreeting();

        loadProfile();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        queue.cancelAll(request -> true);

        queue.stop();
    }

    /**
     * Hours 5–11 give morning, 12–16 afternoon and 17–20 evening; every other hour, midnight to 4
     * included, gives night.
     */
    private void setGreeting() {

        int hour =
                Calendar.getInstance()
                        .get(Calendar.HOUR_OF_DAY);

        String message;

        if (hour >= 5 && hour < 12)
            message = "Good Morning ☀️";

        else if (hour >= 12 && hour < 17)
            message = "Good Afternoon 🌤️";

        else if (hour >= 17 && hour < 21)
            message = "Good Evening 🌙";

        else
            message = "Good Night 🌙";

        greetingText.setText(message);
    }

    /**
     * Every field is filled from the cache at once, so the screen is complete without the network.
     * A missing key shows as blank text.
     */
    private void loadProfile() {

        SharedPreferences prefs =
                getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        String email =
                prefs.getString("email","");

        String cachedName =
                prefs.getString("name","");

        /*
         * SHOW CACHED NAME FIRST
         */

        if(!cachedName.isEmpty()){

            // An empty cached name leaves nameTv unchanged, unlike the other fields, which are set
            // even to an empty string.
            nameTv.setText(cachedName);
        }

        /*
         * LOAD CACHED PROFILE
         */

        emailTv.setText(
                prefs.getString("email","")
        );

        mobileTv.setText(
                prefs.getString("mobile","")
        );

        dobTv.setText(
                prefs.getString("dob","")
        );

        ageTv.setText(
                prefs.getString("age","")
        );

        genderTv.setText(
                prefs.getString("gender","")
        );

        maritalTv.setText(
                prefs.getString("marital_status","")
        );

        cityTv.setText(
                prefs.getString("city","")
        );

        stateTv.setText(
                prefs.getString("state","")
        );

        livingTv.setText(
                prefs.getString("living_arrangement","")
        );

        supportTv.setText(
                prefs.getString("support_system","")
        );

        categoryTv.setText(
                prefs.getString("category","")
        );

        familyTv.setText(
                prefs.getString("family_type","")
        );

        // The cached email is URL-encoded as the query value. The fetch is sent even when no email
        // is stored.
        String URL =
                "https://app-backend.example/api/get_profile.php?email=" + Uri.encode(email);

        JsonObjectRequest request =
                new JsonObjectRequest(

                        Request.Method.GET,

                        URL,

                        null,

                        response -> {

                            try {

                                /*
                                 * FETCH & SAVE LATEST PROFILE
                                 */

                                SharedPreferences.Editor editor =
                                        prefs.edit();

                                // The server sends this value as full_name, but it is cached under
                                // name, which is the key the form and this screen read.
                                String fullName =
                                        response.getString("full_name");

                                // Upper-cases only the first character, so "abc" becomes "Abc". An
                                // empty value is skipped because substring(0,1) would throw on it.
                                fullName = fullName.isEmpty() ? fullName :
                                        fullName.substring(0,1).toUpperCase()
                                                + fullName.substring(1);

                                nameTv.setText(fullName);

                                editor.putString("name", fullName);

                                String mail =
                                        response.getString("email");

                                emailTv.setText(mail);

                                editor.putString("email", mail);

                                String mobile =
                                        response.getString("mobile");

                                mobileTv.setText(mobile);

                                editor.putString("mobile", mobile);

                                String dob =
                                        response.getString("dob");

                                dobTv.setText(dob);

                                editor.putString("dob", dob);

                                String age =
                                        response.getString("age");

                                ageTv.setText(age);

                                editor.putString("age", age);

                                String gender =
                                        response.getString("gender");

                                genderTv.setText(gender);

                                editor.putString("gender", gender);

                                String marital =
                                        response.getString("marital_status");

                                maritalTv.setText(marital);

                                editor.putString(
                                        "marital_status",
                                        marital
                                );

                                String city =
                                        response.getString("city");

                                cityTv.setText(city);

                                editor.putString("city", city);

                                String state =
                                        response.getString("state");

                                stateTv.setText(state);

                                editor.putString("state", state);

                                String living =
                                        response.getString("living_arrangement");

                                livingTv.setText(living);

                                editor.putString(
                                        "living_arrangement",
                                        living
                                );

                                String support =
                                        response.getString("support_system");

                                supportTv.setText(support);

                                editor.putString(
                                        "support_system",
                                        support
                                );

                                String category =
                                        response.getString("category");

                                categoryTv.setText(category);

                                editor.putString(
                                        "category",
                                        category
                                );

                                String family =
                                        response.getString("family_type");

                                familyTv.setText(family);

                                editor.putString(
                                        "family_type",
                                        family
                                );

                                editor.apply();

                            } catch (Exception e) {

                                e.printStackTrace();

                                // Shows the exception text to the user as a long toast. The cached
                                // values already on screen stay as they are.
                                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();

                            }

                        },

                        error -> error.printStackTrace()
                );

        queue.add(request);
    }
}
