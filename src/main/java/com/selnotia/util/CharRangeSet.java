package com.selnotia.util;

public class CharRangeSet extends RangeSetBase {

	@Override
	protected void defineRanges() {
		this.addRange('\u0000', '\u036F', "");
        this.addRange('\u1E00', '\u1EFF', "");
        this.addRange('\u2000', '\u267F', "");
        this.addRange('\u2700', '\u27BF', "");
        this.addRange('\u2800', '\u28FF', "");
        this.addRange('\uFB00', '\uFB4F', "");
        this.addRange('\uFE20', '\uFE2F', "");
        this.addRange('\uFE50', '\uFE6F', "");
        this.addRange('\uFF00', '\uFFEF', "");
        this.addStrings("");
        this.addSymbols("");
	}

	public static CharRangeSet getInstance(CacheOwner cacheOwner) {
        return getInstance(cacheOwner, cacheOwner != null ? cacheOwner.getCacheKey() : 0);
    }

    /**
     * The tables of the default code for a format context, which keeps no cache of its own: the
     * tables of each code are made once and shared.
     */
    public static CharRangeSet getInstance(FormatContext context) {
        return getInstance(context, 0);
    }

    public static synchronized CharRangeSet getInstance(FormatContext context, int code) {
        if (code == 0)
            code = CodeUtil.getDefaultCode();
        if (!CodeUtil.isValidCode(code))
            code = 1415342;
        CharRangeSet charRangeSet = (CharRangeSet) SHARED.get(code);
        if (charRangeSet == null) {
            charRangeSet = getInstance((CacheOwner) null, code);
            SHARED.put(code, charRangeSet);
        }
        return charRangeSet;
    }

    private static final java.util.Map SHARED = new java.util.HashMap();

    public static CharRangeSet getInstance(CacheOwner cacheOwner, int code) {
        if (code == 0)
            code = CodeUtil.getDefaultCode();

        // screen invalid encoding
        if (!CodeUtil.isValidCode(code))
            code = 1415342;

        Object unusedValue = null;
        CacheEntry cacheEntry = cacheOwner != null ? cacheOwner.getCache(cacheType(), code, code) : null;

        CharRangeSet charRangeSet;
        if (cacheEntry == null) {
            charRangeSet = new CharRangeSet();
            charRangeSet.setCode(code);
            if (cacheOwner != null) {
                cacheOwner.putCache(charRangeSet);
            }
        } else {
            charRangeSet = (CharRangeSet) cacheEntry;
        }

        return charRangeSet;
    }
}
