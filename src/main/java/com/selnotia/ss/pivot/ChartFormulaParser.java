/*
 * Parses series and item references in chart formula text and records each distinct reference once
 * as a SeriesRef in points. applyTo reads a quoted or bare name, and parseReference then tries, in
 * order, a plain series name when relative mode is on, a named field followed by a bracketed item
 * or offset, the isSpecialRange hook, and finally the name as an item of the parent series or of
 * exactly one series. Each success sets pointIndex to the reference used, reported by getSize, and
 * sets the code read by getKind. The Record methods then read and format those references by
 * index, and clear resets all of it.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.Record;
import com.selnotia.ss.Workbook;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharTable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormulaException;
import com.selnotia.util.UnicodeBlocks;

public class ChartFormulaParser extends BaseObject implements Record
{

    private final WorkbookSheet sheet;
    /**
     * References collected across parses; a repeated reference reuses its entry instead of adding
     * another.
     */
    private final SeriesRef.SeriesRefList points;
    private final TextBuffer nameBuffer;
    /**
     * When set, a bare name may start with a digit.
     */
    private boolean absolute;
    /**
     * When set, parseReference accepts plain series names and nothing else.
     */
    private boolean allowRelative;
    /**
     * 0 at the start of applyTo and 2176 after a successful parse; read through getKind.
     */
    private short errorCode;
    /**
     * Index into points of the entry found or added by the last lookup; -1 after clear or a failed
     * series lookup.
     */
    private int pointIndex;
    /**
     * When set, a bare item name is looked up only in this series.
     */
    private FieldValue parentSeries;
    private double minValue;
    private double maxValue;

    ChartFormulaParser(WorkbookSheet owner, boolean flag)
    {
        points = new SeriesRef.SeriesRefList();
        nameBuffer = new TextBuffer();
        sheet = owner;
        allowRelative = flag;
    }

    final Workbook getSheetContext()
    {
        return sheet.getWorkbook();
    }

    final FormatEnv getCalcSettings()
    {
        return getSheetContext().getFormatEnv();
    }

    final int getPointCount()
    {
        return points.size();
    }

    final SeriesRef getPoint(int i)
    {
        return points.getPoint(i);
    }

    final void clearPoints()
    {
        points.clear();
    }

    final void addPoint(SeriesRef pt)
    {
        points.add(pt);
    }

    final void copyPointsFrom(PivotItemCollection axis)
    {
        int c = axis.getRefCount();
        // Existing point objects are overwritten in place; empty slots receive clones that keep
        // the cache's own fields and items, as clonePoints makes them.
        points.adjust(c, false);
        for(int j = 0; j < c; j++)
            if(getPoint(j) != null)
                getPoint(j).copy(axis.getRef(j), null);
            else
                points.setElement(j, axis.getRef(j).clone(null));

    }

    final com.selnotia.ss.pivot.SeriesRef.SeriesRefList clonePoints()
    {
        return (com.selnotia.ss.pivot.SeriesRef.SeriesRefList)points.clone(null);
    }

    final void setPoints(com.selnotia.ss.pivot.SeriesRef.SeriesRefList pts)
    {
        points.copy(pts, null);
    }

    final boolean isAbsolute()
    {
        return absolute;
    }

    final void setAbsolute(boolean flag)
    {
        absolute = flag;
    }

    final void setParentSeries(FieldValue entry)
    {
        parentSeries = entry;
    }

    final FieldValue getParentSeries()
    {
        return parentSeries;
    }

    final void setAllowRelative(boolean flag)
    {
        allowRelative = flag;
    }

    final boolean isAllowRelative()
    {
        return allowRelative;
    }

    final double getMaxValue()
    {
        return maxValue;
    }

    final void setMaxValue(double d)
    {
        maxValue = d;
    }

    final double getMinValue()
    {
        return minValue;
    }

    final void setMinValue(double d)
    {
        minValue = d;
    }

    /**
     * Counts the series holding inputName as an item, stopping at 2 since a second hit already
     * makes it ambiguous. With a parent series only that one is checked. An entry is recorded only
     * on a unique hit, so pointIndex means something only when the result is 1.
     */
    final int countMatches(TextBuffer inputName)
    {
        int result = 0;
        if(getParentSeries() != null)
        {
            if(findOrAddRange(getParentSeries().getName(), inputName))
                result++;
        } else
        {
            int count = getSeriesCount();
            int found = -1;
            for(int idx = 0; idx < count; idx++)
                if(findCategory(getSeriesRange(idx), inputName) != null)
                {
                    if(++result > 1)
                        return result;
                    found = idx;
                }
            if(found >= 0)
                findOrAddRange(getSeriesRange(found), inputName);

        }
        return result;
    }

    final boolean parseRange(CharBuffer p)
        throws FormulaException
    {
        int idx = 0;
        nameBuffer.clear();
        short ch = p.peekChar();
        CharTable f = p.table;
        // A bare name starts with '_', '\', a letter, or a digit in absolute mode, and goes on
        // with letters, digits, '_', '.', '\', '?' or identifier characters, up to 255 characters.
        if(ch == 95 || ch == 92 || f.isAlphabetic(ch) || isAbsolute() && f.isDigit(ch))
        {
            // Characters are peeked at offsets from the position; parseReference skips idx
            // characters only once it accepts the name, so a false result leaves the reader where
            // it was.
            for(nameBuffer.append(p.relativeChar(idx++)); (ch = p.codeAt(idx)) != 0 && (f.isAlphanumeric(ch) || ch == 95 || ch == 46 || ch == 92 || ch == 63 || f.isIdentifierPart(ch)) && idx < 255; idx++)
                nameBuffer.append(p.relativeChar(idx));

            return parseReference(p, idx);
        } else
        {
            return false;
        }
    }

    private boolean findOrAddName(TextBuffer name)
    {
        // Reuses the first entry with the same series, whatever its item or offset. This runs only
        // in relative mode, so new entries always get relative false.
        pointIndex = -1;
        FieldValue f = lookupSeries(name);
        if(f != null)
        {
            for(int idx = 0; idx < getPointCount(); idx++)
                if(f == getPoint(idx).getSeriesRef())
                {
                    pointIndex = idx;
                    break;
                }

            if(pointIndex < 0)
            {
                SeriesRef ref = new SeriesRef();
                ref.setSeriesRef(f);
                ref.setRelative(!isAllowRelative());
                pointIndex = getPointCount();
                addPoint(ref);
            }
            return true;
        } else
        {
            return false;
        }
    }

    private boolean findOrAddRange(TextBuffer name, TextBuffer col)
    {
        // False with nothing added when col is no item of the series. An existing entry is reused
        // only with the same series and item and no offset; new ones are relative, item-based and
        // not negative.
        com.selnotia.ss.pivot.CellValue cv = findCategory(name, col);
        if(cv == null)
            return false;
        FieldValue f = lookupSeries(name);
        pointIndex = -1;
        for(int idx = 0; idx < getPointCount(); idx++)
        {
            SeriesRef ref = getPoint(idx);
            if(ref.getSeriesRef() == f && !ref.isNamed() && ref.getCategoryRef() == cv)
            {
                pointIndex = idx;
                break;
            }
        }

        if(pointIndex < 0)
        {
            SeriesRef ref = new SeriesRef();
            ref.setSeriesRef(f);
            ref.setRelative(true);
            ref.setCategoryRef(cv);
            ref.setNamed(false);
            ref.setNegative(false);
            pointIndex = getPointCount();
            addPoint(ref);
        }
        return true;
    }

    private boolean parseReference(CharBuffer p, int idx)
        throws FormulaException
    {
        // In relative mode the name must be a series name; anything else is a formula error rather
        // than a false result.
        if(isAllowRelative())
        {
            if(findOrAddName(nameBuffer))
            {
                p.skip(idx);
                errorCode = 2176;
                return true;
            } else
            {
                throw new FormulaException("BadFormula");
            }
        }
        // A named field must be followed by '[' holding a quoted item, a bare item or an integer
        // offset.
        if(hasRange(nameBuffer))
        {
            TextBuffer col = new TextBuffer(nameBuffer);
            p.skip(idx);
            prepareFormula(col);
            if(p.readChar() != '[')
                throw new FormulaException("BadFormula");
            p.skipSpaces();
            short ch = p.peekChar();
            boolean signed = ch == 45 || ch == 43;
            if(!signed && !p.table.isDigit(ch))
            {
                if(ch == '\'')
                {
                    p.advance();
                    nameBuffer.clear();
                    do
                    {
                        if((ch = p.readChar()) == 0)
                            throw new FormulaException("BadFormula");
                        // A doubled apostrophe inside quotes stands for one apostrophe. The second
                        // quote is consumed and then appended through relativeChar(-1).
                        if(ch == 39)
                        {
                            if(p.peekChar() != 39)
                            {
                                if(findOrAddRange(col, nameBuffer))
                                {
                                    p.skipSpaces();
                                    if(!p.accept((short)93))
                                        throw new FormulaException("BadFormula");
                                    else
                                        break;
                                } else
                                {
                                    throw new FormulaException("BadFormula");
                                }
                            }
                            p.advance();
                        } else
                        if(nameBuffer.length() > 255)
                            throw new FormulaException("BadFormula");
                        nameBuffer.append(p.relativeChar(-1));
                    } while(true);
                } else
                {
                    // Bare item: everything up to ']' is trimmed and looked up; going past 255
                    // characters is an error.
                    nameBuffer.clear();
                    do
                    {
                        if((ch = p.readChar()) == 0)
                            throw new FormulaException("BadFormula");
                        if(ch == 93)
                        {
                            nameBuffer.trim();
                            if(!findOrAddRange(col, nameBuffer))
                                throw new FormulaException("BadFormula");
                            break;
                        }
                        if(nameBuffer.length() > 255)
                            throw new FormulaException("BadFormula");
                        nameBuffer.append(p.relativeChar(-1));
                    } while(true);
                }
            } else
            {
                int spos = p.position;
                boolean haveOffset = false;
                // An integer from -32764 to 32764 followed by ']' is an offset. Other text
                // starting with a digit is rewound to spos and read as a bare item; '+' or '-'
                // without a valid offset is an error.
                if(p.readInteger(-32764, 32764))
                {
                    p.skipSpaces();
                    if(p.accept((short)93))
                        haveOffset = true;
                }
                if(signed && !haveOffset)
                    throw new FormulaException("BadFormula");
                if(haveOffset)
                {
                    int roffset = p.intValue;
                    // Unsigned offsets are stored one lower, so [1] becomes 0; signed ones such as
                    // [-1] keep the value read and set the negative flag.
                    if(!signed)
                        roffset--;
                    pointIndex = -1;
                    FieldValue f = lookupSeries(col);
                    for(int i = 0; i < getPointCount(); i++)
                    {
                        SeriesRef ref = getPoint(i);
                        // Offset entries match on series, sign and offset; new ones are relative
                        // because relative mode never reaches this branch.
                        if(f == ref.getSeriesRef() && ref.isNamed() && signed == ref.isNegative() && roffset == ref.getOffset())
                        {
                            pointIndex = i;
                            break;
                        }
                    }

                    if(pointIndex < 0)
                    {
                        SeriesRef ref = new SeriesRef();
                        ref.setSeriesRef(f);
                        ref.setRelative(!isAllowRelative());
                        ref.setNamed(true);
                        ref.setNegative(signed);
                        ref.setOffset(roffset);
                        pointIndex = getPointCount();
                        addPoint(ref);
                    }
                } else
                {
                    p.position = spos;
                    nameBuffer.clear();
                    do
                    {
                        if((ch = p.readChar()) == 0)
                            throw new FormulaException("BadFormula");
                        if(ch == 93)
                        {
                            nameBuffer.trim();
                            if(!findOrAddRange(col, nameBuffer))
                                throw new FormulaException("BadFormula");
                            break;
                        }
                        if(nameBuffer.length() > 255)
                            throw new FormulaException("BadFormula");
                        nameBuffer.append(p.relativeChar(-1));
                    } while(true);
                }
            }
            errorCode = 2176;
            return true;
        }
        // Returns false here; a true result accepts the name without recording a reference.
        if(isSpecialRange(nameBuffer))
        {
            errorCode = 2176;
            p.skip(idx);
            return true;
        }
        // Last resort: the name as an item. Two series holding it is an error, and with a parent
        // series the matched series must be that parent.
        int rcount = countMatches(nameBuffer);
        if(rcount > 1)
            throw new FormulaException("BadFormula");
        if(rcount == 1)
        {
            if(getParentSeries() != null && getParentSeries() != getCurrentSeries())
                throw new FormulaException("BadFormula");
            errorCode = 2176;
            p.skip(idx);
            return true;
        } else
        {
            return false;
        }
    }

    private static final String[] ERROR_NAMES = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    /**
     * Reads an error constant such as #REF! at the reader position into maxValue, counted from 1
     * for #NULL! as setConstant counts it. False, with the position unchanged, when the text is no
     * error constant.
     */
    final boolean parseRangeToken(CharBuffer p)
    {
        for(int i = 0; i < ERROR_NAMES.length; i++)
        {
            String name = ERROR_NAMES[i];
            int n = name.length();
            int j = 0;
            // Only the input is upper-cased, so "#n/a" matches "#N/A"; names are tried in array
            // order and the first full match wins.
            while(j < n && Character.toUpperCase(p.peekAt(j)) == name.charAt(j))
                j++;
            if(j == n)
            {
                p.skip(n);
                maxValue = i + 1;
                errorCode = 2176;
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear()
    {
        super.clear();
        pointIndex = -1;
        allowRelative = false;
        absolute = false;
        parentSeries = null;
        nameBuffer.clear();
        // Each reference is reset before the list shrinks to zero.
        for(int idx = 0; idx < getPointCount(); idx++)
            getPoint(idx).reset();

        points.adjust(0, false);
    }

    void rejectWrite(boolean flag)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * These lookups are package-private and non-final, so a subclass can route them elsewhere;
     * here they read the owning sheet's cells and named fields.
     */
    int getSeriesCount()
    {
        return sheet.getCellCount();
    }

    TextBuffer getSeriesRange(int idx)
    {
        return sheet.cellAt(idx).getName();
    }

    TextBuffer getRangeAt(TextBuffer name, int idx)
    {
        // Text of item idx of the named field, formatted with the workbook's format settings.
        return sheet.findNamed(name).peekItem(idx).getText(getCalcSettings());
    }

    boolean hasRange(TextBuffer name)
    {
        return sheet.findNamed(name) != null;
    }

    boolean containsRange(TextBuffer name, TextBuffer col)
    {
        return sheet.findNamed(name).lookupIndex(col) != -1;
    }

    boolean isSupported()
    {
        return true;
    }

    FieldValue lookupSeries(TextBuffer name)
    {
        return sheet.findNamed(name);
    }

    com.selnotia.ss.pivot.CellValue findCategory(TextBuffer name, TextBuffer col)
    {
        FieldValue f = lookupSeries(name);
        int idx = f.lookupIndex(col);
        // Null when col is no item of the series named name.
        return idx >= 0 ? f.peekItem(idx) : null;
    }

    void prepareFormula(TextBuffer name)
        throws FormulaException
    {
    }

    FieldSource getCurrentSeries()
    {
        // Valid only after a lookup has set pointIndex, as countMatches does on a unique hit.
        return getPoint(pointIndex).getSeriesRef();
    }

    boolean isSpecialRange(TextBuffer name)
    {
        return false;
    }

    public boolean applyTo(CharBuffer p)
        throws FormulaException
    {
        errorCode = 0;
        int spos = p.position;
        // Quoted name: a doubled apostrophe adds one apostrophe, and the closing quote hands the
        // name to parseReference with length 0 since the reader is already past it. A false
        // result, end of input or more than 255 characters restores the reader to the opening
        // quote.
        if(p.peekChar() == 39)
        {
            p.advance();
            nameBuffer.clear();
            do
            {
                short ch;
                if((ch = p.readChar()) == 0)
                {
                    p.position = spos;
                    throw new FormulaException("BadFormula");
                }
                if(ch == 39)
                {
                    if(p.peekChar() != 39)
                    {
                        if(parseReference(p, 0))
                            return true;
                        p.position = spos;
                        return false;
                    }
                    p.advance();
                } else
                if(nameBuffer.length() > 255)
                {
                    p.position = spos;
                    throw new FormulaException("BadFormula");
                }
                nameBuffer.append(p.relativeChar(-1));
            } while(true);
        } else
        {
            return parseRange(p);
        }
    }

    public short getKind()
    {
        return errorCode;
    }

    public int getSize()
    {
        // Index of the last reference used rather than a size; -1 after clear.
        return pointIndex;
    }

    public int size()
    {
        return getPointCount();
    }

    public void loadFrom(int index, CellValue val)
    {
        getPoint(index).writeValue(val);
    }

    public void appendTo(int index, UnicodeBlocks nse, TextBuffer out)
    {
        getPoint(index).formatReference(this, nse, out);
    }

    public void saveTo(CellValue val)
    {
        // Type 1 copies the number into minValue, and type 3 stores 1 for nonzero or 0 for zero
        // (2.5 gives 1); both zero maxValue. Type 4 sets only maxValue, and any other type sets it
        // to 3, the number parseRangeToken stores for #VALUE!.
        switch(val.type)
        {
        case 1:
            maxValue = 0.0D;
            minValue = val.number;
            break;

        case 3:
            maxValue = 0.0D;
            minValue = val.number != 0.0D ? 1.0D : 0.0D;
            break;

        case 4:
            maxValue = val.number;
            break;

        default:
            maxValue = 3D;
            break;
        }
    }



}
