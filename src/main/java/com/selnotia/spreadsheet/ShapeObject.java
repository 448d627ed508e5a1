/*
 * Wraps a drawing Shape for a sheet. setShape derives a numeric objectType from the shape's type
 * and subtype, and an inner adapter exposes the shape as a Selection and as a spatial index entry.
 * The adapter reads and changes position through the shape's ControlAnchor, fetched again on each
 * getAnchorData call, and calls shape.refresh after every change. Objects of type 25, a
 * ThreadedCommentThread, answer position queries from their single row and column instead. A row
 * or column change is handled in two steps: applyFlags captures the anchor's scaled position with
 * computeAnchor before the change, and setFlags maps it back onto cells with applyAnchor
 * afterwards.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.style.DoubleRect;
import com.selnotia.format.SpatialIndex;
import com.selnotia.util.Const;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableObject;
import com.selnotia.util.SharedConst;

/**
 * Holds a drawing shape together with its object type and
 * the selection adapter exposed for it.
 */
public class ShapeObject extends MutableBase {
	/**
	 * A single adapter per object; getAdapter returns this same instance each time.
	 */
	private ShapeObjectAdapter adapter = new ShapeObjectAdapter();
	/**
	 * Holds the last anchor that getAnchorData read from the shape.
	 */
	ControlAnchor anchorData;
	/**
	 * Set by setShape; 30 when the shape's type and subtype match no listed case.
	 */
	short objectType;
	int sheetIndex;
	boolean visible;
	boolean hidden;
	boolean movable;
	boolean resizable;
	Shape shape;
	/**
	 * Set when the shape is a Format (type 2) or copied from another object; otherwise null, and
	 * child lookups then give null or 0.
	 */
	Format drawing;
	int linkIndex;
	/**
	 * Set together with owner by setData; markUsedStyles marks owner only while data is non-null.
	 */
	byte[] data;
	DrawObject owner;

	/**
	 * Exposes the owning ShapeObject as a Selection and a spatial index entry. For objectType 25
	 * the position is the single cell of the ThreadedCommentThread; for other types it comes from the
	 * ControlAnchor.
	 */
	private class ShapeObjectAdapter extends MutableObject implements Selection
	{
		/**
		 * The next selection in a singly linked chain: attach sets it, duplicate returns it, and
		 * release walks and clears it.
		 */
		private Selection next;

		ShapeObject getOuter(){ 
			return ShapeObject.this; 
		}
		
		@Override
		public Mutable newInstance(CopyInfo copyinfo) {
			// Creates a new shape and returns that shape's owner's adapter, so copying an adapter
			// yields the adapter of a new ShapeObject.
			return (Mutable) ((Shape)shape.newInstance(copyinfo)).owner.getAdapter();
		}
		
		@Override
		public void copy(Const obj, CopyInfo copyinfo){ 
			ShapeObject oobj = ((ShapeObjectAdapter)obj).getOuter();
			// Copies shape content into this object's existing shape and clones the drawing;
			// objectType and the flags are not touched here.
			shape.copy(oobj.shape, copyinfo);
			drawing = oobj.drawing != null ? (Format)oobj.drawing.cloneWith(copyinfo) : null;
		}

		@Override
		public FlagValue getMode()
		{
			return DEFAULT_KIND;
		}

		@Override
		public Selection withBounds(CopyInfo copyinfo)
		{
			// A shape is not copied with the index: its copy is indexed when the copied drawing
			// registers it with its sheet.
			return null;
		}

		@Override
		public Selection withBoundsAt(CopyInfo copyinfo, int rows, int columns)
		{
			// Clones the adapter, then shifts the clone by the given rows and columns. Example:
			// rows 2, columns 0 moves the clone's anchor down two rows.
			Selection copy = (Selection)clone(copyinfo);
			copy.setOrigin(rows, columns);
			return copy;
		}

		@Override
		public Format getFormat()
		{
			return drawing != null ? drawing : null;
		}

		@Override
		public Selection withTarget(ShapeKind kind, boolean layout)
		{
			return null;
		}

