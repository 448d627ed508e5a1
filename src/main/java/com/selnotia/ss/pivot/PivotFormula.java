package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.util.TextBuffer;

/**
 * The formula of a calculated item of a pivot cache: its text, its parsed form and the field and
 * item references the parsed form points into.
 */
public class PivotFormula {

    /**
     * The locale the formula text is kept in; the file formats store it invariant (en-US).
     */
    public static class ParseContext {
        private final String localeTag;

        public ParseContext(String localeTag) {
            this.localeTag = localeTag;
        }

        public String getLocaleTag() {
            return localeTag;
        }
    }

    /**
     * The parsed formula: text, compiled form and references.
     */
    public static class Token {
        private String text;
        private DrawObject compiled;
        private final RefToken.RefArray refs = new RefToken.RefArray();

        public Token(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public RefToken.RefArray getRefArray() {
            return refs;
        }

        public DrawObject getDrawObject() {
            return compiled;
        }

        public void setDrawObject(DrawObject compiled) {
            this.compiled = compiled;
        }

        public int getTokenCount() {
            return refs.size();
        }

        public RefToken getToken(int index) {
            return refs.getItem(index);
        }

        /**
         * The formula text for the locale; null when there is none. The text is kept in the
         * invariant form, so it is returned as it is.
         */
        public TextBuffer evaluate(FormulaParser parser, String localeTag, boolean local) {
            return text == null ? null : new TextBuffer(text);
        }
    }

    private final Token token;

    public PivotFormula(String text) {
        this.token = new Token(text);
    }

    public Token getToken() {
        return token;
    }
}
