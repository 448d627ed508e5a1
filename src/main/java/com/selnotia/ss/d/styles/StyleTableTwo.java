/*
 * Builds a second medium table style by the same pattern: the constructor adds selections one by
 * one, each with a target and, depending on the record, a data or label limit, a grand-row or
 * grand-column flag, a ConditionRange, and a CellStyle. Three local builders fix the theme color
 * slot and shade and leave the font style to the caller. Other styles come from base-class
 * factories, and some of them get a single thin or double border. Several records repeat one range
 * for data and for labels, and three label records use the same null-source italic filled style.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * 通过按顺序插入表格样式配置数据得到样式列表。
 */
public class StyleTableTwo extends BaseStyleRecord {

	/**
	 * The sequence fixes insertion order. addRecordE comes after addRecordJ, addRecordBA sits
	 * between addRecordS and addRecordT, and addRecordR follows addRecordT. addRecordBB is added
	 * last even though it is the label twin of addRecordE.
	 */
	public StyleTableTwo(WorkbookContext context){
		super(context, true, false, TableCategory.MEDIUM);
		
		addPlainRecord();
		addLinkedRecord();
		addShortRecordA();
		addShortRecordB();
		addPlainRecordB();
		addHiddenRecord();
		addRecordG();
		addRecordH();
		addRecordI();
		addRecordJ();
		addRecordE();
		addBorderedRecord();
		addBorderedRecordB();
		addRecordK();
		addRecordL();
		addRecordM();
		addRecordN();
		addRecordO();
		addRecordP();
		addRecordQ();
		
		addRecordS();
		addRecordBA();
		addRecordT();
		addRecordR();
		addRecordV();
		addRecordW();
		addRecordX();
		addRecordY();
		addRecordZ();
		addRecordAA();
		addRecordBB();
	}
	
	/**
	 * Theme highlight style without shade. addRecordQ and addRecordX use it bold and addRecordT
	 * and addRecordAA use it regular; the X and AA copies then get a double bottom border.
	 */
	private CellStyle buildStyleG(FontStyle flag){
		return createStyle(ColorSource.THEME,ColorSlot.HIGHLIGHT,ShadeLevel.NONE,flag);
	}
	
	/**
	 * Most-used builder here: theme accent at the lightest shade, applied to the whole table, both
	 * stripes, the header, the outline areas and several data areas.
	 */
	private CellStyle buildStyleD(FontStyle flag){
		return createStyle(ColorSource.THEME,ColorSlot.ACCENT,ShadeLevel.LIGHTEST,flag);
	}
	/**
	 * Theme background at the light shade. addRecordN and addRecordV use it bold for data, and
	 * addRecordY uses it regular for labels.
	 */
	private CellStyle buildStyleA(FontStyle flag){
		return createStyle(ColorSource.THEME,ColorSlot.BACKGROUND, ShadeLevel.LIGHT,flag);
	}
	
