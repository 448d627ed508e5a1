/*
 * Wraps one data item that is either cell data (type 0) or list records, together with a layout
 * model, a lazily made formatter and a slot-indexed table of comment shapes. Most cell accessors
 * go through getCellData, which throws on a list sheet, while getCellText, setCellText, setText,
 * getFormula and a few others call the item directly whatever its kind. addDrawing hands a shape a
 * slot from maxIndex, and registerDrawing then stores it in drawings at that slot. Page setup,
 * view, settings, format environment and drawing lookup are passed on to container.book.
 */
package com.selnotia.ss;

import com.selnotia.layout.LayoutSheet;
import com.selnotia.pool.BaseFormat;
import com.selnotia.util.BookException;
import com.selnotia.util.Const;
import com.selnotia.util.SheetException;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.OperationException;

public class DataSheet extends SheetBase implements LayoutSheet
{
    /**
     * Set false by initialize and carried over by copyContent; isDirty and isDirtyFlag both read
     * it, and isRenderable uses it to decide whether a chart sheet is drawn.
     */
    boolean dirty;
    boolean visible;
    /**
     * Type 0 means CellData; every other type is treated as list data, because isListData is the
     * negation of isCellData.
     */
    AbstractSheetItem data;
    com.selnotia.layout.SheetFormatter formatter;
    com.selnotia.layout.SheetLayout model;
    /**
     * Highest drawing slot handed out or registered. addDrawing increments it before use, so from
     * a fresh sheet the first slot it gives is 1.
     */
    int maxIndex;
    public com.selnotia.util.ArrayStrategy drawings;

    /**
     * A new sheet: initialize sets up empty cell data, then initNew runs, which the builder
     * constructor skips.
     */
    public DataSheet(SheetContext2 context, BaseFormat format)
    {
        super(context, context.getParent(), format, (short)5, 
			false);
        model = new com.selnotia.layout.SheetLayout(this);
        maxIndex = 0;
        drawings = new com.selnotia.util.ArrayStrategy(com.selnotia.pool.CommentShapeImp.class);
        initialize();
        initNew();
    }

    /**
     * Builds the sheet from a builder; initNew is not called here.
     */
    public DataSheet(SheetContext2 context, com.selnotia.pool.SheetSource.Builder builder_)
    {
        super(context, builder_, (short)5);
        model = new com.selnotia.layout.SheetLayout(this);
        maxIndex = 0;
        drawings = new com.selnotia.util.ArrayStrategy(com.selnotia.pool.CommentShapeImp.class);
        initialize();
    }

    /**
     * Leaves data, visible and dirty unset; copyContent fills them in. The copy starts with an
     * empty drawing table and maxIndex 0, so shapes of the source are not carried over here.
     */
    protected DataSheet(DataSheet source, CopyInfo copyContext)
    {
        super(source, copyContext);
        model = new com.selnotia.layout.SheetLayout(this);
        maxIndex = 0;
        drawings = new com.selnotia.util.ArrayStrategy(com.selnotia.pool.CommentShapeImp.class);
    }

    @Override
    protected Mutable newCopy(CopyInfo copyContext)
    {
        return new DataSheet(this, copyContext);
    }

    @Override
    protected void copyContent(Const source, CopyInfo copyContext)
    {
        // The child context is scoped to the source's content, so the duplicated data item and the
        // copied model are tied to this copy rather than shared with the source.
        super.copyContent(source, copyContext);
        DataSheet sourceSheet = (DataSheet)source;
        SheetCopyInfo childContext = SheetCopyInfo.forChild(copyContext, sourceSheet.content);
        data = (AbstractSheetItem)CopyUtil.duplicate(sourceSheet.data, childContext);
        model.copy(sourceSheet.model, childContext);
        visible = sourceSheet.visible;
        dirty = sourceSheet.dirty;
    }

    // 复制Sheet
    public void copyFrom(DataSheet source)
        throws BookException
    {
        // The source stays read-locked through both prepare and copy, and the finally block
        // releases it even when either step throws.
        source.lockRead();
        try
        {
        SheetContext2 sourceContext = source.getContext();
        SheetCopyInfo state = new SheetCopyInfo(
			container, sourceContext);
        // Prepares the copy state from the source content into this sheet's content; copy then
        // runs newCopy/copyContent with that state.
        com.selnotia.pool.SheetCopier.prepare(state, source.content, content);
        copy(source, state);
        }
        finally
        {
            source.unlockRead();
        }
    }

    public void commit()
        throws SheetException
    {
        getCellData().commit();
    }

    public String getCellText(short itemType, int index)
        throws BookException
    {
        return data.getTextAt(itemType, index);
    }

