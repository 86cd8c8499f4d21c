/*
 * Decodes a 16-bit little-endian value, with the low byte at offset and the high byte after it.
 */
package uk.co.galsatra.dialer;

public final class ByteReader {

    public static short readShortLE(byte[] buffer, int offset) {
        return (short) ((buffer[offset + 0] & 0xFF) << 0 | (buffer[offset + 1] & 0xFF) << 8);
    }
}
