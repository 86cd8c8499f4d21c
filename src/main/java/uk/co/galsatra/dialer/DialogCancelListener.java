/*
 * Dialog button handler that refills the settings screen's fields through setFields and then
 * cancels only the dialog, leaving the screen open.
 */
package uk.co.galsatra.dialer;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	
	final SettingActivity activity;
	
	DialogCancelListener(final SettingActivity activity) { this.activity = activity; }

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.setFields();
		dialog.cancel();
	}
}
