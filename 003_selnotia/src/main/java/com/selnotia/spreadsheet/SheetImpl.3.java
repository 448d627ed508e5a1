package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.k.ByteUtil;
import com.selnotia.crypto.CryptoBytes;
import com.selnotia.crypto.HashUtil;
import com.selnotia.drawing.CopyTarget;
import com.selnotia.enums.FileFormat;
import com.selnotia.index.RangeIndex;
import com.selnotia.util.CachedConst;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.ConstRef;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyMap;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SheetBase;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;
import java.lang.reflect.UndeclaredThrowableException;

public class SheetImpl extends SheetBase implements Sheet {

	//pending clear and copy operations
	private RangeFillOp clearOp;
	private CopyPasteOp copyOp;

	public CellRange2 range;

	//temp spaces
	public TextRunBuilder textBuffer;
	public CharBuffer formatStore;

	com.selnotia.spreadsheet.CellData[] cellFormats;
	//this part store the rows and cols style
	CellData[] rowStyles;

	//sort state
	CellRange2 lastRange;
	boolean dirty;
	int[] sortKeys;
	int[] rowHeights;
	int sortKeyCount;
	short[] colFlags;
	private final CellRange2 anchorRange;
	int rowCount;
	int colCount;

	//workbook
	public final Workbook workbook;

	Value lastFormula;
	int lastColIndex;
	int sheetIndex;
	public boolean autoRecalc;

	//protection state
	boolean hidden;
	int colCount2;
	boolean dirty2;
	short defaultHeight;
	private int extraFlags;
	short activeCellCol;

	//sheet basic properties
	public short sheetType;
	String sheetName;
	String codeName;

	//row/col properties
	public RowIndex rowInfo;
	public RowIndex colInfo;
	public CellRow.CellRowList rowTable; // List to store cell values
	int changeSeq;
	public final MergeList.ChangeSet changeNotifier;

	private final CachedConst cachedA;
	private final CachedConst cachedB;
	private final MutableArray annotationList;
	private final MutableArray comments;
	CalcState calcState;
	private final CachedConst cacheRef;
	private final EntryList cellIndex2;
	Options autoFilter;
	public final MutableArray cellList;
	public final RangeBuilder cellIndex;
	public final RangeBuilder colSpanIndex;
	public final ChartObject.Registry chartRegistry;

	//agile protection hash
	public String hashAlgorithm;
	public byte[] saltBytes;
	public int spinCount;
	public byte[] hashValue;

	/**
	 * Mutable reference to the enclosing sheet
	 */
	public class SheetRef extends ConstRef {
		public final SheetImpl getSheet() {
			return SheetImpl.this;
		}

		@Override
		public Mutable newCopy(CopyInfo info) {
			return ((SheetImpl) getSheet().newInstance(info)).new SheetRef(this, info);
		}

		@Override
		public void copyContents(Const c, CopyInfo info) {
			CopyContext ctx = (CopyContext) info;
			SheetRef ref = (SheetRef) c;
			CopyContext sheetCtx = new CopyContext(getSheet(), ref.getSheet());
			// The mark on the outer copy context carries over to the per-sheet context.
			if (ctx.isMarked()) {
				sheetCtx.mark();
			}
			getSheet().copy(((SheetRef) c).getSheet(), sheetCtx);
		}

		@Override
		public int compare(Const other) {
			// Only the same reference compares equal, and any other gives 1, so this defines no
			// ordering.
			return other != this ? 1 : 0;
		}

		protected SheetRef(SheetRef ref, CopyInfo info) {
			super(ref, info);
		}
	}

	/**
	 * Notifies a selection when the target range is not inside it
	 */
	public static class LeaveChecker {
		protected boolean checkLeave(Selection selection, Selection.Target target) throws XlsException {
			if (!selection.contains(target.getRowFirst(), target.getColFirst(), target.getRowLast(), target.getColLast())) {
				selection.onLeave(target);
			}
			return true;
		}
	}

  private class ChangeNotifier extends Selection.SelectionGroup
  {
    @Override
    protected void refreshAll()
    {
      // The size is read before refreshing, since the refresh may change it. The change set is
      // cleared only when something was refreshed.
      boolean b = size()>0;
      super.refreshAll();
      if(b)
      {
        SheetImpl.this.changeNotifier.clear();
      }
    }
  }

	public String extraText;

