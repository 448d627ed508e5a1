/*
 * Assembles a fixed list of cell style records when the object is constructed. The constructor
 * registers with the inherited base as the CELL record kind and then calls one private helper per
 * entry. Each helper builds a CellStyle through inherited factory and border setters and wraps it
 * in a Selection created against the same workbook context. It then sets lock, visibility, wrap,
 * row, column or range values on that Selection and passes it to the inherited addRecord. The
 * class keeps no fields of its own, so the constructor's call sequence alone decides the order in
 * which entries reach addRecord, and that sequence differs from the declaration order below.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class CellStyleRecords extends BaseStyleRecord
{
        /**
         * Every helper is private and called only from here, so a new entry needs both a method
         * and a call in this list; moving a call changes where its record falls in the sequence
         * handed to addRecord.
         */
        public CellStyleRecords(WorkbookContext bookContext)
        {
                // Only this record set passes a RecordKind to the base constructor; the row and
                // conditional-format sets use the one-argument form.
                super(bookContext, RecordKind.CELL);
                addDefaultCellStyle();
                addBorderStyle();
                addLockedHiddenStyle();
                addUnlockedStyle();
                addWrapTextStyle();
                addShrinkToFitStyle();
                addIndentStyle();
                addNumberFormatStyle();
                addFontStyle();
                addItalicFontStyle();
                addAlignmentStyle();
                addRotationStyle();
                addFillStyle();
                addPatternFillStyle(); 
                addGradientFillStyle();
                addProtectionStyle();
                addDiagonalBorderStyle();
        }
        
        /**
         * A line style with a single thin bottom border; the border entry below starts from
         * createStyle instead and sets the left and right sides.
         */
        private void addDefaultCellStyle()
        {
                // Default
                CellStyle cellStyle = createLineStyle();
                setBottomBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                
                // 默认样式
                Selection pos = Selection.create(getContext(), (short)1, 15);
                pos.setStyle(cellStyle);
                addRecord(pos);
        }
        
        private void addBorderStyle()
        {
                // Border
                CellStyle cellStyle = createStyle();
                setLeftBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                
                // Same two-argument Selection form as the default entry, with 2 instead of 1 as
                // the short value.
                Selection pos = Selection.create(getContext(), (short)2, 15);
                pos.setStyle(cellStyle);
                addRecord(pos);
        }
        
        /**
         * Builds the same solid ACCENT/BASE style as the unlocked and fill entries; this entry and
         * the unlocked one differ only in the locked flag, and both set hidden to true.
         */
        private void addLockedHiddenStyle()
        {
                // Locked
                CellStyle cellStyle1 = buildStyle(RangeType.CELL, ColorSet.ACCENT, ColorTone.BASE, FillType.SOLID);
                
                Selection pos = Selection.create(getContext(), false, false, false);
                pos.setLocked(true);
                pos.setHidden(true);
                pos.setStyle(cellStyle1);
                addRecord(pos); 
        }

        private void addUnlockedStyle()
        {
                // Unlocked
                CellStyle cellStyle = buildStyle(RangeType.CELL, ColorSet.ACCENT, ColorTone.BASE, FillType.SOLID);
                
                Selection pos = Selection.create(getContext(), false, false, false);
                pos.setLocked(false);
                pos.setHidden(true);
                pos.setStyle(cellStyle);
                addRecord(pos);
        }

        private void addWrapTextStyle()
        {
                // Uses the two-argument buildStyle overload, which takes no ColorSet or ColorTone,
                // with no fill; the Selection is locked and wraps text but gets no range.
                CellStyle cellStyle3 = buildStyle(RangeType.CELL, FillType.NONE);
                
                Selection pos = Selection.create(getContext(), false, false, false);
                pos.setLocked(true);
                pos.setWrapText(true);
                pos.setStyle(cellStyle3);
                addRecord(pos);
        }
        
        private void addShrinkToFitStyle()
        {
                // ShrinkToFit
                CellStyle cellStyle5 = buildStyle(RangeType.CELL, ColorSet.ACCENT, ColorTone.BASE, FillType.NONE);
                
                // Unlike the wrap entry, this one passes true as the first create flag and then
                // sets row start and end both to 0; the pattern fill entry uses the same
                // combination.
                Selection pos = Selection.create(getContext(), true, false, false);
                pos.setLocked(true);
                pos.setWrapText(true);
                pos.setStyle(cellStyle5);
                pos.setRowStart(0);
                pos.setRowEnd(0);
                addRecord(pos);
        }
        
        private void addIndentStyle()
        {
                // Indent
                Selection pos2 = Selection.create(getContext(), false, false, false);
                // createIndentStyle also supplies the protection entry's style, so changing it
                // alters both; this entry sets wrap text and no range, while protection sets a
                // range and no wrap.
                pos2.setLocked(false); 
                pos2.setVisible(true);
                pos2.setWrapText(true);
                pos2.setStyle(createIndentStyle());
                addRecord(pos2);
        }
        
        private void addDiagonalBorderStyle()
        {
                // Diagonal
                CellStyle cellStyle7 = createStyle();
                // Diagonal sets four thin sides on a createStyle result, including the vertical
                // one, and uses the single-boolean Selection form with no range.
                setLeftBorder(cellStyle7, BorderWeight.THIN, BorderColor.AUTO);
                setRightBorder(cellStyle7, BorderWeight.THIN, BorderColor.AUTO);
                setBottomBorder(cellStyle7, BorderWeight.THIN, BorderColor.AUTO);
                setVerticalBorder(cellStyle7, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos3 = Selection.create(getContext(), false);
                pos3.setLocked(true);
                pos3.setStyle(cellStyle7);
                addRecord(pos3);
        }
        
        private void addAlignmentStyle()
        {
                // Alignment
                CellStyle cellStyle6 = buildStyle(RangeType.COLUMN, ColorSet.ACCENT, ColorTone.BASE, FillType.NONE);
                // Alignment and rotation build the same COLUMN style with a medium right border;
                // alignment uses the short-only create form and no range, while rotation uses the
                // three-flag form plus an explicit range.
                setRightBorder(cellStyle6, BorderWeight.MEDIUM, BorderColor.AUTO);
                Selection pos7 = Selection.create(getContext(), (short)2);
                pos7.setLocked(true);
                pos7.setStyle(cellStyle6);
                addRecord(pos7);
        }

        private void addRotationStyle()
        {
                // Rotation
                CellStyle cellStyle8 = buildStyle(RangeType.COLUMN, ColorSet.ACCENT, ColorTone.BASE, FillType.NONE);
                setRightBorder(cellStyle8, BorderWeight.MEDIUM, BorderColor.AUTO);

                Selection pos8 = Selection.create(getContext(), false, false, false);
                pos8.setLocked(true);
                pos8.setStyle(cellStyle8);
                // This range differs from the fill entry's only in its second argument, 0 here and
                // 1 there.
                pos8.setRange(new ConditionRange((short)2, 0, 15, 1));
                addRecord(pos8);
        }
        
        private void addFillStyle()
        {
                // Fill
                CellStyle cellStyle9 = buildStyle(RangeType.CELL, ColorSet.ACCENT, ColorTone.BASE, FillType.SOLID);

                Selection pos9 = Selection.create(getContext(), false, false, false);
                pos9.setLocked(true);
                pos9.setStyle(cellStyle9);
                pos9.setRange(new ConditionRange((short)2, 1, 15, 1));
                addRecord(pos9);
        }
        
        private void addPatternFillStyle()
        {
                // PatternFill
                CellStyle cellStyle10 = buildStyle(RangeType.CELL, ColorSet.ACCENT, ColorTone.BASE, FillType.SOLID);

                Selection pos10 = Selection.create(getContext(), true, false, false);
                pos10.setLocked(true);
                pos10.setStyle(cellStyle10);
                pos10.setRowStart(0);
                pos10.setRowEnd(0);
                // Pattern fill keeps the fill entry's first three range arguments but ends with
                // 8190, while gradient fill below ends with 8191 and uses 8 as its second
                // argument.
                pos10.setRange(new ConditionRange((short)2, 1, 15, 8190));
                addRecord(pos10);                
        }
        
        private void addGradientFillStyle()
        {
                // GradientFill
                CellStyle cellStyle11 = buildStyle(RangeType.COLUMN, FillType.NONE);
                setRightBorder(cellStyle11, BorderWeight.MEDIUM, BorderColor.AUTO);

                Selection pos11 = Selection.create(getContext(), false, false,  false);
                pos11.setLocked(true);
                pos11.setStyle(cellStyle11);
                pos11.setRange(new ConditionRange((short)2, 8, 15, 8191));
                addRecord(pos11);                
        }
        
        private void addProtectionStyle()
        {
                // Protection
                Selection pos12 = Selection.create(getContext(), false, false, false);
                pos12.setLocked(false);
                pos12.setVisible(true);
                pos12.setStyle(createIndentStyle());
                pos12.setRange(new ConditionRange((short)2, 8, 15, 1));
                addRecord(pos12);                
        }

        private void addNumberFormatStyle()
        {
                // NumberFormat
                CellStyle cellStyle2 = buildStyle(RangeType.CELL, ColorSet.TEXT, ColorTone.LIGHTER, FillType.SOLID);
                setVerticalBorder(cellStyle2, BorderWeight.THIN, BorderColor.AUTO);
                
                Selection pos3 = Selection.create(getContext(), false, false, false);
                pos3.setLocked(true);
                pos3.setVisible(false);
                pos3.setStyle(cellStyle2);
                pos3.setRange(new ConditionRange((short)1, 1, 15, 8190));
                addRecord(pos3);
        }

        private void addFontStyle()
        {
                // Font
                CellStyle cellStyle3 = buildStyle(RangeType.CELL, ColorSet.TEXT, ColorTone.LIGHTER, FillType.SOLID);
                setLeftBorder(cellStyle3, BorderWeight.THIN, BorderColor.AUTO);
                
                Selection pos3 = Selection.create(getContext(), true, true, false);
                pos3.setLocked(true);
                pos3.setVisible(false);
                pos3.setStyle(cellStyle3);
                // Font is the only entry here that passes true as the second create flag and the
                // only one that sets column bounds, both to 0.
                pos3.setColumnStart(0);
                pos3.setColumnEnd(0);
                pos3.setRange(new ConditionRange((short)1, 1, 15, 8190));
                addRecord(pos3);
        }

        private void addItalicFontStyle()
        {
                // FontItalic
                CellStyle cellStyle4 = buildStyle(RangeType.CELL, ColorSet.TEXT, ColorTone.LIGHTER, FillType.SOLID);
                setRightBorder(cellStyle4, BorderWeight.THIN, BorderColor.AUTO);
                
                Selection pos5 = Selection.create(getContext(), false, false, false);
                pos5.setLocked(false);
                pos5.setVisible(true);
                pos5.setStyle(cellStyle4);
                pos5.setRange(new ConditionRange((short)1, 1, 15, 8190));
                addRecord(pos5);
        }
}
