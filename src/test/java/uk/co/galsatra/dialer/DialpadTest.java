/*
 * Robolectric tests of the dial pad helpers. They cover backspace and clear, picking a contact
 * through a fake provider, the filter that refuses characters which are not dial characters, the
 * brand toast, and a tel: link that fills the dial field when the activity starts.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {
    @Rule
    public final TestRule operator = Host.operator();

    /** The phone's contacts: one number. */
    public static final class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+44 20 7946-0001"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void dialPadHelpersEditAndFillTheNumber() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        activity.dialNumberInput.setText("0044*#1");
        // With the cursor at the end, backspace removes only the "1" before it. A long press then
        // clears the whole field.
        activity.dialNumberInput.setSelection(7);
        activity.backspaceButton.performClick();
        assertEquals("0044*#", activity.dialNumberInput.getText().toString());
        activity.backspaceButton.performLongClick();
        assertEquals("", activity.dialNumberInput.getText().toString());

        // The provider is registered under the contacts authority, so the picked Phone URI
        // resolves to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.btnContacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MainActivity.REQUEST_PICK_CONTACT, pick.requestCode);
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // "+" becomes "00", and the spaces and the dash are dropped, giving 00442079460001.
        assertEquals("00442079460001", activity.dialNumberInput.getText().toString());

        activity.dialNumberInput.performClick();
        // After sign-in, tapping the dial field shows a toast.
        assertEquals("Stand-in Telecom", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherCharactersInsertNothingAndNoBrandNoToast() {
        MainActivity activity = Host.start(new Intent()).get();
        activity.dialNumberInput.setText("12");
        // An insertion that contains a character which is not a dial character is refused whole,
        // so "3a" adds not even the 3. The A key adds nothing either.
        activity.dialNumberInput.getText().append("3a");
        activity.dialNumberInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("12", activity.dialNumberInput.getText().toString());
        // Without sign-in, tapping the field shows no toast.
        activity.dialNumberInput.performClick();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void telLinkPutsTheNumberInTheDialField() {
        // The tel: link's number passes through the same rewrite as a picked contact.
        MainActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+44 20 7946 0002"))).get();
        assertEquals("00442079460002", activity.dialNumberInput.getText().toString());
    }
}
