/*
 * Holds a single font record: height, style booleans, color, font and alternate names, family,
 * charset, underline style, escapement, optional FontSpacing effects, a lazily built string
 * property map, and a saved snapshot used for change detection. Constructors fill the style
 * through setStyle and setFullStyle. copyFrom hands the work to the inherited copy, and copyFields
 * is this class's override that lists what gets transferred. compare(Const) tests content and
 * returns only 0 or 1, while the CollateInfo overload orders by getLegacyNewIndex unless a content
 * compare is requested. The inner FontProxy exposes the record through the Font interface and
 * writes straight into it.
 */
package com.selnotia.style;

import com.selnotia.h.Workbook;
import com.selnotia.chart.AbstractLabelCopy;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.ConstRecordBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;

import java.util.HashMap;

public class FontFormat extends ConstRecordBase
{
	/**
	 * setHeightPoints turns a negative argument into a positive multiple of 20 before storing it
	 * here; FontSpacing.resetSpacing reads this value for its width.
	 */
	public int height;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeout;
	public boolean outline;
	public boolean superscript;
	public boolean shadow;
	public boolean condense;

	/**
	 * Every constructor shown replaces this with RgbColor(4).
	 */
	RgbColor color = new RgbColor(0);

	public String fontName;
	public String altName;

	public int family;
	public int charset;
	public int underlineStyle;
	public int escapement;

	//flag for legacy format
	public boolean legacyFlag;

	/**
	 * Stays null until getEffects is called; hasEffects and compare treat null as having no
	 * effects.
	 */
	private FontSpacing effects;

	/**
	 * Created on first use by getProperties. copyFields merges into it, and compare ignores it.
	 */
	private HashMap<String, String> properties;

	/**
	 * Set only by saveState; isModified treats null as modified.
	 */
	private FontFormat savedState;

	protected FontFormat(FontFormat fontFormat, CopyInfo copyInfo)
	{
		super(fontFormat, copyInfo);

		this.color = new RgbColor(4);
	}

	/**
	 * engineContext may be null, as it is when the copying constructor delegates here.
	 */
	public FontFormat(EngineContext engineContext)
	{
		this.color = new RgbColor(4);
		if (engineContext != null)
		{
			this.family = 0;
		}
	}

	/**
	 * A copy of the given font record.
	 */
	public FontFormat(FontFormat fontFormat)
	{
		// Delegation happens before copyFrom, so the RgbColor(4) default is then replaced by the
		// source's color.
		this((EngineContext) null);
		copyFrom(fontFormat);
	}

	/**
	 * Uses a fixed font name; the other attributes come from setStyle, with the color built from
	 * 0.
	 */
	public static FontFormat create(EngineContext engineContext, int height, boolean bold, boolean italic)
	{
		FontFormat fontFormat = new FontFormat(engineContext, "Arial", height, bold, italic);
		return fontFormat;
	}

	public static FontFormat create(Workbook workbook, int height, boolean bold, boolean italic)
	{
		FontFormat fontFormat = new FontFormat(workbook, "Arial", height, bold, italic);
		return fontFormat;
	}

	/**
	 * workbook must not be null, because its context is read before setStyle runs.
	 */
	public FontFormat(Workbook workbook, String fontName, int height, boolean bold, boolean italic)
	{
		this(workbook.getContext());
		setStyle(height, fontName, bold, italic);
	}

	public FontFormat(EngineContext engineContext, String fontName, int height, boolean bold, boolean italic)
	{
		this(engineContext);
		setStyle(height, fontName, bold, italic);
	}

	@Override
	protected Mutable createCopy(CopyInfo copyInfo)
	{
		return new FontFormat(this, copyInfo);
	}

	@Override
	public int compare(Const format, CollateInfo collateInfo)
	{
		FontFormat other = (FontFormat) format;
		int result;
		// A null collateInfo counts as a content compare. Otherwise the legacy indexes decide the
		// order: 3 against 7 gives -1, and equal indexes give 0.
		if ((collateInfo == null) || (collateInfo.isContentCompare()))
		{
			result = compare(format);
		} else
		{
			int count1 = getLegacyNewIndex();
			int count2 = other.getLegacyNewIndex();
			if (count1 < count2)
				result = -1;
			else if (count1 > count2) result = 1; else
				result = 0;
		}

		return result;
	}

	@Override
	public int compare(Const format)
	{
		FontFormat other = (FontFormat) format;
		// Names are compared ignoring case through strEqualIgnoreCase; the color is compared with
		// equalsColor rather than by reference.
		int result = ((this.height == other.height) && (this.bold == other.bold) && (this.italic == other.italic) && (this.superscript == other.superscript) && (this.shadow == other.shadow) && (this.condense == other.condense) && (this.outline == other.outline) && (this.underline == other.underline) && (this.strikeout == other.strikeout) && (this.color.equalsColor(other.color)) && (AbstractValue.strEqualIgnoreCase(this.fontName, other.fontName)) && (AbstractValue.strEqualIgnoreCase(this.altName, other.altName)) && (this.family == other.family) && (this.underlineStyle == other.underlineStyle) && (this.escapement == other.escapement) && (this.charset == other.charset) && (this.legacyFlag == other.legacyFlag)) ? 0 : 1;

		if (result == 0)
		{
			// Effects only count once every field matches. Both absent means equal, only one
			// present gives 1, and both present defers to compareSpacing.
			boolean otherHasEffects = other.hasEffects();
			if (hasEffects())
			{
				result = (otherHasEffects ? this.effects.compareSpacing(other.effects) : 1);
			} else if (otherHasEffects)
			{
				result = 1;
			}

		}

		return result;
	}

