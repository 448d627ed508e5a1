package com.selnotia.spreadsheet;

import com.selnotia.enums.CfTemplate;
import com.selnotia.enums.ConditionOp;
import com.selnotia.enums.DatePeriod;
import com.selnotia.formula.ExternName;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.formula.FormulaToken;
import com.selnotia.rules.cf.CfType;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.condition.RuleKind;
import com.selnotia.model.sort.SortCondition;
import com.selnotia.l.condition.SortType;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Uuid;
import com.selnotia.util.XlsException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class BiffSheetReader extends OoxmlPartBase {
    private ArrayList cellFormats;
    private ArrayList cellFormats2;

    /**
     * A cell range that carries a formula token.
     */
    private static final class TokenRange extends CellRange2 {
        final FormulaToken element;

        TokenRange(FormulaToken element, CellRange2 range) {
            super(range);
            this.element = element;
        }
    }

    private RecordReader reader;
    FormulaCodec defaultStyle = null;
    private Workbook workbook2;

    /**
     * Reads a conditional-format rule record into {@code cfs[formatCnt]}.
     */
    private void readFormatRecord(SheetImpl sheet, CellRange2[] cf_ranges, CellFormat[] cfs, int formatCnt) throws XlsException, IOException {

        SheetBlockInfo block = readExtensionBlock(reader);
        DrawObject[] formulas = block.formulas;

        int type = reader.readInt();
        int template = reader.readInt();
        int dxfID = reader.readInt();
        int priority = reader.readInt();
        int eOp = reader.readInt();
        reader.skipBytes(8);
        short flags = reader.readShort();

        int ccf1 = reader.readInt();
        int ccf2 = reader.readInt();
        int ccf3 = reader.readInt();
        reader.skipBytes(4);
        Uuid timePeriodGUID = reader.readGuid();
        int formatParamSize = reader.readInt();
        String message = null;

        if (template == CfTemplate.CF_TEMPLATE_CONTAINSTEXT.code) {
            message = reader.readNullableString();
        }

        boolean stopIfTrue = (flags & 0x0002) != 0;
        boolean aboveAverage = (flags & 0x0004) != 0;
        boolean percent = (flags & 0x0008) != 0;
        boolean bottom = (flags & 0x0010) != 0;

        timePeriodGUID.validate();

        CellFormat cff = readCfFormat(timePeriodGUID, sheet);

        //get formula text in current context
        int row = 0;
        int col = 0;
        CellRange2 firstCf = cf_ranges[0];
        row = firstCf.getFirstRow();
        col = firstCf.getFirstCol();

        cfs[formatCnt] = cff == null ? new CellFormat(sheet) : cff;

        String formula1 = null;
        String formula2 = null;
        String formula3 = null;
        if (ccf1 > 0) {
            formula1 = formulaToText(formulas[0], row, col);
        }
        if (ccf2 > 0) {
            formula2 = formulaToText(formulas[1], row, col);
        }

        if (ccf3 > 0) {
            formula3 = formulaToText(formulas[2], row, col);
        }
        // parseCfType fills in the relative day count and the date period ordinal
        int[] paramResult = new int[2];
        paramResult[1] = DatePeriod.Yesterday.ordinal();
        short condType = parseCfType(CfType.fromCode(type), CfTemplate.fromCode(template), eOp, paramResult);
        int relativeDays = paramResult[0];
        DatePeriod dp = DatePeriod.values()[paramResult[1]];
        cfs[formatCnt].setType((short) condType);
        if (type != 4) {
            cfs[formatCnt].priority = priority;
        }
        cfs[formatCnt].rulePriority = priority;
        cfs[formatCnt].stopIfTrue = stopIfTrue;
        cfs[formatCnt].guid = timePeriodGUID;
        if (type != 4) {
            cfs[formatCnt].hasPriority = true;
        }

        if (dxfID > -1) {
            FormatProperties dxf = (FormatProperties) cellFormats2.get(dxfID);
            cfs[formatCnt].setFormat(dxf);
        }

        if (template >= 15 && template <= 24) {
            cfs[formatCnt].operator = 0;
            cfs[formatCnt].datePeriod = dp;
        }

        if (message != null) {
            cfs[formatCnt].text = message;
        }
        if (type > 0) {
            cfs[formatCnt].operator = (short) relativeDays;
        }

        if (formula1 != null) {
            cfs[formatCnt].setFormula1(formula1, row, col);
        }

        if (formula2 != null) {
            cfs[formatCnt].setFormula2(formula2, row, col);
        }

    }

    /**
     * Reads a threshold value whose formula follows inline.
     */
    private void readCfCellIsRule(CfRule cfEntry, SheetImpl sheet) throws XlsException, IOException {
        int type = reader.readInt();
        double curImg = reader.readDouble();
        int curIcon2 = reader.readInt();
        int type2 = reader.readInt();
        int formulaLength = reader.readInt();
        String formula = null;
        if (formulaLength > 0) {
            DrawObject formula_var = parseFormulaBytes(sheet, reader.readBytes(formulaLength), 0, 0, 0);
            formula = formulaToString(formula_var);
        }

        ConditionOp dvOp = ConditionOp.fromCode(type);
        cfEntry.compareOperator = type2 == 1 ? CfRule.Operator.GreaterThanorEqualTo : CfRule.Operator.GreaterThan;
        cfEntry.setOperator(dvOp);
        cfEntry.setFormula(String.valueOf(curImg));
        if (dvOp == ConditionOp.formula && formula != null) {
            cfEntry.setFormula(formula);
        }

    }

    /**
     * Reads a threshold value whose formula comes from the extension block.
     */
    private void readCfCellIsRuleExt(CfRule cfEntry, SheetImpl sheet) throws XlsException, IOException {
        SheetBlockInfo block = readExtensionBlock(reader);
        DrawObject[] formulas = block.formulas;
        int type = reader.readInt();
        double curImg = reader.readDouble();
        int curIcon2 = reader.readInt();
        int type2 = reader.readInt();
        int iconset = reader.readInt();
        DrawObject formula = (formulas != null) && formulas.length > 0 ? formulas[0] : null;
        String formula_var = formula != null ? formulaToString(formula) : null;

        ConditionOp dvOp = ConditionOp.fromCode(type);
        cfEntry.compareOperator = type2 == 1 ? CfRule.Operator.GreaterThanorEqualTo : CfRule.Operator.GreaterThan;

        cfEntry.setOperator(dvOp);
        cfEntry.value = curImg;
        cfEntry.setFormula(String.valueOf(curImg));
        if (dvOp == ConditionOp.formula && formula_var != null) {
            cfEntry.setFormula(formula_var);
        }
    }

    /**
     * Reads a column-info record and applies width, style and outline to the columns.
     */
    private void readColumnInfo(SheetImpl sheet) throws XlsException, IOException {

        int min = reader.readInt();
        int max = reader.readInt();
        int width = reader.readInt();
        int xfIndex = reader.readInt();
        short flags = reader.readShort();

        boolean hidden = (flags & 0x0001) != 0;
        boolean custom = (flags & 0x0002) != 0;
        boolean bestFit = (flags & 0x0004) != 0;
        boolean phonetic = (flags & 0x0008) != 0;
        int outlineLevel = (flags >> 8) & 0x007;
        boolean collapsed = (flags & 0x1000) != 0;

        Workbook wb = workbook2;
        double defWidth = (sheet.getDefaultColWidth() / 256d);
        sheet.setColStyleRange(min, max, false, width, wb.copyStyle((CellData) cellFormats.get(xfIndex)), outlineLevel, collapsed, hidden);

    }

    /**
     * Reads a data validation list whose formulas follow each entry inline.
     */
    private void readAutoFilter(SheetImpl sheet) throws XlsException, IOException {
        short filterEnabled = reader.readShort();
        int rowFirst = reader.readInt();
        int rowEnd = reader.readInt();
        reader.skipBytes(4);
        int count = reader.readInt();

        boolean showDetail = (filterEnabled & 0x0001) != 0;
        ColumnInfo col = new ColumnInfo();
        col.setShowDetail(showDetail);
        col.setFirst(rowFirst);
        col.setLast(rowEnd);
        while (true) {
            reader.nextRecord();
            int recordType = reader.getRecordType();
            if (recordType == -1) {
                return;
            }
            switch (recordType) {
                case 64: {
                    int flag = reader.readInt();
                    int type = flag & 0x000f;
                    int errorStyle = (flag & 0x0070) >> 4;
                    boolean stringLookup = (flag & 0x0080) != 0;
                    boolean allowBlank = (flag & 0x0100) != 0;
                    boolean suppressDropDown = (flag & 0x0200) != 0;
                    int imeMode = (flag & 0x0002fc00) >> 10;
                    boolean showInput = (flag & 0x00040000) != 0;
                    boolean showError = (flag & 0x00080000) != 0;
                    int operator = (flag & 0xf00000) >> 20;

                    int rangeCount = reader.readInt();
                    RangeSet rs = new RangeSet();
                    for (int i = 0; i < rangeCount; i++) {
                        int firstRow = reader.readInt();
                        int lastRow = reader.readInt();
                        int firstCol = reader.readInt();
                        int lastCol = reader.readInt();
                        rs.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
                    }

                    ConditionalFormat cond = new ConditionalFormat(sheet);
                    cond.setRanges(rs);
                    cond.setType(type);
                    cond.setErrorStyle(errorStyle);
                    cond.setOperator(operator);
                    cond.allowBlank = allowBlank;
                    cond.suppressDropDown = suppressDropDown;
                    cond.showErrorMessage = showError;
                    cond.showInputMessage = showInput;

                    int errorTitleLength = reader.readInt();
                    if (errorTitleLength > 0) {
                        cond.setErrorTitle(reader.readString(null, 0, errorTitleLength).toString());
                    }
                    int errorLength = reader.readInt();
                    if (errorLength > 0) {
                        cond.setError(reader.readString(null, 0, errorLength).toString());
                    }
                    int promptTitleLength = reader.readInt();
                    if (promptTitleLength > 0) {
                        cond.setPromptTitle(reader.readString(null, 0, promptTitleLength).toString());
                    }
                    int promptLength = reader.readInt();
                    if (promptLength > 0) {
                        cond.setPrompt(reader.readString(null, 0, promptLength).toString());
                    }

                    DrawObject formula0 = readFormula(sheet);
                    reader.skipBytes(4);
                    String formulaString0 = formula0 != null ? formulaToString(formula0) : null;
                    DrawObject formula1 = readFormula(sheet);
                    reader.skipBytes(4);
                    String formulaString1 = formula1 != null ? formulaToString(formula1) : null;
                    if (formulaString0 != null) {
                        cond.setFormula1(formulaString0, 0, 0);
                    }

                    if (formulaString1 != null) {
                        cond.setFormula2(formulaString1, 0, 0);
                    }
                    sheet.addConditionalFormat(cond);
                    break;
                }
                case 37:
                case 38:
                case 3072:
                    break;
                case 574:
                    return;
                default:
                    reader.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Reads a data validation list whose ranges and formulas come from extension blocks.
     */
    private void readDataValidations(SheetImpl sheet) throws XlsException, IOException {
        int dataValSize = reader.readInt();
        short flags = reader.readShort();
        int rowFirst = reader.readInt();
        int rowEnd = reader.readInt();
        reader.skipBytes(4);
        int count = reader.readInt();

        boolean showDetail = (flags & 0x0001) != 0;
        ColumnInfo col = new ColumnInfo();
        col.setShowDetail(showDetail);
        col.setFirst(rowFirst);
        col.setLast(rowEnd);
        while (true) {
            reader.nextRecord();
            int recordType = reader.getRecordType();
            if (recordType == -1) {
                return;
            }
            switch (recordType) {
                case 1053: {
                    SheetBlockInfo block = readExtensionBlock(reader);
                    CellRange2[] ranges = block.ranges;
                    DrawObject[] formulas = block.formulas;
                    RangeSet rs = new RangeSet();
                    if (ranges != null) {
                        for (int i = 0; i < ranges.length; i++) {
                            rs.add(ranges[i]);
                        }
                    }
                    DrawObject formula1 = null;
                    DrawObject formula2 = null;
                    if (formulas != null && formulas.length >= 1) {
                        formula1 = formulas[0];
                        if (formulas.length == 2) {
                            formula2 = formulas[1];
                        }
                    }
                    int flag = reader.readInt();
                    int type = flag & 0x000f;
                    int errorStyle = (flag & 0x0070) >> 4;
                    boolean stringLookup = (flag & 0x0080) != 0;
                    boolean allowBlank = (flag & 0x0100) != 0;
                    boolean suppressDropDown = (flag & 0x0200) != 0;
                    int imeMode = (flag & 0x0002fc00) >> 10;
                    boolean showInput = (flag & 0x00040000) != 0;
                    boolean showError = (flag & 0x00080000) != 0;

                    boolean hasFormula1 = (flag & 0x01000000) != 0;
                    boolean hasFormula2 = (flag & 0x02000000) != 0;
                    int operator = (flag & 0xf00000) >> 20;

                    ConditionalFormat cond = new ConditionalFormat(sheet);
                    cond.setRanges(rs);
                    cond.setType(type);
                    cond.setErrorStyle(errorStyle);
                    cond.setOperator(operator);
                    cond.isExtended = true;
                    cond.allowBlank = allowBlank;
                    cond.suppressDropDown = suppressDropDown;
                    cond.showErrorMessage = showError;
                    cond.showInputMessage = showInput;

                    cond.setErrorTitle(reader.readNullableString());
                    cond.setError(reader.readNullableString());
                    cond.setPromptTitle(reader.readNullableString());
                    cond.setPrompt(reader.readNullableString());

                    int row = rs.getFirst().getFirstRow();
                    int col2 = rs.getFirst().getFirstCol();
                    String formulaString0 = formula1 != null ? formulaToText(formula1, row, col2) : null;
                    String formulaString1 = formula2 != null ? formulaToText(formula2, row, col2) : null;
                    if (formulaString0 != null) {
                        cond.setFormula1(formulaString0, 0, 0);
                    }

                    if (formulaString1 != null) {
                        cond.setFormula2(formulaString1, 0, 0);
                    }
                    sheet.addConditionalFormat(cond);
                    break;
                }
                case 37:
                case 38:
                case 3072:
                    break;
                case 1154:
                    return;
                default:
                    reader.printRecordId(recordType);
                    break;
            }
        }
    }

    private void readCfDataBar(AutoFilter2 csEntry, RecordReader reader) throws XlsException, IOException {
        byte type = reader.readByte();
        double lowerCtrl = reader.readDouble();
        double upperBound = reader.readDouble();
        boolean hasBorderColor = (type & 0x01) != 0;
        boolean hasFillColor = (type & 0x02) != 0;
        boolean showIcon = (type & 0x04) != 0;
        csEntry.setNumericCondition(String.valueOf(upperBound), hasBorderColor, hasFillColor, (int) lowerCtrl);
    }

    /**
     * Reads an auto filter with its filter columns and sort state.
     */
    public RowGroup readConditionalFormatting(RecordReader reader, SheetImpl sheet, boolean useSheet) throws XlsException, IOException {

        CellRange2 range = reader.readRange();

        AutoFilter2 cf = null;
        RowGroup rowGroup = null;

        if (useSheet) {
            //apply existing autofilter
            rowGroup = sheet.getFormatInfo();
            RowGroup.RowInserter insert = rowGroup.newInserter();
            rowGroup.setRange(range);
            insert.insertRows(range);
        } else {//read autofilter range
            rowGroup = new RowGroup(sheet);
            rowGroup.getView().setRange(range);
        }

        int opDv[] = {0, 0};
        String formulas[] = {null, null};
        int type = 0;
        int conditionCount = 0;
        int nCondition = 0;
        int nFormula = 0;
        while (true) {
            reader.nextRecord();
            int recordType = reader.getRecordType();
            if (recordType == -1) {
                return rowGroup;
            }
            switch (recordType) {
                case 162:
                    return rowGroup;
                case 163: {
                    int row = reader.readInt();
                    short flag = reader.readShort();
                    boolean show_btn = (flag & 0x01) != 0;
                    boolean no_header = (flag & 0x02) != 0;
                    if (useSheet) {
                        cf = rowGroup.getRow(row);
                    } else {
                        cf = rowGroup.addRow();
                    }
                    cf.selectedIndex = row;
                    cf.dirtyFlag = show_btn;
                    cf.autoRecalc = no_header;
                    break;
                }
                case 164:
                    if (nCondition != 0) {
                        cf.setFilterCondition(opDv[0], opDv[1], formulas[0], formulas[1], type == 1);
                    }
                    break;
                case 165:
                    if (reader.readInt() == 1) {
                        formulas[nFormula] = null;
                        nFormula++;
                    }
                    break;
                case 166:
                case 173:
                case 531:
                case 532:
                case 533:
                    break;
                case 167: {
                    int length = reader.readInt();
                    formulas[nFormula] = reader.readString(null, 0, length).toString();
                    nFormula++;
                    if (nFormula == 2) {
                        cf.setFilter(formulas[0], formulas[1]);
                        nFormula = 0;
                    }
                    break;
                }
                case 170:
                    readCfDataBar(cf, this.reader);
                    break;
                case 172:
                    type = reader.readInt();
                    break;
                case 174: {
                    byte op_value = reader.readByte();
                    byte operator = reader.readByte();
                    double value1 = 0.0;
                    if (op_value == 4) {
                        value1 = reader.readDouble();
                    } else {
                        byte byteValue = reader.readByte();
                        if (op_value == 8) {
                            value1 = byteValue;
                        }
                        reader.readByte();
                        reader.readShort();
                        reader.readInt();
                    }
                    if (op_value == 6) {
                        formulas[nCondition] = reader.readString();
                    } else if (op_value == 12 || op_value == 14) {
                        formulas[nCondition] = "";
                    } else if (op_value == 4 || op_value == 8) {
                        formulas[nCondition] = String.valueOf(value1);
                    }
                    opDv[nCondition] = operator;
                    nCondition++;
                    if (nCondition == 2) {
                        cf.setFilterCondition(opDv[0], opDv[1], formulas[0], formulas[1], type == 1);
                        nCondition = 0;
                    }
                    break;
                }
                case 175: {
                    reader.readShort();
                    reader.readShort();
                    reader.readInt();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readInt();
                    reader.readInt();
                    break;
                }
                case 530:
                    rowGroup.sortState = readSortState(sheet, reader);
                    break;
                default:
                    reader.printRecordId(recordType);
                    break;
            }

        }
    }

    /**
     * Reads a sort state and its sort conditions.
     */
    public CfContext readSortState(SheetImpl sheet, RecordReader in) throws XlsException, IOException {
        CfContext suffix = new CfContext(sheet);

        short flag = in.readShort();
        CellRange2 range = in.readRange();

        boolean hideDetail = (flag & 0x0001) != 0;
        boolean vertical = (flag & 0x0002) != 0;
        boolean outline = (flag & 0x0004) != 0;

        CfContext ctx = new CfContext(sheet);
        ctx.vertical = vertical;
        ctx.range = range;
        while (true) {
            in.nextRecord();
            int recordType = in.getRecordType();
            if (recordType == -1) {
                return ctx;
            }
            switch (recordType) {
                case 532: {
                    flag = in.readShort();
                    int firstRow = in.readInt();
                    int lastRow = in.readInt();
                    int firstCol = in.readInt();
                    int lastCol = in.readInt();
                    boolean descending = (flag & 0x0001) != 0;
                    int type = (flag & 0x01e) >> 1;
                    int idx = 0;
                    if (type == 0) {
                        in.skipBytes(8);
                    } else if (type == 1 || type == 2) {
                        idx = in.readInt();
                        in.skipBytes(4);
                    } else if (type == 3) {
                        in.readInt();
                        in.readInt();
                    }
                    String name = in.readNullableString();
                    SortType sort = SortType.OnTop;

                    RuleKind ruleType = type == 0 ? RuleKind.value : type == 1 ? RuleKind.cellColor : type == 2 ? RuleKind.fontColor : RuleKind.icon;
                    CellRange2 srtRange = new CellRange2(firstRow, firstCol, lastRow, lastCol);
                    int columnIndex = srtRange.getFirstCol() - 1;
                    if (descending && ruleType != RuleKind.value) {
                        sort = SortType.OnBottom;
                    } else if (descending) {
                        sort = SortType.Descending;
                    }

                    SortCondition rule = ctx.conditions.add(columnIndex, srtRange, ruleType, sort);
                    if (ruleType != RuleKind.value) {
                        rule.setFormat((FormatProperties) cellFormats2.get(idx));
                    }
                    break;
                }
                case 533:
                    break;
                case 531:
                    return ctx;
                default:
                    in.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Sets the sheet's default protection options.
     *
     * @param sheet
     */
    private void applyProtectionFlags(SheetImpl sheet) {
        SheetImpl.SheetFlags flags = sheet.createFormatter();
        flags.setSelectLockedCells(true);
        flags.setSelectUnlockedCells(true);
        flags.setFormatCells(true);
        flags.setFormatColumns(true);
        flags.setFormatRows(true);
        flags.setInsertColumns(true);
        flags.setInsertRows(true);
        flags.setInsertHyperlinks(true);
        flags.setDeleteColumns(true);
        flags.setDeleteRows(true);
        flags.setSort(true);
        flags.setAutoFilter(true);
        flags.setPivotTables(false);
        flags.setObjects(false);
        flags.setScenarios(false);
        flags.setProtectedFlag(true);
    }

    /**
     * Reads an external link part: linked books, sheet names, add-in functions
     * and cached external name values.
     *
     * @param id
     * @return the linked workbook paths keyed by their 1-based index
     */
    private Hashtable readSheetRelations(String id, Hashtable relation) throws Exception {
        Workbook wb = workbook2;
        SheetImpl sheet = workbook2.getOrCreateSheet(0);

        String rid = ((Relationship) relation.get(id)).getId();
        String path = resolvePartPath("xl/", rid);
        int pos = rid.lastIndexOf('/');
        Relationships spRel = readRelationships("/" + relsPathFor(path));
        int ix = 1;

        Hashtable links = new Hashtable();
        String extName = null;
        ArrayList extNames = new ArrayList();
        ArrayList addinNames = new ArrayList();
        CellData xf = workbook2.getXf(0);
        CellRow row = null;
        int extRow = 0;
        int extCol = 0;
        ExternName extn = null;
        InputStream nameStream = packageStore.openStream("/" + path);
        RecordReader in = new RecordReader(wb, this);
        in.setInputStream(nameStream);
        while (true) {
            in.nextRecord();
            int recordType = in.getRecordType();
            if (recordType == -1) {
                return links;
            }
            switch (recordType) {
                case 360: {
                    short flag = in.readShort();
                    if (flag == 0) {
                        int length = in.readInt();
                        extName = spRel.getTarget(in.readString(null, 0, length).toString());
                        extName = extName.replaceAll("%20", " ").replaceAll("%2520", "%20");
                        links.put(String.valueOf(ix++), extName);
                    }
                    if (flag == 1) {
                        in.readString(null, 0, in.readInt());
                    }
                    if (flag == 2) {
                        in.readString(null, 0, in.readInt());
                    }

                    if (flag == 0) {
                        in.readString(null, 0, in.readInt());
                    }

                    if (flag == 1) {
                        in.readString(null, 0, in.readInt());
                    }
                    if (flag == 2) {
                        in.readString(null, 0, in.readInt());
                    }

                    break;
                }
                case 359: {
                    int count = in.readInt();
                    ArrayList nameList = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        String name = in.readString().toString();
                        nameList.add(name);
                        extNames.add(name);
                    }
                    String[] names = (String[]) nameList.toArray(new String[nameList.size()]);
                    defaultStyle.addExternBook(false, false, extName, names);
                    break;
                }
                case 577: {
                    TextBuffer text = in.readString(null, 0, in.readInt());
                    if (text != null && text.length() > 0) {
                        addinNames.add(text.toString());
                        defaultStyle.addAddinFunction(text.toString(), false, -1);
                    }
                    break;
                }
                case 585: {
                    DrawObject formula = parseFormulaBytes(sheet, in.readBytes(in.readInt()), 0, 0, 0);
                    String nameFormulaString = formula != null ? formulaToString(formula) : null;
                    break;
                }
                case 363: {
                    int nameIndex = in.readInt();
                    boolean isOLE = (in.readByte() & 0x01) != 0;
                    extn = defaultStyle.getExternName(nameIndex);
                    extn.clearCells();
                    extRow = 0;
                    extCol = 0;
                    break;
                }
                case 364:
                    extn.setSize(extRow, extCol);
                    break;
                case 366: {
                    int rowIndex = in.readInt();
                    row = extn.getOrCreateRow(rowIndex, sheet);
                    extRow = Math.max(extRow, rowIndex);
                    break;
                }
                case 367: {
                    int colIndex = in.readInt();
                    CellRecord extCell = new CellRecord(sheet, xf);
                    extCell.setEmpty();
                    row.growIfNeeded(colIndex);
                    row.setCell(colIndex, extCell);
                    break;
                }
                case 370: {
                    int colIndex = in.readInt();
                    byte cellType = in.readByte();
                    CellRecord extCell = new CellRecord(sheet, xf);
                    extCell.setType(cellType);
                    row.growIfNeeded(colIndex);
                    row.setCell(colIndex, extCell);
                    break;
                }
                case 371: {
                    int colIndex = in.readInt();
                    String cellString = in.readString();
                    CellRecord extCell = new CellRecord(sheet, xf);
                    extCell.setTextList(new TextBuffer(cellString));
                    row.growIfNeeded(colIndex);
                    row.setCell(colIndex, extCell);
                    extCol = Math.max(extCol, colIndex);
                    break;
                }
                case 37:
                case 38:
                case 368:
                case 369:
                case 586:
                case 587:
                case 588:
                case 3072:
                case 5108:
                    break;
                default:
                    in.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Reads the drawing part referenced by the current record.
     *
     * @param sheet
     * @param relation
     * @throws XlsException
     * @throws java.io.IOException
     */
    private void readDrawing(SheetImpl sheet, Relationships relation) throws XlsException, IOException {
        String rid = reader.readUnicodeString().toString();
        String drawingPath = relation.getTarget(rid);
        partWriter.loadDrawing(packageStore, sheet, drawingPath);
    }

    /**
     * Reads the legacy drawing part referenced by the current record, then the
     * sheet's comments and threaded comments.
     *
     * @param sheet
     * @param relation
     */
    private void readCommentsPart(SheetImpl sheet, Relationships relation) throws XlsException, IOException {
        String rid = reader.readUnicodeString().toString();
        String commentPath = relation.getTarget(rid);

        partWriter.loadComments(packageStore, sheet, commentPath, true);

        String commentRId = relation.getIdByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
        if (commentRId != null) {
            readCommentsPart(sheet, commentRId);
        } else {
            sheet.removeChartObjects();
        }

        String personRId = relation.getIdByType("http://schemas.microsoft.com/office/2017/10/relationships/threadedComment");
        if (personRId != null) {
            partWriter.loadThreadedComments(packageStore, sheet, personRId, this);
        }
    }
}
