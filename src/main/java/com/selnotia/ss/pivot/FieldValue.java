/*
 * Keeps one pivot cache field: its distinct items in items, per-type lookup tables (numbers,
 * dates, text, integer codes, booleans, the blank) that let each put method reuse an equal item
 * instead of adding another, and chain, the per-record sequence that may repeat items. Numbers
 * stored into a field with no items may go into a delegate list instead; flushPending asks that
 * list to write its values into the field, with updating set so the put methods take their table
 * path meanwhile. recalculate derives the type-summary flags from the items. rebuildGroup, commit
 * and the group accessors connect the field to a SeriesBase group that presents its items as
 * grouped points.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.BlankValue;
import com.selnotia.ss.layout.BoolValue;
import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.ss.layout.IntValue;
import com.selnotia.ss.layout.NumberValue;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.ss.Workbook;
import com.selnotia.util.BiData;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.DoubleList;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.FormatSymbols;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.SerialDateTime;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedConstSource;
import com.selnotia.util.SheetException;
import com.selnotia.util.StringUtils;
import com.selnotia.util.TextCollator;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

/**
 * A pivot field and the distinct items it holds.
 */
public class FieldValue extends com.selnotia.util.IndexedObject implements FieldSource, SharedConstSource, PivotObject {
	static public class SizedFieldPart extends DoubleList {
		@Override
		public int getGrowthStep() {
			// Growth is clamped between 100 and 25000 slots: a part of 40 values grows by 100, one
			// of 5000 by 5000, and one of 80000 by 25000.
			return Math.min(25000, Math.max(100, getSize()));
		}
		@Override
		public final Mutable newInstance(CopyInfo stuff) {
			return new SizedFieldPart();
		}
		@Override
		public final void copy(Const orig, CopyInfo stuff) {
			super.copy(orig, stuff);
		}
	}

	/**
	 * mutable array of fields
	 */
	static public class FieldArray extends IndexArray {
		/**
		 * Typed view of the backing array, kept in step by setArray; the cast there fails with
		 * ClassCastException if the array given is not a FieldValue[].
		 */
		private FieldValue[] elements;
		@Override
		protected Mutable createCopy(CopyInfo stuff) {
			return new FieldArray();
		}

		@Override
		protected void setArray(Object[] array) {
			super.setArray(array);
			elements = (FieldValue[]) array;
		}

		protected FieldValue getField(int i) {
			return elements[i];
		}

		/**
		 * Scans only the positions after i, comparing each field's name to txt with the
		 * comparison's flag set to true and that field's own context format; the first hit's index
		 * is returned, or -1. Passing -1 scans from position 0.
		 */
		protected int findNameAfter(TextBuffer txt, int i) {
			for (int j = i+1; j < this.size(); j++) {
				FieldValue field = this.getField(j);
				if (field.getName().compareTo(field.getContext().getNumberFormat(), txt, true) == 0) {
					return j;
				}
			}
			return -1;
		}

		public FieldArray() {
			super(FieldValue.class);
		}
	}

	static public class FieldEvent extends EventObject {
		/**
		 * Does nothing here; the events built in the FieldValue constructors override it to call
		 * onEnterEvent or onExitEvent.
		 */
		protected void dispatch(FieldListener listener)
			throws IllegalStateException {}

		FieldEvent(FieldValue source) {
			super(source);
		}
	}

	static public class FieldListeners extends BiData {
		@Override
		protected void deliver(EventListener listener, EventObject event)
			throws IllegalStateException
		{
			((FieldEvent) event).dispatch((FieldListener) listener);
		}

		public FieldListeners() {
			super(FieldListener.class);
		}
	}

	/**
	 * onEnterEvent is fired by checkUngroupable before a calculated item is added; onExitEvent is
	 * fired by tryCollapse, where throwing IllegalStateException makes tryCollapse return false.
	 */
	public interface FieldListener extends EventListener {
		void onEnterEvent() throws IllegalStateException;

		void onExitEvent() throws IllegalStateException;
	}

	/**
	 * The single blank item, made on first use by touchBlank and reused afterwards; resetCaches
	 * forgets it without removing it from items.
	 */
	private CellValue blankItem;
	/**
	 * Slot 0 holds the true item, slot 1 the false item.
	 */
	private CellValue booleanItems[] = new CellValue[2];
	/**
	 * Lookup tables keyed as the put methods build keys: longItems by ColumnFormula.makeKey,
	 * doubleItems by Double, integerItems by Integer code. Each stays null until first needed, and
	 * resetCaches sets them back to null.
	 */
	private Map longItems;
	private Map doubleItems;
	private Map integerItems;

	/**
	 * Keyed by item text through a FormulaValue.Cache built with the context's collator, so text
	 * equality follows that collator.
	 */
	private Map textItems;

	/**
	 * Initial sizes for the next table of each kind; resetCaches stores the size the dropped table
	 * had reached.
	 */
	private int longCapacity;
	private int doubleCapacity;
	private int textCapacity;
	/**
	 * True only while flushPending runs the delegate's writeItems, so the put methods called back
	 * during that write skip every delegate branch.
	 */
	private boolean updating;
	/**
	 * Size hint from setPending, kept only while the field is empty and handed to the
	 * NumberItemList that putDouble creates, then zeroed.
	 */
	private int pendingSize;
	/**
	 * Incremented by clearAll.
	 */
	private int version;

	private boolean hidden;
	private boolean locked;
	private boolean dirty;

	private CellValue.ColumnList items = new CellValue.ColumnList();

	private FieldListeners listeners = new FieldListeners();
	private TextBuffer name;
	private boolean wrapText;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private boolean strike;
	private boolean shrink;
	private boolean rotated;
	private boolean vertical;
	private boolean numeric;
	private boolean stacked;
	private boolean enabled;
	private boolean grouped;
	private boolean sealed;
	private boolean fixed;
	private int depth;
	private SeriesBase group;
	private ItemListBase delegate;
	private WorkbookSheet context;
	/**
	 * Record order: one entry per stored value, so the same item may appear many times.
	 */
	private CellValue.ColumnList chain = new CellValue.ColumnList() {
		@Override
		public boolean allowsDuplicates() {
			return true;
		}
	};
	private com.selnotia.util.NumberFormatCode styleRef;

	/**
	 * Fields of an OLAP cache field and of the field's header as read from the file.
	 */
	public String caption;
	public String refName;
	public boolean reference;
	public int sharedCount;
	public int uniqueCount;
	public int hierarchy;
	public int level;
	public String propertyName;
	public boolean memberPropertyField;
	public ArrayList<Integer> mappingIndexes;

	private FieldEvent onEnter;

	private FieldEvent onExit;

	/**
	 * Builds only the shell of a copy: events and context are set here, and copyBase copies
	 * everything else.
	 */
	protected FieldValue(FieldValue other, CopyInfo stuff) {
		super(other, stuff);
		// the events of a copy report the original field as their source
		onEnter = new FieldEvent(other) {
			@Override
			protected void dispatch(FieldListener listener)
				throws IllegalStateException
			{
				listener.onEnterEvent();
			}
		};
		onExit = new FieldEvent(other) {
			@Override
			protected void dispatch(FieldListener listener)
				throws IllegalStateException
			{
				listener.onExitEvent();
			}
		};
		// The context is taken from DeepCopy.copyOf with the same CopyInfo, so the copy's context
		// follows whatever mapping that copy uses.
		this.context = (WorkbookSheet) DeepCopy.copyOf((SharedConst) other.context, stuff);
	}

	protected FieldValue(WorkbookSheet context) {
		onEnter = new FieldEvent(this) {
			@Override
			protected void dispatch(FieldListener listener)
				throws IllegalStateException
			{
				listener.onEnterEvent();
			}
		};
		onExit = new FieldEvent(this) {
			@Override
			protected void dispatch(FieldListener listener)
				throws IllegalStateException
			{
				listener.onExitEvent();
			}
		};
		this.context = context;
		this.name = null;
		// sorted, enabled and numeric start true; recalculate later resets every type flag from
		// the items.
		this.sorted = true;
		this.enabled = true;
		this.numeric = true;

		this.blankItem = null;
		this.longItems = null;
		this.doubleItems = null;
		this.integerItems = null;
		this.textItems = null;
		// Each table starts at 1024 entries until resetCaches records a measured size.
		this.longCapacity = 1024;
		this.doubleCapacity = 1024;
		this.textCapacity = 1024;

		this.delegate = null;
	}

	protected FieldValue(WorkbookSheet context, TextBuffer name) {
		this(context);

		this.name = name;
	}

	@Override
	public Mutable createInstance(CopyInfo stuff) {
		return new FieldValue(this, stuff);
	}

