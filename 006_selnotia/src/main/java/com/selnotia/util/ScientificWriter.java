package com.selnotia.util;

class ScientificWriter {
    private final TextBuffer owner;
    private final RoundingResult spec;

    ScientificWriter(TextBuffer textBuffer, RoundingResult roundingResult) {
        this.owner = textBuffer;
        this.spec = roundingResult;
    }

    /**
     * The minus sign is written unless s is 3 and d2 is zero; only the magnitude is kept in
     * owner.scale for writeNumber.
     */
    void writeScientific(double d, short s, double d2) {
        this.owner.scale = d;
        if (this.owner.scale < 0.0) {
            this.owner.scale = -this.owner.scale;
            if (s != 3 || d2 != 0.0) {
                this.owner.append('-');
            }
        }
        this.owner.underline = true;
        // 11 is the character budget writeNumber works to.
        this.owner.pending = 11;
        this.owner.cursor = this.owner.length();
    }

    void writeNumber(FormatToken formatToken, boolean bl) {
        try {
            this.spec.compute(this.owner.scale, 11, 11, 14, true, 0);
            if (this.spec.expPart.length() != 0) {
                // leave room for the exponent within the 11 characters
                CharSink charSink = new CharSink();
                this.spec.appendExponent(charSink);
                // Two characters plus the exponent text must fit in 11; an exponent text of 4
                // leaves 11 - (2 + 4) = 5.
                int n = 11 - (2 + charSink.length());
                this.spec.compute(this.owner.scale, 11, n, n, true, 0);
                this.spec.writeTo(this.owner, formatToken);
            } else {
                int n = this.spec.intPart.length() != 0 ? this.spec.intPart.length() : 1;
                boolean bl2 = this.spec.fracPart.length() != 0 && n < 10;
                if (bl2) {
                    // One character fewer with an integer part, two without: intPart "123" allows
                    // 10, an empty intPart 9.
                    int n2 = this.spec.intPart.length() != 0 ? 1 : 2;
                    this.spec.compute(this.owner.scale, 11 - n2, 11, 14, true, 0);
                } else if (this.spec.fracPart.length() != 0) {
                    this.spec.compute(this.owner.scale, 10, 11, 14, true, 0);
                }
                this.spec.writeTo(this.owner, formatToken);
            }
            // anchor is set only when writing succeeded.
            this.owner.anchor = this.owner.length();
        }
        finally {
            // The digit replacement runs in finally, so it happens even if formatting threw.
            if (bl) {
                this.owner.replaceDigits(0, '\u0e50');
            }
        }
    }
}
