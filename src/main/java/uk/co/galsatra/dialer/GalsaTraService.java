/*
 * Bound by MainActivity through LocalBinder and started again on each alarm. Each start sends a
 * keep-alive when a linked activity has a call session, and START_STICKY asks the system to
 * recreate the service if it is killed.
 */
package uk.co.galsatra.dialer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GalsaTraService extends Service {


	MainActivity mainActivity;
	private final IBinder binder;
	public GalsaTraService() {
		binder = new LocalBinder(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mainActivity != null) {
			if (null != mainActivity.callSession) {
				mainActivity.callSession.sendKeepAlive();
			}
		}
		return START_STICKY;
	}
}