	/**
	 * Set an array formula on a range
	 * @param row1 int the first row index
	 * @param col1 int the first col index
	 * @param row2 int the last row index
	 * @param col2 int the last col index
	 * @param formula String the formula to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws XlsException
	{
		try
		{
			formatStore.assign(formula);
			setArrayFormulaParsed(row1, col1, row2, col2, formatStore, workbook.getSettings().hasFlag(0x20000000));
		}
		catch(RuntimeException e)
		{
			throw new XlsException(e);
		}
	}

	public void setColInfoFlag(boolean flag)
	{
		colInfo.setFlag(flag);
		updateLayout(false, true);
	}

	/**
	 * Set cols outline
	 * @param dtFirst the first index.
	 * @param iLevel the outline level
	 * @param dtLast the last index.
	 * @param update boolean
	 * @exception XlsException
	 */
	@Override
	public void setColOutlineLevel(int dtFirst,int iLevel, int dtLast,boolean update)
 throws XlsException {
    // Range formatting is applied before the outline change and cleared after the layout update.
    applyRangeFormat(false,true,0,dtFirst);
		colInfo.setOutlineLevel(dtFirst,iLevel,dtLast,update);
		updateLayout(false, true);
    clearRangeFormat(false,true,0,dtFirst);
  }

	/**
	 * Sets a cols's outline collapsed setting
	 * @param iCol column number
	 * @param blnCollapse boolean setting for the cols
	 * @exception XlsException
	 */
	@Override
public void setColOutlineCollapsed(int iCol, boolean blnCollapse)	throws XlsException {
		// colInfo is only called when the collapsed state actually changes.
		if (getColInfo(iCol).isCollapsed() != blnCollapse ) {
			colInfo.setCollapsed(iCol, blnCollapse);
		}
	}

  /**
   * Enable or disable sheet protection without a password
   * @param bEnableProtection boolean
   */
  @Override
  public void setEnableProtection(boolean bEnableProtection)
  {
    // Only passwordless protection can be changed here, and a stored hash makes this throw. The
    // exception is wrapped because this method declares no checked exception.
    if(hidden && defaultHeight != 0)
    {
      throw new UndeclaredThrowableException(new XlsException("InvalidPassword"));
    }
    hidden = bEnableProtection;
    if(bEnableProtection)
    {
      colCount2 = 17408;
      dirty2 = true;
    }
    defaultHeight = 0;
    workbook.setModified(true);
    workbook.notifyChange(131072);
  }

  /**
   * Enable or disable sheet protection with a password
   * @param bEnableProtection boolean
   * @param password String
   * @throws XlsException
   */
  @Override
  public void setEnableProtection(boolean bEnableProtection, String password) throws XlsException
  {
    try
    {
      setProtection(bEnableProtection,password,17408);
		}
		catch(RuntimeException e)
		{
			throw new XlsException(e);
		}
	}

	/**
	 * Set Protection
	 * @param bEnableProtection boolean
	 * @param password String
	 * @param val int the protection flags
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setProtection(boolean bEnableProtection,
	                          String password, int val) throws XlsException
	{
    short passwordHash = 0;
    // A null or empty password leaves the hash at 0. The legacy hash is kept for every format, and
    // the agile fields are only filled in for Excel2013 and Excel2016.
    if(password != null && ( password.length() > 0))
    {
      byte[] bytes = password.getBytes();
      passwordHash = PasswordHasher.legacyHash(bytes, bytes.length, false);
      if(workbook.fileFormat == FileFormat.Excel2013||workbook.fileFormat == FileFormat.Excel2016)
      {
          //agile hash
          this.hashAlgorithm = "SHA-512";
          this.saltBytes = CryptoBytes.randomBytes(16);
          this.spinCount = 100000;
          // The password is laid out as UTF-16LE by hand, low byte of each char first, so "ab"
          // becomes 61 00 62 00. The salt goes in front of these bytes before the first digest.
          byte[] pwdBytes = new byte[password.length() * 2];
          for (int i = 0; i < password.length(); i++)
          {
              char charAt = password.charAt(i);
              pwdBytes[i * 2] = (byte) charAt;
              pwdBytes[i * 2 + 1] = (byte) (charAt >> 8);
          }
          byte[] saltedBytes = CryptoBytes.concat(this.saltBytes,pwdBytes);
          byte[] hash = HashUtil.digest(this.hashAlgorithm,saltedBytes);
          // Each of the spinCount rounds digests the previous hash followed by the round counter i
          // as bytes, so the stored value depends on the salt, the password and all 100000 rounds.
          for (int i = 0; i < this.spinCount; i++)
          {
              byte[] iteration = CryptoBytes.concat(hash, ByteUtil.toBytes(i));
              hash = HashUtil.digest(this.hashAlgorithm,iteration);
          }
          this.hashValue = hash;
      }
    }
    // Changing protection while a nonzero hash is stored requires a password with the same legacy
    // hash. With a stored hash of 0, any password is accepted.
    if(hidden && defaultHeight != 0 && defaultHeight != passwordHash)
    {
      throw new XlsException("InvalidPassword");
    }
    hidden = bEnableProtection;
    if(hidden)
    {
      colCount2 = val;
      dirty2 = true;
    }
    // The hash is kept only while protected, so disabling resets it to 0 and a later call needs no
    // password. colCount2 keeps its last value when disabling.
    defaultHeight = hidden ? passwordHash : (short) 0;
    workbook.setModified(true);
    workbook.notifyChange(131072);
  }

  /**
   * Returns the packed protection state and clears it.
   * @return the password hash in the low 16 bits, the highest bit set when protected
   */
  public int consumeProtectionFlags()
  {
    // Packs the state: hash 0x1234 while protected gives 0x80001234. The stored state is cleared
    // afterwards, so a second call returns 0.
    int result = defaultHeight & 0xFFFF;
    if(hidden)
    {
      result |= 0x80000000;//sheet protected
    }
    hidden = false;
    defaultHeight = 0;
    return result;
  }

