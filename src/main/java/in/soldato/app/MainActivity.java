/*
 * Signs a user in. A button click validates the email and password fields and posts them as form
 * parameters through Volley. On a success reply it caches the user's id, email, name and mobile in
 * the BTCA_APP preferences, opens DashboardActivity and finishes itself. Any other status shows
 * the reply's message in a toast, and a network or HTTP error shows a fixed toast. The queue is
 * created in onCreate and has every request cancelled in onDestroy, so cancelled requests deliver
 * no callbacks to a destroyed screen.
 */
package in.soldato.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    EditText emailEt, passwordEt;
    Button loginBtn;
    String LOGIN_URL = "https://portal.example/app-api/login.php";
    /**
     * Created in onCreate; login and onDestroy both assume it is already set.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        queue = Volley.newRequestQueue(this);

        emailEt = findViewById(R.id.emailEt);
        passwordEt = findViewById(R.id.passwordEt);
        loginBtn = findViewById(R.id.loginBtn);

        loginBtn.setOnClickListener(v -> login());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The filter accepts every request, so all queued and in-flight requests are cancelled
        // before the queue stops.
        queue.cancelAll(request -> true);

        queue.stop();
    }

    private void login() {

        // Only the email is trimmed; the password is sent exactly as typed, so leading or trailing
        // spaces count.
        String email = emailEt.getText().toString().trim();
        String password = passwordEt.getText().toString();

        // Email is checked first and the method returns at the first empty field, so one click
        // shows at most one field error and sends nothing.
        if (email.isEmpty()) {

            emailEt.setError("Enter your email");
            return;
        }

        if (password.isEmpty()) {

            passwordEt.setError("Enter your password");
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                LOGIN_URL,
                response -> {

                    try {

                        JSONObject obj = new JSONObject(response);

                        // getString throws when a key is missing, which lands in the catch below
                        // before apply runs, so a partial reply saves nothing and the user stays
                        // here.
                        if (obj.getString("status").equals("success")) {

                            SharedPreferences.Editor editor =
                                    getSharedPreferences("BTCA_APP", MODE_PRIVATE).edit();

                            editor.putString("user_id", obj.getString("user_id"));
                            editor.putString("email", obj.getString("email"));
                            editor.putString("name", obj.getString("name"));
                            editor.putString("mobile", obj.getString("mobile"));
                            // apply writes to disk in the background, but the new values are
                            // readable from the preferences at once, before the dashboard starts.
                            editor.apply();

                            startActivity(new Intent(MainActivity.this, DashboardActivity.class));
                            // Finishing removes the login screen from the back stack, so Back from
                            // the dashboard does not return here.
                            finish();

                        } else {

                            Toast.makeText(this, obj.getString("message"), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                },
                error -> Toast.makeText(this, "Unable to reach the server", Toast.LENGTH_LONG).show()
        ) {

            @Override
            protected Map<String, String> getParams() {

                // Volley form-encodes this map as the POST body; the values are the locals
                // captured when login ran.
                Map<String, String> params = new HashMap<>();

                params.put("email", email);
                params.put("password", password);

                return params;
            }
        };

        queue.add(request);
    }
}
