/*
 * Checks the settings screen that a first start opens: the terms dialog, Save with valid and
 * invalid fields, Cancel and Back, and reopening with saved values. firstRun() starts the dialer
 * with no saved credentials and builds SettingActivity from the intent the dialer started for a
 * result. Tests hand the screen's result back with receiveResult, as the system would.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final TestRule operator = Host.operator();

    /**
     * Set by firstRun(); this is the dialer that receives the settings result.
     */
    private MainActivity dialer;
    private Intent settingsIntent;

    /** A first start: the dialer opens the settings screen. */
    private SettingActivity firstRun() {
        dialer = Host.start(new Intent()).get();
        // Taken from the started-for-result record, so the result can later be delivered back
        // against the same intent.
        settingsIntent = shadowOf(dialer).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
    }

    private static void type(SettingActivity settings, String user, String password, String operatorCode) {
        settings.userInput.setText(user);
        settings.passwordInput.setText(password);
        settings.operatorCodeInput.setText(operatorCode);
        settings.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void firstRunAcceptsTermsSavesAndSignsIn() throws Exception {
        SettingActivity settings = firstRun();
        assertEquals("Dialer: Configuration (v 1.0)", settings.getTitle().toString());
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) terms.findViewById(R.id.txtTC)).getText().toString().startsWith("Terms and Conditions"));

        // Accepting writes hbAccepted.txt and keeps the screen open for input.
        Host.click(terms, DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.getFileStreamPath("hbAccepted.txt").exists());
        assertFalse(settings.isFinishing());

        // Spaces are removed before saving: " alice " is stored as "alice", and "sec ret" as
        // "secret".
        type(settings, " alice ", "sec ret", "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The result is handed to the dialer by hand, and the dialer then signs in with the saved
        // values.
        shadowOf(dialer).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        Host.waitFor("Ready", () -> Host.text(dialer, R.id.txtStatus1).equals("Ready"));
        SettingsStore saved = new SettingsStore(dialer);
        // A fresh SettingsStore reads the values back from the file rather than from the screen.
        assertTrue(saved.loadSettings());
        assertEquals("alice", saved.userName);
        assertEquals("secret", saved.password);
        assertEquals("123456", saved.operatorCode);
    }

    @Test
    public void declinedTermsCloseTheScreen() {
        SettingActivity settings = firstRun();
        // Declining finishes the screen as canceled and records no acceptance.
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertFalse(settings.getFileStreamPath("hbAccepted.txt").exists());
    }

    @Test
    public void anEmptyFieldIsInvalidData() {
        SettingActivity settings = firstRun();
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // A password of a single space counts as empty once spaces are dropped, so Save shows a
        // toast and the screen stays open.
        type(settings, "alice", " ", "123456");
        assertEquals("Invalid data!", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void cancelAndBackLeaveNothingChanged() {
        SettingActivity settings = firstRun();
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        settings.userInput.setText("alice");
        settings.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Cancel writes no settings file, and the dialer that receives the canceled result
        // schedules no retry.
        shadowOf(dialer).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertFalse(dialer.getFileStreamPath("hbSetting.dat").exists());
        assertNull(dialer.retryTask);

        // A new screen built from the same intent; Back alone finishes it.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    @Test
    public void savedSettingsReopenFilledInWithoutTerms() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        // Clears the dialogs recorded during sign-in, so any dialog the reopened screen shows
        // would be the latest one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals("alice", settings.userInput.getText().toString());
        assertEquals("secret", settings.passwordInput.getText().toString());
        assertEquals("123456", settings.operatorCodeInput.getText().toString());
        // With settings already saved, the screen shows no terms dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