	/**
	 * Restore the packed protection state
	 * @param bits long the password hash in the low 16 bits, protected when a bit from 31 up is set
	 */
	public void setProtectionBits(long bits)
	{
	  defaultHeight = (short) (int) (bits & 0xFFFFL);
	  // Any bit from 31 up counts as protected. An int from consumeProtectionFlags still restores
	  // after sign extension, since 0x80001234 widens to 0xFFFFFFFF80001234.
	  hidden = (bits & ~0x7FFFFFFFL) != 0L;
  }

  /**
  * Set the cell entry from a string
  * @param rowFirst int the row index
  * @param colFirst int the col index
  * @param entry String the entry
  * @throws com.selnotia.util.XlsException
  */
  @Override
  public void setEntry(int rowFirst,int colFirst,String entry) throws XlsException
  {
    setEntryParsed(getBook().getSettings().getEntryParser(),rowFirst,colFirst,textBuffer.build(entry));
  }

 	/**
	 * Set cell formula
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
	 * @param formula String the formula to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setFormula(int rowFirst,int colFirst,String formula) throws XlsException
	{
		formatStore.assign(formula);
		setCellParsed(rowFirst, colFirst, false, formatStore, false,workbook.getSettings().hasFlag(0x20000000));
	}

	/**
	 * Set cell logical
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
   * @param bValue boolean the logical to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setLogical(int rowFirst,int colFirst,boolean bValue) throws XlsException
	{
	  checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)0x08);
	  if(hasValidationRules())
	  {
		  Value value = getTempBuffer();
		  value.data.putBoolean(bValue);
		  if(applyValidationRules(rowFirst, colFirst, value, true))
			return;
	  }
		getCellWithDefaults(rowFirst, colFirst, false, true, true).setBoolean(bValue);
	}

	@Override
	public void setLotusEvaluation(boolean autoRecalc)
	{
		// The workbook is marked modified only when the flag changes.
		if(this.autoRecalc != autoRecalc)
		{
			this.autoRecalc = autoRecalc;
			workbook.setModified(true);
			markDirty();
		}
	}

	/**
	 * Set cell number
	 * @param rowFirst row id
	 * @param colFirst col id
	 * @param dValue double the number to set
	 */
  public void setNumberAt(int rowFirst, int colFirst, double dValue)
  {
		// Writes without the lock check and validation rules that setNumber runs first.
		CellRecord r = getCellWithDefaults(rowFirst, colFirst, false, true, true);
		r.setDouble(dValue);
		// Style tracking only happens when the workbook has it enabled.
		if (workbook.hasStyleTracking()) {
			r.style.styleRef.track(getCellPool(), r);
    }
  }

	/**
	 * Set cell number
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
   * @param dValue double the number to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setNumber(int rowFirst,int colFirst,double dValue) throws XlsException
  {
    checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)0x08);

    if(hasValidationRules())
    {
      Value value = getTempBuffer();
      value.data.putNumber(dValue);
      if(applyValidationRules(rowFirst,colFirst, value, true))
        return;
    }
    setNumberAt(rowFirst, colFirst,dValue);
	}

	public void setAutoRecalcFlag(boolean autoRecalc)
	{
		rowInfo.setFlag(autoRecalc);
		updateLayout(false, true);
	}

	@Override
public void setRowOutlineLevel(int dtFirst, int iLevel, int dtLast, boolean update)	throws XlsException {
		// The row outline change and its layout update are grouped in one workbook update.
		workbook.beginUpdate();
		applyRangeFormat(true,false,dtFirst,0);
		rowInfo.setOutlineLevel(dtFirst,iLevel,dtLast,update);
		updateLayout(false, true);
		clearRangeFormat(true,false,dtFirst,0);
		workbook.endUpdate();
	}

	/**
	 * Sets a row's outline collapsed setting
	 * @param row row number
	 * @param blnCollapse boolean setting for the row
	 * @exception XlsException
	 */
	@Override
public void setRowOutlineCollapsed(int row, boolean blnCollapse)	throws XlsException {
		if (getRowInfo(row).isCollapsed() != blnCollapse) {
			rowInfo.setCollapsed(row, blnCollapse);
		}
	}

