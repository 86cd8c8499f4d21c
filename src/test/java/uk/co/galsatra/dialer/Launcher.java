/*
 * Runs the dialer once by hand: it has no assertions and prints what the screens show instead. If
 * the first start launches another activity, that screen is built and the terms are accepted when
 * uid is given. The fields are then filled from system properties, Save is pressed, and the result
 * is handed back to the dialer. It then waits up to 10 s for a final status and prints it.
 */
package uk.co.galsatra.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: MainActivity under Robolectric, its host. A first start opens the settings
 * screen; -Duid, -Dpw and -Dopc are typed into it (terms accepted, Save). Prints what the screens
 * show. Run as the README says: mvn -q test -Dtest=Launcher -Duid=... -Dpw=... -Dopc=...
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity dialer = Host.start(new Intent(Intent.ACTION_MAIN)).get();
        // This is null when the dialer started no activity; the whole settings step is then
        // skipped.
        Intent settingsIntent = shadowOf(dialer).getNextStartedActivity();
        if (settingsIntent != null) {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
            System.out.println("== " + settings.getTitle());
            AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
            if (terms != null && terms.isShowing()) {
                System.out.println(((TextView) terms.findViewById(R.id.txtTC)).getText());
                // Without -Duid, the run stops after showing the terms and leaves them unaccepted.
                if (System.getProperty("uid") == null) {
                    System.out.println("(start with -Duid=<user> -Dpw=<password> -Dopc=<operator code> to accept and sign in)");
                    return;
                }
                Host.click(terms, DialogInterface.BUTTON_POSITIVE);
            }
            // A missing property types an empty field.
            settings.userInput.setText(System.getProperty("uid", ""));
            settings.passwordInput.setText(System.getProperty("pw", ""));
            settings.operatorCodeInput.setText(System.getProperty("opc", ""));
            settings.findViewById(R.id.btnSave).performClick();
            // Only a finishing screen has a result to hand back. receiveResult delivers it to the
            // dialer as onActivityResult would.
            if (settings.isFinishing()) {
                shadowOf(dialer).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
            }
        }
        // Waits for either a refusal status or Ready with a balance shown. A timeout is printed
        // rather than thrown, so the screens are printed either way.
        try {
            Host.waitFor("the dialer", () -> Host.text(dialer, R.id.txtStatus1).matches("Invalid.*|Unknown.*|Sign-in failed")
                    || Host.text(dialer, R.id.txtStatus1).equals("Ready") && Host.text(dialer, R.id.txtBalance).length() > 0);
        } catch (AssertionError e) {
            System.out.println("(" + e.getMessage() + ")");
        }
        System.out.println("== " + dialer.getTitle());
        System.out.println("status:  " + Host.text(dialer, R.id.txtStatus1) + " " + Host.text(dialer, R.id.txtStatus2));
        System.out.println("balance: " + Host.text(dialer, R.id.txtBalance));
        System.out.println("number:  " + Host.text(dialer, R.id.txtDialNumber));
    }
}