		@Override
		public void setOrigin(int rows, int columns)
		{
			// After any anchor change the shape is refreshed so it picks up the new bounds. For
			// type 25 the cell is shifted as well, its column narrowed to short.
			getAnchorData().move(rows, columns);
			shape.refresh();
			if(objectType==25) {
				ThreadedCommentThread cellShape = (ThreadedCommentThread)shape;
				cellShape.setRow(cellShape.getRow()+rows);
				cellShape.setColumn((short)(cellShape.getColumn()+columns));
			}
		}
		@Override
		public void setExtent(int rows, int columns)
		{
			// Shifts only the last row and column, so the shape grows or shrinks while its start
			// stays fixed.
			getAnchorData().extend(rows, columns);
			shape.refresh();
		}
		@Override
		public void setRow(int row)
		{
			// setRow and setCol move the start to the beginning of the given row or column, with
			// offset 0.
			getAnchorData().setStartRow(row);
			shape.refresh();
		}
		@Override
		public void setCol(int column)
		{
			getAnchorData().setStartColumn(column);
			shape.refresh();
		}
		@Override
		public void setTop(int row)
		{
			// setTop and setLeft set the end, not the start: the anchor's last row becomes row + 1
			// with offset 0. Example: setTop(4) gives last row 5, so row 4 is covered fully.
			getAnchorData().setEndRow(row);
			shape.refresh();
		}
		@Override
		public void setLeft(int column)
		{
			getAnchorData().setEndColumn(column);
			shape.refresh();
		}
		@Override
		public void setBounds(int left, int top, int right, int bottom)
		{
			// Setting bounds directly and refresh both throw; callers have to use the row and
			// column setters above.
			throw new UnsupportedOperationException();			
		}
		@Override
		public void refresh()
		{
			throw new UnsupportedOperationException();			
		}

		@Override
		public boolean intersects(int minRow, int minColumn, int maxRow, int maxColumn)
		{
			// A type 25 object is a single point, so it meets the range only when that cell lies
			// inside it.
			if(objectType==25) {
				ThreadedCommentThread cellShape = (ThreadedCommentThread)shape;
				int row = cellShape.getRow();
				short column = cellShape.getColumn();
				return minRow <= row && maxRow >= row && minColumn <= column && maxColumn >= column;
			}
			// The anchor counts its last row or column only when the matching end offset is
			// non-zero. Example: last row 5 with offset 0 covers rows up to 4, so a range starting
			// at row 5 does not meet it.
			return getAnchorData().intersects(minRow, minColumn, maxRow, maxColumn);
		}

		@Override
		public boolean contains(int minRow, int minColumn, int maxRow, int maxColumn)
		{
			if(objectType==25) {
				ThreadedCommentThread cellShape = (ThreadedCommentThread)shape;
				int row = cellShape.getRow();
				short column = cellShape.getColumn();
				return row >= minRow && column >= minColumn && row <= maxRow && column <= maxColumn;
			}
			return getAnchorData().contains(minRow, minColumn, maxRow, maxColumn);
		}

		@Override
		public int getTop()
		{
			if(objectType==25)
				return ((ThreadedCommentThread)shape).getRow();
			return getAnchorData().getFirstRow();
		}

		@Override
		public int getLeft()
		{
			if(objectType==25)
				return ((ThreadedCommentThread)shape).getColumn();
			return getAnchorData().getFirstColumn();
		}

		@Override
		public int getBottom()
		{
			if(objectType==25)
				return ((ThreadedCommentThread)shape).getRow();
			// Returns the anchor's raw last row, without the offset-0 adjustment that intersects
			// and contains apply.
			return getAnchorData().getLastRow();
		}

		@Override
		public int getRight()
		{
			if(objectType==25)
				return ((ThreadedCommentThread)shape).getColumn();
			return getAnchorData().getLastColumn();
		}

		@Override
		public Bounds getRange()
		{
			// The anchor's cells even for type 25, whose cell position is held separately.
			ControlAnchor anchor = getAnchorData();
			// Builds a new Bounds from the anchor's first and last rows and columns.
			return new Bounds(anchor.getFirstRow(), anchor.getFirstColumn(), anchor.getLastRow(), anchor.getLastColumn());
		}
		
