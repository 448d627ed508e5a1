package com.selnotia.util;

/**
 * Table of unicode character range attributes.
 * Singleton cache pattern.
 */

public class UnicodeRangeSet extends CharTable {
    @Override
    protected void onInit() {
        loadRange((char)0x0000, (char)0x036F, ""); // Latin, IPA, spacing modifiers and combining diacritical marks
        loadRange((char)0x1E00, (char)0x1EFF, ""); // Latin extended additional
        loadRange((char)0x2000, (char)0x267F, ""); // General punctuation, superscripts and subscripts, currency, math, and miscellaneous symbols
        loadRange((char)0x2700, (char)0x27BF, ""); //dingbats
        loadRange((char)0x2800, (char)0x28ff, ""); // Braille
        loadRange((char)0xFB00, (char)0xFB4F, ""); // Alphabetic presentation forms (ligatures and special letters)
        loadRange((char)0xFE20, (char)0xFE2F, ""); // Combining half marks
        loadRange((char)0xFE50, (char)0xFE6F, ""); // Small form variants
        loadRange((char)0xFF00, (char)0xFFEF, ""); // Fullwidth Forms
        loadPrimary("");
        loadSecondary("");
    }


    // ==== Singleton cache pattern ================
    public static UnicodeRangeSet getInstance(EngineContext h) {
        return getInstance(h, 0);
    }

    /**
     * Find the given class in cache, if not found create new one.
     * @param h holder of the cache
     */
    public static UnicodeRangeSet getInstance(EngineContext h, int varianttype) {
        int idx = varianttype == 0 ? LocaleIdUtil.getFactoryId() : varianttype;
        if (!LocaleIdUtil.isSortKindNone(idx)) {
            // fall back to a fixed default id
            idx = 1415342;
        }
        Object o = null;
        // compute the index of the cache, then ask the cache holder for the instance at that index
        // null holder is allowed
        UnicodeRangeSet instance = (UnicodeRangeSet)(h == null ? null : h.obtainRef(getDefaultFlags(), idx, idx));
        // if not found create new instance
        if (instance == null) {
            instance = new UnicodeRangeSet();
            instance.loadTables(idx);
            // register the new instance in the holder's cache
            if (h != null) h.recycleRef(instance);
        }
        return instance;
    }
}
