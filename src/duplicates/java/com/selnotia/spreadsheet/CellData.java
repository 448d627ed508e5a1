/*
 * Keeps a cell's style and a cached format derived from it, resolved through the workbook's sheet
 * handler. The cache is filled lazily. clear, copy and setStyle only set the dirty flag. Every
 * public read, such as getValueCount, getLength or countUsed, first calls ensureSynced, which
 * reloads the format from the style once and clears the flag. Each constructor creates its own
 * format object, and afterwards only its contents are copied or reset.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.util.ValueEntry;

public class CellData extends TextSymbol implements Styled {
    private final CellOwner owner;
    
    private final CellRange format;
    
    boolean dirty;
    
    short weight;
    
    protected CellData(CellData clone, CopyInfo copyinfo) {
        super(clone, copyinfo);
        
        // The owner is copied through the shared copy mechanism. The format is not taken from the
        // clone but created fresh, so it stays empty until copy or a sync fills it.
        owner = (CellOwner) ReferenceFormatter.copyShared((SharedConst) clone.owner, copyinfo);
        format = getFormatPool().createFormat();
    }
    
    CellData(CellOwner owner) {
        this.owner = owner;
        format = getFormatPool().createFormat();
        clear();
    }
    
    @Override
    public void clear() {
        super.clear();
        
        // format is final but can still be null if clear runs before a constructor has assigned
        // it, so the reset is skipped in that case.
        if(format != null)
            format.reset();
        
        weight = 1;
        markDirty();
    }
    
    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        return new CellData(this, copyinfo);
    }
    
    @Override
    public void copy(Const source, CopyInfo copyinfo) {
        CellData other = (CellData) source;
        weight = other.weight;
        super.copy(other, copyinfo);
        // The format contents are copied and then still marked dirty, so the next read rebuilds
        // them from the copied style anyway.
        format.copyFrom(other.format);
        markDirty();
    }
    
    void ensureSynced() {
        if(dirty) {
            syncToStore();
            dirty = false;
        }
    }
    
    SheetHandler getFormatPool() {
        return owner.getSheet().workbook.getSheetHandler();
    }
    
    public int getValueCount() {
        ensureSynced();
        return format.getValueCount();
    }
    
    ValueEntry getCellAt(int index) {
        return getCellEntry(index, owner.formatFlag());
    }
    
    ValueEntry getCellEntry(int index, boolean flag) {
        ensureSynced();
        return format.getEntry(index, flag, true);
    }
    
    public int countUsed() {
        ensureSynced();
        return format.countUsed(owner.formatFlag(), true);
    }
    
    public void setScale(double value) throws SpreadsheetException {
        ensureSynced();
        format.setScale(value);
    }
    
    public int getLength() {
        ensureSynced();
        return format.getLength();
    }
    
    /**
     * Marks the cached format to be reloaded on its next use.
     */
    public void markDirty() {
        dirty = true;
    }
    
    /**
     * Reloads the cached format from the current style.
     *
     * @see #markDirty
     */
    void syncToStore() {
        // With no style the cache is emptied, and the reset is skipped when the cache is already
        // empty.
        if(hasStyle()) {
            format.copyFrom(getFormatPool().resolveFormat(style, getSheetData(),
                    0, 0, false));
        } else if(!format.isEmpty())
            format.reset();
    }
    
    /**
     * Sets the style of the cell.
     *
     * @param newStyle the new style
     */
    @Override
    public void setStyle(Formula newStyle) {
        super.setStyle(newStyle);
        format.reset();
        markDirty();
    }
    
    /**
     * Gets the style of the cell.
     *
     * @return the style
     */
    @Override
    public Formula applyStyle() {
        return style;
    }
    
    public SheetDrawing getSheetData() {
        return owner.getSheet();
    }
    
    /**
     * Unlike setStyle, this swaps the style without resetting the format or marking it dirty, so
     * cached reads return the old format until something calls markDirty.
     */
    public Formula swapStyle(Formula newStyle) {
        Formula oldStyle;
        oldStyle = style;
        style = newStyle;
        return oldStyle;
    }
}
