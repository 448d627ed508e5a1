/*
 * Reads and writes a sheet's print settings as a 32-bit flag group, a 16-bit flag group, then up
 * to six optional blocks in a fixed order: name reference, header and footer, page setup, options,
 * range and flags. The first group carries check bits, where a set bit means a value is absent and
 * is nulled after its block is read, plus bits saying which blocks follow. Write derives both
 * kinds of bit from which fields are null, so a field left null by reading comes back out as a set
 * check bit. The default constructor turns all four print booleans on and creates empty blocks.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.records.BitReader;
import com.selnotia.ss.records.BitWriter;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

public class PrintSettings {
	public boolean printGridlines;
	public boolean printHeadings;
	public boolean printRowsFirst;
	public boolean printComments;
	public final PrintNameRef printNames;
	public final PrintHeaderFooter headerFooter;
	public final PrintSetup pageSetup;
	public final PrintOptions printOptions;

	public final PrintRange printRange;
	public final PrintFlags printFlags;

	public PrintSettings() {
		printGridlines = true;
		printHeadings = true;
		printRowsFirst = true;
		printComments = true;

		printNames = new PrintNameRef();
		headerFooter = new PrintHeaderFooter();
		pageSetup = new PrintSetup();
		printOptions=new PrintOptions();
		printRange = new PrintRange();
		printFlags = new PrintFlags();
	}

	public PrintSettings(RecordReader reader) throws ReadException, IOException {
		// First group layout: four check bits, one skipped bit, sixteen check bits, the rows-first
		// value, three skipped bits, six block-present bits and the quality check bit, 32 bits in
		// all; write emits the same order.
		BitReader bitReader = reader.readBits();

		// a set check flag marks the matching values as absent
		boolean checkPaperSize = bitReader.readBit();
		boolean checkScale = bitReader.readBit();
		boolean checkLandscape = bitReader.readBit();
		boolean checkStartPage = bitReader.readBit();
		bitReader.skipBits(1);
		
		boolean checkDpiAndCopies = bitReader.readBit();
		boolean checkDraft = bitReader.readBit();
		boolean checkCentered = bitReader.readBit();
		boolean checkHideGridlines = bitReader.readBit();
		boolean checkHideHeadings = bitReader.readBit();
		boolean checkFromRowAndHeaderRef = bitReader.readBit();
		boolean checkToRowAndFooterRef = bitReader.readBit();
		boolean checkFromColAndTopRef = bitReader.readBit();
		boolean checkToColAndLeftRef = bitReader.readBit();
		boolean checkHorizontalBreaks = bitReader.readBit();
		boolean checkVerticalBreaks = bitReader.readBit();
		boolean checkRangeFlags = bitReader.readBit();
		boolean checkFirstRef = bitReader.readBit();
		boolean checkLastRef = bitReader.readBit();
		boolean checkPrintName = bitReader.readBit(); // print name
		boolean checkHeadingRelated = bitReader.readBit(); //header
		printRowsFirst = bitReader.readBit();
		
		bitReader.skipBits(2);
		bitReader.skipBits(1);
		boolean hasPrintNames = bitReader.readBit();
		boolean hasHeaderFooter = bitReader.readBit();
		boolean hasPageSetup = bitReader.readBit();
		boolean hasPrintOptions = bitReader.readBit();
		boolean hasPrintRange = bitReader.readBit();
		boolean hasPrintFlags = bitReader.readBit();
		
		boolean checkQualityRelated = bitReader.readBit(); // quality

		// Second group: the name-form flag, comments, gridlines, twelve skipped bits and headings,
		// 16 bits in all.
		bitReader = reader.readFlagBits();
		
		boolean postFlag1 = bitReader.readBit();
		printComments =bitReader.readBit();
		printGridlines = bitReader.readBit();
		bitReader.skipBits(12);
		printHeadings = bitReader.readBit();

		// Blocks must be read in this order because each consumes its bytes from the reader in
		// turn. A block flagged absent gets an empty instance, so none of the final fields is
		// null.
		if (hasPrintNames) {
			// postFlag1 picks between the formula form and the index form of the name.
			printNames = new PrintNameRef(reader, postFlag1);
			if(checkPrintName)
				printNames.name = null;
		} else {
			printNames = new PrintNameRef();
		}
		if(hasHeaderFooter){
			headerFooter = new PrintHeaderFooter(reader);
			if(checkHeadingRelated)
				headerFooter.header = null;
		}else{
			headerFooter = new PrintHeaderFooter();
		}
		if(hasPageSetup){
			pageSetup = new PrintSetup(reader);
			if(checkPaperSize)
				pageSetup.paperSize = null;
			if(checkScale){
				pageSetup.scale = null;
			}
			if(checkLandscape)
				pageSetup.landscape = null;
			if(checkStartPage)
				pageSetup.startPage = null;
			// One check bit covers both dpi and copies, and PrintSetup already nulls one of the
			// two on read, so a set bit leaves both null.
			if(checkDpiAndCopies){
				pageSetup.dpi = pageSetup.copies = null;
			}
			if(checkDraft){
				pageSetup.draft = null;
			}
			if(checkCentered){
				pageSetup.centered = null;
			}
			if(checkQualityRelated)
				pageSetup.quality = null;
		}else{
			pageSetup = new PrintSetup();
		}
		if(hasPrintOptions){
			printOptions = new PrintOptions(reader);
			if(checkFromRowAndHeaderRef){
				printOptions.fromRow = null;
				printOptions.headerRef = null;
			}
			if(checkToRowAndFooterRef){
				printOptions.toRow = null;
				printOptions.footerRef = null;
			}
			if(checkFromColAndTopRef){
				printOptions.fromCol = null;
				printOptions.topRef = null;
			}
			if(checkToColAndLeftRef){
				printOptions.toCol = null;
				printOptions.leftRef = null;
			}
			if(checkHorizontalBreaks){
				printOptions.horizontalBreaks = null;
			}
			if(checkVerticalBreaks){
				printOptions.verticalBreaks = null;
			}
			// Page count and right reference have no check bit of their own; they are nulled only
			// when both break checks are set.
			if(checkHorizontalBreaks && checkVerticalBreaks){
				printOptions.pageCount = null;
				printOptions.rightRef = null;
			}
		}else{
			printOptions = new PrintOptions();
		}
		if(hasPrintRange){
			printRange = new PrintRange(reader);
			if(checkRangeFlags){
				printRange.flags = null;
			}
			if(checkFirstRef){
				printRange.firstRef = null;
			}
			if(checkLastRef){
				printRange.lastRef = null;
			}
			
		}else{
			printRange = new PrintRange();
		}
		if(hasPrintFlags){
			printFlags = new PrintFlags(reader);
			if(checkHideGridlines){
				printFlags.hideGridlines = null;
			}
			if(checkHideHeadings){
				printFlags.hideHeadings = null;
			}
		}else{
			printFlags = new PrintFlags();
		}
	}
	
	/**
	 * Every check bit is true exactly when its field is null, which undoes the nulling the reading
	 * constructor applies.
	 */
	public void write(RecordWriter writer) throws Exception {
		boolean checkPaperSize = pageSetup.paperSize==null;
		boolean checkScale = pageSetup.scale==null;
		boolean checkLandscape = pageSetup.landscape==null;
		boolean checkStartPage = pageSetup.startPage==null;
		// This check alone needs both fields null; since PrintSetup keeps at most one of them, a
		// setup holding either one writes a clear bit.
		boolean checkDpiAndCopies = pageSetup.dpi==null && pageSetup.copies==null;
		boolean checkDraft = pageSetup.draft==null;
		boolean checkCentered = pageSetup.centered==null;
		boolean checkHideGridlines = printFlags.hideGridlines==null;
		boolean checkHideHeadings = printFlags.hideHeadings==null;
		boolean checkFromRowAndHeaderRef = printOptions.fromRow==null;
		boolean checkToRowAndFooterRef = printOptions.toRow==null;
		boolean checkFromColAndTopRef = printOptions.fromCol==null;
		boolean checkToColAndLeftRef = printOptions.toCol==null;
		boolean checkHorizontalBreaks = printOptions.horizontalBreaks==null;
		boolean checkVerticalBreaks = printOptions.verticalBreaks==null;
		boolean checkRangeFlags = printRange.flags==null;
		boolean checkFirstRef = printRange.firstRef==null;
		boolean checkLastRef = printRange.lastRef==null;
		boolean checkPrintName = printNames.name==null;
		boolean checkHeadingRelated = headerFooter.header==null;
		// A block is written when it holds any data or any of its checked values is present. For
		// example, a page setup with only landscape set gives checkLandscape false and so
		// hasPageSetup true.
		boolean hasPrintNames = printNames.isPresent() || !checkPrintName;
		boolean hasHeaderFooter = headerFooter.hasData() || !checkHeadingRelated;
		boolean hasPageSetup = pageSetup.hasData() || !checkPaperSize || !checkScale || !checkLandscape || !checkStartPage
				|| !checkDpiAndCopies || !checkDraft || !checkCentered;
		boolean hasPrintOptions = printOptions.hasData() || !checkFromRowAndHeaderRef || !checkToRowAndFooterRef || !checkFromColAndTopRef
				|| !checkToColAndLeftRef || !checkHorizontalBreaks || !checkVerticalBreaks;
		boolean hasPrintRange = printRange.hasData() || !checkRangeFlags || !checkFirstRef || !checkLastRef;
		boolean hasPrintFlags = printFlags.hasData() || !checkHideGridlines || !checkHideHeadings;
		boolean checkQualityRelated = pageSetup.quality==null;
		// The name goes out as a formula only when its legacy index exceeds the sheet's name
		// count, otherwise as an index.
		boolean postFlag1 = printNames.name!=null && printNames.isExternal(writer);

		// the paired option values share one check flag
		if((printOptions.fromRow==null) != (printOptions.headerRef==null))
			throw new AssertionError();
		// Each of these pairs is nulled together by one check bit on read, so a pair with only one
		// side null could not be written and read back unchanged.
		if((printOptions.toRow==null) != (printOptions.footerRef==null))
			throw new AssertionError();
		if((printOptions.fromCol==null) != (printOptions.topRef==null))
			throw new AssertionError();
		if((printOptions.toCol==null) != (printOptions.leftRef==null))
			throw new AssertionError();
		if((printOptions.pageCount==null) != (printOptions.rightRef==null))
			throw new AssertionError();
		// Mirrors the read rule above: pageCount must be null exactly when both break values are
		// null.
		if((printOptions.horizontalBreaks==null && printOptions.verticalBreaks==null) != (printOptions.pageCount==null))
			throw new AssertionError();

		BitWriter bitWriter = new BitWriter();
		bitWriter.writeBit(checkPaperSize);
		bitWriter.writeBit(checkScale);
		bitWriter.writeBit(checkLandscape);
		bitWriter.writeBit(checkStartPage);
		// The bit that reading skips is always written as set.
		bitWriter.writeBit(true);
		bitWriter.writeBit(checkDpiAndCopies);
		bitWriter.writeBit(checkDraft);
		bitWriter.writeBit(checkCentered);
		bitWriter.writeBit(checkHideGridlines);
		bitWriter.writeBit(checkHideHeadings);
		bitWriter.writeBit(checkFromRowAndHeaderRef);
		bitWriter.writeBit(checkToRowAndFooterRef);
		bitWriter.writeBit(checkFromColAndTopRef);
		bitWriter.writeBit(checkToColAndLeftRef);
		bitWriter.writeBit(checkHorizontalBreaks);
		bitWriter.writeBit(checkVerticalBreaks);
		bitWriter.writeBit(checkRangeFlags);
		bitWriter.writeBit(checkFirstRef);
		bitWriter.writeBit(checkLastRef);
		bitWriter.writeBit(checkPrintName);
		bitWriter.writeBit(checkHeadingRelated);
		bitWriter.writeBit(printRowsFirst);
		// Three padding bits fill the slots that reading skips with its two skipBits calls.
		bitWriter.writePadding(3);
		bitWriter.writeBit(hasPrintNames);
		bitWriter.writeBit(hasHeaderFooter);
		bitWriter.writeBit(hasPageSetup);
		bitWriter.writeBit(hasPrintOptions);
		bitWriter.writeBit(hasPrintRange);
		bitWriter.writeBit(hasPrintFlags);
		bitWriter.writeBit(checkQualityRelated);
		// The same BitWriter is filled again for the 16-bit second group after the first group has
		// been handed to the writer.
		writer.writeBits(bitWriter);
		bitWriter.writeBit(postFlag1);
		bitWriter.writeBit(printComments);
		bitWriter.writeBit(printGridlines);
		bitWriter.writePadding(12);
		bitWriter.writeBit(printHeadings);
		writer.writeBitRecord(bitWriter);
		// Blocks follow in the order the reading constructor expects, each only when its present
		// bit was written as true.
		if(hasPrintNames)
			printNames.write(writer, postFlag1);
		if(hasHeaderFooter)
			headerFooter.write(writer);
		if(hasPageSetup)
			pageSetup.write(writer);
		if(hasPrintOptions)
			printOptions.write(writer);
		if(hasPrintRange)
			printRange.write(writer);
		if(hasPrintFlags)
			printFlags.write(writer);
	}
	
	
}