    public String getDisplayText()
        throws BookException
    {
        return getCellData().getDisplayText();
    }

    public com.selnotia.layout.SheetLayout getModel()
    {
        return model;
    }

    public com.selnotia.layout.SheetFormatter getFormatter()
    {
        // Made on first use over the model with a null second argument and kept; getFormatType and
        // setFormatType both go through it.
        if(formatter == null)
            formatter = new com.selnotia.layout.SheetFormatter(model, null);
        return formatter;
    }

    public short getFormatType()
    {
        return getFormatter().getType();
    }

    public String getName()
    {
        // Returns null on a list sheet instead of throwing as getCellData would.
        CellData cellData = asCellData();
        return cellData == null ? null : cellData.getTitle(false);
    }

    public String getCellValue(int cellIndex)
        throws BookException
    {
        return getCellData().getCellValue(cellIndex);
    }

    public String getAllText()
    {
        return data.getName();
    }

    public String getCellFormula(int cellIndex)
        throws BookException, OperationException
    {
        return getCellData().getCellFormula(cellIndex);
    }

    public String getCellDisplay(int cellIndex)
        throws BookException
    {
        return getCellData().getCellDisplay(cellIndex);
    }

    public String getCellComment(int cellIndex)
        throws BookException, OperationException
    {
        return getCellData().getCellComment(cellIndex);
    }

    public boolean isProtected()
    {
        // A list sheet reports false rather than failing.
        CellData cellData = asCellData();
        return cellData == null ? false : cellData.isProtected();
    }

    public void clearCell(int cellIndex)
        throws BookException, OperationException
    {
        getCellData().clearCell(cellIndex);
    }

    public void setCellText(short itemType, int cellIndex, String textValue)
        throws BookException, OperationException
    {
        data.setValueAt(itemType, cellIndex, textValue);
    }

    public void setFormulaText(String formulaText)
        throws BookException, OperationException
    {
        getCellData().setFormulaText(formulaText);
    }

    public void setFormatType(short formatType)
        throws BookException
    {
        getFormatter().setType(formatType);
    }

    public void setStringValue(String value, boolean refresh)
        throws BookException
    {
        getCellData().setStringValue(value, refresh);
    }

    public void setCellValue(int cellIndex, String cellValue)
        throws BookException
    {
        getCellData().setCellValue(cellIndex, cellValue);
    }

    public void setText(String text)
        throws BookException
    {
        data.setValue(text);
    }

    public void setCellFormulaAt(int cellIndex, String cellFormula)
        throws BookException, OperationException
    {
        getCellData().setCellFormula(cellIndex, cellFormula);
    }

    public void setCellComment(int cellIndex, String commentText)
        throws BookException
    {
        getCellData().setCellComment(cellIndex, commentText);
    }

    public void setCellStyle(int cellIndex, String styleKey)
        throws BookException, OperationException
    {
        getCellData().setCellStyle(cellIndex, styleKey);
    }

    @Override
    public Formula getFormula(int cellIndex)
    {
        return data.getFormulaAt(cellIndex);
    }

    @Override
    public AlternateCell getAlternate(int cellIndex)
    {
        return data.getAlternate(cellIndex);
    }

    @Override
    public int getOffsetCount()
    {
        return data.getOffsetCount();
    }

    @Override
    public com.selnotia.view.ContentModel getContentModel()
    {
        return model;
    }

    public SheetRecords asListData()
    {
        return isListData() ? (SheetRecords)data : null;
    }

    public CellData asCellData()
    {
        return isCellData() ? (CellData)data : null;
    }

    public CellData getCellData()
        throws SheetException
    {
        // Throws NOT_CELL_DATA on a list sheet, so commit, getDisplayText and the other
        // getCellData-based calls fail there, while asCellData returns null for the same case.
        if(!isCellData())
            throw new SheetException(SheetException.NOT_CELL_DATA);
        else
            return asCellData();
    }

    public com.selnotia.border.FormatException getFormats()
    {
        return model.getFormats();
    }

