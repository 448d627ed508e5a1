package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

/**
 * Reads a workbook saved as an XML spreadsheet (the ss: namespace of urn:schemas-microsoft-com:
 * office:spreadsheet). The name tables map the codes of the workbook to the names of that
 * format, by index; XmlSpreadsheetWriter writes with the same tables.
 */
public class SpreadsheetXmlReader {

	/** The fill patterns, by pattern code. */
	public static final String[] patternNames = { "None", "Solid", "Gray50", "Gray75", "Gray25", "HorzStripe",
			"VertStripe", "ReverseDiagStripe", "DiagStripe", "DiagCross", "ThickDiagCross", "ThinHorzStripe",
			"ThinVertStripe", "ThinReverseDiagStripe", "ThinDiagStripe", "ThinHorzCross", "ThinDiagCross", "Gray125",
			"Gray0625" };

	/** The fill patterns as the mso-pattern style of a conditional format names them. */
	public static final String[] patternCssNames = { "none", "solid", "gray-50", "gray-75", "gray-25", "horz-stripe",
			"vert-stripe", "reverse-diag-stripe", "diag-stripe", "diag-cross", "thick-diag-cross",
			"thin-horz-stripe", "thin-vert-stripe", "thin-reverse-diag-stripe", "thin-diag-stripe",
			"thin-horz-cross", "thin-diag-cross", "gray-125", "gray-0625" };

	/**
	 * The border edges: 5 and 6 the diagonals (down and up), 7 left, 8 top, 9 bottom and 10 right;
	 * the first five codes name no edge.
	 */
	public static final String[] borderPositionNames = { null, null, null, null, null, "DiagonalLeft",
			"DiagonalRight", "Left", "Top", "Bottom", "Right" };

	/** The border line styles, by style code: the weight, a space and the line style. */
	public static final String[] borderStyleNames = { "None", "1 Continuous", "2 Continuous", "1 Dash", "1 Dot",
			"3 Continuous", "3 Double", "0 Continuous", "2 Dash", "1 DashDot", "2 DashDot", "1 DashDotDot",
			"2 DashDotDot", "2 SlantDashDot" };

	/** The border line styles as the border style of a conditional format names them. */
	public static final String[] borderStyleCssNames = { "none", ".5pt solid", "1.0pt solid", ".5pt dashed",
			".5pt dotted", "1.5pt solid", "2.0pt double", ".5pt hairline", "1.0pt dashed", ".5pt dot-dash",
			"1.0pt dot-dash", ".5pt dot-dot-dash", "1.0pt dot-dot-dash", "1.0pt dot-dash-slanted" };

	/** The operators of an auto filter condition, by operator code; 0 is no operator. */
	public static final String[] conditionalOperatorNames = { null, "LessThan", "Equals", "LessThanOrEqual",
			"GreaterThan", "DoesNotEqual", "GreaterThanOrEqual" };

	/** The kinds of data validation, in the order of DataValidationType. */
	public static final String[] validationTypeNames = { "Any", "Whole", "Decimal", "List", "Date", "Time",
			"TextLength", "Custom" };

	/** The error styles of a data validation, in the order of ErrorAlertStyle. */
	public static final String[] validationErrorStyleNames = { "Stop", "Warn", "Info" };

	/** The visibility of a sheet, by hidden state. */
	public static final String[] sheetStateNames = { "SheetVisible", "SheetHidden", "SheetVeryHidden" };

	/** The type of the data of a cell, spelled as the Type attribute of ss:Data. */
	public enum CellValueType {
		Number, DateTime, Boolean, String, Error
	}

	/** The horizontal alignments, by alignment code; the name is the format's name after HAlign. */
	public enum HorizontalAlignment {
		HAlignGeneral, HAlignLeft, HAlignCenter, HAlignRight, HAlignFill, HAlignJustify,
		HAlignCenterAcrossSelection, HAlignDistributed
	}

	/** The vertical alignments, by alignment code; the name is the format's name after VAlign. */
	public enum VerticalAlignment {
		VAlignTop, VAlignCenter, VAlignBottom, VAlignJustify, VAlignDistributed
	}

	/** The reading orders, by reading order code. */
	public enum ReadingOrder {
		Context, LeftToRight, RightToLeft
	}

	private final Workbook workbook;

	public SpreadsheetXmlReader(Workbook workbook) {
		this.workbook = workbook;
	}
}
