/*
 * Checks sign-in against OperatorServer. The configuration returned is applied and saved, and the
 * balance is shown. Each way of failing must reach the screen: a malformed URL, a wrong password
 * refused on the tunnel, an unknown operator code refused in the sign-in answer, and no network.
 * Each test saves credentials first and waits in real time for the status, because the answers
 * come from server and request threads.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final TestRule operator = Host.operator();

    @Test
    public void signInConfiguresAndSavesTheOperatorSettings() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        assertEquals("Dialer - Registered", activity.getTitle().toString());
        assertEquals(CallState.EHBCallReady, activity.callSession.state);
        SettingsStore saved = new SettingsStore(activity);
        // Reads back the configuration that sign-in saved: the reset code and the balance URL from
        // the server's answer.
        assertTrue(saved.loadExtraSettings());
        assertEquals("00011122233", saved.settingFileDeleteCode);
        assertEquals("http://127.0.0.1:8480/balance", saved.balanceUrl);
    }

    @Test
    public void balanceOfTheSignedInAccountIsShown() throws Exception {
        MainActivity activity = Host.signedIn("bob", "pass");
        // Bob's balance differs from Alice's, which shows the balance request names the signed-in
        // account; OperatorServer reads it from the User-Agent header.
        Host.waitFor("the balance", () -> Host.text(activity, R.id.txtBalance).equals("Balance: 0.02"));
    }

    @Test
    public void malformedAddressIsShownAsNoResponse() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        // The spaces make the URL malformed, so the GET fails without reaching a server and is
        // reported as no response.
        activity.settings.balanceUrl = "http://operator/balance of alice";
        activity.startBackgroundRequests();
        Host.waitFor("the failed GET", () -> Host.text(activity, R.id.txtStatus2).equals("No response from server"));

        // Resets the status line first, so the wait below can only be met by the POST's failure.
        activity.showStatus("", 1002, 2001);
        activity.sendRequest(MainActivity.PURPOSE_SIGN_IN, "http://operator/sign in", "alice", 1);
        Host.waitFor("the failed POST", () -> Host.text(activity, R.id.txtStatus2).equals("No response from server"));
    }

    @Test
    public void wrongPasswordIsRefusedByTheTunnel() throws Exception {
        // The operator code is right, so sign-in succeeds and a session exists. The tunnel's
        // registration then refuses the password, and the title never gains "Registered".
        Host.saveCredentials("alice", "wrong", "123456");
        MainActivity activity = Host.start(new Intent()).get();
        Host.waitFor("the refusal", () -> Host.text(activity, R.id.txtStatus1).equals("Invalid User Id/Password"));
        assertEquals(CallState.EHBInvalidUser, activity.callSession.state);
        assertEquals("Dialer", activity.getTitle().toString());
    }

    @Test
    public void unknownOperatorCodeIsRefusedOnScreen() throws Exception {
        // An unknown code is refused in the sign-in answer itself, so no session is ever created.
        Host.saveCredentials("alice", "secret", "999999");
        MainActivity activity = Host.start(new Intent()).get();
        Host.waitFor("the refusal", () -> Host.text(activity, R.id.txtStatus1).equals("Unknown operator code"));
        assertNull(activity.callSession);
    }

    @Test
    public void noNetworkAtSignInOffersTheWifiSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The network is marked down before start, so the first sign-in attempt already sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Host.saveCredentials("alice", "secret", "123456");
        MainActivity activity = Host.start(new Intent()).get();
        Host.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Network available", shadowOf(dialog).getMessage().toString());

        // The positive button opens the system Wi-Fi settings.
        Host.click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.wifi.WifiSettings", wifi.getComponent().getClassName());

        // Trying again shows the dialog again; its negative button only closes it, and no session
        // is created.
        activity.performAuthentication();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        Host.click(again, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(again.isShowing());
        assertNull(activity.callSession);
    }
}
