/*
 * Abstract base for a chart component that keeps its cells as a list of levels and carries five
 * display flags: enabled, fixed, hidden, scale and visible. Cells are read by level and index
 * through getChild, getCell and cellAt. They are grown or rebuilt by appendValue, ensureSize and
 * resize. Sheet, format, view and dirty-state lookups all go through the owning Chart, so owner
 * must be set, by the first constructor or by copy, before those methods run. The flag setters
 * compare before assigning and report a real change to the owner through markRefresh or markDirty,
 * while resetDefaults and copyFlags assign all five flags directly.
 */
package com.selnotia.chart;

import com.selnotia.util.BadRefException;
import com.selnotia.util.CellFormat;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.DoubleArray;
import com.selnotia.util.FormatContext;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortableBase;
import com.selnotia.util.TypedList;

/**
 * children holds one TypedList of CellValue per level. The axis getters and setters below throw by
 * default; subclasses that support a setting override them.
 */
public abstract class CellBase extends SortableBase {
   /**
    * Created empty for every instance, including copy-constructed ones, so childCount,
    * getLevelCount and getCellCount return 0 until levels are added, for example by resize.
    */
   private TypedList children = new TypedList( TypedList.class );
   /**
    * Nearly every delegating method below dereferences owner, so while it is null they throw
    * NullPointerException.
    */
   Chart owner;

   public boolean visible;

   public double scale;
   public boolean enabled;
   public boolean fixed;
   public boolean hidden;

   CellBase(Chart owner) {
      this.owner = owner;
   }

   /**
    * Assigns no field of this class itself; owner stays null until copy sets it.
    */
   protected CellBase(CellBase basechart, Pooled copyinfo) {
      super(basechart, copyinfo);
   }

   @Override
   public Mutable newInstance(Pooled copyinfo) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void copy(Const const1, Pooled copyinfo)
   {
      // const1 must be a CellBase, or the cast throws. The same five flags are copied by
      // copyFlags; owner goes through copyShared, not a plain field copy.
      CellBase basechart1 = (CellBase)const1;
      this.enabled = basechart1.enabled;
      this.fixed = basechart1.fixed;
      this.hidden = basechart1.hidden;
      this.scale = basechart1.scale;
      this.visible = basechart1.visible;
      super.copy(const1, copyinfo);
      // The source's owner is cast to SharedConst and resolved through ObjectCopier.copyShared
      // with the same copyinfo; the result is cast back to Chart.
      this.owner = (Chart)ObjectCopier.copyShared((SharedConst)basechart1.owner, copyinfo);
   }

   abstract public boolean isNumeric();
   abstract public boolean isReversed();
   abstract public int getPosition();

   abstract public int toPosition(int j);
   abstract public int getTickCount();
   abstract public int getTickStep(boolean minTick);
   abstract public int getTickStepAt(int position, boolean minTick);
   abstract public short getAxisType();

   abstract public boolean isDateAxis();

   abstract void invalidate();
   
   abstract public void refresh();
   
   abstract public void recalculate();

   abstract public FormatRunBuffer formatLabel(int x, int y, FormatRunBuffer formatRuns);
   
   public boolean isActive()
   {
     // Activity is not stored here; it is read from the owning chart on each call.
     return this.owner.isActive();
   }

   public short getChartType() {
      return this.owner.getChartType();
   }

   public int getOffset() {
      return 0;
   }

   public double getScale() {
      return this.scale;
   }

   public TypedList getChildren() {
      return this.children;
   }

   public TypedList getChild(int i) {
      return (TypedList) this.children.get(i);
   }

   public int getLevelCount() {
      int z = childCount();

      // Several levels count as one unless the sheet has multi-level labels. No children gives 0.
      if ( (z > 1) && !getSheet().hasMultiLevelLabels() ) {
         z = 1;
      }

      return z;
   }

   public TypedList getFirstChild() {
      return getChild(0);
   }

   public CellValue getCell(int x, int y) {
      TypedList cr = getChild(x);
      // Returns null only when the level entry itself is null.
      return ((cr != null ? (CellValue) cr.get(y) : null));
   }

   public int getCellCount() {
      // Counts only the cells of the first level; other levels may hold a different number.
      return firstChildSize();
   }

