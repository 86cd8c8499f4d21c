/*
 * Handles the single call/hang-up button: when the session is idle it dials the typed string or
 * runs one of two maintenance codes, and otherwise it hangs up.
 */
package uk.co.galsatra.dialer;

import android.view.View;
import android.widget.Toast;

import java.io.File;

final class CallButtonListener implements View.OnClickListener {
	
	final MainActivity activity;
	CallButtonListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick(View paramView) {
		// A tap within 900 ms of the previous tap is ignored, and the timestamp updates even for
		// ignored taps: after a counted tap at 0 ms, taps at 500 and 1200 ms are both ignored,
		// since 1200 is only 700 ms after 500.
		long now = System.currentTimeMillis() - activity.startTimeMillis;
		activity.startTimeMillis = System.currentTimeMillis();
		if (now < 900L) {
			return;
		}
		if (null == activity.callSession)
			return;
		if (activity.callSession.idle) {
			// This is call button
			if (!activity.callSession.accepting.get()) {
				activity.showToast(activity, "No Network available", Toast.LENGTH_SHORT);
				return;
			}
			String dialString = activity.dialNumberInput.getText().toString().trim();
			if (dialString.equals(activity.settings.settingFileDeleteCode)) {
				activity.deleteFile("hbExtraSeting.dat");
				activity.deleteFile("hbSetting.dat");
			} else if (dialString.equals("004782900")) {
				boolean success = false;
				File file = activity.getFileStreamPath("hbCallLog");
				// The in-memory log is cleared only when the file deletion succeeds, so the two
				// stay in step.
				if (file.delete()) {
					success = true;
				} else {
					success = false;
				}
				if (success) {
					Toast.makeText(activity, "Call Log Deleted!", Toast.LENGTH_SHORT).show();
					CallLogManager clm = CallLogManager.instance;
					clm.entries.clear();
				} else {
					Toast.makeText(activity, "Call Log Could NOT be Deleted!", Toast.LENGTH_SHORT).show();
				}
				return;
			} else {
				activity.callSession.makeCall(dialString);
			}
		} else {
			// This is hang up button
			activity.callSession.hangUp();
		}
	}
}
