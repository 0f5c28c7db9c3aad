package in.soldato.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared steps of the tests: a fresh backend stand-in, the seeded user signed in, waiting for answers. */
final class TestSupport {

    static final String EMAIL = "asha.verma@example.com";

    private TestSupport() {}

    /** The running stand-in, back to its seed data. */
    static Backend backend() {
        Backend backend = Backend.start();
        backend.reset();
        return backend;
    }

    /** Adds a row of the given columns and values to a table of the stand-in; returns it. */
    static Map<String, String> addRow(Backend backend, String table, String... columnsAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        synchronized (backend) {
            backend.tables.get(table).add(row);
        }
        return row;
    }

    /** The text that the TextView id of the activity shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Stores what MainActivity stores for the seeded account. */
    static void signIn() {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE)
                .edit()
                .putString("user_id", "1")
                .putString("email", EMAIL)
                .putString("name", "Asha Verma")
                .putString("mobile", "9876543210")
                .commit();
    }

    /** Idles the main looper until done holds, as the answers arrive on Volley's and OkHttp's threads. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for the screen to change");
    }
}
