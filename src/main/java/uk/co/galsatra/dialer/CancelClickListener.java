/*
 * Button click handler that closes the settings screen and reports RESULT_CANCELED to the caller,
 * so no entered values are returned.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	
	final SettingActivity activity;
	
	CancelClickListener(final SettingActivity activity) { this.activity = activity; }
	
	@Override
	public final void onClick(final View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
