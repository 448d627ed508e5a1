/*
 * Holds one cell format record: its font, number format and style references, fill pattern, two
 * border colors, alignment, protection settings and change flags, plus a second group of
 * style-sheet xf settings that compare and assign leave out. A record starts empty from the
 * constructor and is filled either by init or by assign from another record. compare returns 0 for
 * a match and 1 otherwise. When a CopyContext reports an import, assign and compare map the shared
 * references and the border colors between the source and target workbooks. mergeFrom layers the
 * flagged attribute groups of another record onto this one, and parent and basedOn link the record
 * to other formats.
 */
package com.selnotia.ss;

import com.selnotia.format.Alignment;
import com.selnotia.format.ColorPalette;
import com.selnotia.format.FontSpec;
import com.selnotia.format.RGBColor;
import com.selnotia.util.BaseEntry;
import com.selnotia.util.Const;
import com.selnotia.util.FontRef;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

/**
 * Holds the style attributes of a cell format record.
 */
public class CellFormatEntry extends BaseEntry {

	/**
	 * Copied by assign but not checked by compare, so two records that differ only here still
	 * compare as equal.
	 */
	short xfCode;

	/**
	 * loading and pending are changed only through their mark and clear methods, and neither
	 * assign nor compare reads them.
	 */
	boolean loading;
	boolean pending;

    /** Cell fill pattern */ 
    public byte pattern;

    /** Specifies the color of the left border. */
	public RGBColor leftBorder = new RGBColor(0);

    /** Specifies the color of the right border. */
	public RGBColor rightBorder = new RGBColor(0);

	/**
	 * <p>
	 * Specifies types of cell: Style attributes, Column info, row info, or other user-defined classes. This
	 * is an internal attibute use to differentiate different type of cell formats.
	 * </p>
	 */
    private short objectType;
    /**
     * setObjectType and setExtraValue keep this value and objectType consistent with each other.
     */
    private int extraValue;

    public short rowIndex;
    public short colIndex;

    public short protectionFlags;

    /** True when the cell is locked */
    public boolean locked;

    /** Describes cell alignment, border type */
	public Alignment alignment;

    public boolean wrapText;
    
    public boolean shrinkToFit;
    
    public boolean indented;

	boolean quotePrefix;
	
	private boolean styleApplied;

    short legacyIndex;

	public boolean cellHidden;
    
    public boolean indentFlag;

    public boolean fontChanged;

    public boolean numberFormatChanged;

    public boolean alignmentChanged;

	public boolean protectionChanged;

	public boolean patternChanged;

	public boolean borderChanged;
	
    public FontSpec numberFormat;
         
    /**
     * setUsedIndexFlag passes the used mark on to this format; compare matches it with equals on
     * import and by identity otherwise.
     */
    public CellFormatEntry parent;

    public FontRef fontRef;
    
    transient StyleRef styleRef;
    
    public short colorIndex;

    public int ownerRefs;

    public int sharedRefs;

    public byte[] rawData = null;

    public boolean needsRefresh = false;
    public boolean keepAlive = false;
    
    /**
     * assign duplicates this through the copy info, and compare matches it against
     * RefFormat.lookup of the other record's basedOn.
     */
    CellFormatEntry basedOn;
    
    /**
     * assign resets both cached variants to null, because the attributes they were derived from
     * have changed.
     */
    transient CellFormatEntry cachedLockedVariant;
    
    transient CellFormatEntry cachedNoWrapVariant;

    /** The settings that a style sheet xf reads: vertical alignment (0 top to 4 distributed),
     * hidden, rotation code, reading order and gradient fill. */
    public int verticalAlignment;
    public short horizontalAlignment;
    public boolean hidden;
    public short rotation;
    public short readingOrder;
    public int indent;
    public com.selnotia.enums.ExcelGradientStyle gradientStyle;
    public int gradientVariant;
    public RGBColor fontColor = new RGBColor(true);
    /** The xf attributes that tell which parts the format applies. */
    public boolean applyNumberFormat;
    public boolean applyFont;
    public boolean applyFill;
    public boolean applyBorder;
    public boolean applyAlignment;
    public boolean applyProtection;
    /** The font and the number format of the style sheet entry. */
    public FontSpec font;
    public com.selnotia.util.NumberFormatStyle numberFormatStyle;
    
