package uk.co.galsatra.dialer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Fills settings with device details off the UI thread, then runs authentication on the UI thread.
 */
public final class DeviceInfoTask extends AsyncTask {
	final MainActivity activity;
	public DeviceInfoTask(MainActivity ma) {
		activity = ma;
	}
	protected final void onPreExecute() {
	}
	protected final Object doInBackground(Object... params) {
		return collectDeviceInfo();
	}
	protected final void onProgressUpdate(Object... values) {
	}
	protected final void onPostExecute(Object result) {
		activity.performAuthentication();
	}
	private Void collectDeviceInfo() {
		SettingsStore settings = activity.settings; 
		settings.activity.getApplicationContext();
		TelephonyManager tm = (TelephonyManager)settings.activity.getSystemService(Context.TELEPHONY_SERVICE);
		settings.lastNumber = tm.getDeviceId();
		if (settings.lastNumber == null || settings.lastNumber.length() == 0) {
			// No device id: fall back to the WiFi MAC address
			WifiManager wm = (WifiManager) settings.activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			settings.lastNumber = wi.getMacAddress();
			new StringBuilder("IMEI Not found Sp WiFi Id=").append(settings.lastNumber);
		}
		
		String networkOperator = tm.getNetworkOperator(); 
		if (networkOperator != null) {
			try {
				// Splits the operator code after 3 digits: "23415" gives keepAliveSeconds 234 and
				// reconnectDelay 15. A parse error sets both to 0, and an empty code leaves them
				// unchanged.
				if (networkOperator.length() > 0 ) {
					settings.keepAliveSeconds = Integer.parseInt(networkOperator.substring(0, 3));
					settings.reconnectDelay = Integer.parseInt(networkOperator.substring(3));
				}
			} catch (Exception e) {
				settings.keepAliveSeconds = 0;
				settings.reconnectDelay = 0;
			}
		}
		
		settings.sipProxyUri = Build.MANUFACTURER;
		settings.voicemailNumber = Build.PRODUCT;
		settings.callbackNumber = Build.BRAND;
		settings.emergencyNumber = Build.MODEL;
		TelephonyManager tMgr =(TelephonyManager)settings.activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		// Prefers the line number and falls back to the subscriber id. If the result is still
		// null, "000000" is used.
		if (mPhoneNumber != null && mPhoneNumber.length() > 0)
			settings.proxyHost = mPhoneNumber;
		else
			settings.proxyHost = tMgr.getSubscriberId();
		
		if (settings.proxyHost == null)
			settings.proxyHost = "000000";

		return null;
	}
}
