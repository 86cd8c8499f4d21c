/*
 * Checks what one start does when a call log and credentials are already saved. It loads the
 * settings, reads the log into CallLogManager, binds the service back to the activity, registers
 * the connectivity and phone-state receivers, and schedules one alarm. After that, sign-in reaches
 * Ready and the balance is shown.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.DataOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final TestRule operator = Host.operator();

    @Test
    public void startLoadsTheLogBindsTheServiceAndSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One entry, written field by field with DataOutputStream; loading it must give exactly
        // one entry.
        try (DataOutputStream log = new DataOutputStream(app.openFileOutput("hbCallLog", 0))) {
            log.writeUTF("00441234567");
            log.writeLong(65);
            log.writeUTF("Mon 2026-12-14 [10:00:00 AM]");
            log.writeBoolean(false);
        }
        Host.saveCredentials("alice", "secret", "123456");
        MainActivity activity = Host.start(new Intent()).get();

        // These checks run right after setup, before the looper is idled, so they cover only what
        // start-up does before returning.
        assertEquals("alice", activity.settings.userName);
        assertEquals(1, CallLogManager.instance.entries.size());
        assertSame(activity, Host.service.mainActivity);
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // Sign-in and the balance come over the network, so both are waited for in real time.
        Host.waitFor("Ready", () -> Host.text(activity, R.id.txtStatus1).equals("Ready"));
        assertEquals("Dialer - Registered", activity.getTitle().toString());
        Host.waitFor("the balance", () -> Host.text(activity, R.id.txtBalance).equals("Balance: 5.00"));
    }
}
