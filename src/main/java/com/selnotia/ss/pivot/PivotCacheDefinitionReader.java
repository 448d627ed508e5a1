/*
 * Reads a pivot cache definition stored as a binary record stream and fills a WorkbookSheet with
 * the cache's options, source, fields, shared items and grouping. readPivotCache opens the named
 * part and walks its records, passing the single shared RecordReader to nested readers for the
 * field, item, group and index blocks. Each nested reader consumes records until its own end
 * record or the end of the stream, so the caller's loop picks up right after that block. When the
 * definition names a records part, BinaryPivotCacheReader loads it once the definition ends, and
 * complete() is called on the result after that.
 */
package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationships;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.BiffSheetReader;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.ss.Workbook;
import com.selnotia.util.RecordException;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PivotCacheDefinitionReader
{
    private final Workbook workbook;
    /**
     * Supplies the first sheet and the default style used to parse formulas held in the records.
     */
    private final BiffSheetReader context;

    /**
     * One cursor shared by every read method. Each private reader starts where the previous record
     * left off and moves the position on, so the methods must run in the order the records arrive.
     */
    private RecordReader reader;

    /**
     * Caches by id. The key is the decimal text of the id, so addCache, removeCache and getCache
     * must all build it the same way through String.valueOf.
     */
    private final Map cachesByIndex = new HashMap<>();

    public PivotCacheDefinitionReader(Workbook workbook, BiffSheetReader context)
    {
        this.workbook = workbook;
        this.context = context;
        // The reader has no stream yet; readPivotCache attaches one before the first record is
        // read.
        reader = new RecordReader(this.workbook, context);
    }

    public Workbook getWorkbook()
    {
        return workbook;
    }

    /**
     * Registers a cache under an id. Adding an id that is already present throws AssertionError,
     * so each id can be registered only once until it is removed.
     */
    public void addCache(int id, WorkbookSheet cache)
    {
        if (cachesByIndex.containsKey(String.valueOf(id)))
            throw new AssertionError();
        cachesByIndex.put(String.valueOf(id), cache);
    }

    /**
     * Removing an id that was never added, or was already removed, throws AssertionError.
     */
    public void removeCache(int id)
    {
        if (!cachesByIndex.containsKey(String.valueOf(id)))
            throw new AssertionError();
        cachesByIndex.remove(String.valueOf(id));
    }

    /**
     * Returns null for an id that is not registered. Package access lets readers such as
     * BinaryPivotCacheReader, which receive this object, resolve caches by id.
     */
    WorkbookSheet getCache(int id)
    {
        return (WorkbookSheet) cachesByIndex.get(String.valueOf(id));
    }

    /**
     * Reads the definition part named nm into out and returns out, or null when the cache source
     * could not be resolved. Record types not handled below are only reported through
     * printRecordId. rels resolves the name of the records part, and opener opens both the
     * definition and that records part.
     */
    public WorkbookSheet readPivotCache(WorkbookSheet out, Relationships rels, PackageStore opener,
                                        String nm)
            throws XlsException, IOException
    {
        // Set by the options record. The records part is loaded only at the end, after every
        // definition record has been applied to out.
        String cachePath = null;
        // Starts true. Only the source record can make it false, and a later source record that
        // succeeds sets it true again.
        boolean success = true;
        InputStream istm = opener.openStream(nm);
        reader.setInputStream(istm);

        for (; ; )
        {
            reader.nextRecord();

            int recType = reader.getRecordType();

            // A record type of -1 marks the end of the stream. This is the only way the loop ends
            // normally.
            if (recType == -1)
            {
                // the cache source could not be resolved
                if (!success)
                    return null;

                if (cachePath != null)
                {
                    // The records part is read with this reader as its context, so its code can
                    // reach the caches and workbook held here.
                    BinaryPivotCacheReader brdr = new BinaryPivotCacheReader(this, context);
                    brdr.loadRecords(out, opener, "/" + cachePath);
                }

                // Runs only after the records part, if there is one, has been loaded into out.
                out.complete();

                break;
            }
            switch (recType)
            {
                case 180:
                case 1067:
                case 186:
                case 34:    // ignore
                case 188:
                    break;
                // begin and end of a future record block
                case 35:
                    // These two records bracket a block. The reader's finished flag is set at its
                    // start and cleared at its end.
                    reader.finished = true;
                    break;
                case 36:
                    reader.finished = false;
                    break;
                case 179:
                    {
                        // The option word packs three one-byte version numbers and two flag bits;
                        // they are split apart below.
                        int cOpt = reader.readInt();
                        reader.readInt();
                        double brecNext = reader.readDouble();
                        byte optCnt = reader.readByte();
                        // Passed on as the record count of the cache.
                        int rgupdver = reader.readInt();

                        int len = reader.readInt();
                        // The name of whoever refreshed the cache. A null result leaves the
                        // refreshed-by value null.
                        TextBuffer nmStr = reader.readStringData(null, 0, len);
                        len = reader.readInt();
                        // The relationship name of the records part, or null when the definition
                        // points to no records part.
                        TextBuffer sSrc = reader.readStringData(null, 0, len);

                        // Byte 0 of the option word is the refreshed version, byte 1 the minimum
                        // refreshable version and byte 2 the created version. For example,
                        // 0x01030203 gives refreshed 3, minimum 2, created 3, with save data on
                        // (bit 24) and refresh on load off (bit 26).
                        byte cRefreshedVersion = (byte) (cOpt & 0xff);
                        byte cMinRefeshedVersion = (byte) ((cOpt & 0xff00) >> 8);
                        byte asInvalid = (byte) ((cOpt & 0xff0000) >> 16);
                        boolean saveData = (cOpt & 0x1000000) != 0;
                        boolean AutoRefresh = (cOpt & 0x4000000) != 0;

                        out.setSaveData(saveData);
                        out.setRefreshOnLoad(AutoRefresh);
                        out.setRefreshedBy(nmStr != null ? nmStr.toString() : null);
                        out.setRefreshedDate(brecNext);
                        out.setCreatedVersion(asInvalid);
                        out.setRefreshedVersion(cRefreshedVersion);
                        out.setMinRefreshableVersion(cMinRefeshedVersion);
                        out.setRecordCount(rgupdver);
                        if (sSrc != null)
                        {
                            String d = sSrc.toString();
                            // The relationship name is looked up in rels and the result is
                            // resolved against xl/pivotCache/ to give the part path loaded at the
                            // end.
                            String sRefTo = OoxmlPartBase.resolvePartPath("xl/pivotCache/", rels.getIdOf(d));
                            cachePath = sRefTo;
                        }

                        break;
                    }
                case 181:
                    // The fields block is read to its end record before this loop continues.
                    readCacheFields(out);
                    break;

                case 185:
                    {
                        int sourceType = reader.readInt();
                        int sourceValue = reader.readInt();

                        // Source type 1 records the value as a connection id and gives the cache a
                        // fixed one-cell source range on the first sheet. Other source types
                        // change nothing.
                        if (sourceType == 1)
                        {
                            out.connectionId = String.valueOf(sourceValue);
                            out.setSourceRange(out.getWorkbook().getSheet(0).getName(), new CellRange(0, 1, 0, 1));
                            success = true;
                        }
                        break;
                    }
                case 187:
                    {
                        // Bit 0 of the first byte says whether the source is given by name; when
                        // it is clear, the source is an explicit cell range.
                        int cellName = reader.readByte();

                        boolean isFormula = (cellName & 0x01) != 0;
                        byte sourceFlag = reader.readByte();
                        byte bFlags = reader.readByte();
                        // Bit 0 of the flag byte marks an extra name, which is read and then
                        // dropped. Bit 1 marks a sheet name, which becomes the source sheet.
                        boolean hasExtraName = (bFlags & 0x01) != 0;
                        boolean hasSheetName = (bFlags & 0x02) != 0;

                        CellRange testCellValue = null;
                        String cellView = null;
                        if (hasSheetName)
                        {
                            int len = reader.readInt();
                            TextBuffer str = reader.readStringData(null, 0, len);
                            cellView = str.toString();
                        }
                        if (hasExtraName)
                        {
                            int len = reader.readInt();
                            reader.readStringData(null, 0, len);
                        }

                        // The four ints are read as first row, last row, first column and last
                        // column, then reordered to match the CellRange constructor, which takes
                        // row and column of the first corner followed by row and column of the
                        // last.
                        if (!isFormula)
                        {
                            int rowFirst = reader.readInt();
                            int rowLast = reader.readInt();
                            int colFirst = reader.readInt();
                            int colLast = reader.readInt();
                            testCellValue = new CellRange(rowFirst, colFirst, rowLast, colLast);
                        }

                        if (isFormula)
                        {
                            int len = reader.readInt();
                            TextBuffer str = reader.readStringData(null, 0, len);

                            // The source name is matched against the workbook's defined names.
                            DefinedName definedName = workbook.getDefinedName(str.toString());
                            // When no defined name matches, the name itself is stored as the
                            // source. The sheet comes from the record, or the first sheet when the
                            // record has none. The source still counts as resolved.
                            if (definedName == null)
                            {
                                if (cellView == null)
                                    cellView = workbook.getSheet(0).getName();
                                out.setSourceRange(cellView, new CellRange(0, 0, 1, 1));
                                out.setSourceName(str.toString());
                                out.flagValue = sourceFlag == 1;
                                success = true;
                                break;
                            }
                            // The defined name's formula is formatted to text so that a sheet and
                            // range can be split out of it.
                            String sRng = definedName.formatFormula(workbook, 0, 0, com.selnotia.util.FormatOptions.create(workbook.getSettings().getConfig(), 1073741825));
                            if (sRng != null)
                            {
                                int iSep = sRng.indexOf("!");
                                int iExcl = sRng.indexOf("(");
                                // Only a plain reference with a sheet and no function call is
                                // split. For example, Data!A1:D20 gives sheet Data and range
                                // A1:D20. A formula containing "(" leaves the range unset but
                                // still records the defined name below.
                                if ((iSep != -1) && (iExcl == -1))
                                {
                                    String sSheet = sRng.substring(0, iSep);
                                    sRng = sRng.substring(iSep + 1);
                                    out.setSourceRange(sSheet, new ReferenceParser().parseRange(sRng));
                                }
                                out.setSourceDefinedName(definedName);
                                break;
                            }
                        }

                        // An explicit range is used only when the record also names a sheet. If it
                        // does not, or if a named source could not be formatted, the code falls
                        // through and marks the source unresolved.
                        if (testCellValue != null && cellView != null)
                        {
                            try
                            {
                                out.setSourceRange(cellView, testCellValue);
                                break;
                            }
                            catch (SheetException e)
                            {
                                // A sheet error while setting the range is turned into a record
                                // error, which stops the read.
                                throw new RecordException();
                            }
                        }
                        success = false;

                        break;
                    }
                case 1066:
                    {
                        // The first 8 bytes, a flag byte and an int are read and thrown away, so
                        // the record is consumed without changing out.
                        reader.skipBytes(8);
                        byte bFlags = reader.readByte();
                        reader.readInt();
                        break;
                    }
                case 243:
                    // The group section reads records up to its own end record before this loop
                    // resumes.
                    readGroupSection(out);
                    break;

                default:
                    reader.printRecordId(recType);

            }
        }
        return out;
    }

    /**
     * Reads a group section of formula rules. Record 245 parses a formula and opens a new
     * FormulaWriter. 253 gathers the index references. 246 writes them through that writer. 247
     * fills the writer's state. 251 finds an item in that state, and 382 sets that item's format.
     * Each of these uses the value left by the one before it, so the records must come in this
     * order.
     */
    private void readGroupSection(WorkbookSheet out)
            throws
            RecordException, XlsException, IOException, SheetException
    {
        reader.readInt();
        // Filled by readIndexItems, which clears it first, so each write in 246 sees only the
        // references of the latest index block.
        ArrayList ifmtOrder = new ArrayList<>();
        WorkbookSheet.FormulaWriter ruleDataCurrent = null;
        PivotFieldState2 pivotFieldState2 = null;
        IndexedItem orderItem = null;
        DrawObject FlatCurrent = null;

        for (; ; )
        {
            reader.nextRecord();

            int
                    recType = reader.getRecordType();

            if (recType == -1)
                return;
            switch (recType)
            {
                case 244:
                    return;
                case 245:
                    {
                        reader.readInt();
                        // The formula is parsed straight from the record buffer. A zero-length
                        // formula gives null, and then record 246 writes nothing.
                        FlatCurrent = readParsedFormula(0, 0);
                        ruleDataCurrent = out.newFormulaWriter();
                        break;
                    }
                case 246:
                    // Writes the parsed formula with the gathered references through the writer
                    // opened by the latest 245 record.
                    if (FlatCurrent != null)
                        ruleDataCurrent.writeList(FlatCurrent, ifmtOrder);
                    break;
                case 247:
                    {
                        int
                                groupBy = reader.readInt();
                        byte
                                bGroupBy = reader.readByte();
                        byte
                                flags = reader.readByte();
                        short
                                restOfData = reader.readShort();

                        // The low six flag bits are stored, in bit order, as the state's hidden,
                        // selected, locked, highlighted, enabled and printed properties.
                        boolean dataOnly = (flags & 0x01) != 0;
                        boolean labelOnly = (flags & 0x02) != 0;
                        boolean grandRow = (flags & 0x04) != 0;
                        boolean grandCol = (flags & 0x08) != 0;
                        boolean cacheIndex = (flags & 0x10) != 0;
                        boolean outline = (flags & 0x20) != 0;

                        // The short packs two values: bits 0 to 3 and bits 4 to 11. For example,
                        // 0x0153 gives 3 and 0x15, which is 21. The first is passed to setFormat
                        // and the second to setWidth.
                        int
                                isyParent = restOfData & 0x0F;
                        int
                                ifmtBase = (restOfData & 0xFF0) >> 4;

                        // Takes the state of the writer from the latest 245 record, so a 247
                        // record must follow one.
                        pivotFieldState2 = ruleDataCurrent.getState();
                        // The index is changed only for a positive value; zero or a negative value
                        // keeps the state's current index.
                        if (groupBy > 0)
                            pivotFieldState2.setIndex(groupBy);
                        pivotFieldState2.setLevel(bGroupBy);
                        pivotFieldState2.setHidden(dataOnly);
                        pivotFieldState2.setSelected(labelOnly);
                        pivotFieldState2.setLocked(grandRow);
                        pivotFieldState2.setHighlighted(grandCol);
                        pivotFieldState2.setEnabled(cacheIndex);
                        pivotFieldState2.setPrinted(outline);
                        pivotFieldState2.setWidth(ifmtBase);
                        pivotFieldState2.setFormat(isyParent);
                        break;
                    }
                case 248:
                case 250:
                case 252:
                case 383:
                    break;
                case 249:
                    {
                        reader.readInt();
                        break;
                    }
                case 251:
                    {
                        int
                                ifldCross = reader.readInt();
                        int
                                iItemCross = reader.readInt();
                        reader.readShort();
                        byte
                                bFlags = reader.readByte();

                        // Bit 0 of the flag byte is passed to findItem along with the field index.
                        boolean
                                fPopulate = (bFlags & 1) != 0;
                        // The item found is kept so that a following 382 record can set its
                        // format.
                        orderItem = pivotFieldState2.findItem(ifldCross, fPopulate);
                        orderItem.setIndex(iItemCross);
                        break;
                    }
                case 253:
                    readIndexItems(out, ifmtOrder);
                    break;
                case 382:
                    orderItem.setFormat(reader.readInt());
                    break;

                default:
                    reader.printRecordId(recType);
            }
        }
    }

    /**
     * Reads a length-prefixed parsed formula and returns the formula, or null when the length is
     * zero. Parsing uses the first sheet and the base cell sRef and sCol; every call here passes 0
     * and 0.
     */
    private DrawObject readParsedFormula(int sRef, int sCol)
            throws RecordException, XlsException, IOException
    {
        DrawObject formula = null;

        SheetImpl sheetContext = context.getWorkbook().getSheetAt(0);
        int cCE = reader.readInt();

        if (cCE != 0)
        {
            // The parser reads directly from the reader's buffer, from the current position
            // onward.
            formula = context.getDefaultStyle().parseFormula(reader.data, reader.position, cCE, reader.available(), sheetContext, sRef, sCol, 0);
            // The parser reports where the formula ended, and the cursor is moved there so the
            // next read starts after the formula bytes.
            reader.position = context.getDefaultStyle().getParsedEnd();
        }
        return formula;
    }

    /**
     * Replaces the contents of ifmtOrder with the references listed in an index block. It stops at
     * end record 254 or the end of the stream, and then checks that the number of references
     * equals the count read first.
     */
    private void readIndexItems(WorkbookSheet out, ArrayList ifmtOrder)
            throws
            RecordException, XlsException, IOException
    {
        int
                itemCount = reader.readInt();
        ifmtOrder.clear();

        records:
        for (; ; )
        {
            reader.nextRecord();

            int
                    recType = reader.getRecordType();

            if (recType == -1)
                break;
            switch (recType)
            {
                case 254:
                    break records;
                case 255:
                    {
                        int ifldCross = reader.readInt();
                        reader.readByte();
                        boolean fSxdh = (reader.readByte() & 0x01) != 0;

                        // A field index of -1 adds no reference, so a block that contains one
                        // fails the count check at the end.
                        if (ifldCross != -1)
                        {
                            SeriesRef ref = new SeriesRef();
                            ref.setIndex(ifldCross);
                            ifmtOrder.add(ref);
                        }
                        break;
                    }
                case 256:
                case 258:
                case 260:
                    break;
                case 257:
                    {
                        reader.readInt();
                        break;
                    }
                case 259:
                    {
                        int flags = reader.readByte();
                        int iDId = reader.readInt();
                        int itDId = reader.readInt();

                        // These references are relative and carry an offset as well as an index.
                        // For example, index 1 with offset 4 adds a relative reference to item 4
                        // from index 1.
                        SeriesRef itemRef = new SeriesRef();
                        itemRef.setIndex(iDId);
                        itemRef.setOffset(itDId);
                        itemRef.setRelative(true);

                        ifmtOrder.add(itemRef);
                        break;
                    }

                default:
                    reader.printRecordId(recType);
                    break;
            }
        }

        // For example, a count of 2 followed by one 255 record for field 3 and one 259 record
        // gives two references and passes the check. Any mismatch throws AssertionError.
        if (ifmtOrder.size() != itemCount)
            throw new AssertionError();
    }

    /**
     * Reads the fields block up to end record 182. A 183 record adds a field and becomes the
     * current field; the 219, 189 and 184 records that follow apply to that field, so none of them
     * may come before the first 183.
     */
    private void readCacheFields(WorkbookSheet out)
            throws
            RecordException, XlsException, IOException
    {
        FieldValue pCurrentField = null;
        reader.readInt();
        // Stays true while fields are database fields. Once a non-database field is read it
        // becomes false and stays false for the rest of the block, which tells readFieldRecords
        // whether a field must be its own base.
        boolean
                cleave = true;

        // Stays -1 until the first non-database field, which fixes the count.
        int dbFieldCount = -1;
        int
                fieldCount = 0;
        // The formula of the latest field, or null. It is used both when adding the field and when
        // a later 184 record fills it.
        DrawObject parsedFormulaData4Field = null;
        // Filled by 253 records inside this block and used by 184 records.
        ArrayList
                ifmtOrder = new ArrayList<>();

        for (; ; )
        {
            reader.nextRecord();

            int
                    recType = reader.getRecordType();

            if (recType == -1)
                return;
            switch (recType)
            {

                case 184:
                    {
                        // Only fixed fields are filled, using the field's formula and the
                        // references from the latest index block.
                        if (pCurrentField.getFixed())
                            try
                            {
                                pCurrentField.fillFromList(parsedFormulaData4Field, ifmtOrder);
                            }
                            catch (SheetException e)
                            {
                                throw new RecordException(e);
                            }
                        break;
                    }
                case 182:
                    return;
                case 183:
                    {
                        byte FieldInfo = reader.readByte();

                        // Bit 2 marks a database field and bit 3 an extra name, which is read and
                        // dropped.
                        boolean isDatabaseField = (FieldInfo & 0x04) != 0;
                        boolean bHasName = (FieldInfo & 0x08) != 0;

                        byte DisplayInfo = reader.readByte();

                        // Bit 0 marks a parsed formula that follows the name, and bit 1 a caption,
                        // which is read and dropped.
                        boolean hasFormula = (DisplayInfo & 0x01) != 0;
                        boolean hasCaption = (DisplayInfo & 0x02) != 0;

                        int numFmt = reader.readInt();
                        reader.readShort();
                        reader.readInt();
                        reader.readInt();
                        int cPropItems = reader.readInt();

                        int len = reader.readInt();
                        TextBuffer nmStr = reader.readStringData(null, 0, len);

                        if (bHasName)
                        {
                            len = reader.readInt();
                            reader.readStringData(null, 0, len);
                        }
                        // The formula sits after the optional name and before the property items
                        // and caption, so it must be read here to keep the cursor in line.
                        parsedFormulaData4Field = hasFormula ? readParsedFormula(0, 0) : null;
                        if (cPropItems > 0)
                        {
                            // Each property item is a single int and is skipped.
                            for (int propI = 0; propI < cPropItems; ++ propI)
                            {
                                reader.readInt();
                            }
                        }
                        if (hasCaption)
                        {
                            len = reader.readInt();
                            reader.readStringData(null, 0, len);
                        }

                        String sname = nmStr.toString();

                        // the count of database fields is fixed at the first field that is not one
                        if (!isDatabaseField)
                        {
                            // For example, with fields A and B as database fields and C not, A and
                            // B raise the count to 1 and then 2. At C the count is fixed at 2 and
                            // is not raised again.
                            cleave = isDatabaseField;
                            if (dbFieldCount < 0)
                            {
                                dbFieldCount = fieldCount;
                                out.setDatabaseFieldCount(dbFieldCount);
                            }
                        }

                        // A negative number format index is rejected with a record error.
                        // Otherwise the field is added, counted as calculated when it has a
                        // formula, and given the workbook fill at that index.
                        if (sname != null && numFmt >= 0)
                        {
                            if (dbFieldCount < 0)
                            {
                                ++ fieldCount;
                                out.setDatabaseFieldCount(fieldCount);
                            }

                            pCurrentField = out.addField(sname, parsedFormulaData4Field != null);
                            pCurrentField.setStyleRef(workbook.getFill(numFmt));
                        }
                        else
                            throw new RecordException();

                        break;
                    }
                case 219:
                    // The field's grouping block is read with the current value of cleave.
                    readFieldRecords(out, pCurrentField, cleave);
                    break;
                case 189:
                    // Reads the shared items of the current field up to their end record.
                    readFieldItems(pCurrentField);
                    break;
                case 253:
                    readIndexItems(out, ifmtOrder);
                    break;
                default:
                    reader.printRecordId(recType);
            }
        }
    }

    /**
     * Reads the shared items of a field. A flag word sets the field's type flags and may carry a
     * value range; then item records are added in order until end record 190, and the item count
     * must equal the count read first.
     */
    private void readFieldItems(FieldValue field5Intems)
            throws RecordException, XlsException, IOException
    {
        field5Intems.setContainsMixedTypes(true);
        field5Intems.setContainsNonDate(true);
        field5Intems.setContainsDate(false);
        field5Intems.setContainsString(true);
        field5Intems.setContainsBlank(false);
        field5Intems.setContainsMixedTypes(false);
        field5Intems.setContainsNumber(false);
        field5Intems.setContainsInteger(false);
        short
                bFlags0;
        int
                itemCount;
        bFlags0 = reader.readShort();
        itemCount = reader.readInt();

        // Bits 0 to 7 of the flag word are, in order, semi-mixed, non-date, date, string, blank,
        // mixed, number and integer. Bit 8 means two doubles follow.
        boolean containsSemiMixed = (bFlags0 & 0x01) != 0;
        boolean containsNonDate = (bFlags0 & 0x02) != 0;
        boolean containsDate = (bFlags0 & 0x04) != 0;
        boolean containsString = (bFlags0 & 0x08) != 0;
        boolean containsBlank = (bFlags0 & 0x10) != 0;
        boolean containsMixed = (bFlags0 & 0x20) != 0;
        boolean containsNumber = (bFlags0 & 0x40) != 0;
        boolean containsInteger = (bFlags0 & 0x80) != 0;

        boolean hasRange = (bFlags0 & 0x100) != 0;
        if ( hasRange )
        {
            double rgfD0 = reader.readDouble();
            double rgfD1 = reader.readDouble();

            // The two doubles become the minimum and maximum for a numeric field, or the start and
            // end for a date field. For a field that is neither, they are read and ignored.
            if ( field5Intems.isNumeric())
            {
                field5Intems.setMinValue(rgfD0);
                field5Intems.setMaxValue(rgfD1);
            }
            else if ( field5Intems.isDate())
            {
                field5Intems.setStartValue(rgfD0);
                field5Intems.setEndValue(rgfD1);
            }
        }
        // The expected item count is stored as the field's shared count.
        field5Intems.sharedCount = itemCount;
        field5Intems.setContainsSemiMixedTypes( containsSemiMixed );
        field5Intems.setContainsNonDate( containsNonDate );
        field5Intems.setContainsNumber(containsNumber);
        field5Intems.setContainsInteger(containsInteger);
        field5Intems.setContainsBlank(containsBlank);
        field5Intems.setContainsString(containsString);
        field5Intems.setContainsDate(containsDate);
        field5Intems.setContainsMixedTypes(containsMixed);

        records:
        for (; ; )
        {
            reader.nextRecord();

            int
                    recType = reader.getRecordType();

            if (recType == -1)
                break;
            switch (recType)
            {
                case 190:
                    {
                        // Item input is closed before leaving, so finishItems runs when the end
                        // record is present but not when the stream ends first.
                        field5Intems.finishItems();
                        break records;
                    }
                case 20:
                    field5Intems.putBlank();
                    break;
                case 21:
                    {
                        double
                                dRealD = reader.readDouble();
                        field5Intems.putDoubleValue(dRealD);
                        break;
                    }
                case 22:
                    {
                        int
                                boolValue = reader.readByte();
                        // Only the byte value 1 counts as true; every other value is false.
                        boolean dArb = (boolValue == 1);
                        field5Intems.putBooleanValue(dArb);
                        break;
                    }
                case 23:
                    {
                        byte
                                errorValue = reader.readByte();
                        field5Intems.addErrorItem(errorValue);
                        break;
                    }
                case 24:
                    {
                        int len = reader.readInt();
                        TextBuffer StrName = reader.readStringData(null, 0, len);
                        String
                                sVal = StrName.toString();
                        field5Intems.putStringItem(sVal);
                        break;
                    }
                case 25:
                    {
                        short year = reader.readShort();
                        short month = reader.readShort();
                        byte days = reader.readByte();
                        byte hours = reader.readByte();
                        byte minutes = reader.readByte();
                        byte seconds = reader.readByte();
                        Calendar cal = Calendar.getInstance();
                        // The six parts are passed to Calendar.set as read, and milliseconds are
                        // cleared so that equal dates compare equal.
                        cal.set(year, month, days, hours, minutes, seconds);
                        cal.set(Calendar.MILLISECOND, 0);
                        field5Intems.putCalendarValue(cal);
                        break;
                    }
                case 27:
                    // If bit 2 of the flag word is set, the item is a text item; otherwise it is a
                    // blank item. Either way the item is marked blank.
                    if ((reader.readShort() & 0x0004) != 0)
                    {
                        int len = reader.readInt();
                        field5Intems.putStringItem(reader.readStringData(null, 0, len).toString()).setBlank(true);
                    }
                    else
                    {
                        field5Intems.putBlank().setBlank(true);
                    }
                    break;
                case 28:
                    field5Intems.putDoubleValue(reader.readDouble());
                    // The short that follows the number is read and dropped.
                    reader.readShort();
                    break;
                case 31:
                    {
                        int len = reader.readInt();
                        TextBuffer sParentValue = reader.readStringData(null, 0, len);
                        // The text item is used as a FormulaValue so that it can be marked
                        // calculated.
                        FormulaValue fvNew = (FormulaValue) field5Intems.putStringItem(sParentValue.toString());

                        short bFlags = reader.readShort();
                        boolean hasDiffValid = (bFlags & 0x0002) != 0;
                        boolean hasExcelFmla = (bFlags & 0x0004) != 0;
                        // Bit 1 marks the item as calculated. Bit 2 means formula text follows,
                        // which is read and dropped so the cursor stays in line.
                        if (hasDiffValid)
                            fvNew.setCalculated(true);

                        if (hasExcelFmla)
                        {
                            int textLen = reader.readInt();
                            reader.readStringData(null, 0, textLen);
                        }
                        break;
                    }
                case 32:
                    {
                        short year = reader.readShort();
                        short month = reader.readShort();
                        byte day = reader.readByte();
                        byte hours = reader.readByte();
                        byte minutes = reader.readByte();
                        byte seconds = reader.readByte();
                        // Bit 2 of the flag word means a text value follows the date, which is
                        // read and dropped before the date item is added.
                        if ((reader.readShort() & 0x0004) != 0)
                        {
                            int len = reader.readInt();
                            reader.readStringData(null, 0, len);
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day, hours, minutes, seconds);
                        field5Intems.putCalendarValue(cal);
                        break;
                    }
                case 191:
                    {
                        short
                                runFlags = reader.readShort();
                        int
                                runCount = reader.readInt();
                        int
                                itemIX;

                        // A run holds runCount items of one type. The type is picked by the first
                        // flag bit set, checked in the order 0x1 numbers, 0x2 texts, 0x4 booleans,
                        // 0x10 errors, 0x20 dates, 0x100 blanks, so 0x0003 reads numbers only. A
                        // word with none of these bits adds nothing.
                        if ((runFlags & 0x0001) != 0)
                            {
                                for ( itemIX = 0; itemIX < runCount; ++ itemIX)
                                    {
                                        double dRealD = reader.readDouble();
                                        field5Intems.putDoubleValue(dRealD);
                                    }
                            }
                        else if ((runFlags & 0x0002) != 0)
                            {
                                for ( itemIX = 0; itemIX < runCount; ++ itemIX)
                                    {
                                        int len = reader.readInt();
                                        field5Intems.putStringItem(reader.readStringData(null, 0, len).toString());
                                    }
                            }
                        else if ((runFlags & 0x0004) != 0)
                            {
                                for ( itemIX = 0; itemIX < runCount; ++ itemIX)
                                    {
                                        boolean dBool = reader.readByte() == 1;
                                        field5Intems.putBooleanValue(dBool);
                                    }
                            }
                        else if ((runFlags & 0x0010) != 0)
                            {
                                for ( itemIX = 0; itemIX < runCount; ++ itemIX)
                                    {
                                        field5Intems.addErrorItem(reader.readByte());
                                    }
                            }
                        else if ((runFlags & 0x0020) != 0)
                            {
                                for ( itemIX = 0; itemIX < runCount; ++ itemIX)
                                    {
                                        short year = reader.readShort();
                                        short month = reader.readShort();
                                        byte days = reader.readByte();
                                        byte hours = reader.readByte();
                                        byte minutes = reader.readByte();
                                        byte seconds = reader.readByte();

                                        Calendar cal = Calendar.getInstance();
                                        cal.set(year, month, days, hours, minutes, seconds);
                                        field5Intems.putCalendarValue(cal);
                                    }
                            }
                        else if ((runFlags & 0x0100) != 0)
                            {
                                for ( itemIX = 0; itemIX < runCount; ++ itemIX)
                                    field5Intems.putBlank();
                            }
                        break;

                    }
                case 192:
                    break;

                default:
                    reader.printRecordId(recType);
            }
        }

        // For example, a count of 5 met by one run of three numbers and two text records passes.
        // Any other total throws AssertionError.
        if ( field5Intems.getItemCount() != itemCount )
            throw new AssertionError();
    }

    /**
     * Reads the grouping block of a field up to end record 220. fbi sets the field's underline
     * flag, which is on when fbi is not negative, and with mi it sets the group range. Item
     * records add group items, and the range and index records define how the base items are
     * grouped.
     */
    private void readFieldRecords(WorkbookSheet out, FieldValue pCurrentField, boolean cleave)
            throws RecordException, XlsException, IOException
    {
        if (pCurrentField == null)
            throw new AssertionError();
        int recType;
        int fbi = reader.readInt();
        int mi = reader.readInt();

        // the base field is either missing or the field itself
        boolean disparitySet = mi < 0 || mi == pCurrentField.getLegacyNewIndex();
        if (disparitySet != cleave)
            throw new AssertionError();
        // The base field is the field itself, or the field at index mi. The field is treated as
        // discrete when its base is neither numeric nor a date.
        FieldValue pCurrentField_ = (cleave)
                ? pCurrentField
                : out.cellAt(mi);

        boolean sxdTypes = !pCurrentField_.isNumeric() && !pCurrentField_.isDate();

        pCurrentField.setDiscrete(sxdTypes);

        boolean dbWindFlag = fbi >= 0;
        pCurrentField.setUnderline(dbWindFlag);
        pCurrentField.setGroupRange(fbi, mi);
        int recOffset = 0;

        for (; ; )
        {
            reader.nextRecord();

            recType = reader.getRecordType();

            if (recType == -1)
                return;
            switch (recType)
            {
                case 20:
                    pCurrentField.putBlank();
                    break;
                case 21:
                    {
                        double dRealD = reader.readDouble();
                        pCurrentField.putDoubleValue(dRealD);
                        break;
                    }
                case 22:
                    {
                        byte btn = reader.readByte();
                        boolean
                                fBtn = btn == 1;
                        pCurrentField.putBooleanValue(fBtn);
                        break;
                    }
                case 23:
                    {
                        byte sbN = reader.readByte();
                        pCurrentField.addErrorItem(sbN);
                        break;
                    }
                case 24:
                    {
                        int len = reader.readInt();
                        TextBuffer StrName = reader.readStringData(null, 0, len);
                        String
                                SxTxt = StrName.toString();

                        pCurrentField.putStringItem(SxTxt);
                        break;
                    }
                case 25:
                    {
                        short DIX = reader.readShort();
                        short MIX = reader.readShort();
                        byte dayVal = reader.readByte();
                        byte HVal = reader.readByte();
                        byte MVal = reader.readByte();
                        byte SVal = reader.readByte();

                        Calendar cal = Calendar.getInstance();
                        cal.set(DIX, MIX, dayVal, HVal, MVal, SVal);
                        pCurrentField.putCalendarValue(cal);
                        break;
                    }
                case 220:
                    return;
                case 221:
                    // Keeps the count that a following 222 record checks against.
                    recOffset = reader.readInt();
                    break;
                case 222:
                    {
                        // Both checks throw when the field's item count differs from the count
                        // kept from record 221, whether or not the field is a text group.
                        if (!pCurrentField.isTextGroup() && (pCurrentField.getItemCount() != recOffset))
                            throw new AssertionError();
                        if (pCurrentField.isTextGroup() && (pCurrentField.getItemCount() != recOffset))
                            throw new AssertionError();
                        break;
                    }
                // A range group is read only for a field that is not a text group; reading one for
                // a text group throws AssertionError.
                case 223:
                    if (pCurrentField.isTextGroup())
                        throw new AssertionError();
                    readRangeGroup(pCurrentField);
                    break;
                case 224:
                    break;
                case 225:
                    // An index array is read only for a text group; reading one for any other
                    // field throws AssertionError.
                    if (!pCurrentField.isTextGroup())
                        throw new AssertionError();
                    readIndexArray(pCurrentField);
                    break;
                default:
                    reader.printRecordId(recType);
            }
        }
    }

    /**
     * Reads up to cArray item indexes from 26 records and gives them to the field as its discrete
     * items, either at end record 226 or at the end of the stream.
     */
    private void readIndexArray(FieldValue field5IndexArray)
            throws RecordException, XlsException, IOException
    {
        int cArray = reader.readInt();
        // A negative count is a record error, as it cannot size the array.
        if (cArray < 0)
            throw new RecordException();
        int
                iItem = 0;
        // Slots not filled stay 0. For example, a count of 3 with entries 4 and 7 gives {4, 7, 0}.
        int
                rgiItem[] = new int[cArray];
        int recType;

        for (; ; )
        {
            reader.nextRecord();

            recType = reader.getRecordType();

            if (recType == -1)
                break;
            switch (recType)
            {
                case 26:
                    {
                        int
                                sxIntVal = reader.readInt();

                        // More entries than the count is a record error, not an array overflow.
                        if (iItem >= rgiItem.length)
                            throw new RecordException();
                        rgiItem[iItem++] = sxIntVal;
                        break;
                    }
                case 226:
                    field5IndexArray.setDiscreteItems(rgiItem);
                    return;
                default:
                    reader.printRecordId(recType);
            }
        }

        field5IndexArray.setDiscreteItems(rgiItem);
    }

    /**
     * Reads a numeric or date range group: a flag word, then minimum, maximum and step. The flags
     * decide whether the start and end are automatic or taken from the record.
     */
    private void readRangeGroup(FieldValue field5Group)
            throws RecordException, XlsException, IOException
    {
        int rgbit = reader.readShort();
        double dValMin = reader.readDouble();
        double
                dValMax = reader.readDouble();
        double dValStep = reader.readDouble();
        // The mask drops bits 4 and 5, which are the automatic start and end flags, and keeps the
        // rest as the group-by value. For example, 0x12 gives group-by 0x02 with an automatic
        // start and a fixed end.
        byte dDMut = (byte) (rgbit & 0xCF);
        boolean maxby = (rgbit & 0x10) != 0;
        boolean fbmin = (rgbit & 0x20) != 0;

        // These defaults are replaced by the record's values within the same call; the final
        // interval is the step read above.
        field5Group.setAutoStart(true);
        field5Group.setAutoEnd(true);

        field5Group.setGroupInterval(1.0);
        field5Group.setAutoStart(maxby);
        field5Group.setAutoEnd(fbmin);
        field5Group.setGroupBy(dDMut);
        // The start and end values are set only when they are not automatic, so an automatic side
        // keeps whatever value the field already had.
        if (!maxby)
            field5Group.setStartValue(dValMin);
        if (!fbmin)
            field5Group.setEndValue(dValMax);
        field5Group.setGroupInterval(dValStep);
    }
}
