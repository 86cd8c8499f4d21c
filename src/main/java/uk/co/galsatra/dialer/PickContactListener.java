/*
 * Opens the contacts picker limited to phone numbers; the chosen entry comes back to
 * MainActivity's onActivityResult under REQUEST_PICK_CONTACT.
 */
package uk.co.galsatra.dialer;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

final class PickContactListener implements View.OnClickListener {
	
	final MainActivity activity;
	PickContactListener(MainActivity ma) {
		activity = ma;
	}

	public final void onClick(View view) {
		Intent i = new Intent(Intent.ACTION_PICK,
		ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		activity.startActivityForResult(i, MainActivity.REQUEST_PICK_CONTACT);
	}
}
