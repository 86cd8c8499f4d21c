/*
 * Dialog button handler that shuts down the activity's service, whichever button id it receives.
 */
package uk.co.galsatra.dialer;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	ConfirmDialogListener(MainActivity ma) {
		activity = ma;
	}
	public final void onClick(DialogInterface dialog, int id){
		activity.shutDownService(); 
	}	
}
