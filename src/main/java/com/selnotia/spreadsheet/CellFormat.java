package com.selnotia.spreadsheet;

import com.selnotia.DataValidation;
import com.selnotia.Sheet;
import com.selnotia.enums.DatePeriod;
import com.selnotia.font.Font;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.style.RgbColor;
import com.selnotia.text.RichTextRun;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatter;
import com.selnotia.util.ValueKind;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Format of cells, registered in the book's format table, and the rule of a conditional format
 * that is applied over it: the parts that the rule sets (font, border, pattern), its type,
 * operator and the two operand formulas, and its priority and extensions.
 */
public class CellFormat extends IndexSlot {

	// cell format

	public ValueKind kind;

	public RichTextRun textRun;

	public Layout layout = new Layout();

	public boolean format;

	public boolean shared = true;

	public boolean merged;

	public boolean wrapText;

	public int verticalAlignment;

	public int validationFlags;

	public DataValidation validation;

	public CellFormat booleanVariant;

	public CellFormat unsharedVariant;

	public int fontFlags;

	public int fillFlags;

	public int borderFlags;

	public int numberFlags;

	public int protectionFlags;

	/**
	 * Whether the cells of the format are locked while their sheet is protected; cells are
	 * locked unless their format says otherwise.
	 */
	public boolean locked = true;

	public int alignFlags;

	private short horizontalAlignment;

	private int fontKey;

	private NumberFormatter numberFormat;

	private CellStyle style;

	private FormatProperties properties;

	// parts a conditional format sets

	public Font font = new Font();

	public boolean fontApplied;

	public Border border = new Border();

	public boolean borderApplied;

	public int patternStyle;

	public int patternForeground;

	public int patternBackground;

	public boolean patternApplied;

	// conditional format rule

	public final Operand operand1 = new Operand();

	public final Operand operand2 = new Operand();

	/**
	 * The first operand, the same as operand1.
	 */
	public final Operand first = operand1;

	/**
	 * The second operand, the same as operand2.
	 */
	public final Operand second = operand2;

	public short operator;

	public short typeCode;

	public String text;

	public DatePeriod datePeriod;

	public int priority;

	public int rulePriority;

	public boolean hasPriority;

	public boolean stopIfTrue;

	public String guid;

	public int order;

	public DataBar dataBar;

	public int extensionIndex = -1;

	public final Extension extension = new Extension();

	private short type;

	private short ruleType;

	private ColorScale colorScale;

	private PercentSet percentSet;

	private Sheet sheet;

	public CellFormat() {
	}

	public CellFormat(Sheet sheet) {
		this.sheet = sheet;
	}

