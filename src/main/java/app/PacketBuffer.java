/*
 * Keeps one byte array with two cursors: writes append at count and grow the array as needed,
 * while reads advance pos and may not pass count. A buffer wrapped around an existing array starts
 * full and readable from 0. Every wider value goes through readByte and writeByte as the Callback
 * defaults build them, so all values are big-endian.
 */
package app;

/**
 * A growable byte buffer read and written big-endian: frames on their way to and from the server,
 * and resources read whole.
 */
public final class PacketBuffer implements Callback
{
    byte buf[];
    /** Bytes held; reads stop here. */
    int count;
    /** Read position. */
    int pos;

    public PacketBuffer(int capacity)
    {
        buf = new byte[capacity];
    }

    public PacketBuffer(byte data[])
    {
        // The given array is wrapped as it is, and count is its full length, so every byte is
        // readable from position 0.
        buf = data;
        count = data.length;
    }

    public final void advance(int n)
    {
        // For bytes copied straight into buf by the caller, who must have made room first.
        count += n;
    }

    public final void ensureCapacity(int n)
    {
        if(count + n > buf.length)
        {
            // The larger of double the size or exactly what is needed: size 16 with count 10 gives
            // 32 for 20 more bytes, and 50 for 40 more.
            byte b[] = new byte[Math.max(buf.length << 1, count + n)];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
    }

    public final void rewind()
    {
        pos = 0;
    }

    public final void seek(int p)
    {
        pos = p;
    }

    public final byte readByte()
    {
        // Reading past count throws IllegalArgumentException instead of returning stale bytes.
        if(pos >= count)
            throw new IllegalArgumentException("end of buffer");
        return buf[pos++];
    }

    public final void readBytes(byte b[], int off, int len)
    {
        if(pos + len > count)
            throw new IllegalArgumentException("end of buffer");
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
    }

    public final void writeByte(byte b)
    {
        ensureCapacity(1);
        buf[count++] = b;
    }

    public final byte[] getBuffer()
    {
        return buf;
    }

    public final int getLength()
    {
        return count;
    }

    public final byte[] toByteArray()
    {
        // The copy holds only the count bytes written, not the spare capacity.
        byte b[] = new byte[count];
        System.arraycopy(buf, 0, b, 0, count);
        return b;
    }
}
