package com.selnotia.ss;

import com.selnotia.border.CellRef;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetCollection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.style.PrintSettings;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.EngineContext;
import com.selnotia.util.NumberFormatter;
import com.selnotia.util.TextBuffer;

/**
 * Reads the format of a cell into the blocks of a PrintSettings, in the places StyleSet takes a
 * style from: the number format as the print name; the font as the header text (name), setup
 * info (size, italic, strikeout, bold, underline, family, character set) and footer (colour);
 * the alignment as the page setup; the borders as the print options; the fill as the print range
 * and the protection as the print flags.
 */
public final class StyleReader
{
	private StyleReader()
	{
	}

	/**
	 * The format of the cell at pos on the active sheet of the workbook that ws stands for (the
	 * book of ws's engine context that has ws's name). With resolved, the format the cell shows,
	 * the row or column format where the cell does not exist, with all its parts; otherwise the
	 * cell's own format with the parts it applies. Without such a book or format nothing is set.
	 */
	public static PrintSettings read(Worksheet ws, CellPosition pos, boolean resolved)
	{
		PrintSettings ps = new PrintSettings();
		EngineContext context = ws.getBook();
		Workbook book = context == null ? null : SheetCollection.forContext(context).find(ws.getName());
		if (book == null || book.getSheetCount() == 0)
			return ps;
		SheetImpl sheet = book.getSheetAt(book.getActiveIndex());
		CellRecord cell = sheet.getCell(pos.getRow(), pos.getCol());
		CellData f = resolved ? sheet.getTmpFormat(cell, pos.getRow(), pos.getCol(), 0) : cell != null ? cell.style : null;
		if (f == null)
			return ps;
		if ((resolved || f.flagT) && f.styleRef != null)
		{
			NumberFormatter name = new NumberFormatter();
			name.copyFrom(f.styleRef, null);
			ps.printNames.name = name;
		}
		FontFormat font = f.font;
		if ((resolved || f.flagU) && font != null)
		{
			if (font.fontName != null)
			{
				TextBuffer header = new TextBuffer();
				header.assign(font.fontName);
				ps.headerFooter.header = header;
			}
			ps.headerFooter.setupInfo.parentIndex = font.height;
			ps.headerFooter.setupInfo.protection.locked = font.italic;
			ps.headerFooter.setupInfo.protection.hidden = font.strikeout;
			ps.headerFooter.setupInfo.bold = font.bold;
			ps.headerFooter.setupInfo.colorIndex = font.underline ? Math.max(1, font.underlineStyle) : 0;
			ps.headerFooter.setupInfo.fillIndex = font.family;
			ps.headerFooter.setupInfo.indent = font.charset;
			ps.headerFooter.footer = toRef(font.getColor());
		}
		if (resolved || f.flagV)
		{
			ps.pageSetup.paperSize = (short) f.getHAlign();
			ps.pageSetup.landscape = f.wrapText;
			ps.pageSetup.scale = (short) f.rowIndex;
			ps.pageSetup.startPage = f.rotation;
			ps.pageSetup.dpi = f.getIndent();
			ps.pageSetup.draft = f.shrinkToFit;
			ps.pageSetup.centered = f.merged;
			ps.pageSetup.quality = (short) f.readingOrder;
		}
		if (resolved || f.flagW)
		{
			BorderSpec b = f.data;
			ps.printOptions.fromRow = (int) b.leftStyle;
			ps.printOptions.headerRef = toRef(b.leftColor);
			ps.printOptions.toRow = (int) b.rightStyle;
			ps.printOptions.footerRef = toRef(b.rightColor);
			ps.printOptions.fromCol = (int) b.topStyle;
			ps.printOptions.topRef = toRef(b.topColor);
			ps.printOptions.toCol = (int) b.bottomStyle;
			ps.printOptions.leftRef = toRef(b.bottomColor);
			ps.printOptions.pageCount = (int) b.diagonalStyle;
			ps.printOptions.rightRef = toRef(b.diagonalColor);
			ps.printOptions.horizontalBreaks = b.showDiagonalDown;
			ps.printOptions.verticalBreaks = b.showDiagonalUp;
		}
		if (resolved || f.flagX)
		{
			ps.printRange.flags = (int) f.pattern;
			ps.printRange.firstRef = toRef(f.foreground);
			ps.printRange.lastRef = toRef(f.background);
		}
		if (resolved || f.enabled)
		{
			ps.printFlags.hideGridlines = f.locked;
			ps.printFlags.hideHeadings = f.flagLo;
		}
		return ps;
	}

	/**
	 * The colour as a palette index with the RGB value it stands for; null for no colour.
	 */
	private static CellRef toRef(RgbColor color)
	{
		return color == null ? null : new CellRef(color.getIndex(), color.getRgb());
	}
}