	/**
	 * Checks if the sheet name is valid.  Note that this DOES NOT check for duplication
	 * @param value String the name to check
	 * @exception XlsException if name is invalid
	 */
	public static void validateSheetName(String value) throws XlsException {
		// A null name passes. Otherwise the name must be 1 to 31 characters, contain none of : \ /
		// ? * [ ], and not start or end with an apostrophe.
		if (value != null && (value.length() < 1 || value.length() > 31
				|| value.indexOf(':') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('/') >= 0
				|| value.indexOf('?') >= 0 || value.indexOf('*') >= 0 || value.indexOf('[') >= 0
				|| value.indexOf(']') >= 0 || value.startsWith("'") || value.endsWith("'"))) {
			throw new XlsException("InvalidSheetName");
		}
	}
	private void checkDuplicateName(String sheetName) throws XlsException{
		// Sheets without a name are skipped, and the sheet being renamed never counts as its own
		// duplicate.
		for (int i = workbook.getSheetCount();
		(i--) > 0;) {
	        SheetImpl sd = 	workbook.getSheetAt(i);
	        if (sd != this) {
	        	String aname = sd.getName();
	        	if(aname != null && sd.matchesRowTitle(sheetName)) {
	        		throw new XlsException("DuplicateSheetName");
	            }
	        }
		}
	}
	private void reportError(String sheetName) throws XlsException{
		     // check for invalid characters
				validateSheetName(sheetName);
				// check for duplicate sheet names
				checkDuplicateName(sheetName);
	}
	/**
	 * Set sheet name
	 * @param rowtitle String
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setName(String rowtitle) throws XlsException
	{
		//check sheet name and duplicated name
		reportError(rowtitle);
		// Both name checks run first, so a rejected name leaves the old one in place.
		setRowTitle(rowtitle, true, true);
	}

	/**
	 * Set code name
	 * @param codename String
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setCodeName(String codename) throws XlsException
	{
	  workbook.checkCodeName(codename, this);
		this.codeName = codename;
	}

	/**
   * Set the code name without the unique code name check
   * @param codeName
   */
  public void setCodeNameRaw(String codeName) throws XlsException
  {
    // Skips the code name uniqueness check that setCodeName runs.
    this.codeName = codeName;
  }
	/**
	 * Set sheet type
	 * @param staticAttributes short
	 */
	@Override
	public void setSheetType(short staticAttributes)
	{
		this.sheetType = staticAttributes;
	}

	/**
	 * Set cell text for a single cell
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
	 * @param value String the text to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setText(int rowFirst,int colFirst,String value) throws XlsException
	{
		checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)0x8);

		//limitation of excel
		if(value != null && value.length() > 32767)
		{
			// Cell text is capped at 32767 characters, and longer text is refused before
			// validation.
			throw new XlsException((short)25);
		}
		if(hasValidationRules())
		{
			Value value2 = getTempBuffer();
			value2.data.putString(value);
			// A true result from the validation rules means the value is not written.
			if(applyValidationRules(rowFirst, colFirst, value2, true))
				return;
		}
		CellRecord r = getCellWithDefaults(rowFirst, colFirst, false, true, true);
		// Existing cell content is reset before the text is stored.
		r.reset2();
		r.setString(value);
	}

	@Override
	public void setHeadlessSheetViewInfo(SheetViewInfo sheetviewinfo)
	{
		SheetViewInfo myviewinfo;
		myviewinfo = getViewInfo();
		myviewinfo.assign(sheetviewinfo);
		// Replacing the view info does not count as a change to the workbook.
		workbook.setModified(false);
	}
	/**
	 * Get whether a cell is locked
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
   * @return boolean if cell locked
	 */
	@Override
	public boolean isCellLocked(int rowFirst, int colFirst)
	{
		CellRecord cr = getCell(rowFirst, colFirst);
		CellData s;
		if (cr == null)
		{
			s = getRowInfo(rowFirst).getFormat();
			if (!s.isDefined() )
				s = getColInfo(colFirst).getFormat();
		}
		else
		{
			s = cr.getStyle();
		}
		return s.isLocked();
	}

