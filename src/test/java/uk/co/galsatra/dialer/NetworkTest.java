/*
 * Checks how the signed-in dialer reacts to its surroundings. It covers connectivity and
 * phone-state broadcasts delivered straight to the app's receivers, the keep-alive alarm routed
 * through the service, and shutdown from the Back key. It also checks UdpClient when stopped
 * before running or aimed at a host that does not resolve. Delays in the app are stepped with the
 * main looper's clock (idleFor), while answers from OperatorServer are waited for in real time
 * with Host.waitFor.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Rule
    public final TestRule operator = Host.operator();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A broadcast as a device delivers it to a receiver that an activity registered: with that
     * activity as the context (Robolectric hands its ContextImpl instead).
     */
    private void broadcast(Intent intent) {
        // Calls each matching receiver directly instead of sending the broadcast, so that the
        // context passed is the activity. The looper is idled afterward so that work the receivers
        // post runs before the test checks.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(Host.activity, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's connectivity broadcast, as the network goes or comes back. */
    private void network(boolean connected) {
        // The shadow ConnectivityManager is set first, so code that queries the network on receipt
        // sees the same state the extra reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(connected);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    private void phone(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void lostConnectionIsShownAfterSevenSecondsAndSignsInAgainOnReturn() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        network(false);
        // Losing the network stops the session from accepting at once, but keeps the session.
        assertFalse(activity.callSession.accepting.get());
        // idleFor advances the looper clock by seven seconds in one step, which lets the delayed
        // loss take effect and drop the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(activity.callSession);
        assertEquals("Dialer - Connection Lost", activity.getTitle().toString());
        assertEquals("Connection Lost", Host.text(activity, R.id.txtStatus1));

        // On return, the dialer signs in again from scratch, so the test waits in real time for
        // Ready.
        network(true);
        Host.waitFor("Ready", () -> Host.text(activity, R.id.txtStatus1).equals("Ready"));
        assertEquals("Dialer - Registered", activity.getTitle().toString());
    }

    @Test
    public void connectionBackWithinSevenSecondsLosesNothing() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        // Kept so the test can show that the same session survives a short loss.
        CallEngine session = activity.callSession;
        network(false);
        activity.dialNumberInput.setText("00441234567");
        activity.callButton.performClick();
        // While disconnected, a call attempt is refused with this toast.
        assertEquals("No Network available", ShadowToast.getTextOfLatestToast());

        // Three seconds down plus five after return covers the seven-second delay. The session
        // must still be the one from before, and accepting again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        network(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.callSession == session && session.accepting.get());
        assertEquals("Ready", Host.text(activity, R.id.txtStatus1));
        assertEquals("Dialer - Registered", activity.getTitle().toString());
    }

    @Test
    public void gsmCallHangsUpTheVoipCallAndRingingSetsTheAudioMode() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        // Ringing alone switches the audio mode to MODE_IN_CALL, before any VoIP call exists.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());

        activity.dialNumberInput.setText("00441234567");
        activity.callButton.performClick();
        Host.waitFor("Connected", () -> Host.text(activity, R.id.txtStatus1).equals("Connected"));
        // Answering the GSM call (off-hook) hangs up the connected VoIP call: the session goes
        // idle and the status returns to Ready.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(activity.callSession.idle);
        Host.waitFor("Ready", () -> Host.text(activity, R.id.txtStatus1).equals("Ready"));
    }

    @Test
    public void gsmCallBeforeSignInChangesNothing() {
        MainActivity activity = Host.start(new Intent()).get();
        // Before sign-in there is no session, and the off-hook broadcast must neither create one
        // nor throw.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(activity.callSession);
    }

    @Test
    public void udpClientStoppedBeforeItRunsOrAimedAtAnUnknownHostFailsQuietly() {
        // Neither part asserts anything: the test passes if run() returns and nothing throws.
        UdpClient stopped = new UdpClient(1, null);
        stopped.stopAndDestroy();
        stopped.run();

        UdpClient unresolved = new UdpClient(2, null);
        unresolved.open();
        // The .invalid top-level name never resolves, so this checks that send and stopAndDestroy
        // survive an unresolved address.
        unresolved.setRemoteAddress("no-such-host.invalid", 5000);
        unresolved.send(new byte[]{1, 2});
        unresolved.stopAndDestroy();
    }

    @Test
    public void keepAliveAlarmReachesTheServerThroughTheService() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Signing in leaves a repeating alarm at the KEEP_ALIVE_MS interval.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(MainActivity.KEEP_ALIVE_MS, alarm.getIntervalMs());
        // every fifth keep-alive carries the registration; the server's 69 answer asks for one more
        for (int i = 1; i <= 5; i++) {
            // Firing the alarm only makes the app start GalsaTraService. Robolectric records the
            // start without running it, so the test passes the intent to the bound service itself.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(GalsaTraService.class.getName(), start.getComponent().getClassName());
            Host.service.onStartCommand(start, 0, i);
        }
        // Waits in real time, because the 69 answer comes from OperatorServer's tunnel thread over
        // UDP.
        Host.waitFor("the server's 69", () -> activity.callSession.keepAliveCounter.get() == 7);
    }

    @Test
    public void backAsksAndYesShutsTheDialerDown() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        // Only a key-down is sent; the confirmation dialog appears in answer to it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // "No" dismisses the dialog and leaves the dialer running.
        Host.click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // "Yes" shuts everything down: the session is dropped, the service is unbound and stopped,
        // and the keep-alive alarm is cancelled.
        assertNull(activity.callSession);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(GalsaTraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // Finishing comes after the rest of the shutdown, so the test waits for it.
        Host.waitFor("the end", activity::isFinishing);
    }
}
