/*
 * Keeps the formulas that feed a chart and evaluates them against the sheet. Each FormulaCell
 * pairs a parsed token with its compiled ChartRange. The table keeps four single cells, a list of
 * extra cells that grows on demand, and a list of FormulaRow entries with five cells each. When
 * the table is pending, recalculate refreshes tempFormula and, if the sheet ranges it covers have
 * changed, rebuilds the rows from them through assignRanges and assignRange. buildFormulaText goes
 * the other way and merges the row ranges back into one range reference. Public setters run
 * between beginEdit and endEdit and call notifyChange. getTokenAt, getMapperAt and countTokens
 * walk the cells in one shared order.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.chart.ChartLink;
import com.selnotia.chart.Rect;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.ExternRefToken;
import com.selnotia.formula.FormulaValue;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.MutableArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class FormulaTable extends FormulaBase
{
  /**
   * Picks a cell by index: 1 is the extra formula for row, 2 is lastFormula, and any other value
   * is firstFormula. The row argument is only read for index 1.
   */
  class FormulaAccessor
  {
    public String getFormula()
    {
      return getSheetText();
    }
    
    public String getFormulaText()
    {
      return sheetFormula.getText(false);
    }
    
    /**
     * Gives the text written out from the compiled range, so it yields text even when the cell has
     * no token.
     */
    public String getTextAt(int index, int row)
    {
      switch(index)
      {
        case 1  : return getExtraFormula(row).getDefaultText();
        case 2  : return lastFormula.getDefaultText();
      }
      return firstFormula.getDefaultText();
    }
    
    /**
     * Gives the text evaluated from the token, so a cell without a token gives null.
     */
    public String getTextValueAt(int index, int row)
    {
      switch(index)
      {
        case 1  : return getExtraFormula(row).getText(false);
        case 2  : return lastFormula.getText(false);
      }
      return firstFormula.getText(false);
    }
    
    /**
     * The strict flag is true, so text that parses to no token clears the cell and does not throw.
     * Other parse errors still reach the caller.
     */
    public void setFormulaAt(int index, int row, String formula)
      throws XlsException
    {
      switch(index)
      {
        case 1  :
          getExtraFormula(row).parseFormula(formula, false, false, false, true);
          break;
        case 2  :
          lastFormula.parseFormula(formula, false, false, false, true);
          break;
        default :
          firstFormula.parseFormula(formula, false, false, false, true);
          break;
      }
    }
    
    /**
     * A non-empty text that leaves the cell without a token is treated as a failure. Both that
     * case and a parse exception store the text as a literal string in the same cell.
     */
    public void setTextAt(int index, int row, String text)
    {
      try
      {
        setFormulaAt(index, row, text);
        if((text != null) && (text.length() > 0) && (getTextValueAt(index, row) == null))
          throw new XlsException("eBadFormula");
      }
      catch(XlsException ex)
      {
        switch(index)
        {
          case 1  :
            getExtraFormula(row).setText(text);
            break;
          case 2  :
            lastFormula.setText(text);
            break;
          default :
            firstFormula.setText(text);
            break;
        }
      }
    }
  }
  
  /**
   * Each row has exactly five cells. In the shown code, slot 1 holds the series values, slot 0
   * holds a per-row header, slot 2 holds a reference shared across rows and read by getCategoryAt
   * and getMainFormula, and slot 3 is read through getThirdFormulaText.
   */
  class FormulaRow extends AbstractValue
  {
    private MutableArray slots;
    
    FormulaRow()
    {
      slots = new MutableArray(FormulaCell.class);
      // Sizes the array to five and gives each slot its own cell, so getSlot(0..4) always returns
      // a cell.
      slots.adjust(5, true);
      for (int i = 0; i < 5; i++)
        slots.setElement(i, new FormulaCell());
    }
    
    @Override
    public Mutable newInstance(CopyInfo ci)
    {
      // Builds the row as an inner instance of the copy target, so the new row reads the settings
      // and context of the copied table and not those of the source.
      return ((FormulaTable)copyTarget(ci)).new FormulaRow();
    }
    
    @Override
    public void copy(Const ref, CopyInfo ci)
    {
      FormulaRow row = (FormulaRow)ref;
      // Copies slot by slot by index. Both rows are made by the constructor with five slots, so
      // the counts match.
      for (int i = 0; i < getSlotCount(); i++)
        getSlot(i).copy(row.getSlot(i), ci);
    }
    
    FormulaCell getSlot(int ind)
    {
      return (FormulaCell)slots.get(ind);
    }

    int getSlotCount()
    {
      return slots.size();
    }

    DrawObject getFormulaAt(int ind)
    {
      return getSlot(ind).token;
    }
    
    ChartRange getCompiledAt(int ind)
    {
      return getSlot(ind).compiled;
    }

    // Falls back to the sheet value when the slot has no formula or holds text.
    CellValue getValueAt(int ind, int slot)
    {
      // Type 3 is set by FormulaCell.updateType when one of the first values is text.
      FormulaCell cell = getSlot(slot);
      if((cell.token != null) && (cell.type != 3))
        return cell.getValue(ind);
      return getSheetValue(ind);
    }
    
    CellValue getFirstValue()
    {
      // Reads the first value of the header slot with the row flag false, whatever settings.flag
      // is.
      return getSlot(0).getValueAt(0, false);
    }

    int getCountAt(int ind)
    {
      return getSlot(ind).getCount();
    }
    
    boolean isEditable()
    {
      // A row is editable when settings.flag is off, or when its values slot has a value at index
      // 0.
      return((!settings.flag) || getSlot(1).hasValueAt(0));
    }

    TextBuffer getLocation(int i)
    {
      return getContext().getLocation(i);
    }

    String getTextAt(int i, boolean flag)
    {
      // Returns null only when the header has no token and its written range equals the location
      // text for index i. Otherwise it falls back to the written range.
      String text = getSlot(0).getText(flag);
      if((text == null) && (!isDefaultAt(i)))
        return getDefaultText();
      else
        return text;
    }
    
    String getDefaultText()
    {
      return getSlot(0).getDefaultText();
    }
    
    boolean isDefaultAt(int i)
    {
      // Compares the header range as written out with the context location for index i. deleteRow
      // and buildFormulaText use this to tell a header that was generated from a location from one
      // that was set on purpose.
      return getDefaultText().equals(getLocation(i).toString());
    }

    void refresh(boolean layoutOnly, int i)
    {
      // Refreshes every slot first, so the layout steps below see the newly compiled ranges.
      for(short j = 0; j < getSlotCount(); j++)
      {
        FormulaCell caller = getSlot(j);
        caller.refresh();
        if(layoutOnly)
          if(j == 0)
          {
            ChartRange range = caller.compiled;
            // After a layout pass, an empty header gets the location text for row i. deleteRow
            // relies on this to rename headers after rows shift.
            if(range.isEmpty())
              range.setText(getLocation(i));
          }
          else if(j == 2)
            caller.updateType();
      }
    }

    /**
     * setToken clears the compiled content, so values stay empty until the next refresh.
     */
    void setTokenAt(int i, DrawObject token)
    {
      getSlot(i).setToken(token);
    }

    void setFormulaText(String raw){
      getSlot(0).setText(raw);
    }
  }
  
  /**
   * Holds a token and its compiled range. type is 1 for numeric values and 3 once a text value is
   * seen; getValueType reports 1 as "numeric" and anything else as "text".
   */
  class FormulaCell extends AbstractValue implements DrawObjectMapper
  {
    DrawObject token;
    ChartRange compiled;
    short type;
    
    FormulaCell()
    {
      compiled = getEngine().newRange();
      type = 1;
    }
    
    @Override
    public Mutable newInstance(CopyInfo ci)
    {
      return ((FormulaTable)copyTarget(ci)).new FormulaCell();
    }
    
    @Override
    public void copy(Const obj, CopyInfo ci)
    {
      FormulaCell other = (FormulaCell)obj;
      // Clones the token for the copy context and copies the compiled range. Both are needed so
      // the copy keeps working after the source changes.
      token = other.hasToken() ? other.token.cloneFor((CopyContext)ci) : null;
      compiled.copyFrom(other.compiled);
    }
    
    void updateType()
    {
      // Resets to numeric first, so a cell without a token, or one with no text values, ends as
      // type 1.
      type = 1;
      if(hasToken())
      {
        // Caps the scan at the context row limit. For example, with 10 values and a limit of 4,
        // only values 0 to 3 are checked.
        int count = Math.min(getContext().getMaxRows(), getCount());
        for (int i = 0; i < count; i++)
        {
          CellValue value = getValue(i);
          if((value != null) && value.isText())
          {
            type = 3;
            return;
          }
        }
      }
    }
    
    CellValue getValue(int ind)
    {
      // Uses settings.flag as the row argument, so the value orientation follows the table
      // setting.
      return getValueAt(ind, settings.flag);
    }
    
    CellValue getValueAt(int ind, boolean row)
    {
      return compiled.getAxisRange(ind, row, false);
    }
    
    int getCount()
    {
      return compiled.getAxisCount(settings.flag, false);
    }
    
    String getText(boolean localized)
    {
      // Returns null when there is no token, because evaluateText gives null for a null token.
      TextBuffer buffer = evaluateText(token, localized);
      return((buffer != null) ? buffer.toString() : null);
    }
    
    String getTextOrDefault(boolean localized)
    {
      String text = getText(localized);
      return((text != null) ? text : getDefaultText());
    }
    
    String getDefaultText()
    {
      TextBuffer buffer = new TextBuffer();
      compiled.writeTo(buffer);
      return buffer.toString();
    }
    
    boolean hasValueAt(int ind)
    {
      return compiled.hasValue(ind);
    }

    boolean hasToken()
    {
      return token != null;
    }

    void refresh()
    {
      // With a token, the range is recompiled from it. Without one, the content is cleared unless
      // the range reports isItalic, in which case it is kept.
      if(hasToken())
        compiled.copyFrom(compile(token));
      else if(!compiled.isItalic())
        compiled.clearContent();
    }

    void setToken(DrawObject ltoken)
    {
      token = ltoken;
      compiled.clearContent();
    }
    
    void parseFormula(String formula, boolean localized, boolean firstCell, boolean simplify, boolean strict)
      throws XlsException
    {
      // A null token is an error only when strict is false. In strict mode it falls through to
      // setToken(null) and clears the cell.
      DrawObject t = parseToken(formula, localized);
      if(t == null)
      {
        if(!strict)
          throw new XlsException("eBadFormula");
      }
      else
      {
        ChartRange range = compile(t);
        // Decides whether the compiled range is accepted as it is (1) or must also pass
        // isValidFormula (0). A range on a chart sheet always needs the check.
        int flags = 0;
        SheetImpl sheet = range.getSheetFilter();
        if((sheet != null) && sheet.isChartSheet())
          flags = 0;
        else if(range.isVisible())
        {
          flags = 1;
        }
        else if(range.isSelected())
        {
          // A selected range is accepted unless simplify is false and the range is indexed for the
          // current orientation. For example, selected, simplify false and indexed gives 0, so the
          // range must be a valid formula.
          flags = 1;
          if(!simplify)
            if(range.isIndexed(settings.flag))
              flags = 0;
        }
        else if(range.isBold())
        {
          // A bold range needs the check unless this is a first cell and either simplify is set or
          // the range is not indexed.
          flags = 0;
          if(firstCell)
            if(simplify || (!range.isIndexed(settings.flag)))
              flags = 1;
        }
        else if(range.isMultiCell())
        {
          // A multi-cell range is accepted only when its legend data is not the default.
          flags = 0;
          if(!range.getLegendData().isDefault())
            flags = 1;
        }
        // Throwing here comes before setToken, so a rejected formula leaves the cell's old token
        // and values as they were.
        if((flags == 0) && (!((FormulaValue)range).isValidFormula()))
          throw new XlsException("InvalidArgument");
      }
      setToken(t);
    }
    
    void setFormulaText(String formula, boolean localized)
      throws XlsException
    {
      // Both catch blocks clear the token, so no parse error leaves this method.
      try
      {
        parseFormula(formula, localized, false, false, true);
      }
      catch(XlsException x)
      {
        setToken(null);
      }
      catch(Exception ex)
      {
        setToken(null);
      }
      // Non-empty text that did not become a token is kept as a literal. A null or empty string
      // leaves the cell empty.
      if((token == null) && (formula != null) && (formula.length() > 0))
        setText(formula);
    }

    void setText(String text)
    {
      // Dropping the token makes hasToken false. refresh then no longer recompiles, and getTokenAt
      // and countTokens skip this cell.
      token = null;
      compiled.setString(text);
    }
    
    @Override
    public DrawObject resolve(DrawObject t)
    {
      // Swaps in the new token and returns the old one. getMapperAt hands cells out through this
      // interface. The compiled range is not recompiled here.
      DrawObject old = token;
      token = t;
      notifyChange();
      return old;
    }
  }

  /**
   * Formula for the whole data range. When it has a token, recalculate rebuilds the rows from the
   * ranges it covers.
   */
  FormulaCell tempFormula;
  FormulaCell sheetFormula;
  FormulaCell firstFormula;
  FormulaCell lastFormula;
  /**
   * Grows on demand through getExtraFormula, so any index that is not negative gives a cell.
   */
  MutableArray extraFormulas;
  
  /**
   * Series orientation: in assignRange, true makes each series take one sheet row, false one sheet
   * column. buildFormulaText writes its result back here.
   */
  boolean modified;
  private MutableArray rows;

  /**
   * Whether the title a chart shows by itself was deleted, as the chart part gives it ("1" when
   * deleted), or null when it says nothing.
   */
  private String autoTitleDeleted;

  FormulaTable(TextRun run)
  {
    super(run);
    tempFormula = new FormulaCell();
    sheetFormula = new FormulaCell();
    firstFormula = new FormulaCell();
    lastFormula = new FormulaCell();
    extraFormulas = new MutableArray(FormulaCell.class);
    rows = new MutableArray(FormulaRow.class);
  }
  
  protected FormulaTable(FormulaTable obj, CopyInfo ci)
  {
    super(obj, ci);
  }
  
  @Override
  public Mutable duplicate(CopyInfo ci)
  {
    return new FormulaTable(this, ci);
  }
  
  @Override
  public void copyContent(Const obj, CopyInfo ci)
  {
    super.copyContent(obj, ci);
    FormulaTable other = (FormulaTable)obj;
    tempFormula = (FormulaCell)CellRef.copyOf(other.tempFormula, ci);
    sheetFormula = (FormulaCell)CellRef.copyOf(other.sheetFormula, ci);
    firstFormula = (FormulaCell)CellRef.copyOf(other.firstFormula, ci);
    lastFormula = (FormulaCell)CellRef.copyOf(other.lastFormula, ci);
    extraFormulas = (MutableArray)CellRef.copyOf(other.extraFormulas, ci);
    rows = (MutableArray)CellRef.copyOf(other.rows, ci);
    modified = other.modified;
    autoTitleDeleted = other.autoTitleDeleted;
    // Marks the copy pending, so the next recalculate recompiles every range against the copy's
    // own context.
    pending = true;
  }
  
  public void appendRow()
    throws XlsException
  {
    // Caps the table at 255 rows. Appending when 255 or more exist throws InvalidState.
    if(getRowCount() >= 255)
      throw new XlsException("InvalidState");
    beginEdit();
    try
    {
      rows.add((Object)newRow());
      rows.shrink();
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  @Override
  public String getText(short index, int row)
    throws XlsException
  {
    beginEdit();
    try
    {
      // getSlot checks the index pair and throws InvalidArgument for a combination it does not
      // map.
      return getSlot(index, row).getTextOrDefault(false);
    }
    finally
    {
      endEdit();
    }
  }
  
  public String getFormulaText() throws XlsException
  {
    beginEdit();
    try
    {
      // getMainFormula reads row 0, so this needs at least one row. The editing check runs after
      // the read, and when it fails, the text read is discarded.
      String text = getMainFormula().getText(false);
      assertNotEditing();
      return text;
    }
    finally
    {
      endEdit();
    }
  }
  
  public String getRowText(int row) throws XlsException
  {
    beginEdit();
    try
    {
      return getRow(row).getTextAt(row, false);
    }
    finally
    {
      endEdit();
    }
  }
  
  @Override
  public String getSheetText()
  {
    beginEdit();
    try
    {
      return sheetFormula.getTextOrDefault(false);
    }
    finally
    {
      endEdit();
    }
  }
  
  public String getSecondFormulaText(int row) throws XlsException
  {
    beginEdit();
    try
    {
      assertEditing();
      // Reads slot 2 of the row, and only while editing.
      return getRow(row).getSlot(2).getText(false);
    }
    finally
    {
      endEdit();
    }
  }
  
  public String getFirstFormulaText(int row) throws XlsException
  {
    beginEdit();
    try
    {
      return getRow(row).getSlot(1).getText(false);
    }
    finally
    {
      endEdit();
    }
  }
  
  public String getThirdFormulaText(int row) throws XlsException
  {
    beginEdit();
    try
    {
      assertReadOnly();
      // Reads slot 3 of the row. Only allowed when isWritable is true.
      return getRow(row).getSlot(3).getText(false);
    }
    finally
    {
      endEdit();
    }
  }
  
  @Override
  public short getKind()
  {
    return(0);
  }
  
  public boolean isModified()
  {
    return(modified);
  }
  
  public void removeRow(int row) throws XlsException
  {
    beginEdit();
    try
    {
      // Throws InvalidArgument for an index outside 0 to rowCount-1.
      checkRowIndex(row);
      if(getRowCount() < 1)
        throw new XlsException("InvalidState");
      deleteRow(row);
    }
    finally
    {
      endEdit();
    }
  }
  
  @Override
  public void setFormulaAt(short index, int row, String text) throws XlsException
  {
    beginEdit();
    try
    {
      FormulaCell cell = getSlot(index, row);
      // Resets the style of the linked workbook cell before the new text is set.
      invalidateCell(index, row);
      cell.setFormulaText(text, false);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setMainFormula(String text) throws XlsException
  {
    beginEdit();
    try
    {
      assertNotEditing();
      FormulaCell cell = getMainFormula();
      // Parses into row 0's slot 2 with firstCell and simplify set, which relaxes the acceptance
      // rules in parseFormula. The token is then copied to all other rows.
      cell.parseFormula(text, false, true, true, true);
      syncFirstFormula();
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setFormulaInternal(String text, boolean overwrite)
    throws XlsException
  {
    beginEdit();
    try
    {
      // Passes overwrite as the orientation to use. saveToken is false, so tempFormula ends with
      // no token after a successful rebuild.
      setFormulaInternal(text, overwrite, false, false);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setRowFormula(int row, String text) throws XlsException
  {
    beginEdit();
    try
    {
      // Sets the row's header slot. Parse failures fall back to literal text, as in
      // FormulaCell.setFormulaText.
      getRow(row).getSlot(0).setFormulaText(text, false);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setSheetTextRaw(String text)
  {
    sheetFormula.setText(text);
  }
  
  public void setSheetFormulaQuiet(String formula)
  {
    try
    {
      // Errors from parsing are dropped, so a bad formula leaves the sheet formula unchanged or
      // cleared.
      sheetFormula.parseFormula(formula, false, false, false, true);
    }
    catch(XlsException ex)
    {
    }
  }
  
  @Override
  public void setText(String text)
    throws XlsException
  {
    beginEdit();
    try
    {
      // A null text clears the sheet formula, which clearFormula relies on.
      sheetFormula.setFormulaText(text, false);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setSecondFormula(int row, String text)
    throws XlsException
  {
    beginEdit();
    try
    {
      assertEditing();
      getRow(row).getSlot(2).parseFormula(text, false, true, false, true);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setFirstFormula(int row, String text)
    throws XlsException
  {
    beginEdit();
    try
    {
      // Non-strict parse, so text that gives no token throws eBadFormula and leaves the cell as it
      // was.
      getRow(row).getSlot(1).parseFormula(text, false, true, false, false);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  public void setThirdFormula(int row, String text)
    throws XlsException
  {
    beginEdit();
    try
    {
      assertReadOnly();
      getRow(row).getSlot(3).parseFormula(text, false, true, false, true);
      notifyChange();
    }
    finally
    {
      endEdit();
    }
  }
  
  @Override
  public void reset() throws XlsException
  {
    // Replaces the context flags with a fixed value.
    getContext().setFlags(393216);
  }
  
  @Override
  public void fillValues(MutableArray array)
  {
    FormulaCell cell = getMainFormula();
    final ChartRange range = cell.compiled;
    final int count = getContext().getColumnCount();
    // In the indexed case, the main formula's range fills a two-dimensional array.
    if(range.isIndexed(settings.flag))
    {
      range.fillArray(array, count, isColumnMajor(), settings.flag);
      int i1 = array.size();
      // Walks from the last row to the first and removes every row whose cells are all null or
      // empty, while more than one row remains. For example, rows [a], [empty], [empty] become
      // [a].
      while((i1-- > 0) && (array.size() > 1))
      {
        boolean empty = true;
        MutableArray row = (MutableArray)array.get(i1);
        int j1 = count;
        while(j1-- > 0)
        {
          CellValue value = (CellValue)row.get(j1);
          if((value != null) && (!value.isEmpty()))
          {
            empty = false;
            break;
          }
        }
        if(empty)
          array.remove(i1, 1);
      }
    }
    else
    {
      // In the other case the result is one row of count values. If the range is empty, the values
      // come from the sheet instead.
      final boolean empty = range.isEmpty();
      setArrayOfArrays(array, CellValue.class, 1);
      MutableArray row = (MutableArray)array.get(0);
      row.adjust(count, true);
      for (int i = count; i-- > 0;)
        row.setElement(i, empty ? getSheetValue(i) :
          range.getAxisRange(i, settings.flag, false));
    }
  }
  
  @Override
  public CellValue getCellValue(short ind, int j)
  {
    switch(ind)
    {
      // Index 0 gives the first value of firstFormula, index 2 always gives null, and any other
      // index gives the first value of extra formula j.
      case 0 : return firstFormula.getValue(0);
      case 2 : return null;
    }
    return getExtraFormula(j).getValue(0);
  }
  
  @Override
  public CellValue getValueAt(int i, int slot, int ind)
  {
    // Shifts the value index by one slot, so ind 0 reads slot 1 (the values) and slot is passed as
    // the value position.
    return getRowAt(i).getValueAt(slot, ind + 1);
  }
  
  /**
   * Unlike getValueAt, a category cell that holds text gives its text: only a row without a
   * category formula numbers its categories from 1.
   */
  @Override
  public CellValue getCategoryAt(int i, int slot)
  {
    FormulaCell cell = getRowAt(i).getSlot(2);
    return cell.token != null ? cell.getValue(slot) : getSheetValue(slot);
  }

  @Override
  public int getRowSlotCount(int i)
  {
    // Counts the values in slot 1 along the current orientation.
    return getRowAt(i).getCountAt(1);
  }
  
  @Override
  public int getRowCount()
  {
    return rows.size();
  }
  
  @Override
  public CellValue getFirstValue(int i)
  {
    return getRowAt(i).getFirstValue();
  }
  
  @Override
  public CellValue getSheetValue()
  {
    return sheetFormula.getValue(0);
  }
  
  @Override
  public boolean isEditable(int i)
  {
    return(getRowAt(i).isEditable());
  }
  
  public void deleteRow(int row)
  {
    int count = getRowCount();
    // Before removing the row, clears each header that still equals its generated location text,
    // so the next layout refresh regenerates it for the shifted positions.
    for(int i = 0; i < count; i++)
    {
      FormulaRow r = getRowAt(i);
      if(r.isDefaultAt(i))
        r.getCompiledAt(0).clearContent();
    }
    // Does not check bounds itself; removeRow does that before calling.
    rows.remove(row, 1);
    rows.shrink();
    getWorkbook().deleteRowRange(row);
    notifyChange();
  }
  
  public void clearFormula()
  {
    try
    {
      setText(null);
    }
    catch(Exception x)
    {
    }
  }
  
  @Override
  public void recalculate()
  {
    // Does nothing unless a change marked the table pending. The flag is cleared only after all
    // formulas are refreshed.
    if(pending)
    {
      if(hasTempFormula())
      {
        RangeSet oldSet = new RangeSet();
        RangeSet newSet = new RangeSet();
        // Collects the ranges the temp formula covers before and after the refresh. The rows are
        // rebuilt only if they differ.
        tempFormula.compiled.containsLayout(oldSet);
        tempFormula.refresh();
        tempFormula.compiled.containsLayout(newSet);
        if(!oldSet.sameRanges(newSet))
        {
          // An empty new range set makes assignRanges return false, and in that case all rows are
          // dropped here.
          if(!assignRanges(newSet.sheet, newSet, false))
            rows.adjust(0, false);
        }
      }
      refreshFormulas(true);
      pending = false;
    }
  }

  FormulaCell getSlot(short index, int i)
    throws XlsException
  {
    // The cases fall through. For index 0, or index 2 when i is 0, this gives firstFormula or
    // lastFormula. Any other combination of indexes 0 to 2 with i from 0 to the sheet count minus
    // one gives extra formula i. For example, (0, 1) gives extra formula 1. Everything else throws
    // InvalidArgument.
    switch(index)
    {
      case 0 :
        if(i == 0) return firstFormula;
      case 2 :
        if(i == 0) return lastFormula;
      case 1 :
        if((i >= 0) && (i < getWorkbook().getSheetCount()))
          return getExtraFormula(i);
    }
    throw new XlsException("InvalidArgument");
  }
  
  void invalidateCell(short index, int i)
  {
    ChartLink cell = getWorkbook().getCell(index, i);
    // Only placed cells whose target is not locked are changed.
    if(cell.isPlaced())
      if(!cell.target.isLocked())
      {
        TextStyleData style = cell.target.style;
        style.setFlag(false);
        style.setMode(2);
      }
  }

  FormulaRow getRow(int row)
    throws XlsException
  {
    checkRowIndex(row);
    return getRowAt(row);
  }

  void assertNotEditing()
    throws XlsException
  {
    if(isEditing())
      throw new XlsException("InvalidState");
  }
  
  void assertReadOnly()
    throws XlsException
  {
    // Throws InvalidState unless isWritable is true.
    if(!isWritable())
      throw new XlsException("InvalidState");
  }

  void assertEditing()
    throws XlsException
  {
    if(!isEditing())
      throw new XlsException("InvalidState");
  }
  
  void checkRowIndex(int i)
    throws XlsException
  {
    if((i < 0) || (i >= getRowCount()))
      throw new XlsException("InvalidArgument");
  }
  
  @Override
  Rect getRect()
  {
    return(super.getRect());
  }
  
  DrawObject buildToken(SheetImpl ref, CellRange2 range2)
  {
    return getEngine().compileRangeRef(ref, getHost(), range2);
  }

  boolean isSameRange(ChartRange range1, ChartRange range2, short slot)
  {
    // Ranges on different sheets never match.
    if(range1.getSheetFilter() != range2.getSheetFilter())
      return false;
    switch(slot)
    {
      // Slot 0 asks for the same axis count. Slot 1 asks for range2 to have one more line and the
      // same category count. Slot 2 asks for range2 to have one more category and the same line
      // count. For example, with 4 lines and 5 categories against 5 lines and 5 categories, slot 1
      // matches.
      case 0 : return range1.getAxisCount(settings.flag, false) ==
        range2.getAxisCount(settings.flag, false);
      case 1 : return (range1.getLineCount() == (range2.getLineCount() - 1)) &&
        (range1.getCategoryCount() == range2.getCategoryCount());
      case 2 : return (range1.getCategoryCount() == (range2.getCategoryCount() - 1)) &&
        (range1.getLineCount() == range2.getLineCount());
    }
    return false;
  }
  
  FormulaRow newRow()
  {
    return new FormulaRow();
  }

  @Override
  void compact()
  {
    // Decrements i after a removal so the entry that moves into this index is checked too.
    for(int i = 0; i < getRowCount(); i++)
    {
      if(getRowAt(i) == null)
        rows.remove(i--, 1);
    }
  }

  FormatOptions getFormatOptions(boolean reverse)
  {
    EngineContext context = getOptions();
    // Localized callers pass true and get the context config. Otherwise a fixed configuration is
    // used.
    return reverse ? context.getConfig() :
      context.configFor(536870912);
  }

  FormulaCell getMainFormula()
  {
    // Requires at least one row, since row 0 is read without a check.
    return getFirstRow().getSlot(2);
  }
  
  FormulaRow getFirstRow()
  {
    return getRowAt(0);
  }

  @Override
  DrawObject getTokenAt(int i)
  {
    // Counts only cells that have a token, in this order: temp, sheet, first, last, extras from
    // last to first, then rows from last to first with slots 4 down to 0. For example, with no
    // temp token and a sheet token, i = 0 gives the sheet token. An index past the count gives
    // null.
    int n = 0;
    if(hasTempFormula())
      if(n++ == i)
        return tempFormula.token;
    if(sheetFormula.hasToken())
      if(n++ == i)
        return sheetFormula.token;
    if(firstFormula.hasToken())
      if(n++ == i)
        return firstFormula.token;
    if(lastFormula.hasToken())
      if(n++ == i)
        return lastFormula.token;
    int j = extraFormulas.size();
    while(j-- > 0)
    {
      DrawObject token = getExtraFormula(j).token;
      if(token != null)
        if(n++ == i)
          return token;
    }
    j = getRowCount();
    while(j-- > 0)
    {
      final FormulaRow row = getRowAt(j);
      final int count = row.getSlotCount();
      DrawObject token;
      for (int k = count; k-- > 0;)
        if((token = row.getFormulaAt(k)) != null)
          if(n++ == i)
            return token;
    }
    return null;
  }

  @Override
  DrawObjectMapper getMapperAt(int i)
  {
    // Must use the same order and the same skip rules as getTokenAt, so that index i names the
    // same cell in both.
    int n = 0;
    if(hasTempFormula())
      if(n++ == i)
        return tempFormula;
    if(sheetFormula.hasToken())
      if(n++ == i)
        return sheetFormula;
    if(firstFormula.hasToken())
      if(n++ == i)
        return firstFormula;
    if(lastFormula.hasToken())
      if(n++ == i)
        return lastFormula;
    int j = extraFormulas.size();
    while(j-- > 0)
    {
      FormulaCell cell = getExtraFormula(j);
      if(cell.hasToken())
        if(n++ == i)
          return cell;
    }
    j = getRowCount();
    while(j-- > 0)
    {
      final FormulaRow row = getRowAt(j);
      final int count = row.getSlotCount();
      for(int k = count; k-- > 0;)
      {
        FormulaCell cell = row.getSlot(k);
        if(cell.hasToken())
          if(n++ == i)
            return cell;
      }
    }
    return null;
  }

  @Override
  int countTokens()
  {
    // Counts with the same rules as getTokenAt, so valid indexes run from 0 to the result minus
    // one.
    int count = 0;
    if(hasTempFormula())
      count++;
    if(sheetFormula.hasToken())
      count++;
    if(firstFormula.hasToken())
      count++;
    if(lastFormula.hasToken())
      count++;
    int i = extraFormulas.size();
    while(i-- > 0)
      if(getExtraFormula(i).hasToken())
        count++;
    i = getRowCount();
    while(i-- > 0)
    {
      final FormulaRow row = getRowAt(i);
      final int count2 = row.getSlotCount();
      for(int j = count2; j-- > 0;)
        if(row.getFormulaAt(j) != null)
          count++;
    }
    return count;
  }
  
  String buildFormulaText(boolean localized)
  {
    // A stored temp formula is returned as it is. Otherwise the rows are refreshed and merged into
    // one range below.
    if(hasTempFormula())
      return tempFormula.getText(localized);
    recalculate();
    boolean columnMajor;
    CellRange2 range2 = new CellRange2();
    ChartRange lastRange = null;
    SheetImpl sheet = getSheet();
    columnMajor = modified;
    int rows = getRowCount(); 
    for(int i = 0; i < rows; i++)
    {
      final FormulaRow row = getRowAt(i);
      // While editing, a row with slot 2 or slot 3 set cannot be written as one range, so the
      // result is null.
      if(isEditing() && ((row.getFormulaAt(2) != null) || (row.getFormulaAt(3) != null)))
        return null;
      final ChartRange range = row.getCompiledAt(1);
      // Each series range must be visible or selected, or the text is null.
      if(!range.isVisible() && !range.isSelected())
        return null;
      if(i == 0)
      {
        range.fillRange(range2);
        sheet = range.getSheetFilter();
        // A visible range counts as column-major. Otherwise a range that is no taller than it is
        // wide counts as column-major.
        columnMajor = range.isVisible() ? true : range.getRowSpan() <= range.getColSpan();
        if(!isEditing() && (row.getFormulaAt(2) != null))
        {
          ChartRange third = row.getCompiledAt(2);
          if(!third.isVisible() && !third.isSelected())
            return null;
          if(!isSameRange(third, range, (short)0))
            return null;
          if(isSameRange(third, range, (short)1))
          {
            // The slot 2 range sits one line before the values, so the merged range starts one row
            // higher.
            range2.setTop(range2.getTop() - 1);
            columnMajor = true;
          }
          else if(isSameRange(third, range, (short)2))
          {
            range2.setLeft(range2.getLeft() - 1);
            columnMajor = false;
          }
          else return null;
        }
      }
      else
      {
        // Each further row must match the previous row's shape. With three rows that each pass the
        // slot 1 test, the bottom edge grows by 2 from the first row's range.
        if(!isSameRange(lastRange, range, (short)0))
          return null;
        if(isSameRange(lastRange, range, (short)1))
        {
          range2.setBottom(range2.getBottom() + 1);
          columnMajor = true;
        }
        else if(isSameRange(lastRange, range, (short)2))
        {
          range2.setRight(range2.getRight() + 1);
          columnMajor = false;
        }
        else return null;
      }
      // A header must be visible and next to the values. On row 0 it moves the top or left edge
      // out by one. Note that the orientation it sets is the opposite of the one the slot 2 test
      // sets.
      if(row.getFormulaAt(0) != null)
      {
        ChartRange category = row.getCompiledAt(0);
        if(!category.isVisible())
          return null;
        else if(isSameRange(category, range, (short)1))
        {
          if(i == 0)
            range2.setTop(range2.getTop() - 1);
          columnMajor = false;
        }
        else if(isSameRange(category, range, (short)2))
        {
          if(i == 0)
            range2.setLeft(range2.getLeft() - 1);
          columnMajor = true;
        }
        else return null;
      }
      else if(!row.isDefaultAt(i))
        return null;
      lastRange = range;
    }
    // The orientation is stored only when every row passed, because each failed check returns
    // before this line.
    modified = columnMajor;
    return evaluateText(buildToken(sheet, range2),
      localized).toString();
  }
  
  FormulaRow getRowAt(int i)
  {
    return (FormulaRow)rows.get(i);
  }
  
  FormulaCell getExtraFormula(int row)
  {
    // Grows the list to row + 1 cells. For example, with 2 cells, index 4 adds cells 2, 3 and 4.
    if(row >= extraFormulas.size())
      ensureExtraCapacity(row + 1);
    return (FormulaCell)extraFormulas.get(row);
  }
  
  boolean isColumnMajor()
  {
    // Each series votes: wider than tall counts toward column-major, taller than wide counts
    // toward the other way, and square ranges do not vote. Bold ranges vote once for each range in
    // their layout. For example, 2 wide against 1 tall gives true, and a tie also gives true.
    int valSize = 0;
    int catSize = 0;
    int i = 0;
    int rows = getRowCount();
    for(; i < rows; i++)
    {
      ChartRange range = getRowAt(i).getCompiledAt(1);
      if(range.isSelected())
      {
        final int rowSpan = range.getRowSpan();
        final int columnSpan = range.getColSpan();
        if(columnSpan > rowSpan)
          valSize++;
        else if(rowSpan > columnSpan)
          catSize++;
      }
      else if(range.isBold())
      {
        final RangeSet layout = range.getLayout();
        for(int j = 0, count = layout.size(); j < count; j++)
        {
          final CellRange2 range2 = layout.getRangeAt(j);
          final int rowSpan = range2.getRowSpan();
          final int columnSpan = range2.getColumnSpan(); 
          if(columnSpan > rowSpan)
            valSize++;
          else if(rowSpan > columnSpan)
            catSize++;
        }
      }
    }
    return(valSize >= catSize);
  }

  boolean isValidCell(CellRecord cell)
  {
    // A missing cell fails. A cell with the extended flag passes only when its rich text kind is 3
    // or 4. Every other cell passes.
    if(cell == null)
      return false;
    if(cell.hasExtendedFlag())
    {
      short kind = cell.getRichText().getKind();
      return(kind == 3) ||
        (kind == 4); 
    }
    return true;
  }
  
  boolean hasTempFormula()
  {
    return tempFormula.hasToken();
  }

  boolean isRangeValid(CellRange2 range2, Sheet sheet)
  {
    int columnSpan = range2.getColumnSpan();
    int rowSpan = range2.getRowSpan();
    int limit = getContext().getMaxRows();
    // A range wider or taller than the row limit is accepted without checking its cells.
    if(columnSpan > limit)
      return true;
    if(rowSpan > limit)
      return true;
    // Every cell in the range must pass isValidCell. For example, a 2 by 3 range checks 6 cells.
    for(int i = 0; i < columnSpan; i++)
      for(int j = 0; j < rowSpan; j++)
      {
        if(!isValidCell(sheet.getCell(range2.getTop() + j, range2.getLeft() + i)))
          return false;
      }
    return true;
  }

  ChartRange compile(DrawObject token)
  {
    // Evaluates at row 0, column 0 of the table's sheet, since the formulas used here hold their
    // own references.
    return getEngine().evalCell(token, getSheet(), 0, 0, false);
  }

  DrawObject parseToken(String formula, boolean localized)
    throws XlsException
  {
    // The numeric option passed to compileText is a fixed value.
    return getEngine().compileText(
      formula,
      getHost(),
      getSheet(),
      0,
      0,
      3211264,
      null,
      getFormatOptions(localized));
  }

  /**
   * Returns false on an empty set and leaves the rows as they were. Otherwise it clears the series
   * of the chart and all rows before rebuilding.
   */
  boolean assignRanges(SheetImpl sheet, IndexedItems set, boolean modify)
  {
    boolean result;
    int rows;
    if((rows = set.size()) <= 0)
      result = false;
    else
    {
      // Clears the workbook series and all rows before building a row for each range. Only the
      // first range gets overall set, so it alone builds the shared slot 2 reference.
      getWorkbook().clear();
      this.rows.adjust(0, false);
      result = true;
      for(int i = 0; i < rows; i++)
      {
        assignRange(sheet, set.get(i), i == 0, modify);
      }
      refreshFormulas(false);
      // If every series has the same shape and there is no shared slot 2 reference yet, the first
      // series whose cells all pass isRangeValid is removed. Its values token then becomes slot 2
      // of every remaining row. For example, three matching series become two rows that share the
      // first one's values as slot 2.
      if(!isEditing() && getFirstRow().getFormulaAt(2) == null)
      {
        rows = getRowCount();
        if(rows > 1)
        {
          boolean sameRanges = true;
          for(int i = 1; i < rows; i++)
          {
            if(isSameRange(getRowAt(i).getCompiledAt(1),
              getRowAt(i - 1).getCompiledAt(1), (short)0))
              continue;
            sameRanges = false;
            break;
          }
          if(sameRanges)
          {
            DrawObject token;
            for(int i = 0; i < rows; i++)
            {
              final FormulaRow row = getRowAt(i);
              final ChartRange range  = row.getCompiledAt(1);
              CellRange2 range2 = new CellRange2();
              range.fillRange(range2);
              if(!isRangeValid(range2, sheet))
                continue;
              token = row.getFormulaAt(1);
              this.rows.remove(i, 1);
              for(int k = getRowCount(); k-- > 0;)
                getRowAt(k).setTokenAt(2, token);
              break;
            }
          }
        }
      }
      this.rows.shrink();
    }
    return result;
  }
  
  void assignRange(SheetImpl sheet, CellRange2 range2, boolean overall, boolean modify)
  {
    // Works on a copy so the caller's range is not changed by the edge moves below.
    range2 = new CellRange2(range2);
    boolean isHorizontal = range2.isHorizontal();
    boolean isVertical = range2.isVertical();
    if(isHorizontal || isVertical)
    {
      CellRange2 available = new CellRange2();
      sheet.getBounds(available);
      // A full-row or full-column range that does not touch the sheet's used bounds adds no rows.
      if(!range2.intersects(available))
        return;
      if(modify)
      {
        // The orientation is fixed from the range shape here, and modify is turned off so the span
        // rule below does not override it.
        modify = false;
        modified = !isVertical;
      }
    }
    CellRange2 firstRange2;
    CellRange2 lastRange2;
    if(range2.isSingle())
      lastRange2 = firstRange2 = null;
    else
    {
      boolean firstColNotEmpty = false;
      boolean firstRowNotEmpty = false;
      boolean checkRows = range2.getRowSpan() > 1;
      boolean checkCols = range2.getColumnSpan() > 1;
      // The top-left cell decides whether the first row and first column are headers. For example,
      // with rows 0 to 3 and columns 0 to 2 and an empty top-left cell, both become headers:
      // column 0 (rows 1 to 3) becomes firstRange2, row 0 (columns 1 to 2) becomes lastRange2, and
      // the data becomes rows 1 to 3, columns 1 to 2.
      CellRecord cell = sheet.getCell(range2.getTop(), range2.getLeft());
      if((cell != null) && (!cell.isEmpty()))
      {
        // With more than one row and more than one column, the top-right and bottom-left cells
        // decide. With one row, the top-left cell decides the leading column. With one column, it
        // decides the leading row.
        if(checkCols)
          if(checkRows)
          {
            firstColNotEmpty = isValidCell(sheet.getCell(range2.getTop(), range2.getRight()));
            firstRowNotEmpty = isValidCell(sheet.getCell(range2.getBottom(), range2.getLeft()));
          }
          else
            firstRowNotEmpty = isValidCell(cell);
        else
          firstColNotEmpty = isValidCell(cell);
      }
      else
      {
        firstRowNotEmpty = checkCols;
        firstColNotEmpty = checkRows;
      }
      if(firstRowNotEmpty)
      {
        if(firstColNotEmpty)
        {
          firstRange2 = new CellRange2(range2.getTop() + 1, range2.getLeft(), range2.getBottom(), range2.getLeft());
          lastRange2 = new CellRange2(range2.getTop(), range2.getLeft() + 1, range2.getTop(), range2.getRight());
          range2.setTop(range2.getTop() + 1);
          range2.setLeft(range2.getLeft() + 1);
        }
        else
        {
          firstRange2 = new CellRange2(range2.getTop(), range2.getLeft(), range2.getBottom(), range2.getLeft());
          lastRange2 = null;
          range2.setLeft(range2.getLeft() + 1);
        }
      }
      else if(firstColNotEmpty)
      {
        lastRange2 = new CellRange2(range2.getTop(), range2.getLeft(), range2.getTop(), range2.getRight());
        firstRange2 = null;
        range2.setTop(range2.getTop() + 1);
      }
      else
        lastRange2 = firstRange2 = null;
    }
    int rows = range2.getColumnSpan();
    int cols = range2.getRowSpan();
    // When still free to choose, the range is taken as row-wise when it is no taller than it is
    // wide.
    if(modify)
      modified = cols <= rows;
    if(modified)
    {
      // Row-wise series swap the span roles and the two header ranges, so the header row becomes
      // the per-series header and the header column becomes the shared one.
      int tmp = rows;
      rows = cols;
      cols = tmp;
      CellRange2 tmpRange = firstRange2;
      firstRange2 = lastRange2;
      lastRange2 = tmpRange;
    }
    CellRange2 index = new CellRange2();
    FormulaRow row;
    for(int i = 0; i < rows; i++)
    {
      row = newRow();
      this.rows.add((Object)row);
      if(modified)
        index.set(range2.getTop() + i, range2.getLeft(), range2.getTop() + i, range2.getRight());
      else
        index.set(range2.getTop(), range2.getLeft() + i, range2.getBottom(), range2.getLeft() + i);
      // Each series gets one sheet row or one sheet column of the data as its values token.
      row.setTokenAt(1, buildToken(sheet, index));
      if(lastRange2 != null)
      {
        // The header position moves along the header range by the series index. For example, with
        // column series, series 1 reads the header cell one column to the right.
        int j = lastRange2.getTop();
        int k = lastRange2.getLeft();
        if(modified)
          j += i;
        else
          k += i;
        index.setCorner(j, k);
        row.setTokenAt(0, buildToken(sheet, index));
      }
      if(firstRange2 != null)
      {
        DrawObject token ;
        // The first range builds the shared reference. Later ranges reuse row 0's slot 2 token so
        // all series share it.
        if(overall)
          token = buildToken(sheet, firstRange2);
        else
          token = getFirstRow().getFormulaAt(2);
        row.setTokenAt(2, token);
      }
    }
  }
  
  @Override
  void flush()
  {
    notifyChange();
  }
  
  void refreshFormulas(boolean layoutOnly)
  {
    // tempFormula is not refreshed here; recalculate refreshes it separately before calling this.
    sheetFormula.refresh();
    firstFormula.refresh();
    lastFormula.refresh();
    int n = extraFormulas.size();
    for(int i = 0; i < n; i++)
      getExtraFormula(i).refresh();
    refreshRows(rows, layoutOnly);
  }
  
  void refreshRows(MutableArray rows, boolean layoutOnly)
  {
    int n = rows.size();
    for(int i = 0; i < n; i++)
      ((FormulaRow)rows.get(i)).refresh(layoutOnly, i);
  }

  /**
   * Refreshes the formulas of the series, once they are read.
   */
  public void refreshSeries()
  {
    refreshRows(rows, false);
  }

  /**
   * Refreshes the formulas of the axis titles, once they are read.
   */
  public void refreshAxes()
  {
    firstFormula.refresh();
    lastFormula.refresh();
    int n = extraFormulas.size();
    for(int i = 0; i < n; i++)
      getExtraFormula(i).refresh();
  }
  
  void setFormulaInternal(String text, boolean gauged, boolean localized, boolean saveToken)
    throws XlsException
  {
    boolean prevModified;
    try
    {
      // Any XlsException below, including a formula that does not cover any sheet range, returns
      // silently and leaves the rows and orientation unchanged.
      DrawObject token = parseToken(text, localized);
      if(token == null)
        throw new XlsException("InvalidArgument");
      ChartRange range = compile(token);
      RangeSet set = new RangeSet();
      if(!range.containsLayout(set))
        throw new XlsException("InvalidArgument");
      prevModified = modified;
      // The requested orientation is applied before the rebuild. It is kept if the rebuild
      // succeeds, and the old value is restored only when assignRanges returns false.
      modified = gauged;
      if(assignRanges(set.sheet, set, false))
      {
        tempFormula.setToken(saveToken ? token : null);
        tempFormula.refresh();
        return;
      }
    }
    catch(XlsException x)
    {
      return;
    }
    modified = prevModified;
  }
  
  void insertRow(FormulaRow row, int i)
  {
    int count = getRowCount();
    // An index past the end grows the array. An empty entry is filled in place. An occupied entry
    // sends the row to the end: with 3 rows and i = 1 taken, the row goes in at index 3.
    if(i >= count)
    {
      rows.adjust(i + 1, true);
      rows.setElement(i, row);
    }
    else if(getRowAt(i) == null)
      rows.setElement(i, row);
    else insertRow(row, count);
  }
  
  void ensureExtraCapacity(int minCapacity)
  {
	int cnt = extraFormulas.size();
	// Only fills the newly added indexes, from the old size up to minCapacity minus one, with
	// fresh cells.
	if(cnt != minCapacity) {
		extraFormulas.adjust(minCapacity, true);
		for(int i = cnt; i < minCapacity; i++) {
			extraFormulas.setElement(i, new FormulaCell());
		}
	}
  }
  
  /**
   * Needs at least one row. setToken clears each target's compiled values until the next refresh.
   */
  void syncFirstFormula() {
	int rc = getRowCount();
	DrawObject sameFormulaToken = getFirstRow().getFormulaAt(2);
    for(int i = 1; i < rc; i++) {
    	FormulaRow r = getRowAt(i);
    	r.getSlot(2).setToken(sameFormulaToken); // always use first row cell formula
    }
  }

  TextBuffer evaluateText(DrawObject token, boolean localized)
  {
    return(token != null) ? getEngine().evalFormula(token, getHost(),
      null, 0, 0, getFormatOptions(localized)) : null;
  }
  
  String getValueType(int i, int ref)
  {
	// Any type other than 1 is reported as text.
	short t = getRowAt(i).getSlot(ref).type;
	return t == 1 ? "numeric" : "text";
  }

  public CellGrid getArrayValue(int i, int ref)
  {
	ChartRange r = getRowAt(i).getSlot(ref).compiled;
	DrawObject t = getRowAt(i).getSlot(ref).token;
	// a reference into a book that is not open gives the values kept of its cells, and stays a reference
	boolean external = t instanceof ArrayFormula && ((ArrayFormula)t).head instanceof ExternRefToken;
	// Only a multi-cell range that is not an external reference is returned as a grid. Any other
	// cell gives null.
	return(r.isMultiCell() && !external) ? r.getCellGrid() : null;
  }
  
  public void setCellFormula(int i, int ref, String formula)
  {
    try
    {
      // Parses a localized formula with all acceptance flags set. A failure is dropped and the
      // cell is left as it was or cleared.
      getOrCreateRow(i).getSlot(ref).parseFormula(formula, true, true, true, true);
    }
    catch(XlsException ex)
    {
    }
  }
  
  public void setCellFormulaLoose(int i, int ref, String formula)
  {
    // Stores the text as a literal, without parsing.
    getOrCreateRow(i).getSlot(ref).setText(formula);
  }
  
  private FormulaRow getOrCreateRow(int i) {
    MutableArray rows = this.rows;
	// Creates only the row at index i, growing the array when needed. Rows below i that the array
	// grows over are not created here; compact removes entries that read as null.
	FormulaRow r = (FormulaRow)rows.getOrNull(i);
	if(r == null) {
      r = newRow();
      if(i >= rows.size())
    	rows.adjust(i + 1, true);
      rows.setElement(i, r);
	}
	return r;
  }

  public void setCellValue(int i, int ref, CellGrid grid)
    throws XlsException
  {
	// A null grid leaves the table unchanged. Otherwise the grid becomes the slot token, and its
	// values stay empty until the next refresh.
	if(grid != null) {
      getOrCreateRow(i).setTokenAt(ref, getEngine().compileCellGrid(grid));
	}
  }
  
  public boolean isMultiCellArray(int i, int ref)
  {
	CellRange2 range = new CellRange2();
	DrawObject tok = getRowAt(i).getSlot(ref).token;
	// Fills the range from the token's offsets. The result is true only when the range spans more
	// than one row and more than one column.
	if(tok != null)
      tok.applyOffsets(range);
    return range.getColumnSpan() > 1 && range.getRowSpan() > 1;
  }

  public void propagateFormula()
  {
     int rows = getRowCount();
     // Only acts when row 0 has no shared slot 2 token. It then copies the slot 2 cell of the
     // highest-indexed row that has one. For example, with three rows and only row 2 set, row 2's
     // cell is copied.
     if(rows == 0)
    	 return;
     FormulaCell mainFormula = getMainFormula();
     if(mainFormula.hasToken())
       return;
     for(int i = rows - 1; i > 0; i--) {
       FormulaCell mf = getRowAt(i).getSlot(2);
       if(mf.hasToken()) {
    	 CopyContext ctx = new CopyContext();
    	 mainFormula.copy(mf, ctx);
    	 break;
       }
     }
  }

  public String getAutoTitleDeleted()
  {
    // Null unless deleteAutoTitle ran or a copied table carried the value over.
    return autoTitleDeleted;
  }

  /**
   * Marks the title that the chart shows by itself as deleted.
   */
  public void deleteAutoTitle()
  {
    autoTitleDeleted = "1";
  }

  FormulaAccessor newAccessor()
  {
    return new FormulaAccessor();
  }

}
