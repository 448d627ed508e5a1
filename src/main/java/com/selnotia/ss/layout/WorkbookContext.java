package com.selnotia.ss.layout;

import com.selnotia.util.SharedBase;

import java.util.ArrayList;

/**
 * The workbook as its predefined pivot styles see it: its fonts, which of them are in use, and
 * whether the workbook is kept in the legacy file form. It owns the selections of those styles.
 */
public class WorkbookContext extends SharedBase implements SelectionOwner
{
    private final ArrayList fonts = new ArrayList();
    private final ArrayList used = new ArrayList();
    private final boolean legacy;

    public WorkbookContext(boolean legacy)
    {
        this.legacy = legacy;
    }

    public boolean isLegacy()
    {
        return legacy;
    }

    /**
     * Adds a font of the workbook at the next index.
     */
    public void addFont(FontInfo font, boolean inUse)
    {
        fonts.add(font);
        used.add(Boolean.valueOf(inUse));
    }

    public int getFontCount()
    {
        return fonts.size();
    }

    public FontInfo getFont(int index)
    {
        return (FontInfo) fonts.get(index);
    }

    public boolean isFontUsed(int index)
    {
        return ((Boolean) used.get(index)).booleanValue();
    }
}