  /**
	 * Checks whether the rectangle range is locked
   * @param rowFirst int the first row index
   * @param colFirst int the first col index
 	 * @param rowLast int the last row index
	 * @param colLast int the last col index
   * @param action short the checks to run
   * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void checkLocked(int rowFirst,int colFirst,int rowLast,int colLast,short action) throws XlsException
	{
		// Bit 0x1 checks locked cells, but only when the sheet does not allow 0x10000000. Bit 0x2
		// checks that no array formula is cut.
		boolean lock_cell = ((action & 0x1) != 0 ) && ( !isAllowed(0x10000000));
		boolean lock_array = ((action & 0x2) != 0 ) && ( workbook.hasArrayFormulas());
    boolean clearformat = ((action & 0x4000) != 0);
 		if(lock_cell | lock_array)
		{
			if(lock_cell) //add content / cell operation
			{
				// When lock checking applies and 0x20000000 is not allowed either, the operation
				// is refused before any cell is looked at.
				if( (!isAllowed(0x20000000 )))
				{
					throw new XlsException("LockedCells");
				}
			}
			int maxCols = colLast;
			int row = rowFirst;
			int maxRows = rowLast;
			//can be shorter to the boundary
			if(maxRows>getLastRowIndex()) maxRows = getLastRowIndex();
			for(;row<=maxRows;row++)
			{
				int col = colFirst;
				int lastCol = colLast;
				CellRow cr = rowTable.getRow(row);
				if(cr != null)
				{
					//can be smaller to the real right
					if(lastCol>cr.getLastIndex()) lastCol = cr.getLastIndex();
					for(;col<=lastCol;col++)
					{
						CellRecord r = cr.cells[col];
						if(lock_cell)
						{
							// Lock lookup order matches isCellLocked: the cell's own style, else
							// the row format when defined, else the column format.
							CellData s;
							if(r == null)
							{
								s = getRowInfo(row).getFormat();
								if (!s.isDefined() )
									s = getColInfo(col).getFormat();
							}
							else
							{
								s = r.getStyle();
							}
							if( s.isLocked() )
							{
								throw new XlsException("LockedCells");
							}
						}
						//for array address
						if(r != null && lock_array && r.isArrayFormula())
						{
							DrawObject o = r.getOwner();
							// An array formula whose owner range reaches outside the target range
							// is refused, so it is never changed in part.
							if( o.getFirstRow() < rowFirst || o.getLastRow() > rowLast ||
									o.getFirstCol() < colFirst || o.getLastCol() > colLast)
							{
								throw new XlsException("PartialArrayFormula");
							}
						}
					}
				}
				//for non exist cell
				if(lock_cell && col<=colLast)
				{
					CellData s = getRowInfo(row).getFormat();
					if (s.isDefined())
					{
            if(s.isLocked())
            {//row locked?
              throw new XlsException("LockedCells");
            }
					}
					else if(col<=maxCols)
					{
						int maxColsLast = maxCols;
						//shrink the region for next locked checking
						maxCols = col-1;
						do
						{
							RowInfo c = getColInfo(col);
							if( c.getFormat().isLocked() )
							{
								throw new XlsException("LockedCells");
							}
							// Jumps to the end of the column run sharing this format instead of
							// visiting every column.
							col = c.getLast() + 1;
						}
						while(col<=maxColsLast);
					}
				}
			}
			//check the row/col formats of the rows after the stored ones
			if(lock_cell)
			{
				RowInfo f;
      	// Steps over whole runs of rows that share one format.
      	for(;row<=rowLast;row = f.getLast() + 1)
      	{
      		f =	getRowInfo(row);
      		if (f.getFormat().isDefined())
					{
						if( f.getFormat().isLocked() )
						{
							throw new XlsException("LockedCells");
						}
					}
					else if(colFirst<=maxCols)
					{
						RowInfo c;
						for(int cc1 = colFirst;cc1<=maxCols;cc1 = c.getLast() + 1)
						{
							c = getColInfo(cc1);
							if( c.getFormat().isLocked() )
							{
							  throw new XlsException("LockedCells");
							}
						}
						maxCols = colFirst;
					}
      	}
			}
		}

    if ((action & 4) != 0)
    {
      // Bit 0x4 tells each selection that overlaps the range, without fully containing it, that
      // the target leaves it.
      Selection.Target tmpt = ((Selection.Target)null).create(this,rowFirst,colFirst,rowLast,colLast);

			RangeIndex.Cursor visitor = cellIndex.query(null, rowFirst,
																											colFirst,
																											rowLast,
																											colLast);
			while (visitor.hasNext()) {
				Selection r = (Selection) visitor.next();
				if(!r.contains(rowFirst, colFirst, rowLast, colLast)) {
					r.onLeave(tmpt);
        }
      }
			visitor.close();
    }
    // Bits 0x8, 0x10 and 0x20 forward formatting, clearing and merging to each editor overlapping
    // the range. Bit 0x4000 marks the formatting as clearing.
    if((action & 0x38) != 0)
    {
			boolean bFormating = (action & 0x8) != 0;
      boolean bClearOp = (action & 0x10) != 0;
      boolean bMergeOp = (action & 32) !=0;
			RangeIndex.Cursor visitor = colSpanIndex.query(null, rowFirst,
																											colFirst,
																											rowLast,
																											colLast);
			while (visitor.hasNext()) {
				SheetEditor r = (SheetEditor) visitor.next();
				if(bFormating) {
					r.setCellFormatting(rowFirst, colFirst, rowLast, colLast, clearformat);
        }
        if(bClearOp)
        {
          r.clearRange2(rowFirst, colFirst, rowLast, colLast);
        }
        if(bMergeOp) {
					r.mergeRange(rowFirst, colFirst, rowLast, colLast);
        }
      }
			visitor.close();
    }
  }

  /**
   * Checks whether the worksheet allows the operation
   * @param value int the value to check for
   */
	@Override
	public void checkAllowed(int value) throws XlsException
	{
		if (!isAllowed(value))
		{
			throw new XlsException("SheetIsProtected");
		}
	}

