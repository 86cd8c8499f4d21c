/*
 * A long press empties the dial input; returning false marks the long click as not consumed.
 */
package uk.co.galsatra.dialer;

import android.view.View;

final class ClearInputLongClickListener implements View.OnLongClickListener {
	
	final MainActivity activity;
	ClearInputLongClickListener(MainActivity ma) {
		activity = ma;
	}

	public final boolean onLongClick(View paramView) {
		activity.dialNumberInput.setText("");
		return false;
	}
}
