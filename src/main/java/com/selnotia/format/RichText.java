package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;
import com.selnotia.util.TextBuffer;

import java.util.Vector;

/**
 * String with formatting. It holds the string data and the run format data.
 * @exclude
 */
public class RichText extends SortableBase {
    /**
     * text and runs are created on first access through their getters. entries holds the EntryRef
     * objects notified by updateEntries.
     */
    private TextBuffer text;
    private CellFormat runs;
    private Vector entries;

    /** Default constructor. Creates the object with no text and no runs. */
    public RichText() {
    }

    protected RichText(RichText src, CopyInfo ctx) {
        super(src, ctx);
    }

    /** Returns the format of runs. */
    public CellFormat getRuns() {
        // This never returns null, but calling it creates the runs. isEmpty reads the field
        // directly to avoid that.
        if (runs == null)
            runs = new CellFormat();
        return runs;
    }

    /** Sets the run format. */
    public void addRunFormat(FontRuns runtext) {
        getRuns().setTextRuns(runtext);
    }

    /** Returns run format. */
    public FontRuns getRunFormat() {
        return getRuns().getTextRuns();
    }

    /** Sets the text as TextBuffer */
    public void setText(TextBuffer text) {
        this.text = text;
        // The given buffer is stored as is, and listeners are notified with op 1 even when the
        // content is unchanged.
        updateEntries(1);
    }

    public TextBuffer getText() {
        if (text == null)
            text = new TextBuffer();
        return text;
    }


    /** Retrieves string representing the text of the extended string. */
    public String getTextString() {
        return getText().toString();
    }

    /** Batch replace string */
    private boolean replaceText(String newText) {
        // Null is treated as empty text. Listeners are notified only when the content actually
        // changes.
        if (newText == null)
            newText = "";
        if (!getText().contentEquals(newText)) {
            getText().assign(newText);
            updateEntries(1);
            return true;
        }
        return false;
    }

    /** Batch replace text */
    private boolean assignTextObject(TextBuffer newText) {
        TextBuffer txt = getText();
        if (newText == null) {
            // Null clears the current buffer only when it holds characters, so a second null
            // reports no change.
            if (txt.length != 0) {
                txt.assign("");
                updateEntries(1);
                return true;
            }
            return false;
        }
        if (!txt.contentEquals(newText)) {
            txt.assign(newText);
            updateEntries(1);
            return true;
        }
        return false;
    }

    /** Sets the string and updates runs if both of them are specified. */
    public boolean setString(String newString) {
        // With no text and no runs, or with a run state other than 1 and a changed length, the
        // string is set without a rule. Otherwise the first run rule is applied again. For
        // example, a run state of 2 with 3 old and 4 new characters gives a null rule.
        int len = newString != null ? newString.length() : 0;
        if (isEmpty() || (getRunState() != 1 && (getText() == null || len != getText().length)))
            return setStringWithRule(newString, null);
        return setStringWithRule(newString, getRunRuleAt(0));
    }

    /** Sets the text as a string buffer, and updates runs if necessary */
    public boolean setTextBuffer(TextBuffer newString) {
        int len = newString != null ? newString.length : 0;
        if ((isEmpty()) || (getRunState() != 1 && (getText() == null || len != getText().length)))
            return setTextWithRule(newString, null);
        return setTextWithRule(newString, getRunRuleAt(0));
    }

    /** Sets up the string and run format. */
    public boolean setStringWithRule(String text, FontSpec rule) {
        // The text is replaced before the rule is added, and both steps always run. A change in
        // either one makes the result true.
        boolean changed = replaceText(text);
        if (addRunRule(rule))
            changed = true;
        return changed;
    }

    /** Sets the text as TextBuffer and a run format rule. Returns true if the object state has changed. */
    public boolean setTextWithRule(TextBuffer text, FontSpec rule) {
        boolean changed = assignTextObject(text);
        if (addRunRule(rule))
            changed = true;
        return changed;
    }

