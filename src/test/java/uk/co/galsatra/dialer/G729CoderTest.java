/*
 * Checks the byte and sample counts that G729Coder.encode and decode return for a given input and
 * output size.
 */
package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libgalsatra: 80 samples to 10 bytes a frame, whole frames only, within the arrays given. */
@RunWith(RobolectricTestRunner.class)
public class G729CoderTest {
    @Test
    public void codecTakesEveryWholeFrameThatFits() {
        short[] speech = new short[200];
        for (int i = 0; i < speech.length; i++) {
            speech[i] = (short) (6000 * Math.sin(i / 3.0));
        }
        byte[] encoded = new byte[30];
        // 200 samples hold two whole frames, which take 20 bytes and fit in 30. A 15-byte array
        // holds only one frame, and a negative count yields none.
        assertEquals(20, G729Coder.encode(0, speech, 200, encoded));
        assertEquals(10, G729Coder.encode(0, speech, 200, new byte[15]));
        assertEquals(0, G729Coder.encode(0, speech, -3, encoded));

        // 25 bytes hold two whole frames, which decode to 160 samples. 100 shorts have room for
        // only one frame, so 80.
        assertEquals(160, G729Coder.decode(encoded, 25, new short[240]));
        assertEquals(80, G729Coder.decode(encoded, 20, new short[100]));
    }
}
