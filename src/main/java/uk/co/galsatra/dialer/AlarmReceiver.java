/*
 * Holds the CPU awake with a reference-counted partial wake lock only around the startService
 * call; the service's onStartCommand then sends a keep-alive when a call session is linked.
 */
package uk.co.galsatra.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Starts GalsaTraService on each alarm broadcast. All receivers share one static wake lock.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Created on the first acquire and then kept for the life of the process; both accessors
	 * synchronize on the class.
	 */
	private static PowerManager.WakeLock sWakeLock = null;
	private static synchronized void releaseWakeLock() {
		if (sWakeLock != null) {
			sWakeLock.release();
		}
	}
	private static synchronized void acquireWakeLock(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KingtelService");
			// With reference counting, each acquire pairs with one release, so overlapping
			// broadcasts keep the CPU awake until the last one releases.
			sWakeLock.setReferenceCounted(true);
		}
		sWakeLock.acquire();
	}

	public AlarmReceiver() {
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null) {
			acquireWakeLock(context);
			context.startService(new Intent(context, GalsaTraService.class));
			releaseWakeLock();
		}
	}
}
