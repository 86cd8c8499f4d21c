/*
 * Sets up the app under Robolectric for the tests. start() creates GalsaTraService and binds it,
 * feeds every AudioRecord a paced tone, and builds MainActivity, keeping the service and activity
 * in static fields. The rule from operator() clears those fields after each test. signedIn()
 * writes the credentials file before start() so the activity finds them, then runs the main looper
 * until the status reads Ready. waitFor() and click() drain the main looper, because work posted
 * to it only runs when a test idles it.
 */
package uk.co.galsatra.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.OperatorServer;

/** Robolectric's side of the host: the bound service, a microphone at speech speed, the main looper. */
final class Host {
    /**
     * Set by start(). Tests reach the service through it, for example to hand it start commands
     * themselves.
     */
    static GalsaTraService service;
    /**
     * The activity of the current test. after() stops its sessions and clears it, so a test that
     * never called start() leaves it null and nothing is stopped.
     */
    static MainActivity activity;

    /** The operator stand-in for one test; the test's call session is stopped after it. */
    static TestRule operator() {
        return new ExternalResource() {
            private OperatorServer server;

            @Override
            protected void before() throws IOException {
                // The path is relative to the working directory, so the tests must run from the
                // project root, where stubs/operator.txt lies.
                server = OperatorServer.start(Paths.get("stubs/operator.txt"));
            }

            @Override
            protected void after() {
                // The field is static and outlives a test, so it is cleared here; otherwise the
                // next test's rule would stop this test's activity again.
                if (activity != null) {
                    activity.stopSessions();
                    activity = null;
                }
                server.close();
            }
        };
    }

    /** Saved credentials of a stand-in account, started, signed in and registered. */
    static MainActivity signedIn(String user, String password) throws IOException {
        // 123456 is the operator code the sign-in tests expect to be accepted; SignInTest saves
        // 999999 to get a refusal instead.
        saveCredentials(user, password, "123456");
        MainActivity dialer = start(new Intent()).get();
        waitFor("Ready", () -> text(dialer, R.id.txtStatus1).equals("Ready"));
        return dialer;
    }

    /** Credentials as the settings screen leaves them (SettingsStore.saveSettings). */
    static void saveCredentials(String user, String password, String operatorCode) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("hbSetting.dat", 0)) {
            // Three fields and two trailing tabs, for example "alice\tsecret\t123456\t\t".
            // getBytes() uses the platform charset.
            out.write((user + "\t" + password + "\t" + operatorCode + "\t\t").getBytes());
        }
    }

    static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and its binder registered before the activity is built, so the
        // activity's bindService during setup() connects to this very instance.
        service = Robolectric.setupService(GalsaTraService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalsaTraService.class), service.onBind(null));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/8 ms paces reads at 8000 samples per second; for example, a
                    // read of 160 samples takes 20 ms.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    // A sine with amplitude 8000 and a period of 20 samples, since i·π/10 reaches
                    // 2π at i = 20. It restarts at phase 0 on every read. At 8000 samples per
                    // second this is 400 Hz.
                    samples[offset + i] = (short) (8000 * Math.sin(i * Math.PI / 10));
                }
                return size;
            }
        });
        // setup() runs the activity through create, start and resume, so its start-up work is
        // already done or posted when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, because socket and server threads advance on their own.
        // The looper is idled on each pass so that results they post to the main thread get
        // handled.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        // Without the idle, a listener posted to the main looper would not yet have run when the
        // test checks.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