	@Override
	public void copyBase(Const orig, CopyInfo stuff) {
		FieldValue other = (FieldValue) orig;
		// Items and listeners are copied through their own copy methods before the scalar state.
		items.copy(other.items, stuff);
		listeners.copy(other.listeners, stuff);
		name = (other.name != null) ? new TextBuffer(other.name) : null;
		wrapText = other.wrapText;
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		strike = other.strike;
		shrink = other.shrink;
		rotated = other.rotated;
		vertical = other.vertical;
		numeric = other.numeric;
		stacked = other.stacked;
		enabled = other.enabled;
		grouped = other.grouped;
		pinned = other.pinned;
		selectable = other.selectable;
		sorted = other.sorted;
		printed = other.printed;
		inherited = other.inherited;
		linked = other.linked;
		empty = other.empty;
		startValue = other.startValue;
		endValue = other.endValue;
		valueSet = other.valueSet;
		sealed = other.sealed;
		fixed = other.fixed;
		depth = other.depth;
		caption = other.caption;
		refName = other.refName;
		reference = other.reference;
		sharedCount = other.sharedCount;
		uniqueCount = other.uniqueCount;
		hierarchy = other.hierarchy;
		level = other.level;
		propertyName = other.propertyName;
		memberPropertyField = other.memberPropertyField;
		// A new ArrayList, so adding to one field's mapping list leaves the other's unchanged.
		mappingIndexes = other.mappingIndexes != null ? new ArrayList<Integer>(other.mappingIndexes) : null;

		// Group and delegate are cloned with the same CopyInfo as the rest of the copy.
		group = (other.group != null) ? (SeriesBase) other.group.clone(stuff) : null;
		delegate = (other.delegate != null) ? (ItemListBase) other.delegate.clone(stuff) : null;

		super.copyBase(orig, stuff);

		chain.copyItems(other.chain, stuff);
		// Within the book the copy keeps the book's number format, so it keeps its index there.
		styleRef = (other.styleRef != null && com.selnotia.spreadsheet.CopyContext.of(stuff, null).isCrossBook()) ? (com.selnotia.util.NumberFormatCode) other.styleRef.clone(stuff) : other.styleRef;

		// For a detached copy the lookup state is cleared, so findEqual and findMatching scan
		// items until tables are built again.
		if (stuff.isDetached()) {
			resetCaches();
		}
	}

	@Override
	public int compare(Const orig, CopyInfo stuff) {
		FieldValue other = (FieldValue) orig;
		return ((name == null && other.name != null) || (name != null && other.name == null) || (name != null && other.name != null && !name.contentEquals(other.name)))
				   || wrapText != other.wrapText || bold != other.bold
				   || italic != other.italic || underline != other.underline || strike != other.strike
				   || shrink != other.shrink || rotated != other.rotated || vertical != other.vertical
				   || numeric != other.numeric || stacked != other.stacked || enabled != other.enabled
				   || grouped != other.grouped || sealed != other.sealed || fixed != other.fixed
				   || depth != other.depth || !items.equals(other.items, stuff)
				   || ((delegate != null) ? (other.delegate == null || !delegate.equals(other.delegate)) : (other.delegate != null))
		? 1
		: 0;
	}

	protected boolean getWrapText() {
		return wrapText;
	}

	protected boolean getItalic() {
		return italic;
	}

	protected boolean getUnderline() {
		return underline;
	}

	protected boolean getStrike() {
		return strike;
	}

	protected boolean getShrink() {
		return shrink;
	}

	protected boolean getRotated() {
		return rotated;
	}

	protected boolean getVertical() {
		return vertical;
	}

	protected boolean getNumeric() {
		return numeric;
	}

	protected boolean getStacked() {
		return stacked;
	}

	protected boolean getEnabled() {
		return enabled;
	}

	protected boolean getGrouped() {
		return grouped;
	}

	protected boolean getSealed() {
		return sealed;
	}

	protected boolean getFixed() {
		return fixed;
	}

	protected int getDepth() {
		return depth;
	}

	protected boolean isComplex() {
		// recalculate sets shrink for number items, vertical for text and blank items and grouped
		// for date items, so this is true when the field holds any of those; rebuildGroup uses it
		// to choose LegacyIndexMapping over PivotOrderMapping.
		return shrink || vertical || grouped;
	}

	protected boolean isPlain() {
		// True only when shrink is set while vertical and grouped are clear.
		return getShrink() && !getVertical() && !getGrouped();
	}

	public boolean isDirty() {
		return dirty;
	}

	boolean isLocked() {
		return locked;
	}

	protected void setWrapText(boolean value) {
		wrapText = value;
	}

	protected void setBold(boolean value) {
		bold = value;
	}

	protected void setItalic(boolean value) {
		italic = value;
	}

	protected void setUnderline(boolean value) {
		this.underline = value;
	}

	protected void setStrike(boolean value) {
		strike = value;
	}

	protected void setShrink(boolean value) {
		shrink = value;
	}

	protected void setRotated(boolean value) {
		rotated = value;
	}

	protected void setVertical(boolean value) {
		vertical = value;
	}

	protected void setNumeric(boolean value) {
		numeric = value;
	}

	protected void setStacked(boolean value) {
		stacked = value;
	}

	protected void setEnabled(boolean value) {
		enabled = value;
	}

	protected void setGrouped(boolean value) {
		grouped = value;
	}

	protected void setSealed(boolean value) {
		sealed = value;
	}

	protected void setFixed(boolean value) {
		fixed = value;
	}

	/**
	 * These map the shared-item attributes onto the flags recalculate sets: semi-mixed types into
	 * vertical, non-date into enabled inverted, date into grouped, string into printed, blank into
	 * empty, number into shrink, integer into rotated, and mixed types into selectable through
	 * setDerived.
	 */
	protected void setContainsSemiMixedTypes(boolean value) {
		setVertical(value);
	}

	protected void setContainsNonDate(boolean value) {
		setEnabled(!value);
	}

	protected void setContainsDate(boolean value) {
		setGrouped(value);
	}

	protected void setContainsString(boolean value) {
		setPrinted(value);
	}

	protected void setContainsBlank(boolean value) {
		setEmpty(value);
	}

	protected void setContainsNumber(boolean value) {
		setShrink(value);
	}

	protected void setContainsInteger(boolean value) {
		setRotated(value);
	}

	protected void setContainsMixedTypes(boolean value) {
		setDerived(value);
	}

	/**
	 * True when the items are numbers only, besides blanks.
	 */
	protected boolean isNumeric() {
		// Reads shrink set while printed (isFormulaFlag), grouped and selectable (isNotedFlag) are
		// clear.
		return getShrink() && !isFormulaFlag() && !getGrouped() && !isNotedFlag();
	}

	/**
	 * True when the items are dates only, besides blanks.
	 */
	protected boolean isDate() {
		// enabled is cleared by any text, number or blank item in recalculate and by
		// setContainsNonDate(true), so this needs date items and nothing else that clears it.
		return getGrouped() && getEnabled();
	}

	protected void incrementDepth() {
		++depth;
	}

	protected boolean getHidden() {
		return hidden;
	}

	protected void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	void setLocked(boolean locked) {
		this.locked = locked;
	}

	protected final WorkbookSheet getContext() {
		return context;
	}

	protected com.selnotia.util.NumberFormatCode getStyleRef() {
		return styleRef;
	}

	protected void setStyleRef(com.selnotia.util.NumberFormatCode styled) {
		this.styleRef = styled;
	}

	protected boolean hasLegacyIndex() {
		// getLegacyNewIndex is compared with the context's column limit; isRangeGroup and
		// getBaseIndex use this to tell a source field from one placed at or beyond the limit.
		return getLegacyNewIndex() < context.getColLimit();
	}

	protected final TextCollator formatCache() {
		return getContext().getFormatCache();
	}

	protected void setPosition(int position) {
		// Only reserves room in items; no item is added.
		items.ensureCapacity(position);
	}

	protected void setName(TextBuffer name) {
		this.name = name;
	}

	/**
	 * Acts only when the group is a ValueFilter: setAmount sets its lower bound, setMinValue its
	 * upper bound and setMaxValue its threshold; with any other group or none the value is
	 * dropped.
	 */
	protected void setAmount(double amount) {
		if (group instanceof ValueFilter) {
			((ValueFilter) group).setLower(amount);
		}
	}

	/**
	 * setBounds and setRange act only on a TimeAxis group, passing the six values to setTimeParts
	 * or setTimePartsRaw respectively.
	 */
	protected void setBounds(int s, int y, int m, int h, int i, int series) {
		if (group instanceof TimeAxis) {
			((TimeAxis) group).setTimeParts(s, y, m, h, i, series);
		}
	}

	protected void setMinValue(double number) {
		if (group instanceof ValueFilter) {
			((ValueFilter) group).setUpper(number);
		}
	}

	protected void setRange(int tag, int i2, int i3, int i4, int i5, int i6) {
		if (group instanceof TimeAxis) {
			((TimeAxis) group).setTimePartsRaw(tag, i2, i3, i4, i5, i6);
		}
	}

	protected FieldValue getParent() {
		// The group's secondary field, or null when there is no group.
		return hasGroup() ? group.getSecondary() : null;
	}

	protected void setMaxValue(double max) {
		if (group instanceof ValueFilter) {
			((ValueFilter) group).setThreshold(max);
		}
	}

	protected final void flush() {
		items.seal();
	}

	protected final SeriesBase getGroup() {
		return group;
	}

	protected final void setGroup(SeriesBase group) {
		this.group = group;
	}

	protected final boolean hasGroup() {
		return group != null;
	}

