/*
 * Builds twenty row style entries at construction, grouped in the constructor by blank lines. Each
 * entry follows the same steps as in the other record sets: obtain a CellStyle, optionally add
 * borders, wrap it in a Selection from the workbook context, set flags and bounds, and pass it to
 * addRecord once. Four private helpers fix the ColorSet and ColorTone arguments to buildStyle, so
 * entries choose only range and fill types. No fields are kept, and entries reach addRecord in
 * constructor order, which puts the diagonal entry last although it is declared in the middle.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class RowStyleRecords extends BaseStyleRecord
{
        public RowStyleRecords(WorkbookContext bookContext)
        {
                super(bookContext);
                addDefaultRowStyle();
                addRowHeightStyle();
                addRowBorderStyle();
                addRowFillStyle();
                
                addRowProtectionStyle();
                addRowWrapStyle();
                addRowIndentStyle();
                addRowShrinkStyle();
                addRowAlignStyle();
                addRowRotationStyle();
                
                addRowLockStyle();
                addRowHiddenStyle();
                addRowFontStyle();
                addRowItalicStyle();
                addRowUnderlineStyle();
                
                addRowNumberStyle();
                addRowGeneralStyle();
                addRowDefaultFillStyle();
                addRowPlainStyle();
                addRowDiagonalStyle();
                
        }
       
        /**
         * Fixes the CELL range with TEXT/SHADE colours; used only by the plain entry.
         */
        private CellStyle buildFillRange(BaseStyleRecord.FillType fillType)
        {
                return buildStyle(RangeType.CELL, ColorSet.TEXT, ColorTone.SHADE, fillType);
        }

        /**
         * Fixes the HEADER range with BACKGROUND/DARKER colours, so the caller chooses only the
         * fill; used only by the general entry.
         */
        private CellStyle buildBorderRange(BaseStyleRecord.FillType fillType)
        {
                return buildStyle(RangeType.HEADER, ColorSet.BACKGROUND, ColorTone.DARKER, fillType);
        }

        /**
         * LIGHT/SHADE with a caller-chosen range; the protection entry passes CELL and the font
         * entry passes HEADER.
         */
        private CellStyle buildOffsetRange(BaseStyleRecord.RangeType rangeType,
                        BaseStyleRecord.FillType fillType)
        {
                return buildStyle(rangeType, ColorSet.LIGHT,
                                ColorTone.SHADE, fillType);
        }
        
        /**
         * DARK/SHADE with a caller-chosen range; the indent, shrink, alignment and rotation
         * entries all pass CELL and differ only in fill and Selection setup.
         */
        private CellStyle buildSpanRange(BaseStyleRecord.RangeType rangeType,
                        BaseStyleRecord.FillType fillType)
        {
                return buildStyle(rangeType, ColorSet.DARK,
                                ColorTone.SHADE, fillType);
        }
        
        
        // Default
        private void addDefaultRowStyle()
        {
                //DefaultRow
                Selection style1 = Selection.createWhole(getContext(), false);
                // createDefaultStyle also feeds the lock and italic entries, so changing it alters
                // all three.
                style1.setStyle(createDefaultStyle());
                addRecord(style1);
        
        }
        
        private void addRowHeightStyle()
        {
                // row height
                CellStyle highRowStyle = createTallStyle();
                
                // The only call to Selection.createDefault in these sets; visible and unlocked are
                // set after creation, and createTallStyle is shared with the hidden entry.
                Selection style2 = Selection.createDefault(getContext());
                style2.setStyle(highRowStyle);
                style2.setVisible(true);
                style2.setLocked(false);
                addRecord(style2);
                
        }
        
        private void addRowBorderStyle()
        {
                CellStyle border = createLineStyle();
                setLeftBorder(border, BorderWeight.MEDIUM, BorderColor.AUTO);               
                // The border and fill entries both start from createLineStyle. They differ in the
                // short argument to create, 1 and 2, and in their borders: a medium left side
                // here, thin left and right sides there.
                Selection style3 = Selection.create(getContext(), (short)1, 15);        
                style3.setStyle(border);
                addRecord(style3);
               
        }
        
        private void addRowFillStyle()
        {
                CellStyle fill = createLineStyle();
                setLeftBorder(fill, BorderWeight.THIN, BorderColor.AUTO);  
                setRightBorder(fill, BorderWeight.THIN, BorderColor.AUTO);   
                Selection style4 = Selection.create(getContext(), (short)2, 15);
                style4.setStyle(fill);
                addRecord(style4);
                
        }

        private void addRowProtectionStyle()
        {
                // Protection
                final CellStyle protection = buildOffsetRange(RangeType.CELL, FillType.SOLID);
                setTopBorder(protection, BorderWeight.HAIR, BorderColor.AUTO);
                
                // Protection is unlocked with hidden set, and adds a hair top border to its
                // LIGHT/SHADE solid style.
                Selection style5 = Selection.create(getContext(), false, false, false);
                style5.setLocked(false);
                style5.setHidden(true);
                style5.setStyle(protection);
                addRecord(style5);                
        }

        private void addRowWrapStyle()
        {
                // Wrap
                final CellStyle wrap = createWrapStyle();
                
                // createWrapStyle appears only in this entry; the Selection is locked, wraps text
                // and has no range.
                Selection style6 = Selection.create(getContext(), false, false, false);
                style6.setLocked(true);
                style6.setWrapText(true);
                style6.setStyle(wrap);
                addRecord(style6);
        }

        private void addRowIndentStyle()
        {
                // Indent
                final CellStyle indent = buildSpanRange(RangeType.CELL,
                                FillType.GRADIENT);
                
                // Indent and shrink share a DARK/SHADE gradient style; indent sets row bounds to 0
                // with wrap text, while shrink instead sets the range (2, 0, 15, 1).
                Selection style7 = Selection.create(getContext(), true, false, false);
                style7.setLocked(true);
                style7.setWrapText(true);
                style7.setStyle(indent);
                style7.setRowStart(0);
                style7.setRowEnd(0);
                addRecord(style7);
        }

        private void addRowShrinkStyle()
        {
                // shrinkToFit
                final CellStyle shrinkToFit = buildSpanRange(RangeType.CELL,
                                FillType.GRADIENT);
                
                Selection style8 = Selection.create(getContext(), false, false, false);
                style8.setLocked(true);
                style8.setStyle(shrinkToFit);
                style8.setRange(new ConditionRange((short)2, 0, 15, 1));
                addRecord(style8);
        }

        private void addRowAlignStyle()
        {
                // Alignment
                final CellStyle align = buildSpanRange(RangeType.CELL,
                                FillType.SOLID);
                
                // Alignment and rotation share a DARK/SHADE solid style. Alignment uses the range
                // (2, 1, 15, 1), while rotation also sets row bounds to 0 and ends its range with
                // 8190.
                Selection style9 = Selection.create(getContext(), false, false, false);
                style9.setLocked(true);
                style9.setStyle(align);
                style9.setRange(new ConditionRange((short)2, 1, 15, 1));
                addRecord(style9);
        }

       
        private void addRowRotationStyle()
        {
                // Rotation
                final CellStyle rotation = buildSpanRange(RangeType.CELL,
                                FillType.SOLID);
                
                Selection style11 = Selection.create(getContext(), true, false, false);
                style11.setLocked(true);
                style11.setStyle(rotation);
                style11.setRowStart(0);
                style11.setRowEnd(0);
                style11.setRange(new ConditionRange((short)2, 1, 15, 8190));
                addRecord(style11);        
        }
        
        
        
        private void addRowDiagonalStyle()
        {
                //  Diagonal borders
                final CellStyle diagonal_border = createLineStyle();
                setLeftBorder(diagonal_border, BorderWeight.THIN, BorderColor.AUTO);               
                setRightBorder(diagonal_border, BorderWeight.THIN, BorderColor.AUTO);
                setVerticalBorder(diagonal_border, BorderWeight.THIN, BorderColor.AUTO);
                setBottomBorder(diagonal_border, BorderWeight.THIN, BorderColor.AUTO);

                // Same four thin sides and single-boolean Selection as the cell set's diagonal
                // entry, but starting from createLineStyle rather than createStyle.
                Selection diagonalBorders_Name14 = Selection.create(getContext(), false);
                
                diagonalBorders_Name14.setLocked(true);
                diagonalBorders_Name14.setStyle(diagonal_border);                
                addRecord(diagonalBorders_Name14);
        }
        
        
        private void addRowLockStyle()
        {
                // Locked
                final CellStyle locked = createDefaultStyle();
                
                Selection style13 = Selection.create(getContext(), false, false, false);
                style13.setLocked(true);
                style13.setStyle(locked);
                
                // Lock and hidden share the last range argument 8191; they differ in the second
                // argument, 6 and 8, and in the style factory.
                style13.setRange(new ConditionRange((short)2, 6, 15, 8191));
                addRecord(style13);
        }

        private void addRowHiddenStyle()
        {
                // Hidden
                final CellStyle hidden = createTallStyle();
                
                Selection style15 = Selection.create(getContext(), false, false, false);
                style15.setLocked(true);
                style15.setStyle(hidden);
                style15.setRange(new ConditionRange((short)2, 8, 15, 8191));
                addRecord(style15);
        }

        private void addRowFontStyle()
        {
                // Font
                final CellStyle fontNone = buildOffsetRange(RangeType.HEADER, FillType.SOLID);
                setTopBorder(fontNone, BorderWeight.HAIR, BorderColor.AUTO);
                
                // Font, italic and underline all use a true first create flag, row bounds of 0 and
                // a range (1, n, 15, 1), with n equal to 1, 2 and 4 in turn; only font adds a
                // border.
                Selection fontStyle = Selection.create(getContext(), true, false, false);
                fontStyle.setLocked(true);
                fontStyle.setStyle(fontNone);
                fontStyle.setRowStart(0);
                fontStyle.setRowEnd(0);
                fontStyle.setRange(new ConditionRange((short)1, 1, 15, 1));
                addRecord(fontStyle);
                
        }
        
        private void addRowItalicStyle()
        {
                // FontItalic
                Selection style16 = Selection.create(getContext(), true, false, false);
                style16.setLocked(true);
                style16.setStyle(createDefaultStyle());
                style16.setRowStart(0);
                style16.setRowEnd(0);
                style16.setRange(new ConditionRange((short)1, 2, 15, 1));
                addRecord(style16);
        }

        private void addRowUnderlineStyle()
        {
                // UnderLine
                Selection fontStyle = Selection.create(getContext(), true, false, false);
                fontStyle.setLocked(true);
                fontStyle.setStyle(createUnderlineStyle());
                fontStyle.setRowStart(0);
                fontStyle.setRowEnd(0);
                fontStyle.setRange(new ConditionRange((short)1, 4, 15, 1));
                addRecord(fontStyle);
        }

        private void addRowNumberStyle()
        {
                // NumberFormat
                final CellStyle numberFormat = buildPrimaryStyle(RangeType.CELL,
                                FillType.GRADIENT);
                setRightBorder(numberFormat, BorderWeight.THIN, BorderColor.AUTO);
                
                Selection style17 = Selection.create(getContext(), false, false, false);
                style17.setLocked(true);
                style17.setStyle(numberFormat);
                // Built by buildPrimaryStyle with a GRADIENT fill and a thin right border; the
                // range (1, 8, 15, 1) matches the conditional Top and Unique entries.
                style17.setRange(new ConditionRange((short)1, 8, 15, 1));
                addRecord(style17);
        }

        private void addRowGeneralStyle()
        {
                //General
                final CellStyle none = buildBorderRange(FillType.SOLID);
                setTopBorder(none, BorderWeight.HAIR, BorderColor.AUTO);
                
                // General, default fill and plain are the three unlocked, not-visible entries
                // before diagonal. They differ in style source and in range: (1, 1, 15, 8190), (1,
                // 1, 15, 16384) and (1, 2, 15, 8190) respectively.
                Selection style18 = Selection.create(getContext(), false, false, false);
                style18.setLocked(false);
                style18.setVisible(false);
                style18.setStyle(none);
                style18.setRange(new ConditionRange((short)1, 1, 15, 8190));
                addRecord(style18);
        }

        private void addRowDefaultFillStyle()
        {
                // Fill
                final CellStyle fill2 = createStyle();
                
                Selection style22 = Selection.create(getContext(), false, false, false);
                style22.setLocked(false);
                style22.setVisible(false);
                style22.setStyle(fill2);
                style22.setRange(new ConditionRange((short)1, 1, 15, 16384));
                addRecord(style22);
        }

        private void addRowPlainStyle()
        {
                //Plain
                final CellStyle plain = buildFillRange(FillType.SOLID);
                
                Selection style26 = Selection.create(getContext(), false, false, false);
                style26.setLocked(false);
                style26.setVisible(false);
                style26.setStyle(plain);
                style26.setRange(new ConditionRange((short)1, 2, 15, 8190));
                addRecord(style26);
        }

}
