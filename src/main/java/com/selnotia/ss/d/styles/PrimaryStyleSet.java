/*
 * Builds a fixed list of style records for a workbook. The constructor calls one private register
 * method after another. Each method makes a CellStyle from a base-class factory, adds borders to
 * it, wraps it in a Selection with flags and often a ConditionRange, and passes that Selection to
 * addSelection. The order of calls in the constructor, not the order in which the methods are
 * declared, sets the order of the addSelection calls. No fields are kept here: each method works
 * only through the context given to super and the base-class helpers. Every border uses
 * LineColor.AUTOMATIC, so only the line weight and the edges that are set tell the records apart.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.graphics.Palette;
import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * Registers the primary group of style records, one record per method, in a fixed order.
 */
public class PrimaryStyleSet extends BaseStyleRecord {
	/**
	 * The context goes to super(wb) before any register call, and each register method reads it
	 * back through getContext(). Reordering these calls changes the order in which records reach
	 * addSelection. For example, registerFillStyleB is called before registerFillStyleA, and
	 * registerAlignStyleC before registerAlignStyleB, which is the reverse of their declaration
	 * order.
	 */
	public PrimaryStyleSet(WorkbookContext wb) {
		super(wb);
		registerBaseStyle();
		registerBorderStyle();
		registerFillStyleB();
		registerFillStyleA();
		registerHiddenStyle();
		registerItalicStyle();
		registerUnderlineStyle();
		registerStrikeStyle();
		registerShadowStyle();
		registerBoldStyle();
		registerOutlineStyle();
		registerWrapStyleB();
		registerWrapStyleA();
		registerAlignStyleA();
		registerAlignStyleC();
		registerAlignStyleB();
		registerIndentStyle();
		registerRowStyle();
		registerColumnStyle();
		registerProtectStyleA();
		registerNumberStyleA();
		registerNumberStyleB();
		registerPercentStyle();
		registerTextStyle();
		registerDateStyle();
		registerTimeStyle();
		registerRotateStyle();
		registerProtectStyleB();
		registerCurrencyStyle();
		registerLockedStyle();
	}

	/**
	 * Pairs the Selection from createDefault with defaultStyle(), with no borders, flags or range;
	 * SecondaryStyleSet.registerDefaultStyle performs the same steps.
	 */
	private void registerBaseStyle() {
		Selection r = Selection.createDefault(getContext(), false);
		r.setStyle(defaultStyle());
		addSelection(r);
	}

