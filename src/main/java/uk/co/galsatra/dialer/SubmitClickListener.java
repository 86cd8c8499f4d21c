/*
 * Handles the settings form's submit button: it reads the user id, password and operator code,
 * removes surrounding whitespace and every space, and then either shows an "Invalid data!" toast
 * or returns the values.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

final class SubmitClickListener implements View.OnClickListener {
	
	final SettingActivity activity;
	
	SubmitClickListener(final SettingActivity activity) { this.activity = activity; }
	
	@Override
	public final void onClick(final View v) {
		activity.uid = activity.userInput.getText().toString().trim().replaceAll(" ", "");
		activity.password = activity.passwordInput.getText().toString().trim().replaceAll(" ", "");
		activity.operatorCode = activity.operatorCodeInput.getText().toString().trim().replaceAll(" ", "");
		// A field left empty or made only of spaces keeps the screen open so the user can correct
		// it.
		if (activity.uid.length() == 0 || activity.password.length() == 0 || activity.operatorCode.length() == 0) {
			Toast.makeText(activity, "Invalid data!", Toast.LENGTH_SHORT).show();
		}
		else {
			// The caller receives RESULT_OK with the values in the intent extras under the keys
			// UID, PW and OPC.
			final Bundle bundle = new Bundle();
			bundle.putString("UID", activity.uid);
			bundle.putString("PW", activity.password);
			bundle.putString("OPC", activity.operatorCode);
			final Intent iSendBack = new Intent();
			iSendBack.putExtras(bundle);
			activity.setResult(Activity.RESULT_OK, iSendBack);
			activity.finish();
		} // else
	}
}
