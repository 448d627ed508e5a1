package com.selnotia.spreadsheet;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.opc.Relationship;
import com.selnotia.sheet.SheetState;
import com.selnotia.style.RgbColor;
import com.selnotia.style.RichString;
import com.selnotia.util.Marker;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Uuid;
import com.selnotia.util.XlsException;

public class BiffSheetReader extends OoxmlPartBase
{
    private ArrayList cellFormats;
    private HashMap rowMap;

    private static final class ScopeHolder extends CellRange2
    {
        final ArrayFormula source;

        ScopeHolder(ArrayFormula formula, CellRange2 bounds)
        {
            super(bounds);
            source = formula;
        }
    }

    private InputStream sharedStringsStream = null;
    private ScopeHolder[] scopes;
    private RecordReader reader;
    FormulaCodec defaultStyle = null;
    private Workbook workbook2;

    private int readDefinedName(int sheetIndex2)
            throws XlsException, IOException
    {
        Workbook workbook = workbook2;
        SheetImpl sheet = workbook2.getSheetAt(0);

        int v = reader.readInt();
        reader.readByte();
        int sheetIndex = reader.readInt();
        String name = reader.readString();
        if (name.equals("TabSBF"))
            sheetIndex = sheetIndex + 1 - 1;
        DrawObject formel = parseFormulaSized(sheet, 0, 0, 0);
        String formel2 = null;
        if (formel != null)
            formel2 = formulaToString(formel);
        String comment = reader.readNullableString();
        boolean hidden = (v & 1) != 0;
        boolean function = (v & 2) != 0;
        boolean builtin = (v & 4) != 0;
        boolean useCustomMenu = (v & 8) != 0;
        boolean compiled = (v & 0x10) != 0;
        boolean procedure = (v & 0x20) != 0;
        int functionGroup = (v >> 6) & 0x1f;
        boolean xml = (v & 0x8000) != 0;
        boolean multithreadUnsafe = (v & 0x10000) != 0;
        boolean complex = (v & 0x20000) != 0;
        if (useCustomMenu && builtin)
        {
            if (reader.available() > 16)
            {
                int l = reader.readInt();
                reader.readRichText((RichString)null, 0, l);

                l = reader.readInt();
                reader.readRichText((RichString)null, 0, l);

                l = reader.readInt();
                reader.readRichText((RichString)null, 0, l);

                l = reader.readInt();
                reader.readRichText((RichString)null, 0, l);
            }
        }
        String cleanName = "";

        cleanName = name.toString();
        if (cleanName.startsWith("_xlnm."))
            cleanName = cleanName.substring(6);
        try
        {
            if (formel2 == null || formel2.indexOf("#REF") != -1)
            {
                String cleanName2 = "#REF!";
            }
            if (cleanName.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON"))
            {
                int xxx = 0;
                xxx++;
            }
            DefinedName dName = workbook.getOrCreateSheet(sheetIndex2++);
            dName.setFormula(formel);
            dName.setName(cleanName);
            if (comment != null)
                dName.comment = comment;
            dName.setProcedure(procedure);
            dName.setHidden(hidden);
            dName.setFunction(function);
            dName.setBuiltin(builtin);
            dName.setFunctionGroup(functionGroup);
            dName.setExtended(useCustomMenu);
            dName.setComplex(complex);
            dName.compiled = compiled;
            if (sheetIndex > -1)
            {
                dName.sheet = workbook.getSheetAt(sheetIndex);
            }
        }
        catch (Exception dnex)
        {
            dnex.printStackTrace();
        }
        return sheetIndex2;
    }

    private String[] readWorkbook(Hashtable h, boolean useArrayFormulas)
    {
        String[] sheetNames2;
        String[] sheetNames = new String[h.size()];
        int definedNameIndex = 0;
        String[] sheetNames3 = null;
        int i = 0;

        int sheetIndex2 = 0;
        Workbook workbook = workbook2;
        if (useArrayFormulas)
            replacements = null;
        try
        {
            sharedStringsStream = packageStore.openPart("/xl/workbook.bin");
            reader.setInputStream(sharedStringsStream);
            int recordType;
            while (true)
            {
                reader.nextRecord();
                recordType = reader.getRecordType();
                if (recordType == -1)
                    break;
                // one pass reads only the defined names, the other pass everything else
                if (((useArrayFormulas && recordType == 0x27) ||
                    (!useArrayFormulas && recordType != 0x27)))
                {
                    continue;
                }

                switch (recordType)
                {
                    case 0x10:
                    case 0x25:
                    case 0x26:
                    case 0x83:
                    case 0x84:
                    case 0x87:
                    case 0x88:
                    case 0x8F:
                    case 0x161:
                    case 0x162:
                    case 0x229:
                    case 0x29a:
                    case 0x29b:
                    case 0x42e:
                    case 0x42f:
                    case 0x431:
                    case 0x82B:
                    case 0xC00:
                    case 0xC01:
                    case 0x13E7:
                    case 0x13E8:
                    case 0x13E9:
                        {
                            break;
                        }
                    case 0x23:
                        reader.readInt();  //not used
                        reader.finished = true;
                        break;
                    case 0x24:
                        reader.finished = false;
                        break;
                    case 0x27:
                        definedNameIndex = readDefinedName(definedNameIndex);
                        break;
                    case 0x80:
                        {
                            Uuid uuid = reader.readGuid();
                            String v1 = reader.readString();
                            String v2 = reader.readString();
                            String v3 = reader.readString();
                            String v4 = reader.readString();
                            Workbook.AppVersion version = workbook.getAppInfo();
                            version.buildVersion = v4;
                            version.lowestEdited = v3;
                            version.lastEdited = v2;
                            version.appName = v1;
                            version.codeNameGuid = uuid;
                            break;
                        }
                    case 0x90:
                        {
                            sheetNames2 = new String[i];
                            for (int i2 = 0; i2 < i; i2++)
                                sheetNames2[i2] = sheetNames[i2];
                            sheetNames3 = sheetNames2;
                            break;
                        }
                    case 0x99:
                        {
                            int v = reader.readInt();
                            int initiallyActive = reader.readInt();
                            int len = reader.readInt();
                            TextBuffer workbookCodeName = reader.readRichText((RichString)null, 0, len);
                            if (workbookCodeName != null && workbookCodeName.length() > 0)
                                workbook.setCodeNameAndSave(workbookCodeName.toString());
                            boolean showFormulas = (v & 0x1) != 0;
                            boolean horizontalScroll = (v & 0x4) != 0;
                            boolean showTabs = (v & 0x8) != 0;
                            boolean grp = (v & 0x10) != 0;
                            boolean visibilityTabs = (v & 0x20) != 0;
                            boolean fullScreen2 = (v & 0x40) != 0;
                            boolean min = (v & 0x80) != 0;
                            int weightates = (v >> 8) & 0x3;
                            boolean useStyles = (v & 0x400) != 0;
                            boolean showXBox = (v & 0x800) != 0;
                            boolean showOverflow = (v & 0x1000) != 0;
                            int localeLang = (v & 0x6000) >> 12;
                            boolean showSVG = (v & 0x8000) != 0;
                            boolean backupOverflowCells = (v & 0x10000) != 0;
                            boolean usePreciseAPI = (v & 0x40000) != 0;
                            workbook.setShowFormulas(showFormulas);
                            workbook.showHorizontalScroll = showTabs;
                            workbook.fullScreen = useStyles;
                            workbook.showTabs = visibilityTabs;
                            workbook.activeTab = initiallyActive;
                            break;
                        }
                    case 0x9A:
                        {
                            reader.readByte();
                            break;
                        }
                    case 0x9B:
                        {
                            reader.readByte();
                            break;
                        }
                    case 0x9C:
                        {
                            int sheetState = reader.readInt();
                            int sheetId = reader.readInt();
                            String rId = reader.readString();
                            String sheetName2 = reader.readString();
                            Relationship rel = (Relationship) h.get(rId);
                            String sname = rel.getId();
                            String path = "xl/";
                            sname = resolvePartPath(path, sname);
                            sheetNames[i] = sname;
                            String tRel = rel.getType();
                            if (tRel != null)
                            {
                                SheetImpl isheet = workbook.addSheet(sheetIndex2++, (Marker)null);
                                isheet.setRowTitle(sheetName2, false, false);
                                isheet.setHidden((short)sheetState, (SheetState)null);
                                if (tRel.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
                                {
                                    TextRun cSheet = new TextRun(isheet, new LocaleUtil());
                                    isheet.getDrawingContainer().attach(cSheet);
                                    isheet.resetSheet();
                                }
                                else if(tRel.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/dialogsheet"))
                                    isheet.setSheetType((short)4);
                                else if(
                                    tRel.equals("http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet") ||
                                    tRel.equals("http://schemas.microsoft.com/office/2006/relationships/xlIntlMacrosheet"))
                                {
                                    isheet.setSheetType((short)2);
                                }
                                isheet.firstPageNumber = sheetId;
                                i++;
                            }
                            break;
                        }
                    case 0x9D:
                        {
                            int v = reader.readInt();
                            int manualRecalc = reader.readInt();
                            reader.readInt();
                            double v2 = reader.readDouble();
                            reader.readInt();
                            byte v0 = reader.readByte();
                            byte v1 = reader.readByte();
                            boolean calcOnLoad = (v0 & 0x1) != 0;
                            boolean updateExtRefs = (v0 & 0x2) != 0;
                            boolean iterative = (v0 & 0x4) != 0;
                            boolean useFullPrecision = (v0 & 0x8) != 0;
                            boolean fullCalcOnLoad = (v0 & 0x10) != 0;
                            boolean saveWithValsOnUpdate = (v0 & 0x20) != 0;
                            boolean pointBased = (v0 & 0x40) != 0;
                            boolean saveCalculation = (v0 & 0x80) != 0;
                            boolean pivotTablesNeedRecalculation = (v1 & 0x1) != 0;
                            Workbook.CalcSettings calcSettings = workbook.getCalcSettings();
                            calcSettings.calcId = v;
                            calcSettings.pointBased = pointBased;
                            calcSettings.calcOnLoad = calcOnLoad;
                            workbook.setAutoCalc(manualRecalc != 0);
                            calcSettings.saveRecalc = saveWithValsOnUpdate;
                            workbook.needsRecalc = saveWithValsOnUpdate;
                            workbook.setHeadless(!useFullPrecision);
                            workbook.setIterate(iterative);
                            workbook.setIterationDelta(v2);
                            break;
                        }
                    case 0x9E:
                        {
                            int x = reader.readInt();
                            int y = reader.readInt();
                            int width = reader.readInt();
                            int height = reader.readInt();
                            int tabRatio = reader.readInt();
                            int visibility = reader.readInt();
                            int min = reader.readInt();
                            byte flags = reader.readByte();
                            boolean min4 = (flags & 0x4) != 0;
                            boolean min1 = (flags & 0x20) != 0;
                            workbook.getDefaultView().setWindow(x, y, x + width, y + height, min, visibility, tabRatio / 1000.0, false, min4, (short)(min1 ? 1 : 0));
                            break;
                        }
                    case 0x163:
                        {
                            int len = reader.readInt();
                            String s2 = reader.readRichText((RichString)null, 0, len).toString();
                            replacements = readSheetRelations(s2, h);
                            break;
                        }
                    case 0x165:
                        {
                            boolean v = true;
                            String sheetName = workbook.getFirstSheetName();
                            int snl = workbook.getSheetCount();
                            String[] sheetNames5 = new String[snl];
                            for (int i2 = 0; i2 < snl; i2++)
                            {
                                sheetNames5[i2] = workbook.findSheetAt(i2).getName();
                            }
                            defaultStyle.addExternBook(v, false, sheetName, sheetNames5);
                            break;
                        }
                    case 0x166:
                        {
                            defaultStyle.addExternBook(false, false, (char)0+"", null);
                            break;
                        }
                    case 0x169:
                        {
                            String name = reader.readString();
                            defaultStyle.addAddinFunction(name, false, -1);
                            break;
                        }
                    case 0x16a:
                        {
                            int l2 = reader.readInt();
                            for (int i2 = 0; i2 < l2; i2++)
                            {
                                int l1 = reader.readInt();
                                int id2 = reader.readInt();
                                int l4 = reader.readInt();
                                defaultStyle.addName(l2, i2, l1, id2, l4);
                            }
                            break;
                        }
                    case 0x180:
                          readDataTables(workbook, h, false);
                    break;
                    case 0x18d:
                    {
                        byte[] b = reader.readRecordData(0x18d);
                        workbook2.customData.put("UserBookViewb", b);
                        readSettings(b);
                        break;
                    }
                    case 0x216:
                        {
                            short minimumOOXMVersion = reader.readShort();
                            reader.readShort();
                            short v = reader.readShort();
                            boolean write = (v & 0x1) != 0;
                            boolean cryptProvider = (v & 0x2) != 0;
                            boolean algorithm = (v & 0x4) != 0;
                            if (write || cryptProvider)
                            {
                                int flags = 0;
                                flags |= write ? Integer.MIN_VALUE : 0;
                                flags |= cryptProvider ? 0x40000000 : 0;
                                workbook.setPasswordValue(true, null, flags);
                                workbook.passwordKey = (short)minimumOOXMVersion;
                            }
                            break;
                        }
                    case 0x224:
                    {
                        short flags = reader.readShort();
                        reader.readShort();
                        int len = reader.readInt();
                        TextBuffer docInfo = reader.readRichText((RichString)null, 0, len);
                        if (docInfo != null && docInfo.length() > 0)
                        {
                            Workbook.SecurityInfo sInfo = workbook.docInfo;
                            if (sInfo == null)
                                sInfo = workbook.docInfo = workbook.getSecurityInfo();
                            sInfo.title = docInfo.toString();
                            sInfo.flags = flags;
                        }

                        break;
                    }
                    case 0x298:
                        {
                            reader.readByte();
                            break;
                        }
                    case 0x299:
                        {
                            reader.readString();
                            break;
                        }
                    case 0x2A4:
                        {
                            int spinCount = reader.readInt();
                            reader.readShort();
                            int len = reader.readInt();
                            TextBuffer docInfo = reader.readRichText((RichString)null, 0, len);
                            if (docInfo != null && docInfo.length() > 0)
                            {
                                Workbook.SecurityInfo sInfo = workbook.docInfo;
                                if (sInfo == null)
                                    sInfo = workbook.docInfo = workbook.getSecurityInfo();
                                sInfo.title = docInfo.toString();
                            }
                            byte[] hashValue = readLengthPrefixedBytes();
                            workbook.hashValue = hashValue;
                            byte[] salt = readLengthPrefixedBytes();
                            workbook.salt = salt;
                            len = reader.readInt();
                            String hashAlgorithm = reader.readRichText((RichString)null, 0, len).toString();
                            workbook.hashAlgorithm = hashAlgorithm;
                            workbook.spinCount = spinCount;
                            break;
                        }
                    case 0x430:
                    {
                        readWorkbookPartFrom(workbook, readExtensionBlock(reader).partPath, h);
                        break;
                    }
                    case 0x459:
                        readDataTables(workbook, h, true);
                    break;
                    case 0x45D:
                        {
                            reader.readInt();
                            byte flags3 = reader.readByte();
                            boolean v = (flags3 & 0x1) != 0;
                            reader.readInt();
                            reader.readInt();
                            break;
                        }

                    case 0x817:
                        {

                            String cp = reader.readString();
                            workbook.codePage = cp;
                            break;
                        }
                    default:
                        {
                            reader.printRecordId(recordType);
                            break;
                        }
                }
            }

            return sheetNames3;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            sharedStringsStream = null;
        }
        return null;
    }

    private void readPageSetup(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetImpl.SheetFlags format = sheet.createFormatter();
        short printFlags = reader.readShort();
        Byte pageStartNumbers = reader.readByte();
        RgbColor tabColor = readColor();
        int rotation = reader.readInt();
        int freeFormWidth = reader.readInt();
        int len = reader.readInt();
        TextBuffer chartSheetCodeName = reader.readRichText((RichString)null, 0, len);
        boolean expandable = (printFlags & 0x40) == 0;
        if (expandable)
            format.setRowHeightSet(true);
        expandable = (printFlags & 0x80) == 0;
        if (expandable)
            format.setExpandColumn(true);
        boolean fitToPage = (printFlags & 0x100) != 0;
        sheet.getPrintInfo().setPrintFlag(fitToPage);
        if (chartSheetCodeName != null)
        {
            sheet.setCodeNameRaw(chartSheetCodeName.toString());
        }
        if (tabColor.getIndex() != 0)
            sheet.setPrintSettings(tabColor);

    }

    private void readSheetView(SheetImpl sheet)
            throws XlsException, IOException
    {
        short v = reader.readShort();
        int viewType = reader.readInt();
        int topRow = reader.readInt();
        int leftColumn = reader.readInt();
        reader.readInt();
        short zoom = reader.readShort();
        reader.readShort();
        short normalZoom = reader.readShort();
        short pageZoom = reader.readShort();
        reader.readInt();

        boolean grid = (v & 0x1) != 0;
        boolean rowCol = (v & 0x2) != 0;
        boolean formulas = (v & 0x4) != 0;
        boolean groups = (v & 0x8) != 0;
        boolean zooms = (v & 0x10) != 0;
        boolean rightToLeft = (v & 0x20) != 0;
        boolean tabs = (v & 0x40) != 0;
        boolean selected = (v & 0x100) != 0;
        boolean active = (v & 0x200) != 0;

        int initialZoomValue = 100;
        SheetViewSettings sva = sheet.getAnnotationList();
        sva.applySplit(rowCol, formulas, groups, false, zooms, active, rightToLeft, selected, false, tabs, topRow, leftColumn, null);
        if (zoom != initialZoomValue)
            sva.setZoom((short)zoom, null);
        boolean pLayout = viewType == 2;
        boolean cLayout = viewType == 1;
        if (cLayout || initialZoomValue != 0)
            sva.setNormalZoom((short)normalZoom, cLayout);
        if (pLayout || initialZoomValue != 0)
            sva.setPageZoom((short)pageZoom, pLayout);
    }

    private void readMergedCells(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetViewSettings sva = sheet.getAnnotationList();
        int activePane = reader.readInt();
        int r = reader.readInt();
        int c = reader.readInt();
        reader.readInt(); //not used
        PaneSelection ps = sva.getPane(activePane);
        ps.setActiveCell(r, c);
        int num = reader.readInt();
        int r1, r2, c1, c2;
        for (int i = 0; i < num; i++)
        {
            r1 = reader.readInt();
            c1 = reader.readInt();
            r2 = reader.readInt();
            c2 = reader.readInt();
            ps.addSelection(r1, r2, c1, c2);
        }
    }

    private void readDrawingAnchor(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetViewSettings sva = sheet.getAnnotationList();
        double left = reader.readDouble();
        double top = reader.readDouble();
        int p1 = reader.readInt();
        int p2 = reader.readInt();
        int p3 = reader.readInt();
        Byte b = reader.readByte();
        boolean frozen = (b.byteValue() & 0x1) != 0 || (b.byteValue() & 0x2) != 0;
        boolean freezePanes = (b.byteValue() & 0x2) != 0;
        sva.applyPaneSplit(frozen, freezePanes, (int)left, (int)top, p1, p2, p3);
    }

    private void readColumnWidth(SheetImpl sheet)
            throws XlsException, IOException
    {
        SheetImpl.SheetFlags format = sheet.createFormatter();
        int c1 = reader.readInt();
        short charWidth = reader.readShort();
        short height = reader.readShort();
        short flags = reader.readShort();
        byte reserved1 = reader.readByte();
        byte reserved2 = reader.readByte();
        boolean defCol = (flags & 0x1) != 0;
        boolean hidden = (flags & 0x2) != 0;
        boolean checked = (flags & 0x4) != 0;
        boolean autoBestFit = (flags & 0x8) != 0;
        format.setOverrideDefault(!defCol);
        if (c1 != -1)
        {
            format.setDefaultColumnWidth(c1);
            sheet.zoomScale = (int)charWidth;
        }
        else
        {
            sheet.zoomScale = (int)charWidth;
            format.setDefaultColumnWidth((int)((charWidth + 0.7142857142857143) * 256.0));
        }
        format.setDefaultRowHeight(height);
        if (hidden)
        {
            sheet.setHiddenIfVisible(0, 0xFFFFF,  true);
            sheet.gridlinesVisible = true;
        }
    }

    private void readSheetOptions(SheetImpl sheet)
            throws XlsException, IOException
    {
        short passwordHash = reader.readShort();
        int protectedFlag = reader.readInt();
        int objects = reader.readInt();
        int scenarios = reader.readInt();
        int formatCells = reader.readInt();
        int formatColumns = reader.readInt();
        int formatRows = reader.readInt();
        int insertColumns = reader.readInt();
        int insertRows = reader.readInt();
        int insertHyperlinks = reader.readInt();
        int deleteColumns = reader.readInt();
        int deleteRows = reader.readInt();
        int selLockedCells = reader.readInt();
        int sort = reader.readInt();
        int autoFilter = reader.readInt();
        int pivotTables = reader.readInt();
        int selUnlockedCells = reader.readInt();
        SheetImpl.SheetFlags format = sheet.createFormatter();
        format.setFormatCells(formatCells == 1);
        format.setFormatColumns(formatColumns == 1);
        format.setFormatRows(formatRows == 1);
        format.setInsertColumns(insertColumns == 1);
        format.setInsertRows(insertRows == 1);
        format.setInsertHyperlinks(insertHyperlinks == 1);
        format.setDeleteColumns(deleteColumns == 1);
        format.setDeleteRows(deleteRows == 1);
        format.setSort(sort == 1);
        format.setAutoFilter(autoFilter == 1);
        format.setPivotTables(pivotTables == 1);
        format.setObjects(objects == 1);
        format.setScenarios(scenarios == 1);
        boolean selLock = selLockedCells == 1;
        format.setSelectLockedCells(selLock);
        boolean selUnlock = selUnlockedCells == 1;
        format.setSelectUnlockedCells(selUnlock);
        format.setPasswordHash(passwordHash);
        format.setProtectedFlag(protectedFlag == 1);
        if (format.isProtectedFlag())        {
            if (objects != 1)
                format.setObjects(false);
            if (scenarios != 1)
                format.setScenarios(false);
        }
    }

    private int readRow(SheetImpl sheet) throws XlsException, IOException
    {
        int r = reader.readInt();
        int styleIndex = reader.readInt();
        short height = reader.readShort();
        reader.readByte();
        byte rowFlags = reader.readByte();
        reader.readByte();
        int rightBlock = reader.readInt();
        int outlineLevel = 0;
        for (int i = 0; i < rightBlock; i++)
        {
            reader.readInt();
            int level = reader.readInt();
            outlineLevel = outlineLevel > level ? outlineLevel : level;
        }
        boolean customHeight = (rowFlags & 0x8) != 0;
        boolean formatted = (rowFlags & 0x10) != 0;
        boolean extraSpace = (rowFlags & 0x20) != 0;
        boolean phonticGuide = (rowFlags & 0x40) != 0;
        sheet.getOrCreateRow(r).setOutlineLevel(outlineLevel + 1, false);
        if (!formatted)
            sheet.rowInfo.setRowHidden(r, r, false);

        boolean overrideDefaultHeight = height == sheet.getDefaultRowHeight();
        overrideDefaultHeight =  !overrideDefaultHeight;
        CellData data = workbook2.copyStyle((CellData)cellFormats.get(styleIndex));
        sheet.setRowStyleRange(r, r, !overrideDefaultHeight, !extraSpace,
                height, data, rowFlags & 0x7, customHeight, formatted, 0.0d);
        if (scopes.length <= outlineLevel)
            scopes = (ScopeHolder[])resizeArray(scopes, outlineLevel);
        return r;
    }

    private byte[] readLengthPrefixedBytes()
            throws XlsException, IOException
    {
        int len = reader.readInt();
        if (len < 0 || len > reader.available())
            throw new IOException("Invalid record length: " + len);
        byte[] data = new byte[len];
        reader.readFully(data, 0, len);
        return data;
    }

    private static Object[] resizeArray(Object[] array, int newLength)
    {
        Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, 0, newArray, 0, Math.min(array.length, newLength));
        return newArray;
    }

}
