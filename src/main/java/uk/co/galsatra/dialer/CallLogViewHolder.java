/*
 * Holds the two text views of one call log row so getView can skip repeated findViewById lookups.
 */
package uk.co.galsatra.dialer;

import android.widget.TextView;

final class CallLogViewHolder {
	TextView line1;
	TextView line2;
	}
