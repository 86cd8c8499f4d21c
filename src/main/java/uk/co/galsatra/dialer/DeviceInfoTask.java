/*
 * Gathers phone identity on a background thread into the activity's SettingsStore, then starts
 * authentication back on the UI thread, so performAuthentication runs only after these fields are
 * filled. It records a device id, or the WiFi MAC when there is none. It also records the
 * operator's country and network codes, the build's manufacturer, product, brand and model, and a
 * line number with two fallbacks.
 */
package uk.co.galsatra.dialer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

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
		TelephonyManager tm = (TelephonyManager)settings.activity.getSystemService(Context.TELEPHONY_SERVICE);
		settings.deviceId = tm.getDeviceId();
		if (settings.deviceId == null || settings.deviceId.length() == 0) {
			// No device id: fall back to the WiFi MAC address
			WifiManager wm = (WifiManager) settings.activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			settings.deviceId = wi.getMacAddress();
		}
		
		String networkOperator = tm.getNetworkOperator(); 
		if (networkOperator != null) {
			try {
				// Splits the operator code after 3 digits: "23415" gives mobileCountryCode 234 and
				// mobileNetworkCode 15. A parse error sets both to 0, and an empty code leaves them
				// unchanged.
				if (networkOperator.length() > 0 ) {
					// A code shorter than three characters throws from substring and is caught as
					// well. "234" alone yields 0 and 0, because the empty network part fails to
					// parse.
					settings.mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
					settings.mobileNetworkCode = Integer.parseInt(networkOperator.substring(3));
				}
			} catch (Exception e) {
				settings.mobileCountryCode = 0;
				settings.mobileNetworkCode = 0;
			}
		}
		
		settings.deviceManufacturer = Build.MANUFACTURER;
		settings.deviceProduct = Build.PRODUCT;
		settings.deviceBrand = Build.BRAND;
		settings.deviceModel = Build.MODEL;
		TelephonyManager tMgr =(TelephonyManager)settings.activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		// Uses the SIM's own number when it is known, then the subscriber id, and finally a fixed
		// string, so lineNumber is non-null afterwards.
		if (mPhoneNumber != null && mPhoneNumber.length() > 0)
			settings.lineNumber = mPhoneNumber;
		else
			settings.lineNumber = tMgr.getSubscriberId();
		
		if (settings.lineNumber == null)
			settings.lineNumber = "000000";

		return null;
	}
}
