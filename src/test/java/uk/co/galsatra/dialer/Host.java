package uk.co.galsatra.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Robolectric's side of the host: the bound service, a microphone at speech speed, the main looper. */
final class Host {
    static GalsaTraService service;

    /** Credentials as the settings screen leaves them (SettingsStore.saveSettings). */
    static void saveCredentials(String user, String password, String operatorCode) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("hbSetting.dat", 0)) {
            out.write((user + "\t" + password + "\t" + operatorCode + "\t\t").getBytes());
        }
    }

    static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(GalsaTraService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalsaTraService.class), service.onBind(null));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    samples[offset + i] = (short) (8000 * Math.sin(i * Math.PI / 10));
                }
                return size;
            }
        });
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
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

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
