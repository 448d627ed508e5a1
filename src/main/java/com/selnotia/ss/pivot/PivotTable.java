/*
 * Public wrapper around a PivotNodeBase. Every member except getImpl and the batch pair first
 * checks that the node is not invalidated, and throws IllegalStateException if it is. Changes go
 * through a command holder. The invalid-range check comes first, then the holder is created and
 * the change applied to the node, and then runOwner and finish run in that order.
 */
package com.selnotia.ss.pivot;

public class PivotTable
{
	private final PivotNodeBase impl;

	public final PivotNodeBase getImpl()
	{
		return impl;
	}

	private ItemStore buildPivot(String columnItem, String summaryExpr, com.selnotia.util.FormatOptions options)
            throws com.selnotia.util.XlsException
	{
		if (impl.getContainer().hasInvalidRange())
			throw new com.selnotia.util.XlsException("InvalidPivotRange");
		ItemStore field;
		CommandHolder command;

		// endBatch runs even when resolving the reference throws; finish is then skipped.
		beginBatch();
		try
		{
			// The holder is created before the reference is resolved, and the store is read only
			// after runOwner.
			command = CommandHolder.createForTables(impl.getContainer().getTables(), impl.getContainer().getWorkbook());
			FilterItem pivot = getImpl().resolveReference(columnItem, summaryExpr, options);
			command.runOwner();
			field = pivot.getStore();
			command.finish();
		} finally
		{
			endBatch();
		}
		return field;
	}

	public ItemStore createPivot(String columnItem, String summaryExpr)
        throws com.selnotia.util.XlsException
	{
		ensureValid();
		// Formula options come from the owner context's configuration.
		return buildPivot(columnItem, summaryExpr, com.selnotia.util.FormatOptions.create(impl.getOwnerContext().getConfig(), 536870912));
	}

	private void ensureValid()
	{
		if (getImpl().isInvalidated())
			throw new IllegalStateException();
	}

	public boolean applyFilter(PivotFilter filter)
	{
		ensureValid();
		return getImpl().applyFilterCondition(filter.getCondition());
	}

	/**
	 * Whether the field may be placed in the area: the field's settings for the row, column and
	 * page areas decide.
	 */
	public boolean applyFilter(PivotFieldBase area)
	{
		ensureValid();
		return getImpl().canMoveNode(area);
	}

	public PivotItemList getLayout()
	{
		ensureValid();
		return getImpl().getItemList();
	}

	public PivotFieldModelImpl getColumnField()
	{
		ensureValid();
		return getImpl().getFilterSpec();
	}

	public void beginBatch()
	{
		impl.getContainer().beginUpdate();
	}

	public String getSourceName()
	{
		ensureValid();
		return getImpl().getRange().toString();
	}

	/**
	 * The range of the sheet that the pivot table takes.
	 */
	public com.selnotia.spreadsheet.CellRange2 getArea()
	{
		ensureValid();
		return impl.getContainer().getRange();
	}

	public PivotFieldSettings getStyle()
	{
		ensureValid();
		return getImpl().getFieldsSpec();
	}

	public boolean isRefreshed()
	{
		ensureValid();
		return getImpl().isCompact();
	}

	public boolean hasData()
	{
		ensureValid();
		return getImpl().isExternal();
	}

	public void endBatch()
	{
		impl.getContainer().endUpdate();
	}

	public void setLayout(PivotItemList layout)
        throws com.selnotia.util.XlsException
	{
		ensureValid();
		if (impl.getContainer().hasInvalidRange())
			throw new com.selnotia.util.XlsException("InvalidPivotRange");
		CommandHolder test = CommandHolder.create(impl.getContainer(), impl.getContainer().getWorkbook());
		getImpl().setItemList(layout);
		test.runOwner();
		test.finish();
	}

	public void setColumnFieldValue(PivotFieldModelImpl fieldsSpec)
        throws com.selnotia.util.XlsException
	{
		ensureValid();
		if (impl.getContainer().hasInvalidRange())
			throw new com.selnotia.util.XlsException("InvalidPivotRange");
		CommandHolder test = CommandHolder.create(impl.getContainer(), impl.getContainer().getWorkbook());
		getImpl().setFilterSpec(fieldsSpec);
		test.runOwner();
		test.finish();
	}

	public void setStyleValue(PivotFieldSettings layout)
        throws com.selnotia.util.XlsException
	{
		ensureValid();
		if (impl.getContainer().hasInvalidRange())
			throw new com.selnotia.util.XlsException("InvalidPivotRange");
		// The spec is stored on the node before the holder is created, and it is then applied
		// through updateFieldsSpec inside the command.
		impl.setFieldsSpec(layout);

		CommandHolder test = CommandHolder.create(impl.getContainer(), impl.getContainer().getWorkbook());
		getImpl().updateFieldsSpec(layout);
		test.runOwner();
		test.finish();
	}

	protected PivotTable(PivotNodeBase impl)
	{
		this.impl = impl;
	}

}
