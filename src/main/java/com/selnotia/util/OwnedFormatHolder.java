package com.selnotia.util;

/**
 * A number format that an editable copy of pivot field settings owns: it is changed there and
 * written back to the field when the copy is saved.
 */
public class OwnedFormatHolder implements FormatHolder {

    private final SharedConstHolder owner;
    private NumberFormatCode format;

    public OwnedFormatHolder(SharedConstHolder owner) {
        this.owner = owner;
    }

    public NumberFormatCode getFormat() {
        return format;
    }

    public void setFormat(NumberFormatCode format) {
        this.format = format;
    }

    @Override
    public NumberFormatCode getFormula() {
        return format;
    }

    /**
     * The code of the format as text, written in the owner's format environment; null with no
     * format.
     */
    public String getText() {
        if (format == null) {
            return null;
        }
        FormatEnv env = owner.getRoot();
        TextBuffer text = new TextBuffer();
        format.formatTo(env, env.getConfig(), text);
        return text.toString();
    }

    /**
     * Replaces the format by the one the pattern gives, read in the owner's format environment.
     */
    public void setPattern(String pattern) {
        FormatEnv env = owner.getRoot();
        NumberFormatCode code = new NumberFormatCode();
        code.parse(env, new TextBuffer(pattern), null, env.getConfig());
        format = code;
    }
}
