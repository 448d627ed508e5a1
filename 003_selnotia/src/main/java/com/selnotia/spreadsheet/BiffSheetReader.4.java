package com.selnotia.spreadsheet;

import com.selnotia.enums.CfTemplate;
import com.selnotia.enums.DatePeriod;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.rules.cf.CfOperator;
import com.selnotia.rules.cf.CfTextOperator;
import com.selnotia.rules.cf.CfType;
import com.selnotia.style.RichString;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class BiffSheetReader extends OoxmlPartBase {

    private ArrayList cellFormats, cellFormats2;
    private ArrayList auxList;
    private ArrayList sharedStringList;

    /**
     * Holds an array formula together with the range it covers
     */
    private static final class ScopeHolder extends CellRange2 {

        final ArrayFormula source;

        ScopeHolder(ArrayFormula af, CellRange2 cr) {
            super(cr);
            this.source = af;
        }
    }
    private ScopeHolder[] scopes;
    private RecordReader reader;
    private Workbook workbook2;

    private int readFormulaCell(Workbook workbook, SheetImpl sheet, int row, CellRow rowObject, int recordType,
            HashMap<CellRange2, DrawObject> sharedFormulaMap) throws XlsException, IOException {
        int col = reader.readInt();
        int xfRecordIdx = reader.readInt() & 0xFFF;//12 bits: Index to an XF record in the list of XF records

        RecalcEngine calcEngine = workbook.calcEngine();

        //Value
        double fNumber = 0;
        byte fByte = 0;		//bool,error
        int sstIdx = 0;		//String
        TextBuffer sFormula = null;//Formula result which is a String

        DrawObject drw = null;

        if (recordType == 2) {
            fNumber = reader.readRkNumber();	//number result
        } else if (recordType == 3 || recordType == 11) {
            fByte = reader.readByte();
        } else if (recordType == 4 || recordType == 10) {
            fByte = reader.readByte();
        } else if (recordType == 5 || recordType == 9) {
            fNumber = reader.readDouble();	//double result
        } else if (recordType == 6 || recordType == 8) {
            int sLen = reader.readInt();
            sFormula = reader.readRichString((RichString) null, 0, sLen);
            if (sFormula == null) {
                sFormula = new TextBuffer();
            }
        } else if (recordType == 7) {
            sstIdx = reader.readInt();
        }

        // record types 8 to 11 carry a formula
        if (recordType == 8 || recordType == 9
                || recordType == 10 || recordType == 11) {
            if (row==1 && col ==9) {
                row += 0;
            }
            int flags;
            flags = reader.readShort();
            boolean bArrayMember = (flags & 0x0002) != 0;

            int formulaLength = reader.readInt();

            //look ahead if the formula belongs to an array or shared formula
            if (reader.peekByte() == 1) {
                reader.readByte();
                reader.readInt();
                reader.readInt();
                reader.readInt();

                if (scopes.length > col) {
                    ScopeHolder shr = scopes[col];
                    if (shr != null && shr.containsCell(row, col)) {
                        drw = shr.source;
                    }
                }
                if (drw == null) {
                    //compute region range and search shared formula
                    CellRange2 cr = new CellRange2(row, col);
                    if (sharedFormulaMap.containsKey(cr)) {
                        drw = sharedFormulaMap.get(cr);
                        sharedFormulaMap.remove(cr);
                    }
                }

                if (drw == null) {
                    //not found so far, so read the next record
                    reader.nextRecord();

                    int st = reader.getRecordType();

                    if (st == 426) {
                        int rows = reader.readInt();
                        int rowe = reader.readInt();
                        int cols = reader.readInt();
                        int cole = reader.readInt();

                        reader.readByte();
                        drw = parseFormulaSized(sheet, row, col, 24576);

                        if (scopes.length <= cole) {
                            ScopeHolder[] shr = new ScopeHolder[cole + 1];
                            if (scopes.length > 0) {
                                System.arraycopy(scopes, 0, shr, 0, scopes.length);
                            }
                            scopes = shr;
                        }
                        drw.draw(calcEngine, rows, cols, rowe, cole);
                        ((ArrayFormula) drw).setWorkbook(workbook);
                        formulaToText(drw, row, col);
                        ScopeHolder shr2 = new ScopeHolder((ArrayFormula) drw,
                                new CellRange2(rows, cols, rowe, cole));
                        for (int cx = cols; cx <= cole; cx++) {
                            scopes[cx] = shr2;
                        }
                    } else if (st == 427) {
                        int rows = reader.readInt();
                        int rowe = reader.readInt();
                        int cols = reader.readInt();
                        int cole = reader.readInt();
                        drw = parseFormulaSized(sheet, row, col, 8192);
                        formulaToText(drw, row, col);

                        CellRange2 cx = new CellRange2(rows, cols, rowe, cole);

                        //register all other cells of the range
                        for (int rx = rows; rx <= rowe; rx++) {
                            for (int cxx = cols; cxx <= cole; cxx++) {
                                if (rx != rows || cxx != cols) {
                                    sharedFormulaMap.put(new CellRange2(rx, cxx), drw);
                                }
                            }
                        }
                    } else {
                        reader.getRecordType();
                    }
                }

            } else {
                drw = parseFormulaAt(sheet, formulaLength, row, col, 8192);
            }
        }

        //-----------------------------------------
        CellData x = workbook.copyStyle((CellData) cellFormats.get(xfRecordIdx));
        CellRecord any;
        if (recordType < 8) {
            any = new CellRecord(sheet, x);
        } else {
            any = createCell(sheet, row, col, (ArrayFormula) drw);
            any.setStyle(x);
        }

        if (sFormula == null && (recordType == 6 || recordType == 8)) {
            sFormula = null;
        }

        if (drw != null && any.styleIndex == -1) {
            //scope-identify array members
            if (drw.isLocked() && ((ArrayFormula) drw).hasArrayFlag) {
                any.styleIndex = 1;
            }
        }
        //------------------------------------------

        if (recordType == 2) {
            any.setNumber(fNumber);
        } else if (recordType == 3 || recordType == 11) {
            any.setByteValue(fByte);
        } else if (recordType == 4 || recordType == 10) {
            any.setBoolean(fByte != 0);
        } else if (recordType == 5 || recordType == 9) {
            //double
            any.setNumber(fNumber);
        } else if (recordType == 6 || recordType == 8) {
            //String
            any.setText(sFormula);
        } else if (recordType == 7) {
            TextBuffer sst = (TextBuffer) sharedStringList.get(sstIdx);
            if (sst instanceof RichString) {
                any.setRichText((RichString) sst);
            } else {
                any.setText(sst);
            }
        }
        rowObject.growIfNeeded(col);
        rowObject.setCell(col, any);
        return col;
    }

    /**
     * reads cells from spreadsheet
     * @throws XlsException
     * @throws IOException
     */
    public void readMultiCellRange(Workbook workbook, SheetImpl sheet, int row, CellRow rowObject, int recordType,
            HashMap<CellRange2, DrawObject> sharedFormulaMap) throws XlsException, IOException {

        int rows = reader.readInt();
        int rowe = reader.readInt();
        int cols = reader.readInt();
        int cole = reader.readInt();

        DrawObject drw = parseFormulaSized(sheet, rows, cols, 0);

        //register all cells except the first
        for (int rx = rows; rx <= rowe; rx++) {
            for (int cxx = cols; cxx <= cole; cxx++) {
                if (rx != rows || cxx != cols) {
                    sharedFormulaMap.put(new CellRange2(rx, cxx), drw);
                }
            }
        }

        //create cells and assign formula
        for (int r = rows; r <= rowe; r++) {
            CellRow row2 = sheet.getOrCreateRow(r);
            row2.growIfNeeded(cole);
            for (int cx = cols; cx <= cole; cx++) {
                row2.setCell(cx, createCell(sheet, r, cx, (ArrayFormula) drw));
            }
        }


    }

    //reads multi-cell region by shared formulas
    private void readSharedFormulaRange(Workbook workbook, SheetImpl sheet, int row, CellRow rowObject, int recordType)
            throws XlsException, IOException {

        RecalcEngine calcEngine = workbook.calcEngine();

        int rows = reader.readInt();
        int rowe = reader.readInt();
        int cols = reader.readInt();
        int cole = reader.readInt();

        reader.readByte();

        //make shared formula covering range, assign it to all cells in the range
        DrawObject drw = parseFormulaSized(sheet, rows, cols, 16384);

        if (scopes.length <= cole) {
            ScopeHolder[] shr = new ScopeHolder[cole + 1];
            if (scopes.length > 0) {
                System.arraycopy(scopes, 0, shr, 0, scopes.length);
            }
            scopes = shr;
        }
        drw.draw(calcEngine, rows, cols, rowe, cole);

        ScopeHolder shr2 = new ScopeHolder((ArrayFormula) drw, new CellRange2(rows, cols, rowe, cole));
        for (int cx = cols; cx <= cole; cx++) {
            scopes[cx] = shr2;

        }


        //create cells and assign formula
        for (int r = rows; r <= rowe; r++) {
            CellRow row2 = sheet.getOrCreateRow(r);
            row2.growIfNeeded(cole);
            for (int cx = cols; cx <= cole; cx++) {


                row2.setCell(cx, createCell(sheet, r, cx, (ArrayFormula) drw));

            }


        }
    }

    private CellRecord createCell(SheetImpl sheet, int row, int col, ArrayFormula drw) {
        CellRecord cr = sheet.getCellUsingFactory(row, col, false, true, false);
        cr.setArrayFormula(drw);
        cr.setHAlign(65535);

        return cr;
    }

    //reads a link object
    private void readHyperlink(Relationships relSet, SheetImpl sheet) throws XlsException, IOException {

        int rf1 = reader.readInt();
        int rl1 = reader.readInt();
        int cf1 = reader.readInt();
        int cl1 = reader.readInt();

        int sLen1 = reader.readInt();
        String s1 = null;
        if (sLen1 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen1);
            s1 = sFormula1.toString();
        }
        int sLen2 = reader.readInt();
        String s2 = null;
        if (sLen2 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen2);
            s2 = sFormula1.toString();
        }
        int sLen3 = reader.readInt();
        String s3 = null;
        if (sLen3 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen3);
            s3 = sFormula1.toString();
        }
        int sLen4 = reader.readInt();
        String s4 = null;
        if (sLen4 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen4);
            s4 = sFormula1.toString();
        }

        String hlink = s2;
        int level;

        if (s1 != null) {
            //this is the real target
            String rid = relSet.getIdOf(s1);
            hlink = rid;
            if (rid.startsWith("file:///")) {
                hlink = rid.substring("file:///".length());
                level = 3;
            } else if (rid.startsWith("mailto:") || rid.indexOf("://") >= 0) {
                level = 1;
            } else {
                level = 4;
            }
        } else {
            level = 0;
        }

        //decode percent-escaped characters
        hlink = hlink.replaceAll("%25", "%");
        hlink = hlink.replaceAll("%20", " ");
        hlink = hlink.replaceAll("%2D", "-");

        sheet.addAnnotationDefault(rf1, cf1, rl1, cl1, hlink, level, s3);
    }


    //reads print options
    private void readPrintOptions(SheetImpl sheet) throws XlsException, IOException {
        PrintInfo pts = sheet.getPrintInfo();
        short flags = reader.readShort();

        boolean bPrintGridLines = (flags & 0x0001) != 0;
        boolean bPrintRowColHeaders = (flags & 0x0002) != 0;
        boolean bPrintHorizCentered = (flags & 0x0004) != 0;
        boolean bPrintVertCentered = (flags & 0x0008) != 0;
        boolean printRows = (flags & 0x0010) != 0;

        pts.setHorizCentered(bPrintHorizCentered);
        pts.setPrintHorizCentered(bPrintHorizCentered);
        pts.setVertCentered(bPrintVertCentered);
        pts.setPrintGridLines(bPrintGridLines);
        pts.setPrintRowColHeaders(bPrintRowColHeaders);
    }

    //reader page margins
    private void readPageMargins(SheetImpl sheet) throws XlsException, IOException {
        PrintInfo pts = sheet.getPrintInfo();
        double oLeft = reader.readDouble();
        double oRight = reader.readDouble();
        double oTop = reader.readDouble();
        double oBottom = reader.readDouble();
        double oHeader = reader.readDouble();
        double oFooter = reader.readDouble();
        pts.setBottomMargin(oBottom);
        pts.setFooterMargin(oFooter);
        pts.setHeaderMargin(oHeader);
        {
            pts.setLeftMargin(oLeft);
            pts.setRightMargin(oRight);
            pts.setTopMargin(oTop);
        }
    }
    private void readHeaderFooter(SheetImpl sheet) throws XlsException, IOException {
        PrintInfo pts = sheet.getPrintInfo();
        short dopts = reader.readShort();


        int sLen1 = reader.readInt();
        String s1 = null;
        if (sLen1 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen1);
            s1 = sFormula1.toString();
        }

        int sLen2 = reader.readInt();
        String s2 = null;
        if (sLen2 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen2);
            s2 = sFormula1.toString();
        }

        int sLen11 = reader.readInt();
        String s11 = null;
        if (sLen11 > 0) {
            TextBuffer sFormula11 = reader.readRichString((RichString) null, 0, sLen11);
            s11 = sFormula11.toString();
        }

        int sLen22 = reader.readInt();
        String s22 = null;
        if (sLen22 > 0) {
            TextBuffer sFormula22 = reader.readRichString((RichString) null, 0, sLen22);
            s22 = sFormula22.toString();
        }

        int sLen3 = reader.readInt();
        String s3 = null;
        if (sLen3 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen3);
            s3 = sFormula1.toString();
        }

        int sLen4 = reader.readInt();
        String s4 = null;
        if (sLen4 > 0) {
            TextBuffer sFormula1 = reader.readRichString((RichString) null, 0, sLen4);
            s4 = sFormula1.toString();
        }
        if (s1 != null) {
            pts.setHeader(s1);
        }
        if (s2 != null) {
            pts.setFooter(s2);
        }


    }

    //reader page setup
    private void readSheetProperties(Relationships relSet, SheetImpl sheet) throws XlsException, IOException {
        int iPaperSize = reader.readInt();
        int iScaling = reader.readInt();
        int fUsePage = reader.readInt();
        int iVres = reader.readInt();
        short iCopies = reader.readShort();

        short XCaption = reader.readShort();

        int sLen = reader.readInt();
        TextBuffer caption = reader.readRichString((RichString) null, 0, sLen);

        boolean bCommpressed = (XCaption & 0x0001) != 0;
        boolean bDraft = (XCaption & 0x0002) != 0;
        boolean bPrintBlackAndWhite = (XCaption & 0x0004) != 0;
        boolean bUnusedRefer = (XCaption & 0x0008) != 0;
        boolean bOnlyLoadedSheet = (XCaption & 0x0010) != 0;
        boolean bNoColor = (XCaption & 0x0020) != 0;

        Workbook book = this.workbook2;
        PrintInfo pti = sheet.getPrintInfo();

        if (iPaperSize > 41) {
            iPaperSize = 1;
        }
        pti.setPaperSize(iPaperSize <= 0 ? (short) 1 : (short) iPaperSize);
        pti.setCopyCount(iCopies);

        pti.setDraft(bCommpressed);
        pti.setBlackAndWhite(bPrintBlackAndWhite);
        pti.setFitToWidth(iVres);


        if (caption != null) {
            String s1 = caption.toString();
            Relationship rel = relSet.getById(s1);

            pti.setPrinterSettingsId(s1);

            Relationships cRefs = sheet.getColRefs();
            if (rel != null && !cRefs.containsId(s1)) {
                cRefs.put(s1, rel);

                writeRelationship("xl/worksheets", rel);
            }
        }
    }

    //reader page setup
    private void readSheetLayout(Relationships relSet, SheetImpl sheet) throws XlsException, IOException {
        int paperSize = reader.readInt();
        int copies = reader.readInt();
        int iVres = reader.readInt();
        int iHres = reader.readInt();
        int fFitWidth = reader.readInt();

        int fUsePage = reader.readInt();
        int iPageStart = reader.readInt();
        int iFitHeight = reader.readInt();
        short XCaption = reader.readShort();

        int sLen = reader.readInt();
        TextBuffer caption = reader.readRichString((RichString) null, 0, sLen);

        {
            boolean bCommpressed = (XCaption & 0x0001) != 0;
            boolean bDraft = (XCaption & 0x0002) != 0;
            boolean bPrintBlackAndWhite = (XCaption & 0x0004) != 0;
            boolean bUnusedRefer = (XCaption & 0x0008) != 0;
            boolean bOnlyLoadedSheet = (XCaption & 0x0010) != 0;
            boolean bNoColor = (XCaption & 0x0020) != 0;
            boolean bFewVertMem = (XCaption & 0x0040) != 0;
            boolean bRuhTattaa1 = (XCaption & 0x0080) != 0;
            boolean bSpecialVerticAdjust = (XCaption & 0x0100) != 0;
            int bPutinFileAttached = (XCaption & 0x0600) >> 9;

            Workbook book = this.workbook2;
            PrintInfo pti = sheet.getPrintInfo();

            if (paperSize > 41) {
                paperSize = 1;
            }
            pti.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
            pti.setCopies(copies);

            pti.setUsePage(fUsePage);
            pti.setPageStart(iPageStart);
            pti.setFitHeight(iFitHeight);

            pti.setCompressed(bCommpressed);
            pti.setDraft(bDraft);
            pti.setBlackAndWhite(bUnusedRefer);
            pti.setFitToWidth(fFitWidth);


            if (caption != null && caption.length() > 0) {

                String s1 = caption.toString();
                Relationship rel = relSet.getById(s1);

                pti.setPrinterSettingsId(s1);

                Relationships cRefs = sheet.getColRefs();
                if (rel != null && !cRefs.containsId(s1)) {
                    cRefs.put(s1, rel);

                    writeRelationship("xl/worksheets", rel);
                }
            }
        }
    }

    // translate CF types to rule type codes
    private short toConditionalType(CfType maintype, CfTemplate type, int msoCfOp, int[] txt_DatePeriod) {
        int typeCode = txt_DatePeriod[0];
        DatePeriod datePeriod = DatePeriod.values()[txt_DatePeriod[1]];
        switch (maintype) {

            case CF_TYPE_CELLIS:
                if (type == CfTemplate.CF_TEMPLATE_EXPR) {
                    CfOperator os = CfOperator.fromCode(msoCfOp);
                    switch (os) {
                        case CF_OPER_BN:
                            typeCode = 1;
                            break;
                        case CF_OPER_NB:
                            typeCode = 2;
                            break;
                        case CF_OPER_EQ:
                            typeCode = 3;
                            break;
                        case CF_OPER_NE:
                            typeCode = 4;
                            break;
                        case CF_OPER_GT:
                            typeCode = 5;
                            break;
                        case CF_OPER_LT:
                            typeCode = 6;
                            break;
                        case CF_OPER_GE:
                            typeCode = 7;
                            break;
                        case CF_OPER_LE:
                            typeCode = 8;
                            break;
                        default:
                            break;
                    }
                    txt_DatePeriod[0] = typeCode;
                    return 1;
                }
                break;

            case CF_TYPE_EXPRIS:
                switch (type) {
                    case CF_TEMPLATE_EXPR:
                    case CF_TEMPLATE_FMLA:
                        return 2;
                    case CF_TEMPLATE_CONTAINSTEXT:
                        CfTextOperator td = CfTextOperator.fromCode(msoCfOp);
                        switch (td) {
                            case CF_TEXTOPER_CONTAINS:
                                return 10;
                            case CF_TEXTOPER_NOTCONTAINS:
                                return 15;
                            case CF_TEXTOPER_ENDSWITH:
                                return 12;
                            case CF_TEXTOPER_BEGINSWITH:
                                return 19;
                            default:
                                return 10;
                        }
                    case CF_TEMPLATE_CONTAINSBLANKS:
                        return 8;
                    case CF_TEMPLATE_CONTAINSNOBLANKS:
                        return 13;
                    case CF_TEMPLATE_CONTAINSERRORS:
                        return 9;
                    case CF_TEMPLATE_CONTAINSNOERRORS:
                        return 14;
                    case CF_TEMPLATE_TIMEPERIODTODAY:
                        txt_DatePeriod[1] = DatePeriod.Today.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODTOMORROW:
                        txt_DatePeriod[1] = DatePeriod.Tomorrow.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODYESTERDAY:
                        txt_DatePeriod[1] = DatePeriod.Yesterday.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODLAST7DAYS:
                        txt_DatePeriod[1] = DatePeriod.Last7Days.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODLASTMONTH:
                        txt_DatePeriod[1] = DatePeriod.LastMonth.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODNEXTMONTH:
                        txt_DatePeriod[1] = DatePeriod.NextMonth.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODTHISWEEK:
                        txt_DatePeriod[1] = DatePeriod.ThisWeek.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODNEXTWEEK:
                        txt_DatePeriod[1] = DatePeriod.NextWeek.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODLASTWEEK:
                        txt_DatePeriod[1] = DatePeriod.LastWeek.ordinal();
                        return 16;
                    case CF_TEMPLATE_TIMEPERIODTHISMONTH:
                        txt_DatePeriod[1] = DatePeriod.ThisMonth.ordinal();
                        return 16;
                    case CF_TEMPLATE_DUPLICATEVALUES:
                        return 11;
                    case CF_TEMPLATE_ABOVEAVERAGE:
                        return 7;
                    case CF_TEMPLATE_BELOWAVERAGE:
                        return 7;
                    case CF_TEMPLATE_EQUALABOVEAVERAGE:
                        return 7;
                    case CF_TEMPLATE_EQUALBELOWAVERAGE:
                        return 7;
                    case CF_TEMPLATE_UNIQUEVALUES:
                        return 18;
                    default:
                        return 0;
                }
            case CF_TYPE_MULTISTATE:
                if (type == CfTemplate.CF_TEMPLATE_MULTISTATE) {
                    return 6;
                }
                break;
            case CF_TYPE_GRADIENT:
                if (type == CfTemplate.CF_TEMPLATE_GRADIENT) {
                    return 3;
                }
                break;
            case CF_TYPE_DATABAR:
                if ((type == CfTemplate.CF_TEMPLATE_DATABAR || type == CfTemplate.CF_TEMPLATE_EXPR)) {
                    return 4;
                }
                break;
            case CF_TYPE_FILTER:
                if (type == CfTemplate.CF_TEMPLATE_FILTER) {
                    return 17;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    private void readConditionalFormat(SheetImpl sheet, CellRange2[] sel, CellFormat[] set, int idx) throws XlsException, IOException {
        int rows = set.length;
        int startRow = 0;
        int startCol = 0;
        if (sel != null && sel.length > 0) {
            CellRange2 cr = sel[0];//need any of the ranges, first can be taken
            startRow = cr.getFirstRow();
            startCol = cr.getFirstCol();
        }
        set[idx] = new CellFormat(sheet);

        int ctType = reader.readInt();
        int fctTemplate = reader.readInt();
        int dxf = reader.readInt();
        int priority = reader.readInt();
        int txtType = reader.readInt();

        reader.skipBytes(8);

        short grbit = reader.readShort();

        int cbF1 = reader.readInt();
        int cbF2 = reader.readInt();
        int cbNotUsed = reader.readInt();

        boolean bStopIfTrue = (grbit & 0x0002) != 0;

        String s1 = reader.readString();
        String s2 = null;
        String s3 = null;
        if (cbF1 > 0) {
            int len = reader.readInt();
            s2 = formulaToText(parseFormulaBytes(sheet, reader.readBytes(len), startRow, startCol, 0), startRow, startCol);
            reader.skipBytes(4);
        }
        if (cbF2 > 0) {
            int len = reader.readInt();
            s3 = formulaToText(parseFormulaBytes(sheet, reader.readBytes(len), startRow, startCol, 0), startRow, startCol);
            reader.skipBytes(4);
        }
        if (cbNotUsed > 0) {
            int len = reader.readInt();
            formulaToText(parseFormulaBytes(sheet, reader.readBytes(len), startRow, startCol, 0), startRow, startCol);
            reader.skipBytes(4);
        }

        int[] txtDate = new int[]{0, DatePeriod.Yesterday.ordinal()};
        short type = toConditionalType(CfType.fromCode(ctType), CfTemplate.fromCode(fctTemplate), txtType, txtDate);
        txtType = txtDate[0];
        DatePeriod datePeriod = DatePeriod.values()[txtDate[1]];
        set[idx].setRuleType(type);
        set[idx].priority = priority;
        set[idx].stopIfTrue = bStopIfTrue;

        if (dxf > -1) {
            FormatProperties any = (FormatProperties) cellFormats2.get(dxf);
            set[idx].setFormat(any);
        }
        //time period templates
        if (fctTemplate >= 0x0F && fctTemplate <= 0x18) {
            set[idx].typeCode = 0;
            set[idx].datePeriod = datePeriod;

        }
        if (s1 != null) {
            set[idx].text = s1;
        }
        if (ctType > 0) {
            set[idx].typeCode = (short) txtType;
        }
        if (s2 != null) {
            set[idx].setFormula1(s2, startRow, startCol);
        }
        if (s3 != null) {
            set[idx].setFormula2(s3, startRow, startCol);
        }
    }

}
