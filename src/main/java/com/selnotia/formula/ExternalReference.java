package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RecordBuilder;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.SheetWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyableBase;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class ExternalReference extends CopyableBase implements SheetRef
{

  private RecalcEngine owner;
  private short refType;
  private String externalBook;  
  private String sheetName;
  private String definedName;
  private CellRange2 range = new CellRange2();
  private final boolean relative;
  
  private Workbook workbook;
  private SheetImpl sheet;
  private DefinedName nameRef;
  
  private CellRange2 targetRange = new CellRange2();

  public int compare(Const other, CopyInfo ci)
  {
    ExternalReference otherRef = (ExternalReference)other;
    
    return  (  refType == otherRef.refType && 
               (externalBook != null ? owner.ctx.namesEqual(externalBook, otherRef.externalBook) : workbook == otherRef.workbook ) &&
               (sheetName != null ? owner.ctx.namesEqual(sheetName, otherRef.sheetName) : sheet == otherRef.sheet) &&
               ( (refType != 0 ? ((definedName != null ? owner.ctx.namesEqual(definedName, otherRef.definedName) : otherRef.definedName == null) && 
                                   relative == otherRef.relative) : range.sameAs(otherRef.range) ) ) ? 0 : 1);
  }

  public Mutable newCopy(CopyInfo ci)
  {
    return new ExternalReference(owner, refType, definedName, relative);
  }

  public void copyState(Const src, CopyInfo ci)
  {
    ExternalReference otherRef = (ExternalReference)src;
    
    super.copyState(src, ci);
    
    owner = otherRef.owner;
    refType = otherRef.refType;
    externalBook = otherRef.externalBook;
    sheetName = otherRef.sheetName;
    definedName = otherRef.definedName;
    range.set(otherRef.range);    
    workbook = otherRef.workbook;
    sheet = otherRef.sheet;
    nameRef = otherRef.nameRef;
    
    if (externalBook == null && ci instanceof CopyContext)
    {
      CopyContext ctx = (CopyContext)ci;
      if (ctx.isCrossBook())
        owner = ctx.getTargetBook().calcEngine();
      if (ctx.isWholeBook() && otherRef.workbook == ctx.getSourceBook())
      {
        workbook = ctx.getTargetBook();        
        sheet = otherRef.sheet == null || workbook == null ? null : workbook.getSheetAt(otherRef.sheet.getSheetNumber());
        nameRef = otherRef.nameRef == null || workbook == null ? null : workbook.getNameEntry(otherRef.nameRef.getLegacyNewIndex());
      }
      else
      {
        if (ctx.storeBookName() && workbook != null)
          externalBook = workbook.getFileName();
        if (ctx.storeSheetName() && sheetName == null && sheet != null)
          sheetName = sheet.getName();
      }
    }
  }

  public ExternalReference(RecalcEngine recalcEngine, SheetImpl sheet, DrawObject owner, boolean relative, boolean extractSheet) throws XlsException 
  {
    this.owner = recalcEngine;
    nameRef = owner.getBase();
    if (nameRef == null)    
    {
      if (!owner.applyOffsets(range))
        throw new XlsException("InvalidSourceReference");
      refType = 0;

      this.sheet = owner.getSheet();
      if (this.sheet == null)
        this.sheet = sheet;
      else
        this.sheetName = this.sheet.getName();
          
      workbook = this.sheet.workbook;
    }
    else
    {
      definedName = nameRef.getName();
      refType = (short)(nameRef.isBuiltIn() ? 2 : 1);
      this.sheet = owner.getSheet();
      if (this.sheet != null)
        sheetName = this.sheet.getName();
      workbook = nameRef.getWorkbook();
      Operand op = (Operand)recalcEngine.evalCell(owner, this.sheet != null ? this.sheet : workbook.getSheetAt(0), 0, 0, false);
      range.setBounds(op.getFirstRow(), op.getFirstCol(), op.getLastRow(), op.getLastCol());
    }

    if (workbook != sheet.workbook && workbook != null)
      externalBook = workbook.getFileName();

    this.relative = relative;
  }

  public ExternalReference(RecalcEngine owner, short refType, String definedName, boolean relative) 
  {
    this.owner = owner;
    this.refType = refType;
    this.definedName = definedName;
    this.relative = relative;
  }

  public ExternalReference(RecalcEngine owner, int firstRow, int firstCol, int lastRow, int lastCol, boolean relative)
  {
    this.owner = owner;
    refType = 0;
    range.setBounds(firstRow, firstCol, lastRow, lastCol);
    this.relative = relative;
  }
  
  public void setNames(RecalcEngine owner, Workbook workbook, SheetImpl sheet, String externalBook, String sheetName) 
  {
    this.externalBook = externalBook;
    this.sheetName = sheetName;
    if (this.externalBook == null)
    {
      this.workbook = workbook;
      if (this.sheetName == null && refType == 0)
        this.sheet = sheet;
    }
  }
  
  void resolveSheet(RecalcEngine recalcEngine, Workbook workbook, SheetImpl sheet) throws XlsException 
  {
    if (this.workbook == workbook && this.sheet == null && nameRef == null)
    {
      if (sheetName == null && definedName == null)
        throw new XlsException("InvalidFile");

      if (sheetName != null && this.workbook != null)
        this.sheet = this.workbook.findSheetByTitle(sheetName);
      else
        this.sheet = sheet;

      if (definedName != null && this.workbook != null)
        nameRef = this.workbook.findRefByName(definedName, this.sheet);
    }
  }
  
  public void fillSource(RecordBuilder RecsBuilder) throws XlsException 
  {
    switch (refType)
    {
      case 0:
        if (sheet == null)
          throw new XlsException("InvalidSourceReference");
        fillFromRange(RecsBuilder, sheet, range);
        break;
        
      case 1:
      case 2:
        if (nameRef == null || workbook == null)
          throw new XlsException("InvalidSourceReference");
        ChartRange srcRange = workbook.calcEngine().evalCell(nameRef.formula, nameRef.sheet != null ? nameRef.sheet : workbook.getSheetAt(0), 0, 0, false);
        if (srcRange != null && srcRange.fillRange(targetRange))
          fillFromRange(RecsBuilder, srcRange.getSheetFilter(), targetRange);
        break;
        
      default:
        throw new XlsException("InvalidSourceReference");
    }
  }
  
  private void fillFromRange(RecordBuilder RecsBuilder, SheetImpl sheet, CellRange2 range) throws XlsException
  {
    int col, row;
    sheet.workbook.recalculate();
    
    boolean asRowFieldNames = RecsBuilder.hasRowFieldNames(), asColFieldNames = RecsBuilder.hasColFieldNames(),
            enforceFieldNames = RecsBuilder.requiresFieldNames();
    if (range.getColumnCount() < (asRowFieldNames ? 2 : 1) ||
        range.getRowCount() < (asColFieldNames ? 2 : 1))
      throw new XlsException("NoSingleRowColumnSource");

    int rowFieldWidth = asRowFieldNames ? 1 : 0, colFieldWidth = asColFieldNames ? 1 : 0,
        sourceWidth = range.getColumnCount(), sourceHeight = range.getRowCount();

    if (range.getLastCol() > sheet.getLastCol())
      sourceWidth = Math.max(sheet.getLastCol() - range.getFirstCol() + 1, rowFieldWidth);

    if (range.getLastRow() > sheet.getLastRow())
      sourceHeight = sheet.getLastRow() - range.getFirstRow() + 1;

    TextBuffer buf;

    if (asColFieldNames)
    {    
      TextBuffer[] colFieldNames = new TextBuffer[sourceWidth - rowFieldWidth];
      int colID;
      for (colID = 0; colID < colFieldNames.length; colID++)        
      {
        sheet.getCellPlainText(range.getFirstRow(), colID + range.getFirstCol() + rowFieldWidth, false, buf = colFieldNames[colID] = new TextBuffer());
        if (enforceFieldNames && buf.length() == 0)
          throw new XlsException("MissingColumnFieldName");
      }
      
      NumberFormatCode[] colFormats = null;
      if (RecsBuilder.wantsColumnFormats())
      {
        colFormats = new NumberFormatCode[sourceWidth - rowFieldWidth];
        CellRow cellRow;
        CellRecord cell;
        NumberFormatCode customFormat, sharedFormat = sheet.getBook().getGeneralFormat();
        for (row = 0; row < sourceHeight - colFieldWidth; row++)
        {
          cellRow = sheet.getRow(range.getFirstRow() + row + colFieldWidth);
          for (colID = 0; colID < colFieldNames.length; colID++)
          {
            cell = cellRow != null ? cellRow.getCell(range.getFirstCol() + colID + rowFieldWidth) : null;
            customFormat = cell != null ? cell.getNumberFormat() : null;
            if (colFormats[colID] == null)  // initial assignment
              colFormats[colID] = customFormat != null ? customFormat : sharedFormat;
            else if (customFormat != colFormats[colID])
              colFormats[colID] = sharedFormat;
          }
        }
      }

      RecsBuilder.setColumns(colFieldNames, colFormats);
    }
    else     
      RecsBuilder.setColumnCount(sourceWidth - rowFieldWidth);

    CellRecord cell;
    CellRow cellRow;
    for (row = 0; row < sourceHeight - colFieldWidth; row++)
    {      
      if (asRowFieldNames)
      {
        TextBuffer rowFieldName = new TextBuffer();
        sheet.getCellPlainText(row + range.getFirstRow() + colFieldWidth, range.getFirstCol(), false, rowFieldName);
        if (enforceFieldNames && rowFieldName.length() == 0)
          throw new XlsException("MissingRowFieldName");          
        RecsBuilder.addRow(rowFieldName);
      }
      else
        RecsBuilder.addRow();

      cellRow = sheet.getRow(range.getFirstRow() + row + colFieldWidth);
      for (col = 0; col < sourceWidth - rowFieldWidth; col++)
      {
        cell = (cellRow != null) ? cellRow.getCell(range.getFirstCol() + col + rowFieldWidth) : null;
        if (cell == null || cell.isEmpty())
          RecsBuilder.setEmpty(col);
        else if (cell.isBoolean())
          RecsBuilder.setValue(col, cell.getBoolean());
        else if (cell.isNumber())
        {
					if (cell.style.styleRef.isDate())
            RecsBuilder.setValue(col, cell.getNumber());
					else
          	RecsBuilder.setNumber(col, cell.getNumber());
        }
        else if (cell.isError())
          RecsBuilder.setValue(col, cell.getError());
        else
        {
          TextBuffer text = new TextBuffer();
          cell.writeTo(text, sheet.workbook.getContext());
          RecsBuilder.setValue(col, text);
        }
      }
    }
    RecsBuilder.finish(true);
  }
  
  final void rebind(RecalcEngine engine)
  {
    resolveLinks(engine, null, null);
  }
  
  private void refreshNames()
  {
    if (externalBook != null && workbook != null)
      externalBook = workbook.getFileName();
    if (sheetName != null && sheet != null)
      sheetName = sheet.getName();
    if (definedName != null && nameRef != null)
      definedName = nameRef.getDisplayName();
  }
  
  private void resolveLinks(RecalcEngine engine, Workbook wb, SheetImpl sheet)
  {
    if (workbook != null && engine.sheets.contains(workbook) && (sheetName == null || workbook.containsSheet(this.sheet)) &&
                            (definedName == null || workbook.containsName(nameRef)))
    {
      refreshNames();
      return;
    }

    if (externalBook != null)
    {
      workbook = engine.sheets.find(externalBook);
      if (workbook == null)
      {
        this.sheet = null;
        nameRef = null;
        return;
      }
      if (sheetName == null && definedName == null)
        this.sheet = workbook.getSheetAt(0);
    }
    else if (!engine.sheets.contains(workbook))
    {
      workbook = null;
      this.sheet = null;
      nameRef = null;
      definedName = null;
      sheetName = null;
      externalBook = null;
      return;
    }

    if (sheetName != null)
    {
      this.sheet = workbook.findSheetByTitle(sheetName);
      if (this.sheet == null)
      {
        nameRef = null;
        return;
      }
    }
    
    if (definedName != null)
    {
      nameRef = workbook.findRefByName(definedName, this.sheet);
      if (nameRef != null)
      {
        this.sheet = null;
        return;
      }
    }

    refreshNames();
  }
  
  public void shiftRefs(RecalcEngine owner, Workbook workbook, int theSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol, Workbook book, int sheet, int firstRow2, int firstCol2, int lastRow2, int lastCol2, int count, int flags)
  {
    if (this.relative && refType == 0 && this.workbook == workbook && 
       (this.sheet != null && this.sheet.getSheetNumber() >= theSheet && this.sheet.getSheetNumber() <= lastSheet))
    {
      if (workbook != book || theSheet != sheet)
      {
        int newIndex = sheet + this.sheet.getSheetNumber() - theSheet;
        if (newIndex >= book.getSheetCount())
          return;
        this.workbook = book;
        this.sheet = book.getSheetAt(newIndex);
        rebind(owner);
      }

      if (new CellRange2(firstRow, firstCol, lastRow, lastCol).covers(range))
        range.offset(firstRow2 - firstRow, firstCol2 - firstCol);
      else
      {
        if ((flags & 0x80) != 0)
        {
          if (range.getFirstCol() >= firstCol && range.getLastCol() <= lastCol)
          {
            if (range.getLastRow() >= firstRow)
              range.setLastRow(range.getLastRow() + firstRow2 - firstRow);
          }
          if (range.getFirstRow() >= firstRow && range.getLastRow() <= lastRow)
          {
            if (range.getLastCol() >= firstCol)
              range.setLastCol(range.getLastCol() + firstCol2 - firstCol);
          }
        }
        else if ((flags & 1) != 0)
        {
          if (range.getFirstCol() >= firstCol && range.getLastCol() <= lastCol)
          {
            if (range.getLastRow() >= firstRow)
              range.setLastRow(range.getLastRow() + firstRow2 - firstRow);
            else if (range.getLastRow() >= firstRow2)
              range.setLastRow(firstRow2);
            if (range.getFirstRow() >= firstRow2)
              range.setFirstRow(firstRow2);
          }
          if (range.getFirstRow() >= firstRow && range.getLastRow() <= lastRow)
          {
            if (range.getLastCol() >= firstCol)
              range.setLastCol(range.getLastCol() + firstCol2 - firstCol);
            else if (range.getLastCol() >= firstCol2)
              range.setLastCol(firstCol2);
            if (range.getFirstCol() >= firstCol2)
              range.setFirstCol(firstCol2);
          }
        }
      }
    }
  }
  

  private String getSourceName()
  {
    if (externalBook != null)
      return externalBook;
    if (workbook != null)
      return workbook.getFileName();
    if (sheet != null)
      return sheet.getBook().getFileName();
    if (nameRef != null)
      return nameRef.getWorkbook().getFileName();
    return null;
  }
  
  public void writeRecord(SheetWriter shb, SheetRef origin) throws Exception
  {
    switch (refType)
    {
      case 0:
        shb.beginRecord(81);
        shb.writeRowIndex(range.getFirstRow());
        shb.writeRowIndex(range.getLastRow());
        shb.writeColIndex(range.getFirstCol());
        shb.writeColIndex(range.getLastCol());
        break;
      case 1:
        shb.beginRecord(82);
        shb.writeString(definedName);
        break;
      case 2:
        shb.beginRecord(437);
        
        shb.writeByte((byte)(definedName.charAt(0)));
        shb.writeByte((byte)0);
        shb.writeShort((short)0);        
        break;
    }
    
    int endWorkbookName = -1;
    TextBuffer sourceName = new TextBuffer();
    if (workbook != shb.getWorkbook())
    {
      String source = getSourceName();
      if (source != null)
      {
        endWorkbookName = source.length();
        sourceName.assign(source);
        sourceName.append(']');
      }
    }
    
    if (sheetName != null)
    {
      sourceName.append(sheetName);
    }
    
    TextBuffer formatedName = new TextBuffer();
    
    if (sourceName.length > 0)
    {
      int lastPathSepIndex = -1;
      boolean foundBasePath;
      for (int nameChar = 0; nameChar < sourceName.length; nameChar++)
      {
        if (isPathSeparator(sourceName.chars[nameChar]))
          lastPathSepIndex = nameChar;
      }      
      foundBasePath = false;
      CharBuffer cb = shb.getWorkbook().getContext().obtainBuffer();

      if (lastPathSepIndex >= 0 && lastPathSepIndex < sourceName.length)
      {
        cb.reset(sourceName.chars, 0, lastPathSepIndex);
        formatedName.append('\u0001');
        
        char nextCh;
        if ((nextCh = cb.peek()) >= 'A' && nextCh <= 'Z' ||
            nextCh >= 'a' && nextCh <= 'z')
        {
          if (cb.peekAt(1) == ':')          
          {
            formatedName.append('\u0001');
            formatedName.append(Character.toUpperCase(nextCh));
            cb.position += 3;
            if (cb.peek() == '\\')
              cb.skip();
          }
        }
        else if (isPathSeparator(nextCh))
        {
          if (isPathSeparator(cb.peekAt(1)))
          {
            formatedName.append('\u0001');
            formatedName.append('@');
            cb.position += 2;
          }
          else
          {
            formatedName.append('\u0002');
            cb.skip();
          }
        }
        
        while ((nextCh = cb.nextChar()) != '\0')
        {
          if (isPathSeparator(nextCh))
          {
            formatedName.append('\u0003');
            foundBasePath = true;
          }
          else if (nextCh == '.' && cb.peek() == '.' && isPathSeparator(cb.peekAt(1)))
          {
            formatedName.append('\u0004');
            cb.position += 2;
          }
          else if (nextCh == '.' && isPathSeparator(cb.peek()))
            cb.skip();
          else
            formatedName.append(nextCh);
        }
      }
     
      if (endWorkbookName >= 0)
      {
        if (formatedName.length == 0)
          formatedName.append('\u0001');
        else if (foundBasePath)
          formatedName.append('\u0003');
        formatedName.append('[');
        sourceName.chars[endWorkbookName] = ']';

        formatedName.append(sourceName.chars, lastPathSepIndex + 1, sourceName.length - (lastPathSepIndex + 1));
      }
      else
      {
        formatedName.append('\u0002');
      
        formatedName.append(sourceName);
      }
    }

    shb.writeShort((short)shb.prepareString(formatedName.toString(), 1024));
    shb.writeStringBody();

    shb.writeByte((byte)0);
    
    shb.endRecord();
  }
  
  public boolean matches(SheetRef source)
  {
    if (source instanceof ExternalReference)
    {
      ExternalReference ref = (ExternalReference)source;
      
      return  refType == ref.refType && 
              (workbook == null ? (ref.workbook == null && externalBook != null && ref.externalBook != null && externalBook.equals(ref.externalBook)) : workbook == ref.workbook) &&
              (sheet == null ? (ref.sheet == null && sheetName != null && ref.sheetName != null && sheetName.equals(ref.sheetName)) : sheet == ref.sheet) &&
              ( (refType != 0 ? (definedName.equals(ref.definedName)) : range.sameAs(ref.range) ) ) &&
              relative == ref.relative;
    }
    return false;
  }
  
  public DrawObject findObject(Workbook w)
  {
    if (refType == 0)
    {
      if (sheet == null)
        return w.calcEngine().compileRange(range);
      
      return w.calcEngine().compileRangeRef(sheet, w, range);
    }

    if (nameRef == null)
      return null;

    if (nameRef.sheet == null)
      return w.calcEngine().compileName(nameRef);
    
    return w.calcEngine().compileExternName(w, nameRef.sheet.workbook, nameRef);
  }

  public void invalidate()
  {
  }

  public String getName()
  {
    return sheet == null ? sheetName : sheet.getName();
  }
}
