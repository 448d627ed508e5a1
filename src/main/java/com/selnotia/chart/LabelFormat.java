/*
 * Stores one data label's display flags, alignment code, separator, custom text and formula, tied
 * to its owning DataLabel. The owner decides whether this object or the series default's is used.
 * setCustomText compares against the default and can make the owner drop this object. Flags are
 * also adjusted here: storing text turns on bit 4 when no flags are set, and updateFlags rewrites
 * bits the sheet cannot show.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class LabelFormat extends com.selnotia.util.AbstractValue
{

    LabelFormat(DataLabel data)
    {
        owner = data;
    }

    protected LabelFormat(LabelFormat labelformat, com.selnotia.util.CopyInfo q)
    {
        super(labelformat, q);
    }

    @Override
    public Mutable newInstance(com.selnotia.util.CopyInfo q)
    {
        return new LabelFormat(this, q);
    }

    /**
     * Unlike copyFrom, this also runs the base copy and maps the owner through q, so the copy
     * belongs to the copied label.
     */
    @Override
    public void copy(Const const1, com.selnotia.util.CopyInfo q)
    {
        LabelFormat labelformat = (LabelFormat)const1;
        flags = labelformat.flags;
        alignment = labelformat.alignment;
        separator = labelformat.separator;
        customText = labelformat.customText;
        formula = labelformat.formula;
        super.copy(const1, q);
        owner = (DataLabel)FormatUtil.resolveShared((SharedConst)labelformat.owner, q);
    }

    /**
     * The formula is not compared, so two formats that differ only in it count as the same.
     */
    public boolean sameAs(LabelFormat other)
    {
        return alignment == other.alignment && flags == other.flags && separatorEquals(other.separator) && customTextEquals(other.customText);
    }

    /**
     * Two nulls are equal; a single null is not.
     */
    public boolean separatorEquals(String other)
    {
        if(separator == null || other == null)
            return separator == other;
        else
            return separator.equals(other);
    }

    public boolean customTextEquals(String other)
    {
        if(customText == null || other == null)
            return customText == other;
        else
            return customText.equals(other);
    }

    /**
     * Chosen by the owner's chart type. Types 0 and 4 give 1, or 3 when the chart is horizontal;
     * type 13 gives -1, and unlisted types give 8. getFillColor uses this when the own alignment
     * is 0.
     */
    public short getDefaultAlignment()
    {
        switch(owner.getChartType())
        {
        case 0:
        case 4:
            return !owner.getChartInfo().isHorizontal() ? (short)1 : (short)3;

        case 2:
        case 3:
        case 7:
        case 11:
        case 12:
            return 3;

        case 6:
        case 10:
            return 9;

        case 13:
            return -1;

        default:
            return 8;
        }
    }

    public void reset()
    {
        alignment = 0;
        flags = 0;
        separator = null;
        customText = null;
        formula = null;
    }

    public void copyFrom(LabelFormat other)
    {
        flags = other.flags;
        alignment = other.alignment;
        separator = other.separator;
        customText = other.customText;
        formula = other.formula;
    }

    public short getAlignment()
    {
        return alignment;
    }

    public String getFormattedValue()
    {
        // Null for a series-level label. The text is built in the sheet's label buffer.
        return owner.isLinked() ? null : owner.appendFormattedText(getWorkbook().getLabelBuffer()).toString();
    }

    public String getFormattedCategory()
    {
        return owner.isLinked() ? null : owner.appendLabelText(getWorkbook().getLabelBuffer()).toString();
    }

    /**
     * After storing, a format equal to the series default is dropped by the owner so the label
     * inherits, and this object is then detached.
     */
    public void setCustomText(String text, boolean autoText)
    {
        storeCustomText(text, autoText);
        if(sameAs(owner.getOwnerGroup().defaultLabel.getEffectiveLabelFormat()))
            owner.resetLabelFormat();
        notifyOwnerChanged();
    }

    /**
     * autoText clears the custom text. Any non-null text, even an empty one, sets flags to 4 on a
     * format with no flags, so the label shows.
     */
    public void storeCustomText(String text, boolean autoText)
    {
        customText = autoText ? null : text;
        if(customText != null && flags == 0)
            flags = 4;
    }

    public boolean hasNoCustomText()
    {
        return customText == null || customText.length() == 0;
    }

    /**
     * The formula of the cell reference that gives the label text; null when there is none.
     */
    public String getFormula()
    {
        return formula;
    }

    public void setFormula(String formula)
    {
        this.formula = formula;
    }

    public void setFlags(short f)
    {
        flags = f;
    }

    ChartSheet getWorkbook()
    {
        return owner.getWorkbook();
    }

    void notifyOwnerChanged()
    {
        owner.notifyChanged();
    }

    boolean isOverridden()
    {
        return (flags & 8) != 0 && getWorkbook().isEditable();
    }

    /**
     * On a sheet that is not bubble-like, bit 0x10 is swapped for bit 4; after that, an overridden
     * format swaps bit 8 for bit 4. Example: flags 0x12 on such a sheet become 0x06.
     */
    void updateFlags(short shape, short type, boolean refresh)
    {
        if((flags & 0x10) != 0 && !getWorkbook().isBubbleLike())
        {
            flags &= 0xffef;
            flags |= 4;
        }
        if(isOverridden())
        {
            flags &= 0xfff7;
            flags |= 4;
        }
    }

    public short alignment;
    public short flags;
    public String separator;
    public String customText;
    private String formula;
    DataLabel owner;

}