	/**
	 * Clear a range of cells
	 * @param rowFirst int
	 * @param colFirst int
	 * @param rowLast int
	 * @param colLast int
	 * @param deleterow boolean
	 * @param cetype short
	 */
	@Override
	public void clear(int rowFirst,int colFirst,int rowLast,int colLast,boolean deleterow,
										short cetype,short sctype,boolean rangeShift) throws XlsException
	{
		clearRegionOp(rowFirst, colFirst, rowLast, colLast,deleterow,cetype,sctype,rangeShift,true,false,false);
	}

	/**
	 * Start clearing a range of cells
	 * @param rowFirst int
	 * @param colFirst int
	 * @param rowLast int
	 * @param colLast int
	 * @param deleterow
	 * @param cetype short
	 */
	public void clearRegion(int rowFirst, int colFirst, int rowLast, int colLast, boolean deleterow, short cetype,short sctype,boolean rangeShift) throws XlsException {
		beginClearOp(rowFirst, colFirst, rowLast, colLast,deleterow,cetype,sctype,rangeShift,true,false,false);
	}

	private void beginClearOp(int rowFirst,int colFirst,int rowLast,int colLast,
		boolean rowOnly,short clearType,short clearCN,boolean rangeshift,
		boolean contentBlock, boolean linkBlock,boolean commentBlock) throws XlsException
	{
		clearOp = new RangeFillOp(rowFirst, colFirst, rowLast, colLast,rowOnly,clearType,clearCN,rangeshift,
		contentBlock,linkBlock, commentBlock);
	}

	/**
	 * Finish clear op
	 */
	public void endClearOp()
	{
		// Does nothing when no clear is pending, so repeated calls are harmless.
		if(clearOp != null)
		{
			clearOp.dispose();
			clearOp = null;
		}
	}
	private void clearRegionOp(int rowFirst,int colFirst,int rowLast,int colLast,
		boolean rowOnly,short clearType,short clearCN,boolean rangeshift,boolean contentBlock, boolean linkBlock,boolean commentBlock) throws XlsException
	{
		beginClearOp(rowFirst,colFirst,rowLast,colLast,rowOnly,clearType,clearCN,rangeshift,
									contentBlock,linkBlock, commentBlock);
		finishClear();
	}
  /**
   * Apply the pending clear and release it
   */
	public void finishClear() {
		// Requires a pending clear from beginClearOp. The operation is released after it is
		// applied.
		clearOp.apply();
		endClearOp();
	}

  private void notifyCopy(Workbook book,int rowFirst,int colFirst,int rowLast,int colLast,
                          int CE,int CN,
                          Workbook tarbook,int tarrowFirst,int tarcolFirst,int tarrowLast,int tarcolLast,int SCE,int SCN,int SCECN,boolean bBacthNotify)
  {
    // Copy notifications reach the calc engine only when one exists and batch notification is
    // requested.
    if(workbook.getCalcEngine() != null && bBacthNotify)
    {
      workbook.getCalcEngine().onCopy(book,
                               rowFirst,
                               colFirst,
                               rowLast,
                               colLast,
                               CE,
                               CN,
                               tarbook,
                               tarrowFirst,
                               tarcolFirst,
                               tarrowLast,
                               tarcolLast,
                               SCE,
                               SCN,
                               SCECN);
    }
  }

	public void beginCopy( CellRange2 range, Sheet sheet, CellRange2 desrange,
	                       Sheet desSheet,short CE,boolean BR,short CN,boolean shift,
	                       boolean ispaste,boolean showDialog) throws XlsException
	{
    copyOp = new CopyPasteOp(range,sheet,desrange,desSheet,CE,BR,CN,shift,ispaste,showDialog);
	}

	/**
   * Finish copy/paste operation
   */
	public void endCopy(){
		// Does nothing when no copy is pending, so repeated calls are harmless.
		if(copyOp != null)
		{
			copyOp.clearBuffers();
			copyOp = null;
		}
	}