  @Override
  public Mutable newInstance(CopyInfo info) {
    // The new record carries only a fresh Alignment; its content arrives later through assign.
    return new CellFormatEntry();
  }

  @Override
  public int compare(Const item, CopyInfo info) {
    // A null info passes the cast and leaves bImport false, so the record is compared field by
    // field by identity.
    CopyContext ctx = (CopyContext) info;
    CellFormatEntry rec2 = (CellFormatEntry) item;
    boolean bImport = ctx != null && ctx.isImporting();
    boolean samePar;
    // Two null parents count as the same; under import the parents are compared with equals, while
    // outside import the parent is compared by identity in the expression below.
    samePar = bImport && ((parent == null && rec2.parent == null) || (parent != null && rec2.parent != null && parent.equals(rec2.parent)));
    // colorIndex is compared only outside import. On import each border color is resolved to an
    // RGB value, using the target palette for this record and the source palette for the other, so
    // this record must already belong to the target.
    return ((bImport ? (numberFormat.equals(rec2.numberFormat) && samePar && fontRef.equals(rec2.fontRef)
        && styleRef.equals(rec2.styleRef)) : (numberFormat == rec2.numberFormat && parent == rec2.parent
        && fontRef == rec2.fontRef && styleRef == rec2.styleRef && colorIndex == rec2.colorIndex))
        && wrapText == rec2.wrapText
        && shrinkToFit == rec2.shrinkToFit && indented == rec2.indented
        && quotePrefix == rec2.quotePrefix && styleApplied == rec2.styleApplied
        && basedOn == RefFormat.lookup((SharedConst) rec2.basedOn, info)
        && cellHidden == rec2.cellHidden && indentFlag == rec2.indentFlag
        && objectType == rec2.objectType && extraValue == rec2.extraValue
        && rowIndex == rec2.rowIndex && colIndex == rec2.colIndex
        && protectionFlags == rec2.protectionFlags && locked == rec2.locked
        && fontChanged == rec2.fontChanged
        && numberFormatChanged == rec2.numberFormatChanged && alignmentChanged == rec2.alignmentChanged
        && protectionChanged == rec2.protectionChanged && patternChanged == rec2.patternChanged
        && borderChanged == rec2.borderChanged && pattern == rec2.pattern &&
        // check colors
        (bImport ? ctx.getTarget().getPalette().getColor(leftBorder.getIndex())
            == ctx.getSource().getPalette().getColor(rec2.leftBorder.getIndex())
            && ctx.getTarget().getPalette().getColor(rightBorder.getIndex())
                == ctx.getSource().getPalette().getColor(rec2.rightBorder.getIndex())
            : leftBorder.sameAs(rec2.leftBorder) && rightBorder.sameAs((rec2.rightBorder)))
        && (alignment.matches(rec2.alignment)) && ownerRefs == rec2.ownerRefs && sharedRefs == rec2.sharedRefs) ? 0 : 1;
  }

