/*
 * Connects a sheet in a view window to its editing host, layout flow, cached renderer and the
 * workbook sheet behind it. createHost builds an EditHost with the window zoom and the sheet
 * formatter, and createFlow then wraps that same host in a FlowLayout. attach and detach register
 * and remove the frame listener on the sheet model, so they are used in pairs. The workbook
 * operations look up the document sheet on every call and do nothing when there is none. Their
 * XlsException failures reach callers as SheetException.
 */
package com.selnotia.ss;

import com.selnotia.border.DrawAction;
import com.selnotia.border.Graphics2;
import com.selnotia.layout.EditHost;
import com.selnotia.layout.FlowLayout;
import com.selnotia.layout.LayoutClient;
import com.selnotia.layout.ModelListener;
import com.selnotia.layout.SelectionTracker;
import com.selnotia.layout.SheetFormatter;
import com.selnotia.pool.ArRecord;
import com.selnotia.pool.CommentShapeImp;
import com.selnotia.pool.PartContext;
import com.selnotia.pool.SelectionList;
import com.selnotia.pool.ShapeBorder;
import com.selnotia.pool.SheetEnv;
import com.selnotia.pool.SheetRenderer;
import com.selnotia.pool.SheetSettings;
import com.selnotia.view.Environment;
import com.selnotia.view.Flow;
import com.selnotia.view.HostView;

// 当前表格运行上下文
public class SheetContext extends ContextBase implements LayoutClient, com.selnotia.ss.layout.FilterSource
{
    public SheetContext(SheetModel model, Environment env)
    {
        super(model, env);
    }

    @Override
    public void cancelEdit()
    {
		// Any Throwable from reaching or resetting the tracker is swallowed, so cancelling never
		// throws; cancel(true) runs before reset.
		try
		{
			SelectionTracker et = getEditor();
			et.cancel(true);
			et.reset();
		}catch(Throwable e){}
    }

    @Override
    public boolean isEditBlocked()
    {
        // Editing is blocked on a chart sheet or while the tracker reports a type, which hitTest
        // and isInputBlocked rely on.
        return getSheet().isChartSheet() || getEditor().hasType();
    }

	// 获取当前表格模型
    public com.selnotia.layout.SheetLayout getModel()
    {
        return getSheet().model;
    }

	// 获取当前表格格式化
    public com.selnotia.layout.SheetFormatter getFormatter()
    {
        // Only an EditHost already held in host is attached here; when host is null the formatter
        // comes back unattached, which is why createHost attaches its new host itself.
        SheetFormatter nf = getSheet().getFormatter();
        EditHost et = getLayout();
        if(et != null)
            nf.attach(et);
        return nf;
    }

	// 获取当前表格
	public DataSheet getSheet()
	{
		return (DataSheet)getTarget();
	}

	// 指定坐标处的命中测试
    @Override
    public short hitTest(int x, int y)
    {
        // Chart sheets never report a hit. With an active layout the point is made relative to the
        // origin, for example (150, 80) with origin left 100 and top 20 is tested as (50, 60).
        if(getSheet().isChartSheet())
            return 0;
        if(getLayout().isActive())
            return getEditor().hitTestAt(x - getOrigin().left, y - getOrigin().top, true);
        else
            return super.hitTest(x, y);
    }

    @Override
    public boolean isInputBlocked()
    {
        return isEditBlocked();
    }

    @Override
    public void attach(CommentShapeImp shape, boolean selected, ShapeBorder border, ArRecord formula)
    {
        super.attach(shape, selected, border, formula);
		// The listener is added only after super.attach has run, and a null listener is skipped.
		ModelListener fd = getFrame().getListener();
		if(fd!=null)
			getModel().addListener(fd);
    }

    @Override
    public void detach()
    {
		// Mirrors attach in reverse: the listener is removed while the model is still reachable,
		// before super.detach.
		ModelListener fd = getFrame().getListener();
		if(fd!=null)
			getModel().removeListener(fd);
        super.detach();
    }

    @Override
    public void updateZoom()
    {
        // The window zoom is pushed into the layout first, so a cached renderer refreshes at the
        // new scale.
        int zoom = getWindow().state.getZoom();
        getLayout().setZoom(zoom);
        if(renderer != null)
            renderer.refresh();
    }

    @Override
    Flow createFlow(SheetBase sheet)
    {
        // Layout and flow end up pointing at each other; host must already hold an EditHost, since
        // getLayout casts it.
        FlowLayout flow = new FlowLayout(getLayout());
        getLayout().setFlow(flow);
        return flow;
    }

