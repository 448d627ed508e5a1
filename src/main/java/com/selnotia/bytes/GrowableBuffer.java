/*
 * Wraps a little-endian heap ByteBuffer that is replaced by a larger copy whenever a write or
 * limit change needs more room, so callers can append values without sizing the buffer first. Each
 * write first calls ensureRemaining or ensureRange, which raise the limit through reserve and
 * setLimit, and setLimit grows capacity through ensureCapacity and grow. Because grow swaps the
 * field, a ByteBuffer taken earlier from buffer() does not see writes made after a growth.
 */
package com.selnotia.bytes;

import java.nio.ByteBuffer;

public class GrowableBuffer {
    ByteBuffer buffer;

    public static GrowableBuffer create(int startSize){
        ByteBuffer buf = BufferUtils.allocate(startSize);
        // Starting at limit 0 makes each write raise the limit, so the limit tracks the furthest
        // byte reserved rather than the capacity.
        buf.limit(0);
        return new GrowableBuffer(buf);
    }

    GrowableBuffer(ByteBuffer buffer){
        this.buffer = buffer;
    }

    void grow(int requested){
        // Capacity doubles from at least 1 until it covers the request; e.g. capacity 8 and
        // request 20 go 16, then 32.
        int reqCapacity = Math.max(1, buffer.capacity());
        while(reqCapacity < requested){
            reqCapacity *= 2;
        }
        ByteBuffer temp = BufferUtils.allocate(reqCapacity);
        // The whole backing array is copied, including bytes past the limit.
        temp.put(buffer.array(), buffer.arrayOffset(), buffer.capacity());
        int originalPos = buffer.position();
        try {
            // reset throws InvalidMarkException, an IllegalStateException, when no mark is set,
            // and the catch then carries over only limit and position; with a mark, the mark is
            // rebuilt on the new buffer before the original position is restored.
            buffer.reset();
            temp.position(buffer.position());
            temp.mark();
            temp.limit(buffer.limit());
            temp.position(originalPos);
            buffer = temp;
        } catch (IllegalStateException e){
            temp.limit(buffer.limit());
            temp.position(originalPos);
            buffer = temp;
        }
    }

    void ensureCapacity(int requested){
        if (buffer.capacity() < requested){
            grow(requested);
        }
    }

    void reserve(int size){
        ensureCapacity(size);
        setLimit(size);
    }

    final void ensureRange(int position, int length){
        // Grows only when the bytes from position to the limit fall short; e.g. limit 10, position
        // 8 and length 4 reserve up to 12.
        if (buffer.limit() - position < length){
            reserve(position + length);
        }
    }

    public final void ensureRemaining(int length){
        if (buffer.remaining() < length){
            reserve(buffer.position() + length);
        }
    }

    public int limit(){ return buffer.limit(); }

    public GrowableBuffer setLimit(int newLimit){
        // ByteBuffer.limit throws if the new limit exceeds capacity, so capacity is raised first.
        ensureCapacity(newLimit);
        buffer.limit(newLimit);
        return this;
    }

    public GrowableBuffer mark(){ buffer.mark(); return this; }

    public int position(){ return buffer.position(); }

    public GrowableBuffer setPosition(int newPosition){ buffer.position(newPosition); return this; }

    public GrowableBuffer reset(){
        buffer.reset();
        return this;
    }

    /**
     * ByteBuffer equality and hash cover only the bytes between position and limit, so both
     * results change as the position moves.
     */
    public boolean equals(Object obj) {
        return obj instanceof GrowableBuffer && buffer.equals(((GrowableBuffer) obj).buffer);
    }

    public ByteBuffer buffer(){
        return this.buffer;
    }

    public int hashCode() {
        return buffer.hashCode();
    }

    public GrowableBuffer writeByte(byte value){
        ensureRemaining(1);
        buffer.put(value);
        return this;
    }

    public GrowableBuffer writeBytes(byte[] value){
        ensureRemaining(value.length);
        buffer.put(value);
        return this;
    }

    public GrowableBuffer writeBuffer(ByteBuffer value){
        ensureRemaining(value.remaining());
        buffer.put(value);
        return this;
    }

    public GrowableBuffer writeChar(char value){
        ensureRemaining(2);
        buffer.putChar(value);
        return this;
    }

    public GrowableBuffer writeInt(int value){
        ensureRemaining(4);
        buffer.putInt(value);
        return this;
    }

    public GrowableBuffer writeIntAt(int index, int value){
        ensureRange(index, 4);
        buffer.putInt(index, value);
        return this;
    }

    public GrowableBuffer writeShort(short value){
        ensureRemaining(2);
        buffer.putShort(value);
        return this;
    }

    /**
     * Skipped bytes keep whatever the backing array already holds.
     */
    public GrowableBuffer skip(int numToSkip){
        ensureRemaining(numToSkip);
        BufferUtils.advance(buffer, numToSkip);
        return this;
    }
}