	/**
	 * Themed neutral light style with a medium bottom border, flagged primary and explicitly not
	 * secondary. Its range (1,1,15,16384) has the largest last argument in this class; every other
	 * range here ends in 1 or 8190.
	 */
	private void registerBorderStyle() {
		CellStyle f = createStyle(Source.THEME, Emphasis.NORMAL, Palette.NEUTRAL, Tint.LIGHT);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,1,15,16384));
		addSelection(r);
	}

	/**
	 * Sets thin right, left, bottom and horizontal lines, uses the single-boolean form of
	 * Selection.create and marks the record primary; setRange is never called for it.
	 */
	private void registerFillStyleA() {
		CellStyle f = newStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setHorizontalBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false);
		r.setPrimary(true);
		r.setStyle(f);
		addSelection(r);
	}

	/**
	 * Uses the same thin right, bottom and left borders as registerFillStyleA but no horizontal
	 * line. The Selection comes from the (short, int) form of create with (2,15), and no primary
	 * or secondary flag is set.
	 */
	private void registerFillStyleB() {
		CellStyle f = newStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), (short)2,15);
		r.setStyle(f);
		addSelection(r);
	}
	
	/**
	 * Uses the same (short, int) form of create as registerFillStyleB, but with (1,15) and
	 * defaultStyle() in place of a bordered style; no borders or flags are added.
	 */
	private void registerHiddenStyle(){
		Selection r = Selection.create(getContext(), (short)1,15);
		r.setStyle(defaultStyle());
		addSelection(r);
	} 
	
	/**
	 * Dark themed accent style with no borders, flagged primary, with range (2,0,15,1).
	 * registerRowStyle and registerPercentStyle make their styles with the same createAccentStyle
	 * arguments.
	 */
	private void registerLockedStyle(){
		CellStyle f = createAccentStyle(Source.THEME,Tint.DARK);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,0,15,1));
		addSelection(r);
	}

	/**
	 * Dark accent style with a medium right border. The first create boolean is true, and as with
	 * every such call in this class, start row and start column are then set to 0. The record is
	 * primary and repeated and has no range.
	 */
	private void registerRowStyle() {
		CellStyle f = createAccentStyle(Source.THEME,Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setRepeated(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		addSelection(r);
	}

	/**
	 * Plain dark style with medium right and bottom borders. Unlike registerRowStyle it is
	 * secondary instead of primary, and it sets no start row or column; like it, it is repeated
	 * and has no range.
	 */
	private void registerColumnStyle() {
		CellStyle f = createStyle(Source.THEME, Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setRepeated(true);
		r.setStyle(f);
		addSelection(r);
	}

	/**
	 * Cool light accent style with medium top and bottom borders, the true create flag with start
	 * row and column 0, primary, and range (1,1,15,1).
	 */
	private void registerBoldStyle() {
		CellStyle f = createAccentStyle(Source.THEME, Emphasis.NORMAL, Palette.COOL,Tint.LIGHT);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)1,1,15,1));
		addSelection(r);
	}

	/**
	 * Plain new style with only a thin right border, flagged primary, with range (1,2,15,1) and
	 * the first create boolean false.
	 */
	private void registerItalicStyle(){
		CellStyle f = newStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,2,15,1));
		addSelection(r);
	}
	
	/**
	 * Emphasis style with a thin right border, flagged primary, with range (1,4,15,1) and no start
	 * row or column.
	 */
	private void registerUnderlineStyle() {
		CellStyle f = newEmphasisStyle(); 
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,4,15,1));
		addSelection(r);
	}

	/**
	 * Keeps registerItalicStyle's range (1,2,15,1), but builds the style with newEmphasisStyle and
	 * passes true as the first create boolean, which is why start row and column are set to 0.
	 */
	private void registerStrikeStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)1,2,15,1));
		addSelection(r);
	}


	/**
	 * Differs from registerUnderlineStyle only in the true create flag and the start row and
	 * column of 0; the range stays (1,4,15,1).
	 */
	private void registerShadowStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)1,4,15, 1));
		addSelection(r);
	}

	
	/**
	 * Emphasis style with a thin right border and range (1,8,15,1). Across the Italic/Strike,
	 * Underline/Shadow and Outline methods, the range's second argument runs 2, 4, 8.
	 */
	private void registerOutlineStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,8,15,1));
		addSelection(r);
	}

	/**
	 * Plain style with medium left and top lines and thin right and horizontal lines, flagged
	 * primary and explicitly not secondary, with range (1,2,15,8190).
	 */
	private void registerWrapStyleA() {
		CellStyle f = newStyle();
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setHorizontalBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,2,15,8190));
		addSelection(r);
	}

	/**
	 * Emphasis style with thin lines on the left, right, horizontal and top edges. It has the same
	 * flags as registerWrapStyleA but range (1,4,15,8190), and the constructor calls it first.
	 */
	private void registerWrapStyleB() {
		CellStyle f = newEmphasisStyle();
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setHorizontalBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,4,15,8190));
		addSelection(r);
	}

	/**
	 * Strong cool light style with a medium right border and a double top border, flagged primary,
	 * with range (1,1,15,8190). registerRotateStyle keeps the range and the double top, but uses a
	 * dark strong style, a medium left border instead of a right one, and the secondary flag.
	 */
	private void registerAlignStyleA() {
		CellStyle f = createStrongStyle(Source.THEME, Emphasis.NORMAL, Palette.COOL,Tint.LIGHT); 
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,1,15,8190));
		addSelection(r);
	}

	/**
	 * Dark accent style with medium left and top borders, flagged secondary, with range
	 * (1,2,15,8190).
	 */
	private void registerAlignStyleB() {
		CellStyle f = createAccentStyle(Source.THEME,Tint.DARK);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,2,15,8190));
		addSelection(r);
	}
	
	/**
	 * Plain dark themed style with thin left and top borders, flagged secondary, with range
	 * (1,4,15,8190).
	 */
	private void registerAlignStyleC() {
		CellStyle f = createStyle(Source.THEME,Tint.DARK);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,4,15,8190));
		addSelection(r);
	}
	
	/**
	 * No border helper is called, so the record uses the style exactly as createStyle returns it.
	 * It is flagged secondary, with range (1,15,15,1).
	 */
	private void registerIndentStyle() {
		CellStyle f = createStyle(Source.THEME,Tint.DARK);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,15,15,1));
		addSelection(r);
	}

	/**
	 * Called late in the sequence, after registerTimeStyle. Its settings differ from
	 * registerAlignStyleA only in the tint, the bordered side and the secondary flag.
	 */
	private void registerRotateStyle(){
		CellStyle f = createStrongStyle(Source.THEME, Emphasis.NORMAL, Palette.COOL,Tint.DARK);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,1,15,8190));
		addSelection(r);
	} 

	/**
	 * Cool light accent style with a medium left border and a double top border, flagged primary
	 * and protected, with no range.
	 */
	private void registerProtectStyleA() {
		CellStyle f = createAccentStyle(Source.THEME, Emphasis.NORMAL, Palette.COOL,Tint.LIGHT);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setProtected(true);
		r.setStyle(f);
		addSelection(r);
	}

	/**
	 * Protected record like registerProtectStyleA, but with a dark tint, extra thin right and
	 * horizontal lines, and the secondary flag in place of primary; no range is set.
	 */
	private void registerProtectStyleB() {
		CellStyle f = createAccentStyle(Source.THEME, Emphasis.NORMAL, Palette.COOL,Tint.DARK);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setHorizontalBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setProtected(true);
		r.setStyle(f);
		addSelection(r);
	}
	
	/**
	 * Warm light accent style with no borders, flagged primary, with range (2,1,2,1).
	 * registerTimeStyle uses exactly this range for a secondary record.
	 */
	private void registerNumberStyleA(){
		CellStyle f = createAccentStyle(Source.THEME, Emphasis.NORMAL, Palette.WARM,Tint.LIGHT);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,1,2,1));
		addSelection(r);
	}

	/**
	 * Plain new style with no borders, flagged primary, with range (2,15,15,1).
	 */
	private void registerNumberStyleB(){
		CellStyle f = newStyle();
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,15,15,1));
		addSelection(r);
	}

	/**
	 * Puts defaultStyle() on a primary record with the true create flag, start row and column 0,
	 * and range (2,15,15,8190).
	 */
	private void registerTextStyle(){
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(defaultStyle());
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)2,15,15,8190));
		addSelection(r);
	}

	/**
	 * Uses the same create flag, start cells and range as registerTextStyle, so the two records
	 * differ only in the style (light themed here) and in being secondary instead of primary.
	 */
	private void registerDateStyle() {
		CellStyle f =createStyle(Source.THEME,Tint.LIGHT);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)2,15,15,8190));
		addSelection(r);
	}

	/**
	 * Warm dark style with medium right and bottom borders, flagged secondary, with range
	 * (2,1,2,1).
	 */
	private void registerTimeStyle(){
		CellStyle f = createStyle(Source.THEME, Emphasis.NORMAL, Palette.WARM,Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,1,2,1));
		addSelection(r);
	}

	/**
	 * Emphasis style with medium right and bottom borders, flagged secondary, with range
	 * (2,1,13,1). Its third argument of 13 is the only one in this class other than 2 and 15.
	 */
	private void registerCurrencyStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,1,13,1));
		addSelection(r);
	}

	/**
	 * Dark accent style with no borders, flagged primary, with range (2,8,15,1). It is declared
	 * last but called before registerTextStyle.
	 */
	private void registerPercentStyle() {
		CellStyle f = createAccentStyle(Source.THEME,Tint.DARK);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,8,15,1));
		addSelection(r);
	}
}
