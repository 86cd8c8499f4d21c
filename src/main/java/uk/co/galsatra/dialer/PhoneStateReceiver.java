/*
 * Reacts to telephony phone-state broadcasts. On ringing it puts audio into in-call mode with the
 * speaker off; on off-hook it posts message 410 to the MainActivity's uiHandler. Any exception,
 * such as a missing state extra, is swallowed, so the broadcast never fails.
 */
package uk.co.galsatra.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.telephony.TelephonyManager;

public final class PhoneStateReceiver extends BroadcastReceiver {

    private AudioManager audioManager;

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        try {

            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // phoneState is null when the extra is missing; the resulting exception is caught
            // below.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            }

            if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && ctx != null) {
                // The cast only works when the broadcast context is the MainActivity itself; any
                // other context throws, and the catch below ignores it.
                MainActivity activity = (MainActivity) ctx;
                Message msg = activity.uiHandler.obtainMessage();
                msg.what = 410;
                msg.sendToTarget();
            }

        } catch (Exception ex) {

        }
    }
}
