package uk.co.galsatra.dialer;

/**
 * Native G.729 codec calls. The "galsatra" library loads when the class is first used.
 */
public class G729Coder {

	native static void initializeEncoder();

	native static void initializeDecoder();

	native static int encode(int vadEnabled, short samples[], int sampleCount, byte[] output);

	native static int decode(byte encoded[], int encodedCount, short[] samples);
    static {
        System.loadLibrary("galsatra");
    }

}
