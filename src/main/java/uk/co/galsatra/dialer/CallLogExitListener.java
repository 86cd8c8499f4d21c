/*
 * Closes the call log screen with RESULT_CANCELED when its exit button is pressed, so MainActivity
 * leaves the dial field as it was.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.view.View;

final class CallLogExitListener implements View.OnClickListener {

	final CallLogActivity activity;
	CallLogExitListener(CallLogActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {	
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
		
	}
}
