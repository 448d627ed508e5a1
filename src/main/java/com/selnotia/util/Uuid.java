/*
 * Holds a 16-byte identifier and converts it to and from 8-4-4-4-12 hex text. In the text, the
 * first group is bytes 3 to 0 and the next two groups are byte pairs high byte first; the rest
 * follow in byte order. Equality and hashing go by the bytes. generate fills a shared seed with
 * user name, host name, time and a counter, passes it through the static cipher and overwrites the
 * last four bytes with the host's hash when that hash is nonzero.
 */
package com.selnotia.util;

import com.selnotia.k.Scrambler;
import java.net.InetAddress;
import java.util.Arrays;

public final class Uuid extends AbstractValue
{
    public byte[] value = new byte [16];
    /**
     * Raised by every generate call, so calls within the same millisecond still differ in seed.
     */
    private static int sequence = 0;
	/**
	 * Stays 0 when the host lookup fails; generate then keeps the cipher's bytes 12 to 15.
	 */
	private static int hostHash = 0;
    private static Scrambler cipher = new Scrambler ();
	// Seed layout: user name, host name, time, sequence counter
	private static byte[] seedBuffer = new byte [Scrambler.sizeFor(16+8+20)];
	static {
		// Only the low byte of each of the first 16 characters is kept; a missing user.name throws
		// and leaves those bytes zero.
		try {
			String user = System.getProperty("user.name");
			for (int i = 0; i< 16 && i < user.length(); i++)
				seedBuffer[i] = (byte)user.charAt(i);
		} catch (Throwable x) {}
		// Bytes 16 to 31 come from InetAddress.toString, which holds the host name and address
		// text.
		try {
			InetAddress n = InetAddress.getLocalHost();
			hostHash = n.hashCode();
			String name = n.toString();
			for (int i = 0; i < 16 && i < name.length(); i++)
				seedBuffer[16+i] = (byte)name.charAt(i);
		} catch (Throwable x) {}

    }

    public Uuid() {}

    public Uuid(byte[] value)
    {
        this(value, 0);
    }

    /**
     * Copies 16 bytes starting at offset, so value must hold at least offset + 16 bytes.
     */
    public Uuid(byte[] value, int offset)
    {
        System.arraycopy(value, offset, this.value, 0, 16);
    }

    /**
     * a is stored little-endian in bytes 0 to 3, b and c in two bytes each, d to k in one byte
     * each. Example: a = 0x12345678 stores 78 56 34 12, and format prints it back as 12345678.
     */
    public Uuid(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k)
    {
        value[0] = (byte)a;
        value[1] = (byte)(a >>> 8);
        value[2] = (byte)(a >>> 16);
        value[3] = (byte)(a >>> 24);
        value[4] = (byte)b;
        value[5] = (byte)(b >>> 8);
        value[6] = (byte)c;
        value[7] = (byte)(c >>> 8);
        value[8] = (byte)d;
        value[9] = (byte)e;
        value[10] = (byte)f;
        value[11] = (byte)g;
        value[12] = (byte)h;
        value[13] = (byte)i;
        value[14] = (byte)j;
        value[15] = (byte)k;
    }

    // Throws if the text is not in the expected form; an optional
    // leading and trailing brace is accepted.
    public Uuid(String s) throws Exception
    {
        int i = 0;
        if (s.charAt(i) == '{')
            ++i;
        // The first group fills bytes 3 down to 0, so the text 12345678 gives value[3] = 0x12 and
        // value[0] = 0x78.
        for (int j = 4; j-- > 0; i += 2)
        {
            this.value[j] = parseByte(s, i);
        }
        if (s.charAt(i++) != '-')
            throw new Exception();
        // The second and third groups store their first pair at j + 1, matching format.
        for (int j = 4; j < 8; j += 2)
        {
            this.value[j+1] = parseByte(s, i);
            i += 2;
            this.value[j] = parseByte(s, i);
            i += 2;
            if (s.charAt(i++) != '-')
                throw new Exception();
        }
        // The fourth group is stored in text order, bytes 8 then 9.
        for (int j = 8; j < 10; j += 2)
        {
            this.value[j] = parseByte(s, i);
            i += 2;
            this.value[j+1] = parseByte(s, i);
            i += 2;
            if (s.charAt(i++) != '-')
                throw new Exception();
        }
        for (int j = 10; j < 16; ++j)
        {
            this.value[j] = parseByte(s, i);
            i += 2;
        }
        // After the last group only one closing brace may remain; a leading brace does not require
        // one.
        if (i < s.length() && (i < s.length() - 1 || s.charAt(i) != '}'))
            throw new Exception();
    }

    // Parses like the string constructor, but returns what was read instead of throwing.
    public static Uuid parse(String s)
    {
    	Uuid result = new Uuid();
    	result.value = new byte[16];
        int i = 0;
        if (s.charAt(i) == '{')
            ++i;
        for (int j = 4; j-- > 0; i += 2)
        {
            result.value[j] = parseByte(s, i);
        }
        // Stops at the first missing dash and keeps the bytes read so far, with the rest zero;
        // text that ends early still throws from charAt.
        if (s.charAt(i++) != '-')
            return result;
        for (int j = 4; j < 8; j += 2)
        {
            result.value[j+1] = parseByte(s, i);
            i += 2;
            result.value[j] = parseByte(s, i);
            i += 2;
            if (s.charAt(i++) != '-')
                return result;
        }
        for (int j = 8; j < 10; j++)
        {
            result.value[j] = parseByte(s, i);
            i += 2;
        }
        if (s.charAt(i++) != '-')
        	return result;
        for (int j = 10; j < 16; ++j)
        {
            result.value[j] = parseByte(s, i);
            i += 2;
        }
        if (i < s.length() && (i < s.length() - 1 || s.charAt(i) != '}'))
            return result;
        return result;
    }