   public boolean isVisible() {
      return this.visible;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public boolean isMultiLevel() {
      // With three levels on a sheet without multi-level labels, getLevelCount returns 1, so this
      // is false.
      return getLevelCount() > 1;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public void setEnabled(boolean enabled) {
      // Refresh is marked only on an actual change, so repeated sets cost nothing.
      if (this.enabled != enabled) {
         this.enabled = enabled;
         // enabled and hidden report changes through markRefresh(true), while setScale uses
         // markDirty(false).
         markRefresh(true);
      }
   }

   public void setScale(double scale, boolean visible) throws BadRefException {
      // Validation runs before any assignment, so a rejected scale leaves state untouched. The
      // base accepts every value.
      if (!isValidScale(scale)) {
         throwBadArgument();
      }
      // Changing either value triggers the update, so setScale(2.0, false) on a component at scale
      // 2.0 and visible true still assigns both and marks dirty. Because NaN != NaN in Java,
      // passing NaN marks dirty on every call.
      if (this.scale != scale || this.visible != visible) {
         this.scale = scale;
         this.visible = visible;
         markDirty(false);
      }
   }

   public void setHidden(boolean hidden) {
      if (this.hidden != hidden) {
         this.hidden = hidden;
         // The view is invalidated before the refresh is marked.
         getView().invalidate();
         markRefresh(true);
      }
   }

   public short getMajorTickMark() throws BadRefException {
      // These accessors reject types without the setting by throwing. The helpers return a value
      // so they can sit in a return statement.
      return throwInvalidObjectTypeInt();
   }

   public int getMajorTickColor() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public double getGapWidth() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public int getMinorTickColor() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public short getMinorTickMark() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public double getMinimum() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public double getMaximum() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public double getCrossesAt() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public int getLabelSkip() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public short getLabelPosition() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public int getMarkSkip() throws BadRefException {
      return throwInvalidObjectTypeInt();
   }

   public boolean isAutoMinimum() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   public boolean isAutoMaximum() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   public boolean isAutoCrosses() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   public boolean isLogScale() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   public boolean isCrossesAtMaximum() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   public boolean isBetweenCategories() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   public boolean isAutoMajorUnit() throws BadRefException {
      return throwInvalidObjectTypeBool();
   }

   /**
    * The argument is ignored; the call exists only to throw for types that do not override it.
    */
   public void setAutoMinimum(boolean gap) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setAutoMaximum(boolean overlap) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setAutoCrosses(boolean verticalMarkers) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setLogScale(boolean twoCategory) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setMajorTickMark(short majorTickMark, int majorTickMarkColor) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setMinorTickMark(short majorTickMark, int minorTickMarkStyle) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setLabelPosition(short lineColorArea, int lineColorShade) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setCrossesAtMaximum(boolean categoryData) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setBetweenCategories(boolean between) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setLabelSkip(int intValue) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setMarkSkip(int bubbleSize, boolean showNegative) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setAutoMajorUnit(boolean bubbleSize3d) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setMinimum(double slope) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setRange(double intercept, double start) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setCrossesAt(double positiveSlope) throws BadRefException {
      throwInvalidObjectType();
   }

   public void setMajorTickColor(int display) throws BadRefException {
      throwInvalidObjectType();
   }
   
   public double getUnit() {
      return 0;
   }

   /**
    * The base has no value array and returns null, so code holding any CellBase has to allow for a
    * null result.
    */
   public DoubleArray getValues() {
      return null;
   }

   public int getBase() {
      return 0;
   }

   public double toFraction(double pos, boolean branch) {
      return 0;
   }

   @Override
   public String toString() {
      return super.toString();
   }

   void appendValue(TypedList category, double aveSpace) {
      // Grows the list by one and writes into the new last cell. ensureSize guarantees that slot
      // is non-null.
      int size = category.size();
      // For a list of 4 cells, ensureSize grows it to 5 and the value is written into the cell at
      // index 4.
      ensureSize(category, (size + 1));
      ((CellValue) category.get(size)).setValue(aveSpace);
   }

   // Resizes the list to count entries, filling empty new slots with blank cells.
   void ensureSize(TypedList list, int count) {
      // The loop starts at the old size: growing from 3 to 5 checks indices 3 and 4. When
      // shrinking, i already exceeds count and nothing is filled.
      int i = list.size();
      int j;
      if (i != count) {
         list.setSize(j = count, false);
         // Stepping back one lets the pre-increment in the loop condition start at the old size
         // itself.
         i = i - 1;
         while (++i < j) {
            // Only null slots are replaced, so cells already present after setSize keep their
            // contents.
            if (list.get(i) == null) {
               list.set(i, new CellValue());
            }
         }
      }
   }
  
   FormatRunBuffer formatCell(int x, int y, FormatRunBuffer formatRuns) {
      // Uses cellAt, so a null level throws. The null argument means the sheet formats the cell
      // without an explicit format.
      return getSheet().format(cellAt(x, y), null, formatRuns);
   }
   
   boolean isValidScale(double value) {
      return true;
   }
   
   double positionOf(int y) {
      // Positions are one-based: index 0 maps to 1.0 and index 4 to 5.0.
      return y + 1;
   }

   int mapIndex(int y) {
      // The base maps each index to itself.
      return y;
   }

    int childCount() {
       return this.children.size();
    }

    int getSeriesCount() {
       return owner.getSeriesCount();
    }

    
    CellValue getDisplayCell(int row, int cell) {
        return getCell(row, cell);
    }

    CellValue cellAt(int row, int cell) {
       // Unlike getCell, a null level here throws NullPointerException.
       return (CellValue) getChild(row).get(cell);
    }

    int firstChildSize() {
       // 0 when there are no levels; otherwise the first level's length.
       return childCount() <= 0 ? 0 : getFirstChild().size();
    }

    final Anchor getSheet() {
       return owner.getChartSheet();
    }

    short getSheetType() {
       return getSheet().getType();
    }

    final FormatInfo getFormatInfo() {
       return owner.getFormatInfo();
    }

    FormatContext getFormatContext() {
       return getSheet().getFormatContext();
    }

    CellFormat getFormat(int row) {
       CellValue cv = getCell(0, row);
       // Reads only level 0 and tolerates a null level; a null cell gives a null format.
       return cv == null ? null : cv.getFormat();
    }

    CellFormat getCellFormat(int row) {
       // Same lookup as getFormat but through cellAt, so a null level 0 throws instead of
       // returning null.
       CellValue cv = cellAt(0, row);
       return cv == null ? null : cv.getFormat();
    }

    double getMaxValue() {
       // The base sets no upper bound and reports the largest finite double; getMaxLimit does the
       // same.
       return Double.MAX_VALUE;
    }
    
    double getMaxLimit() {
       return Double.MAX_VALUE;
    }

    public int getDefaultScale() {
       return 0;
    }
    
    public void copyFlags(CellBase i) {
        // Copies only the five flags; owner and children are left as they are.
        enabled = i.enabled;
        fixed = i.fixed;
        hidden = i.hidden;
        scale = i.scale;
        visible = i.visible;
     }

    final ChartContainer getContainer() {
       // Reads the owner's parentChart field directly. getView chains through it, so setHidden
       // needs a non-null container as well as an owner.
       return owner.parentChart;
    }

    final ChartView getView() {
       return getContainer().getView();
    }

    boolean defaultEnabled() {
       return false;
    }

    boolean defaultFixed() {
       return false;
    }

    boolean defaultHidden() {
       return owner.isHiddenByDefault();
    }
    
    CellValue getLastCell() {
        int n = getCellCount();
        // With 4 cells this returns getDisplayCell(0, 3). With no levels getCellCount is 0, so
        // null is returned without reading any level.
        return n <= 0 ? null : getDisplayCell(0, n - 1);
     }

     /**
      * Restores each flag from its overridable default; scale takes the integer default as a
      * double.
      */
     void resetDefaults() {
        // Fields are assigned directly rather than through the setters, so no refresh or dirty
        // mark is sent to the owner.
        enabled = defaultEnabled();
        fixed = defaultFixed();
        hidden = defaultHidden();
        scale = (double) getDefaultScale();
        visible = defaultVisible();
     }
     
    void markDirty(boolean recursive) {
        owner.markDirty(recursive);
     }

     void markRefresh(boolean recursive) {
        owner.markRefresh(recursive);
     }
             
     boolean defaultVisible() {
        return true;
     }

     boolean canResize(int cellCount) {
        // The base accepts any count, including zero or a negative value.
        return true;
     }
     
     void resize(int cellCount) {
        // Every level is rebuilt through the inherited setArrayOfArrays with CellValue as the
        // element type and cellCount as the size.
        setArrayOfArrays(children, CellValue.class, cellCount);
     }

     boolean isAutoFormat() {
        return getSheet().isAutoFormat();
     }
     
    FormatRunBuffer formatLinkedCell(int row, int col, FormatRunBuffer formatRuns) {
        CellValue c = getDisplayCell(row, col);
        CellFormat f = null;
        if (c != null) {
           RenderState axis = owner.axis;
           int pos = col;
           // When the owner's axis is linked to its source, the format comes from the level-0 cell
           // at col, whatever row was used to fetch c. Otherwise the axis numberFormat is used. A
           // null c leaves f null.
           f = axis.linkedToSource ? getFormat(pos) : ((axis.numberFormat));
        }
        return getSheet().format(c, f, formatRuns);
     }

    abstract public void applyIndex(int i);

    public void setFixedScale(double scale) {
        // Unlike setScale, this skips isValidScale, marks nothing dirty and always clears visible.
        visible = false;
        this.scale = scale;
    }

}
