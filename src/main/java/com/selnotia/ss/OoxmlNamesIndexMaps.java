/*
 * Builds six int lookup tables, one for each of the enums SheetAttribute, SheetElement,
 * WorkbookElement and WorkbookAttribute from OoxmlNames and PackageElementKind and
 * PackageAttribute from OoxmlPartBase. Each table gives the constants listed for it a fixed
 * positive number written into the code. All the work happens in the static initializer. Each
 * table gets one slot per constant of its enum and is then filled one slot at a time, and each
 * store sits in its own try, so a NoSuchFieldError on one constant leaves only that slot at 0.
 * Code that reads a table indexes it with a constant's ordinal(). A result of 0 means no number
 * was assigned, and the tables share no state.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.OoxmlPartBase.PackageAttribute;
import com.selnotia.spreadsheet.OoxmlPartBase.PackageElementKind;
import com.selnotia.ss.OoxmlNames.SheetAttribute;
import com.selnotia.ss.OoxmlNames.SheetElement;
import com.selnotia.ss.OoxmlNames.WorkbookAttribute;
import com.selnotia.ss.OoxmlNames.WorkbookElement;

// Maps enum ordinals to switch case numbers; each entry is guarded on its own
// so that a constant missing at runtime does not skip the remaining entries.
class OoxmlNamesIndexMaps {
	/**
	 * Each array is indexed by an enum ordinal and holds a case number starting at 1. A slot of 0
	 * means the constant has no entry and matches no numbered case. Entries are keyed by ordinal
	 * and rebuilt when this class initializes, so reordering an enum's constants keeps each
	 * constant's number. Changing a number here sends that constant to a different case in any
	 * code that reads the array.
	 */
	static final int[] relationshipFieldIndexMap;
	/**
	 * This table is indexed by PackageElementKind ordinals. Like the four OoxmlNames tables, it is
	 * assigned inside the static block, but it is filled near the end, after those four are
	 * complete. Only two constants get numbers, so lookups for every other PackageElementKind
	 * constant yield the default 0.
	 */
	static final int[] packagePartTypeIndexMap;
	/**
	 * This array is indexed by WorkbookAttribute ordinals and filled with numbers 1 to 35.
	 */
	static final int[] workbookAttributeIndexMap;
	/**
	 * This array is indexed by WorkbookElement ordinals and filled with numbers 1 to 11.
	 */
	static final int[] workbookElementIndexMap;
	/**
	 * This array is indexed by SheetElement ordinals and filled with numbers 1 to 86.
	 */
	static final int[] elementIndexMap;
	/**
	 * This is the only map created in its own initializer. Field initializers and static blocks
	 * run in textual order, so the array exists before the block below writes to it. The five
	 * other finals have no initializer, so each must be assigned exactly once inside the block, or
	 * the class does not compile.
	 */
	static final int[] attributeIndexMap = new int[SheetAttribute.values().length];
	
	static {
		// Only NoSuchFieldError is caught. It is raised when a listed constant does not exist in
		// the enum loaded at run time, and that constant's slot then keeps 0. The JVM runs this
		// block once, under the class-initialization lock, so any thread that uses the class
		// afterwards sees every array already filled.
		try {
			// For example, once the block has run, attributeIndexMap[SheetAttribute.ht.ordinal()]
			// is 6, and the slot of any constant with no line here is 0. This map uses 1 to 138
			// with no gaps or repeats, so each case number stands for exactly one constant.
			attributeIndexMap[SheetAttribute.r.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		// The numbers follow the order of these lines, not the enum's declaration order. collapsed
		// gets 2 whatever its ordinal is, because ordinal() only picks the slot and never decides
		// the value stored there.
		try {
			attributeIndexMap[SheetAttribute.collapsed.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// If customFormat were absent from the loaded SheetAttribute, the NoSuchFieldError raised
		// here would skip only this store. customHeight below would still receive 4, so the later
		// numbers never shift down to fill the gap, and the missing constant simply has no slot
		// set to 3.
		try {
			attributeIndexMap[SheetAttribute.customFormat.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.customHeight.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		// SheetAttribute.hidden has 5 here, while WorkbookAttribute.hidden has 31 in
		// workbookAttributeIndexMap. Indexing one table with an ordinal from the other enum does
		// not yield 0. It returns whatever number sits at that index, or runs past the array's
		// end, so each table must be read only with its own enum.
		try {
			attributeIndexMap[SheetAttribute.hidden.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.ht.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.outlineLevel.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.s.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.spans.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.t.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.ref.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.si.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.ca.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.baseColWidth.ordinal()] = 14;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.defaultColWidth.ordinal()] = 15;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.defaultRowHeight.ordinal()] = 16;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.tabSelected.ordinal()] = 17;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.windowProtection.ordinal()] = 18;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showFormulas.ordinal()] = 19;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showGridLines.ordinal()] = 20;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showRowColHeaders.ordinal()] = 21;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showZeros.ordinal()] = 22;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.defaultGridColor.ordinal()] = 23;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.rightToLeft.ordinal()] = 24;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.topLeftCell.ordinal()] = 25;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.zoomScale.ordinal()] = 26;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.view.ordinal()] = 27;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.zoomScalePageLayoutView.ordinal()] = 28;
		} catch (NoSuchFieldError ignored) {
		}
		// Every store writes a different slot, so swapping two of these try blocks changes
		// nothing, as long as each keeps its own number. The map depends only on each pair of
		// constant and number, not on the sequence of stores.
		try {
			attributeIndexMap[SheetAttribute.activeCell.ordinal()] = 29;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.sqref.ordinal()] = 30;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.xSplit.ordinal()] = 31;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.ySplit.ordinal()] = 32;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.activePane.ordinal()] = 33;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.state.ordinal()] = 34;
		} catch (NoSuchFieldError ignored) {
		}
		// SheetAttribute.codeName is 35 here, and WorkbookAttribute.codeName is 13 in
		// workbookAttributeIndexMap. Changing one of these numbers has no effect on the other
		// table.
		try {
			attributeIndexMap[SheetAttribute.codeName.ordinal()] = 35;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.fitToPage.ordinal()] = 36;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.summaryBelow.ordinal()] = 37;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.summaryRight.ordinal()] = 38;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.auto.ordinal()] = 39;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.indexed.ordinal()] = 40;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.rgb.ordinal()] = 41;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.theme.ordinal()] = 42;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.tint.ordinal()] = 43;
		} catch (NoSuchFieldError ignored) {
		}
		// ordinal() is evaluated when this line runs, against the SheetAttribute loaded at that
		// time. So the slot written depends on the run-time declaration order, but the stored 44
		// does not. With val at ordinal 10, slot 10 holds 44. If val were at ordinal 12, slot 12
		// would hold 44.
		try {
			attributeIndexMap[SheetAttribute.val.ordinal()] = 44;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.min.ordinal()] = 45;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.max.ordinal()] = 46;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.bestFit.ordinal()] = 47;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.customWidth.ordinal()] = 48;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.style.ordinal()] = 49;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.width.ordinal()] = 50;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.bottom.ordinal()] = 51;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.header.ordinal()] = 52;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.footer.ordinal()] = 53;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.left.ordinal()] = 54;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.right.ordinal()] = 55;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.top.ordinal()] = 56;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.colId.ordinal()] = 57;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.and.ordinal()] = 58;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.operator.ordinal()] = 59;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.blank.ordinal()] = 60;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.filterVal.ordinal()] = 61;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.percent.ordinal()] = 62;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.gridLines.ordinal()] = 63;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.headings.ordinal()] = 64;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.horizontalCentered.ordinal()] = 65;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.verticalCentered.ordinal()] = 66;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.paperSize.ordinal()] = 67;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.scale.ordinal()] = 68;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.firstPageNumber.ordinal()] = 69;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.fitToWidth.ordinal()] = 70;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.fitToHeight.ordinal()] = 71;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.blackAndWhite.ordinal()] = 72;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.copies.ordinal()] = 73;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.pageOrder.ordinal()] = 74;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.orientation.ordinal()] = 75;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.r_id.ordinal()] = 76;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.alignWithMargins.ordinal()] = 77;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.differentFirst.ordinal()] = 78;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.differentOddEven.ordinal()] = 79;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.scaleWithDoc.ordinal()] = 80;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.numberStoredAsText.ordinal()] = 81;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.count.ordinal()] = 82;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.manualBreakCount.ordinal()] = 83;
		} catch (NoSuchFieldError ignored) {
		}
		// SheetAttribute.id (84 here) and PackageAttribute.Id (4 in relationshipFieldIndexMap)
		// differ in case and belong to different enums. They are separate constants with separate
		// slots in separate arrays.
		try {
			attributeIndexMap[SheetAttribute.id.ordinal()] = 84;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.tooltip.ordinal()] = 85;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.display.ordinal()] = 86;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.location.ordinal()] = 87;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.pivot.ordinal()] = 88;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.priority.ordinal()] = 89;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.type.ordinal()] = 90;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.timePeriod.ordinal()] = 91;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.dxfId.ordinal()] = 92;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.text.ordinal()] = 93;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.gte.ordinal()] = 94;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.gradient.ordinal()] = 95;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.minLength.ordinal()] = 96;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.maxLength.ordinal()] = 97;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showValue.ordinal()] = 98;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.axisPosition.ordinal()] = 99;
		} catch (NoSuchFieldError ignored) {
		}
		// This is the 100th try block of attributeIndexMap, and the number it stores equals its
		// position among those blocks. That rule holds from r at 1 through shapeId at 138, so a
		// maintainer can confirm a number by counting the blocks.
		try {
			attributeIndexMap[SheetAttribute.border.ordinal()] = 100;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.direction.ordinal()] = 101;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.iconSet.ordinal()] = 102;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.reverse.ordinal()] = 103;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.disablePrompts.ordinal()] = 104;
		} catch (NoSuchFieldError ignored) {
		}
		// SheetAttribute.xWindow and yWindow are 105 and 106 here. WorkbookAttribute.xWindow and
		// yWindow are 21 and 22 in workbookAttributeIndexMap. The names are the same, but the
		// constants and their numbers are not.
		try {
			attributeIndexMap[SheetAttribute.xWindow.ordinal()] = 105;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.yWindow.ordinal()] = 106;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.allowBlank.ordinal()] = 107;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.error.ordinal()] = 108;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.errorStyle.ordinal()] = 109;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.errorTitle.ordinal()] = 110;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.prompt.ordinal()] = 111;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.promptTitle.ordinal()] = 112;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showDropDown.ordinal()] = 113;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showErrorMessage.ordinal()] = 114;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.showInputMessage.ordinal()] = 115;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.autoFilter.ordinal()] = 116;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.deleteColumns.ordinal()] = 117;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.deleteRows.ordinal()] = 118;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.formatCells.ordinal()] = 119;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.formatColumns.ordinal()] = 120;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.formatRows.ordinal()] = 121;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.insertColumns.ordinal()] = 122;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.insertHyperlinks.ordinal()] = 123;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.insertRows.ordinal()] = 124;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.objects.ordinal()] = 125;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.password.ordinal()] = 126;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.pivotTables.ordinal()] = 127;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.scenarios.ordinal()] = 128;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.selectLockedCells.ordinal()] = 129;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.selectUnlockedCells.ordinal()] = 130;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.sheet.ordinal()] = 131;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.sort.ordinal()] = 132;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.algorithmName.ordinal()] = 133;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.saltValue.ordinal()] = 134;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.hashValue.ordinal()] = 135;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.spinCount.ordinal()] = 136;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			attributeIndexMap[SheetAttribute.name.ordinal()] = 137;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// shapeId takes 138, the highest number in this table. A new SheetAttribute entry
			// needs 139, because reusing a number would give two constants the same value, and a
			// reader could no longer tell them apart. If SheetAttribute declares constants beyond
			// the 138 listed, their slots stay 0.
			attributeIndexMap[SheetAttribute.shapeId.ordinal()] = 138;
		} catch (NoSuchFieldError ignored) {
		}
		// This array is sized from SheetElement, which is a separate enum from SheetAttribute.
		// Names that appear in both enums get separate entries with their own numbers. For
		// example, autoFilter is 116 as an attribute but 9 here, and iconSet is 102 as an
		// attribute but 75 here. The same holds for name (137 and 47), r (1 and 38), t (10 and 37)
		// and si (12 and 56).
		elementIndexMap = new int[SheetElement.values().length];
		// Like the other maps, this one is sized with values().length, so every ordinal is in
		// range and no store can throw ArrayIndexOutOfBoundsException. A constant added to the
		// enum without a line here keeps 0.
		try {
			// This is the first store into elementIndexMap, and numbering starts again at 1. If
			// dimension has ordinal 0, elementIndexMap[0] becomes 1. If two constants were later
			// declared ahead of it, the store would go to elementIndexMap[2] and still hold 1.
			elementIndexMap[SheetElement.dimension.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		// sheetViews (2) and sheetView (33, further down) are distinct constants that differ by
		// one letter. Confusing them when editing moves a lookup to the other number.
		try {
			elementIndexMap[SheetElement.sheetViews.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// These field accesses are resolved at compile time. Removing a SheetElement constant
			// from the source while keeping its line here fails compilation. The catch matters
			// only when the enum's class file differs from the one this class was compiled
			// against.
			elementIndexMap[SheetElement.sheetPr.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetFormatPr.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetData.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// The plural and singular names are numbered apart: mergeCells is 6 and mergeCell is
			// 54, cols is 7 and col is 55, ignoredErrors is 13 and ignoredError is 69. Likewise
			// hyperlinks is 16 and hyperlink is 71, controls is 23 and control is 79, and
			// tableParts is 24 and tablePart is 80.
			elementIndexMap[SheetElement.mergeCells.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.cols.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.pageMargins.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.autoFilter.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.printOptions.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// pageSetup is 11, while pageSetUpPr, with a capital U, is 36. Constant names match
			// only by exact case, so a rename that changes case turns these into different
			// lookups.
			elementIndexMap[SheetElement.pageSetup.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.headerFooter.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.ignoredErrors.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.rowBreaks.ordinal()] = 14;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.colBreaks.ordinal()] = 15;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.hyperlinks.ordinal()] = 16;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.conditionalFormatting.ordinal()] = 17;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.dataValidations.ordinal()] = 18;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.legacyDrawing.ordinal()] = 19;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.legacyDrawingHF.ordinal()] = 20;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.drawing.ordinal()] = 21;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetProtection.ordinal()] = 22;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.controls.ordinal()] = 23;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.tableParts.ordinal()] = 24;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.extLst.ordinal()] = 25;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.f.ordinal()] = 26;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.is.ordinal()] = 27;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.v.ordinal()] = 28;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.c.ordinal()] = 29;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// row takes 30, after the four one-letter constants that take 26 to 29. Its number is
			// independent of theirs and would not change if one of them failed with
			// NoSuchFieldError.
			elementIndexMap[SheetElement.row.ordinal()] = 30;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.selection.ordinal()] = 31;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.pane.ordinal()] = 32;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetView.ordinal()] = 33;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.tabColor.ordinal()] = 34;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.outlinePr.ordinal()] = 35;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.pageSetUpPr.ordinal()] = 36;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.t.ordinal()] = 37;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.r.ordinal()] = 38;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.rPr.ordinal()] = 39;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.b.ordinal()] = 40;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.i.ordinal()] = 41;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.u.ordinal()] = 42;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.strike.ordinal()] = 43;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.shadow.ordinal()] = 44;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.outline.ordinal()] = 45;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sz.ordinal()] = 46;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.name.ordinal()] = 47;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.rFont.ordinal()] = 48;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.charset.ordinal()] = 49;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.family.ordinal()] = 50;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.scheme.ordinal()] = 51;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.color.ordinal()] = 52;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.vertAlign.ordinal()] = 53;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.mergeCell.ordinal()] = 54;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.col.ordinal()] = 55;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.si.ordinal()] = 56;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.filterColumn.ordinal()] = 57;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.customFilters.ordinal()] = 58;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.filters.ordinal()] = 59;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.top10.ordinal()] = 60;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.customFilter.ordinal()] = 61;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.filter.ordinal()] = 62;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.oddHeader.ordinal()] = 63;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.oddFooter.ordinal()] = 64;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.evenHeader.ordinal()] = 65;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.evenFooter.ordinal()] = 66;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.firstHeader.ordinal()] = 67;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.firstFooter.ordinal()] = 68;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.ignoredError.ordinal()] = 69;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.brk.ordinal()] = 70;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.hyperlink.ordinal()] = 71;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.formula.ordinal()] = 72;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.colorScale.ordinal()] = 73;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.dataBar.ordinal()] = 74;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.iconSet.ordinal()] = 75;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.dxf.ordinal()] = 76;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.cfvo.ordinal()] = 77;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.mc_AlternateContent.ordinal()] = 78;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.control.ordinal()] = 79;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.tablePart.ordinal()] = 80;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// externalBook through definedName take 81 to 86, the last six entries. A constant
			// added to SheetElement would take 87 once given a line here, and until then it reads
			// 0.
			elementIndexMap[SheetElement.externalBook.ordinal()] = 81;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetDataSet.ordinal()] = 82;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetNames.ordinal()] = 83;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.definedNames.ordinal()] = 84;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			elementIndexMap[SheetElement.sheetName.ordinal()] = 85;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// definedName (86) and definedNames (84) are separate constants. WorkbookElement's own
			// definedNames gets a third, unrelated number in the next table.
			elementIndexMap[SheetElement.definedName.ordinal()] = 86;
		} catch (NoSuchFieldError ignored) {
		}
		// WorkbookElement's definedNames and extLst are separate from SheetElement's constants of
		// the same name. They are 6 and 10 here, against 84 and 25 in elementIndexMap.
		workbookElementIndexMap = new int[WorkbookElement.values().length];
		// The sizing statement just above is outside any try. If WorkbookElement cannot be loaded
		// at all, that error is not caught, and initialization of this whole class fails, so none
		// of its tables is available.
		try {
			workbookElementIndexMap[WorkbookElement.fileVersion.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		// The values 1 to 11 are stored, not used as indexes, so they need no relation to
		// WorkbookElement's size. Only the ordinal serves as an index, and it is always within the
		// array sized from values().length.
		try {
			workbookElementIndexMap[WorkbookElement.workbookPr.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.bookViews.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.sheets.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.workbookProtection.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.definedNames.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.externalReferences.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.pivotCaches.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.calcPr.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookElementIndexMap[WorkbookElement.extLst.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// x14_pivotCaches (11) and pivotCaches (8) are distinct WorkbookElement constants. A
			// lookup for one never returns the other's number.
			workbookElementIndexMap[WorkbookElement.x14_pivotCaches.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		// WorkbookAttribute reuses several names from SheetAttribute: name, state, hidden,
		// codeName, xWindow, yWindow and r_id. They are distinct constants, so they are numbered
		// independently. For example, state is 3 here but 34 in attributeIndexMap, and r_id is 4
		// here but 76 there.
		workbookAttributeIndexMap = new int[WorkbookAttribute.values().length];
		// workbookAttributeIndexMap is declared before workbookElementIndexMap, but it is filled
		// after it. For blank finals, declaration order does not matter, as long as each is
		// assigned exactly once before the static block ends.
		try {
			workbookAttributeIndexMap[WorkbookAttribute.name.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.sheetId.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.state.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.r_id.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.calcId.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.calcMode.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.refMode.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.calcOnSave.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.concurrentCalc.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.rupBuild.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.lowestEdited.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.lastEdited.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.codeName.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.activeTab.ordinal()] = 14;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.firstSheet.ordinal()] = 15;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.minimized.ordinal()] = 16;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.showSheetTabs.ordinal()] = 17;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.tabRatio.ordinal()] = 18;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.windowHeight.ordinal()] = 19;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.windowWidth.ordinal()] = 20;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.xWindow.ordinal()] = 21;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.yWindow.ordinal()] = 22;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.lockStructure.ordinal()] = 23;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.lockWindows.ordinal()] = 24;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// The constants from workbookAlgorithmName to workbookSpinCount take 26 to 29 here.
			// They are separate from SheetAttribute's algorithmName, saltValue, hashValue and
			// spinCount, which take 133 to 136 in attributeIndexMap.
			workbookAttributeIndexMap[WorkbookAttribute.workbookPassword.ordinal()] = 25;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.workbookAlgorithmName.ordinal()] = 26;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.workbookSaltValue.ordinal()] = 27;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.workbookHashValue.ordinal()] = 28;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.workbookSpinCount.ordinal()] = 29;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.localSheetId.ordinal()] = 30;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// WorkbookAttribute.hidden takes 31 here, against 5 for SheetAttribute.hidden. Each
			// number is unique only within its own table.
			workbookAttributeIndexMap[WorkbookAttribute.hidden.ordinal()] = 31;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.function.ordinal()] = 32;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.functionGroupId.ordinal()] = 33;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			workbookAttributeIndexMap[WorkbookAttribute.vbProcedure.ordinal()] = 34;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// cacheId takes 35, the upper end of this table's range. A further WorkbookAttribute
			// entry would take 36, and any constant without a line keeps 0.
			workbookAttributeIndexMap[WorkbookAttribute.cacheId.ordinal()] = 35;
		} catch (NoSuchFieldError ignored) {
		}
		// This array is indexed by PackageElement ordinals. Only Override and Relationship get
		// nonzero numbers, so every other PackageElement constant reads 0.
		packagePartTypeIndexMap = new int[PackageElementKind.values().length];
		// Override gets 1 and Relationship gets 2, whichever of the two is declared first in
		// PackageElementKind. This table is sized from PackageElementKind, an enum from another
		// package, loaded when the sizing line above runs.
		try {
			packagePartTypeIndexMap[PackageElementKind.Override.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// If Relationship were missing at run time, only its slot would stay 0. Override would
			// keep 1, because each store is guarded on its own.
			packagePartTypeIndexMap[PackageElementKind.Relationship.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		// This array is indexed by PackageAttribute ordinals. The six listed constants are
		// numbered 1 to 6 in the order they appear below, and any other PackageAttribute constant
		// reads 0.
		relationshipFieldIndexMap = new int[PackageAttribute.values().length];
		try {
			relationshipFieldIndexMap[PackageAttribute.PartName.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			relationshipFieldIndexMap[PackageAttribute.ContentType.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// PackageAttribute.Type takes 3 here, and SheetAttribute.type takes 90 in
			// attributeIndexMap. The names differ in case and belong to different enums, so the
			// two numbers are independent.
			relationshipFieldIndexMap[PackageAttribute.Type.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// Id takes 4 even though Type before it could fail. The numbers are written in the
			// code, not counted at run time, so a missing constant never shifts a later one.
			relationshipFieldIndexMap[PackageAttribute.Id.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			relationshipFieldIndexMap[PackageAttribute.Target.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// TargetMode is the last store in the initializer. The catch bodies are empty, and
			// only NoSuchFieldError is caught. So if the block reaches its end, all six arrays
			// exist, and a slot can be 0 only for a constant that is not listed or is missing at
			// run time.
			relationshipFieldIndexMap[PackageAttribute.TargetMode.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
	}
}