		@Override
		public boolean applyFlags(boolean rows, boolean columns, int row, int column) 
		{
			ControlAnchor anchor = getAnchorData();
			// A change at row or column affects the anchor if the anchor ends at or after it, or,
			// when locked, if the anchor starts at or after the line just before it. Example: an
			// insertion at row 10 affects an anchor whose last row is 12. When affected, the shape
			// begins an edit, and computeAnchor captures the scaled position; computeAnchor does
			// nothing unless sizeWithCells is set.
			if(	rows && anchor.getLastRow()>=row 
				|| columns && anchor.getLastColumn()>=column
				|| rows && anchor.isPlacementLocked() && anchor.getFirstRow()>=row-1
				|| columns && anchor.isTopLocked() && anchor.getFirstColumn()>=column-1
			  ) 
			{
				shape.beginEdit();
				anchor.computeAnchor(SheetImpl.fromRef(shape.sheet));
				return true;
			}
			
			return false;
		}

		@Override
		public void setFlags(boolean rows, boolean columns, int row, int column)
		{
			ControlAnchor anchor = getAnchorData();
			// Uses only the end test, without the lock flags. applyAnchor relies on the left, top,
			// width and height that applyFlags captured, so applyFlags must run first.
			if(rows && anchor.getLastRow()>=row || columns && anchor.getLastColumn()>=column)
			{
				anchor.applyAnchor(SheetImpl.fromRef(shape.sheet));
				shape.refresh();
			}
		}

		@Override
		public boolean isLocked()
		{
			if(objectType==25)
				return true;
			ControlAnchor anchor = getAnchorData();
			// Type 25 always reports locked; other shapes are locked when their anchor does not
			// move with cells.
			return !anchor.moveWithCells;
		}

		@Override
		public boolean setEnabled(boolean isenabled)
		{
			// The argument is not read; the result is true exactly when the anchor does not size
			// with cells.
			return !getAnchorData().sizeWithCells;
		}

		@Override
		public boolean setSelected(boolean flag) 
		{
			return false;
		}

		@Override
		public boolean setMovable(boolean movable)
		{
			return false;
		}

		@Override
		public boolean setResizable(boolean sizable)
		{
			return false;
		}

		@Override
		public boolean setVisibleIfChanged(boolean printable)
		{
			// A shape without a fixed size sizes with its cells; type 25 keeps its note box.
			return objectType!=25 && !getAnchorData().fixedSize;
		}

		@Override
		public boolean setStyle(short type) {
			ControlAnchor anchor = getAnchorData();
			// True only for type 7 when the object is not hidden and its anchor does not move with
			// cells.
			return  type==7 && !hidden && !anchor.moveWithCells;
		}

		@Override
		public boolean isDirty()
		{
			ControlAnchor anchor = getAnchorData();
			// True when the anchor either stays put as cells move or resizes with them.
			return !anchor.moveWithCells || anchor.sizeWithCells;
		}

		@Override
		public boolean setKind(short type)
		{
			// The type argument is not read; only objectType 25 answers true.
			if(objectType==25)
				return true;
			return false;
		}

		@Override
		public boolean isPrintable()
		{
			return false;
		}

		@Override
		public boolean accepts(ShapeKind type){
			return false;
		}

		@Override
		public boolean isVisible()
		{
			// A shape moves with its cells unless its anchor keeps a fixed position. Type 25 always
			// moves with its cell.
			if(objectType==25)
				return true;
			return !getAnchorData().fixedPosition;
		}
		
		@Override
		public void onPress(Selection.Target typeflags){
		}
		@Override
		public void onDrag(Selection.Target typeregion)
		{
		}
		@Override
		public void onRelease(Selection.Target typeflags){
		}
		@Override
		public void onEnter(Selection.Target typeflags)
		{
		}
		@Override
		public void onLeave(Selection.Target typeflags)
		{
		}		
		@Override
		public void onWheel(Selection.Target typeflags)
		{
		}
		@Override
		public void onKey(Selection.Target typeregion)
		{
		}
		@Override
		public com.selnotia.drawing.ThreadedCommentThread getComment()
		{
			return shape instanceof com.selnotia.drawing.ThreadedCommentThread ? (com.selnotia.drawing.ThreadedCommentThread) shape : null;
		}
		@Override
		public void onShift(Selection.Target target)
		{
		}
		@Override
		public void onMove(Selection.Target target)
		{
		}
		@Override
		public void onInsert(Selection.Target target)
		{
		}
		@Override
		public void onDelete(Selection.Target target)
		{
		}
		@Override
		public void onLink(Selection.Target target)
		{
		}