	protected void rebuildGroup(int source, FieldValue parent, int depth) {
		// strike (set by setDiscrete(false)) picks a range group: enabled and grouped give
		// PackedRangeCell, enabled alone gives TimeAxis with the parent, and shrink without
		// enabled gives AxisScale. Otherwise underline, or a non-fixed field at or beyond the
		// column limit, gets LegacyIndexMapping when isComplex, else PivotOrderMapping.
		if (getStrike()) {
			if (getEnabled()) {
				if (getGrouped()) {
					this.group = new PackedRangeCell(this, depth, context.getCalcCount());
				} else {
					this.group = new TimeAxis(this, parent, depth, context.getCalcCount());
				}
			} else if (getShrink()) {
				this.group = new AxisScale(this, depth, context.getCalcCount());
			}
		} else if (getUnderline() || (!getFixed() && (getLegacyNewIndex() >= getContext().getColLimit()))) {
			if (isComplex()) {
				this.group = new LegacyIndexMapping(this);
			} else {
				this.group = new PivotOrderMapping(this, parent);
				// For a PivotOrderMapping group underline ends up true only when source is
				// positive, and wrapText is always set.
				this.setUnderline(source > 0);
				setWrapText(true);
			}
		}
		// No branch clears group, so when nothing new is made an existing group stays and still
		// receives setState(source).
		if (hasGroup()) {
			group.setState(source);
		}
	}

	protected void touchBlank(boolean store) {
		// A stored blank goes into the buffer while one exists; otherwise the buffer is written
		// out first so the blank item follows the buffered numbers in items.
		if (delegate != null && store && !updating) {
			delegate.setBlank();
		} else {
			if (delegate != null && !updating) {
				flushPending(true, false);
			}

			Object item = blankItem;
			if (item == null) {
				item = new BlankValue();

				items.add(item);
				blankItem = (CellValue) item;
			}

			((CellValue) item).setUsedIndexFlag();

			if (store) {
				pushItem((CellValue) item);
			}
		}
	}

	protected void putDouble(double value, boolean store) {
		// The first stored number into a field with no items and no buffer starts a
		// NumberItemList; e.g. putDouble(2.5, true) on an empty field buffers 2.5 and items stays
		// empty until flushPending. With store false the value goes straight into items.
		if (delegate == null && items.getCount() == 0 && store && !updating) {
			delegate = new NumberItemList();
			delegate.removeAt(pendingSize);
			pendingSize = 0;
		}

		// Only a NumberItemList takes the value; any other delegate is written out first below.
		if (delegate != null && store && !updating && (delegate instanceof NumberItemList)) {
			((NumberItemList) delegate).setNumber(value);
		} else {
			if (delegate != null && !updating) {
				flushPending(true, false);
			}

			if (doubleItems == null) {
				doubleItems = new Hashtable(doubleCapacity);
			}

			// look for an existing entry
			Double key = new Double(value);
			Object item = doubleItems.get(key);

			if (item == null) {
				// create a new entry
				item = new NumberValue(value);

				items.add(item);
				doubleItems.put(key, item);
			}

			// store appends the item to chain as the next record; without it the item is only
			// registered as distinct.
			if (store) {
				pushItem((CellValue) item);
			}

			((CellValue) item).setUsedIndexFlag();
		}
	}

	protected void putDate(int year, int month, int day, int h, int i, int s, boolean store) {
		// Dates are never buffered; a pending buffer is written first so item order matches
		// arrival order.
		if (delegate != null && !updating) {
			flushPending(true, false);
		}

		if (longItems == null) {
			longItems = new Hashtable(longCapacity);
		}

		// look for an existing entry
		Object key = ColumnFormula.makeKey(year, month, day, h, i, s);
		Object item = longItems.get(key);

		if (item == null) {
			// create a new entry
			item = new ColumnFormula(year, month, day, h, i, s);

			items.add(item);
			longItems.put(key, item);
		}

		if (store) {
			pushItem((CellValue) item);
		}

		((CellValue) item).setUsedIndexFlag();
	}

	protected CellValue putNamedRef(TextBuffer txt, int position, boolean replace) {
		// A negative position appends a new text point to the group; items, textItems and chain
		// are untouched, and a group must be present.
		if (position < 0) {
			FormulaValue cell = new FormulaValue(txt);
			group.onPointAdded(cell);

			cell.setUsedIndexFlag();

			return cell;
		}

		// replace keeps the point at position when it is a FormulaValue with equal text (flag
		// true); otherwise a new cell is handed to onPointRemoved with that position. The cell
		// returned is the kept or the new one.
		if (replace) {
			// find the item by position
			CellValue cell = group.getPointAhead(position);

			// if no item in the target position or the one present
			// isn't the same just replace it
			if (!(cell instanceof FormulaValue) || cell.getText(getContext().getNumberFormat()).compareTo(getContext().getNumberFormat(), txt, true) != 0) {
				cell = new FormulaValue(txt);
				group.onPointRemoved(cell, position);
			}

			// The item now at position is the one flagged used.
			group.getPointAhead(position).setUsedIndexFlag();

			return cell;
		} else {
			// Without replace the new cell is inserted into the group at position.
			FormulaValue cell = new FormulaValue(txt);
			group.onPointInserted(cell, position);

			cell.setUsedIndexFlag();

			return cell;
		}
	}

	/**
	 * Without force, an equal item already in the group, which must be a ValueFilter, is reused.
	 * force always appends a new item. The text is cleared once the item holds a copy.
	 */
	protected CellValue putTextItem(TextBuffer txt, boolean force) {
		FormulaValue cell = new FormulaValue(txt);
		txt.clear();

		if (!force) {
			CellValue item = ((ValueFilter) group).indexOfValue(cell);
			if (item != null) {
				item.setUsedIndexFlag();

				return item;
			}
		}

		// The new cell goes to the group, not to items or textItems.
		group.onPointAdded(cell);

		cell.setUsedIndexFlag();

		return cell;
	}

	protected void putTextCached(TextBuffer txt, boolean store) {
		if (delegate != null && !updating) {
			flushPending(true, false);
		}

		if (textItems == null) {
			// Created on first text item with the size last recorded by resetCaches.
			textItems = new FormulaValue.Cache(formatCache(), textCapacity);
		}

		Object item = textItems.get(txt);

		if (item == null) {
			if (txt.toString().equalsIgnoreCase("Mailing Admin Law")) {
				txt.charAt(0);
			}
			item = new FormulaValue(txt);

			items.add(item);
			textItems.put(txt, item);
		}

		if (store) {
			pushItem((CellValue) item);
		}

		((CellValue) item).setUsedIndexFlag();
	}

	protected void putInteger(int position, boolean replace, boolean store) {
		if (delegate != null && !updating) {
			flushPending(true, false);
		}

		if (integerItems == null) {
			integerItems = new Hashtable();
		}

		// For replace the key is CellValue.toFormatCode of the position cast to short, so
		// positions outside the short range wrap before conversion; otherwise the position itself
		// is the key, which is what errorItem looks up afterwards.
		Integer key = new Integer(replace ? (int) CellValue.toFormatCode((short) position) : position);
		Object item = integerItems.get(key);

		if (item == null) {
			item = new IntValue(position, replace);

			items.add(item);
			integerItems.put(key, item);
		}

		if (store) {
			pushItem((CellValue) item);
		}

		((CellValue) item).setUsedIndexFlag();
	}

	protected void putBoolean(boolean value, boolean store) {
		if (delegate != null && !updating) {
			flushPending(true, false);
		}

		// Same slot rule as booleanItems: true in 0, false in 1.
		int index = value ? 0 : 1;
		Object item = booleanItems[index];

		if (item == null) {
			item = new BoolValue(value);

			items.add(item);
			booleanItems[index] = (CellValue) item;
		}

		if (store) {
			pushItem((CellValue) item);
		}

		((CellValue) item).setUsedIndexFlag();
	}

	/**
	 * Merges the first depth entries of the given list into one MultiValue; a MultiValue entry
	 * contributes its own items, one level deep. E.g. [A, M(B, C)] with depth 2 gives a composite
	 * of A, B, C. The parameter items hides the field, hence this.items below.
	 */
	protected CellValue combineItems(TextBuffer name, CellValue.ColumnList items, int depth) {
		if (delegate != null && !updating) {
			flushPending(true, false);
		}

		// Without a name, buildUniqueName numbers the string table's template until no text or
		// composite item has that name.
		if (name == null) {
			AlternateStringTable strings = AlternateStringTable.obtain(getContext().getNumberFormat());
			name = buildUniqueName(strings.stringAt(0x4000002B));
		}

		if (textItems == null) {
			textItems = new FormulaValue.Cache(formatCache(), textCapacity);
		}
		MultiValue composite = new MultiValue(name);
		for (int f = 0; f < depth; ++f) {
			CellValue value = items.getItem(f);
			if (value instanceof MultiValue) {
				MultiValue composite2 = (MultiValue) value;
				int count2 = composite2.getItemCount();
				for (int g = 0; g < count2; ++g) {
					composite.addItem(composite2.getItem(g));
				}
			} else {
				composite.addItem(items.getItem(f));
			}
		}

		// The composite is added to items and to textItems under its name, but not to chain.
		this.items.add(composite);
		textItems.put(name, composite);

		composite.setUsedIndexFlag();

		return composite;
	}

	/**
	 * Appends a calculated text cell to items. textItems is created when absent, but the cell is
	 * not put into it.
	 */
	private CellValue createNamedCell(TextBuffer name) {
		if (textItems == null) {
			textItems = new FormulaValue.Cache(formatCache(), textCapacity);
		}
		FormulaValue cell = new FormulaValue(name);
		cell.setCalculated(true);

		items.add(cell);

		cell.setUsedIndexFlag();

		return cell;
	}

