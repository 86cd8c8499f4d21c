/*
 * Robolectric tests that run whole calls through the dial field and the call button, with the
 * PlayedAudio shadow counting audio writes and tracking the loudest sample. The call work happens
 * outside the main thread, so every outcome is awaited with Host.waitFor. The tests check the
 * status lines, the title, the call button's icon, the hands-free buttons, the audio mode, the
 * call log and the balance. The three accounts differ only in how the server answers them, since
 * this class sets up nothing per account.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class CallTest {
    @Rule
    public final TestRule operator = Host.operator();

    /** Every text the status line shows, in order. */
    private static List<String> shown(MainActivity activity, int id) {
        // Recording every afterTextChanged value keeps brief texts such as "Calling...", which a
        // later update would overwrite before the assertion runs.
        List<String> texts = new CopyOnWriteArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static void dial(MainActivity activity, String number) {
        activity.dialNumberInput.setText(number);
        activity.callButton.performClick();
    }

    @Test
    public void callConnectsCarriesAudioBothWaysAndHangsUp() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        List<String> line2 = shown(activity, R.id.txtStatus2);
        // The counters are static, so each test resets them before counting its own call.
        PlayedAudio.soundWrites.set(0);
        PlayedAudio.peak.set(0);

        dial(activity, "00441234567");
        Host.waitFor("Connected", () -> Host.text(activity, R.id.txtStatus1).equals("Connected"));
        assertTrue(line2.contains("Calling..."));
        assertEquals("Dialer - Connected", activity.getTitle().toString());
        assertEquals(R.drawable.call_end, shadowOf(activity.callButton.getDrawable()).getCreatedFromResId());
        Host.waitFor("the timer", () -> Host.text(activity, R.id.txtStatus2).matches("00:0[1-9]"));
        Host.waitFor("echoed audio", () -> PlayedAudio.soundWrites.get() > 3);
        // the microphone's gain, tan(1.38) about 5.2, lifts the 8000 spoken well past 16000
        Host.waitFor("the microphone's gain", () -> PlayedAudio.peak.get() > 16000);

        // A second press of the call button during a call hangs it up.
        activity.callButton.performClick();
        Host.waitFor("Ready", () -> Host.text(activity, R.id.txtStatus1).equals("Ready"));
        assertTrue(line2.contains("Call Cancelled"));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Host.waitFor("the normal audio mode", () -> audio.getMode() == AudioManager.MODE_NORMAL);
        Host.waitFor("the log", () -> CallLogManager.instance.entries.size() == 1);
        assertTrue(Host.text(activity, R.id.txtStatus2).matches("Last Call \\[ 00:0\\d \\]"));
        CallLogEntry entry = (CallLogEntry) CallLogManager.instance.entries.get(0);
        assertEquals("00441234567", entry.number);
        assertTrue(entry.duration > 0);
        assertTrue(activity.getFileStreamPath("hbCallLog").exists());
        assertEquals(R.drawable.call, shadowOf(activity.callButton.getDrawable()).getCreatedFromResId());
        // The balance is fetched again after the call, and it now starts with 4.9.
        Host.waitFor("the new balance", () -> Host.text(activity, R.id.txtBalance).matches("Balance: 4\\.9\\d"));
    }

    @Test
    public void removingTheTrailingBytesShortensThePacket() {
        PacketBuffer packet = PacketBuffer.obtain();
        packet.setData(new byte[]{1, 2, 3, 4, 5, 6});
        // Removing the last two of six bytes, from offset 4, leaves a length of 4.
        packet.remove(4, 2);
        assertEquals(4, packet.length);
        packet.recycle();
    }

    @Test
    public void serverEndsTheCallWhenTheBalanceIsSpent() throws Exception {
        MainActivity activity = Host.signedIn("bob", "pass");
        List<String> line2 = shown(activity, R.id.txtStatus2);
        dial(activity, "0044999");
        Host.waitFor("Connected", () -> Host.text(activity, R.id.txtStatus1).equals("Connected"));
        Host.waitFor("Call Completed", () -> line2.contains("Call Completed"));
        Host.waitFor("the log", () -> CallLogManager.instance.entries.size() == 1);
        assertEquals("Ready", Host.text(activity, R.id.txtStatus1));
        Host.waitFor("the spent balance", () -> Host.text(activity, R.id.txtBalance).equals("Balance: 0.00"));
    }

    @Test
    public void callWithNoBalanceIsRefused() throws Exception {
        MainActivity activity = Host.signedIn("carol", "pass");
        dial(activity, "0044999");
        // A refused call shows "Call Disconnected", leaves the session idle and writes nothing to
        // the log.
        Host.waitFor("Call Disconnected", () -> Host.text(activity, R.id.txtStatus2).equals("Call Disconnected"));
        assertEquals("Ready", Host.text(activity, R.id.txtStatus1));
        assertTrue(activity.callSession.idle);
        assertEquals(0, CallLogManager.instance.entries.size());
    }

    @Test
    public void handsFreeSwitchesTheSpeakerDuringACall() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        PlayedAudio.soundWrites.set(0);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        dial(activity, "00441234567");
        Host.waitFor("Connected", () -> Host.text(activity, R.id.txtStatus1).equals("Connected"));
        // While connected, the hands-free button takes the place of backspace.
        assertEquals(View.VISIBLE, activity.handsFreeOnButton.getVisibility());
        assertEquals(View.GONE, activity.backspaceButton.getVisibility());
        Host.waitFor("echoed audio", () -> PlayedAudio.soundWrites.get() > 3);

        activity.handsFreeOnButton.performClick();
        // Pressing it swaps the hands-free buttons and turns the speakerphone on.
        assertEquals(View.VISIBLE, activity.handsFreeOffButton.getVisibility());
        assertEquals(View.GONE, activity.handsFreeOnButton.getVisibility());
        Host.waitFor("speaker on", audio::isSpeakerphoneOn);
        // the player clears its switch request after switching; a press before that is lost
        int written = PlayedAudio.soundWrites.get();
        Host.waitFor("the switch done", () -> PlayedAudio.soundWrites.get() > written);

        activity.handsFreeOffButton.performClick();
        assertEquals(View.VISIBLE, activity.handsFreeOnButton.getVisibility());
        Host.waitFor("speaker off", () -> !audio.isSpeakerphoneOn());
    }
}