    @Override
    public Mutable newInstance(CopyInfo info)
    {
        // New instances start as all zero bytes.
        return new Uuid();
    }

    @Override
    public void copy(Const other, CopyInfo info)
    {
        copyFrom((Uuid)other);
    }

    public void copyFrom(Uuid other)
    {
        System.arraycopy(other.value, 0, this.value, 0, 16);
    }

    @Override
    public void clear()
    {
        ArrayUtil.fill(this.value, (byte)0);
    }

    /**
     * Writes the layout the string constructor reads, so the bytes round-trip.
     */
    public String format()
    {
    	TextBuffer sb = new TextBuffer();
        for (int i = 4; i-- > 0; )
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
        }
        sb.append('-');
        for (int i = 4; i < 8; i += 2)
        {
            sb.appendHexFixed(this.value[i+1] & 0xff, 2);
            sb.appendHexFixed(this.value[i] & 0xff, 2);
            sb.append('-');
        }
        for (int i = 8; i < 10; i++)
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
        }
        sb.append('-');
        for (int i = 10; i < 16; ++i)
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
        }
        return sb.toString();
    }
    
    public String formatShort() {
    	TextBuffer sb = new TextBuffer();
        for (int i = 4; i-- > 0; )
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
        }
        sb.append('-');
        // Unlike format, bytes 8 and 9 are also written as a pair high byte first, so the string
        // constructor reads them back swapped.
        for (int i = 4; i < 10; i += 2)
        {
            sb.appendHexFixed(this.value[i+1] & 0xff, 2);
            sb.appendHexFixed(this.value[i] & 0xff, 2);
            sb.append('-');
        }
        for (int i = 10; i < 16; ++i)
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
        }
        return sb.toString();
    }

    /**
     * Writes the 8-4-4-4-12 form, as format does, so the string constructor reads it back.
     */
    @Override
    public String toString()
    {
    	TextBuffer sb = new TextBuffer();
        for (int i = 4; i-- > 0; )
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
        }
        sb.append('-');
        for (int i = 4; i < 8; i += 2)
        {
            sb.appendHexFixed(this.value[i+1] & 0xff, 2);
            sb.appendHexFixed(this.value[i] & 0xff, 2);
            sb.append('-');
        }
        for (int i = 8; i < 16; ++i)
        {
            sb.appendHexFixed(this.value[i] & 0xff, 2);
            if (i == 9)
                sb.append('-');
        }
        return sb.toString();
    }

    public boolean sameAs(Uuid other)
    {
        return MutableArray.equals(this.value, other.value);
    }

    @Override
    public boolean equals(Object other)
    {
        // Instances of any other type go to the superclass equality.
        return other instanceof Uuid
            ? MutableArray.equals(this.value, ((Uuid)other).value)
            : super.equals(other);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.value);
    }

    /**
     * Static synchronized, so concurrent calls do not interleave their writes to the shared seed
     * buffer and counter.
     */
    public static synchronized Uuid generate()
    {
        long time = System.currentTimeMillis();
        // Time goes little-endian into bytes 32 to 39 and the counter into bytes 40 to 43.
        seedBuffer[32] = (byte)time;
        seedBuffer[33] = (byte)(time >> 8);
        seedBuffer[34] = (byte)(time >> 16);
        seedBuffer[35] = (byte)(time >> 24);
        seedBuffer[36] = (byte)(time >> 32);
        seedBuffer[37] = (byte)(time >> 40);
        seedBuffer[38] = (byte)(time >> 48);
        seedBuffer[39] = (byte)(time >> 56);
        seedBuffer[40] = (byte)sequence;
        seedBuffer[41] = (byte)(sequence >> 8);
        seedBuffer[42] = (byte)(sequence >> 16);
        seedBuffer[43] = (byte)(sequence >> 24);
        sequence++;
        // Only the first 44 seed bytes are transformed, and the first 16 bytes of the result
        // become the identifier.
        byte[] r = cipher.transform(null, seedBuffer, 44);
		if (hostHash != 0) {
			r[12] = (byte)hostHash;
			r[13] = (byte)(hostHash >> 8);
			r[14] = (byte)(hostHash >> 16);
			r[15] = (byte)(hostHash >> 24);
		}
        return new Uuid(r);
    }

    /**
     * Case-insensitive: "aF" gives 10 × 16 + 15 = 175, stored as byte −81. A pair with a non-hex
     * character reads as 0.
     */
    private static byte parseByte(String s, int i)
    {
        int high = "0123456789ABCDEF".indexOf(Character.toUpperCase(s.charAt(i)));
        int low = "0123456789ABCDEF".indexOf(Character.toUpperCase(s.charAt(i+1)));
        if (high >= 0 && low >= 0)
            return (byte)(high * 16 + low);
        return 0;
    }

    public byte[] toBytes ()
    {
    	// Returns a copy, so changing it leaves value untouched.
    	return value.clone();
    }
}