  /**
   * Copies every attribute from the source. Alignment is copied into this object's own instance,
   * the border colors are taken by reference, and basedOn is duplicated through info. The info
   * must be a non-null CopyContext, because isImporting is called on it unconditionally.
   */
  @Override
  public void assign(Const item, CopyInfo info) {
    CellFormatEntry srcFormat = (CellFormatEntry) item;
    CopyContext ctx = (CopyContext) info;
    // These references come straight from the source and are replaced with target-table entries
    // further down when importing.
    this.numberFormat = srcFormat.numberFormat;
    this.parent = srcFormat.parent;
    this.fontRef = srcFormat.fontRef;
    this.styleRef = srcFormat.styleRef;
    this.colorIndex = srcFormat.colorIndex;

    this.pattern = srcFormat.pattern;
    this.ownerRefs = srcFormat.ownerRefs;
    this.sharedRefs = srcFormat.sharedRefs;
    // Both records now share the same RGBColor objects until an import replaces them.
    this.leftBorder = srcFormat.leftBorder;
    this.rightBorder = srcFormat.rightBorder;
    this.objectType = srcFormat.objectType;
    this.extraValue = srcFormat.extraValue;
    this.rowIndex = srcFormat.rowIndex;
    this.colIndex = srcFormat.colIndex;
    this.protectionFlags = srcFormat.protectionFlags;
    this.locked = srcFormat.locked;

    // Copies into this record's own Alignment, which the constructor guarantees exists, so later
    // edits to the source do not reach this record.
    this.alignment.setFrom(srcFormat.alignment);
  
    this.xfCode = srcFormat.xfCode;
    this.wrapText = srcFormat.wrapText;
    this.shrinkToFit = srcFormat.shrinkToFit;
    this.indented = srcFormat.indented;
    this.quotePrefix = srcFormat.quotePrefix;
    this.styleApplied = srcFormat.styleApplied;
    this.legacyIndex = srcFormat.legacyIndex;
  
    this.basedOn = (srcFormat.basedOn != null) ? (CellFormatEntry)srcFormat.basedOn.duplicate(info) : null;
    this.cellHidden = srcFormat.cellHidden;
    this.indentFlag = srcFormat.indentFlag;
    
    this.fontChanged = srcFormat.fontChanged;
    this.numberFormatChanged = srcFormat.numberFormatChanged;
    this.alignmentChanged = srcFormat.alignmentChanged;
    this.protectionChanged = srcFormat.protectionChanged;
    this.patternChanged = srcFormat.patternChanged;
    this.borderChanged = srcFormat.borderChanged;
   
    // ctx is dereferenced here without a null check, so a null info fails at this point.
    if (ctx.isImporting()) {
      // Each shared reference is imported from the source workbook's table into the matching
      // target table, and the result replaces the reference copied from the source.
      this.numberFormat = (FontSpec) ctx.getTarget().numberFormats.importItem(ctx.getSource().numberFormats, this.numberFormat,
          ctx);
      this.fontRef = (FontRef) ctx.getTarget().fontRefs.importItem(ctx.getSource().fontRefs, this.fontRef, ctx);
      this.styleRef = (StyleRef) ctx.getTarget().styleRefs.importItem(ctx.getSource().styleRefs, this.styleRef, ctx);
      // border colors
      ColorPalette newColors = ctx.getTarget().getPalette();
      ColorPalette oldColors = ctx.getSource().getPalette();
      // Example: the left border has index i and the source palette gives RGB value c at i. If the
      // target palette also holds c at i, the color object is kept; otherwise it is replaced by
      // the nearest target index to c.
      int color = oldColors.getColor(leftBorder.getIndex());
      if (newColors.getColor(leftBorder.getIndex()) != color) {
        leftBorder = new RGBColor((byte) newColors.findNearestIndex(color, 1));
      }
      color = oldColors.getColor(rightBorder.getIndex());
      if (newColors.getColor(rightBorder.getIndex()) != color) {
        rightBorder = new RGBColor((byte) newColors.findNearestIndex(color, 0));
      }
    }
    // Runs after every attribute is set, so the cached variants are never built from the old
    // values.
    cachedLockedVariant = null;
    cachedNoWrapVariant = null;
  }

    public boolean isBorderChanged() {
        return borderChanged;
    }
    public FontRef getFontRef() {
        return fontRef;
    }
    
    public short getPattern() {
        return pattern;
    }
  
    public RGBColor getLeftBorder() {
        return leftBorder;
    }
  
    public RGBColor getRightBorder() {
        return rightBorder;
    }
  
    public FontSpec getNumberFormat() {
        return numberFormat;
    }
    
    public Alignment getAlignment() {
        return alignment;
    }

    public boolean isWrapText() {
        return wrapText;
    }
    
