/*
 * Writes a number into a TextRunBuilder within an 11-character field, in two calls.
 * writeScientific stores the magnitude, writes any minus sign and marks where the digits start.
 * writeNumber then has the DoubleFormatter fit the digits into the room left and records where
 * they end.
 */
package com.selnotia.util;

class ScientificWriter {
    private final TextRunBuilder owner;
    private final DoubleFormatter spec;

    ScientificWriter(TextRunBuilder textBuffer, DoubleFormatter roundingResult) {
        this.owner = textBuffer;
        this.spec = roundingResult;
    }

    /**
     * Example: d = -2.5 with s = 3 and d2 = 0 stores scale 2.5 and writes no '-'; any other s or a
     * nonzero d2 writes it.
     */
    void writeScientific(double d, short s, double d2) {
        this.owner.scale = d;
        if (this.owner.scale < 0.0) {
            this.owner.scale = -this.owner.scale;
            if (s != 3 || d2 != 0.0) {
                this.owner.append('-');
            }
        }
        this.owner.skipFlag = true;
        this.owner.pendingCount = 11;
        // offset marks where the digits start, after any minus sign.
        this.owner.offset = this.owner.length();
    }

    void writeNumber(CellWriter formatToken, boolean bl) {
        try {
            // This first pass shows whether an exponent is needed and how many integer and
            // fraction digits result.
            this.spec.prepare(this.owner.scale, 11, 11, 14, true, 0);
            if (this.spec.exponentDigits.length() != 0) {
                // leave room for the exponent within the 11 characters
                TextBuffer charSink = new TextBuffer();
                this.spec.appendExponent(charSink);
                // Example: an exponent text of 4 characters leaves 11 - (2 + 4) = 5 for both digit
                // limits.
                int n = 11 - (2 + charSink.length());
                this.spec.prepare(this.owner.scale, 11, n, n, true, 0);
                this.spec.writeTo(this.owner, formatToken);
            } else {
                int n = this.spec.integerDigits.length() != 0 ? this.spec.integerDigits.length() : 1;
                boolean bl2 = this.spec.fractionDigits.length() != 0 && n < 10;
                if (bl2) {
                    // With no integer digits, one more character is held back: 11 - 2 = 9 instead
                    // of 10.
                    int n2 = this.spec.integerDigits.length() != 0 ? 1 : 2;
                    this.spec.prepare(this.owner.scale, 11 - n2, 11, 14, true, 0);
                } else if (this.spec.fractionDigits.length() != 0) {
                    this.spec.prepare(this.owner.scale, 10, 11, 14, true, 0);
                }
                this.spec.writeTo(this.owner, formatToken);
            }
            // limit is set only when writing succeeded.
            this.owner.limit = this.owner.length();
        }
        finally {
            // Runs even when writing throws, so the digits are replaced in partial output too.
            if (bl) {
                this.owner.replaceDigits(0, '\u0e50');
            }
        }
    }
}