    public boolean isCellData()
    {
        // Reads the type of the current item, so data must already be set by initialize or
        // copyContent.
        return data.getType() == 0;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public boolean hasDrawings()
    {
        return model.hasDrawings();
    }

    public boolean hasCharts()
    {
        return model.hasCharts();
    }

    public void applyRecord(SheetVisitor visitor)
    {
        data.applyRecord(visitor);
    }

    @Override
    public void onDeselect()
    {
        data.onDeselect();
    }

    @Override
    void invalidate()
    {
        data.invalidate();
    }

    public void clearAll()
    {
        // A BookException from clearing is swallowed, so callers see no error when nothing is
        // cleared.
        try
        {
            data.clearValue();
        }
        catch(BookException ignored)
        {
        }
    }

    @Override
    public String getLabel(int cellIndex)
    {
        // Formats a resource text for the sheet's format environment with the cell index written
        // as a decimal string.
        return ResourceText.of(getFormatEnv()).format(0x40000003, Integer.toString(cellIndex));
    }

    public com.selnotia.layout.CellSource getSheetRange()
    {
        return data.asCellSource();
    }

    public com.selnotia.border.PageSetup getPageSetup()
    {
        return container.book.getPageSetup();
    }

    public com.selnotia.util.FormatOptions getView()
    {
        return container.book.getView();
    }

    public com.selnotia.pool.SheetSettings getSheetSettings()
    {
        return container.book.getSheetSettings();
    }

    @Override
    public com.selnotia.util.FormatEnv getFormatEnv()
    {
        return container.book.getFormatEnv();
    }

    public com.selnotia.border.SheetInfo getSheetInfo()
    {
        return container.book.getSheetInfo();
    }

    public SheetRecords getListData()
    {
        return asListData();
    }

    public DrawingEntry findDrawing(com.selnotia.pool.DrawingId id)
    {
        return container.book.findDrawing(id);
    }

    public void addDrawing(com.selnotia.pool.CommentShapeImp baseshape)
    {
		// Only assigns the slot; the shape enters the table when registerDrawing is called.
		// Example: with maxIndex 0 the shape gets slot 1 and maxIndex becomes 1.
		CopyStrategy cs = new CopyStrategy(baseshape);
		cs.slot = ++maxIndex;
		baseshape.copyStrategy = cs;
    }

    public boolean isChartSheet()
    {
        return container.isChartSheet();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isListData()
    {
        return !isCellData();
    }

    public boolean isRenderable()
    {
        // A sheet that is not a chart sheet is renderable; a chart sheet only while dirty.
        return !isChartSheet() || isDirtyFlag();
    }

    public boolean isDirtyFlag()
    {
        return dirty;
    }

    public com.selnotia.border.PageSetup convertPageSetup(com.selnotia.border.PageSetup pageSetup)
    {
        return container.book.convertPageSetup(pageSetup);
    }

    public com.selnotia.util.FormatOptions convertView(com.selnotia.util.FormatOptions view)
    {
        return container.book.convertView(view);
    }

    public void flushSheet()
    {
        content.flush();
    }

    public void registerDrawing(com.selnotia.pool.CommentShapeImp baseshape)
    {
		CopyStrategy cs = baseshape.copyStrategy;
		// The table grows to slot + 1 before the store. Raising maxIndex keeps addDrawing from
		// handing out a taken slot: registering slot 7 while maxIndex is 3 makes it 7, so the next
		// addDrawing gives 8.
		drawings.ensureCapacity(cs.slot + 1);
		drawings.set(cs.slot, baseshape);
        if(cs.slot > maxIndex) maxIndex = cs.slot;
    }

    public void unregisterDrawing(com.selnotia.pool.CommentShapeImp baseshape)
    {
		CopyStrategy cs = baseshape.copyStrategy;
		// Clears the slot but leaves maxIndex as it is, so the freed slot is not handed out again
		// by addDrawing.
		drawings.set(cs.slot, null);
    }

    public void onDrawingAdded(com.selnotia.pool.CommentShapeImp baseshape)
    {
    }

    public void onDrawingRemoved(com.selnotia.pool.CommentShapeImp baseshape)
    {
    }

    public void setVisible(boolean visible_)
    {
        // Only an actual change of visibility invalidates the data item; setting the same value
        // does nothing.
        if(visible != visible_)
        {
            visible = visible_;
            data.invalidate();

        }
    }

    @Override
    public void refreshLayout()
    {
        model.refresh();
    }

    private AbstractSheetItem createDataForType(short type)
    {
        // Type 1 makes list records; any other value, including 0, makes cell data.
        switch(type)
        {
        default:
            return new CellData(this);

        case 1: // '\001'
            return new SheetRecords(this);
        }
    }

    private void initialize()
    {
        // A sheet starts as cell data, with the model enabled, visible and not dirty.
        data = createDataForType((short)0);
        model.setEnabled(true);
        visible = true;
        dirty = false;
    }

	/**
	 * Set only through setSheetIndex and 0 until then; nothing in this class derives it from the
	 * container.
	 */
	private int index=0;
    public Boolean optionalFlag;

    public void setSheetIndex(int idx_)
	{
		index=idx_;
	}

	public int getSheetIndex()
	{
		return index;
	}
}
