/*
 * Builds a second fixed list of style records in the same way as PrimaryStyleSet. Each private
 * method makes a CellStyle, adds borders, wraps it in a Selection with flags and often a
 * ConditionRange, and hands it to addSelection in the order the constructor calls them. Unlike
 * PrimaryStyleSet, it also uses createBase, newHeaderStyle, newSubtleStyle, createContrastStyle,
 * setVerticalBorder, THICK lines, styles that take a Colors value, and the three-boolean create
 * with only the second flag true. No fields are kept; everything goes through the context given to
 * super and the base-class helpers.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.graphics.Palette;
import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;
import com.selnotia.util.Colors;

/**
 * Registers the secondary group of style records, one record per method, in a fixed order.
 */
public class SecondaryStyleSet extends BaseStyleRecord {
	/**
	 * registerBaseStyle, which uses createBase, runs before registerDefaultStyle, so the base
	 * record reaches addSelection first. Call order differs from declaration order:
	 * registerCaptionStyle, for example, is declared early but called last.
	 */
	public SecondaryStyleSet(WorkbookContext wb) {
		super(wb);
		registerBaseStyle();
		registerDefaultStyle();
		registerBorderStyle();
		registerFillStyleB();
		registerFillStyleA();
		registerProtectStyleA();
		registerProtectStyleB();
		registerFontStyleB();
		registerCurrencyStyle();
		registerShadowStyle();
		registerOutlineStyle();
		registerFontStyleA();
		registerHeaderStyle();
		registerWrapStyle();
		registerAlignStyleA();
		registerAlignStyleB();
		registerIndentStyle();
		registerNumberStyleA();
		registerLockedStyleA();
		registerLockedStyleB();
		registerNumberStyleB();
		registerHiddenStyleA();
		registerTextStyle();
		registerDateStyle();
		registerTimeStyle();
		registerPercentStyle();
		registerFractionStyle();
		registerScientificStyle();
		registerFooterStyle();
		registerItalicStyle();
		registerCaptionStyle();
	}