    /** Sets the extended string as a string and a vector of run formats. */
    public boolean setStringWithRules(String text, FontSpec[] rules, int[] indexes) {
        boolean changed = replaceText(text);
        if (addRunRules(rules, indexes))
            changed = true;
        return changed;
    }

    /** Returns number of runs. */
    public int getRunCount() {
        return getRuns().getHorizontalAlign();
    }

    /** Sets the FONT run of the extended string. */
    public void setRunFont(int runCount) {
        // Listeners are notified only when the run format reports a change. The op value is a
        // single bit passed to every entry.
        if (getRuns().setHorizontalAlign(runCount)) {
            updateEntries(2);
        }
    }

    /** Retrieves the SIZE run of the extended string. */
    public int getRunSize() {
        return getRuns().getVAlign();
    }

    /** Sets the SIZE run of the extended string. */
    public void setRunSize(int runCount) {
        if (getRuns().setVAlign(runCount)) {
            updateEntries(4);
        }
    }

    /** Retrieves the COLOR run of the extended string. */
    public int getRunColor() {
        return getRuns().getRotation();
    }

    /** Sets the COLOR run of the extended string. */
    public void setRunColor(int runCount) {
        if (getRuns().setRotation(runCount)) {
            updateEntries(8);
        }
    }

    /** retrieves the style run of the extended string. */
    public int getRunStyle() {
        return getRuns().getOrientation();
    }

    /** Checks if the run of the extended string is BOLD (or light). */
    public boolean isRunBold() {
        return getRuns().isItalic();
    }

    /** Sets the BOLD (or light) run of the extended string. */
    public void setRunBold(boolean runBold) {
        if (getRuns().setItalic(runBold)) {
            updateEntries(64);
        }
    }

    /** Checks if the run of the extended string is ITALIC. */
    public boolean isRunItalic() {
        return getRuns().isHidden();
    }

    /** Sets the ITALIC run of the extended string. */
    public void setRunItalic(boolean runItalic) {
        if (getRuns().setHidden(runItalic)) {
            updateEntries(256);
        }
    }

    /** Sets the UNDERLINE run of the extended string. */
    public void setRunUnderline(int runCount) {
        if (getRuns().setOrientation(runCount)) {
            updateEntries(8);
        }
    }

    /** Sets the STRIKEOUT run of the extended string. */
    public void setRunStrike(boolean runStrike) {
        if (getRuns().setBold(runStrike)) {
            updateEntries(16);
        }
    }

    /** Checks if the run of the extended string is STRIKEOUT. */
    public boolean isRunStrikeout() {
        return getRuns().isBold();
    }

    /** Marks an runs a hidden or visible. */
    public void setRunHidden(boolean runHidden) {
        if (getRuns().setUnderline(runHidden)) {
            updateEntries(16);
        }
    }

    /** Checks if the run of the extended string is shadowed. */
    public boolean isRunShadow() {
        return getRuns().isUnderline();
    }

    int getRunFlags(int runIndex) {
        return getRuns().runIndexAt(runIndex);
    }

    /** Sets the format. */
    public boolean addRunRule(FontSpec rule) {
        if (getRuns().setFont(rule)) {
            updateEntries(32);
            return true;
        }
        return false;
    }

    /** Adds a new rule to the range. */
    public boolean addRunRuleRange(FontSpec rule, int start, int end) {
        // The range is checked against the current text length, so the text must be set before
        // range rules are added.
        if (getRuns().setFontRange(rule, start, end, getTextString().length())) {
            updateEntries(32);
            return true;
        }
        return false;
    }

    /** Adds a list of formattings. */
    public boolean addRunRules(FontSpec[] runs, int[] indexes) {
        if (getRuns().setRuns(runs, indexes)) {
            updateEntries(32);
            return true;
        }
        return false;
    }

