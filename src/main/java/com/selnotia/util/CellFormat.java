/*
 * Holds a run of characters together with one class code per character from a CharClassifier, plus
 * a hash over those codes computed once at construction. Every public constructor ends up
 * classifying the characters, so the three fields are fixed after creation. Equality and hashing
 * look only at the codes, so instances whose characters differ but whose code sequences match
 * compare equal.
 */
package com.selnotia.util;

public final class CellFormat extends ConstBase {
    public final char[] chars;
    public final short[] codes;
    protected final int hash;

    /**
     * Copy used by clone: the arrays are shared by reference, not duplicated.
     */
    protected CellFormat(CellFormat src, CopyInfo pf) {
        chars = src.chars;
        codes = src.codes;
        hash  = src.hash;
    }

    public CellFormat(FormatEnv book, String pattern) {
        this(NonSpacingCharRanges.getInstance(book), pattern != null ? pattern.toCharArray() : null);
    }


    public CellFormat(CharClassifier cm, String pattern) {
        this(cm, pattern != null ? pattern.toCharArray() : null);
    }


    public CellFormat(CharClassifier cm, char ch) {
        chars = new char[1];
        codes = new short[1];
        chars[0] = ch;
        codes[0] = cm.classifyChar(ch);
        hash = hashCodes(codes);
    }


    public CellFormat(CharClassifier cm, char[] chars) {
        // First, we assign codes, in order to compute hash.
        this.chars = chars;
        codes = cm.classifyChars(chars);
        hash = hashCodes(codes);
    }


    public CellFormat(CharClassifier cm, String source, int index, int length) {
        // Takes the slice from index to index+length and trims surrounding whitespace before
        // classifying, so " A1 " with index 0 and length 4 yields the characters "A1".
        this(cm, source != null ? source.substring(index, index + length).trim().toCharArray() : null);
    }


    public Const clone(CopyInfo pf) {
        return new CellFormat(this, pf);
    }


    public boolean sameCodes(short[] other) {
        if (codes.length != other.length)
            return false;
        int j = codes.length;
        while (j-- > 0)
            if (codes[j] != other[j])
                return false;
        return true;
    }


    /**
     * Rotates the running sum left by four bits, then XORs in each code read as unsigned, walking
     * from the last code to the first; codes {1, 2} give 2, then 32 ^ 1 = 33. A null array hashes
     * to 0.
     */
    private static int hashCodes(short[] cs) {
        int sum = 0;
        if (cs != null) {
            int j = cs.length;
            while (j-- > 0) {
                sum = sum << 4 | sum >>> 28;
                sum ^= cs[j] & 0xFFFF;
            }
        }
        return sum;
    }


    public int hashCode() {
        return hash;
    }


    public boolean equals(Object o) {
        if (!(o instanceof CellFormat))
            return false;
        CellFormat other = (CellFormat)o;
        // The cheap hash comparison runs before the element-by-element check of the codes.
        return (other == this) || (hash == other.hash && sameCodes(other.codes));
    }


    public boolean equals(Const o) {
        CellFormat other = (CellFormat)o;
        return (other == this) || (hash == other.hash && sameCodes(other.codes));
    }


    /**
     * True when the text has no characters.
     */
    public boolean isEmpty() {
        return chars == null || chars.length == 0;
    }


    public String toString() {
        return chars == null ? "" : new String(chars);
    }
}