    @Override
    HostView createHost(SheetBase sheet)
    {
        // The sheet's content model must be a SheetLayout. Single mode is turned on only when this
        // sheet is the sole selected object.
        com.selnotia.layout.SheetLayout sheetLayout = (com.selnotia.layout.SheetLayout)sheet.getContentModel();
        EditHost et = new EditHost(sheetLayout, surface);
        et.setClient(this);
        et.setZoom(getWindow().state.getZoom());
        if(isSingleSelection())
            et.enableSingleMode();
        SheetFormatter nf = getFormatter();
        nf.attach(et);
        return et;
    }

    private SelectionTracker getEditor()
    {
        return getLayout().getTracker();
    }

    private EditHost getLayout()
    {
        return (EditHost)host;
    }

    @Override
    public Object getAdapter(Object key)
    {
        // Keys are compared by identity, so only the formatterKey object itself yields the
        // formatter; every other key gives null.
        return key != formatterKey ? null : getFormatter();
    }

    private boolean isSingleSelection()
    {
        SelectionList sel = getWindow().state.getSelection();
        // For example, a selection holding just this target gives true, while two items, or one
        // other object, give false.
        return sel.size() == 1 && sel.get(0) == getTarget();
    }

	// 创建表格绘图
    public PartContext createPart(CommentShapeImp di, Environment env)
    {
        // The shape must be a SheetBase. Type code 32767 gets a ShapeContext and every other code
        // gets a plain ContextBase, both on this context's sheet model.
        switch(((SheetBase)di).typeCode)
        {
        case 32767:
            return new ShapeContext(sheetModel, env);
        }
        return new ContextBase(sheetModel, env);
    }

	// 获取或创建绘图 支持缓存当前表格的绘图 方便再次重用
    public SheetRenderer getOrCreateRenderer(SheetSettings options, SheetEnv sheetEnv)
    {
			// Only the first call uses options and sheetEnv. Later calls return the cached
			// renderer unchanged, and sheetEnv's flow must be a FlowLayout.
			if(renderer==null)
			{
				renderer = new SheetRenderer(options, sheetEnv);
				FlowLayout layout = (FlowLayout)sheetEnv.getFlow();
				renderer.setView(layout.createView(renderer));
			}
        return renderer;
    }

    public void applyAction(Graphics2 g_, CommentShapeImp baseshape, DrawAction action)
    {
        // The shape must be a DrawingShape; drawing is delegated to it.
        DrawingShape drawing = (DrawingShape)baseshape;
        drawing.draw(g_, action);
    }

    public boolean tryRefresh()
    {
        try
        {
            // Any Throwable from the updater turns into false instead of propagating.
            sheetModel.getUpdater().update(getSheet(), (short)0);
        }catch(Throwable e){return false;}
        return true;
    }

    public boolean isAvailable()
    {
        return true;
    }

	// 渲染器 支持缓存当前表格的绘图 方便再次重用
    SheetRenderer renderer;

    /**
     * The book the sheet belongs to.
     */
    public Worksheet sheet;

    private int sheetNumber;

    private Drawing drawing;

    /**
     * Bindings recorded by addBinding, with no repeats by equals.
     */
    private final java.util.ArrayList<SpanBinding> bindings = new java.util.ArrayList<SpanBinding>();

    public Worksheet getBook()
    {
        return sheet;
    }

    /**
     * The index of the sheet in its book.
     */
    public int getSheetNumber()
    {
        return sheetNumber;
    }

    public void setSheetNumber(int sheetNumber)
    {
        this.sheetNumber = sheetNumber;
    }

    /**
     * The drawing that holds the shapes of the sheet.
     */
    public Drawing getDrawing()
    {
        return drawing;
    }

    public void setDrawing(Drawing drawing)
    {
        this.drawing = drawing;
    }

    /**
     * Records a binding that spans from the other sheet to this one.
     */
    public void addBinding(SheetContext other, SpanBinding binding)
    {
        // A binding offered by this same context, or one already equal to a stored binding, is not
        // added.
        if (other != this && !bindings.contains(binding))
            bindings.add(binding);
    }

    /**
     * Repaints the rows from firstRow to lastRow: the view of the sheet is updated.
     */
    public void repaint(int firstRow, int lastRow, boolean cells, boolean rowHeaders, boolean columnHeaders)
    {
        // It refreshes the whole sheet through tryRefresh, whatever the range and flags are.
        tryRefresh();
    }

    /**
     * Being reentrant, the same thread may lock again but must unlock as many times. Unlocking
     * from a thread that does not hold it throws IllegalMonitorStateException.
     */
    private final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();

    /**
     * Holds the sheet; each call is paired with unlock.
     */
    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    /**
     * The sheet of the workbook that this sheet stands for, or null.
     */
    public com.selnotia.spreadsheet.SheetImpl getDocumentSheet()
    {
        // Callers below treat a null result as a sheet with no workbook behind it.
        return com.selnotia.engine.BasicEngine.sheetOf(this);
    }

