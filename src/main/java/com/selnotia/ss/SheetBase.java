package com.selnotia.ss;

import com.selnotia.layout.DataTable;
import com.selnotia.pool.BaseFormat;
import com.selnotia.pool.CommentShapeImp;
import com.selnotia.pool.SheetContent;
import com.selnotia.pool.SheetSource;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.view.ContentModel;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A sheet of a view: the context it works in, the context of the sheets it belongs to, its
 * content and the table of its records. Readers hold the sheet between lockRead and unlockRead,
 * editors between beginEdit and endEdit.
 */
public abstract class SheetBase extends CommentShapeImp
{
	final SheetContext2 context;
	final SheetContext2 container;
	final BaseFormat format;
	/** The kind of the sheet; 32767 marks a shape. */
	public final short typeCode;
	/** Whether the sheet was read from a source rather than made new. */
	final boolean loaded;
	SheetContent content = new SheetContent();
	DataTable dataTable = new DataTable();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	SheetBase(SheetContext2 context, SheetContext2 container, BaseFormat format, short typeCode, boolean loaded)
	{
		this.context = context;
		this.container = container;
		this.format = format;
		this.typeCode = typeCode;
		this.loaded = loaded;
	}

	SheetBase(SheetContext2 context, SheetSource.Builder builder, short typeCode)
	{
		this(context, builder.getContainer(), builder.getFormat(), typeCode, true);
	}

	/**
	 * A copy of source; it belongs to the target sheet of the pass when there is one.
	 */
	protected SheetBase(SheetBase source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
		SheetCopyInfo sheets = copyInfo instanceof SheetCopyInfo ? (SheetCopyInfo) copyInfo : null;
		this.context = sheets != null && sheets.hasTargetSheet() ? sheets.getTargetSheet() : source.context;
		this.container = sheets != null && sheets.hasTargetSheet() ? context.getParent() : source.container;
		this.format = source.format;
		this.typeCode = source.typeCode;
		this.loaded = source.loaded;
	}

	public SheetContext2 getContext()
	{
		return context;
	}

	public BaseFormat getBaseFormat()
	{
		return format;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void lockRead()
	{
		lock.readLock().lock();
	}

	public void unlockRead()
	{
		lock.readLock().unlock();
	}

	public void beginEdit()
	{
		lock.writeLock().lock();
	}

	public void endEdit()
	{
		lock.writeLock().unlock();
	}

	/**
	 * Readies a sheet made new: its data is stale and its layout is brought up to date.
	 */
	void initNew()
	{
		invalidate();
		refreshLayout();
	}

	public abstract Formula getFormula(int cellIndex);

	public abstract AlternateCell getAlternate(int cellIndex);

	public abstract int getOffsetCount();

	public abstract ContentModel getContentModel();

	public abstract void onDeselect();

	abstract void invalidate();

	public abstract String getLabel(int cellIndex);

	public abstract FormatEnv getFormatEnv();

	public abstract void refreshLayout();
}
