/*
 * Assembles a table style from an ordered run of selections. The constructor calls each add method
 * once. Each add method creates a Selection from the shared workbook context and narrows it with
 * data, label, outline, grand-row, grand-column or range settings. It then gives the selection a
 * CellStyle and passes it to addSelection. Styles come either from four local builders, which fix
 * the color source, slot and shade and vary only the font style, or from base-class factories, and
 * a few get borders set by hand. Many records come in data and label pairs on one ConditionRange,
 * so a changed range often has a twin to check.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.common.ColorIndex;
import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * 通过按顺序插入表格样式配置数据得到样式列表。
 */
public class StyleTableOne extends BaseStyleRecord {

	/**
	 * Calls run in the order that selections reach addSelection, and this order differs from
	 * declaration order below: addRecordG comes before addRecordF, and addRecordT before
	 * addRecordS. Keep this sequence when adding or moving records, since the list is built by
	 * insertion.
	 */
	public StyleTableOne(WorkbookContext context){
		super(context, true, false, TableCategory.MEDIUM);
		addPlainRecord();
		addFlaggedRecord();
		addHiddenRecord();
		addRecordG();
		addRecordF();
		addRecordH();
		addShortRecordA();
		addShortRecordB();
		addShortRecordC();
		addPlainFlagRecord();
		addBorderedRecord();
			
		addBorderedRecordB();
		
		addRecordE();
		addRecordI();
		addRecordJ();
		addRecordK();
		addRecordL();
		addRecordM();
		addRecordN();
		addRecordO();
		addRecordP();
		addRecordQ();
		addRecordR();
		addRecordT();
		addRecordS();
		addRecordU();
		addRecordV();
		addRecordW();
	}
	
		
	/**
	 * Shared by addRecordL, addRecordR and addRecordU: custom colors, text slot and dark shade,
	 * with only the font style chosen by the caller.
	 */
	private CellStyle buildStyleL(FontStyle flag){
		return createStyle(ColorSource.CUSTOM,ColorSlot.TEXT,ShadeLevel.DARK,flag);
	}

	/**
	 * Theme border-slot style with no shade. addRecordO uses it bold for data and addRecordQ uses
	 * it regular for labels, both over the same range.
	 */
	private CellStyle buildStyleO(FontStyle flag){
		return createStyle(ColorSource.THEME,ColorSlot.BORDER,ShadeLevel.NONE,flag);
	}

	
	/**
	 * Main builder of this table: custom accent color at the darkest shade. The whole-table,
	 * stripe, header, outline and several area records use it with differing font styles.
	 */
	private CellStyle buildStyleN(FontStyle flag){
		return createStyle(ColorSource.CUSTOM,ColorSlot.ACCENT,ShadeLevel.DARKEST,flag);
	}
	
	/**
	 * Theme stripe-slot style with no shade. addRecordN takes it bold for data and addRecordP
	 * regular for labels, both on the same range with grandColumn set. addRecordS and addRecordW
	 * repeat these createStyle arguments inline before adding borders.
	 */
	private CellStyle buildStyleU(FontStyle flag){
		return createStyle(ColorSource.THEME,ColorSlot.STRIPE,ShadeLevel.NONE,flag);
	}
	
