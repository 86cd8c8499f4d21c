/*
 * Dialog button handler that opens the system WiFi settings screen by its explicit component name,
 * and shows a short toast instead when the device has no such activity.
 */
package uk.co.galsatra.dialer;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

final class OpenWifiSettingsListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	OpenWifiSettingsListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick( DialogInterface dialogInterface, int id) {
		Intent myIntent = new Intent("android.intent.action.MAIN");
		myIntent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
		try {
			activity.startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "WiFi Setting Unavailable", Toast.LENGTH_SHORT).show();
		}
	}
}
