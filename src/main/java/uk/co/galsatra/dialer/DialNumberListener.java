/*
 * On click, shows the configured brand name as a short toast, and does nothing when settings are
 * absent or the name is empty.
 */
package uk.co.galsatra.dialer;

import android.view.View;
import android.widget.Toast;

final class DialNumberListener implements View.OnClickListener {
	
	final MainActivity activity;
	DialNumberListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick(View view) {
		if (activity.settings != null)
			if (activity.settings.brandName.length() > 0) {
				activity.showToast(activity, activity.settings.brandName, Toast.LENGTH_SHORT);
			}
	}
}
