/*
 * Robolectric tests of the call log path. Calls are recorded through MainActivity.onCallStarted,
 * and the log screen is opened with the Call Log button and built by hand from the intent it would
 * have started. Its answers are fed back through receiveResult, so onActivityResult fills the dial
 * field. The tests also check that the log survives a restart, capped at twenty entries, and that
 * two dial codes wipe the log and the settings files instead of placing a call.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    @Rule
    public final TestRule operator = Host.operator();

    /** Ended calls, as CallEngine reports them (message 407). */
    private static void calls(MainActivity activity, int count) {
        for (int i = 1; i <= count; i++) {
            // The numbers run 004412341, 004412342 and so on, with durations of 61, 62 and so on
            // seconds. Idling the main looper delivers the queued 407 messages before anything is
            // asserted.
            activity.onCallStarted("00441234" + i, false, 60 + i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CallLogActivity openLog(MainActivity activity, Intent[] intent) {
        activity.findViewById(R.id.btnCallLog).performClick();
        // Robolectric records the started activity rather than running it, so CallLogActivity is
        // built from the captured intent. The array hands that intent back for receiveResult.
        intent[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CallLogActivity.class, intent[0]).setup().get();
    }

    private static void tap(View view, long at, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0));
    }

    @Test
    public void callLogListsTheCallsAndHandsBackANumber() {
        MainActivity activity = Host.start(new Intent()).get();
        calls(activity, 2);
        Intent[] intent = new Intent[1];
        CallLogActivity log = openLog(activity, intent);
        assertEquals("Dialer : Call Log", log.getTitle().toString());
        assertEquals("Last [ 2 ] Call Records", ((TextView) log.findViewById(R.id.listTitleLabel)).getText().toString());
        View newest = log.listView.getChildAt(0);
        // The newest call comes first: the second call, 62 seconds long, shows as 01:02 beside its
        // number.
        assertEquals("01:02   -  004412342", ((TextView) newest.findViewById(R.id.call_item_line1)).getText().toString());

        // A long press finishes the log with that number. Passing its result code and intent
        // through receiveResult reaches the REQUEST_CALL_LOG branch.
        log.listView.getOnItemLongClickListener().onItemLongClick(log.listView, newest, 0, 0);
        assertTrue(log.isFinishing());
        shadowOf(activity).receiveResult(intent[0], shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        assertEquals("004412342", activity.dialNumberInput.getText().toString());

        log = openLog(activity, intent);
        View older = log.listView.getChildAt(1);
        // Two down-up pairs 150 ms apart, placed five pixels inside the older row, act as a double
        // tap on the first call.
        float x = older.getLeft() + 5;
        float y = older.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        tap(log.listView, now, MotionEvent.ACTION_DOWN, x, y);
        tap(log.listView, now + 50, MotionEvent.ACTION_UP, x, y);
        tap(log.listView, now + 150, MotionEvent.ACTION_DOWN, x, y);
        tap(log.listView, now + 200, MotionEvent.ACTION_UP, x, y);
        assertTrue(log.isFinishing());
        assertEquals("004412341", shadowOf(log).getResultIntent().getStringExtra("PhonePickCallLog"));

        log = openLog(activity, intent);
        // The exit button finishes the log with RESULT_CANCELED, which onActivityResult ignores.
        log.findViewById(R.id.btnCallLogExit).performClick();
        assertTrue(log.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(log).getResultCode());
    }

    @Test
    public void emptyLogSaysSo() {
        MainActivity activity = Host.start(new Intent()).get();
        CallLogActivity log = openLog(activity, new Intent[1]);
        assertEquals("No call record found!", ((TextView) log.findViewById(R.id.listTitleLabel)).getText().toString());
    }

    @Test
    public void logSurvivesARestartWithTheNewestTwenty() {
        ActivityController<MainActivity> first = Host.start(new Intent());
        calls(first.get(), 21);
        first.pause().stop().destroy();
        Host.start(new Intent());
        // After twenty-one calls and a reload, the newest twenty remain. Index 0 is call 21, index
        // 19 is call 2, and call 1 is gone.
        assertEquals(20, CallLogManager.instance.entries.size());
        assertEquals("0044123421", ((CallLogEntry) CallLogManager.instance.entries.get(0)).number);
        assertEquals("004412342", ((CallLogEntry) CallLogManager.instance.entries.get(19)).number);
    }

    @Test
    public void commandCodesDeleteTheLogAndTheSettingsWithoutCalling() throws Exception {
        MainActivity activity = Host.signedIn("alice", "secret");
        calls(activity, 1);
        assertTrue(activity.getFileStreamPath("hbCallLog").exists());
        activity.dialNumberInput.setText("004782900");
        // This code empties the log, removes its file and shows a toast instead of dialling.
        activity.callButton.performClick();
        assertEquals("Call Log Deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CallLogManager.instance.entries.size());
        assertFalse(activity.getFileStreamPath("hbCallLog").exists());

        Thread.sleep(950);
        activity.dialNumberInput.setText("00011122233");
        activity.callButton.performClick();
        assertFalse(activity.getFileStreamPath("hbSetting.dat").exists());
        assertFalse(activity.getFileStreamPath("hbExtraSeting.dat").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.callSession.idle);
        assertEquals("", Host.text(activity, R.id.txtStatus2));
    }
}
