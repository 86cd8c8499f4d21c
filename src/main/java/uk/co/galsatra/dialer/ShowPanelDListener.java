/*
 * Shows only the hands-free-on button, hiding backspace and hands-free-off, and calls flushAudio
 * when the call session is mediating.
 */
package uk.co.galsatra.dialer;

import android.view.View;

final class ShowPanelDListener implements View.OnClickListener {
	
	final MainActivity activity;
	ShowPanelDListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick(View view) {
		activity.backspaceButton.setVisibility(View.GONE);
		activity.handsFreeOffButton.setVisibility(View.GONE);
		activity.handsFreeOnButton.setVisibility(View.VISIBLE);
		if (null != activity.callSession && activity.callSession.mediating) {
			activity.callSession.flushAudio();
		}
	}
}