	/**
	 * Emphasis style with thin left and right borders, attached to the Selection from createBase;
	 * no flags or range are set on it.
	 */
	private void registerBaseStyle() {
		CellStyle f = newEmphasisStyle();
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC); 
		Selection r = Selection.createBase(getContext());
		r.setStyle(f);
		addSelection(r);
	}
	
	/**
	 * Same steps as PrimaryStyleSet.registerBaseStyle: createDefault with false, carrying
	 * defaultStyle().
	 */
	private void registerDefaultStyle() {
		Selection r = Selection.createDefault(getContext(), false);
		r.setStyle(defaultStyle());
		addSelection(r);
	}

	/**
	 * Matches PrimaryStyleSet.registerBorderStyle step for step, including the range
	 * (1,1,15,16384).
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
	 * Matches PrimaryStyleSet.registerFillStyleA: the same four thin lines, the single-boolean
	 * create, the primary flag and no range.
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
	 * Matches PrimaryStyleSet.registerFillStyleB, including the create arguments (2,15).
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
	 * Plain style with a thick top border and thin left and right borders, using the (short, int)
	 * create with (1,15) and no flags. It is called later than registerFontStyleB.
	 */
	private void registerFontStyleA() {
		CellStyle f = newStyle();
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), (short)1,15);
		r.setStyle(f);
		addSelection(r);
	}

	/**
	 * Plain style with only a thin left border. The first create boolean is true, so start row and
	 * column are set to 0, and the range is (1,1,15,1).
	 */
	private void registerFontStyleB(){
		CellStyle f = newStyle();
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)1,1,15,1));
		addSelection(r);
	}

	/**
	 * The only record built with newHeaderStyle. No borders are added, and the (short, int) create
	 * with (1,8) carries no flags.
	 */
	private void registerHeaderStyle() {
		CellStyle f = newHeaderStyle();
		Selection r = Selection.create(getContext(), (short)1,8);
		r.setStyle(f);
		addSelection(r);
	}
	
	/**
	 * Custom-source, strong, inverse-palette dark accent style tinted with Colors.ACCENT. It has
	 * medium right and left borders and a thick bottom border, is flagged primary, and has range
	 * (2,0,15,1).
	 */
	private void registerCaptionStyle(){
		CellStyle f = createAccentStyle(Source.CUSTOM, Emphasis.STRONG, Palette.INVERSE, Tint.DARK, Colors.ACCENT);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,0,15,1));
		addSelection(r);
	}
	

	/**
	 * Custom-source base-palette accent style in the medium tint with Colors.ACCENT. It has thick
	 * right and bottom borders and a thin left border, and is flagged primary and repeated, with
	 * no range.
	 */
	private void registerFooterStyle(){
		CellStyle f = createAccentStyle(Source.CUSTOM, Emphasis.NORMAL, Palette.BASE, Tint.MEDIUM, Colors.ACCENT);
		setRightBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setRepeated(true);
		r.setStyle(f);
		addSelection(r);
	}
	
	/**
	 * Repeated secondary record that keeps registerFooterStyle's thick right and bottom borders,
	 * but uses a medium themed style with no left border and no range.
	 */
	private void registerItalicStyle() {
		CellStyle f = createStyle(Source.THEME, Tint.MEDIUM);
		setRightBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setRepeated(true);
		r.setStyle(f);
		addSelection(r);
	}
	

	/**
	 * The only record built with createContrastStyle. It has a thin left border and is flagged
	 * secondary, with range (1,8,15,1), the same range registerOutlineStyle uses for a primary
	 * record.
	 */
	private void registerCurrencyStyle() {
		CellStyle f = createContrastStyle(Source.THEME,Tint.DARK);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,8,15,1));
		addSelection(r);
	}


	/**
	 * Emphasis style with thin right and left borders, flagged primary, with range (1,15,15,1).
	 */
	private void registerShadowStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,15,15, 1));
		addSelection(r);
	}

	
	/**
	 * The only use of newSubtleStyle. Its borders match registerShadowStyle, and its range is
	 * (1,8,15,1).
	 */
	private void registerOutlineStyle() {
		CellStyle f = newSubtleStyle();
		setRightBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,8,15,1));
		addSelection(r);
	}


	/**
	 * Emphasis style with medium left and right lines and a thin horizontal line, flagged primary
	 * and explicitly not secondary. Its range (1,15,15,8190) is also used by registerAlignStyleB
	 * for a secondary record.
	 */
	private void registerWrapStyle() {
		CellStyle f = newEmphasisStyle();
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setHorizontalBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,15,15,8190));
		addSelection(r);
	}

	/**
	 * Plain style with medium right and left borders and a thin top border, flagged primary, with
	 * range (1,1,15,8190); registerIndentStyle uses the same range for a secondary record.
	 */
	private void registerAlignStyleA() {
		CellStyle f = newStyle();
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,1,15,8190));
		addSelection(r);
	}
	
	/**
	 * The only record that calls setVerticalBorder. It is a dark themed style with a medium right
	 * border and thin vertical, top and left lines, flagged secondary.
	 */
	private void registerAlignStyleB() {
		CellStyle f = createStyle(Source.THEME,Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setVerticalBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,15,15,8190));
		addSelection(r);
	}

	/**
	 * Dark accent style with only a medium left border, flagged secondary.
	 */
	private void registerIndentStyle() {
		CellStyle f = createAccentStyle(Source.THEME,Tint.DARK);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)1,1,15,8190));
		addSelection(r);
	}
	
	/**
	 * Plain style with a double left border and medium top and right borders, flagged primary, not
	 * secondary, and protected, with no range.
	 */
	private void registerProtectStyleA() {
		CellStyle f = newStyle();
		setLeftBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setSecondary(false);
		r.setProtected(true);
		r.setStyle(f);
		addSelection(r);
	}

	/**
	 * Dark accent style with the same double left and medium top borders as registerProtectStyleA
	 * but no right border. It is secondary and protected, with no range.
	 */
	private void registerProtectStyleB() {
		CellStyle f = createAccentStyle(Source.THEME, Tint.DARK);
		setLeftBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		setTopBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setProtected(true);
		r.setStyle(f);
		addSelection(r);
	}
		
	/**
	 * Plain style with a medium left border and a double right border, flagged primary, with range
	 * (2,15,15,1).
	 */
	private void registerNumberStyleA(){
		CellStyle f = newStyle();
		setRightBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,15,15,1));
		addSelection(r);
	}

	/**
	 * Custom-source medium style with Colors.ACCENT, a thick right border and a thin left border,
	 * flagged primary, with range (2,1,15,1). registerHiddenStyleA calls createStyle with the same
	 * arguments.
	 */
	private void registerLockedStyleA() {
		CellStyle f = createStyle(Source.CUSTOM, Tint.MEDIUM, Colors.ACCENT);
		setRightBorder(f, LineStyle.THICK, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.THIN, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,1,15,1));
		addSelection(r);
	}

	/**
	 * Passes a Colors value together with Source.THEME. reset() runs on the new style before the
	 * double right border is added. Keep reset() ahead of setRightBorder: moving it after would
	 * run reset on a style that already has its border. The record is primary, with range
	 * (2,8,15,1).
	 */
	private void registerLockedStyleB() {
		CellStyle f = createAccentStyle(Source.THEME, Emphasis.STRONG, Palette.INVERSE, Tint.DARK, Colors.HIGHLIGHT);
		f.reset();
		setRightBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,8,15,1));
		addSelection(r);
	}
	
	/**
	 * Plain style with medium right and left borders. The first create flag is true, with start
	 * row and column 0; the record is primary, with range (2,15,15,8190).
	 */
	private void registerNumberStyleB(){
		CellStyle f = newStyle();
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)2,15,15,8190));
		addSelection(r);
	}

	/**
	 * Uses the same custom createStyle call as registerLockedStyleA, but with medium left and
	 * right borders, the true create flag with start row and column 0, and range (2,1,15,8190).
	 */
	private void registerHiddenStyleA() {
		CellStyle f = createStyle(Source.CUSTOM, Tint.MEDIUM, Colors.ACCENT);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setLeftBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), true, false, false);
		r.setPrimary(true);
		r.setStyle(f);
		r.setStartRow(0);
		r.setStartColumn(0);
		r.setRange(new ConditionRange((short)2,1,15,8190));
		addSelection(r);
	}

	/**
	 * Dark themed style with medium right and bottom borders, flagged secondary, with range
	 * (2,1,15,8190). registerDateStyle and registerTimeStyle repeat every step and change only the
	 * range's second argument, to 6 and to 8.
	 */
	private void registerTextStyle(){
		CellStyle f = createStyle(Source.THEME, Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,1,15,8190));
		addSelection(r);
	}


	private void registerDateStyle() {
		CellStyle f = createStyle(Source.THEME, Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,6,15,8190));
		addSelection(r);
	}

	/**
	 * Called directly after registerDateStyle and followed by registerPercentStyle.
	 */
	private void registerTimeStyle(){
		CellStyle f = createStyle(Source.THEME, Tint.DARK);
		setRightBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, false, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,8,15,8190));
		addSelection(r);
	}
	/**
	 * Emphasis style with a double right border and a medium bottom border, created with only the
	 * second boolean true. It is flagged secondary, with range (2,1,1,1).
	 */
	private void registerPercentStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, true, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,1,1,1));
		addSelection(r);
	}
			
	/**
	 * Same style, borders and flags as registerPercentStyle; only the range changes, to
	 * (2,6,15,1).
	 */
	private void registerFractionStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		setBottomBorder(f, LineStyle.MEDIUM, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, true, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,6,15,1));
		addSelection(r);
	}
	/**
	 * Uses the same create flags and double right border as registerPercentStyle and
	 * registerFractionStyle, but has no bottom border and its range is (2,8,1,1).
	 */
	private void registerScientificStyle() {
		CellStyle f = newEmphasisStyle();
		setRightBorder(f, LineStyle.DOUBLE, LineColor.AUTOMATIC);
		Selection r = Selection.create(getContext(), false, true, false);
		r.setPrimary(false);
		r.setSecondary(true);
		r.setStyle(f);
		r.setRange(new ConditionRange((short)2,8,1,1));
		addSelection(r);
	}
}