		@Override
		public final void release()
		{
			Selection following;
			// The next link is read before attach(null) clears it, because duplicate returns that
			// same link and would give null afterwards.
			for(Selection item = this.next; item != null; item = following) {
				following = item.duplicate();
				item.attach((Selection)null);
			}
			this.next = null;
		}

		@Override
		public void attach(Selection next)
		{
			this.next = next;
		}

		@Override
		public Selection duplicate()
		{
			return next;
		}

		@Override
		public void attachSheet(SheetImpl ref, boolean attach){
			// With attach false, the shape is attached to its own sheet; with attach true, this
			// adapter is added to the given sheet's cell index.
			if(!attach) shape.sheet.attach(shape); 
			else ref.cellIndex.add(this);
		}
		@Override
		public void detachSheet(SheetImpl ref, boolean full){
			// Mirrors attachSheet: with full false the shape is detached from its own sheet,
			// otherwise this adapter is removed from the given sheet's cell index.
			if(!full) 
				shape.sheet.detach(shape);
			else ref.cellIndex.remove(this);
		}
		
		@Override
		public void addedTo(com.selnotia.style.GridIndex sel)
		{
		}

		@Override
		public void removedFrom(com.selnotia.style.GridIndex sel)
		{
		}

		public SpatialIndex.Span getSpan()
		{
			return null;
		}
		@Override
		public com.selnotia.style.GridIndex.Entry.Type getEntryType()
		{
			return getMode();
		}
		public long getStart(SpatialIndex.Entry typeregion)
		{
			// These forwards read the left, top, width and height that computeAnchor last
			// captured, so their values date from the last capture.
			return getAnchorData().getStart(typeregion);
		}
		public long getEnd(SpatialIndex.Entry typeregion)
		{
			return getAnchorData().getEnd(typeregion);
		}
		public long getExtent()
		{
			return getAnchorData().getExtent();
		}
		public void applyFormat(DoubleRect rect)
		{
			getAnchorData().applyFormat(rect);
		}
		public long getSize(DoubleRect rect)
		{
			return getAnchorData().getSize(rect);
		}
		public void writeTo(DoubleRect rect)
		{
			getAnchorData().writeTo(rect);
		}
		public boolean isSet(DoubleRect rect)
		{
			return getAnchorData().isSet(rect);
		}
		public boolean hasValue(DoubleRect rect)
		{
			return getAnchorData().hasValue(rect);
		}
	}

	ShapeObject()
	{
		// A new object has no sheet index (-1) and starts visible, movable, resizable and not
		// hidden.
		sheetIndex = -1;
		resizable = true;
		movable = true;
		visible = true;
		hidden = false;
	}
	ShapeObject(Shape shape){
		this();
		setShape(shape);
	}
	protected ShapeObject(ShapeObject record, CopyInfo copyinfo)
	{
		super(record, copyinfo);
		// Shape and drawing are cloned here rather than shared with the source.
		shape 	= (Shape)record.shape.cloneWith(copyinfo);
		drawing = record.drawing != null ? (Format)record.drawing.cloneWith(copyinfo) : null;
	}
	
	@Override
	protected Mutable createCopy(CopyInfo copyinfo)
	{
		return new ShapeObject(this, copyinfo);
	}

	Selection getAdapter(){ return adapter;}
	
	@Override
	protected void copyFrom(Const obj, CopyInfo copyinfo){
		ShapeObject o = (ShapeObject)obj;
		objectType		= o.objectType;
	    sheetIndex		= o.sheetIndex;
		visible 		= o.visible;
		hidden 			= o.hidden;
	    movable 		= o.movable;
		resizable 		= o.resizable;
		// Only the flags, type and index are copied, and shape and drawing are deep copied;
		// linkIndex, data, owner and the cached anchor are left as they were.
		shape 	= (Shape)DeepCopy.copy((SharedConst)o.shape, copyinfo);
		drawing = (Format)DeepCopy.copy((SharedConst)o.drawing, copyinfo);
	}

