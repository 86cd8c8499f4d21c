/*
 * Shadows AudioTrack's short-array native write. It scans the written range for its largest
 * absolute sample, raises the shared peak to that value, and counts the write if any sample is
 * non-zero. It always reports the whole size as written. The counters are static, and nothing here
 * resets them between tests.
 */
package uk.co.galsatra.dialer;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack drops writes of samples; this one counts those that are not silence and
 * keeps the loudest sample played.
 */
@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack {
    static final AtomicInteger soundWrites = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();

    @Implementation
    protected int native_write_short(short[] samples, int offset, int size, int format, boolean blocking) {
        int loudest = 0;
        for (int i = offset; i < offset + size; i++) {
            // Samples are widened to int before Math.abs, so -32768 gives 32768 rather than
            // staying negative.
            loudest = Math.max(loudest, Math.abs(samples[i]));
        }
        peak.accumulateAndGet(loudest, Math::max);
        if (loudest > 0) {
            soundWrites.incrementAndGet();
        }
        return size;
    }
}
