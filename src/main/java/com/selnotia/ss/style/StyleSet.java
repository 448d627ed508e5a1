/*
 * Holds style attributes in an EnumMap keyed by StyleKey, with a bit mask that mirrors which keys
 * are present and is checked against the map on each set and get. The setters store a value only
 * when it differs from the given default. loadFromCell reads a cell's print settings and copies
 * them, field by field, into a target StyleSet. writeRecord serialises the key count and then, in
 * ordinal order, each key followed by a size int and a payload whose form depends on the ordinal.
 */
package com.selnotia.ss.style;

import com.selnotia.border.CellRef;
import com.selnotia.ss.CellPosition;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.RecordHelper;
import com.selnotia.ss.RefFormat;
import com.selnotia.ss.StyleReader;
import com.selnotia.ss.Worksheet;
import com.selnotia.util.MutableObject;
import com.selnotia.util.NumberFormatter;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 样式表，存取样式键和属性
 */
public class StyleSet extends MutableObject {
    /** attribute values by key */
    private final Map attributes = new EnumMap(StyleKey.class);

    /**
     * mask of the keys that are set
     */
    private long setMask = 0L;

    @Override
    public int hashCode() {
        // XORs each key's hash with its value's hash, so entry order does not matter and an empty
        // set hashes to 0.
        int hash = 0;
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
            int keyHash = RefFormat.hashOf(entry.getKey());
            int valueHash = RefFormat.hashOf(entry.getValue());
            hash ^= (keyHash ^ valueHash);
        }
        return hash;
    }

    /**
     * getting the set of keys
     *
     * @return Set of StyleKey
     */
    public Set keys() {
        // The map's live key view, iterated in StyleKey ordinal order as EnumMap does.
        return attributes.keySet();
    }

    /**
     * set an attribute, and if it is not equal to {@code default}
     * it's added to {@link #attributes}
     *
     * @param key   attribute name
     * @param value attribute value
     * @param def   default value
     */
    public void setAttribute(StyleKey key, Object value, Object def) {
        // A value equal to the default is not stored, and an entry already stored for the key is
        // left in place.
        if (!RefFormat.equal(value, def)) {
            attributes.put(key, value);
            setMask |= key.mask();
        }
        // The mask bit must agree with map membership; an AssertionError is thrown when they
        // differ.
        if (((setMask & key.mask()) != 0L) != attributes.containsKey(key)) {
            throw new AssertionError();
        }
    }

    /**
     * set an attribute with guard condition, and if it is not equal to {@code default}
     * it's added to {@link #attributes}
     *
     * @param guard when true, the value is not stored
     * @param key   attribute name
     * @param value attribute value
     * @param def   default value
     */
    public void setAttributeGuarded(boolean guard, StyleKey key, Object value, Object def) {
        // A true guard skips the store but the invariant is still checked.
        if (!guard) {
            if (!RefFormat.equal(value, def)) {
                attributes.put(key, value);
                setMask |= key.mask();
            }
        }
        if (((setMask & key.mask()) != 0L) != attributes.containsKey(key)) {
            throw new AssertionError();
        }
    }

    /**
     * get the value from {@link #attributes}
     *
     * @param key the attribute name
     * @return the value of it
     */
    public Object getAttribute(StyleKey key) {
        // Returns null for a key that was never stored.
        if (((setMask & key.mask()) != 0L) != attributes.containsKey(key)) {
            throw new AssertionError();
        }
        return attributes.get(key);
    }

    /**
     * Values up to 90 pass through; 91 to 180 become 90 minus the value, so 135 gives -45; 0xff
     * becomes 91; any other value above 180 becomes 0.
     */
    private int toRotation(int rotation) {
        int result = rotation;
        if (result > 90) {
            if (result > 180) {
                if (result == 0xff) {
                    result = 91;
                } else {
                    result = 0;
                }
            } else {
                result = 90 - result;
            }
        }
        return result;
    }

    /**
     * load style from cell, copy format of the cell directly
     *
     * @param ws  Worksheet
     * @param pos CellPosition
     * @param ss  StyleSet to recieve the setting
     * @throws IOException if fails to copy format
     */
    public void loadFromCell(Worksheet ws, CellPosition pos, StyleSet ss) throws IOException {

        // Settings are written into ss, not into this object.
        PrintSettings ps = StyleReader.read(ws, pos, true);

        // set number format
        NumberFormatter nf = ps.printNames.name;
        // A number format is stored only when the cell has a formatter; its text comes from
        // formatting with the book's config.
        if (nf != null) {
            TextBuffer buf = new TextBuffer();
            nf.format(ws.getBook(), ws.getBook().configFor(1073741825), buf);
            ss.setAttribute(StyleKey.NUMBER_FORMAT, buf.toString(), null);
        }
        PrintHeaderFooter phf = ps.headerFooter;
        // Null is the default for all of these, so a null field leaves the key unset.
        ss.setAttribute(StyleKey.FONT_NAME, RefFormat.toStr(phf.header), null);
        ss.setAttribute(StyleKey.FONT_SIZE_TWIPS, phf.setupInfo.parentIndex, null);
        ss.setAttribute(StyleKey.FONT_ITALIC, phf.setupInfo.protection.locked, null);
        ss.setAttribute(StyleKey.FONT_STRIKETHROUGH, phf.setupInfo.protection.hidden, null);
        ss.setAttribute(StyleKey.FONT_BOLD, phf.setupInfo.bold, null);
        ss.setAttribute(StyleKey.FONT_UNDERLINE, phf.setupInfo.colorIndex, null);
        ss.setAttribute(StyleKey.FONT_FAMILY, phf.setupInfo.fillIndex, null);
        ss.setAttribute(StyleKey.FONT_CHARSET, phf.setupInfo.indent, null);
        ss.setAttribute(StyleKey.FONT_COLOR, phf.footer, null);

        PrintSetup ps2 = ps.pageSetup;
        //copy alignment
        ss.setAttribute(StyleKey.ALIGNMENT_HORIZONTAL, ps2.paperSize, null);
        ss.setAttribute(StyleKey.ALIGNMENT_WRAP, ps2.landscape, null);
        ss.setAttribute(StyleKey.ALIGNMENT_VERTICAL, ps2.scale, null);
        // Rotation is converted only when present and boxed as a Short, which writeRecord handles
        // through its Integer-or-Short branch.
        ss.setAttribute(
                StyleKey.ALIGNMENT_ROTATION,
                ps2.startPage == null
                        ? null
                        : new Short((short)toRotation(ps2.startPage.shortValue())),
                null);
        ss.setAttribute(StyleKey.ALIGNMENT_ABSOLUTE_INDENT, ps2.dpi, null);
        ss.setAttribute(StyleKey.ALIGNMENT_SHRINK_TO_FIT, ps2.draft, null);
        ss.setAttribute(StyleKey.ALIGNMENT_MERGE_CELLS, ps2.centered, null);
        ss.setAttribute(StyleKey.ALIGNMENT_READING_ORDER, ps2.quality, null);
        ss.setAttribute(StyleKey.ALIGNMENT_RELATIVE_INDENT, ps2.copies, null);

        //copy border
        PrintOptions po = ps.printOptions;
        ss.setAttribute(StyleKey.BORDER_LEFT, BorderPair.create(po.fromRow, po.headerRef), null);
        ss.setAttribute(StyleKey.BORDER_RIGHT, BorderPair.create(po.toRow, po.footerRef), null);
        ss.setAttribute(StyleKey.BORDER_TOP, BorderPair.create(po.fromCol, po.topRef), null);
        ss.setAttribute(StyleKey.BORDER_BOTTOM, BorderPair.create(po.toCol, po.leftRef), null);
        // The diagonal pair is stored only when at least one of the two break fields is set.
        ss.setAttributeGuarded(
                po.horizontalBreaks == null && po.verticalBreaks == null,
                StyleKey.BORDER_DIAGONAL,
                BorderPair.create(po.pageCount, po.rightRef),
                null);
        // The up and down values are stored only when both pageCount and rightRef are non-null.
        ss.setAttributeGuarded(
                po.pageCount == null || po.rightRef == null,
                StyleKey.BORDER_DIAGONAL_DOWN,
                po.horizontalBreaks,
                null);
        ss.setAttributeGuarded(
                po.pageCount == null || po.rightRef == null,
                StyleKey.BORDER_DIAGONAL_UP,
                po.verticalBreaks,
                null);

        //copy fill colors
        PrintRange pr = ps.printRange;
        ss.setAttribute(StyleKey.FILL_PATTERN, pr.flags, null);
        ss.setAttribute(StyleKey.FILL_BACKGROUND_COLOR, pr.lastRef, null);
        // The foreground colour is skipped when the pattern is absent or equals 1.
        if (pr.flags != null && pr.flags.intValue() != 1) {
            ss.setAttribute(StyleKey.FILL_FOREGROUND_COLOR, pr.firstRef, null);
        }
        //copy protection
        PrintFlags pf = ps.printFlags;
        ss.setAttribute(StyleKey.PROTECTION_LOCKED, pf.hideGridlines, null);
        ss.setAttribute(StyleKey.PROTECTION_HIDDEN, pf.hideHeadings, null);
    }

    /**
     * write styleset, writing the number of keys followed by each key's
     * ordinal and its value.<br>
     *
     * @param rs The sink
     * @throws IOException if write error
     */
    public void writeRecord(RecordWriter rs) throws IOException {
        // b, l and s are declared outside the loop and reused by several cases.
        int b = 0;
        int l = 0;
        String s = "";
        // Keys with ordinals 13 and 14, and any ordinal without a case, write only their ordinal,
        // with no size or payload.
        rs.writeInt(keys().size());

        Iterator itr = keys().iterator();
        while (itr.hasNext()) {
            StyleKey key = (StyleKey)itr.next();
            int sn = key.ordinal();
            rs.writeInt(sn);
            Object obj;
            // Each case writes an int ahead of its payload; the string case writes len + 4, so
            // "abc" writes 7, then 3, then three shorts.
            switch (sn) {
                case 0:
                case 15:
                case 16:
                case 17:
                case 19:
                case 34:
                case 35:
                case 37:
                    // Integer and Short values are cut to one byte, so 300 is written as 44.
                    obj = this.getAttribute(key);
                    if ((obj instanceof Integer))
                        b = ((Integer)this.getAttribute(key)).intValue();
                    else if ((obj instanceof Short))
                        b = ((Short)this.getAttribute(key)).shortValue();
                    rs.writeInt(5);
                    rs.writeByte((byte)b);
                    break;
                case 1:
                case 2:
                case 5:
                    // A CellRef value is written through RecordHelper.writeFormula.
                    CellRef f = (CellRef)this.getAttribute(key);
                    rs.writeInt(12);
                    RecordHelper.writeFormula(rs, f);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    // The pair's formula is followed by its type as an int.
                    BorderPair bp = (BorderPair)this.getAttribute(key);
                    f = bp.getFormula();
                    int type = bp.getType();
                    rs.writeInt(14);
                    RecordHelper.writeFormula(rs, f);
                    rs.writeInt(type);
                    break;
                case 13:
                case 14:
                    // read but not written
                    ((Boolean)this.getAttribute(key)).booleanValue();
                    break;
                case 20:
                case 21:
                case 22:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 43:
                case 44:
                    // Booleans become one byte: 1 for true, 0 for false.
                    b = ((Boolean)this.getAttribute(key)).booleanValue() ? 1 : 0;
                    rs.writeInt(5);
                    rs.writeByte((byte)b);
                    break;
                case 18:
                case 27:
                case 41:
                case 42:
                    // Stored Shorts are written as a short.
                    short i = ((Short)this.getAttribute(key)).shortValue();
                    rs.writeInt(6);
                    rs.writeShort(i);
                    break;
                case 24:
                case 38:
                    s = (String)this.getAttribute(key);
                    int len = s.length();
                    rs.writeInt(len + 4);
                    rs.writeInt(len);
                    int chVal = 0;
                    for (int j = 0; j < len; j++) {
                        char chAt = s.charAt(j);
                        chVal = (int)chAt;
                        rs.writeShort((short)chVal);
                    }
                    break;
                case 26:
                    // The Integer is cut to a short.
                    int mode = ((Integer)this.getAttribute(key)).intValue();
                    rs.writeInt(6);
                    rs.writeShort((short)mode);
                    break;
                case 36:
                    // Written as a full int.
                    l = ((Integer)this.getAttribute(key)).intValue();
                    rs.writeInt(8);
                    rs.writeInt(l);
                    break;
                case 25:
                    boolean bold = ((Boolean)this.getAttribute(key)).booleanValue();
                    rs.writeInt(6);
                    // Bold maps to weight 700 and normal to 400, matching how XfRecord reads and
                    // writes weight.
                    rs.writeShort((short)(bold ? 700 : 400));
                    break;
                default:
                    break;
            }
        }
    }
}
