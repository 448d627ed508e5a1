package com.selnotia.util;

public class NonSpacingCharRanges extends CharClassifier {

    @Override
    protected void initRanges() {
        addRange((char)0, (char)879,  "");
        addRange((char)7680, (char)7935,  "");
        addRange((char)8192, (char)9855,  "");
        addRange((char)9984, (char)10175,  "");
        addRange((char)10240, (char)10495,  "");
        addRange((char)64256, (char)64335,  "");
        addRange((char)65056, (char)65071,  "");
        addRange((char)65104, (char)65135,  "");
        addRange((char)65280, (char)65519,  "");
        

        addSpecial("");
        addOther("");
    }


    /** Class of a character that may start a name: a letter, '_' or '\\'. */
    public static final int NAME_START = 0;
    /** Class of a digit. */
    public static final int DIGIT = 1;
    /** Class of any other character. */
    public static final int OTHER = 2;

    /**
     * The class a character falls in, for the quoting of names.
     */
    public int classify(char ch) {
        if (ch == '_' || ch == '\\' || Character.isLetter(ch))
            return NAME_START;
        return Character.isDigit(ch) ? DIGIT : OTHER;
    }

    /**
     * Whether a name may start unquoted with a character of the class.
     */
    public boolean isNameStart(int charClass) {
        return charClass == NAME_START;
    }

    /**
     * Whether a sheet or field name must be quoted in a reference.
     */
    public final boolean needsQuotes(CharSink name) {
        return name != null && needsQuotes(name.toString());
    }

    public static NonSpacingCharRanges getInstance(FormatEnv env) {
        return getInstance(env, (env == null) ? 0 : env.getDefaultFlags());
    }


    public static NonSpacingCharRanges getInstance(FormatEnv env, int flags) {
        if (flags == 0)
            flags = FlagUtil.defaultFlags();
        // invalid flags fall back to a fixed default set
        if (!FlagUtil.isValid(flags))
            flags = 1415342;

        CellRef pe=null;

        NonSpacingCharRanges ret;
        pe = (env == null) ? null : env.findEntry(NonSpacingCharRanges.poolKey(), flags, flags);
        if (pe == null) {
            try {
                ret = (NonSpacingCharRanges) ObjectLoader.load(NonSpacingCharRanges.class, flags);
            }
            catch (Throwable th) {
                ret = new NonSpacingCharRanges();
            }
            ret.setFlags(flags);
            if (env != null)
                env.store(ret);
        }
        else {
            ret = (NonSpacingCharRanges) pe;
        }
        return ret;
    }


}