	@Override
	public void copyRange(CellRange2 ra,Sheet sa, CellRange2 rt,Sheet st,
	                       short oper, boolean cmn, short decop, boolean asdef) throws XlsException
	{
		copyRegion(ra,sa,rt,st,oper, cmn,decop, asdef,false);
	}

	/**
	 * Copy range
	 * @param ra the source range
	 * @param sa the source sheet
	 * @param rt the target range
	 * @param st the target sheet
	 * @param CE short
	 * @param cmn boolean
	 * @param CN short
	 * @param shift boolean
	 * @param asdef boolean
	 */
	public void copyRegion(CellRange2 ra, Sheet sa, CellRange2 rt, Sheet st, short CE, boolean cmn,short CN, boolean shift,boolean asdef) throws XlsException
	{
		beginCopy(ra,sa,rt,st,CE, cmn,CN, shift, asdef,false);
		finishCopy();
	}

  /**
   * Apply the pending copy and release it
   * @throws com.selnotia.util.XlsException
   */
	public void finishCopy() throws XlsException
	{
		// Requires a pending copy from beginCopy. The operation is released after it is applied.
		copyOp.applyCopy();
		endCopy();
	}

	@Override
	public RowInfo getColInfo(int col)
  {
		return colInfo.get(col);
  }

  @Override
  public RowInfo getRowInfo(int row)
  {
		return rowInfo.get(row);
  }

  @Override
public CellData getTmpFormat(CellRecord r,int cc,int colLast,int last_index)
  {
    // A stored cell gives its own style; otherwise the format comes from the row and column info.
    return ( r ==null)?getTmpFormat(cc,colLast,last_index):r.style;
  }

  @Override
  public void clear()
  {
    clearSheet(false);
  }

	@Override
protected Mutable createCopy(CopyInfo info) {
		return new SheetImpl(this, info);
	}

  /**
   * Compare cells at row1 and row2, returns the result of the comparison
   * @param row1 the 1st row to compare
   * @param row2 the 2nd row to compare
   * @return Returns the comparison result:
   *  <ul>
   * <li>&lt; 0 -- row1 is less than row2</li>
   * <li>&gt; 0 -- row1 is greater than row2</li>
   * <li>== 0 -- row1 is equal to row2</li>
   * </ul>
   */
  public int compareCells(int row1, int row2)
  {
    int r = 0;
    int a = row1;
    int b = row2;
    // With several sort keys the comparison runs three passes through compareValueInPass. With one
    // key, a single compareValue pass is made.
    int sortbyrawdata = (sortKeyCount <= 1) ? 1 : 3;
    for (int z = 0; z < sortbyrawdata; z++)
    {
      for (int i = 0; i < sortKeyCount; i++)
      {
        // Keys are 1-based offsets into lastRange, and a negative key sorts descending. Key -2
        // with the range starting at column 3 compares column 4, descending.
        int cell = sortKeys[i];
        if(cell<0) cell = -cell;
        CellRecord xf1;
        CellRecord xf2;

      	// When dirty, a and b are rows and keys select columns; otherwise a and b are columns and
      	// keys select rows.
      	if(dirty)
      	{
      		int col = lastRange.getFirstColumn() + cell - 1;
      		xf1 = getCell( a, col);
      		xf2 = getCell( b, col);
      	}
      	else
      	{
      		int row = lastRange.getFirstRow() + cell - 1;
      		xf1 = getCell(row, a);
      		xf2 = getCell(row, b);
      	}

        if (xf1 != null && !xf1.isEmpty())
        {
          // Empty cells always sort after non-empty ones. This return comes before the descending
          // flip, so the key's direction does not affect it.
          if (xf2 == null || xf2.isEmpty())
            return -1;
          r = (sortbyrawdata <=1) ?
            xf1.compareValue(workbook.getSettings(), xf2, true, true): xf1.compareValueInPass(z, workbook.getSettings(), xf2, true, true);
        }
        else //clear cell is equal to empty cell
        {
          if (xf2 != null && !xf2.isEmpty())
            return 1;
          r = 0;
        }

        if (r !=0)
        {
          if(sortKeys[i]<0) r = -r;
          break;
        }
      }
      if (r != 0)
        break;
    }
    //equal rows keep their original order
    return (r != 0) ? r : (a - b);
  }

  void copyViews(SheetViewInfo sv,CopyContext cp)
  {
  	SheetImpl sheet = sv.getOwnerSheet();
  	// The context is bound only when the view belongs to another sheet.
  	if(sheet != this)
  	{
  		cp.bind(this, sheet);
  	}
		int i = cellIndex2.count();
  	while (i-- > 0)
  	{
  		SheetViewInfo view = cellIndex2.itemAt(i);
  		if(view != sv)
  		{
  			cp.beginItem();
  			view.copy(sv,cp);
  			cp.endItem();
  		}
  	}
  }

