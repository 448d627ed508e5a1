/*
 * Gathers, for one locale, the characters that carry special meaning in number and date format
 * codes, and hands out one shared instance per pool key and locale. The constructor takes tokens
 * and names from a localized string pool when the locale calls for it. It falls back to fixed
 * defaults on any failure, and both paths end in buildSections. buildSections collects the tokens
 * into two buffers: mainFormat gets structural and numeric symbols, and secondaryFormat gets the
 * structural ones plus date and time symbols. forFormat asks the given environment first, then a
 * process-wide pool under its own lock, and creates and registers an instance on a miss.
 */
package com.selnotia.util;

public class NumberFormatFactory
extends CellRef {
    /**
     * Structural characters followed by digit placeholders and number symbols; built by
     * buildSections.
     */
    public TextBuffer mainFormat;
    /**
     * Starts from mainFormat's structural characters, then gets date, time and optional calendar
     * tokens; the digit placeholders are added to mainFormat only after this buffer is created.
     */
    public TextBuffer secondaryFormat;
    public FormatToken zeroDigit;
    public FormatToken hashDigit;
    public FormatToken questionDigit;
    public FormatToken exponentChar;
    public FormatToken percentSign;
    public FormatToken slashSign;
    public FormatToken quoteSign;
    public FormatToken atSign;
    public FormatToken starSign;
    public FormatToken underscoreSign;
    public FormatToken bracketOpen;
    public FormatToken bracketClose;
    public FormatToken yearChar;
    public FormatToken monthChar;
    public FormatToken dayChar;
    public FormatToken hourChar;
    public FormatToken minuteChar;
    public FormatToken secondChar;
    public FormatToken gChar;
    public FormatToken eChar;
    public FormatToken aChar;
    public FormatToken thaiDayChar;
    public FormatToken thaiYearChar;
    public FormatToken thaiMonthChar;
    public FormatToken thaiHourChar;
    public FormatToken thaiMinuteChar;
    public FormatToken thaiSecondChar;
    public FormatToken bChar;
    public FormatToken tChar;
    public CellFormat generalText;
    /**
     * Nine entries; in the default set indexes 0-7 hold color names and index 8 the word "Color".
     */
    public CellFormat[] colorNames = new CellFormat[9];
    /**
     * Each two-character operator sits at a lower index than its one-character prefix, for example
     * "<=" at 0 before "<" at 3, and ">=" at 1 before ">" at 5.
     */
    public CellFormat[] conditionTokens = new CellFormat[6];
    public FormatToken sectionSeparator;
    public CellFormat ampmToken;
    public CellFormat apToken;
    /**
     * Tags this class's entries in the environment lookup that forFormat does.
     */
    private static int typeId = nextId();
    /**
     * Shared by all threads. Every find and add on it runs inside synchronized (sharedPool), and
     * only forFormat adds to it, so every entry is a NumberFormatFactory and the cast there holds.
     */
    private static ObjectPool sharedPool = new ObjectPool(4);

    /**
     * Needs every token and name field set, which both constructor paths do before calling it;
     * each run replaces both buffers with new ones rather than appending to the old ones.
     */
    protected void buildSections(FormatSymbols formatSymbols) {
        this.mainFormat = new TextBuffer();
        this.mainFormat.append(this.bracketOpen);
        this.mainFormat.append(this.quoteSign);
        this.mainFormat.append(this.starSign);
        this.mainFormat.append(this.underscoreSign);
        this.mainFormat.append(formatSymbols.escape);
        // Only the first character of the general-format name is recorded.
        this.mainFormat.append(this.generalText.chars[0]);
        this.mainFormat.append(this.sectionSeparator);
        // Created from mainFormat at this point, while it holds only the structural characters;
        // the digit and number symbols are appended to mainFormat after this.
        this.secondaryFormat = new TextBuffer(this.mainFormat);
        this.secondaryFormat.append(formatSymbols.dateSeparator);
        this.secondaryFormat.append(formatSymbols.timeSeparator);
        // Only the first character of the AM designator and of the AM/PM token is added.
        this.secondaryFormat.append(formatSymbols.amDesignator.chars[0]);
        this.secondaryFormat.append(this.ampmToken.chars[0]);
        this.secondaryFormat.append(this.hourChar);
        this.secondaryFormat.append(this.minuteChar);
        this.secondaryFormat.append(this.secondChar);
        this.secondaryFormat.append(this.yearChar);
        this.secondaryFormat.append(this.monthChar);
        this.secondaryFormat.append(this.dayChar);
        // tokens set to '\ufffd' are not available for this locale
        if (this.gChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.gChar);
        }
        if (this.eChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.eChar);
        }
        if (this.aChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.aChar);
        }
        if (this.thaiDayChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.thaiDayChar);
        }
        if (this.thaiYearChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.thaiYearChar);
        }
        if (this.thaiMonthChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.thaiMonthChar);
        }
        if (this.thaiHourChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.thaiHourChar);
        }
        if (this.thaiMinuteChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.thaiMinuteChar);
        }
        if (this.thaiSecondChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.thaiSecondChar);
        }
        if (this.bChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.bChar);
        }
        // Moving these appends above the creation of secondaryFormat would put the digit
        // placeholders into it as well.
        this.mainFormat.append(this.zeroDigit);
        this.mainFormat.append(this.hashDigit);
        this.mainFormat.append(this.questionDigit);
        this.mainFormat.append(this.percentSign);
        this.mainFormat.append(this.exponentChar);
        this.mainFormat.append(this.slashSign);
        this.mainFormat.append(this.atSign);
        this.mainFormat.append(formatSymbols.decimalSeparator);
        this.mainFormat.append(formatSymbols.groupSeparator);
        this.mainFormat.append(formatSymbols.currencySymbol.chars[0]);
        // Although it comes after the mainFormat appends, tChar goes to secondaryFormat; its place
        // at the end only sets its order within that buffer.
        if (this.tChar.ch != '\ufffd') {
            this.secondaryFormat.append(this.tChar);
        }
    }

    /**
     * Protected, so callers go through forFormat and share instances; formatEnv may be null when
     * reached from there and is passed on to each token unchanged.
     */
    protected NumberFormatFactory(FormatEnv formatEnv, FormatSymbols formatSymbols) {
        super(typeId, formatSymbols.poolKey, formatSymbols.localeId);
        this.conditionTokens[0] = new CellFormat(formatEnv, "<=");
        this.conditionTokens[1] = new CellFormat(formatEnv, ">=");
        this.conditionTokens[2] = new CellFormat(formatEnv, "<>");
        this.conditionTokens[3] = new CellFormat(formatEnv, "<");
        this.conditionTokens[4] = new CellFormat(formatEnv, "=");
        this.conditionTokens[5] = new CellFormat(formatEnv, ">");
        this.ampmToken = new CellFormat(formatEnv, "AM/PM");
        this.apToken = new CellFormat(formatEnv, "A/P");
        // Any Throwable while loading, including one from buildSections, drops the localized set:
        // the default block below reassigns every field the try block sets, so localized and
        // default tokens never end up mixed.
        if (FlagUtil.isLocalized(formatSymbols.localeId)) {
            try {
                SmallStringPool smallStringPool = SmallStringPool.obtain(formatEnv, formatSymbols.localeId);
                this.zeroDigit = smallStringPool.getToken(formatEnv, 0x40000003);
                this.hashDigit = smallStringPool.getToken(formatEnv, 0x40000004);
                this.questionDigit = smallStringPool.getToken(formatEnv, 0x40000005);
                this.exponentChar = smallStringPool.getToken(formatEnv, 0x40000006);
                this.percentSign = smallStringPool.getToken(formatEnv, 0x40000007);
                this.slashSign = smallStringPool.getToken(formatEnv, 0x40000008);
                this.quoteSign = smallStringPool.getToken(formatEnv, 0x4000000a);
                this.atSign = smallStringPool.getToken(formatEnv, 0x4000000b);
                this.starSign = smallStringPool.getToken(formatEnv, 0x4000000c);
                this.underscoreSign = smallStringPool.getToken(formatEnv, 0x4000000d);
                this.bracketOpen = smallStringPool.getToken(formatEnv, 0x4000000e);
                this.bracketClose = smallStringPool.getToken(formatEnv, 0x4000000f);
                this.yearChar = smallStringPool.getToken(formatEnv, 0x40000010);
                this.monthChar = smallStringPool.getToken(formatEnv, 0x40000011);
                this.dayChar = smallStringPool.getToken(formatEnv, 0x40000012);
                this.hourChar = smallStringPool.getToken(formatEnv, 0x40000013);
                this.minuteChar = smallStringPool.getToken(formatEnv, 0x40000014);
                this.secondChar = smallStringPool.getToken(formatEnv, 0x40000015);
                this.gChar = smallStringPool.getToken(formatEnv, 0x40000016);
                this.eChar = smallStringPool.getToken(formatEnv, 0x40000017);
                this.aChar = smallStringPool.getToken(formatEnv, 0x40000018);
                this.thaiDayChar = smallStringPool.getToken(formatEnv, 0x4000001b);
                this.thaiYearChar = smallStringPool.getToken(formatEnv, 0x4000001c);
                this.thaiMonthChar = smallStringPool.getToken(formatEnv, 0x4000001d);
                this.thaiHourChar = smallStringPool.getToken(formatEnv, 0x4000001e);
                this.thaiMinuteChar = smallStringPool.getToken(formatEnv, 0x4000001f);
                this.thaiSecondChar = smallStringPool.getToken(formatEnv, 0x40000020);
                this.bChar = smallStringPool.getToken(formatEnv, 0x4000001a);
                this.tChar = smallStringPool.getToken(formatEnv, 0x40000019);
                this.generalText = smallStringPool.getString(formatEnv, 0x40000023);
                this.colorNames[0] = smallStringPool.getString(formatEnv, 0x40000024);
                this.colorNames[1] = smallStringPool.getString(formatEnv, 0x40000025);
                this.colorNames[2] = smallStringPool.getString(formatEnv, 0x40000026);
                this.colorNames[3] = smallStringPool.getString(formatEnv, 0x40000027);
                this.colorNames[4] = smallStringPool.getString(formatEnv, 0x40000028);
                this.colorNames[5] = smallStringPool.getString(formatEnv, 0x40000029);
                this.colorNames[6] = smallStringPool.getString(formatEnv, 0x4000002a);
                this.colorNames[7] = smallStringPool.getString(formatEnv, 0x4000002b);
                this.colorNames[8] = smallStringPool.getString(formatEnv, 0x4000002c);
                this.sectionSeparator = smallStringPool.getToken(formatEnv, 0x4000002d);
                // Returning here skips the defaults; it is reached only when the whole localized
                // set loaded.
                this.buildSections(formatSymbols);
                return;
            }
            catch (Throwable throwable) {
                // fall back to the default symbols below
            }
        }
        // Defaults, used for a locale that isn't localized or after a failed localized load.
        this.zeroDigit = new FormatToken(formatEnv, '0');
        this.hashDigit = new FormatToken(formatEnv, '#');
        this.questionDigit = new FormatToken(formatEnv, '?');
        this.exponentChar = new FormatToken(formatEnv, 'E');
        this.percentSign = new FormatToken(formatEnv, '%');
        this.slashSign = new FormatToken(formatEnv, '/');
        this.quoteSign = new FormatToken(formatEnv, '\"');
        this.atSign = new FormatToken(formatEnv, '@');
        this.starSign = new FormatToken(formatEnv, '*');
        this.underscoreSign = new FormatToken(formatEnv, '_');
        this.bracketOpen = new FormatToken(formatEnv, '[');
        this.bracketClose = new FormatToken(formatEnv, ']');
        this.yearChar = new FormatToken(formatEnv, 'y');
        this.monthChar = new FormatToken(formatEnv, 'm');
        this.dayChar = new FormatToken(formatEnv, 'd');
        this.hourChar = new FormatToken(formatEnv, 'h');
        // Same character as monthChar in this default set.
        this.minuteChar = new FormatToken(formatEnv, 'm');
        this.secondChar = new FormatToken(formatEnv, 's');
        this.gChar = new FormatToken(formatEnv, 'g');
        this.eChar = new FormatToken(formatEnv, 'e');
        this.aChar = new FormatToken(formatEnv, 'a');
        this.thaiDayChar = new FormatToken(formatEnv, '\u0e14');
        this.thaiYearChar = new FormatToken(formatEnv, '\u0e27');
        this.thaiMonthChar = new FormatToken(formatEnv, '\u0e1b');
        this.thaiHourChar = new FormatToken(formatEnv, '\u0e0a');
        this.thaiMinuteChar = new FormatToken(formatEnv, '\u0e19');
        this.thaiSecondChar = new FormatToken(formatEnv, '\u0e17');
        this.bChar = new FormatToken(formatEnv, 'b');
        this.tChar = new FormatToken(formatEnv, 't');
        this.generalText = new CellFormat(formatEnv, "General");
        this.colorNames[0] = new CellFormat(formatEnv, "Black");
        this.colorNames[1] = new CellFormat(formatEnv, "Blue");
        this.colorNames[2] = new CellFormat(formatEnv, "Cyan");
        this.colorNames[3] = new CellFormat(formatEnv, "Green");
        this.colorNames[4] = new CellFormat(formatEnv, "Magenta");
        this.colorNames[5] = new CellFormat(formatEnv, "Red");
        this.colorNames[6] = new CellFormat(formatEnv, "White");
        this.colorNames[7] = new CellFormat(formatEnv, "Yellow");
        this.colorNames[8] = new CellFormat(formatEnv, "Color");
        this.sectionSeparator = new FormatToken(formatEnv, ';');
        this.buildSections(formatSymbols);
    }

    /**
     * Returns the instance for the pool key and locale in formatSymbols; a null formatSymbols
     * throws NullPointerException on the field reads.
     */
    public static NumberFormatFactory forFormat(FormatEnv formatEnv, FormatSymbols formatSymbols) {
        NumberFormatFactory numberFormatFactory = null;
        // This lookup takes no lock; a null formatEnv goes straight to the shared pool.
        CellRef poolEntry = formatEnv != null ? formatEnv.findEntry(typeId, formatSymbols.poolKey, formatSymbols.localeId) : null;
        if (poolEntry == null) {
            // Find and create run under one lock, so two threads that miss together still end with
            // one instance per key; construction also runs inside the lock.
            synchronized (sharedPool) {
                poolEntry = sharedPool.find(formatSymbols.poolKey, formatSymbols.localeId);
                if (poolEntry == null) {
                    numberFormatFactory = new NumberFormatFactory(formatEnv, formatSymbols);
                    sharedPool.add(numberFormatFactory);
                }
                else {
                    numberFormatFactory = (NumberFormatFactory)poolEntry;
                }
            }
            if (formatEnv != null) {
                // Registered whether the instance was just built or taken from the shared pool.
                formatEnv.register(numberFormatFactory);
            }
        } else {
            numberFormatFactory = (NumberFormatFactory)poolEntry;
        }
        return numberFormatFactory;
    }
}
