/*
 * Static helpers that create heap byte buffers set to little-endian order, so multi-byte values
 * written through them go low byte first, and that move a buffer's position forward.
 */
package com.selnotia.bytes;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferUtils {

    /**
     * Buffer.position rejects a result that is negative or past the limit with
     * IllegalArgumentException, so a skip beyond the limit fails here.
     */
    static public void advance(Buffer buffer, int numToSkip){
        buffer.position(buffer.position() + numToSkip);
    }

    static private ByteBuffer littleEndian(ByteBuffer buffer){
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    static public ByteBuffer allocate(int capacity){
        return littleEndian(ByteBuffer.allocate(capacity));
    }

    static public ByteBuffer wrap(byte[] value){
        return wrap(value, 0, value.length);
    }

    static public ByteBuffer wrap(byte[] value, int start, int length){
        return littleEndian(ByteBuffer.wrap(value, start, length));
    }
}
