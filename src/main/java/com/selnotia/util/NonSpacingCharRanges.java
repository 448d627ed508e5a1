/*
 * Sets up a character classifier from fixed blocks of char values and hands out instances cached
 * per environment: the environment's pool is checked first, and only on a miss is an instance
 * loaded, given its flags and stored.
 */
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


    public static NonSpacingCharRanges getInstance(FormatEnv env) {
        // A null environment passes 0, which the overload below replaces with
        // FlagUtil.defaultFlags().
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
        // The resolved flags are passed for both lookup arguments, so each flag set gets its own
        // pooled instance.
        pe = (env == null) ? null : env.findEntry(NonSpacingCharRanges.poolKey(), flags, flags);
        if (pe == null) {
            try {
                ret = (NonSpacingCharRanges) ObjectLoader.load(NonSpacingCharRanges.class, flags);
            }
            catch (Throwable th) {
                // Catching Throwable means any loader failure, errors included, still yields a
                // plain instance.
                ret = new NonSpacingCharRanges();
            }
            ret.setFlags(flags);
            if (env != null)
                env.store(ret);
        }
        else {
            // A pooled entry is returned as is; setFlags is not called again.
            ret = (NonSpacingCharRanges) pe;
        }
        return ret;
    }


}