	/**
	 * Any pending buffer is written first so the clone lands after existing items.
	 */
	protected CellValue cloneItem(CellValue item) {
		if (delegate != null && !updating) {
			flushPending(true, false);
		}

		Object key = item.getKey();
		// The clone uses the workbook's copy info and is registered under the original item's key,
		// so a later lookup by that key returns the clone; for the blank and boolean slots the
		// clone replaces the slot.
		CellValue cloned = (CellValue) item.clone(getContext().getWorkbook().getCopyInfo());

		items.add(cloned);

		if (item instanceof NumberValue) {
			if (doubleItems == null) {
				doubleItems = new Hashtable(doubleCapacity);
			}

			doubleItems.put(key, cloned);
		} else if (item instanceof FormulaValue) {
			if (textItems == null) {
				textItems = new FormulaValue.Cache(formatCache(), textCapacity);
			}

			textItems.put(key, cloned);
		} else if (item instanceof ColumnFormula) {
			if (longItems == null) {
				longItems = new Hashtable(longCapacity);
			}

			longItems.put(key, cloned);
		} else if (item instanceof BlankValue) {
			blankItem = cloned;
		} else if (item instanceof BoolValue) {
			BoolValue boolItem = (BoolValue) cloned;

			int index = boolItem.booleanValue() ? 0 : 1;
			booleanItems[index] = boolItem;
		} else if (item instanceof IntValue) {
			if (integerItems == null) {
				integerItems = new Hashtable();
			}

			integerItems.put(key, cloned);
		}

		return cloned;
	}

	public void recalculate() {
		// Every flag is reset before the scan, so the result depends only on the current items or
		// buffer; rotated starts true and stays true only while each number is integral.
		this.setShrink(false);
		this.setVertical(false);
		this.setGrouped(false);
		this.setNumeric(true);
		this.setEnabled(true);
		this.setRotated(true);
		this.setNoted(false);
		this.setDerived(false);
		this.setSorted(false);
		this.setPrinted(false);
		this.setInherited(false);
		this.setLinked(false);
		this.setEmpty(false);

		if (delegate == null) {
			boolean special = false;

			// countItems may write part of the buffer; an empty field reports empty and sorted.
			int s1 = countItems();
			if (s1 == 0) {
				this.setEmpty(true);
				this.setSorted(true);
			}

			// Example: items 1, 2.5 and a blank. 1 sets inherited, shrink and pinned and clears
			// enabled and numeric; 2.5 clears rotated; the blank sets empty, vertical and sorted.
			// derived and linked stay false below.
			for (int i1 = 0; i1 < s1; i1++) {
				CellValue item = items.getItem(i1);

				if (item instanceof FormulaValue) {
					this.setEnabled(false);
					this.setVertical(true);
					this.setPrinted(true);
					this.setSorted(true);
					this.setNoted(true);
				} else if (item instanceof NumberValue) {
					this.setInherited(true);
					this.setEnabled(false);
					this.setNumeric(false);
					this.setShrink(true);
					this.setNoted(true);

					double value = item.getNumber();
					if (value != Math.rint(value)) {
						this.setRotated(false);
					}
				} else if (item instanceof ColumnFormula) {
					this.setGrouped(true);
					this.setNumeric(false);
				} else if (item instanceof BlankValue) {
					this.setEmpty(true);
					this.setNoted(true);
					this.setEnabled(false);
					this.setVertical(true);
					this.setSorted(true);
				} else {
					// anything else is reported like a text item
					special = true;
					this.setEnabled(false);
					this.setVertical(true);
					this.setPrinted(true);
					this.setSorted(true);
					this.setNoted(true);
				}
			}

			// Mixed types (selectable) is true when two different kinds occur among text or other
			// items, numbers and dates.
			this.setDerived(this.isFormulaFlag() && (this.isInheritedFlag() || this.getGrouped()) ||
								special && (this.isInheritedFlag() || this.getGrouped()) ||
								this.isInheritedFlag() && this.getGrouped());
			this.setLinked(this.isInheritedFlag() && this.getRotated() && !this.getGrouped());

			// An empty field whose TimeAxis group has no secondary field reports grouped from
			// enabled, which nothing cleared, so it reads as a date field.
			if (s1 == 0 && (group instanceof TimeAxis) && group.getSecondary() == null) {
				this.setGrouped(this.getEnabled());
			}

			if (!this.getShrink()) {
				this.setRotated(false);
			}

			// Dates win over numbers: a date item clears the number flags.
			if (this.getGrouped()) {
				this.setShrink(false);
				this.setInherited(false);
				this.setLinked(false);
			}
		} else {
			// A buffered field holds numbers only, so the number flags are set up front and the
			// scan looks only for non-integral values and blanks.
			delegate.writeHeader(this);
			this.setInherited(true);
			this.setLinked(true);
			this.setEnabled(false);
			this.setNumeric(false);
			this.setShrink(true);
			this.setNoted(true);

			int s1 = delegate.size();
			for (int i1 = 0; i1 < s1; i1++) {
				CellValue value = delegate.getItem(i1);
				if (value instanceof NumberValue) {
					double d1 = value.getNumber();
					finishPending();
					// The scan stops at the first non-integral number, clearing rotated and
					// linked.
					if (d1 != Math.rint(d1)) {
						this.setRotated(false);
						this.setLinked(false);
						break;
					}
				} else if (value instanceof BlankValue) {
					this.setEmpty(true);
					this.setNoted(true);
					this.setVertical(true);
					this.setSorted(true);
				}
			}
		}
	}

	/**
	 * Only for a strike field, whose group is cast to ValueFilter. With isActive the lower bound
	 * falls to the smallest item, with isIgnoreEmpty the upper bound rises to the largest; e.g.
	 * lower 10 and items 4 and 12 give lower 4 when active.
	 */
	private void applyBounds() {
		if (getStrike()) {
			ValueFilter group = (ValueFilter) this.getGroup();
			int row = countItems();
			for (int r = 0; r < row; r++) {
				double value = items.getItem(r).getNumber();

				if (group.isActive() && value < group.getLower()) {
					group.setLower(value);
				}

				if (group.isIgnoreEmpty() && value > group.getUpper()) {
					group.setUpper(value);
				}
			}
		}
	}

	/**
	 * Drops chain and the buffer without writing it out, so buffered values are discarded.
	 */
	protected final void resetPending() {
		chain.clear();
		delegate = null;
	}

	/**
	 * Removes all items and records and drops the lookup tables.
	 */
	protected void clearAll() {
		chain.clear();
		items.clear();
		resetCaches();
		version++;
	}

	/**
	 * Counts the times all items were discarded; a field over this one rebuilds its items when
	 * the count it saw last differs.
	 */
	protected int getVersion() {
		return version;
	}

	/**
	 * Appends the distinct item at position as the next record.
	 */
	protected void pushItemAt(int position) {
		chain.add(items.elementAt(position));
	}

	protected void pushItem(CellValue item) {
		chain.add(item);
	}

	/**
	 * Replaces the item of record index.
	 */
	protected void setRecord(int index, CellValue item) {
		chain.set(index, item);
	}

	protected CellValue peekItem(int position) {
		// Flushes first so the position counts buffered numbers as items.
		flushPending(true, false);
		return position < 0 ? null : this.items.elementAt(position);
	}

	protected CellValue getPendingItem(int index) {
		// The index is bounded by the context's calc count rather than chain's size; buffered
		// values are read straight from the delegate.
		if (index >= 0 && index < context.getCalcCount()) {
			if (delegate == null) {
				return chain.elementAt(index);
			} else {
				return delegate.getItem(index);
			}
		}

		return null;
	}

	public BiData getBiData() {
		return listeners;
	}

	protected int countItems() {
		// A partial write (flushAll false) that also resets caches; if the delegate is still
		// present afterwards, its size is the count.
		if (flushPending(false, true)) {
			return items.getCount();
		}
		return delegate.size();
	}

	/**
	 * Flushes, then reads a group point when there is a group, else the item at position in items.
	 */
	protected CellValue getCellAt(int position) {
		flushPending(true, false);
		if (hasGroup()) {
			return group.getPointAhead(position);
		}
		return position < 0 ? null : items.elementAt(position);
	}

	/**
	 * No flush: reads the buffer first, then a group point, else the record at position in chain.
	 */
	protected CellValue getItemAt(int position) {
		if (delegate != null) {
			return delegate.getItem(position);
		} else if (hasGroup()) {
			return group.getPointAt(position);
		} else {
			return position < 0 ? null : chain.elementAt(position);
		}
	}

	protected int getItemCount() {
		// Without a group this counts items only, not values still buffered.
		if (hasGroup()) {
			return group.getPointCount();
		} else {
			return items.getCount();
		}
	}

	/**
	 * Like getCellAt, but reads items with getItem.
	 */
	protected CellValue getIndexedItem(int position) {
		flushPending(true, false);
		if (hasGroup()) {
			return group.getPointAhead(position);
		} else {
			return position < 0 ? null : items.getItem(position);
		}
	}

	/**
	 * No flush: a group point comes before the buffer, which comes before the chain record.
	 */
	protected CellValue getChainItem(int position) {
		if (hasGroup()) {
			return group.getPointAt(position);
		}
		if (delegate != null) {
			return delegate.getItem(position);
		}
		return position < 0 ? null : chain.getItem(position);
	}

