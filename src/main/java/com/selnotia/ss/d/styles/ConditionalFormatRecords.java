/*
 * Builds thirty-one conditional-format style entries when the object is constructed. Each private
 * helper obtains a CellStyle from one of the inherited builders: buildStyle, buildPrimaryStyle,
 * buildSecondaryStyle, createStyle, createLineStyle or createAlternateStyle. It adds borders
 * through inherited setters, wraps the style in a Selection tied to the workbook context, sets
 * flags and bounds, and passes it to addRecord exactly once. The class holds no state, and the
 * constructor's call list fixes the order in which entries reach addRecord. That order does not
 * follow the declaration order: for example, Final is declared early but added last.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class ConditionalFormatRecords extends BaseStyleRecord
{
        public ConditionalFormatRecords(WorkbookContext bookContext)
        {
                // Uses the one-argument base constructor, unlike the cell set, which also supplies
                // a RecordKind.
                super(bookContext);
                addConditionBaseRule();
                addConditionFillRule();
                addConditionLockRule();
                addConditionBorderRule();
                addConditionSizeRule();
                addConditionStopRule();
                addConditionPriorityRule();
                addConditionTextRule();
                addConditionDateRule();
                addConditionTopRule();
                addConditionBottomRule();
                addConditionAboveRule();
                addConditionBelowRule();
                addConditionDuplicateRule();
                addConditionUniqueRule();
                addConditionIconRule();
                addConditionDataBarRule();
                addConditionFormulaRule();
                addConditionColorScaleRule();
                addConditionErrorRule();
                addConditionBlankRule();
                addConditionHiddenRule();
                addConditionWrapRule();
                addConditionProtectRule();
                addConditionErrorAccentRule();
                addConditionGradientRule();
                addConditionPatternRule();
                addConditionWrapAccentRule();
                addConditionExtraRule();
                addConditionColorRule();
                addConditionFinalRule();
                
        }
        
        private void addConditionBaseRule()
        {
                // Base
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                Selection cond1 = Selection.createWhole(getContext(), false);
                cond1.setStyle(cellStyle);
                addRecord(cond1);
        }
        
        private void addConditionFillRule()
        {
                // Fill
                CellStyle cellStyle = buildPrimaryStyle(RangeType.CELL, ColorSet.TEXT, ColorTone.TINT, FillType.PATTERN);
                setBottomBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                Selection pos4 = Selection.create(getContext(), false, false, false);
                pos4.setLocked(true);
                pos4.setVisible(false);
                pos4.setStyle(cellStyle);
                pos4.setRange(new ConditionRange((short)1, 1, 15, 16384));
                addRecord(pos4);
        }
        
        private void addConditionBorderRule()
        {
                // Border
                CellStyle cellStyle = buildStyle(RangeType.ROW, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setLeftBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setBottomBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);               
                setVerticalBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos = Selection.create(getContext(), false);
                pos.setLocked(true);
                pos.setStyle(cellStyle);
                addRecord(pos);
        }
        
        private void addConditionLockRule()
        {
                // Locked
                CellStyle cellStyle = buildStyle(RangeType.ROW, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setBottomBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setLeftBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos2 = Selection.create(getContext(), (short)2, 15);
                pos2.setStyle(cellStyle);
                addRecord(pos2);
        }
        
        private void addConditionSizeRule()
        {
                // Size
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                Selection pos2 = Selection.create(getContext(), (short)1, 15);
                pos2.setStyle(cellStyle);
                addRecord(pos2);
        }

        private void addConditionFinalRule()
        {
                // Final
                CellStyle cellStyle = buildStyle(RangeType.COLUMN, FillType.NONE);
                Selection pos14 = Selection.create(getContext(), false, false, false);
                pos14.setLocked(true);
                pos14.setStyle(cellStyle);
                pos14.setRange(new ConditionRange((short)2, 0, 15, 1));
                addRecord(pos14);       
        }
        
        private void addConditionExtraRule()
        {
                // Extra
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                // Extra passes true as the first create flag and sets both row bounds to 0, then
                // also turns on wrap text, which the other row-bounded entries in this set do not
                // set.
                Selection pos15 = Selection.create(getContext(), true, false, false);
                pos15.setLocked(true);
                pos15.setWrapText(true);
                pos15.setStyle(cellStyle);
                pos15.setRowStart(0);
                pos15.setRowEnd(0);
                addRecord(pos15);       
        }

        private void addConditionColorRule()
        {
                // Color
                CellStyle cellStyle = buildPrimaryStyle(RangeType.CELL, FillType.PATTERN);
                setRightBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                setBottomBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                Selection pos21 = Selection.create(getContext(), false, false, false);
                pos21.setLocked(false);
                pos21.setVisible(true);
                pos21.setWrapText(true);
                pos21.setStyle(cellStyle);
                addRecord(pos21);       
        }
        
        private void addConditionTextRule()
        {
                // Text
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                // The only border in the three record sets drawn with BorderColor.ACCENT instead
                // of AUTO.
                setRightBorder(cellStyle, BorderWeight.HAIR, BorderColor.ACCENT);
                Selection pos22 = Selection.create(getContext(), true);
                pos22.setLocked(true);
                pos22.setStyle(cellStyle);
                // Text uses the single-boolean create form and sets both row bounds to -1, whereas
                // every other entry in these sets that sets row bounds uses 0.
                pos22.setRowStart(-1);
                pos22.setRowEnd(-1);
                addRecord(pos22);       
        }

        private void addConditionDateRule()
        {
                // Date
                CellStyle cellStyle = buildStyle(RangeType.HEADER);
                Selection pos23 = Selection.create(getContext(), true, false, false);
                pos23.setLocked(true);
                pos23.setStyle(cellStyle);
                pos23.setRowStart(0);
                pos23.setRowEnd(0);
                pos23.setRange(new ConditionRange((short)1, 1, 15, 1));
                addRecord(pos23);       
        }
        
        private void addConditionTopRule()
        {
                // Top
                CellStyle cellStyle = buildSecondaryStyle(RangeType.CELL, FillType.NONE);
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);
                Selection pos25 = Selection.create(getContext(), false, false, false);
                pos25.setLocked(false);
                pos25.setVisible(true);
                pos25.setStyle(cellStyle);
                pos25.setRange(new ConditionRange((short)1, 8, 15, 1));
                addRecord(pos25);       
        }
        
        private void addConditionBottomRule()
        {
                // Bottom
                CellStyle cellStyle = createStyle();
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos26 = Selection.create(getContext(), false, false, false);
                pos26.setLocked(true);
                pos26.setStyle(cellStyle);
                pos26.setRange(new ConditionRange((short)1, 2, 15, 1));
                addRecord(pos26);       
        }
        
        private void addConditionAboveRule()
        {
                // Above
                CellStyle cellStyle = createStyle();
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos28 = Selection.create(getContext(), false, false, false);
                pos28.setLocked(true);
                pos28.setStyle(cellStyle);
                pos28.setRange(new ConditionRange((short)1, 4, 15, 1));
                addRecord(pos28);       
        }
        
        private void addConditionBelowRule()
        {
                // Below
                CellStyle cellStyle = createStyle();
                // Below is the only one of those four entries with a medium rather than thin right
                // border.
                setRightBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                Selection pos30 = Selection.create(getContext(), true, false, false);
                pos30.setLocked(true);
                pos30.setStyle(cellStyle);
                pos30.setRowStart(0);
                pos30.setRowEnd(0);
                pos30.setRange(new ConditionRange((short)1, 2, 15, 1));
                addRecord(pos30);       
        }
        
        private void addConditionDuplicateRule()
        {
                // Duplicate
                CellStyle cellStyle = createStyle();
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos32 = Selection.create(getContext(), true, false, false);
                pos32.setLocked(true);
                pos32.setStyle(cellStyle);
                pos32.setRowStart(0);
                pos32.setRowEnd(0);
                pos32.setRange(new ConditionRange((short)1, 4, 15, 1));
                addRecord(pos32);       
        }
        
        private void addConditionUniqueRule()
        {
                // Unique
                CellStyle cellStyle = createAlternateStyle();
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos33 = Selection.create(getContext(), false, false, false);
                pos33.setLocked(true);
                pos33.setStyle(cellStyle);
                pos33.setRange(new ConditionRange((short)1, 8, 15, 1));
                addRecord(pos33);       
        }
        
        private void addConditionIconRule()
        {
                // Icon
                CellStyle cellStyle = createStyle();
                setLeftBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setBottomBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setVerticalBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                // Icon is the only entry that sets the left, right, bottom, vertical and top sides
                // together; its range (1, 15, 15, 8190) is shared with Color scale.
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);
                Selection pos34 = Selection.create(getContext(), false, false, false);
                pos34.setLocked(true);
                pos34.setVisible(false);
                pos34.setStyle(cellStyle);
                pos34.setRange(new ConditionRange((short)1, 15, 15, 8190));
                addRecord(pos34);       
        }
        
        private void addConditionDataBarRule()
        {
                // DataBar
                CellStyle cellStyle = createLineStyle();
                setRightBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);
                Selection pos35 = Selection.create(getContext(), false, false, false);
                pos35.setLocked(true);
                pos35.setVisible(false);
                pos35.setStyle(cellStyle);
                pos35.setRange(new ConditionRange((short)1, 1, 15, 8190));
                addRecord(pos35);       
        }
        
        private void addConditionColorScaleRule()
        {
                // ColorScale
                CellStyle cellStyle = buildPrimaryStyle(RangeType.CELL, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                // The only use of setHorizontalBorder among the three record sets.
                setHorizontalBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);                
                Selection pos36 = Selection.create(getContext(), false, false, false);
                pos36.setLocked(false);
                pos36.setVisible(true);
                pos36.setStyle(cellStyle);
                pos36.setRange(new ConditionRange((short)1, 15, 15, 8190));
                addRecord(pos36);       
        }
        
        private void addConditionFormulaRule()
        {
                // Formula
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);   
                Selection pos37 = Selection.create(getContext(), false, false, false);
                pos37.setLocked(false);
                pos37.setVisible(true);
                pos37.setStyle(cellStyle);
                pos37.setRange(new ConditionRange((short)1, 1, 15, 8190));
                addRecord(pos37);       
        }
        
        private void addConditionStopRule()
        {
                // Stop
                CellStyle cellStyle = createLineStyle();
                setLeftBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);    
                Selection pos38 = Selection.create(getContext(), false, false, false);
                pos38.setLocked(true);
                pos38.setVisible(false);
                pos38.setHidden(true);
                pos38.setStyle(cellStyle);
                addRecord(pos38);       
        }
        
        private void addConditionPriorityRule()
        {
                // Priority
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                setLeftBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);
                setTopBorder(cellStyle, BorderWeight.THICK, BorderColor.AUTO);    
                Selection pos39 = Selection.create(getContext(), false, false, false);
                pos39.setLocked(false);
                pos39.setVisible(true);
                pos39.setHidden(true);
                pos39.setStyle(cellStyle);
                addRecord(pos39);       
        }
        
        private void addConditionErrorRule()
        {
                // Error
                CellStyle cellStyle = buildStyle(RangeType.CELL, ColorSet.BACKGROUND, ColorTone.MUTED, FillType.NONE);
                Selection pos40 = Selection.create(getContext(), false, false, false);
                pos40.setLocked(true);
                pos40.setStyle(cellStyle);
                pos40.setRange(new ConditionRange((short)2, 1, 13, 1));
                addRecord(pos40);       
        }
        
        private void addConditionErrorAccentRule()
        {
                // Error accent
                CellStyle cellStyle = buildSecondaryStyle(RangeType.CELL, ColorSet.BACKGROUND, ColorTone.MUTED, FillType.NONE);
                setRightBorder(cellStyle, BorderWeight.HAIR, BorderColor.AUTO);
                Selection pos48 = Selection.create(getContext(), false, false, false);
                pos48.setLocked(false);
                pos48.setVisible(true);
                pos48.setStyle(cellStyle);
                pos48.setRange(new ConditionRange((short)2, 1, 13, 1));
                addRecord(pos48);       
        }
        
        private void addConditionBlankRule()
        {
                // Blank
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                Selection pos41 = Selection.create(getContext(), false, false, false);
                pos41.setLocked(true);
                pos41.setStyle(cellStyle);
                // Blank's range (2, 15, 15, 1) is also used by Gradient, while Protect and Pattern
                // share (2, 15, 15, 8190).
                pos41.setRange(new ConditionRange((short)2, 15, 15, 1));
                addRecord(pos41);       
        }
        
        private void addConditionWrapRule()
        {
                // Wrap
                CellStyle cellStyle = createStyle();
                setRightBorder(cellStyle, BorderWeight.HAIR, BorderColor.AUTO);
                setVerticalBorder(cellStyle, BorderWeight.HAIR, BorderColor.AUTO);  
                Selection pos42 = Selection.create(getContext(), false, false, false);
                pos42.setLocked(true);
                pos42.setStyle(cellStyle);
                pos42.setRange(new ConditionRange((short)2, 2, 15, 1));
                addRecord(pos42);       
        }
        
        private void addConditionWrapAccentRule()
        {
                // Wrap accent
                CellStyle cellStyle = createStyle();
                setRightBorder(cellStyle, BorderWeight.HAIR, BorderColor.AUTO);
                setVerticalBorder(cellStyle, BorderWeight.HAIR, BorderColor.AUTO);  
                Selection pos49 = Selection.create(getContext(), false, false, false);
                pos49.setLocked(false);
                pos49.setVisible(true);
                pos49.setStyle(cellStyle);
                pos49.setRange(new ConditionRange((short)2, 2, 15, 1));
                addRecord(pos49);       
        }
        
        private void addConditionHiddenRule()
        {
                // Hidden
                CellStyle cellStyle = buildStyle(RangeType.COLUMN, FillType.NONE);
                Selection pos43 = Selection.create(getContext(), false, false, false);
                pos43.setLocked(true);
                pos43.setStyle(cellStyle);
                pos43.setRange(new ConditionRange((short)2, 8, 15, 1));
                addRecord(pos43);       
        }
        
        private void addConditionProtectRule()
        {
                // Protect
                CellStyle cellStyle = buildStyle(RangeType.CELL, FillType.NONE);
                // Combines a true first create flag and row bounds of 0 with a range, as the cell
                // set's pattern fill entry does.
                Selection pos44 = Selection.create(getContext(), true, false, false);
                pos44.setLocked(true);
                pos44.setStyle(cellStyle);
                pos44.setRowStart(0);
                pos44.setRowEnd(0);
                pos44.setRange(new ConditionRange((short)2, 15, 15, 8190));
                addRecord(pos44);       
        }
        
        private void addConditionPatternRule()
        {
                // Pattern
                CellStyle cellStyle = buildPrimaryStyle(RangeType.CELL, FillType.GRADIENT);
                setRightBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                setBottomBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos46 = Selection.create(getContext(), false, false, false);
                pos46.setLocked(false);
                pos46.setVisible(true);
                pos46.setStyle(cellStyle);
                pos46.setRange(new ConditionRange((short)2, 15, 15, 8190));
                addRecord(pos46);       
        }
        
        private void addConditionGradientRule()
        {
                // Gradient
                CellStyle cellStyle = createStyle();
                setRightBorder(cellStyle, BorderWeight.MEDIUM, BorderColor.AUTO);
                setBottomBorder(cellStyle, BorderWeight.THIN, BorderColor.AUTO);
                Selection pos47 = Selection.create(getContext(), false, false, false);
                pos47.setLocked(false);
                pos47.setVisible(true);
                pos47.setStyle(cellStyle);
                pos47.setRange(new ConditionRange((short)2, 15, 15, 1));
                addRecord(pos47);       
        }
    
    
}
