/*
 * Static string helpers: splitting on semicolons, placeholder formatting with %1 to %3, and
 * turning characters into two bytes each. stringOf, asString and createCf ignore their int
 * argument and return or wrap their value directly.
 */
package com.selnotia.util;

public abstract class StringUtils extends CachedValue {
    /**
     * There is one more part than there are semicolons, so an empty string gives one empty part
     * and "a;;b" gives "a", "" and "b".
     */
    public static String[] splitSemicolon(String list) {
        int numItems = 1;
        for (int i = 0; i < list.length(); i++)
            if (list.charAt(i) == ';')
                numItems++;

        String ret[] = new String[numItems];
        int next = 0;
        for (int i = 0; i < numItems; i++) {
            int next2 = list.indexOf(";", next);
            ret[i] = next2 >= 0 ? list.substring(next, next2) : list.substring(next);
            // When no semicolon remains next becomes 0, but by then the loop is on its last part.
            next = next2 + 1;
        }

        return ret;
    }

    public static String stringOf(int i, char refValue[]) {
        return new String(refValue);
    }

    public static String asString(int cf, String refValue) {
        return refValue;
    }

    public static CharString createCf(CharBlockTable charCache, int cf, char refValue[]) {
        return new CharString(charCache, refValue);
    }

    public static byte[] toBytes(String str) {
        return toBytesFrom(str, 0);
    }

    /**
     * Writes two bytes per char, low byte first, so 'A' (0x41) gives 0x41, 0x00. A startPos past
     * the end makes the length negative and the allocation throws.
     */
    public static byte[] toBytesFrom(String str, int startPos) {
        byte ret[] = new byte[(str.length() - startPos) * 2];
        for (int i = 0; i < ret.length; i += 2) {
            char ch = str.charAt(startPos + i / 2);
            ret[i] = (byte) (ch & 0xff);
            ret[i + 1] = (byte) ((ch & 0xff00) >> 8);
        }

        return ret;
    }

    /**
     * %1, %2 and %3 insert the matching argument and %% inserts one percent sign. Any other
     * character after % is dropped along with the %, and a lone trailing % is kept. "%1 is %2%%"
     * with "x" and "5" gives "x is 5%".
     */
    public static String format(String strFormat, String format1, String format2, String format3) {
        TextBuffer tb = new TextBuffer();
        int len = strFormat.length();
        for (int i = 0; i < len; i++) {
            char ch = strFormat.charAt(i);
            if (ch == '%' && i < len - 1) {
                switch (strFormat.charAt(++i)) {
                case '3':
                    tb.appendString(format3);
                    break;

                case '2':
                    tb.appendString(format2);
                    break;

                case '1':
                    tb.appendString(format1);
                    break;

                case '%':
                    tb.appendChar('%');
                    break;
                }
            } else {
                tb.appendChar(ch);
            }
        }

        return tb.toString();
    }

    /**
     * Missing arguments are passed on as null, so what their placeholders produce depends on
     * TextBuffer.appendString.
     */
    public static String format(String format, String format1, String format2) {
        return format(format, format1, format2, null);
    }

    public static String format(String format, String format1) {
        return format(format, format1, null, null);
    }

    public StringUtils() {
    }
}