	protected int getVisibleCount() {
		// A full write that also resets caches before counting.
		flushPending(true, true);
		if (hasGroup()) {
			return group.getPointCount();
		}
		return items.getCount();
	}

	public TextBuffer getName() {
		return name;
	}

	protected void clearBuffer() {
		items.trimToSize();

		if (hasGroup()) {
			group.onReset();
		}
	}

	/**
	 * Only forgets lookups; items are kept. Sizes are remembered for the next tables, e.g. 3000
	 * number items make the next doubleItems start at 3000; integerItems has no size hint.
	 */
	protected void resetCaches() {
		blankItem = null;
		booleanItems[0] = null;
		booleanItems[1] = null;
		integerItems = null;

		if (longItems != null) {
			longCapacity = longItems.size();

			longItems = null;
		}

		if (doubleItems != null) {
			doubleCapacity = doubleItems.size();

			doubleItems = null;
		}

		if (textItems != null) {
			textCapacity = textItems.size();

			textItems = null;
		}
	}

	private void rebuildIndexes() {
		// Walks from the last item to the first into the existing tables, so when two items share
		// a key the earlier one is stored last and wins.
		for (int i = items.getCount(); --i >= 0;) {
			Object item = items.getItem(i);

			Object key = ((CellValue) item).getKey();

			if (item instanceof NumberValue) {
				if (doubleItems == null) {
					doubleItems = new Hashtable(doubleCapacity);
				}

				doubleItems.put(key, item);
			} else if (item instanceof FormulaValue) {
				if (textItems == null) {
					textItems = new FormulaValue.Cache(formatCache(), textCapacity);
				}

				textItems.put(key, item);
			} else if (item instanceof ColumnFormula) {
				if (longItems == null) {
					longItems = new Hashtable(longCapacity);
				}

				longItems.put(key, item);
			} else if (item instanceof BlankValue) {
				blankItem = (CellValue) item;
			} else if (item instanceof BoolValue) {
				BoolValue b = (BoolValue) item;

				int index = b.booleanValue() ? 0 : 1;
				booleanItems[index] = b;
			} else if (item instanceof IntValue) {
				if (integerItems == null) {
					integerItems = new Hashtable();
				}

				integerItems.put(key, item);
			}
		}
	}

	protected void compact() {
		// Unused items are nulled in place; when there are at most 32500 items each is also
		// re-appended as a used placeholder. E.g. [A unused, B] gives [null, B, A placeholder].
		// The loop stops at the count taken before appending, so re-appended items are not
		// revisited.
		if (delegate == null) {
			CellValue item;
			int count = items.getCount();
			boolean rebuild = count <= 32500;

			for (int i = 0; i < count; i++) {
				item = items.getItem(i);

				if (item.isUnusedIndexFlag()) {
					// flag the item for removal
					items.set(i, null);

					if (rebuild) {
						items.add(item);

						item.setPlaceholder(true);
						item.setUsedIndexFlag();
					}
				} else {
					// A used item stops being a placeholder.
					item.setPlaceholder(false);
				}
			}
		}
		reset();
	}

	/**
	 * Compacts items and recomputes the type flags from what remains.
	 */
	protected void reset() {
		items.compact();

		recalculate();
	}

	protected void trimUnused() {
		// Any placeholder present leaves every flag untouched.
		if (hasSpecial()) {
			return;
		}
		for (int i = items.getCount(); --i >= 0;) {
			CellValue item = items.getItem(i);

			// Disposable items are flagged unused, all others used, before the list is compacted.
			if (item.isDisposable()) {
				item.setUnusedIndexFlag();
			} else {
				item.setUsedIndexFlag();
			}
		}
		// compact the list
		reset();

		clearBuffer();
	}

	/**
	 * freeze and unfreeze forward to the group's applyValue(false) and update(false); without a
	 * group they do nothing.
	 */
	protected void freeze()
		throws NoValueException {
		if (hasGroup()) {
			group.applyValue(false);
		}
	}

	protected void unfreeze()
		throws NoValueException {
		if (hasGroup()) {
			group.update(false);
		}
	}

	protected void prepareGroup() {
		if (hasGroup()) {
			group.onPrepare();
		}
	}

	protected void flushGroup() {
		if (hasGroup()) {
			group.flush();
		}
	}

	protected void commit() {
		// Flags are recomputed before bounds are widened, lookup tables are then dropped, and the
		// group rebuilds last.
		recalculate();

		applyBounds();

		resetCaches();

		if (hasGroup()) {
			group.rebuild();
		}
	}

	/**
	 * generates a Charsink containing a unique item name by adding a sequence
	 * number to the template parameter.
	 * @param template template used for name generation
	 */
	protected TextBuffer buildUniqueName(String template) {
		TextBuffer uniqueName = new TextBuffer();
		// Each collision raises seq and restarts the scan from the first item; only text and
		// composite items are compared, through the collator with flag true. If names for 1 and 2
		// exist, 1 and 2 collide and 3 is returned.
		int seq = 1;
		while (true) {
			String seqStr = Integer.toString(seq);
			uniqueName.setText(StringUtils.format(template, seqStr));
			boolean found = false;
			for (int index = 0; index < items.getCount(); index++) {
				CellValue cell = items.getItem(index);
				if (cell instanceof FormulaValue || cell instanceof MultiValue) {
					TextBuffer txt2 = cell.getText(getContext().getNumberFormat());
					if (formatCache().compare(uniqueName.chars, uniqueName.length, txt2.chars, txt2.length, true) == 0) {
						++seq;
						found = true;

						break;
					}
				}
			}
			if (!found) {
				break; // unique name found
			}
		}

		return uniqueName;
	}