  @Override
protected void copyFrom(Const orig, CopyInfo info, CopyMap map)
 {
		SheetImpl rOrig = (SheetImpl) orig;
		CopyContext c = (info instanceof CopyContext) ? (CopyContext) info
				: new CopyContext(info);
		c.bind(this, rOrig);
		boolean bCloneDirtyData = !c.skipsCellData();
		// A null copy target means a full copy; protection, names, comments, calc state and the
		// filter are copied only then.
		boolean bServerCopy = info.getTarget() == null;
		boolean bCloneDecorate = bServerCopy || (info.getTarget() == CopyTarget.DEFAULT);
		CopyMap.Copier copier = map.sharedCopier();
		if(bServerCopy)
		  copier.copyInto(rOrig.workbook, this.workbook,info);

		copier = map.valueCopier();
		if(bServerCopy)
		this.lastFormula = (Value) copier.copy(rOrig.lastFormula,this.lastFormula,info);

		copier = map.copierFor(info);
    this.sheetIndex = copier.copy(rOrig.sheetIndex,this.sheetIndex,info);

		copier = map.fieldCopier();
		if(bServerCopy)
		{
			this.autoRecalc = copier.copy(rOrig.autoRecalc,this.autoRecalc,info);
			this.hidden = copier.copy(rOrig.hidden,this.hidden,info);
			this.colCount2 = copier.copy(rOrig.colCount2,this.colCount2,info);
			this.dirty2 = copier.copy(rOrig.dirty2,this.dirty2,info);
			this.defaultHeight = copier.copy(rOrig.defaultHeight,this.defaultHeight,info);
			this.extraFlags = copier.copy(rOrig.extraFlags,this.extraFlags,info);
			this.activeCellCol = copier.copy(rOrig.activeCellCol,this.activeCellCol,info);
			this.sheetType = copier.copy(rOrig.sheetType,this.sheetType,info);
			this.sheetName = (String) copier.copy(rOrig.sheetName,this.sheetName,info);
			this.codeName = (String) copier.copy(rOrig.codeName,this.codeName,info);

			// Row/column info and the cell table are copied only in a full copy that does not skip
			// cell data.
			if(bCloneDirtyData)
			{
				this.rowInfo = (RowIndex) copier.copy(rOrig.rowInfo,this.rowInfo,info);
				this.colInfo = (RowIndex) copier.copy(rOrig.colInfo,this.colInfo,info);
      }
			if(bCloneDirtyData)
			{
				copier.copy(rOrig.rowTable,this.rowTable,info);
			}
      this.changeSeq = copier.copy(rOrig.changeSeq, this.changeSeq,info);
		}
		copier.copy(rOrig.changeNotifier,this.changeNotifier,info);
		copier.copy(rOrig.chartRegistry, this.chartRegistry,info);
		if(bCloneDecorate)
		{
			copier.copy(rOrig.cachedA, this.cachedA,info);
			copier.copy(rOrig.cachedB, this.cachedB,info);
		}
		if(bServerCopy)
		{
			copier.copy(rOrig.comments, this.comments,info);
			this.calcState = (CalcState) copier.copy(rOrig.calcState,this.calcState,info);
			copier.copy(rOrig.cacheRef, this.cacheRef,info);
		}
		copier.copy(rOrig.annotationList, this.annotationList,info);
    copier.copyInto(rOrig.cellIndex2, this.cellIndex2,info);
		// The base state is copied after the fields above and before the post-copy items such as
		// the filter and the range indexes.
		super.copyFrom(orig,info,map);

		copier = map.postCopier();
		if (bServerCopy)
				this.autoFilter = (Options) copier.copy(
				rOrig.autoFilter, this.autoFilter,info);

		if (bCloneDecorate)
		{
			copier.copy(rOrig.cellList, this.cellList,info);
			copier.copy(rOrig.cellIndex,this.cellIndex,info);
			copier.copy(rOrig.colSpanIndex,this.colSpanIndex,info);
		}
  }

  public void fillFormats(int row1, int col1, int row2, int col2,CellGrid rf)
  {
  	// Bounds are inclusive, so rows 2 to 4 give 3 grid rows.
  	int rows = row2-row1+1;
  	int cols = col2-col1+1;
  	rf.resize(rows,cols);
  	for (int i = 0; i < rows; i++)
		{
  		CellRow r = getCellStyle(row1+i);
  		CellValue[] rr = rf.rowAt(i);
  		for(int j=0;j<cols;j++)
  		{
  			CellRecord cr = r==null?null:r.cellAt(col1 + j);
  			if(cr != null)
  			{
  				rr[j].setFrom(cr);
  			}
  			else
  			{
  				// Missing rows and cells yield empty entries, so every grid slot is overwritten.
  				rr[j].setEmpty();
  			}
  		}
		}
  }
}