    /**
     * Fills ranges with the filter ranges of the sheet; it is left empty when the sheet stands for
     * none.
     */
    public void collectRanges(RowSet ranges)
    {
        com.selnotia.spreadsheet.SheetImpl document = getDocumentSheet();
        if (document != null)
            document.loadPageSetup(ranges.getRanges());
        else
            ranges.clear();
    }

    /**
     * Widens bounds over the data around it on the sheet, from the anchor row on.
     */
    public void fillBounds(com.selnotia.spreadsheet.CellRange3 bounds, int anchorRow)
    {
        com.selnotia.spreadsheet.SheetImpl document = getDocumentSheet();
        if (document == null)
            return;
        // Bounds are copied into a CellRange2 in first row, first column, last row, last column
        // order, expanded, then written back; without a document bounds stay unchanged.
        com.selnotia.spreadsheet.CellRange2 range = new com.selnotia.spreadsheet.CellRange2(bounds.getFirstRow(),
                bounds.getFirstCol(), bounds.getLastRow(), bounds.getLastCol());
        document.expandRange(range, anchorRow);
        bounds.setRows(range.getFirstRow(), range.getLastRow());
        bounds.setColumns(range.getFirstCol(), range.getLastCol());
    }

    /**
     * Shows or hides the rows from firstRow to lastRow as the filters of the sheet decide.
     */
    public void setRowsHidden(int firstRow, int lastRow, boolean updateBook)
        throws com.selnotia.util.SheetException
    {
        com.selnotia.spreadsheet.SheetImpl document = getDocumentSheet();
        if (document == null)
            return;
        // A SheetException passes through unchanged and any XlsException is wrapped in one, so
        // callers catch a single checked type.
        try
        {
            document.applyFormatTo(firstRow, lastRow, updateBook);
        }
        catch(com.selnotia.util.SheetException e)
        {
            throw e;
        }
        catch(com.selnotia.util.XlsException e)
        {
            throw new com.selnotia.util.SheetException(e);
        }
    }

    /**
     * Lays the sheet out again.
     */
    public void refresh(boolean updateLayout, boolean markDirty)
    {
        com.selnotia.spreadsheet.SheetImpl document = getDocumentSheet();
        if (document != null)
            document.updateLayout(updateLayout, markDirty);
    }

    /**
     * Filters the range of the sheet with the filter of the workbook; the indexes of the rows that
     * pass the criteria go to target.
     */
    public void filter(String range, com.selnotia.ss.layout.Record criteria, final com.selnotia.ss.layout.IntervalBase target)
        throws com.selnotia.util.SheetException
    {
        // validate is left empty so the paster does no check of its own, and each batch of
        // matching rows is handed straight to target.merge.
        com.selnotia.ss.filter.RangePaster paster = new com.selnotia.ss.filter.RangePaster()
        {
            /**
             * The criteria were checked by the read of the target list.
             */
            @Override
            protected void validate(com.selnotia.ss.filter.FilterCriteria checked)
            {
            }

            @Override
            public void paste(int setSize, int[] rows) throws com.selnotia.util.XlsException
            {
                target.merge(setSize, rows);
            }
        };
        try
        {
            // The document sheet and range are set first, then the prepared criteria range, built
            // from both values, the column and the join flag, is applied.
            paster.pasteIntoSheet(getDocumentSheet(), range);
            paster.pasteWith(paster.prepareRange(valueOf(criteria.getFirst()), valueOf(criteria.getSecond()),
                    criteria.getColumn(), criteria.isJoin()));
        }
        catch(com.selnotia.util.SheetException e)
        {
            throw e;
        }
        catch(com.selnotia.util.XlsException e)
        {
            throw new com.selnotia.util.SheetException(e);
        }
    }

    /**
     * The value of a condition; a value of another kind counts as empty.
     */
    private static com.selnotia.util.CellValue valueOf(Object value)
    {
        // Null also fails instanceof, so a missing value becomes a fresh empty CellValue.
        return value instanceof com.selnotia.util.CellValue ? (com.selnotia.util.CellValue)value : new com.selnotia.util.CellValue();
    }

    /**
     * Sets the built-in name of the number id on the sheet to the text.
     */
    public void setBuiltInName(int id, String text)
        throws com.selnotia.util.SheetException
    {
        // With no document sheet nothing is written and no error is raised.
        com.selnotia.spreadsheet.SheetImpl document = getDocumentSheet();
        if (document == null)
            return;
        try
        {
            document.writeRecordString(id, text);
        }
        catch(com.selnotia.util.SheetException e)
        {
            throw e;
        }
        catch(com.selnotia.util.XlsException e)
        {
            throw new com.selnotia.util.SheetException(e);
        }
    }
}