	/**
	 * Whole-table record with the flag false and a regular accent style. It is the first record
	 * added, ahead of the flagged variant.
	 */
	private void addPlainRecord(){
		Selection selection = Selection.forWholeTable(getContext(), false);
		selection.setStyle(buildStyleN(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	/**
	 * Same whole table with the flag true. Like every other record in this file that passes true
	 * first, it sets field position and index to 0.
	 */
	private void addFlaggedRecord(){
		Selection selection = Selection.forWholeTable(getContext(), true);
		selection.setStyle(buildStyleN(FontStyle.BOLD));
		selection.setFieldPosition(0);
		selection.setFieldIndex(0);
		addSelection(selection);
	}
	
	/**
	 * Stripe (short)1 with 15 takes the regular accent style. addRecordH uses the same stripe kind
	 * with 1 instead of 15 and a bold font.
	 */
	private void addRecordF(){
		Selection selection = Selection.forStripe(getContext(),(short)1,15);
		selection.setStyle(buildStyleN(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	
	private void addRecordH(){
		Selection selection = Selection.forStripe(getContext(),(short)1,1);
		selection.setStyle(buildStyleN(FontStyle.BOLD));
		addSelection(selection);
	}
	
	
	
	/**
	 * The second stripe kind, (short)2 with 15, is styled bold, unlike the regular (short)1
	 * stripe.
	 */
	private void addShortRecordA(){
		Selection selection = Selection.forStripe(getContext(),(short)2,15);
		selection.setStyle(buildStyleN(FontStyle.BOLD));
		addSelection(selection);
	}
	
	/**
	 * Header selection with the flag false, given the regular accent style.
	 */
	private void addShortRecordB(){
		Selection selection = Selection.forHeader(getContext(), false);
		selection.setStyle(buildStyleN(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	/**
	 * Outlined area limited to data cells, in bold. addPlainFlagRecord is its label counterpart
	 * with a regular font.
	 */
	private void addShortRecordC(){
		CellStyle style = buildStyleN(FontStyle.BOLD);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}
	
	private void addPlainFlagRecord(){
		CellStyle style = buildStyleN(FontStyle.REGULAR);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		// Both flags are set explicitly, so this record differs from addShortRecordC only in
		// labelOnly, dataOnly and font.
		selection.setLabelOnly(true);
		selection.setDataOnly(false);
		selection.setOutline(true);
		selection.setStyle(style);
		addSelection(selection);
	}
	
	
	/**
	 * Grand-row data cells in the regular accent style.
	 */
	private void addBorderedRecord(){
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setGrandRow(true);
		selection.setStyle(this.buildStyleN(FontStyle.REGULAR));
		addSelection(selection);
	}
	
	/**
	 * Axis (short)2 data cells in bold italic. addHiddenRecord, called much earlier, covers the
	 * label side of the same axis.
	 */
	private void addBorderedRecordB(){
		Selection selection = Selection.forAxis(getContext(), (short)2);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleN(FontStyle.BOLD_ITALIC));
		addSelection(selection);
	}

	
	/**
	 * Label half of the axis (short)2 pair, styled with the grand-total factory. It is added
	 * third, long before its data half.
	 */
	private void addHiddenRecord(){
		Selection selection = Selection.forAxis(getContext(),(short)2);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle( createGrandTotalStyle());
		this.addSelection(selection);
		
	}
	
	/**
	 * Data record on range (short)2,15,15,8191. addRecordG, added earlier, applies the label style
	 * to the identical range.
	 */
	private void addRecordE(){
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleN(FontStyle.REGULAR));
		selection.setRange(new ConditionRange((short)2, 15, 15, 8191));
		addSelection(selection);
	}
	
	private void addRecordG(){
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(createLabelStyle());
		selection.setRange(new ConditionRange((short)2, 15, 15, 8191));
		addSelection(selection);
	}
	
	/**
	 * Bold italic data on range (short)2,8,15,1. This range shares its first and third values with
	 * addRecordE but not its second and fourth.
	 */
	private void addRecordI(){

		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleN(FontStyle.BOLD_ITALIC));
		selection.setRange(new ConditionRange((short)2, 8, 15, 1));
		addSelection(selection);
	}
	
	/**
	 * addRecordJ and addRecordK apply the header style to the same range, (short)1,15,15,24575. K
	 * differs only by setting grandColumn.
	 */
	private void addRecordJ(){
		CellStyle style = createHeaderStyle();
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		
		selection.setRange(new ConditionRange((short)1, 15, 15, 24575));
		addSelection(selection);
	}
	
	private void addRecordK(){
		CellStyle style = createHeaderStyle();
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setGrandColumn(true);
		selection.setRange(new ConditionRange((short)1, 15, 15, 24575));
		addSelection(selection);
	}
	
	
	/**
	 * Data with the first flag true, field position and index 0, and grandColumn set. It uses the
	 * bold dark text style on range (short)1,1,15,1.
	 */
	private void addRecordL(){
		Selection selection = Selection.forArea(getContext(), true, false, false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleL(FontStyle.BOLD));
		selection.setGrandColumn(true);
		selection.setFieldPosition(0);
		selection.setFieldIndex(0);
		selection.setRange(new ConditionRange((short)1, 1, 15, 1));
		addSelection(selection);
	}
	/**
	 * Same selection shape as addRecordL, but on range (short)1,2,15,1. Its theme basic bold style
	 * gets a thick outline border before it is attached.
	 */
	private void addRecordM(){
				
		CellStyle style = createBasicStyle(ColorSource.THEME, FontStyle.BOLD);
		applyOutlineBorder(style,BorderLine.THICK,BorderEdge.OUTLINE);
		
		Selection selection = Selection.forArea(getContext(), true, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setGrandColumn(true);
		selection.setFieldPosition(0);
		selection.setFieldIndex(0);
		selection.setRange(new ConditionRange((short)1, 2, 15, 1));
		addSelection(selection);
	}
	
	
	private void addRecordN(){
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(buildStyleU(FontStyle.BOLD));
		selection.setGrandColumn(true);
		
		selection.setRange(new ConditionRange((short)1, 4, 15, 1));
		addSelection(selection);
	}
	
	private void addRecordO(){
		CellStyle style = buildStyleO(FontStyle.BOLD);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 8, 15, 1));
		addSelection(selection);
	}
	
	private void addRecordP(){
		CellStyle style = buildStyleU(FontStyle.REGULAR);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setGrandColumn(true);
		selection.setRange(new ConditionRange((short)1, 4, 15, 1));
		addSelection(selection);
	}
	
	private void addRecordQ(){
		CellStyle style = buildStyleO(FontStyle.REGULAR);
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		// grandColumn is set false explicitly here, whereas its data twin addRecordO leaves it
		// untouched.
		selection.setGrandColumn(false);
		selection.setRange(new ConditionRange((short)1, 8, 15, 1));
		addSelection(selection);
	}
	/**
	 * Bold dark text style for data on range (short)1,1,15,8190. addRecordU pairs it with the
	 * regular label version on the same range.
	 */
	private void addRecordR(){
		Selection selection = Selection.forArea(getContext(), false, false, false);
		CellStyle style = buildStyleL(FontStyle.BOLD);
		selection.setDataOnly(true);
		selection.setStyle(style);
		
		selection.setRange(new ConditionRange((short)1, 1, 15, 8190));
		addSelection(selection);
	}
	
	/**
	 * Borders are set by hand: the left and bottom flags are on, and right, top and diagonal are
	 * off. addRecordV uses the same flags, the same setLines arguments and the same range,
	 * (short)1,2,15,8190, but for labels, starting from an empty style instead of a bold theme
	 * one.
	 */
	private void addRecordT(){
		
		CellStyle style = createBasicStyle(ColorSource.THEME, FontStyle.BOLD);
		style.setApplyLeft(true);
		style.setApplyRight(false);
		style.setApplyTop(false);
		style.setApplyBottom(true);
		style.setApplyDiagonal(false);
		style.getBorder().setLines(0,0,0,5,0,new ColorIndex(1),new ColorIndex(1),new ColorIndex(1),new ColorIndex(62),new ColorIndex(1),false,false);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 2, 15, 8190));
		addSelection(selection);
	}
	/**
	 * Like addRecordT, but it starts from the stripe style and turns the right flag on. Its
	 * setLines call differs only in the second number (1 instead of 0) and the second color (62
	 * instead of 1). addRecordW is its label twin on range (short)1,4,15,8190.
	 */
	private void addRecordS(){
		
		CellStyle style = createStyle(ColorSource.THEME, ColorSlot.STRIPE,ShadeLevel.NONE,FontStyle.BOLD);
		style.setApplyLeft(true);
		style.setApplyRight(true);
		style.setApplyTop(false);
		style.setApplyBottom(true);
		style.setApplyDiagonal(false);
		style.getBorder().setLines(0,1,0,5,0,new ColorIndex(1),new ColorIndex(62),new ColorIndex(1),new ColorIndex(62),new ColorIndex(1),false,false);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 4, 15, 8190));
		addSelection(selection);
	}
	
	private void addRecordU(){
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(buildStyleL(FontStyle.REGULAR));
		selection.setRange(new ConditionRange((short)1, 1, 15, 8190));
		addSelection(selection);
	}
	
	private void addRecordV(){
		CellStyle style = createEmptyStyle();
		style.setApplyLeft(true);
		style.setApplyRight(false);
		style.setApplyTop(false);
		style.setApplyBottom(true);
		style.setApplyDiagonal(false);
		style.getBorder().setLines(0,0,0,5,0,new ColorIndex(1),new ColorIndex(1),new ColorIndex(1),new ColorIndex(62),new ColorIndex(1),false,false);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 2, 15, 8190));
		addSelection(selection);
	}
	/**
	 * Last record added: the label side of addRecordS, with a regular font and the same border
	 * flags and lines.
	 */
	private void addRecordW(){
		
		CellStyle style = createStyle(ColorSource.THEME, ColorSlot.STRIPE,ShadeLevel.NONE,FontStyle.REGULAR);
		style.setApplyLeft(true);
		style.setApplyRight(true);
		style.setApplyTop(false);
		style.setApplyBottom(true);
		style.setApplyDiagonal(false);
		style.getBorder().setLines(0,1,0,5,0,new ColorIndex(1),new ColorIndex(62),new ColorIndex(1),new ColorIndex(62),new ColorIndex(1),false,false);
		
		Selection selection = Selection.forArea(getContext(), false, false, false);
		selection.setDataOnly(false);
		selection.setLabelOnly(true);
		selection.setStyle(style);
		selection.setRange(new ConditionRange((short)1, 4, 15, 8190));
		addSelection(selection);
	}
	

}
