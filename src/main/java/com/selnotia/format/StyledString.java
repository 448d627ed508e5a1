package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;

/**
 * Pair of string and run format.
 */
public class StyledString extends TextBuffer {
    /**
     * This may be null. equals treats a null format and a format with no runs alike.
     */
    public FontRuns format;

    public StyledString() {
    }
    /**  Copy constructor */
    protected StyledString(StyledString src, CopyInfo ctx) {
        super(src, ctx);
    }
    public StyledString(int cap) {
        super(cap);
    }
    /**  Creates an instance using a source string and run format. */
    public StyledString(String text, FontRuns format) {
        super(text);
        this.format = format;
    }

    public StyledString(TextBuffer text, FontRuns format) {
        super(text);
        this.format = format;
    }
    public Mutable newInstance(CopyInfo ctx) {
        return new StyledString(this, ctx);
    }
    public void copy(Const other, CopyInfo ctx) {
        format = (FontRuns) FormatHelper.copyOf(((StyledString) other).format, ctx);
        super.copy(other, ctx);
    }
    /**  Checks if the strings (instead of formats) are same. */
    @Override
    public boolean contentEquals(TextBuffer other) {
        return super.contentEquals(other);
    }


    public boolean equals(Object other) {
        if (other instanceof StyledString) {
            StyledString src = (StyledString) other;
            FontRuns srcFormat = src.getFormat();
            // formats are equal when both are empty
            if (srcFormat != null) {
                if (format == null || !format.sameRuns(srcFormat))
                    return false;
            } else {
                if (format != null && format.runCount() != 0)
                    return false;
            }
            return super.equalsContent(src);
        } else {
            if (!(other instanceof TextBuffer))
                return false;
            // A plain TextBuffer can equal this only when this carries no runs.
            if (format != null && format.runCount() != 0)
                return false;
            TextBuffer text = (TextBuffer) other;
            return super.equalsContent(text);
        }
    }
    /**  Checks if the strings (not formats) are same. */
    @Override
    public boolean contentEquals(String other) {
        return super.contentEquals(other);
    }
    /**  returns the run format */
    public FontRuns getFormat() {
        return format;
    }
    /**  Gets the run format by a TextBuffer object */
    public static FontRuns formatOf(TextBuffer other) {
        return (other instanceof StyledString) ? ((StyledString) other).getFormat() : null;
    }

    public int hashCode() {
        // The run count goes into the high bits. For example, 2 runs XOR in 2 << 24 = 33554432. A
        // null format and zero runs both add 0, which matches equals.
        return super.hashCode() ^ (format != null ? format.runCount() << 24 : 0);
    }
    /**  Sets the run format */
    public void setFormat(FontRuns formatArg) {
        format = formatArg;
    }
}
