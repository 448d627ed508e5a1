package com.selnotia.spreadsheet;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;

import com.selnotia.enums.DataBarAxisPosition;
import com.selnotia.enums.DataBarDirection;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.rules.OleLinkType;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.condition.RuleKind;
import com.selnotia.rules.sort.SortCondition;
import com.selnotia.l.condition.SortType;
import com.selnotia.util.ByteArrayBuffer;
import com.selnotia.util.Uuid;

/**
 * Reads one worksheet part of the package record by record.
 */
public class BiffSheetReader extends OoxmlPartBase {

    private ArrayList cellFormats2;
    private HashMap rowMap;
    private ArrayList sharedStringList;

    private static final class ScopeHolder extends CellRange2 {
        final com.selnotia.formula.ArrayFormula source;

        ScopeHolder(com.selnotia.formula.ArrayFormula formula, CellRange2 bounds) {
            super(bounds);
            this.source = formula;
        }
    }

    private byte[] readLengthPrefixed(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            this.reader.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private Document themeDocument = null;
    private InputStream sharedStringsStream = null;
    private ScopeHolder[] scopes;
    private RecordReader reader;
    private Workbook workbook2;

    private void readWorksheetPart(String sheetPath, SheetImpl targetSheet, boolean fast) {
        try {

            Workbook book2 = this.workbook2;
            this.scopes = new ScopeHolder[0];
            this.applyProtectionFlags(targetSheet);
            targetSheet.getPrintInfo().setHeaderText("");
            targetSheet.getPrintInfo().setFooterText("");
            int index = sheetPath.lastIndexOf("/");
            String rels_dir = sheetPath.substring(0, index) + "/_rels" + sheetPath.substring(index) + ".rels";

            Relationships relRels = readRelationships("/" + rels_dir);
            this.sharedStringsStream = this.packageStore.openPart("/" + sheetPath);
            this.reader.setInputStream(this.sharedStringsStream);
            CellRow rowzx = null;
            int rowPosition = 0;
            int pos = 0;
            int newCRule = 0;
            int columnPosition = -1;
            boolean isEnd = book2.skipRecords;
            boolean isShareLL = false;
            CellRange2[] ranges = null;
            CellFormat[] cellformats = null;
            ColorScale colorScale = null;
            DataBarRule bar2007Other = null;
            DataBarRule bar2007Dist = null;

            int cfType = 0;
            PercentSet newPercentSet = null;
            ArrayList newCriteria = new ArrayList<>();
            int newCriterionIndex = 0;
            int cfvoIndex = 0;
            int newPercentStepIndex = 0;
            int[] breaks = null;
            int counter = 0;
            int nFilePass = 0;

            HashMap sharedFormulaStartMap = new HashMap<>();

            while (true) {
                this.reader.nextRecord();
                int recordType = this.reader.getRecordType();
                if (recordType == -1)
                    break;
                // record 661 is read only in the fast pass, all others only in the full pass
                if ((fast && recordType != 661) || (!fast && recordType == 661))
                    continue;
                switch (recordType) {
                    case 0: //ROW
                        rowPosition = this.readRow(targetSheet);
                        rowzx = targetSheet.getOrCreateRow(rowPosition);
                        break;
                    case 1:
                        if (isEnd)
                            continue;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // a cell in the last column moves on to the next row
                        if (this.readMultiFormula(book2, targetSheet, rowPosition, rowzx, recordType, sharedFormulaStartMap) == columnPosition) {
                            rowPosition++;
                            rowzx = targetSheet.getOrCreateRow(rowPosition);
                        }
                        break;
                    case 35:
                        this.reader.readInt();
                        this.reader.finished = true;
                        break;
                    case 36:
                        this.reader.finished = false;
                        break;
                    case 37:
                    case 38:
                    case 129:
                    case 130:
                    case 133:
                    case 134:
                    case 138:
                    case 139:
                    case 140:
                    case 142:
                    case 145:
                    case 178:
                    case 390:
                    case 391:
                    case 424:
                    case 425:
                    case 480:
                    case 495:
                    case 496:
                    case 497:
                    case 498:
                    case 499:
                    case 506:
                    case 531:
                    case 533:
                    case 537:
                    case 638:
                    case 640:
                    case 643:
                    case 645:
                    case 648:
                    case 650:
                    case 662:
                    case 1042:
                    case 1056:
                    case 1057:
                    case 1058:
                    case 1059:
                    case 1079:
                    case 1080:
                    case 1082:
                    case 1135:
                    case 1136:
                    case 3072:
                    case 3073:
                    case 9999:
                        break;
                    case 49:
                        this.reader.readInt();
                        break;
                    case 50:
                        this.reader.readInt();
                        break;
                    case 60:
                        this.readColumnInfo(targetSheet);
                        break;
                    case 137:
                        this.readSheetView(targetSheet);
                        break;
                    case 141: {
                        short readValue = this.reader.readShort();
                        int hasActiveComment = (readValue & 1) != 0 ? 1 : 0;
                        int nDspScale = (readValue & 2) != 0 ? 1 : 0;
                        int nRwBottom = this.reader.readInt();
                        int nColLeft = this.reader.readInt();
                        targetSheet.getAnnotationList().setLevel(nRwBottom);
                        break;
                    }
                    case 146:
                        targetSheet.shrink();
                        break;
                    case 147:
                        this.readPageSetup(targetSheet);
                        break;
                    case 148: {
                        this.reader.readInt();
                        int lastRow = this.reader.readInt();
                        this.reader.readInt();
                        columnPosition = this.reader.readInt();
                        targetSheet.rowTable.ensureCapacity(lastRow + 1, false);
                        break;
                    }
                    case 151:
                        this.readDrawingAnchor(targetSheet);
                        break;
                    case 152:
                        this.readMergedCells(targetSheet);
                        break;
                    case 161:
                        this.readConditionalFormatting(this.reader, targetSheet, true);
                        break;
                    case 176: {
                        int firstRow = this.reader.readInt();
                        int lastRow = this.reader.readInt();
                        targetSheet.mergeCells(firstRow, this.reader.readInt(), lastRow, this.reader.readInt(), false);
                        break;
                    }
                    case 177:
                        this.reader.readInt();
                        break;
                    case 392:
                    case 394: {
                        int nHPageBrk = this.reader.readInt();
                        int nVPageBrk = this.reader.readInt();
                        breaks = new int[Math.max(nHPageBrk, nVPageBrk)];
                        break;
                    }
                    case 393:
                        targetSheet.getPrintInfo().getRowBreaks().setBreaks(breaks);
                        counter = 0;
                        break;
                    case 395:
                        targetSheet.getPrintInfo().getColBreaks().setBreaks(breaks);
                        counter = 0;
                        break;
                    case 396: {
                        int rowBreak = this.reader.readInt();
                        int colSt = this.reader.readInt();
                        int colEn = this.reader.readInt();
                        int readInt3 = this.reader.readInt();
                        int readInt4 = this.reader.readInt();
                        breaks[counter++] = rowBreak;
                        break;
                    }
                    case 422: {
                        byte[] byteFormula = this.reader.readBytes(425);
                        readUserSheetView(targetSheet, byteFormula, relRels);
                        String key = "UserShViewsb" + targetSheet.sheetIndex;
                        this.workbook2.customData.put(key, byteFormula);
                        break;
                    }
                    case 423: {
                        ByteArrayBuffer bf = new ByteArrayBuffer();
                        bf.append(this.reader.readInt());
                        bf.append(this.reader.readShort() & 0xffff);
                        bf.append(this.reader.readShort() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        bf.append(this.reader.readByte() & 0xffff);
                        this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        int flags4 = this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        this.reader.readInt();
                        int showPageBreaks = (flags4 & 1) != 0 ? 1 : 0;
                        int showFormulas = (flags4 & 2) != 0 ? 1 : 0;
                        int showGridlines = (flags4 & 4) != 0 ? 1 : 0;
                        int showHeadings = (flags4 & 8) != 0 ? 1 : 0;
                        int showOutline = (flags4 & 0x10) != 0 ? 1 : 0;
                        int showZeros = (flags4 & 0x20) != 0 ? 1 : 0;
                        int centerHorizontally = (flags4 & 0x40) != 0 ? 1 : 0;
                        int centerVertically = (flags4 & 0x80) != 0 ? 1 : 0;
                        int printHeadings = (flags4 & 0x100) != 0 ? 1 : 0;
                        int printGridlines = (flags4 & 0x200) != 0 ? 1 : 0;
                        int fitToPage = (flags4 & 0x400) != 0 ? 1 : 0;
                        int hasPrintArea = (flags4 & 0x800) != 0 ? 1 : 0;
                        int onePrintArea = (flags4 & 0x1000) != 0 ? 1 : 0;
                        int filterMode = (flags4 & 0x2000) != 0 ? 1 : 0;
                        int autoFilter = (flags4 & 0x4000) != 0 ? 1 : 0;
                        int splitVertical = (flags4 & 0x8000) != 0 ? 1 : 0;
                        int splitHorizontal = (flags4 & 0x20000) != 0 ? 1 : 0;
                        int hiddenRows = (flags4 & 0x40000) != 0 ? 1 : 0;
                        int hiddenMode = (flags4 & 0x180000) >> 19;
                        int filterUnique = (flags4 & 0x200000) != 0 ? 1 : 0;
                        int layoutMode = (flags4 & 0xc00000) >> 22;
                        int showRuler = (flags4 & 0x2000000) != 0 ? 1 : 0;
                        int showWhitespace = (flags4 & 0x4000000) != 0 ? 1 : 0;
                        int showLayout = (flags4 & 0x8000000) != 0 ? 1 : 0;
                        int showAll = (flags4 & 0x20000000) != 0 ? 1 : 0;
                        break;
                    }
                    case 426:
                        this.readArrayFormula(book2, targetSheet, rowPosition, rowzx, recordType);
                        break;
                    case 427:
                        this.readMultiCellRange(book2, targetSheet, rowPosition, rowzx, recordType, sharedFormulaStartMap);
                        break;
                    case 461: {
                        int nDV = this.reader.readInt();
                        isShareLL = this.reader.readInt() == 1;
                        int count = this.reader.readInt();
                        cellformats = new CellFormat[nDV];
                        if (count >= 0) {
                            ArrayList<CellRange2> rangeList = new ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                int nRow = this.reader.readInt();
                                int nRowEnd = this.reader.readInt();
                                int nCol = this.reader.readInt();
                                int nColEnd = this.reader.readInt();
                                rangeList.add(new CellRange2(nRow, nCol, nRowEnd, nColEnd));
                            }
                            ranges = rangeList.toArray(new CellRange2[0]);
                        }
                        break;
                    }
                    case 462:
                        Arrays.sort(cellformats, new Comparator() {
                            public int compareCellFormats(CellFormat source, CellFormat target) {
                                if (source.order > target.order)
                                    return 1;
                                else if (source.order < target.order)
                                    return -1;
                                else
                                    return 0;
                            }

                            @Override
                            public int compare(Object obj1, Object obj2) {
                                CellFormat source = (CellFormat) obj1;
                                CellFormat target = (CellFormat) obj2;
                                return compareCellFormats(source, target);
                            }
                        });
                        targetSheet.applyFormatRanges(cellformats, ranges, isShareLL);
                        newCRule = 0;
                        break;
                    case 463:
                        readConditionalFormat(targetSheet, ranges, cellformats, newCRule);
                        break;
                    case 464:
                        newCRule++;
                        break;
                    case 465: {
                        newPercentSet = cellformats[newCRule].percentSet();
                        int nDV = this.reader.readInt();
                        short fGreaterThanOrEqual = this.reader.readShort();
                        boolean GTOE = (fGreaterThanOrEqual & 2) != 0;
                        boolean bForPercentRule = (fGreaterThanOrEqual & 4) != 0;
                        newPercentSet.setIconSetType(nDV);
                        newPercentSet.setReverse(bForPercentRule);
                        newPercentSet.setIconOnly(GTOE);
                        newPercentStepIndex = 0;
                        break;
                    }
                    case 466:
                        newPercentSet = null;
                        break;
                    case 467: {
                        bar2007Dist = cellformats[newCRule].dataBar;

                        byte alowPercent = this.reader.readByte();
                        byte blowPercent = this.reader.readByte();
                        byte fShowCaf = this.reader.readByte();

                        bar2007Dist.setMinLength(alowPercent);
                        bar2007Dist.setMaxLength(blowPercent);
                        bar2007Dist.setShowValue(fShowCaf == 1);

                        cfvoIndex = 0;
                        break;
                    }
                    case 468:
                        bar2007Other = bar2007Dist;
                        bar2007Dist = null;
                        break;
                    case 469:
                        colorScale = cellformats[newCRule].colorScale();
                        newCriteria = colorScale.criteria();
                        newCriteria.clear();
                        newCriterionIndex = 0;
                        break;
                    case 470:
                        colorScale = null;
                        break;
                    case 471: {
                        ColorScaleCriterion ccr = new ColorScaleCriterion();
                        readColorScaleCriterion(ccr, targetSheet);
                        if (colorScale != null) {
                            ColorScaleCriterion cXX = new ColorScaleCriterion(ccr.getType(), ccr.getValue(),
                                    new com.selnotia.style.RgbColor(0));
                            newCriteria.add(cXX);
                        }
                        if (bar2007Dist != null) {
                            if (cfvoIndex++ == 0) {
                                bar2007Dist.setMinCriterion(ccr);
                            } else {
                                bar2007Dist.setMaxCriterion(ccr);
                            }
                        }
                        if (newPercentSet != null) {
                            PercentStep step = new PercentStep(newPercentSet.getIconSetType(), newPercentStepIndex, ccr.getType(), ccr.getValue());
                            newPercentSet.getSteps()[newPercentStepIndex] = step;
                            newPercentStepIndex++;
                        }
                        break;
                    }
                    case 476:
                        this.readPageMargins(targetSheet);
                        break;
                    case 477:
                        this.readPrintOptions(targetSheet);
                        break;
                    case 478:
                        this.readSheetLayout(relRels, targetSheet);
                        break;
                    case 479:
                        this.readHeaderFooter(targetSheet);
                        break;
                    case 485:
                        this.readColumnWidth(targetSheet);
                        break;
                    case 494:
                        this.readHyperlink(relRels, targetSheet);
                        break;
                    case 505:
                        this.reader.readInt();
                        break;
                    case 507:
                        this.readCellFormat();
                        break;
                    case 530: {
                        short flag = this.reader.readShort();
                        int rowEnd = this.reader.readInt();
                        int columnEnd = this.reader.readInt();
                        int rowBottom = this.reader.readInt();
                        int rowEnd0 = this.reader.readInt();
                        int fBackground = (flag & 1) != 0 ? 1 : 0;
                        boolean is = (flag & 2) != 0;
                        int isxls = (flag & 4) != 0 ? 1 : 0;
                        CellRange2 range = new CellRange2(rowEnd, rowBottom, columnEnd, rowEnd0);
                        targetSheet.printOptions = new CfContext(targetSheet);
                        targetSheet.printOptions.changed = is;
                        targetSheet.printOptions.range = range;
                        break;
                    }
                    case 532: {
                        short short2 = this.reader.readShort();
                        int rowEnd = this.reader.readInt();
                        int columnEnd = this.reader.readInt();
                        int rowBottom = this.reader.readInt();
                        int rowEnd0 = this.reader.readInt();
                        int fBackground = (short2 & 1) != 0 ? 1 : 0;
                        int type2 = ((short2 & 0x1e) >> 1);
                        int fmtIndex = 0;
                        if (type2 == 0) {   //value
                            this.reader.skipBytes(8);
                        } else {
                            if (type2 == 1 || type2 == 2) {
                                fmtIndex = this.reader.readInt();
                                this.reader.skipBytes(4);
                            } else if (type2 == 3) {
                                this.reader.readInt();
                                this.reader.readInt();
                            }
                        }

                        this.reader.readNullableString();
                        SortType sT = SortType.OnTop;
                        RuleKind rT = type2 == 0 ? RuleKind.value : (type2 == 1 ? RuleKind.cellColor : (type2 == 2 ? RuleKind.fontColor : RuleKind.icon));
                        CellRange2 itemRange = new CellRange2(rowEnd, rowBottom, columnEnd, rowEnd0);
                        int Rank = itemRange.getRowSpan() - 1;
                        if (fBackground != 0 && rT != RuleKind.value)
                            sT = SortType.OnBottom;
                        else if (fBackground != 0) {
                            sT = SortType.Descending;
                        }
                        SortCondition aRule = targetSheet.printOptions.ruleSet.addRule(Rank, itemRange, rT, sT);
                        if (rT != RuleKind.value) {
                            aRule.setFormat((FormatProperties) this.cellFormats2.get(fmtIndex));
                        }
                        break;
                    }
                    case 535:
                        this.readSheetProtection(targetSheet);
                        nFilePass = targetSheet.getProtectionBits();
                        break;
                    case 536: {
                        short rangeFlags = this.reader.readShort();
                        int count = this.reader.readInt();
                        if (count < 0) {
                            throw new IOException("Invalid range count: " + count);
                        }
                        ArrayList<CellRange2> protectedRangeList = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            int nRow = this.reader.readInt();
                            int nRowEnd = this.reader.readInt();
                            int nCol = this.reader.readInt();
                            int nColEnd = this.reader.readInt();
                            protectedRangeList.add(new CellRange2(nRow, nCol, nRowEnd, nColEnd));
                        }
                        CellRange2[] protectedRanges = protectedRangeList.toArray(new CellRange2[0]);
                        OoxmlPartBase.ProtectedRange protectedRange = new OoxmlPartBase.ProtectedRange();
                        protectedRange.flags = rangeFlags;
                        protectedRange.ranges = protectedRanges;
                        protectedRange.name = this.reader.readString();
                        if (this.reader.readInt() > 0) {
                            this.reader.readByte();
                            this.reader.readByte();
                            this.reader.readShort();
                            int len1 = this.reader.readInt();
                            int len2 = this.reader.readInt();
                            int len3 = this.reader.readInt();
                            int len4 = this.reader.readInt();
                            if (len1 > 0) {
                                this.reader.readBlock((com.selnotia.style.ParseContext) null, 0, len1 * 4);
                            }
                            if (len2 > 0) {
                                this.reader.readBlock((com.selnotia.style.ParseContext) null, 0, len2 * 4);
                            }
                            if (len3 > 0) {
                                this.reader.readBlock((com.selnotia.style.ParseContext) null, 0, len3 * 4);
                            }
                            if (len4 > 0) {
                                this.reader.readBlock((com.selnotia.style.ParseContext) null, 0, len4 * 4);
                            }
                        }
                        targetSheet.getProtectedRanges().add(protectedRange);
                        break;
                    }
                    case 550:
                        this.readDrawing(targetSheet, relRels);
                        break;
                    case 551:
                        this.readCommentsPart(targetSheet, relRels);
                        break;
                    case 552:
                        this.readLegacyDrawing(targetSheet, relRels);
                        break;
                    case 564: {
                        com.selnotia.style.RgbColor clr = this.readColor();
                        if (colorScale != null) {
                            ColorScaleCriterion cc = (ColorScaleCriterion) newCriteria.get(newCriterionIndex++);
                            cc.setColors(clr);
                        }
                        if (bar2007Dist != null) {
                            bar2007Dist.setColor(new Color(clr.getRgb()));
                        }
                        break;
                    }
                    case 573:
                        this.readNameRef(targetSheet);
                        break;
                    case 625:
                        this.readExternalPart(targetSheet, this.reader.readString(), this.reader.readNullableString(), relRels);
                        break;
                    case 639: {
                        int nParamsRecType = this.reader.readInt();
                        this.reader.readInt();
                        int columnEnd0 = this.reader.readInt();
                        short rowEnd0 = this.reader.readShort();

                        int fBackground = (rowEnd0 & 1) != 0 ? 1 : 0;
                        int fMemories = (rowEnd0 & 2) != 0 ? 1 : 0;

                        String name = this.reader.readString();
                        com.selnotia.rules.ConnectionInfo cs = new com.selnotia.rules.ConnectionInfo(targetSheet);
                        cs.name = name;
                        cs.enabled = nParamsRecType == 4;
                        cs.index = columnEnd0;
                        if (fBackground != 0) {
                            DrawObject sf = this.readSheetFormula(targetSheet);
                            cs.embedType = OleLinkType.Link;
                            cs.server = formulaToString(sf);
                        } else {
                            String relid = this.reader.readString();
                            cs.database = relid;
                            cs.embedType = OleLinkType.Embed;
                            Relationship fpRel = relRels.getById(relid);
                            partWriter.writeEmbedding(targetSheet, fpRel, cs);
                            targetSheet.getSheetRefs().put(relid, fpRel);
                        }
                        targetSheet.getFilterRules().add(cs);
                        break;
                    }
                    case 644:
                        this.readLinkedPart(targetSheet, relRels);
                        break;
                    case 649:
                        this.reader.readInt();
                        this.reader.readRanges();
                        break;
                    case 651: {
                        this.reader.readShort();
                        this.readColor();
                        int textLen = this.reader.readInt();
                        ByteArrayBuffer text = this.reader.readBlock((com.selnotia.style.ParseContext) null, 0, textLen);
                        if (text != null) {
                            targetSheet.setSheetText(text.toString());
                        }
                        break;
                    }
                    case 652:
                        this.readSheetProperties(relRels, targetSheet);
                        break;
                    case 660:
                        this.reader.readInt();
                        break;
                    case 661:
                        this.readSheetExtension(targetSheet, relRels);
                        break;
                    case 663: {
                        int bMore = this.reader.readByte() & 255;
                        int fMemories = bMore & 1;
                        break;
                    }
                    case 669:
                        this.reader.readShort();
                        this.reader.readInt();
                        this.reader.readInt();
                        break;
                    case 678: {
                        for (int i = 0; i < 17; i++) {
                            this.reader.readInt();
                        }
                        int firstLen = this.reader.readInt();
                        byte[] firstBytes = readLengthPrefixed(firstLen);
                        int secondLen = this.reader.readInt();
                        byte[] secondBytes = readLengthPrefixed(secondLen);
                        this.reader.readNullableString();
                        break;
                    }
                    case 1024:
                        targetSheet.setRowFlags(rowPosition, rowPosition, this.reader.readShort());
                        break;
                    case 1041:
                        this.readExtensionsFromReader();
                        this.reader.readShort();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.readColor();
                        this.reader.readDouble();
                        this.reader.readDouble();
                        this.reader.readDouble();
                        this.reader.readInt();
                        break;
                    case 1043:
                        this.readExtensionsFromReader();
                        break;
                    case 1045:
                        targetSheet.defaultRowHeight = this.reader.readShort();
                        break;
                    case 1046: {
                        CellRange2[] oRefs = readSubRecord(this.reader).ranges;
                        int nDV = this.reader.readInt();
                        isShareLL = this.reader.readInt() == 1;
                        ranges = oRefs;
                        cellformats = new CellFormat[nDV];
                        break;
                    }
                    case 1047:
                        if (cfType == 0) {
                            Arrays.sort(cellformats, new Comparator() {
                                public int compareCellFormats(CellFormat source, CellFormat target) {
                                    if (source.order > target.order)
                                        return 1;
                                    else if (source.order < target.order)
                                        return -1;
                                    else
                                        return 0;
                                }

                                @Override
                                public int compare(Object obj1, Object obj2) {
                                    CellFormat source = (CellFormat) obj1;
                                    CellFormat target = (CellFormat) obj2;
                                    return compareCellFormats(source, target);
                                }
                            });
                            targetSheet.applyFormatRanges(cellformats, ranges, isShareLL);
                        }
                        newCRule = 0;
                        break;
                    case 1048:
                        readFormatRecord(targetSheet, ranges, cellformats, newCRule);
                        break;
                    case 1049:
                        newCRule++;
                        break;
                    case 1050: {
                        CfRule rule1 = new CfRule();
                        readCfCellIsRuleExt(rule1, targetSheet);

                        if (colorScale != null) {
                            ColorScaleCriterion cXX = new ColorScaleCriterion(rule1.getType(), rule1.getValue(),
                                    new com.selnotia.style.RgbColor(0));
                            newCriteria.set(newCriterionIndex, cXX);
                        }
                        if (bar2007Dist != null) {
                            if (cfvoIndex++ == 0) {
                                bar2007Dist.setMinCriterion(rule1);
                            } else {
                                bar2007Dist.setMaxCriterion(rule1);
                            }
                        }
                        if (newPercentSet != null) {
                            PercentStep sep = new PercentStep(newPercentSet.getIconSetType(), newPercentStepIndex, rule1.getType(), rule1.getValue());
                            sep.greaterOrEqual = rule1.greaterOrEqual;
                            newPercentSet.getSteps()[newPercentStepIndex] = sep;
                            newPercentStepIndex++;
                        }
                        break;
                    }
                    case 1051: {
                        this.reader.readInt();
                        byte minLength = this.reader.readByte();
                        byte maxLength = this.reader.readByte();
                        byte showValue = this.reader.readByte();
                        byte axisPosition = this.reader.readByte();
                        byte direction = this.reader.readByte();
                        byte flags2 = this.reader.readByte();
                        this.reader.readByte();
                        boolean border = (flags2 & 1) != 0;
                        boolean gradient = (flags2 & 2) != 0;
                        boolean negativeFillSame = (flags2 & 4) != 0;
                        boolean negativeBorderSame = (flags2 & 8) != 0;
                        bar2007Dist = cellformats[newCRule].dataBar;
                        if (bar2007Dist != null) {
                            bar2007Dist.gradient = gradient;
                            bar2007Dist.setMinLength(minLength);
                            bar2007Dist.setMaxLength(maxLength);
                            bar2007Dist.setShowValue(showValue != 0);
                            bar2007Dist.direction = DataBarDirection.values()[direction];
                            bar2007Dist.border = border;
                            bar2007Dist.axisPosition = DataBarAxisPosition.values()[axisPosition];
                            bar2007Dist.negativeFillSameAsPositive = negativeFillSame;
                            bar2007Dist.negativeBorderSameAsPositive = negativeBorderSame;
                            bar2007Dist.extended = cellformats[newCRule].extensionIndex != -1;
                            cfvoIndex = 0;
                            newCriterionIndex = 0;
                        }
                        break;
                    }
                    case 1052: {
                        readSubRecord(this.reader);
                        int nDV = this.reader.readInt();
                        short flags = this.reader.readShort();
                        boolean fNeedRecalc = (flags & 1) != 0;
                        boolean fConvert = (flags & 2) != 0;
                        boolean bForPercentRule01 = (flags & 4) != 0;

                        newPercentSet = cellformats[newCRule].percentSet();
                        newPercentSet.setIconSetType(nDV);
                        newPercentSet.setReverse(bForPercentRule01);
                        newPercentSet.setIconOnly(fConvert);
                        newPercentSet.setDirty(fNeedRecalc);

                        newPercentStepIndex = 0;
                        cfvoIndex = 0;
                        break;
                    }
                    case 1054:
                        this.readExtensionRecord(targetSheet);
                        break;
                    case 1055: {
                        this.reader.readInt();
                        com.selnotia.style.RgbColor clr = this.readColor();
                        if (colorScale != null) {
                            ColorScaleCriterion cc = (ColorScaleCriterion) newCriteria.get(newCriterionIndex++);
                            cc.setColors(clr);
                        }
                        if (bar2007Dist != null) {
                            bar2007Dist.setIndexedColor(0, -1, newCriterionIndex++, clr);
                        }
                        break;
                    }
                    case 1081: {
                        String sPrivateSheet = readSubRecord(this.reader).name;
                        this.loadWorksheet(targetSheet, sPrivateSheet, relRels);
                        break;
                    }
                    case 1112: {
                        readSubRecord(this.reader);
                        int nRow = this.reader.readInt();
                        int nCol = this.reader.readInt();
                        if (nCol == -1) {
                            nCol = 0;
                        }
                        PercentStep step = (PercentStep) newPercentSet.getSteps()[cfvoIndex];
                        step.setRow(nRow);
                        step.setCol(nCol);
                        cfvoIndex++;
                        break;
                    }
                    case 1146: {
                        this.reader.readInt();
                        Uuid uuid = this.reader.readGuid();
                        if (bar2007Other != null) {
                            bar2007Other.setExtensionEnabled(true);
                            bar2007Other.uuid = uuid;
                        }
                        break;
                    }
                    case 1155:
                        newPercentSet = null;
                        break;
                    case 1156:
                        bar2007Dist = null;
                        cfType = 1;
                        break;
                    default:
                        this.reader.printRecordId(recordType);
                        break;
                }
            }
            if (!fast) {
                sharedFormulaStartMap.clear();
                targetSheet.rowInfo.clear();
                targetSheet.colInfo.clear();
                this.resolveDrawingParts(targetSheet, relRels);
                this.readSheetOptions(targetSheet, relRels);
                this.resolveTableParts(targetSheet, relRels);
                targetSheet.setProtectionBits((long) nFilePass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (this.sharedStringsStream != null) {
                try {
                    this.reader.closeSource();
                    this.sharedStringsStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