	protected CellFormat(CellFormat source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CellFormat(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		CellFormat other = (CellFormat) source;
		sheet = other.sheet;
		kind = other.kind;
		textRun = other.textRun;
		layout = other.layout;
		format = other.format;
		shared = other.shared;
		merged = other.merged;
		wrapText = other.wrapText;
		verticalAlignment = other.verticalAlignment;
		validationFlags = other.validationFlags;
		validation = other.validation;
		fontFlags = other.fontFlags;
		fillFlags = other.fillFlags;
		borderFlags = other.borderFlags;
		numberFlags = other.numberFlags;
		protectionFlags = other.protectionFlags;
		locked = other.locked;
		alignFlags = other.alignFlags;
		horizontalAlignment = other.horizontalAlignment;
		fontKey = other.fontKey;
		numberFormat = other.numberFormat;
		style = other.style != null ? (CellStyle) other.style.clone(copyInfo) : null;
		properties = other.properties;
		font = (Font) other.font.clone(copyInfo);
		fontApplied = other.fontApplied;
		border.copyFrom(other.border);
		borderApplied = other.borderApplied;
		patternStyle = other.patternStyle;
		patternForeground = other.patternForeground;
		patternBackground = other.patternBackground;
		patternApplied = other.patternApplied;
		operand1.copyFrom(other.operand1);
		operand2.copyFrom(other.operand2);
		operator = other.operator;
		typeCode = other.typeCode;
		text = other.text;
		datePeriod = other.datePeriod;
		priority = other.priority;
		rulePriority = other.rulePriority;
		hasPriority = other.hasPriority;
		stopIfTrue = other.stopIfTrue;
		guid = other.guid;
		order = other.order;
		dataBar = other.dataBar;
		extensionIndex = other.extensionIndex;
		extension.ids.clear();
		extension.ids.addAll(other.extension.ids);
		type = other.type;
		ruleType = other.ruleType;
		colorScale = other.colorScale != null ? other.colorScale.copy() : null;
		percentSet = other.percentSet != null ? other.percentSet.copy() : null;
	}

	/**
	 * A copy of this format for the given copy pass.
	 */
	public Const copyFormat(CopyContext context) {
		return clone(context);
	}

	public boolean hasLegacyIndex() {
		return isLegacyNewIndexDefined();
	}

	// cell format

	public boolean isWrapped() {
		return wrapText;
	}

	public void setWrapped(boolean wrap) {
		wrapText = wrap;
	}

	public short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(short alignment) {
		horizontalAlignment = alignment;
	}

	/**
	 * Whether text may run into the cells on the right: for general, left and centered text
	 * that does not wrap.
	 */
	public boolean overflowsRight() {
		return !wrapText && (horizontalAlignment == 0 || horizontalAlignment == 1 || horizontalAlignment == 2);
	}

	/**
	 * Whether text may run into the cells on the left: for right-aligned and centered text that
	 * does not wrap.
	 */
	public boolean overflowsLeft() {
		return !wrapText && (horizontalAlignment == 2 || horizontalAlignment == 3);
	}

	public boolean isLocked() {
		return locked;
	}

	public int getFontKey() {
		return fontKey;
	}

	public void setFontKey(int fontKey) {
		this.fontKey = fontKey;
	}

	public NumberFormatter getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormatter numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * The style that the rule applies, made on first use: from the differential format read with
	 * the rule, else a style with no part set, of the workbook of the rule's sheet.
	 */
	public CellStyle getStyle() {
		if (style == null && properties != null)
			style = properties.toXfRecord();
		else if (style == null && sheet instanceof SheetImpl)
			style = new CellStyle(((SheetImpl) sheet).workbook);
		return style;
	}

	public void setStyle(CellStyle style) {
		this.style = style;
	}

	public FormatProperties getProperties() {
		return properties;
	}

	/**
	 * The differential format that the rule applies.
	 */
	public void setFormat(FormatProperties properties) {
		this.properties = properties;
	}

	public boolean hasFont() {
		return fontFlags != 0 || fontApplied;
	}

	public boolean hasBorder() {
		return borderFlags != 0 || borderApplied;
	}

	public boolean hasFill() {
		return fillFlags != 0 || patternApplied;
	}

	public boolean hasNumberFormat() {
		return numberFlags != 0 || numberFormat != null;
	}

	// conditional format rule

	public short getType() {
		return type;
	}

	/**
	 * Sets the rule type; a data bar rule (type 4) gets its data bar, made on first use.
	 */
	public void setType(short type) {
		this.type = type;
		if (type == 4 && dataBar == null)
			dataBar = new DataBar();
	}

	public void setRuleType(short ruleType) {
		this.ruleType = ruleType;
		setType(ruleType);
	}

	public int getConditionType() {
		return ruleType;
	}

	/**
	 * The operator of a cell-value rule; the binary reader keeps that of a rule it reads in
	 * typeCode.
	 */
	public short getOperator() {
		return operator != 0 ? operator : typeCode;
	}

	public void setOperator(short operator) {
		this.operator = operator;
	}

	/**
	 * The text of the first formula; row and column are the cell it is read for, its relative
	 * references moved from the cell it was set for.
	 */
	public String getFormula1(int row, int col) {
		return formulaText(operand1, row, col);
	}

	private String formulaText(Operand operand, int row, int col) {
		if (operand.text == null || !(sheet instanceof SheetImpl) || row == operand.row && col == operand.col)
			return operand.text;
		SheetImpl owner = (SheetImpl) sheet;
		try {
			DrawObject formula = owner.workbook.calcEngine().compileText(operand.text, owner.workbook, owner, operand.row, operand.col,
					0, null, owner.workbook.getSettings().getConfig());
			return owner.workbook.calcEngine().evalFormula(formula, owner.workbook, owner, row, col,
					owner.workbook.getSettings().getConfig()).toString();
		} catch (XlsException e) {
			return operand.text;
		}
	}

	/**
	 * Takes the text of the first formula, relative to the cell at row and col; text that does not
	 * parse as a formula there is refused.
	 */
	public void setFormula1(String formula, int row, int col) throws XlsException {
		parse(formula, row, col);
		operand1.set(formula, row, col);
	}

	public String getFormula2(int row, int col) {
		return formulaText(operand2, row, col);
	}

	public void setFormula2(String formula, int row, int col) throws XlsException {
		parse(formula, row, col);
		operand2.set(formula, row, col);
	}

	private void parse(String formula, int row, int col) throws XlsException {
		if (formula == null || !(sheet instanceof SheetImpl))
			return;
		SheetImpl owner = (SheetImpl) sheet;
		owner.workbook.calcEngine().compileText(formula, owner.workbook, owner, row, col, 1085440, null,
				owner.workbook.getContext().configFor(536870912));
	}

	/**
	 * Whether the rule holds for the cell at row and col (cell is null for an empty cell). A
	 * cell-value rule (type 1) compares the cell's value with its operands by its operator: 1
	 * between, 2 not between, 3 equal, 4 not equal, 5 greater, 6 less, 7 greater or equal, 8 less
	 * or equal. Any other rule holds where its first formula is true for the cell; a rule without
	 * a first formula does not hold.
	 */
	public boolean matches(CellRecord cell, int row, int col) {
		SheetImpl owner = cell != null ? cell.sheet : sheet instanceof SheetImpl ? (SheetImpl) sheet : null;
		if (owner == null)
			return false;
		try {
			CellValue first = evaluate(operand1, owner, row, col);
			if (first == null)
				return false;
			com.selnotia.util.FormatEnv env = owner.workbook.getFormatEnv();
			if (type != 1)
				return first.isTrue(env);
			CellValue value = cell != null ? cell : new CellValue();
			int compared = value.compareValues(env, first);
			short op = getOperator();
			switch (op) {
			case 1:
			case 2:
				CellValue second = evaluate(operand2, owner, row, col);
				if (second == null)
					return false;
				int comparedSecond = value.compareValues(env, second);
				boolean between = compared >= 0 && comparedSecond <= 0 || compared <= 0 && comparedSecond >= 0;
				return op == 1 ? between : !between;
			case 3:
				return compared == 0;
			case 4:
				return compared != 0;
			case 5:
				return compared > 0;
			case 6:
				return compared < 0;
			case 7:
				return compared >= 0;
			case 8:
				return compared <= 0;
			default:
				return false;
			}
		} catch (XlsException e) {
			return false;
		}
	}

	/**
	 * The value of the operand's formula for the cell at row and col, a reference read as the
	 * value of its cell; the formula is compiled from its text, for the cell the text was given
	 * for, on first use. Null when the operand has no formula or gives no value.
	 */
	private CellValue evaluate(Operand operand, SheetImpl owner, int row, int col) throws XlsException {
		if (operand.formula == null) {
			if (operand.text == null)
				return null;
			operand.formula = (ArrayFormula) owner.workbook.calcEngine().compileText(operand.text, owner.workbook, owner,
					operand.row, operand.col, 12288, null, owner.workbook.getContext().configFor(536870912));
			if (operand.formula == null)
				return null;
		}
		ChartRange result = owner.workbook.calcEngine().evalCell(operand.formula, owner, row, col, true);
		if (!(result instanceof com.selnotia.formula.Operand))
			return null;
		((com.selnotia.formula.Operand) result).dereference();
		return (CellValue) result;
	}

	/**
	 * Applies the rule's format over target: the style given to the rule, else the differential
	 * format read with it.
	 */
	public void applyTo(CellData target) {
		CellStyle applied = style != null ? style : properties != null ? properties.toXfRecord() : null;
		if (applied != null)
			applied.applyOver(target);
	}

	/**
	 * The color scale of a color scale rule, made on first use.
	 */
	public ColorScale getColorScale() {
		if (colorScale == null)
			colorScale = new ColorScale();
		return colorScale;
	}

	public ColorScale colorScale() {
		return getColorScale();
	}

	/**
	 * The percent set of an icon set rule, made on first use.
	 */
	public PercentSet percentSet() {
		if (percentSet == null)
			percentSet = new PercentSet();
		return percentSet;
	}

	// parts the rule sets

	public boolean hasFontSettings() {
		return fontApplied;
	}

	public boolean hasFontColor() {
		return fontApplied && font.getColor() != 0;
	}

	public RgbColor getFontColor() {
		return new RgbColor(font.getColor());
	}

	public boolean isBold() {
		return font.weight >= 700;
	}

	public boolean isItalic() {
		return font.italic;
	}

	public int getUnderlineStyle() {
		return font.underline;
	}

	public boolean isStrikeThrough() {
		return font.strikeout;
	}

	public boolean hasPattern() {
		return patternApplied;
	}

	public byte getPatternIndex() {
		return (byte) patternStyle;
	}

	public boolean hasBackground() {
		return patternApplied && patternBackground != 0;
	}

	public RgbColor getBackgroundColor() {
		return new RgbColor(patternBackground);
	}

	public RgbColor getForegroundColor() {
		return new RgbColor(patternForeground);
	}

	public boolean hasBorders() {
		return borderApplied;
	}

	public Border getBorders() {
		return border;
	}

	public boolean hasTopBorder() {
		return border.topStyle != 0;
	}

	public boolean hasLeftBorder() {
		return border.leftStyle != 0;
	}

	public boolean hasBottomBorder() {
		return border.bottomStyle != 0;
	}

	public boolean hasRightBorder() {
		return border.rightStyle != 0;
	}

	/**
	 * An operand of a rule: its formula and the text it was given as, with the cell the text is
	 * relative to.
	 */
	public static class Operand implements DrawObjectMapper {

		public ArrayFormula formula;

		public String text;

		public int row;

		public int col;

		void set(String text, int row, int col) {
			this.text = text;
			this.row = row;
			this.col = col;
			this.formula = null;
		}

		void copyFrom(Operand other) {
			formula = other.formula;
			text = other.text;
			row = other.row;
			col = other.col;
		}

		/**
		 * Takes the formula in place of the one held, which is returned.
		 */
		@Override
		public DrawObject resolve(DrawObject formula) {
			DrawObject previous = this.formula;
			this.formula = (ArrayFormula) formula;
			return previous;
		}
	}

	/**
	 * Line styles and colors of the four sides.
	 */
	public static class Border {

		public int leftStyle;

		public int rightStyle;

		public int topStyle;

		public int bottomStyle;

		public RgbColor leftColor;

		public RgbColor rightColor;

		public RgbColor topColor;

		public RgbColor bottomColor;

		void copyFrom(Border other) {
			leftStyle = other.leftStyle;
			rightStyle = other.rightStyle;
			topStyle = other.topStyle;
			bottomStyle = other.bottomStyle;
			leftColor = other.leftColor;
			rightColor = other.rightColor;
			topColor = other.topColor;
			bottomColor = other.bottomColor;
		}
	}

	/**
	 * Ids of the extension entries that the rule has in the file.
	 */
	public static class Extension {

		public final Set<Object> ids = new HashSet<Object>();
	}

	/**
	 * Layout of cell contents that a format shares between its cells; an update brings it in
	 * line with a cell again.
	 */
	public static class Layout {

		private int updates;

		public void update(Object context, Object cell) {
			updates++;
		}

		public int getUpdateCount() {
			return updates;
		}
	}

	/**
	 * The rules of one conditional format, in priority order.
	 */
	public static class Entries extends AbstractValue {

		private final ArrayList<CellFormat> rules = new ArrayList<CellFormat>();

		public Entries() {
		}

		@Override
		public Mutable newInstance(CopyInfo copyInfo) {
			return new Entries();
		}

		@Override
		public void copy(Const source, CopyInfo copyInfo) {
			rules.clear();
			for (CellFormat rule : ((Entries) source).rules)
				rules.add((CellFormat) rule.clone(copyInfo));
		}

		public void add(CellFormat rule) {
			rules.add(rule);
		}

		public int size() {
			return rules.size();
		}

		public CellFormat get(int index) {
			return rules.get(index);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Entries && rules.equals(((Entries) other).rules);
		}

		@Override
		public int hashCode() {
			return rules.hashCode();
		}
	}
}
