/*
 * Fixed 2048-byte packet buffer with a fill length, recycled through a shared free list. obtain
 * pops a pooled buffer, resetting only its length, or builds a new one; recycle pushes it back,
 * and both run under poolLock. Between those calls the append, prepend, remove and putShort
 * methods edit data and length in place.
 */
package uk.co.galsatra.dialer;

public final class PacketBuffer {

    /**
     * Head of a stack of recycled buffers; poolSize counts them.
     */
    private static PacketBuffer pool;
    private static int poolSize = 0;
    private static int instanceCount = 0;
    private static final Object poolLock = new Object();
    private int serial;
    // Link to the next pooled buffer.
    private PacketBuffer next;
    byte[] data;
    int length;

    private PacketBuffer() {
        this.data = new byte[2048];
        this.length = 0;
        instanceCount++;
        this.serial = instanceCount;
    }

    public static int toUnsignedInt(short x) {
        return x & 0xffff;
    }

    public static PacketBuffer obtain() {
        synchronized (poolLock) {
            final PacketBuffer buffer;
            if (pool != null) {
                buffer = pool;
                pool = buffer.next;
                buffer.next = null;
                poolSize--;
                buffer.length = 0; // reset the length of the buffer
            } else {
                buffer = new PacketBuffer();
            }
            return buffer;
        }
    }

    public final void appendByte(byte b) {
        this.data[this.length] = b;
        this.length++;
    }

    /**
     * Shifts the tail left over the removed range: length 10 with remove(2, 3) moves bytes 5..9 to
     * 2..6, giving length 7. A range that runs past length is ignored.
     */
    public void remove(int offset, int length) {
        if (offset + length <= this.length) {
            System.arraycopy(this.data, offset + length, this.data, offset, this.length - offset - length);
            this.length -= length;
        }
    }

    /**
     * Writes the value little-endian, the layout that ByteReader.readShortLE reads back.
     */
    public void putShort(int offset, short value) {
        this.data[offset] = (byte)((value) >>> (0) & 0xFF);
        this.data[offset + (1)] = (byte)((value) >>> (8) & 0xFF);
    }

    public void setData(byte[] data) {
        setData(data, 0, data.length);
    }


    public void appendBytes(byte[] data, int length) {
        if (data.length > 0) {
            if (length > 0) {
                System.arraycopy(data, 0, this.data, this.length, length);
                this.length += length;
            }
        }
    }

    /**
     * If the copy throws, the exception is swallowed and length keeps its old value.
     */
    public void setData(byte[] data, int pos, int len) {
        try {
            System.arraycopy(data, pos, this.data, 0, len);
            this.length = len;
        } catch (Exception ex) {
        }
    }

    public void recycle () {
        synchronized (poolLock) {
            this.next = pool;
            pool = this;
            poolSize++;
        }
    }

    public void append (byte[] data) {
        if (data.length > 0) {
            System.arraycopy(data, 0, this.data, this.length, data.length);
            this.length += data.length;
        }
    }

    /**
     * Moves the current bytes right by headerLength, then copies the header into the gap, so
     * length 5 with a 3-byte header becomes 8. With a null header the gap keeps its old bytes.
     */
    public void prepend(byte[] data1, int headerLength) {
        System.arraycopy(this.data, 0, this.data, (headerLength + 0), this.length + 0);
        if (data1 != null) {
            System.arraycopy(data1, 0, this.data, 0, headerLength);
        }
        this.length += headerLength;
    }
}