	public void copyFrom(FontFormat fontFormat)
	{
		copy(fontFormat, null);
	}

	/**
	 * Keeps a copy of the font as it is now, which isModified compares with.
	 */
	public void saveState()
	{
		// The snapshot is built through the copying constructor, so it has its own savedState of
		// null and its own color from RgbColor.copyOf.
		savedState = new FontFormat(this);
	}

	/**
	 * Whether the font differs from the one kept by saveState; a font never kept counts as
	 * modified.
	 */
	public boolean isModified()
	{
		// Because compare(Const) is used, changes to the property map do not count as
		// modifications.
		return savedState == null || compare(savedState) != 0;
	}

	/**
	 * Takes the name and height of the default font where this font has none.
	 */
	public void applyDefaults(FontFormat defaults)
	{
		// Only a null name and a height of zero or less are filled in, so an empty font name is
		// kept.
		if (defaults == null)
			return;
		if (this.fontName == null)
			this.fontName = defaults.fontName;
		if (this.height <= 0)
			this.height = defaults.height;
	}

	@Override
	protected void copyFields(Const other, CopyInfo copyInfo)
	{
		FontFormat otherFormat = (FontFormat) other;

		height = otherFormat.height;
		bold = otherFormat.bold;
		italic = otherFormat.italic;
		shadow = otherFormat.shadow;
		condense = otherFormat.condense;
		superscript = otherFormat.superscript;
		outline = otherFormat.outline;
		underline = otherFormat.underline;
		strikeout = otherFormat.strikeout;

		// copyOf is used here so the two records don't share one color object.
		color = RgbColor.copyOf(otherFormat.color);
		fontName = otherFormat.fontName;
		altName = otherFormat.altName;

		family = otherFormat.family;
		underlineStyle = otherFormat.underlineStyle;
		escapement = otherFormat.escapement;
		charset = otherFormat.charset;
		legacyFlag = otherFormat.legacyFlag;

		//effects
		if (otherFormat.hasEffects())
		{
			FontSpacing fontSpacing = getEffects();
			fontSpacing.copySpacing(otherFormat.effects);
		} else
		{
			clearEffects();
		}

		// The entries are merged rather than replaced: keys absent from the source keep their
		// current values, and a source with no map leaves this one untouched.
		if (otherFormat.properties != null)
		{
			getProperties().putAll(otherFormat.properties);
		}

	}

	/**
	 * Returns the live map, so callers' edits go straight into this record.
	 */
	public HashMap<String, String> getProperties()
	{
		if (properties == null)
		{
			properties = new HashMap<String, String>();
		}
		return properties;
	}

	/**
	 * Every call, not only the first, resets all four spacing values, so existing effects lose
	 * their settings. Use getEffectsOrNull to read them unchanged.
	 */
	public FontSpacing getEffects()
	{
		if (!hasEffects())
		{
			this.effects = new FontSpacing(this);
		}

		this.effects.resetSpacing();
		return this.effects;
	}

	public void clearEffects()
	{
		this.effects = null;
	}

	public boolean isBold()
	{
		return this.bold;
	}

    /**
     * Return is current format contains bold flag of not.
     * 	   
     * @return	  return true if contains, otherwise return false.
     */
    public boolean isBoldSet()
    {
       return this.bold;
    }

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public FontSpacing getEffectsOrNull()
	{
		return this.effects;
	}

	public int getHeight()
	{
		return this.height;
	}

	public boolean isItalic()
	{
		return italic;
	}

