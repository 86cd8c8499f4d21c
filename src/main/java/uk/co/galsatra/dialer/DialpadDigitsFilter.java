/*
 * Keeps the dial input to digits, '*' and '#'. An insert holding any other character is dropped
 * whole, so pasting "12a" adds nothing, while returning null keeps the text as given.
 */
package uk.co.galsatra.dialer;

import android.text.InputFilter;
import android.text.Spanned;

final class DialpadDigitsFilter implements InputFilter {

	final MainActivity activity;
	DialpadDigitsFilter(MainActivity ma) {
		activity = ma;
	}
	public final CharSequence filter(CharSequence source, int start,
			int end, Spanned dest, int dstart, int dend) {
		for (int i = start; i < end; i++) {
			if ((!Character.isDigit(source.charAt(i))) 
				&&  source.charAt(i) != '*' && source.charAt(i) != '#')
				return "";
		}
		return null;
	}    
}
