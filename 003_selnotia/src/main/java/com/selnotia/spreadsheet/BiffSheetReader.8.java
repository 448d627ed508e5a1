package com.selnotia.spreadsheet;

import com.selnotia.l.querytable.SingleXmlCellReader;
import com.selnotia.l.slicer.SlicerCacheReader;
import com.selnotia.l.slicer.SlicerReader;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.pivot.PivotCache;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.PivotTableReader;
import com.selnotia.ss.pivot.WorkbookRecordReader;
import com.selnotia.util.XlsException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Biff sheet reader
 */
public class BiffSheetReader extends OoxmlPartBase {

    private ArrayList cellFormats2;

    /**
     * Pairs an array formula with the RecordEntry it is built from.
     */
    private static final class ArrayFormulaEntry extends RecordEntry {
        final ArrayFormula arrayFormula;

        ArrayFormulaEntry(ArrayFormula arrayFormula, RecordEntry source) {
            super(source);
            this.arrayFormula = arrayFormula;
        }
    }

    private PivotTableReader dataTable;
    private RecordReader reader;
    private Workbook workbook2;

    /**
     * Skips eight 4-byte fields, then reads a 16-bit flag word and an optional relationship id, in
     * that fixed order, so the stream stays aligned.
     */
    private void readWorksheetRef(Relationships rels, SheetImpl sheet, RecordReader reader) throws XlsException, IOException {
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        reader.readInt();
        short flag = reader.readShort();

        String relString = reader.readNullableString();
        boolean  fDspGuts = (flag & 0x0001)  != 0;
        boolean  fHidden = (flag & 0x0002)  != 0;
        boolean  fDspScrollBars = (flag & 0x0004)  != 0;
        boolean  fRightToLeft = (flag & 0x0008)  != 0;
        boolean  fDspVisibleSheetTabs = (flag & 0x0010)  != 0;
        boolean  fDspRowColHeaders = (flag & 0x0020)  != 0;
        boolean  fDspZeros = (flag & 0x0040)  != 0;
        boolean  fDspColorIndex = (flag & 0x0080)  != 0;
        boolean  fDspOutlineSymbols = (flag & 0x0100)  != 0;
        // Bits 9 and 10 form a value from 0 to 3; for example, flag 0x0400 gives (0x0400 & 0x0600)
        // >> 9 = 2.
        int  fColorId = (flag & 0x0600) >> 9;

        Workbook bk = workbook2;

        if (relString != null) {

            String id = relString;
            if (id != null) {
                Relationship rel = rels.getById(id);
                Relationships relations = sheet.getColRefs();
                // A relationship is copied into the sheet's collection and written only if the id
                // resolves and is not already there, so a repeated id is handled once.
                if (rel != null && !relations.containsId(id)) {
                    relations.put(id, rel);

                    writeRelationship("xl/worksheets", rel);
                }

            }
        }
    }

    private String functionName(int function) {
        String name;
        switch (function) {
            case 0:
                name = "none";
                break;
            case 1:
                name = "average";
                break;
            case 2:
                name = "count";
                break;
            case 3:
                name = "countNums";
                break;
            case 4:
                name = "max";
                break;
            case 5:
                name = "min";
                break;
            case 6:
                name = "sum";
                break;
            case 7:
                name = "stdDev";
                break;
            case 8:
                name = "var";
                break;
            case 9:
                name = "custom";
                break;
            default:
                name = "none";
        }
        return name;

    }
    
