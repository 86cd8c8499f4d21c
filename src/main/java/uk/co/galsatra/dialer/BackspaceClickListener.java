/*
 * Deletes one character from the dial input by sending it a DEL key-down event, as a keyboard
 * backspace would.
 */
package uk.co.galsatra.dialer;

import android.view.KeyEvent;
import android.view.View;

final class BackspaceClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	BackspaceClickListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick(View view) {
		activity.dialNumberInput.dispatchKeyEvent(
			new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}
}