    final SheetImpl getBookContext(){
    	// The sheet is resolved from the shape's sheet reference each time.
    	return SheetImpl.fromRef(shape.sheet);
    }

	public int 	getIndex(){
		return sheetIndex;
	}
	public void setIndex(int sheetIndex){
		this.sheetIndex=sheetIndex;
	}
	public DrawObject getChildAt(int index){
		return this.drawing !=null? this.drawing.getDrawObject(index):null;
	}
	public DrawObjectMapper getLinkAt(int index){
		return this.drawing !=null? this.drawing.getMapper(index):null;
	}
	public int getChildCount(){
		return drawing!=null ? drawing.getDrawObjectCount() : 0;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public boolean isLocked() {
		// The locked flag is the shape's boolean property 959; setLocked writes the same id.
		return shape.getBoolProperty((short)959);
	}
	public void setLocked(boolean islocked) {
		shape.setBoolProperty((short)959, islocked); 
	}
	
	/**
	 * Derives objectType from the shape type and subtype, defaulting to 30 for unlisted values.
	 * Type 1 with subtype 4, and a cell comment (type 4), give 25, the single-cell form the
	 * adapter handles separately. Type 2 takes its objectType and drawing only when the shape is a
	 * Format.
	 */
	public void setShape(Shape shape) {
		this.shape=shape;
		// Reset before each mapping, so an unmatched type or subtype leaves 30.
		objectType = 30;
		switch(shape.type)
		{
			case 1: 
			{
				switch(shape.subtype)
				{
				case 0: objectType = 2;break;
				case 1: objectType = 3;break;
				case 2: objectType = 1;break;
				case 3: objectType = 6;break;
				case 4: objectType = 25;break;
				case 9: objectType = 9;break;
				case 19:objectType = 4;break;
				}
			}break;
			case 2: {
				if(shape instanceof Format)
				{
					drawing = (Format)shape;
					objectType = drawing.objectType; 
				}
			}
			break;
			case 3: objectType = 8;break;
			// A type 4 shape that is not a ThreadedCommentThread gets objectType 0.
			case 4: objectType = (short)(shape instanceof ThreadedCommentThread ? 25 : 0);break;
		}			
	}
	ControlAnchor getAnchorData()
	{
		ShapeAnchor anchor = shape.getAnchor();
		// The anchor is read from the shape on every call, so a replaced anchor is picked up; the
		// cast throws if it is not a ControlAnchor.
		if(anchorData!=anchor)
			anchorData = (ControlAnchor)anchor;
		return anchorData;
	}
	void updateLayout()
	{
		if(drawing!=null)
			drawing.refresh();
	}
	void refreshShape()
	{
		shape.invalidate();
	}
	
	void markUsedStyles(short cf)
	{
		// A group passes the marking down to each child shape's owner; a shape that is not a group
		// instead marks each draw object of its drawing.
		if(shape.isGroup()){
			ShapeGroup group = (ShapeGroup)shape;
	    	for(int i = 0; i < group.size(); i++){
	    		group.getChildAt(i).owner.markUsedStyles(cf);
	    	}
		}
	    else if(getChildCount()>0)
	    {
	    	int size=getChildCount();
	    	// Counts down from the last child. Example: size 3 marks children 2, 1 and 0.
	    	while(size-->0)
	    	getChildAt(size).setUsed();
	    }
	    if(data!=null)
	    {
	    	Book book = (Book)getBookContext().getBook();
			owner.setUsed();
	    }
		// The shape's own record, when it has one, is marked last in every case.
		DrawObject obj = shape.getRecord();
		if(obj!=null) obj.setUsed();
	}
	
	/**
     * Stores raw data together with the draw object that owns it.
     */
    void setData(byte[] data, DrawObject ole)
    {
		this.data=data;
		owner=ole;
    }
    /**
     * Returns the raw data.
     */
    byte[] getData()
    {
    	return data;
    }
    
    DrawObject getOwner()
    {
    	return owner;
    }
}