    /** Returns the run length. */
    public int getRunLength() {
        return getRuns().getPattern();
    }

    /** Sets the run length value; returns true if it changed. */
    public boolean removeRunAt(int runLength) {
        if (getRuns().setPattern(runLength)) {
            updateEntries(128);
            return true;
        }
        return false;
    }

    /** Checks if the TextBuffer objects are same. */
    public boolean sameText(TextBuffer other) {
        // Two nulls match, but a null text does not match an empty buffer.
        return (text == other || (text != null && other != null && text.contentEquals(other)));
    }

    /** Checks if the runs are the same. */
    public boolean sameRuns(CellFormat other) {
        return (runs == other || (runs != null && other != null && runs.isSameAs(other)));
    }

    public boolean sameAs(RichText other) {
        // The fields are compared directly, so an object whose text was never created differs from
        // one holding an empty buffer.
        return sameText(other.text) && sameRuns(other.runs);
    }

    public boolean equals(Const other) {
        return sameAs((RichText) other);
    }

    public boolean equals(Const other, CopyInfo ctx) {
        return sameAs((RichText) other);
    }

    /** Compares string data. */
    public int compareText(TextBuffer other) {
        return getText().compareChars(other);
    }

    public int compareTo(RichText other) {
        // Ordering looks only at the text. Two objects with different runs can compare as 0 while
        // equals reports them different.
        return compareText(other.getText());
    }

    public int compare(Const other) {
        return compareTo((RichText) other);
    }

    public int compare(Const other, CopyInfo ctx) {
        return compareTo((RichText) other);
    }

    public void clear() {
        // Both parts go back to null and are created again on next access. The entries are kept
        // and are not notified.
        if (text != null) {
            text.clear();
            text = null;
        }
        if (runs != null) {
            runs.clear();
            runs = null;
        }
    }

    public Mutable newInstance(CopyInfo ctx) {
        return new RichText(this, ctx);
    }

    public void copy(Const other, CopyInfo ctx) {
        RichText src = (RichText) other;
        // Text and runs are taken from the source before the superclass copy. The entries are not
        // taken over.
        text = (TextBuffer) FormatHelper.copyOf(src.text, ctx);
        runs = (CellFormat) FormatHelper.copyOf(src.runs, ctx);
        super.copy(other, ctx);
    }

    public boolean isEmpty() {
        // An empty object has no characters and no runs. The fields are read without creating
        // them.
        return (text == null || text.length < 1) && (runs == null || runs.isEmpty());
    }


    public EntryRef addEntry() {
        EntryRef entry = new EntryRef(this, null, null);
        if (entries == null)
            entries = new Vector();
        entries.addElement(entry);
        return entry;
    }

    private EntryRef getEntry(int index) {
        // An index out of range, or a list that was never created, gives null.
        return (entries != null && index >= 0 && index < entries.size()) ? (EntryRef) entries.elementAt(index) : null;
    }

    public int indexOfEntry(EntryRef entry) {
        // A null argument registers a new entry. Either way the result is the entry's index and is
        // never -1.
        if (entry == null) {
            addEntry();
        } else {
            if (entries == null) {
                entries = new Vector();
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    if (getEntry(i) == entry)
                        return i;
                }
            }
            entries.addElement(entry);
        }
        return entries.size() - 1;
    }

    public void updateEntries(int op) {
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                // The size is read again on each pass, so entries added during notification are
                // also notified, in order of registration.
                getEntry(i).onChange(op);
            }
        }
    }


    /** Returns  count of runs. */
    public int getRunState() {
        // This creates the runs when they are absent.
        return getRuns().getRunCount();
    }

    /** Returns the run at the index. */
    public FontSpec getRunRuleAt(int index) {
        return getRuns().getFontAt(index);
    }


    public int getRunIndexAt(int index) {
        return getRuns().getRunStart(index);
    }
    /** Returns a string representation of the object */
    public String toString() {
        return super.toString();
    }
}
