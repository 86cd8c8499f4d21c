/*
 * Dialog button handler that leaves the whole settings screen with RESULT_CANCELED rather than
 * just dismissing the dialog, so the caller receives no settings.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.content.DialogInterface;

final class DialogExitListener implements DialogInterface.OnClickListener {
	
	final SettingActivity activity;
	
	DialogExitListener(final SettingActivity activity) { this.activity = activity; }
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}	
}
