/*
 * Ties the six sub-records together and reads or writes them as one unit. A 32-bit field of
 * absence and presence bits comes first, then a 16-bit flag record. Each present sub-record then
 * follows in a fixed order: formula reference, sheet header, print settings, series, range, flags.
 * On reading, sub-records are parsed whole and fields marked absent are then set to null. Writing
 * derives the absence and presence bits from which fields are null, so read and write must keep
 * the same bit order and sub-record order.
 */
package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class RecordContainer {
	public final FormulaRef formulaRef;
	public final SheetHeader header;
	public final PrintSettings printSettings;
	public final SeriesOptions series;
	public final RangeOptions range;
	public final FlagsRecord flags;
	/**
	 * These four booleans are copied straight from the bit fields and default to true when the
	 * container is built empty.
	 */
	public boolean fitWidth = true, fitHeight = true;
	public boolean hasRange = true, hasPrint = true;

	public RecordContainer() {
		formulaRef = new FormulaRef();
		header = new SheetHeader();
		printSettings = new PrintSettings();
		series = new SeriesOptions();
		range = new RangeOptions();
		flags = new FlagsRecord();
	}
	
	/**
	 * The bit fields are read into locals first, because the absence bits can only be applied
	 * after each sub-record is parsed.
	 */
	public RecordContainer(RecordReader in) throws RecordException, IOException {
		BitReader bits = in.readBits();
		boolean noScale = bits.readBit();
		boolean noPaperSize = bits.readBit();
		boolean noDraft = bits.readBit();
		boolean noCopies = bits.readBit();
		// This bit is ignored on reading and always written as true.
		bits.skipBits(1);
		boolean noPageRange = bits.readBit();
		boolean noGridlines = bits.readBit();
		boolean noHeadings = bits.readBit();
		boolean noVisible = bits.readBit();
		boolean noLocked = bits.readBit();
		boolean noRowFirst = bits.readBit();
		boolean noRowLast = bits.readBit();
		boolean noColFirst = bits.readBit();
		boolean noColLast = bits.readBit();
		boolean noSmooth = bits.readBit();
		boolean noInvert = bits.readBit();
		boolean noRowIndex = bits.readBit();
		boolean noFirstRef = bits.readBit();
		boolean noLastRef = bits.readBit();
		boolean noSharedFormula = bits.readBit();
		boolean noSheetName = bits.readBit();
		hasRange = bits.readBit();
		bits.skipBits(2);
		bits.skipBits(1);
		boolean hasFormulaRef = bits.readBit();
		boolean hasHeader = bits.readBit();
		boolean hasPrintSettings = bits.readBit();
		boolean hasSeries = bits.readBit();
		boolean hasRangeOptions = bits.readBit();
		boolean hasFlagsRecord = bits.readBit();
		boolean noMargin = bits.readBit();
		BitReader flagBits = in.readFlagBits();
		boolean inlineText = flagBits.readBit();
		hasPrint = flagBits.readBit();
		fitWidth = flagBits.readBit();
		// fitHeight sits after 12 padding bits, as the last of the 16 flag bits.
		flagBits.skipBits(12);
		fitHeight = flagBits.readBit();
		// Sub-records must be read in the same order write emits them, since each consumes the
		// stream where the previous one stopped.
		if(hasFormulaRef) {
			formulaRef = new FormulaRef(in, inlineText);
			if(noSharedFormula) {
				formulaRef.sharedFormula = null;
			}
		} else {
			formulaRef = new FormulaRef();
		}
		if(hasHeader) {
			header = new SheetHeader(in);
			if(noSheetName) {
				header.sheetName = null;
			}
		} else {
			header = new SheetHeader();
		}
		if(hasPrintSettings) {
			printSettings = new PrintSettings(in);
			if(noScale) {
				printSettings.scale = null;
			}
			if(noPaperSize) {
				printSettings.paperSize = null;
			}
			if(noDraft) {
				printSettings.draft = null;
			}
			if(noCopies) {
				printSettings.copies = null;
			}
			// One bit clears both page fields, because PrintSettings keeps only one of them.
			if(noPageRange) {
				printSettings.firstPage = null;
				printSettings.pageCount = null;
			}
			if(noGridlines) {
				printSettings.gridlines = null;
			}
			if(noHeadings) {
				printSettings.headings = null;
			}
			if(noMargin) {
				printSettings.margin = null;
			}
		} else {
			printSettings = new PrintSettings();
		}
		if(hasSeries) {
			series = new SeriesOptions(in);
			// Each series number is cleared together with the reference it is paired with, for
			// example rowFirst with rowRef and rowLast with colRef.
			if(noRowFirst) {
				series.rowFirst = null;
				series.rowRef = null;
			}
			if(noRowLast) {
				series.rowLast = null;
				series.colRef = null;
			}
			if(noColFirst) {
				series.colFirst = null;
				series.categoryRef = null;
			}
			if(noColLast) {
				series.colLast = null;
				series.valueRef = null;
			}
			if(noSmooth) {
				series.smooth = null;
			}
			if(noInvert) {
				series.invert = null;
			}
			// The series index and name reference are dropped only when both smooth and invert are
			// absent.
			if(noSmooth && noInvert) {
				series.seriesIndex = null;
				series.nameRef = null;
			}
		} else {
			series = new SeriesOptions();
		}
		if(hasRangeOptions) {
			range = new RangeOptions(in);
			if(noRowIndex) {
				range.rowIndex = null;
			}
			if(noFirstRef) {
				range.firstRef = null;
			}
			if(noLastRef) {
				range.lastRef = null;
			}
		} else {
			range = new RangeOptions();
		}
		if(hasFlagsRecord) {
			flags = new FlagsRecord(in);
			if(noVisible) {
				flags.visible = null;
			}
			if(noLocked) {
				flags.locked = null;
			}
		} else {
			flags = new FlagsRecord();
		}
	}

	public void write(RecordWriter out) throws Exception {
		// Each no-bit is true exactly when the matching field is null, the inverse of how the
		// reader sets fields to null.
		boolean noScale = printSettings.scale == null;
		boolean noPaperSize = printSettings.paperSize == null;
		boolean noDraft = printSettings.draft == null;
		boolean noCopies = printSettings.copies == null;
		boolean noPageRange = printSettings.firstPage == null && printSettings.pageCount == null;
		boolean noGridlines = printSettings.gridlines == null;
		boolean noHeadings = printSettings.headings == null;
		boolean noVisible = flags.visible == null;
		boolean noLocked = flags.locked == null;
		boolean noRowFirst = series.rowFirst == null;
		boolean noRowLast = series.rowLast == null;
		boolean noColFirst = series.colFirst == null;
		boolean noColLast = series.colLast == null;
		boolean noSmooth = series.smooth == null;
		boolean noInvert = series.invert == null;
		boolean noRowIndex = range.rowIndex == null;
		boolean noFirstRef = range.firstRef == null;
		boolean noLastRef = range.lastRef == null;
		boolean noSharedFormula = formulaRef.sharedFormula == null;
		boolean noSheetName = header.sheetName == null;
		// A sub-record is present when any of its fields is non-null, which hasAny already
		// reports. An empty sub-record is skipped entirely and read back as a fresh empty object.
		boolean hasFormulaRef = formulaRef.hasData() || !noSharedFormula;
		boolean hasHeader = header.hasAny() || !noSheetName;
		boolean hasPrintSettings = printSettings.hasAny() ||
				!noScale || !noPaperSize || !noDraft || !noCopies || !noPageRange || !noGridlines || !noHeadings;
		boolean hasSeries = series.hasAny() ||
				!noRowFirst || !noRowLast || !noColFirst || !noColLast || !noSmooth || !noInvert;
		boolean hasRangeOptions = range.hasAny() ||
				!noRowIndex || !noFirstRef || !noLastRef;
		boolean hasFlagsRecord = flags.hasAny() ||
				!noVisible || !noLocked;
		// noMargin is the last bit of the 32-bit field, after the six presence bits.
		boolean noMargin = printSettings.margin == null;
		// Inline text is used only for a formula whose legacy index lies past the sheet's name
		// count; otherwise the one-byte index is written.
		boolean inlineText = formulaRef.sharedFormula != null && formulaRef.isBeyondEnd(out);
		
		// These checks enforce the pairings the reader creates when clearing fields, so the
		// no-bits written for the numbers also describe their references.
		if((series.rowFirst == null) != (series.rowRef == null)) throw new AssertionError();
		if((series.rowLast == null) != (series.colRef == null)) throw new AssertionError();
		if((series.colFirst == null) != (series.categoryRef == null)) throw new AssertionError();
		if((series.colLast == null) != (series.valueRef == null)) throw new AssertionError();
		if((series.seriesIndex == null) != (series.nameRef == null)) throw new AssertionError();
		if((series.smooth == null && series.invert == null) != (series.seriesIndex == null)) throw new AssertionError();

		BitWriter bits = new BitWriter();
		bits.writeBit(noScale);
		bits.writeBit(noPaperSize);
		bits.writeBit(noDraft);
		bits.writeBit(noCopies);
		bits.writeBit(true);
		bits.writeBit(noPageRange);
		bits.writeBit(noGridlines);
		bits.writeBit(noHeadings);
		bits.writeBit(noVisible);
		bits.writeBit(noLocked);
		bits.writeBit(noRowFirst);
		bits.writeBit(noRowLast);
		bits.writeBit(noColFirst);
		bits.writeBit(noColLast);
		bits.writeBit(noSmooth);
		bits.writeBit(noInvert);
		bits.writeBit(noRowIndex);
		bits.writeBit(noFirstRef);
		bits.writeBit(noLastRef);
		bits.writeBit(noSharedFormula);
		bits.writeBit(noSheetName);
		bits.writeBit(hasRange);
		// Three padding bits match the reader's two skips of 2 bits and 1 bit.
		bits.writePadding(3);
		bits.writeBit(hasFormulaRef);
		bits.writeBit(hasHeader);
		bits.writeBit(hasPrintSettings);
		bits.writeBit(hasSeries);
		bits.writeBit(hasRangeOptions);
		bits.writeBit(hasFlagsRecord);
		bits.writeBit(noMargin);
		out.writeBits(bits);

		// The 16 flag bits follow the reader's order: inline text, print, fit width, 12 padding
		// bits, fit height.
		bits.writeBit(inlineText);
		bits.writeBit(hasPrint);
		bits.writeBit(fitWidth);
		bits.writePadding(12);
		bits.writeBit(fitHeight);
		out.writeBitRecord(bits);
		// Sub-records follow in the same order the reader consumes them.
		if(hasFormulaRef) {
			formulaRef.write(out, inlineText);
		}
		if(hasHeader) {
			header.write(out);
		}
		if(hasPrintSettings) {
			printSettings.write(out);
		}
		if(hasSeries) {
			series.write(out);
		}
		if(hasRangeOptions) {
			range.write(out);
		}
		if(hasFlagsRecord) {
			flags.write(out);
		}
	}
}