    public boolean isCellHidden() {
        return cellHidden;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public short getColIndex() {
        return colIndex;
    }
    
    public short getObjectType() {
        return objectType;
    }
    
    public int getExtraValue() {
        return extraValue;
    }
    
    public short getRowIndex() {
        return rowIndex;
    }

    @Override
    public void setUsedIndexFlag() {
        // Marks this record first and then its parent, so a format in use keeps its parent in use
        // too.
        super.setUsedIndexFlag();
        // mark the parent format as used too
        if (parent != null && parent != this) parent.setUsedIndexFlag();
    }  

  /**
   * Creates a new cell format object.
   */
  CellFormatEntry() {
      // Created here because assign, init and mergeFrom call methods on alignment without checking
      // it for null.
      alignment = new Alignment();
  }

	/**
	 * Initializes all attributes of this format.
	 */
	void init(FontSpec numberFormat, FontRef fontRef, StyleRef styleRef, boolean wrapText, boolean shrinkToFit, 
            boolean quotePrefix, boolean styleApplied, int legacyIndex, CellFormatEntry basedOn, short objectType, int extraValue, 
            boolean cellHidden, short rowIndex, short colIndex, boolean locked, short protectionFlags, boolean fontChanged, 
            boolean numberFormatChanged, boolean alignmentChanged, boolean protectionChanged, boolean patternChanged, boolean borderChanged, 
            int pattern, int leftBorder, int rightBorder, boolean indentFlag) {
		// init always clears parent and sets colorIndex to 0, whatever the record held before.
		this.numberFormat = numberFormat;
		this.parent = null;
		this.fontRef = fontRef;
		this.styleRef = styleRef;
		this.colorIndex = 0;
        
        this.wrapText = wrapText;
        this.shrinkToFit = shrinkToFit;
      
		this.quotePrefix = quotePrefix;
        this.styleApplied = styleApplied;

		// legacyIndex, pattern and the two border indexes are narrowed to short or byte, so values
		// outside those ranges wrap.
		this.legacyIndex = (short)legacyIndex;
        this.basedOn = basedOn;
		this.objectType = objectType;
		this.extraValue = extraValue;
		this.cellHidden = cellHidden;
        this.indentFlag = indentFlag;

		this.rowIndex = rowIndex;
        this.colIndex = colIndex;

		this.locked = locked;
        this.protectionFlags = protectionFlags;

		this.fontChanged = fontChanged;
        this.numberFormatChanged = numberFormatChanged;
        this.alignmentChanged = alignmentChanged;
        this.protectionChanged = protectionChanged;
        
        this.patternChanged = patternChanged;
        this.borderChanged = borderChanged;
		
		this.pattern = (byte)pattern;
		this.leftBorder = new RGBColor((byte)leftBorder);
		this.rightBorder = new RGBColor((byte)rightBorder);
		// Resets alignment to zeros and five fresh colors of index 0; init leaves indented
		// unchanged.
		alignment.init(0, 0, 0, 0, 0, new RGBColor(0), new RGBColor(0),
				new RGBColor(0), new RGBColor(0), new RGBColor(0), false, false);
	}
	
    /**
     * Returns the object type; when unset it is derived from the column index.
     */
    short getEffectiveType() {
        short type = this.objectType;
        // An explicit objectType wins. With type 0, a colIndex of 91 gives 2, a negative colIndex
        // gives 3 and any other nonzero colIndex, such as 5, gives 1; a colIndex of 0 keeps the
        // type at 0.
        if (type == 0 && this.colIndex != 0) {
            if (this.colIndex == 91) type = 2;
            else if (this.colIndex < 0) type = 3;
            else type = 1;
        }
        return type;
    }
    
    /**
     * Determines if this RowCol entry describes lineinfo properties of the current col
     */
    boolean isColumnLine() {
        // Object types 0 to 2 and 6 count here, so types 2 and 6 satisfy both this test and
        // isRowLine.
        return (!cellHidden && colIndex == 0 && (objectType <= 2 || objectType == 6));
    }

    /**
     * Determines if this RowCol entry describes lineinfo properties of the current row
     */
    boolean isRowLine() {
        // Only a visible entry with colIndex 0 qualifies, and only for object types 2, 3 or 6.
        return (!cellHidden && colIndex == 0 && (objectType == 2 || objectType == 3 || objectType == 6));
    }

	/**
	 * Copies the attribute groups that are flagged as changed in the other format.
	 */
	void mergeFrom(CellFormatEntry other) {

		// Each group flag is only ever set to true here, never cleared, so this record accumulates
		// the groups changed by every merged record.
		if (other.fontChanged) {
			fontChanged = true;

			fontRef = other.fontRef;
			styleRef = other.styleRef;
			colorIndex = other.colorIndex;
		}
		if (other.numberFormatChanged) {
			numberFormatChanged = true;
			numberFormat = other.numberFormat;
		}
		if (other.alignmentChanged) {
			alignmentChanged = true;

			// The alignment group carries the hidden flag, object type, extra value, row and
			// column indexes, lock state, protection flags and indented.
			this.cellHidden = other.cellHidden;
			this.objectType = other.objectType;
			this.extraValue = other.extraValue;

			this.rowIndex = other.rowIndex;
            this.colIndex = other.colIndex;

			this.locked = other.locked;
            this.protectionFlags = other.protectionFlags;

            this.indented = other.indented;
        }
		if (other.protectionChanged) {
			protectionChanged = true;
			// The protection group copies the whole alignment object into this record's own
			// instance.
			alignment.setFrom(other.alignment);
		}
		if (other.patternChanged) {
			
			patternChanged = true;
			pattern = other.pattern;
			// The pattern group takes the border color objects by reference, so both records share
			// them afterwards.
			leftBorder = other.leftBorder;
			rightBorder = other.rightBorder;
			
		}
		if (other.borderChanged) {
			borderChanged = true;
            // The border group copies only the wrapText and shrinkToFit settings.
            wrapText = other.wrapText;
            shrinkToFit = other.shrinkToFit;
		}

	}

	public void setNumberFormat(FontSpec value) {
		numberFormat = value;		
	}

	public void setNumberFormat(com.selnotia.util.NumberFormatStyle value) {
		// Writes numberFormatStyle, a separate field from the numberFormat that the FontSpec
		// overload sets.
		numberFormatStyle = value;
	}

	public void setFont(FontSpec value) {
		font = value;
	}

	public void setHorizontalAlignment(short value) {
		horizontalAlignment = value;
	}

	public void setIndent(int value) {
		indent = value;
		// indented follows the value: setIndent(0) leaves it false and setIndent(3) makes it true.
		indented = value > 0;
	}

	/**
	 * Takes the format that this one is based on.
	 */
	public void setFormatRecord(CellFormatEntry value) {
		basedOn = value;
	}

	public void setStyleRecord(StyleRef value) {
		styleRef = value;
	}
	public void setObjectType(short value) {
	    objectType = value;
        // Every type other than 1 and 3, type 7 included, drops extraValue to 0, so set the type
        // before the extra value.
        if (objectType != 1 && objectType != 3) {
            extraValue = 0;
        }
	}
	public void setExtraValue(int value) {
	    this.extraValue = value;
        // Example: with objectType 2, setExtraValue(4) turns the type into 1, while types 1, 3 and
        // 7 stay as they are.
        if (extraValue != 0 && objectType != 1 && objectType != 3 && objectType != 7) {
            objectType = 1;
        }
     
	}
    void assignFontRef(FontRef value) {
        fontRef = value;        
    }
    public void setStyleRef(StyleRef value) {
        styleRef = value;        
    }
    public void setPattern(int pattern, RGBColor leftBorder, RGBColor rightBorder) {
        this.pattern = (byte)pattern;
        // The color objects are stored as given, not copied, so the caller's RGBColor instances
        // become part of this record.
        this.leftBorder = leftBorder;
        this.rightBorder = rightBorder;        
    }

	public void setFontRef(FontRef fontRef) {
		this.fontRef = fontRef;
	}
    
    public StyleRef getStyleRef() {
        return styleRef;
    }
    
    void clearLoading() {
        this.loading = false;
    }
    
    final boolean isLoading() {
        return loading;
    }

    void markLoading() {
        this.loading = true;
    }

    void clearPending() {
        pending = false;
    }

    final boolean isPending() {
        return pending;
    }

    void markPending() {
        pending = true;
    }
    
    boolean isStyleApplied() {
        return styleApplied; 
    }
    
    void setStyleApplied(boolean styleApplied) {
        this.styleApplied = styleApplied;
    }
    
    boolean isReferenced() {
        // A record counts as referenced while it is flagged for refresh or has any owner or shared
        // reference; a zero count on both sides with no refresh flag gives false.
        return this.needsRefresh || ownerRefs != 0 || sharedRefs != 0;
    }
}
