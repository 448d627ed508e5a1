package com.selnotia.spreadsheet;

/**
 * The 16-bit hash that legacy workbooks keep of a sheet or workbook password, made from the
 * password's bytes.
 */
public final class PasswordHasher
{
    private PasswordHasher()
    {
    }

    /**
     * The hash of the first length bytes: each byte is rotated left within 15 bits by its
     * position, counted from 1, and the results are XORed together, with the byte count, and
     * with 0xCE4B. With limit, only the first 15 bytes count, as legacy passwords are cut there.
     */
    public static short hash(byte[] bytes, int length, boolean limit)
    {
        int count = limit ? Math.min(length, 15) : length;
        int hash = 0;
        for (int i = 0; i < count; i++) {
            int c = bytes[i] & 0xff;
            int shift = (i + 1) % 15;
            int rotated = ((c << shift) | (c >>> (15 - shift))) & 0x7fff;
            hash ^= rotated;
        }
        hash ^= count;
        hash ^= 0xCE4B;
        return (short) hash;
    }

    public static short legacyHash(byte[] bytes, int length, boolean limit)
    {
        return hash(bytes, length, limit);
    }
}