    /**
     * Return is current format contains italic flag of not.
     * 	   
     * @return	  return true if contains, otherwise return false.
     */
    public boolean isItalicSet()
    {
       return this.italic;
    }

	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}

	public String getFontName()
	{
		return fontName;
	}

	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public boolean isStrikeout()
	{
		return strikeout;
	}

	public boolean isOutline()
	{
		return outline;
	}

    /**
     * Return is current format contains outline flag of not.
     * 	   
     * @return	  return true if contains, otherwise return false.
     */
    public boolean isOutlineSet()
    {
       return this.outline;
    }

	public void setOutline(boolean outline)
	{
		this.outline = outline;
	}

	public boolean isSuperscript()
	{
		return superscript;
	}

	public int getFamily()
	{
		return family;
	}

	/**
	 * The index of the font in the font table of its workbook; 0 is the default font.
	 */
	public int getIndex()
	{
		return getAnyIndex();
	}

	/**
	 * Resets existing spacing from the current height; without effects this does nothing.
	 */
	public void refreshEffects()
	{
		if (hasEffects())
			this.effects.resetSpacing();
	}

	public boolean hasEffects()
	{
		return (this.effects != null);
	}

	/**
	 * style1 through style6 map in order to bold, italic, superscript, outline, underline and
	 * strikeout. cpg goes into family, not charset. Shadow, condense, altName, charset,
	 * underlineStyle and escapement are left as they were.
	 */
	public void setFullStyle(int size, boolean style1, boolean style2, boolean style3, boolean style4, boolean style5, boolean style6, int color, String fontName, int cpg)
	{
		this.height = size;
		this.bold = style1;
		this.italic = style2;
		this.superscript = style3;
		this.outline = style4;
		this.underline = style5;
		this.strikeout = style6;
		RgbColor rgbColor = new RgbColor(color);
		this.color = rgbColor;

		this.fontName = fontName;
		this.family = cpg;
	}

	public void setFullStyleIndexed(int size, boolean style1, boolean style2, int style3, boolean style4, boolean style5, boolean style6, int color, String fontName, int cpg)
	{
		// style3 is kept whole in charset and also becomes the superscript boolean: 2 gives
		// charset 2 and superscript true, and 0 gives false.
		this.charset = style3;
		this.setFullStyle(size, style1, style2, style3 > 0, style4, style5, style6, color, fontName, cpg);
	}

	public void setStyle(int size, String fontName, boolean bold, boolean italic)
	{
		// Color 0 and family 0 are passed, and the four remaining style booleans are all set
		// false.
		int color = 0;
		this.setFullStyle(size, bold, italic, false, false, false, false, color, fontName, 0);
	}

	public void setAltName(String altName)
	{
		this.altName = altName;
	}

	public void setHeightPoints(short height)
	{
		// A non-negative value is stored unchanged, while a negative one is negated and multiplied
		// by 20: -12 gives 240. The short input keeps this within int range.
		if (height >= 0) this.height = height; else
			this.height = (20 * (-height));
	}

	public void setFamily(int cpg)
	{
		family = cpg;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	public RgbColor getColor()
	{
		return this.color;
	}

	public void setColor(RgbColor rgbColor)
	{
		this.color = rgbColor;
	}

	/**
	 * font must be a FontProxy made by wrap; any other Font makes the cast throw
	 * ClassCastException.
	 */
	public static FontFormat fromProxy(Font font)
	{
		FontProxy fontFacet = (FontProxy) font;
		return fontFacet.outer();
	}

	/**
	 * Each call makes a new proxy tied to this record.
	 */
	public Font wrap(AbstractLabelCopy labelCopy)
	{
		return new FontProxy(labelCopy);
	}

	/**
	 * Font implementation
	 */
	private class FontProxy extends AbstractLabelCopy implements Font
	{
		private FontFormat outer()
		{
			return FontFormat.this;
		}

		FontProxy(AbstractLabelCopy h)
		{
			super(h);
		}

		@Override
		public void setFontName(String fontName)
		{
			FontFormat.this.setFontName(fontName);
		}

		@Override
		public String getFontName()
		{
			return FontFormat.this.getFontName();
		}

		@Override
		public void setColor(RgbColor color)
		{
			FontFormat.this.setColor(color);

		}

		@Override
		public void setBold(boolean isBold)
		{
			FontFormat.this.setBold(isBold);

		}

	   @Override
	   public boolean isBoldSet()
	   {
	      return FontFormat.this.isBoldSet();

	   }

		@Override
		public void setItalic(boolean isItalic)
		{
			FontFormat.this.setItalic(isItalic);

		}

		@Override
		public boolean isItalicSet()
		{
			return FontFormat.this.isItalicSet();
		}

	   @Override
	   public void setOutline(boolean isOutline)
	   {
	      FontFormat.this.setOutline(isOutline);
	   }

	   @Override
	   public boolean isOutlineSet()
	   {
	      return FontFormat.this.isOutlineSet();
	   }

		@Override
		public void setStrikeout(boolean strikeout)
		{
			FontFormat.this.strikeout = strikeout;
		}

		@Override
		public void setUnderline(boolean underline)
		{
			FontFormat.this.underline = underline;
		}

		@Override
		public void setHeight(int height)
		{
			FontFormat.this.height = height;
		}

		@Override
		public int getHeight()
		{
			return FontFormat.this.getHeight();
		}

		@Override
		public void setSuperscript(boolean superscript)
		{
			FontFormat.this.superscript = superscript;
		}

		@Override
		public boolean isSuperscript()
		{
			return FontFormat.this.isSuperscript();
		}

		@Override
		public void setFamily(int family)
		{
			FontFormat.this.setFamily(family);
		}

		@Override
		public int getFamily()
		{
			return FontFormat.this.getFamily();
		}

		@Override
		public void setCharset(int charset)
		{
			FontFormat.this.charset = charset;
		}

		@Override
		public HashMap<String, String> getProperties()
		{

			return FontFormat.this.getProperties();
		}

		@Override
		public int getIndex()
		{
			return FontFormat.this.getIndex();
		}
	}
}
