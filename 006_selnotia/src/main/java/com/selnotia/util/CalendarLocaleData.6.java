package com.selnotia.util;
import java.util.Locale;

/**
 * Builds and caches date format data per pair of locale id and time zone id. The load methods are
 * hooks that subclasses may override; by default each one uses the built-in data.
 */
public class CalendarLocaleData implements FlagUtil.Configurable {
  /**
   * Captured once, when the class loads, so later changes to the JVM default are not seen here.
   */
  static Locale defaultLocale = Locale.getDefault();
  private ObjectCache cache2 = null;
  
  private void initDateSymbols(NonSpacingCharRanges ranges, FormatSymbols formatSymbols, int phase) {
    formatSymbols.semicolonSpan = new TextSpan(ranges, ';');
    // A negative phase means no row in the table, and custom ids never use it, so both fall back
    // to fixed comma and semicolon spans.
    if (phase < 0 || FlagUtil.isCustom(formatSymbols.localeId)) {
      formatSymbols.localeSeparatorSpan = new TextSpan(ranges, ',');
      formatSymbols.commaOrEscapeSpan = new TextSpan(ranges, ',');
      formatSymbols.semicolonOrEscapeSpan = new TextSpan(ranges, ';');
    } else {
      String str = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN";
      
      // phase is the offset of this locale's row in the table below, so it must come from
      // localeOffset for the same locale id.
      formatSymbols.localeSeparatorSpan = new TextSpan(ranges, str, 0 + phase);
      formatSymbols.commaOrEscapeSpan = new TextSpan(ranges, (formatSymbols.numberSettings.separatorChar != 44) ? ',' : '\\');
      formatSymbols.semicolonOrEscapeSpan = new TextSpan(ranges, (formatSymbols.numberSettings.separatorChar != 59) ? ';' : '\\');
    } 
    // Read after either branch has set localeSeparatorSpan, so both paths fill this slot.
    formatSymbols.spanOffsets[0] = formatSymbols.localeSeparatorSpan.offset;
    if (phase >= 0) {
      String str = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN";
      
      // The flag is read from the same table as the separator span, at offset 33 past phase, so
      // phase must point into the table; a negative phase skips the read and leaves hasAmPm false.
      formatSymbols.hasAmPm = (str.charAt(33 + phase) == 'Y');
    } else {
      formatSymbols.hasAmPm = false;
    } 
    // Languages that are not known, and custom locale ids, get a backslash suffix instead of a
    // pooled string.
    if (!FlagUtil.isKnown(formatSymbols.language) || FlagUtil.isCustom(formatSymbols.localeId)) {
      formatSymbols.suffixSpan = new TextSpan(ranges, '\\');
    } else {
      formatSymbols.suffixSpan = SmallStringPool.obtain((FormatEnv) null, formatSymbols.language).toSpan(ranges, 1073741833);
    } 
    // dayFirst is false for an unknown locale id and for any country code in this list. The search
    // appends a space to the code, and every entry ends with a space, so only a whole two-letter
    // entry matches, never the tail of one code plus the head of the next.
    formatSymbols.dayFirst = (FlagUtil.isKnown(formatSymbols.localeId) && "AR AS BR BS BM BO CA CL CO CR CU DM DO EC GD GP GU GT GY HN HT JM KN KY LC MX NI PA PE PR PY SR SV TC US UM UY VC VE VI ".indexOf(FlagUtil.getCountryCode(formatSymbols.localeId) + " ") == -1);
  }
  
  private ObjectCache cache = null;
  
  public DateFormatInfo getOrCreateEntry(FormatEnv env, int localeId, int timeZoneId) {
    if (cache2 == null) {
      this.cache2 = new ObjectCache(4);
    }
    // An id of 0 selects the instance's own locale. This must run before the time zone check so
    // that a zero time zone takes the resolved locale id, not 0.
    if (localeId == 0)
      localeId = getLocaleId(); 
    if (timeZoneId == 0)
      timeZoneId = localeId; 
    DateFormatInfo dfi = null;
    DateFormatInfo dfi2 = null;
    // The environment's entry wins. Only on a miss, or with no environment, is the shared cache
    // consulted.
    if (env == null || (
      dfi2 = (DateFormatInfo)env.lookup(DateFormatInfo.getVersion(), localeId, timeZoneId)) == null) {
      // Lookup and build happen under one lock, so two threads asking for the same pair on this
      // instance get one shared entry.
      synchronized (this) {
        dfi = (DateFormatInfo)cache2.get(localeId, timeZoneId);
        if (dfi == null) {
          int phase = localeOffset(localeId);
          dfi = new DateFormatInfo(localeId, timeZoneId);
          self(localeId).processEntry(env, dfi, phase);
          // custom ids are not shared through the cache
          if (!FlagUtil.isCustom(localeId) && !FlagUtil.isCustom(timeZoneId))
            cache2.put(dfi); 
        } 
      } 
      if (env != null)
        env.store(dfi); 
    } else {
      dfi = dfi2;
    } 
    return dfi;
  }
  
  private static final byte[] codeTable = new byte[] { 5, 6, 7, 8, 42, 41, 44, 43, 23, 24, 25, 26 };
  
  /**
   * Symbols are processed before any of the load steps, so those steps can rely on the separators
   * and flags already set.
   */
  protected void processEntry(FormatEnv env, DateFormatInfo dfi, int phase) {
    processSymbols(env, dfi, phase);
    NonSpacingCharRanges nonSpacingCharRanges = NonSpacingCharRanges.getInstance(env);
    try {
      loadDateNames(nonSpacingCharRanges, dfi, phase);
      loadDateFormats(nonSpacingCharRanges, dfi, phase);
      loadDateSeparators(nonSpacingCharRanges, dfi, phase);
      loadTimeFormats(nonSpacingCharRanges, dfi, phase);
      loadCalendarInfo(nonSpacingCharRanges, dfi, phase);
    } catch (Throwable throwable) {
      // if an overridden step fails, redo all steps with the built-in defaults
      loadDefaultDateNames(nonSpacingCharRanges, dfi, phase);
      loadDefaultDateFormats(nonSpacingCharRanges, dfi, phase);
      loadDefaultDateSeparators(nonSpacingCharRanges, dfi, phase);
      loadDefaultTimeFormats(nonSpacingCharRanges, dfi, phase);
      loadDefaultCalendarInfo(nonSpacingCharRanges, dfi,phase);
    } 
  }
  
  /**
   * Override hook. Throwing from it, or from any of the four hooks below, makes processEntry
   * rebuild every part from the defaults.
   */
  protected void loadDateNames(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultDateNames(nonSpacingCharRanges, dfi, phase);
  }
  
  protected void loadDateFormats(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultDateFormats(nonSpacingCharRanges, dfi, phase);
  }
  
  protected void loadDateSeparators(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultDateSeparators(nonSpacingCharRanges, dfi, phase);
  }
  
  protected void loadTimeFormats(NonSpacingCharRanges nonSpacingCharRanges, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultTimeFormats(nonSpacingCharRanges, dfi, phase);
  }
  
  protected void loadCalendarInfo(NonSpacingCharRanges rangeSet, DateFormatInfo dfi, int phase) throws Throwable {
    loadDefaultCalendarInfo(rangeSet, dfi, phase);
  }
}
