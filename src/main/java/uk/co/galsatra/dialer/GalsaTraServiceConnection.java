package uk.co.galsatra.dialer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, links the service and the activity both ways, runs callOverGsm, then starts the
 * service so it runs started as well as bound. A disconnect clears only activity.service.
 */
final class GalsaTraServiceConnection implements ServiceConnection {
	final MainActivity activity;
	GalsaTraServiceConnection (MainActivity ma) {
		activity = ma;
	}
	
	public final void onServiceConnected (ComponentName className, IBinder service) {
		LocalBinder binder = (LocalBinder) service;
		activity.service =  binder.service;
		activity.service.mainActivity = activity;
		activity.callOverGsm();
		activity.startService(activity.serviceIntent);
	}
	public final void onServiceDisconnected (ComponentName className) {
		activity.service = null;
	}
}
