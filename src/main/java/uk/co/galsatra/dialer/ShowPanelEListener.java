package uk.co.galsatra.dialer;

import android.view.View;

/**
 * Calls flushAudio first when the session is mediating, then hides backspace and hands-free-on and
 * shows only hands-free-off.
 */
final class ShowPanelEListener implements View.OnClickListener {
	
	final MainActivity activity;
	ShowPanelEListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick(View view) {
		if (null != activity.callSession && activity.callSession.mediating) {
			activity.callSession.flushAudio();
		}
		activity.handsFreeOnButton.setVisibility(View.GONE);
		activity.backspaceButton.setVisibility(View.GONE);
		activity.handsFreeOffButton.setVisibility(View.VISIBLE);
	}
}