	private void addPlainRecord(){
		Selection  selection = Selection.forWholeTable(getContext(), false );
		selection.setStyle(buildStyleD(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	/**
	 * Page-field selection with dataOnly false and labelOnly true, taking the label style. It is
	 * the only forPageFields record in this file.
	 */
	private void addLinkedRecord(){
		Selection selection = Selection.forPageFields(getContext());
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(createLabelStyle());
		addSelection(selection);
	}
	
	/**
	 * Both stripe kinds, (short)1 and (short)2 with 15, get the same regular accent style, unlike
	 * StyleTableOne where the second is bold.
	 */
	private void addShortRecordA(){
		Selection  selection = Selection.forStripe(getContext(), (short)1, 15);
		selection.setStyle(buildStyleD(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	private void addShortRecordB(){
		Selection  selection = Selection.forStripe(getContext(), (short)2, 15);
		selection.setStyle(buildStyleD(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	private void addPlainRecordB(){
		Selection selection = Selection.forHeader(getContext(), false );
		selection.setStyle(buildStyleD(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	
	/**
	 * Axis (short)2 data in bold italic. Its label twin, addRecordBB, is the last call in the
	 * constructor.
	 */
	private void addRecordE(){
		final CellStyle style = buildStyleD(FontStyle.BOLD_ITALIC);
		Selection selection = Selection.forAxis(getContext(), (short)2);
		selection.setDataOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}
	private void addRecordBB(){
		final CellStyle style = createFilledBasicStyle(null,FontStyle.ITALIC);
		Selection selection = Selection.forAxis(getContext(), (short)2);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		addSelection(selection);
	}
	
	/**
	 * Outlined data area with the second forArea flag true, in bold. addBorderedRecordB is the
	 * label version with a regular font.
	 */
	private void addBorderedRecord(){
		CellStyle style = buildStyleD(FontStyle.BOLD);
		Selection selection = Selection.forArea(getContext(), false, true,false);
		selection.setDataOnly(true);
		selection.setOutline(true);
		
		selection.setStyle(style);
		addSelection(selection);
	}
	
	private void addBorderedRecordB(){
		CellStyle style = buildStyleD(FontStyle.REGULAR);
		
		Selection selection = Selection.forArea(getContext(), false, true,false);
		selection.setLabelOnly(true);
		selection.setDataOnly(false);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}
	
	
	/**
	 * Grand-row data in the regular accent style. addRecordG, added right after, styles the
	 * grand-row labels in italic.
	 */
	private void addHiddenRecord(){
		Selection selection = Selection.forArea(getContext(), false,false, false);
		selection.setDataOnly(true);
		selection.setGrandRow(true);
		selection.setStyle(buildStyleD(FontStyle.REGULAR));
		addSelection(selection);
	}
	private void addRecordG(){
		final CellStyle style = createFilledBasicStyle(null,FontStyle.ITALIC);
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setGrandRow(true);
		selection.setStyle(style);
		addSelection(selection);
	}
	
	/**
	 * Data on range (short)2,15,15,8191 in the regular accent style. The nearby label records use
	 * (short)2,8,15,1 and (short)2,15,15,8190, so no label record shares this exact range.
	 */
	private void addRecordH(){
		Selection selection = Selection.forArea(getContext(),false,false,false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleD(FontStyle.REGULAR));
		selection.setRange(new ConditionRange((short)2, 15,15,8191));
		addSelection(selection);
	}
	
	private void addRecordI(){
		
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(createLabelStyle());
		selection.setRange(new ConditionRange((short)2,8,15,1));
		addSelection(selection);
	}
	private void addRecordJ(){
		final CellStyle style = createFilledBasicStyle(null,FontStyle.ITALIC);
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)2,15,15,8190));
		addSelection(selection);
	}
	
	/**
	 * Bold italic data on (short)2,8,15,1, the data twin of the label record addRecordI.
	 */
	private void addRecordK(){
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleD(FontStyle.BOLD_ITALIC));
		selection.setRange(new ConditionRange((short)2,8,15,1));
		addSelection(selection);
	}
	
	/**
	 * addRecordL and addRecordM apply the header style on (short)1,15,15,24575; M adds
	 * grandColumn.
	 */
	private void addRecordL(){
		Selection selection = Selection.forArea(getContext(), false,false,false);
		selection.setDataOnly(true);
		selection.setStyle(createHeaderStyle());
		selection.setRange(new ConditionRange((short)1, 15, 15, 24575));
		addSelection(selection);
	}
	
	private void addRecordM(){
		Selection selection = Selection.forArea(getContext(), false,false,false);
		selection.setGrandColumn(true);
		selection.setDataOnly(true);
		selection.setStyle(createHeaderStyle());
		selection.setRange(new ConditionRange((short)1, 15, 15, 24575));
		addSelection(selection);
	}
	/**
	 * First flag true with field position and index 0, as in addRecordP. Both set grandColumn but
	 * sit on different ranges, with (short)1,1,15,1 here.
	 */
	private void addRecordN(){
		Selection selection = Selection.forArea(getContext(), true,false,false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleA(FontStyle.BOLD));
		selection.setGrandColumn(true);
		selection.setFieldPosition(0);
		selection.setFieldIndex(0);
		selection.setRange(new ConditionRange((short)1,1,15,1));
		addSelection(selection);
	}
	/**
	 * Bold theme basic style on grandColumn data over (short)1,2,15,1. addRecordP targets the same
	 * range with the first flag true, field position and index 0, and a thin top outline border.
	 */
	private void addRecordO(){
		final CellStyle style = createBasicStyle(ColorSource.THEME,FontStyle.BOLD);
		
		Selection selection = Selection.forArea(getContext(), false,false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setGrandColumn(true);
		selection.setRange(new ConditionRange((short)1, 2, 15, 1));
		addSelection(selection);
		
	}
	private void addRecordP(){
		final CellStyle style = createBasicStyle(ColorSource.THEME,FontStyle.BOLD);
		applyOutlineBorder(style,BorderLine.THIN,BorderEdge.TOP);
		
		Selection selection = Selection.forArea(getContext(), true, false,false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setGrandColumn(true);
		selection.setFieldPosition(0);
		selection.setFieldIndex(0);
		selection.setRange(new ConditionRange((short)1, 2, 15, 1));
		addSelection(selection);
		
	}
	
	
	private void addRecordQ(){
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(true);
		final CellStyle style = buildStyleG(FontStyle.BOLD);
		selection.setStyle(style);
		selection.setGrandColumn(true);
		selection.setRange(new ConditionRange((short)1, 4, 15, 1));
		addSelection(selection);
		
	}
	/**
	 * addRecordS and addRecordR each build their own bold filled header-slot style on
	 * (short)1,8,15,1, S for data and R for labels.
	 */
	private void addRecordS(){
		final CellStyle style = createFilledStyle(ColorSource.THEME,ColorSlot.HEADER,ShadeLevel.NONE,FontStyle.BOLD);
		
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 8, 15, 1));
		addSelection(selection);
		
	}
	
	
	private void addRecordR(){
		final CellStyle style = createFilledStyle(ColorSource.THEME,ColorSlot.HEADER,ShadeLevel.NONE,FontStyle.BOLD);
		
		Selection selection = Selection.forArea(getContext(), false,false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 8, 15, 1));
		addSelection(selection);
		
	}
	/**
	 * Label record with grandColumn set over (short)1,2,15,1, using the subtotal style.
	 */
	private void addRecordBA(){
		Selection selection = Selection.forArea(getContext(), false,false, false);
		selection.setDataOnly(false);
		
		selection.setLabelOnly(true);
		selection.setStyle(createSubtotalStyle());
		selection.setGrandColumn(true);
		selection.setRange(new ConditionRange((short)1, 2, 15, 1));
		addSelection(selection);
		
	}
	private void addRecordT(){
		Selection selection = Selection.forArea(getContext(), false,false, false);
		selection.setDataOnly(false);
		
		selection.setLabelOnly(true);
		selection.setStyle(buildStyleG(FontStyle.REGULAR));
		selection.setGrandColumn(true);
		selection.setRange(new ConditionRange((short)1, 4, 15, 1));
		addSelection(selection);
		
	}
	
	private void addRecordV(){
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(true);
		
		selection.setStyle(buildStyleA(FontStyle.BOLD));
		selection.setRange(new ConditionRange((short)1, 1, 15, 8190));
		addSelection(selection);
		
	}
	/**
	 * Shares the range (short)1,2,15,8190 with the label record addRecordZ. Here a bold theme
	 * style gets a thin top border through applyBorder, not the applyOutlineBorder used in
	 * addRecordP.
	 */
	private void addRecordW(){
		final CellStyle style = createBasicStyle(ColorSource.THEME,FontStyle.BOLD);
		applyBorder(style,BorderLine.THIN,BorderEdge.TOP);
		
		Selection selection = Selection.forArea(getContext(), false,false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 2, 15, 8190));
		addSelection(selection);
		
	}

	/**
	 * Second forArea flag true, as in addRecordAA, its label twin with a regular font. Both add a
	 * double bottom border on (short)1,4,15,8190.
	 */
	private void addRecordX(){
		final CellStyle style = buildStyleG(FontStyle.BOLD);
		applyBorder(style,BorderLine.DOUBLE,BorderEdge.BOTTOM);
	
		Selection selection = Selection.forArea(getContext(), false, true,false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 4, 15, 8190));
		addSelection(selection);
		
	}
	/**
	 * Label twin of addRecordV on (short)1,1,15,8190, with a regular font.
	 */
	private void addRecordY(){
		final CellStyle style = buildStyleA(FontStyle.REGULAR);
		
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 1, 15, 8190));
		addSelection(selection);
		
	}
	/**
	 * Starts from createEmptyStyle instead of a theme style, then adds the thin top border used by
	 * addRecordW.
	 */
	private void addRecordZ(){
		final CellStyle style = createEmptyStyle();
		applyBorder(style,BorderLine.THIN,BorderEdge.TOP);
		
		Selection selection = Selection.forArea(getContext(), false, false,false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 2, 15, 8190));
		addSelection(selection);
		
	}
	private void addRecordAA(){
		final CellStyle style = buildStyleG(FontStyle.REGULAR);
		applyBorder(style,BorderLine.DOUBLE,BorderEdge.BOTTOM);
	
		Selection selection = Selection.forArea(getContext(), false, true,false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 4, 15, 8190));
		addSelection(selection);
		
	}
}