    /**
     * Any exception here is printed and swallowed, so the caller carries on with the sheet as it
     * stands.
     */
    private void loadWorksheet(SheetImpl laborSheet, String rel, Relationships relations) {

        try {
           
            Relationship rId = relations.get(rel);
            String sourceName = rId.getId();

            String path = resolvePartPath("xl/worksheets", sourceName);
            path.replace('\\', '/');
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(workbook2, this);
            rr.setInputStream(in);

            SlicerReader reader = new SlicerReader();
            reader.readBinary(rr, laborSheet);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Failures are printed and swallowed, the same as in loadWorksheet.
     */
    private void loadSharedPart(Workbook bk, String relid, Hashtable relations) {
        try {

            Relationship rId = (Relationship) relations.get(relid);
            String sourceName = rId.getId();

            String path = resolvePartPath("xl/", sourceName);
            path.replace('\\', '/');
            relsPathFor(path);
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(bk, this);
            rr.setInputStream(in);

            SlicerCacheReader ncReader = new SlicerCacheReader();
            ncReader.readBinary(rr, bk);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads records until the end of the stream (-1) or a 385 or 1114 record, whichever comes
     * first.
     */
    private void readDataTables(Workbook bk, Hashtable relations, boolean expandDateDim) throws XlsException, IOException {
        if (dataTable == null) {
            dataTable = new PivotTableReader(bk, this);
        }
        PivotCache lastPivotCache = null;

        Map tableInfo = new HashMap();

        records:
        while (true) {
            reader.nextRecord();

            int rId = reader.getRecordType();
            if (rId == -1) {
                break;
            }
            switch (rId) {
                case 385:
                // These records end the table list.
                case 1114:
                    // these records end the table list
                    break records;
                // Each cache is registered under its id, and its name is kept for the second pass;
                // a repeated id replaces the earlier name in tableInfo.
                case 386:
                    int idPivotCache = reader.readInt();
                    String name = reader.readString();
                    lastPivotCache = bk.getChartDrawing();
                    dataTable.putTable(idPivotCache, lastPivotCache);
                    lastPivotCache.cacheId = idPivotCache;
                    lastPivotCache.expandDateDim = expandDateDim;
                    tableInfo.put(idPivotCache, name);
                    break;
                case 387:
                case 1134:
                    break;
                // The extension block comes before the cache id in this record, so it must be read
                // first.
                case 1133:
                    String name2 = readExtensionBlock(reader).relationshipId;
                    int idPivotCache2 = reader.readInt();
                    lastPivotCache = bk.getChartDrawing();
                    dataTable.putTable(idPivotCache2, lastPivotCache);
                    lastPivotCache.cacheId = idPivotCache2;
                    lastPivotCache.expandDateDim = expandDateDim;
                    tableInfo.put(idPivotCache2, name2);
                    break;
                default:
                    reader.printRecordId(rId);
                    break;
            }
        }
        // The parts are loaded only after every id from the record list is registered. One try
        // covers the whole loop, so an exception on one entry skips all the entries after it.
        try {
            Iterator iter = tableInfo.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int id = (Integer) entry.getKey();
                PivotCache table = dataTable.getTable(id);

                Relationship rel = (Relationship) relations.get((String) entry.getValue());
                String fileName = rel.getId();
                String path = resolvePartPath("xl/", fileName).replace('\\', '/');
                String  rels = relsPathFor("/" + path);
                Relationships relCol = readRelationships(rels);
                // When loadPivotTable returns null, the cache goes to the workbook and is dropped
                // from the reader; otherwise it stays registered in dataTable.
                if (dataTable.loadPivotTable(table, relCol, packageStore, "/" + path) == null) {
                    bk.addPivotCache(table);
                    dataTable.removeTable(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null relationship set means there is nothing to load. Otherwise one pivot table is created
     * per pivotTable relationship, in the order getIdsByType returns them.
     */
    private void loadPivotTables(SheetImpl laborSheet, Relationships rels) throws Exception {

        if (rels == null) {
            return;
        }
        List list = rels.getIdsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
        Workbook wb = workbook2;
        Iterator partIterator = list.iterator();
        while (partIterator.hasNext()) {
            String s = (String) partIterator.next();
            PivotTable2 table = laborSheet.createPivotTable();

            WorkbookRecordReader pivotTableReader = new WorkbookRecordReader(this, laborSheet, dataTable);
            String target = "";
            
            String path = resolvePartPath("xl/pivotCache/", s);
            String rels2 = relsPathFor(path);
            readRelationships("/" + rels2);
            pivotTableReader.read(table, packageStore, laborSheet, "/" + path);
        }
    }


    /**
     * Unlike loadWorksheet, exceptions from opening or reading a part propagate to the caller.
     */
    private void loadSingleCellTables(SheetImpl laborSheet, Relationships rels) throws Exception {

        if (rels == null) {
            return;
        }
        List list = rels.getIdsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells");
        String sourceName;
        Workbook wb = workbook2;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            sourceName = (String) iterator.next();

            String path = resolvePartPath("xl/tables/", sourceName);
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(wb, this);
            rr.setInputStream(in);

            SingleXmlCellReader reader = new SingleXmlCellReader();
            reader.readBinary(rr, laborSheet);
        }
    }

    /**
     * Each queryTable part replaces annotationStore, so when there are several, the last one read
     * is kept.
     */
    private void loadQueryTables(SheetImpl laborSheet, Relationships rels) throws Exception {

        if (rels == null) {
            return;
        }
        List list = rels.getIdsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/queryTable");
        String sourceName;
        Workbook wb = workbook2;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            sourceName = (String) iterator.next();

            String path = resolvePartPath("xl/worksheets/", sourceName);
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(wb, this);
            rr.setInputStream(in);

            laborSheet.annotationStore = readCellChange(rr, laborSheet);

        }


    }

    /**
     * The active sheet is reset to 0 before any record is read. Reaching the end of the stream
     * (-1) returns normally, and so does an exception, which is only printed; the caller sees the
     * same return after a partial read.
     */
    public void loadWorkbook(String filename) throws XlsException, IOException {

        Workbook wb = workbook2;
        workbook2.setActiveSheet(0);

        String target = "";
        
        String path = OoxmlPartBase.resolvePartPath("xl/", filename);

        try {
            InputStream in = packageStore.open("/" + path);
            RecordReader rr = new RecordReader(wb, this);
            rr.setInputStream(in);


            while (true) {
                rr.nextRecord();
                int recordId = rr.getRecordType();
                if (recordId == -1) {
                    return;
                }

                switch (recordId) {
                    // Record 35 carries one int and sets finished; record 36 clears it again.
                    case 35:
                        rr.readInt();
                        rr.finished = true;
                        break;
                    case 36:
                        rr.finished = false;
                        break;
                    // Record 51 holds a count followed by that many pairs of ints; a count of zero
                    // or less reads nothing after it.
                    case 51:
                        int cnt = rr.readInt();
                        for (int i = 0; i < cnt; i++) {
                            rr.readInt();
                            rr.readInt();
                        }
                        break;
                    case 52:
                    case 53:
                    case 332:
                    case 333:
                    case 336:
                    case 338:
                    case 340:
                    case 4096:
                        break;
                    case 334:
                        rr.readInt();
                        break;
                    // Layout is a flag int, an unused int and a Unicode string. Bits 0–22 and
                    // 28–31 are tested; 0x80000000 is a negative int literal, but the AND still
                    // isolates the top bit.
                    case 335:
                        int flag = rr.readInt();
                        rr.readInt();
                        String moniker = rr.readUnicodeString();
                        boolean canData = (flag & 0x00000001) != 0;
                        boolean canDVal = (flag & 0x00000002) != 0;
                        boolean canF = (flag & 0x00000004) != 0;
                        boolean canTool = (flag & 0x00000008) != 0;
                        boolean canPl = (flag & 0x00000010) != 0;
                        boolean canPlf = (flag & 0x00000020) != 0;
                        boolean canSort = (flag & 0x00000040) != 0;
                        boolean canDV = (flag & 0x00000080) != 0;
                        boolean canNPal = (flag & 0x00000100) != 0;
                        boolean canDconName = (flag & 0x00000200) != 0;
                        boolean canEtc = (flag & 0x00000400) != 0;
                        boolean canLbl = (flag & 0x00000800) != 0;
                        boolean canOoxEv = (flag & 0x00001000) != 0;
                        boolean canFmla = (flag & 0x00002000) != 0;
                        boolean canCode = (flag & 0x00004000) != 0;
                        boolean canFont = (flag & 0x00008000) != 0;
                        boolean canLel = (flag & 0x00010000) != 0;
                        boolean canDconCres = (flag & 0x00020000) != 0;
                        boolean canOra = (flag & 0x00040000) != 0;
                        boolean canOlx = (flag & 0x00080000) != 0;
                        boolean canSic = (flag & 0x00100000) != 0;
                        boolean canRfx = (flag & 0x00200000) != 0;
                        boolean canAll = (flag & 0x00400000) != 0;
                        boolean canMce = (flag & 0x10000000) != 0;
                        boolean canXml = (flag & 0x20000000) != 0;
                        boolean canIft = (flag & 0x40000000) != 0;
                        boolean canPicf = (flag & 0x80000000) != 0;
                        break;
                    case 337:
                        rr.readInt();
                        rr.readInt();
                        break;
                    case 339:
                        rr.readInt();
                        rr.readUnicodeString();
                        break;
                    case 4097:
                        rr.readByte();
                        rr.readByte();
                        break;
                    // Unknown ids are only reported; the loop then goes on to the next record.
                    default:
                        rr.printRecordId(recordId);
                        break;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index i must be within cellFormats2, or ArrayList throws IndexOutOfBoundsException.
     */
    @Override
    public FormatProperties getNameAt(int i) {
        return (FormatProperties) cellFormats2.get(i); 
    }
}
