/*
 * Holds a 16-byte identifier, converts it to and from hyphenated hex text with optional braces,
 * and creates new ones. The eleven-integer constructor, toString and the String constructor share
 * one layout: bytes 0-3 hold a little-endian int, bytes 4-5 and 6-7 each hold a little-endian
 * 16-bit value, and bytes 8-15 are in plain order. Printing and parsing therefore reverse the
 * first three groups. generate hashes a static seed. The static initializer fills that seed with
 * user and host text, and each call adds the time and a counter; generate may then stamp the host
 * hash into the last four bytes.
 */
package com.selnotia.util;

import com.selnotia.crypto.RunIterator;
import java.net.InetAddress;
import java.util.Arrays;

public final class Guid
extends BaseObject {
    /**
     * Always 16 bytes long; the constructors, copyFrom and clear write into this array rather than
     * replacing it.
     */
    public byte[] bytes = new byte[16];
    // user name, host name, time and counter; hashed to make new GUIDs
    private static byte[] seed = new byte[RunIterator.paddedLength(44)];
    /**
     * Incremented once per generate call and wraps past Integer.MAX_VALUE; it keeps two seeds
     * apart when two calls fall in the same millisecond.
     */
    private static int counter = 0;
    /**
     * Stays zero when the host lookup fails or hashes to zero; generate then leaves the last four
     * hash bytes as they are.
     */
    private static int hostHash = 0;
    private static RunIterator digest = new RunIterator();

    public Guid() {
    }

    public Guid(byte[] byArray) {
        this(byArray, 0);
    }

    /**
     * Copies bytes n to n+15, so the array must hold at least n+16 bytes or arraycopy throws.
     */
    public Guid(byte[] byArray, int n) {
        System.arraycopy(byArray, n, this.bytes, 0, 16);
    }

    /**
     * Example: n = 0x12345678 stores 78 56 34 12 in bytes 0-3, and toString prints them back as
     * 12345678; n2 and n3 keep their low 16 bits, n4 to n11 their low 8 bits.
     */
    public Guid(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, int n10, int n11) {
        this.bytes[0] = (byte)n;
        this.bytes[1] = (byte)(n >>> 8);
        this.bytes[2] = (byte)(n >>> 16);
        this.bytes[3] = (byte)(n >>> 24);
        this.bytes[4] = (byte)n2;
        this.bytes[5] = (byte)(n2 >>> 8);
        this.bytes[6] = (byte)n3;
        this.bytes[7] = (byte)(n3 >>> 8);
        this.bytes[8] = (byte)n4;
        this.bytes[9] = (byte)n5;
        this.bytes[10] = (byte)n6;
        this.bytes[11] = (byte)n7;
        this.bytes[12] = (byte)n8;
        this.bytes[13] = (byte)n9;
        this.bytes[14] = (byte)n10;
        this.bytes[15] = (byte)n11;
    }

    /**
     * Input shorter than the 36 hex and dash characters, including an empty string, fails with
     * StringIndexOutOfBoundsException from charAt rather than the bare Exception thrown for a
     * wrong character.
     */
    public Guid(String string) throws Exception {
        int n = 0;
        if (string.charAt(n) == '{') {
            ++n;
        }
        int n2 = 4;
        // Post-decrement fills bytes 3, 2, 1, 0, so the first text pair lands in the top byte of
        // the stored int.
        while (n2-- > 0) {
            this.bytes[n2] = Guid.parseHexByte(string, n);
            n += 2;
        }
        if (string.charAt(n++) != '-') throw new Exception();
        int n3 = 4;
        // Runs twice, for bytes 4-5 and then 6-7; each pair is stored swapped and must be followed
        // by a dash.
        while (n3 < 8) {
            this.bytes[n3 + 1] = Guid.parseHexByte(string, n);
            n += 2;
            this.bytes[n3] = Guid.parseHexByte(string, n);
            n += 2;
            if (string.charAt(n++) != '-') throw new Exception();
            n3 += 2;
        }
        int n4 = 8;
        // Runs once, for bytes 8-9 in text order.
        while (n4 < 10) {
            this.bytes[n4] = Guid.parseHexByte(string, n);
            n += 2;
            this.bytes[n4 + 1] = Guid.parseHexByte(string, n);
            n += 2;
            if (string.charAt(n++) != '-') throw new Exception();
            n4 += 2;
        }
        int n5 = 10;
        while (n5 < 16) {
            this.bytes[n5] = Guid.parseHexByte(string, n);
            n += 2;
            ++n5;
        }
        // At most one trailing character is allowed, and it must be '}'.
        if (n < string.length()) {
            if (n < string.length() - 1) throw new Exception();
            if (string.charAt(n) != '}') throw new Exception();
        }
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new Guid();
    }

    @Override
    public void copy(Const aConst, CopyInfo copyInfo) {
        // Throws ClassCastException when aConst is not a Guid.
        this.copyFrom((Guid)aConst);
    }

    public void copyFrom(Guid guid) {
        System.arraycopy(guid.bytes, 0, this.bytes, 0, 16);
    }

    @Override
    public void clear() {
        ArrayUtil.fill(this.bytes, (byte)0);
    }

    @Override
    public String toString() {
        TextBuffer charSink = new TextBuffer();
        int n = 4;
        // Prints bytes 3 down to 0, so the first group reads as the big-endian form of the stored
        // int.
        while (n-- > 0) {
            charSink.appendHexFixed(this.bytes[n] & 0xFF, 2);
        }
        charSink.append('-');
        int n2 = 4;
        while (n2 < 8) {
            charSink.appendHexFixed(this.bytes[n2 + 1] & 0xFF, 2);
            charSink.appendHexFixed(this.bytes[n2] & 0xFF, 2);
            charSink.append('-');
            n2 += 2;
        }
        int n3 = 8;
        while (n3 < 16) {
            charSink.appendHexFixed(this.bytes[n3] & 0xFF, 2);
            // Byte 9 closes the fourth group, which leaves 12 hex digits for bytes 10-15.
            if (n3 == 9) {
                charSink.append('-');
            }
            ++n3;
        }
        return charSink.toString();
    }

    public boolean matches(Guid guid) {
        return ArrayCompare.equals(this.bytes, guid.bytes);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Guid) {
            return ArrayCompare.equals(this.bytes, ((Guid)object).bytes);
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Derived from the 16 byte values alone, so Guids with the same bytes hash alike.
        return Arrays.hashCode(this.bytes);
    }

    /**
     * Synchronized because each call writes the shared seed and counter and reuses the static
     * digest. The hash result must hold at least 16 bytes, since indexes 12-15 and the copying
     * constructor read that far.
     */
    public static synchronized Guid generate() {
        long l = System.currentTimeMillis();
        Guid.seed[32] = (byte)l;
        Guid.seed[33] = (byte)(l >> 8);
        Guid.seed[34] = (byte)(l >> 16);
        Guid.seed[35] = (byte)(l >> 24);
        Guid.seed[36] = (byte)(l >> 32);
        Guid.seed[37] = (byte)(l >> 40);
        Guid.seed[38] = (byte)(l >> 48);
        Guid.seed[39] = (byte)(l >> 56);
        Guid.seed[40] = (byte)counter;
        Guid.seed[41] = (byte)(counter >> 8);
        Guid.seed[42] = (byte)(counter >> 16);
        Guid.seed[43] = (byte)(counter >> 24);
        ++counter;
        byte[] byArray = digest.hash(null, seed, 44);
        // the host hash, when known, fills the last four bytes
        if (hostHash != 0) {
            byArray[12] = (byte)hostHash;
            byArray[13] = (byte)(hostHash >> 8);
            byArray[14] = (byte)(hostHash >> 16);
            byArray[15] = (byte)(hostHash >> 24);
        }
        return new Guid(byArray);
    }

    private static byte parseHexByte(String string, int n) throws Exception {
        // Case-insensitive: "aF" gives 10*16+15 = 175, which is stored as byte -81.
        int n2 = "0123456789ABCDEF".indexOf(Character.toUpperCase(string.charAt(n)));
        int n3 = "0123456789ABCDEF".indexOf(Character.toUpperCase(string.charAt(n + 1)));
        if (n2 < 0 || n3 < 0) {
            throw new Exception();
        }
        return (byte)(n2 * 16 + n3);
    }

    public byte[] toByteArray() {
        // Returns a copy, so a caller's changes don't reach this Guid.
        return this.bytes.clone();
    }

    static {
        // The field initializers above run first, so seed already exists here; any failure, such
        // as a missing property or an unknown host, is swallowed and leaves those seed bytes zero.
        try {
            String string = System.getProperty("user.name");
            int n = 0;
            while (n < 16 && n < string.length()) {
                // Keeps only the low 8 bits of each of the first 16 characters.
                Guid.seed[n] = (byte)string.charAt(n);
                ++n;
            }
        }
        catch (Throwable throwable) {
        }
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            hostHash = inetAddress.hashCode();
            String string = inetAddress.toString();
            int n = 0;
            while (n < 16 && n < string.length()) {
                Guid.seed[n + 16] = (byte)string.charAt(n);
                ++n;
            }
        }
        catch (Throwable throwable) {
        }
    }
}
