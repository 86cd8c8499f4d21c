/*
 * Dialog button handler that only cancels the dialog it belongs to and leaves the activity as it
 * is.
 */
package uk.co.galsatra.dialer;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	CancelDialogListener(MainActivity ma) {
		activity = ma;
	}
	public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
	}	
}
