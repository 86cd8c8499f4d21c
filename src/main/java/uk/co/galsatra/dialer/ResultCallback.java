/*
 * Receives the Bundle an HttpRequestTask produces, on the main thread; it is null whenever the
 * request failed.
 */
package uk.co.galsatra.dialer;

import android.os.Bundle;

public interface ResultCallback {
	public void onResult(Bundle result);
	
}