	/**
	 * Throws when any field of the context has a ValueFilter group, or when this field has a
	 * PivotOrderMapping group. onEnter then fires. A listener's IllegalStateException passes
	 * through unchanged. Any other throwable is wrapped, because only NoValueException is declared.
	 */
	protected void checkUngroupable()
		throws NoValueException {
		int count = context.getCellCount();

		// Fields are scanned from last to first; the first match throws before any listener runs.
		for (int i = count; --i >= 0;) {
			FieldValue field = context.cellAt(i);

			SeriesBase parent = field.getGroup();

			if (parent != null && ((parent instanceof ValueFilter) || (field == this && (parent instanceof PivotOrderMapping)))) {
				throw new NoValueException("MustUngroup");
			}
		}

		try {
			listeners.fire(onEnter);
		} catch (IllegalStateException e) {
			throw e;
		} catch (Throwable e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * add a calculated item to the field
	 */
	public void addCalcName(TextBuffer name, DrawObject formula, ChartFormulaParser pivotParser, FormatOptions dfs)
		throws NoValueException {
		// Checked before beginUpdate, so a refusal leaves no update open.
		checkUngroupable();

		context.beginUpdate();

		CellValue existing = null;
		try {
			// The buffer is fully written and caches reset before names are looked up.
			flushPending(true, true);

			// A null or empty name gets a numbered name from the string table template.
			if (name == null || name.length() == 0) {
				AlternateStringTable strings2 = AlternateStringTable.obtain(getLocaleInfo());

				name = buildUniqueName(strings2.stringAt(0x40000001));
			} else {
				existing = pivotParser.findCategory(getName(), name);

				// A placeholder item with that name is reused; any other existing item is a
				// duplicate.
				if (existing != null) {
					if (!existing.isPlaceholder()) {
						throw new NoValueException("DuplicateCalcName");
					}
				} else if ((existing = findEqual(name)) != null) {
					throw new NoValueException("DuplicateCalcName");
				}
			}
		} catch (NoValueException e) {
			context.endUpdate();
			throw e;
		} catch (RuntimeException e) {
			context.endUpdate();
			throw e;
		}

		// existing is null unless a placeholder item was found, which registerCalc then reuses.
		registerCalc(name, formula, pivotParser, existing, false);
	}

	/**
	 * The caller must have called context.beginUpdate, since the finally block ends it.
	 */
	void registerCalc(TextBuffer name, DrawObject formula, ChartFormulaParser pivotParser, CellValue existing, boolean noFlush)
		throws NoValueException {
		try {
			PivotItemCollection.PivotItemGroup group = new PivotItemCollection.PivotItemGroup(formula, pivotParser.clonePoints());

			Selection selection = Selection.createForRow(getContext());
			selection.setInfo(group);

			// The filter refers to this field by its legacy index, with order 1.
			FilterCriteria filters = new FilterCriteria(selection, this, true);
			filters.setOrder(1);
			filters.setRowIndex(getLegacyNewIndex());

			selection.addItem(filters);

			CellValue filterItem;
			// A new name gets a calculated cell added to items and the selection joins the chain
			// at once; a reused item joins at once only with noFlush, else it waits in the pending
			// selections.
			if (existing == null) {
				filterItem = createNamedCell(name);

				getContext().addChain(selection);
				filters.setItem(0, filterItem);
			} else {
				filters.setItem(0, existing);

				if (noFlush) {
					getContext().addChain(selection);
				} else {
					getContext().getPendingSelections().add(selection);
				}
			}

			// Flags and the context's fields are rebuilt before the update ends.
			recalculate();

			context.rebuildFields();
		} finally {
			context.endUpdate();
		}

		// Dropped after the update so lookups scan items, which now include the new cell.
		resetCaches();
	}

	/**
	 * cacheOk is true only when items exist but every lookup table is null, as after resetCaches.
	 * Items are then scanned by type: Double matches NumberValue, TextBuffer matches FormulaValue
	 * text, Long matches ColumnFormula serial, null matches the blank item, Boolean matches
	 * BoolValue, and Integer matches IntValue code. When any table exists, only the table for
	 * the key's type is used. If that table is null, the result is null without a scan.
	 */
	protected CellValue findEqual(Object key) {
		boolean cacheOk = items.getCount() > 0 && doubleItems == null && textItems == null && longItems == null &&
									  booleanItems[0] == null && booleanItems[1] == null && integerItems == null && blankItem == null;
		// without lookup tables the items are searched one by one
		int count = items.getCount(), i;
		// The scan compares with ==, so 0.0 matches -0.0 and NaN matches nothing, while the table
		// uses Double.equals.
		if (key instanceof Double) {
			if (cacheOk) {
				double value = ((Double) key).doubleValue();

				for (i = 0; i < count; ++i) {
					CellValue item = items.getItem(i);

					if (item instanceof NumberValue) {
						if (item.getNumber() == value) {
							return item;
						}
					}
				}
			} else if (doubleItems != null) {
				return (CellValue) doubleItems.get(key);
			}
		} else if (key instanceof TextBuffer) {
			if (cacheOk) {
				for (i = 0; i < count; ++i) {
					CellValue item = items.getItem(i);

					if (item instanceof FormulaValue) {
						TextBuffer t2 = item.getText(context.getNumberFormat());

						if (0 == t2.compareTo((TextBuffer) key)) {
							return item;
						}
					}
				}
			} else if (textItems != null) {
				return (CellValue) textItems.get(key);
			}
		} else if (key instanceof Long) {
			if (cacheOk) {
				long value = ((Long) key).longValue();

				for (i = 0; i < count; ++i) {
					CellValue item = items.getItem(i);

					if (item instanceof ColumnFormula) {
						long serial = ((ColumnFormula) item).getSerial();

						if (serial == value) {
							return item;
						}
					}
				}
			} else if (longItems != null) {
				return (CellValue) longItems.get(key);
			}
		} else if (key == null) {
			if (cacheOk) {
				for (i = 0; i < count; ++i) {
					Object item = items.getItem(i);
					if (item instanceof BlankValue) {
						return items.getItem(i);
					}
				}
			} else {
				// Once any table exists, a missing blank item gives null.
				return (blankItem != null) ? blankItem : null;
			}
		} else if (key instanceof Boolean) {
			if (cacheOk) {
				for (i = 0; i < count; ++i) {
					Object item = items.getItem(i);
					if (item instanceof BoolValue) {
						if (((BoolValue) item).booleanValue() == ((Boolean) key).booleanValue()) {
							return items.getItem(i);
						}
					}
				}
			} else {
				// Slot 0 for true, 1 for false, as everywhere in this class.
				int index = ((Boolean) key).booleanValue() ? 0 : 1;
				return booleanItems[index];
			}
		} else if (key instanceof Integer) {
			if (cacheOk) {
				for (i = 0; i < count; ++i) {
					Object item = items.getItem(i);

					if (item instanceof IntValue) {
						if (((IntValue) item).getCode() == ((Integer) key).intValue()) {
							return items.getItem(i);
						}
					}
				}
			} else if (integerItems != null) {
				return (CellValue) integerItems.get(key);
			}
		}

		return null;
	}

	int lookupIndex(TextBuffer txt) {
		return items.indexOf(txt, getLocaleInfo());
	}

	/**
	 * finds an existing item equal to the given one
	 */
	protected CellValue findMatching(CellValue item) {
		if (items.getCount() == 0) {
			return null;
		}

		boolean cacheOk = doubleItems == null && textItems == null && longItems == null &&
									  booleanItems[0] == null && booleanItems[1] == null && integerItems == null && blankItem == null;
		if (!cacheOk) {
			return findEqual(item.getKey());
		} else {
			int count = items.getCount();
			for (int i = 0; i < count; ++i) {
				if (items.getItem(i).compareWith(getContext().getNumberFormat(), item, false, true) == 0) {
					return items.getItem(i);
				}
			}

			return null;
		}
	}

	protected void setPending(int size) {
		// Into an empty field the size becomes the hint for the next number buffer; otherwise
		// chain is grown to hold that many records.
		if (items.getCount() <= 0 && !updating) {
			pendingSize = size;
		} else {
			this.chain.ensureCapacity(size);
		}
	}

	/**
	 * Returns true when no buffer remains. flushAll is passed on to writeItems; the delegate is
	 * dropped and bounds widened only when writeItems reports true, and state then resets caches.
	 */
	private boolean flushPending(boolean flushAll, boolean state) {
		if (delegate != null) {
			updating = true;
			if (delegate.writeItems(this, flushAll)) {
				delegate = null;

				applyBounds();
			}
			updating = false;

			if (state) {
				resetCaches();
			}
		}

		return delegate == null;
	}

	/**
	 * Resets the buffer's own state without writing it.
	 */
	protected void finishPending() {
		if (delegate != null) {
			delegate.reset();
		}
	}

	protected void clearPlaceholders() {
		// Placeholders become regular used items, then the list is compacted and flags recomputed.
		if (delegate == null) {
			for (int i = 0; i < this.items.getCount(); i++) {
				CellValue item = items.getItem(i);
				if (item != null && item.isPlaceholder()) {
					item.setPlaceholder(false);

					item.setUsedIndexFlag();
				}
			}

			reset();
		}
	}

	protected void propagateGroups() {
		rebuildIndexes();

		// Walks the getNext chain; each field reached must itself have a group, since its
		// getGroup().getNext() supplies the next step.
		SeriesBase group = this.getGroup();
		if (group != null) {
			for (FieldValue parent = group.getNext(); parent != null; parent = parent.getGroup().getNext()) {
				parent.setUsedIndexFlag();
				parent.rebuildIndexes();
			}
		}
	}

	protected boolean tryCollapse() {
		// Buffers under 250 values are written out first and items trimmed.
		if (delegate != null && this.delegate.size() < 250) {
			flushPending(true, true);
			items.trimToSize();
		}

		// Without a group, fires onExit when a buffer remains or when more than 250 items cover at
		// least 95% of the calc count with no placeholders. E.g. calc count 1000: 960 items fire
		// (960 ≥ 950), 900 do not.
		if (!hasGroup() && ((delegate != null) || (
																			 this.items.getCount() > 250 && this.items.getCount() >= 0.95 * context.getCalcCount() && !hasSpecial()))) {
			try {
				listeners.fire(onExit);
			} catch (IllegalStateException e) {
				// A listener's IllegalStateException cancels the collapse.
				return false;
			}

			return true;
		}

		return false;
	}

	protected boolean hasSpecial() {
		// A buffered field holds no placeholders.
		if (delegate != null) {
			return false;
		}
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).isPlaceholder()) {
				return true;
			}
		}
		return false;
	}

	private Workbook getWorkbookState() {
		return getContext().getWorkbook();
	}

	private FormatEnv getLocaleInfo() {
		return FormatEnv.of(getWorkbookState().getContext());
	}

	/**
	 * Only for fixed fields, which must be CalcField instances or the cast throws. The series refs
	 * feed a parser whose points, with the formula, form a shared builder registered as a named
	 * range at the next index.
	 */
	public void fillFromList(DrawObject formula, ArrayList seriesRefs)
		throws SheetException {
		if (!this.getFixed()) {
			throw new AssertionError();
		}
		CalcField field = (CalcField) this;
		ChartFormulaParser pivotParser = new ChartFormulaParser(this.getContext(), true);
		for (int i = 0; i < seriesRefs.size(); i++) {
			pivotParser.addPoint((SeriesRef) seriesRefs.get(i));
		}
		this.getWorkbookState().calcEngine();
		PivotItemCollection.SharedFormulaBuilder refContainer = new PivotItemCollection.SharedFormulaBuilder(field, formula, pivotParser.clonePoints());
		this.getContext().putNamedRange(refContainer, getContext().getNamedCount());
		field.setCalcFormula(refContainer);
	}

	/**
	 * Compiles the text with a fresh parser in the workbook's locale and stores the result the
	 * same way as fillFromList.
	 */
	public void setFormula(String formula)
		throws com.selnotia.util.XlsException {
		if (!this.getFixed()) {
			throw new AssertionError();
		}
		CalcField field = (CalcField) this;
		TextBuffer name = new TextBuffer(formula);
		FormatOptions dfs = this.getLocaleInfo().getConfig();
		ChartFormulaParser pivotParser = new ChartFormulaParser(this.getContext(), true);
		DrawObject formulaToAdd = this.getWorkbookState().calcEngine().compileTextWithRecord(name, this.getWorkbookState(), pivotParser, null, dfs);
		PivotItemCollection.SharedFormulaBuilder refContainer = new PivotItemCollection.SharedFormulaBuilder(field, formulaToAdd, pivotParser.clonePoints());
		this.getContext().putNamedRange(refContainer, getContext().getNamedCount());
		field.setCalcFormula(refContainer);
	}

	/**
	 * Evaluates the stored formula back into text with a parser holding its series refs.
	 */
	public String getFormulaText() {
		if (!this.getFixed()) {
			throw new AssertionError();
		}
		CalcField field = (CalcField) this;
		ChartFormulaParser newPivotParser = new ChartFormulaParser(this.getContext(), true);
		FormatOptions dfs = FormatOptions.create(this.getLocaleInfo().getConfig(), 0x40000001);
		newPivotParser.setPoints(field.getCalcFormula().getSeriesRefs());
		return this.getWorkbookState().calcEngine().evalRecord(field.getCalcFormula().getFormula(), this.getWorkbookState(), newPivotParser, dfs).toString();
	}

	public DrawObject getReference() {
		if (!this.getFixed()) {
			throw new AssertionError();
		}
		CalcField field = (CalcField) this;
		return field.getCalcFormula().getFormula();
	}

	public SeriesRef.SeriesRefList getSpec() {
		if (!this.getFixed()) {
			throw new AssertionError();
		}
		CalcField field = (CalcField) this;
		return field.getCalcFormula().getSeriesRefs();
	}

	/**
	 * These setters write fields declared at the end of the class: setDerived writes selectable,
	 * setNoted writes pinned, and setHiddenFlag writes grouped rather than hidden.
	 */
	public void setDerived(boolean derived) {
		selectable = derived;
	}

	public void setHiddenFlag(boolean hidden) {
		this.setGrouped(hidden);
	}

	void setNoted(boolean noted) {
		pinned = noted;
	}

	void setPrinted(boolean printed) {
		this.printed = printed;
	}

	void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	void setLinked(boolean linked) {
		this.linked = linked;
	}

	void setEmpty(boolean empty) {
		this.empty = empty;
	}

	void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	/**
	 * Dates and amounts share startValue and endValue; any of the four setters marks valueSet.
	 */
	public void setStartDate(Calendar cal) {
		this.setStartValue(SerialDateTime.fromCalendar(cal));
	}

	public void setStartValue(double serial) {
		valueSet = true;
		startValue = serial;
	}

	public void setEndDate(Calendar cal) {
		this.setEndValue(SerialDateTime.fromCalendar(cal));
	}

	public void setEndValue(double serial) {
		valueSet = true;
		endValue = serial;
	}

	public void setStartAmount(double amount) {
		valueSet = true;
		startValue = amount;
	}

	public void setEndAmount(double amount) {
		valueSet = true;
		endValue = amount;
	}

	public int getSizeCount() {
		return countItems();
	}

	public CellValue putDoubleValue(double amount) {
		// _peekLast returns the last item, which is the value's item only when the value was new;
		// an existing equal value leaves an unrelated last item.
		putDouble(amount, false);

		return this._peekLast();
	}

	private CellValue _peekLast() {
		// A strike field reads its last group point; others read the last item after flushing.
		if (!this.getStrike() && countItems() <= 0) {
			throw new AssertionError();
		}
		if (this.getStrike() && this.getVisibleCount() <= 0) {
			throw new AssertionError();
		}
		return this.getStrike()
			   ? this.getIndexedItem(this.getVisibleCount() - 1)
			   : this.peekItem(countItems() - 1);
	}

	public CellValue putStringValue(String str) {
		TextBuffer text = new TextBuffer();
		text.setText(str);

		// Lookups are dropped first, and the new calculated cell is appended even when equal text
		// already exists.
		resetCaches();

		createNamedCell(text);
		return this._peekLast();
	}

	public CellValue putStringItem(String str) {
		TextBuffer text = new TextBuffer();
		text.setText(str);
		// A strike field adds the text as a group point; others go through the text table.
		if (this.getStrike()) {
			this.putNamedRef(text, -1, false);
		} else {
			this.putTextCached(text, false);
		}
		return this._peekLast();
	}

	public CellValue putCalendarValue(Calendar date) {
		// Calendar.MONTH counts from 0, so January becomes month 1.
		putDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), false);

		return this._peekLast();
	}

	public CellValue putBooleanValue(boolean value) {
		putBoolean(value, false);

		return this._peekLast();
	}

	public CellValue putBlank() {
		this.touchBlank(false);

		return this._peekLast();
	}

	public CellValue addErrorItem(int value) {
		this.putInteger(value, false, false);

		return this._peekLast();
	}

	/**
	 * The items of record values: the field's item equal to the value, added when the field has
	 * none. Unlike the put...Value methods, a value the field already holds gives that item.
	 */
	public CellValue missingItem() {
		this.touchBlank(false);
		return this.findEqual(null);
	}

	public CellValue numberItem(double value) {
		this.putDouble(value, false);
		// With store false nothing is buffered, so doubleItems exists and findEqual uses the
		// table. missingItem reaches the blank slot the same way.
		return this.findEqual(new Double(value));
	}

	public CellValue booleanItem(boolean value) {
		this.putBoolean(value, false);
		return this.findEqual(Boolean.valueOf(value));
	}

	public CellValue errorItem(short code) {
		this.putInteger(code, false, false);
		// putInteger without replace keys by the code itself, so this lookup finds the item just
		// made.
		return this.findEqual(Integer.valueOf(code));
	}

	public CellValue stringItem(String value) {
		TextBuffer text = new TextBuffer();
		text.setText(value);
		this.putTextCached(text, false);
		return this.findEqual(text);
	}

	public CellValue dateItem(Calendar date) {
		int year = date.get(Calendar.YEAR), month = date.get(Calendar.MONTH) + 1, day = date.get(Calendar.DATE);
		int hour = date.get(Calendar.HOUR_OF_DAY), minute = date.get(Calendar.MINUTE), second = date.get(Calendar.SECOND);
		this.putDate(year, month, day, hour, minute, second, false);
		// Built with the same key as putDate, so the table lookup hits the date item.
		return this.findEqual(ColumnFormula.makeKey(year, month, day, hour, minute, second));
	}

	/**
	 * The smallest and the largest number among the number items, NaN when there is none.
	 */
	public double getMinValue() {
		return this.findBound(NumberValue.class, -1);
	}

	public double getMaxValue() {
		return this.findBound(NumberValue.class, 1);
	}

	/**
	 * The serial dates of the first and the last date item, NaN when there is none.
	 */
	public double getMinDateSerial() {
		return this.findBound(ColumnFormula.class, -1);
	}

	public double getMaxDateSerial() {
		return this.findBound(ColumnFormula.class, 1);
	}

	/**
	 * sign -1 keeps the smallest, 1 the largest; the first matching item seeds the bound. For 3,
	 * 1, 4 with sign -1 the bound goes 3, then 1, and stays 1. Double.compare ranks NaN above all
	 * values and -0.0 below 0.0.
	 */
	private double findBound(Class kind, int sign) {
		flushPending(true, false);
		double bound = Double.NaN;
		for (int i = 0; i < items.getCount(); i++) {
			CellValue item = items.getItem(i);
			if (kind.isInstance(item) && (Double.isNaN(bound) || sign * Double.compare(item.getNumber(), bound) > 0)) {
				bound = item.getNumber();
			}
		}
		return bound;
	}

	/**
	 * True for a group field made from another field of the cache, its base field.
	 */
	public boolean isRangeGroup() {
		return hasGroup() && !hasLegacyIndex();
	}

	/**
	 * The index of the field that the group is built on: the field itself for a field of the
	 * source, else its base field.
	 */
	public int getBaseIndex() {
		return hasLegacyIndex() ? getLegacyNewIndex() : getGroupIndex();
	}

	/**
	 * The group fields made from this field, in the order of the cache.
	 */
	public int getRangeCount() {
		int count = 0;
		for (int i = 0; i < context.getCellCount(); i++) {
			// Counts every other field of the context whose getParent is this one.
			if (context.cellAt(i) != this && context.cellAt(i).getParent() == this) {
				count++;
			}
		}
		return count;
	}

	public FieldValue getRangeItem(int index) {
		for (int i = 0; i < context.getCellCount(); i++) {
			// index counts down only on matches: with index 1 and matches at fields 3 and 5, field
			// 5 is returned. The exception shows the count left after the scan.
			if (context.cellAt(i) != this && context.cellAt(i).getParent() == this && index-- == 0) {
				return context.cellAt(i);
			}
		}
		throw new IndexOutOfBoundsException(String.valueOf(index));
	}

	/**
	 * Ends the shared items read from a file: the records refer to them by index, and the tag
	 * holds their count.
	 */
	public void finishItems() {
		// getSizeCount may write part of the buffer before counting.
		this.setTag(this.getSizeCount());
	}

	/**
	 * The mpMap values of the field, the list made on first use.
	 */
	public ArrayList<Integer> getMemberPropertyMaps() {
		if (mappingIndexes == null) {
			mappingIndexes = new ArrayList<Integer>();
		}
		return mappingIndexes;
	}

	/**
	 * True once the field no longer belongs to its cache.
	 */
	public boolean isInvalidated() {
		return context.indexOf(this) < 0;
	}

	public int getLegacyIndex() {
		return getLegacyNewIndex();
	}

	public boolean isDerivedFlag() {
		return this.getGrouped();
	}

	boolean isInheritedFlag() {
		return inherited;
	}

	public void setDiscrete(boolean bValue) {
		// strike is the inverse: a non-discrete field has strike set, which rebuildGroup reads as
		// a range group.
		this.setStrike(!bValue);
	}

	public void setGroupRange(int series, int parent) {
		if (hasGroup()) {
			throw new AssertionError("We're already a group!");
		}
		// A negative parent index means no parent; the group is built at depth 1.
		rebuildGroup(series, parent >= 0 ? context.cellAt(parent) : null, 1);
	}

	public boolean isTextGroup() {
		return hasGroup() && !getStrike();
	}

	public void setDiscreteItems(int[] order) {
		if (!isTextGroup()) {
			throw new AssertionError("Field is not a text group!");
		}
		if (hasLegacyIndex()) {
			throw new AssertionError("Base text group does not have discrete items!");
		}
		((PivotOrderMapping) getGroup()).setOrder(order);
	}

	/**
	 * Sets what applyBounds reads: active lets the lower bound follow the smallest item,
	 * ignoreEmpty lets the upper bound follow the largest, and setGroupInterval sets the
	 * threshold.
	 */
	public void setAutoStart(boolean includeEmpty) {
		if (!this.hasGroup()) {
			throw new AssertionError();
		}
		if (this.isTextGroup()) {
			throw new AssertionError();
		}
		((ValueFilter) this.getGroup()).setActive(includeEmpty);
	}

	public void setAutoEnd(boolean excludeBoundaries) {
		if (!this.hasGroup()) {
			throw new AssertionError();
		}
		if (this.isTextGroup()) {
			throw new AssertionError();
		}
		((ValueFilter) this.getGroup()).setIgnoreEmpty(excludeBoundaries);
	}

	public void setGroupInterval(double interval) {
		if (!this.hasGroup()) {
			throw new AssertionError();
		}
		if (this.isTextGroup()) {
			throw new AssertionError();
		}
		((ValueFilter) this.getGroup()).setThreshold(interval);
	}

	public void setGroupBy(int setting) {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		// Allowed for a source field holding dates, or for a group field whose base field holds
		// dates.
		if (!(hasLegacyIndex() && getGrouped() || getParent().getGrouped())) {
			throw new AssertionError();
		}
		((TimeAxis) this.getGroup()).setUnit(setting);
	}

	public void setDateSetting(Calendar calendar) {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && getGrouped() || getParent().getGrouped())) {
			throw new AssertionError();
		}
		// Only a source field stores the date; a group field passes the checks and keeps nothing.
		if (hasLegacyIndex()) {
			((PackedRangeCell) this.getGroup()).setTimeParts(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		}
	}

	public void setEndDateSetting(Calendar calendar) {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && getGrouped() || getParent().getGrouped())) {
			throw new AssertionError();
		}
		if (hasLegacyIndex()) {
			((PackedRangeCell) this.getGroup()).setTimePartsRaw(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		}
	}

	public void setAmountSetting(double value) {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		// Amount settings need number items (inherited) in this source field or in the base field.
		if (!(hasLegacyIndex() && isInheritedFlag() || getParent().isInheritedFlag())) {
			throw new AssertionError();
		}
		((AxisScale) this.getGroup()).setLower(value);
	}

	public void setEndAmountSetting(double value) {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && isInheritedFlag() || getParent().isInheritedFlag())) {
			throw new AssertionError();
		}
		((AxisScale) this.getGroup()).setUpper(value);
	}

	public int getValueCount() {
		if (isTextGroup()) {
			throw new AssertionError("Field is a text group!");
		}
		return ((ValueFilter) this.getGroup()).getPointCount();
	}

	int getPendingCount() {
		// Buffered values count when a buffer exists, else chain records.
		return (delegate != null) ? delegate.size() : chain.getCount();
	}

	/**
	 * These read the fields under other names: isListening reads sorted, isSelectedFlag pinned,
	 * isFormulaFlag printed and isNotedFlag selectable.
	 */
	boolean isListening() {
		return sorted;
	}

	boolean isSelectedFlag() {
		return pinned;
	}

	boolean isFormulaFlag() {
		return printed;
	}

	boolean isEmptyFlag() {
		return empty;
	}

	boolean isNotedFlag() {
		return selectable;
	}

	boolean isLinkedFlag() {
		return linked;
	}

	public double getStartValue() {
		// Allowed only when the field holds numbers (inherited) or dates (grouped); the amount
		// getters below check nothing.
		if (!this.isInheritedFlag() && !this.isDerivedFlag()) {
			throw new AssertionError();
		}
		return startValue;
	}

	public double getEndValue() {
		if (!this.isInheritedFlag() && !this.isDerivedFlag()) {
			throw new AssertionError();
		}
		return endValue;
	}

	public boolean hasValue() {
		return valueSet;
	}

	public double getStartAmount() {
		return startValue;
	}

	public double getEndAmount() {
		return endValue;
	}

	public boolean needsRefresh() {
		// True for hidden, grouped or locked fields, when the context has any calculated item, or
		// at 80 items or fewer; e.g. 81 items with none of the rest gives false. countItems may
		// write part of the buffer.
		return this.getHidden() || this.hasGroup() || this.context.getCalculatedItemCount() > 0 || this.countItems() <= 80 || this.isLocked();
	}

	public boolean hasParent() {
		// Needs a group, else getGroup() is null here.
		return this.getGroup().getNext() != null;
	}

	public int getParentIndex() {
		if (!this.hasGroup()) {
			throw new AssertionError();
		}
		if (!this.hasParent()) {
			throw new AssertionError();
		}

		return getGroup().getNext().getLegacyNewIndex();
	}

	/**
	 * The group field one level up, whose index getParentIndex gives, or null.
	 */
	public FieldValue getParentField() {
		return hasGroup() ? getGroup().getNext() : null;
	}

	public int getGroupIndex() {
		if (!this.hasGroup()) {
			throw new AssertionError();
		}
		// Only a group field at or beyond the column limit has a base field to report.
		if (this.hasLegacyIndex()) {
			throw new AssertionError();
		}

		return this.getParent().getLegacyNewIndex();
	}

	public int getDiscreteCount() {
		if (!this.isTextGroup()) {
			throw new AssertionError("Field is not a text group!");
		}
		if (this.hasLegacyIndex()) {
			throw new AssertionError("Base text group does not have discrete items!");
		}
		PivotOrderMapping group = (PivotOrderMapping) this.getGroup();
		// The order must hold one entry per item of the base field.
		if (group.getOrder().length != this.getParent().countItems()) {
			throw new AssertionError();
		}
		return group.getOrder().length;
	}

	public int getDiscreteValue(int index) {
		if (!this.isTextGroup()) {
			throw new AssertionError("Field is not a text group!");
		}
		if (this.hasLegacyIndex()) {
			throw new AssertionError("Base text group does not have discrete items!");
		}
		if (index < 0 || index >= this.getDiscreteCount()) {
			throw new AssertionError();
		}
		return ((PivotOrderMapping) this.getGroup()).getOrder()[index];
	}

	public boolean isAutoStart() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		return ((ValueFilter) this.getGroup()).isActive();
	}

	public boolean isAutoEnd() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		return ((ValueFilter) this.getGroup()).isIgnoreEmpty();
	}

	public boolean isDateMode() {
		return hasGroup() && (this.getGroup() instanceof TimeAxis);
	}

	public int getGroupBy() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && getGrouped() || getParent().getGrouped())) {
			throw new AssertionError();
		}
		return ((TimeAxis) this.getGroup()).getUnit();
	}

	public Calendar getStartDate() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && getGrouped() || getParent().getGrouped())) {
			throw new AssertionError();
		}
		// A source field reads its own PackedRangeCell; a group field reads its base field's.
		return ColumnFormula.toCalendar(((PackedRangeCell) (this.hasLegacyIndex() ?
																								   this.getGroup()
																								   : this.getParent().getGroup())).getStartBits());
	}

	public Calendar getEndDate() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && getGrouped() || getParent().getGrouped())) {
			throw new AssertionError();
		}
		return ColumnFormula.toCalendar(((PackedRangeCell) (this.hasLegacyIndex() ?
																								   this.getGroup()
																								   : this.getParent().getGroup())).getEndBits());
	}

	public double getGroupInterval() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		return ((ValueFilter) this.getGroup()).getThreshold();
	}

	public double getAmountSetting() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && isInheritedFlag() || getParent().isInheritedFlag())) {
			throw new AssertionError();
		}
		return ((AxisScale) this.getGroup()).getLower();
	}

	public double getEndAmountSetting() {
		if (!hasGroup()) {
			throw new AssertionError();
		}
		if (isTextGroup()) {
			throw new AssertionError();
		}
		if (!(hasLegacyIndex() && isInheritedFlag() || getParent().isInheritedFlag())) {
			throw new AssertionError();
		}
		return ((AxisScale) this.getGroup()).getUpper();
	}

	public CellValue getItemByIndex(int i) {
		if (isTextGroup()) {
			throw new AssertionError("Field is a text group!");
		}
		return ((ValueFilter) this.getGroup()).getPointAhead(i);
	}

	/**
	 * finishItems stores the item count here.
	 */
	public void setTag(int i) {
		tag = i;
	}

	public int getTag() {
		return tag;
	}

	private boolean selected = false;
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getSelected() {
		return selected;
	}

	/**
	 * Set by setNoted and read by isSelectedFlag; selectable below is written by setDerived and
	 * read by isNotedFlag.
	 */
	private boolean pinned;
	private boolean selectable;
	private boolean sorted;
	private boolean printed;
	private boolean inherited;
	private boolean linked;
	private boolean empty;
	/**
	 * Shared by date serials and amounts; valueSet turns true after any of the four start or end
	 * setters.
	 */
	private double startValue = 0;
	private double endValue = 0;
	private boolean valueSet = false;
	private int tag;

}
