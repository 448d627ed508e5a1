/*
 * Reads one pivot table's binary record stream from a package part and fills a PivotTable2 with
 * its settings, fields, axes, filters and formats. read walks the top-level records by type, and
 * for grouped data it calls a private helper that pulls nested records from the same RecordReader
 * until that group's closing record type, so the outer loop resumes right after the group. The
 * PivotFieldBinaryReader built in the constructor reports field-to-area links back through
 * linkArea. Those links are held in pendingLinks and resolved only after finishLoading. When the
 * table's cache id names no known cache, read returns null.
 */
package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.opc.PackageStore;
import com.selnotia.rules.DynamicFilterType;
import com.selnotia.spreadsheet.BiffSheetReader;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.style.RichString;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Workbook record reader for PivotTable
 *
 */
public class WorkbookRecordReader implements PivotFieldBinaryReader.AreaLinks {
	/**
	 * One reader serves read and every helper, so its position is shared state: each helper must
	 * consume exactly its own nested records before returning.
	 */
	private RecordReader recordStream;
	/**
	 * Reads the body of each cache field record and gets this object as its AreaLinks, so area
	 * links found while reading fields come back through linkArea.
	 */
	private PivotFieldBinaryReader cacheReader;
	/**
	 * Used for conditional-formatting filter specs (record 161) and for looking up a format by
	 * index (record 303).
	 */
	private final BiffSheetReader factory;
	/**
	 * Looked up by cache id in readSheetSettings to find the cache this table uses.
	 */
	private final PivotTableReader styleTable;
	/**
	 * Created on the first linkArea call and set back to null at the end of read, so each read
	 * starts with no links. Putting the same field twice keeps only the later area.
	 */
	HashMap<ArRecord,PivotFieldState2> pendingLinks;

	/**
	 * WorkbookRecordReader constructor.
	 */
	public WorkbookRecordReader(BiffSheetReader factory, SheetImpl sheet, PivotTableReader styleTable) {
		this.factory = factory;
		this.styleTable = styleTable;
		// Built once per instance; read points it at a new input stream on each call.
		this.recordStream = new RecordReader(sheet.workbook, factory);
		this.cacheReader = new PivotFieldBinaryReader(this, this.recordStream);
	}

	/**
	 * Called back while cache fields are read. The area is only recorded here, because the table's
	 * pivot areas are looked up after loading finishes.
	 */
	public void linkArea(ArRecord field, PivotFieldState2 area) {
		if (pendingLinks == null) pendingLinks = new HashMap<ArRecord, PivotFieldState2>();
		pendingLinks.put(field, area);
	}

	// reads a PivotTable from its record stream
	public PivotTable2 read(PivotTable2 pivotTable, PackageStore store, SheetImpl sheet, String path) throws XlsException, IOException {
		// The stream is closed in the finally block, including when read returns null early or a
		// helper throws.
		InputStream bufIn = store.openStream(path);
		try {
		this.recordStream.setInputStream(bufIn);
		PivotFilter curfilter = null;
		while (true) {
			// getRecordType returning -1 after nextRecord marks the end of the stream and ends the
			// loop.
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();
			if (recordId == -1) {
				break;
			}

			switch (recordId) {
				// Record 35 reads and drops one int, then sets the reader's finished flag; record
				// 36 clears that flag again.
				case 35:
					recordStream.readInt();
					recordStream.finished = true;
					break;
				case 36:
					recordStream.finished = false;
					break;
				// These record types are accepted with no action, and their payload is not read
				// here.
				case 37:
				case 38:
				case 310:
				case 312:
				case 313:
				case 315:
				case 317:
				case 319:
				case 321:
				case 323:
				case 325:
				case 327:
				case 600:
				case 1063:
				case 2073:
				case 3072:
				case 5001:
					break;
				case 161:
					// Attaches the spec to the filter most recently built by a 601 record, so a
					// 601 must come before any 161 in the stream.
					curfilter.filterSpec = factory.readConditionalFormatting(recordStream, sheet, false);
					break;
				case 280:
					// A false result means the cache id named a cache that styleTable does not
					// have. Reading stops at once, and the pending links are neither resolved nor
					// cleared.
					if (!readSheetSettings(pivotTable))
						return null;
					break;
				case 287:
					// Each grouped record hands off to a helper that reads the group's nested
					// records up to its own closing type.
					readCacheEntries(pivotTable);
					break;
				case 291:
					readFieldList(pivotTable);
					break;
				case 295:
					readDataSeries(pivotTable);
					break;
				case 299:
					readColumnInfos(true, pivotTable);
					break;
				case 301:
					readColumnInfos(false, pivotTable);
					break;
				case 305:
					readSelectionRanges(pivotTable);
					break;
				case 309:
					readItemList(true, pivotTable);
					break;
				case 311:
					readItemList(false, pivotTable);
					break;
				case 314:
					readMarginsRecord(pivotTable);
					break;
				case 316:
					recordStream.readInt();
					break;
				case 318: {
					// Only four flag bits are kept, in a new PivotFlags appended to the table's
					// list, so every 318 record adds one entry. The string is read only when bit 0
					// of the second flag word is set, which keeps the stream position right.
					int flags = recordStream.readInt();
					short flags2 = recordStream.readShort();
					int fCalcMdp = (flags & 0x0001) != 0 ? 1 : 0;
					int fVisTotals = (flags & 0x0002) != 0 ? 1 : 0;
					int fShowSelectAll = (flags & 0x0004) != 0 ? 1 : 0;
					int fEnableWizard = (flags & 0x0008) != 0 ? 1 : 0;
					boolean fEnableDrilldown = (flags & 0x0010) != 0;
					boolean fEnableFieldDialog = (flags & 0x0020) != 0;
					boolean fPrintDrill = (flags & 0x0040) != 0;
					int fSourceNotIndexable = (flags & 0x0080) != 0 ? 1 : 0;
					boolean fSxCustomList = (flags & 0x0100) != 0;
					int fSxStream = (flags & 0x0200) != 0 ? 1 : 0;
					int fHasFieldDatatable = (flags2 & 0x0001) != 0 ? 1 : 0;
					String rwTxt = null;
					if (fHasFieldDatatable != 0) {
						rwTxt = recordStream.readString();
					}
					PivotFlags pivotFlags = new PivotFlags();
					pivotFlags.enableDrilldown = fEnableDrilldown;
					pivotFlags.enableFieldDialog = fEnableFieldDialog;
					pivotFlags.printDrill = fPrintDrill;
					pivotFlags.sxCustomList = fSxCustomList;
					pivotTable.getPivotFlags().add(pivotFlags);
					break;
				}
				case 320: {
					// Records 320 and 322 hold a count followed by that many ints. All of them are
					// read and dropped so the stream stays aligned.
					int cstr = recordStream.readInt();
					for (int i = 0; i < cstr; i++) {
						int tableName = recordStream.readInt();
					}
					break;
				}
				case 322: {
					int cItms = recordStream.readInt();
					for (int i = 0; i < cItms; i++) {
						int idx = recordStream.readInt();
					}
					break;
				}
				case 324: {
					int ivisiPageItm = recordStream.readInt();
					break;
				}
				case 326: {
					// Every field is read and dropped. The trailing string is read whatever the
					// low bit of the flag short holds.
					recordStream.readShort();
					recordStream.readShort();
					recordStream.readShort();
					recordStream.readInt();
					recordStream.readInt();
					int fHasText = (recordStream.readShort() & 1) != 0 ? 1 : 0;
					recordStream.readString();
					break;
				}
				case 483:
					readArrayFormulas(pivotTable);
					break;
				case 513:
					readTextRecord(pivotTable);
					break;
				case 560:
					readPivotSettings(pivotTable);
					break;
				case 599:
					recordStream.readInt();
					break;
				case 601: {
					// Starts a new current filter. Each of the four strings is present only if its
					// flag bit is set, and they are read in bit order. For example, flag 0x0005
					// reads name and stringValue1 and leaves description and stringValue2 null.
					// Note the mapping: the second int goes to mpField, the third through
					// DynamicFilterType.fromCode to type, and the fifth to filterId. The fourth
					// int is skipped.
					int iField = recordStream.readInt();
					int iFiltType = recordStream.readInt();
					int iFiltId = recordStream.readInt();
					recordStream.readInt();
					int iIFilt = recordStream.readInt();
					int iDateField = recordStream.readInt();
					int iData = recordStream.readInt();
					short flag = recordStream.readShort();
					int fActive = (flag & 0x0001) != 0 ? 1 : 0;
					int fIterate = (flag & 0x0002) != 0 ? 1 : 0;
					int fHitLimit = (flag & 0x0004) != 0 ? 1 : 0;
					int fHasAFmla = (flag & 0x0008) != 0 ? 1 : 0;

					String cchFilterNoError = null;
					String cchFilterError = null;
					String cchFilterIMFmla = null;
					String cchFilterAFmla = null;
					if (fActive != 0) {
						cchFilterNoError = recordStream.readString();
					}
					if (fIterate != 0) {
						cchFilterError = recordStream.readString();
					}
					if (fHitLimit != 0) {
						cchFilterIMFmla = recordStream.readString();
					}
					if (fHasAFmla != 0) {
						cchFilterAFmla = recordStream.readString();
					}
					curfilter = new PivotFilter();
					curfilter.fieldIndex = iField;
					curfilter.filterId = iIFilt;
					curfilter.type = DynamicFilterType.fromCode(iFiltId);
					curfilter.mpField = iFiltType;
					curfilter.measureHierarchy = iDateField;
					curfilter.measureIndex = iData;
					curfilter.name = cchFilterNoError;
					curfilter.description = cchFilterError;
					curfilter.stringValue1 = cchFilterIMFmla;
					curfilter.stringValue2 = cchFilterAFmla;
					break;
				}
				case 602:
					// Adds the current filter to the table. Two 602 records with no 601 between
					// them add the same object twice.
					pivotTable.getFilters().add(curfilter);
					break;
				case 668:
					recordStream.readInt();
					break;
				case 1062: {
					// Three optional strings are read, but only the server name is stored.
					// externalView comes from bit 0x02, and enableWizard is true when bit 0x10 is
					// clear.
					int cdxHlst = recordStream.readInt();
					byte sxFlags = recordStream.readByte();
					int ccsq = recordStream.readInt();
					int sxTupOverLoad = (sxFlags & 0x01) != 0 ? 1 : 0;
					boolean ssxFilterMember = (sxFlags & 0x02) != 0;
					int sxIsNull = (sxFlags & 0x04) != 0 ? 1 : 0;
					int fDefer = (sxFlags & 0x08) != 0 ? 1 : 0;
					int fOptMemberPropLoad = (sxFlags & 0x10) != 0 ? 1 : 0;
					int fOptMemberPropFmt = (sxFlags & 0x20) != 0 ? 1 : 0;
					String targetServer = recordStream.readNullableString();
					String targetCat = recordStream.readNullableString();
					String malProvider = recordStream.readNullableString();
					pivotTable.externalView = ssxFilterMember;
					pivotTable.enableWizard = fOptMemberPropLoad == 0;
					pivotTable.servDsnExternal = targetServer;
					break;
				}
				case 1064: {
					// The leading int is skipped. Bits 0, 1 and 2 of the flag byte map in order to
					// ignoreEmpty, ignoreErr and ignoreString.
					recordStream.readInt();
					byte flagExt = recordStream.readByte();
					boolean ignoreEmpty = (flagExt & 0x01) != 0;
					boolean ignoreErr = (flagExt & 0x02) != 0;
					boolean ignoreString = (flagExt & 0x04) != 0;
					pivotTable.ignoreEmpty = ignoreEmpty;
					pivotTable.ignoreErr = ignoreErr;
					pivotTable.ignoreString = ignoreString;
					break;
				}
				case 2072: {
					// Records 2072 and 2134 are read in full and nothing is stored on the table.
					int flag = recordStream.readInt();
					byte reserved = recordStream.readByte();
					String mdx = recordStream.readString();
					int fNeedMdx = (reserved & 0x04) != 0 ? 1 : 0;
					break;
				}
				case 2134: {
					int cti = recordStream.readInt();
					int ctiEx = recordStream.readInt();
					String displayName = recordStream.readString();
					break;
				}
				case 5000:
					// The three flag bytes are read only when exactly three bytes remain; a record
					// of any other length is left unread here.
					if (recordStream.available() == 3) {
						byte flagPosForm = recordStream.readByte();
						byte flagAnyFormat = recordStream.readByte();
						byte flagOutline = recordStream.readByte();
						boolean field = (flagPosForm & 0x01) != 0;
						boolean dataField = (flagAnyFormat & 0x01) != 0;
						boolean grandFlags = (flagOutline & 0x01) != 0;
					}
					break;
				default:
					// Unknown types are passed to printRecordId; their payload is not consumed
					// here.
					recordStream.printRecordId(recordId);
					break;
			}
		}
		// Links are resolved after finishLoading, so each stored area is looked up on the
		// completed table.
		pivotTable.finishLoading();
		if (pendingLinks != null) {
			for (Map.Entry<ArRecord,PivotFieldState2> entry : pendingLinks.entrySet()) {
				// Each field linked during cache reading gets the table's matching pivot area as
				// its collapseArea.
				entry.getKey().collapseArea = pivotTable.getPivotArea(entry.getValue());
			}
			pendingLinks.clear();
			pendingLinks = null;
		}
		return pivotTable;
		} finally {
			bufIn.close();
		}
	}

	/**
	 * Reads the cache field group. For each 285 record it adds the next field to the table and
	 * reads the field's body through cacheReader, which may call linkArea. Record 288 closes the
	 * group and checks that the declared count equals the table's field count. For example, a
	 * count of 3 with only two 285 records throws AssertionError. If the stream ends before 288,
	 * the method returns with no check.
	 */
	private void readCacheEntries(PivotTable2 pivotTable) throws XlsException, IOException {
		int pivotFieldCount = recordStream.readInt();
		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();

			if (recordId == -1) {
				break;
			}
			switch (recordId) {
				case 285:
					ArRecord pvField = pivotTable.addNextField();
					this.cacheReader.readPivotField(pvField, pivotTable);
					break;
				case 286:
					break;
				case 288:
					if (pivotFieldCount != pivotTable.getFieldCount())
						throw new AssertionError();
					return;
				default:
					// continue behaves the same as break here, since the switch is the loop's last
					// statement.
					recordStream.printRecordId(recordId);
					continue;
			}
		}
	}

	/**
	 * The four flag bits are decoded but not applied. The text follows as a length-prefixed
	 * string.
	 */
	private void readTextRecord(PivotTable2 pivotTable) throws XlsException, IOException {
		short flags = recordStream.readShort();
		int flag0 = (flags & 0x0001) != 0 ? 1 : 0;
		int flag1 = (flags & 0x0002) != 0 ? 1 : 0;
		int flag2 = (flags & 0x0004) != 0 ? 1 : 0;
		int flag3 = (flags & 0x0008) != 0 ? 1 : 0;
		int bytelen = recordStream.readInt();
		pivotTable.setText(recordStream.readStringData((RichString) null, 0, bytelen));
	}

	/**
	 * Reads the fixed-layout settings record and its optional strings. It returns false only when
	 * a non -1 cache id is not found in styleTable. Even then, the whole record is read and
	 * applied before returning.
	 */
	private boolean readSheetSettings(PivotTable2 pivotTable) throws XlsException, IOException {
		// Every default set here is overwritten further down in this method, so the defaults
		// remain only if a read throws partway through.
		applyDefaults(pivotTable);
		PivotTable2.ViewSettings target = pivotTable.getViewSettings();
		boolean cacheLoaded = true;
		// Fixed header: three flag words, four single bytes, then four ints in this order.
		int flags1 = recordStream.readInt();
		int flags2 = recordStream.readInt();
		int flags3 = recordStream.readInt();
		byte vFmtCompact = recordStream.readByte();
		byte fenType = recordStream.readByte();
		byte vFmtIndent = recordStream.readByte();
		byte renameField = recordStream.readByte();
		int mru = recordStream.readInt();
		int ver = recordStream.readInt();
		int col = recordStream.readInt();
		int idCache = recordStream.readInt();
		// Some flags are kept as raw masked ints and are only ever tested against zero. indexSort
		// takes bits 24 to 30: flags1 = 0x05000000 gives 5. pivOldMisc masks the sign bit, so it
		// is non-zero exactly when flags1 is negative.
		byte flagAPI = (byte) (flags1 & 0x000000ff);
		boolean fAutoSynch = (flags1 & 0x00000100) != 0;
		int fBtnsHidden = flags1 & 0x00000200;
		boolean fVisHdrsOneAtOnce = (flags1 & 0x00000400) != 0;
		int fGrandTotalsFlag = flags1 & 0x00000800;
		int fCalaGrandTotals = flags1 & 0x00001000;
		int fCalcMembers = flags1 & 0x00002000;
		boolean fLabImportPivt = (flags1 & 0x00004000) != 0;
		int fNoDrill = flags1 & 0x00010000;
		int fSimpleDrill = flags1 & 0x00100000;
		boolean fCondFmtPivt = (flags1 & 0x00200000) != 0;
		boolean fBtnClickPivt = (flags1 & 0x00400000) != 0;
		int sortType = flags1 & 0x00800000;
		byte indexSort = (byte) ((flags1 & 0x7f000000) >> 24);
		int pivOldMisc = flags1 & 0x80000000;
		int fDefTemp = flags2 & 0x00000001;
		int fVisFlagsMoved = flags2 & 0x00000002;
		boolean flks = (flags2 & 0x00000004) != 0;
		boolean fContextDrill = (flags2 & 0x00000008) != 0;
		boolean fDsDisclaimer = (flags2 & 0x00000010) != 0;
		boolean fdefTemp = (flags2 & 0x00000020) != 0;
		boolean finitial = (flags2 & 0x00000040) != 0;
		boolean fSavingDp = (flags2 & 0x00000080) != 0;
		boolean fCincludesHidden = (flags2 & 0x00000100) != 0;
		boolean fPIvotCellRfsSoald = (flags2 & 0x00000200) != 0;
		boolean fCanUseServer = (flags2 & 0x00000400) != 0;
		boolean fCanUseServerSuggest = (flags2 & 0x00000800) != 0;
		boolean fCanUseOLAPSpex = (flags2 & 0x00001000) != 0;
		boolean fCreatedByXL = (flags2 & 0x00002000) != 0;
		boolean fSXEXTVerSet = (flags2 & 0x00004000) != 0;
		boolean fF1thParty = (flags2 & 0x00008000) != 0;
		boolean fFlk = (flags2 & 0x00020000) != 0;
		boolean fClsImpToErr = (flags2 & 0x00040000) != 0;
		int fBtnsDrill = flags2 & 0x00080000;
		int fBtnsPop = flags2 & 0x00100000;
		int fFlatForce = flags2 & 0x00200000;
		int fEnableEdit = flags2 & 0x00400000;
		int fEnableField = flags2 & 0x00800000;
		boolean fAnyBlankMdx = (flags2 & 0x01000000) != 0;
		boolean fAllBlankMdx = (flags2 & 0x02000000) != 0;
		boolean fNotSelfRefCalc = (flags2 & 0x04000000) != 0;
		boolean fNotLocCalc = (flags2 & 0x08000000) != 0;
		boolean fgroupdiff = (flags2 & 0x10000000) != 0;
		boolean finclNewMembers = (flags2 & 0x20000000) != 0;
		int fCondFmtFP = flags2 & 0x40000000;
		boolean fConcatCap = (flags3 & 0x00000001) != 0;
		boolean fUse9xFmlaStr = (flags3 & 0x00000002) != 0;
		boolean fUseNonStandStor = (flags3 & 0x00000004) != 0;
		boolean fNoAutoFmt = (flags3 & 0x00000008) != 0;
		int cPageWrap = flags3 & 0x00000010;
		boolean fEnableCreateOrUpdate = (flags3 & 0x00000020) != 0;
		int cFillData = flags3 & 0x00000040;
		int cBlankLineAfterItems = flags3 & 0x00000080;
		int fCanRdComplexGroup = flags3 & 0x00000100;
		int fNoFieldHeaders = flags3 & 0x00000200;
		int fLcEnablePivotKPI = flags3 & 0x00000400;
		int fHasSingleText = flags3 & 0x00000800;
		boolean fCustomListSort = (flags3 & 0x00001000) != 0;
		int fUsePLQ = flags3 & 0x00004000;
		
		// With idCache = -1, no lookup happens and cacheLoaded stays true.
		if (idCache != -1) {
			WorkbookSheet cache = styleTable.getTable(idCache);
			cacheLoaded = cache != null;
			if (cacheLoaded) {
				pivotTable.setCache(cache);
			}
		}
		// The table name is always present. The optional strings that follow are gated by flags
		// and must be read in exactly this order to match the stream. A null TextBuffer becomes an
		// empty string.
		int slicyLen = recordStream.readInt();
		TextBuffer sbTableName = recordStream.readStringData((RichString) null, 0, slicyLen);
		pivotTable.setName(sbTableName != null ? sbTableName.toString() : "");
		if (fBtnsDrill != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer sbTableData = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setTableData(sbTableData != null ? sbTableData.toString() : "");
		}
		if (fBtnsPop != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer sbTableRuleString = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setTableRuleString(sbTableRuleString != null ? sbTableRuleString.toString() : "");
		}
		// Unlike the other gates, the field text and data-field text are read when their bit is
		// clear, not when it is set.
		if (cFillData == 0) {
			slicyLen = recordStream.readInt();
			TextBuffer field = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setFieldText(field != null ? field.toString() : "");
		}
		if (cBlankLineAfterItems == 0) {
			slicyLen = recordStream.readInt();
			TextBuffer dataField = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setDataFieldText(dataField != null ? dataField.toString() : "");
		}
		if (fFlatForce != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer colText = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setColText(colText != null ? colText.toString() : "");
		}
		if (fEnableEdit != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer rrow = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setRowText(rrow != null ? rrow.toString() : "");
		}
		if (fEnableField != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer msubtot = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setSubtotalText(msubtot != null ? msubtot.toString() : "");
		}
		if (fCondFmtFP != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer plevelTxt = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setLevelText(plevelTxt != null ? plevelTxt.toString() : "");
		}
		if (fHasSingleText != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer singledTxt = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setSingleText(singledTxt != null ? singledTxt.toString() : "");
		}
		if (fLcEnablePivotKPI != 0) {
			slicyLen = recordStream.readInt();
			TextBuffer eprops = recordStream.readStringData((RichString) null, 0, slicyLen);
			pivotTable.setPropsText(eprops != null ? eprops.toString() : "");
		}
		// Compact format is on only when the byte is exactly 1. vFmtIndent feeds both the view
		// version and the indent.
		pivotTable.setCompactFormat(vFmtCompact == 1);
		pivotTable.setMru(mru);
		target.setVersion(vFmtIndent);
		pivotTable.setAnyBlankMdx(fAnyBlankMdx);
		pivotTable.setNotLocCalc(fNotLocCalc);
		pivotTable.setAllBlankMdx(fAllBlankMdx);
		pivotTable.setGroupDiff(fgroupdiff);
		pivotTable.setNotSelfRefCalc(fNotSelfRefCalc);
		pivotTable.setInclNewMembers(finclNewMembers);
		pivotTable.setPivotCellRefsSaved(fPIvotCellRfsSoald);
		pivotTable.setCanUseServer(fCanUseServer);
		pivotTable.setIndent(vFmtIndent);
		pivotTable.setRenameField(renameField);
		pivotTable.setAutoSynch(fAutoSynch);
		pivotTable.setVisHdrsOneAtOnce(fVisHdrsOneAtOnce);
		pivotTable.setLabImportPivt(fLabImportPivt);
		// Several settings are inverted flags: drilling is enabled when fNoDrill is clear, and
		// full drill when fSimpleDrill is clear. Both noPageWrap and noPageWrapDefault are true
		// when cPageWrap is clear.
		pivotTable.setDrillEnabled(fNoDrill == 0);
		pivotTable.setFullDrill(fSimpleDrill == 0);
		pivotTable.setCondFmtPivt(fCondFmtPivt);
		pivotTable.setBtnClickPivt(fBtnClickPivt);
		pivotTable.setDefaultSort(sortType == 0);
		pivotTable.setDsDisclaimer(fDsDisclaimer);
		pivotTable.setDefTemp(fdefTemp);
		pivotTable.setInitial(finitial);
		pivotTable.setSavingDp(fSavingDp);
		pivotTable.setIncludesHidden(fCincludesHidden);
		pivotTable.setFenType((int) fenType);
		pivotTable.setCanUseServerSuggest(fCanUseServerSuggest);
		pivotTable.setCanUseOlapSpex(fCanUseOLAPSpex);
		pivotTable.setCreatedByXL(fCreatedByXL);
		pivotTable.setExtVerSet(fSXEXTVerSet);
		pivotTable.setFirstParty(fF1thParty);
		pivotTable.setFlk(fFlk);
		pivotTable.setClsImpToErr(fClsImpToErr);
		pivotTable.setNoPageWrap(cPageWrap == 0);
		pivotTable.setApiFlags(flagAPI);
		pivotTable.setSortIndex(indexSort);
		pivotTable.setLks(flks);
		pivotTable.setContextDrill(fContextDrill);
		pivotTable.setNewMisc(pivOldMisc == 0);
		pivotTable.setConcatCap(fConcatCap);
		pivotTable.setUse9xFmlaStr(fUse9xFmlaStr);
		pivotTable.setUseNonStandStor(fUseNonStandStor);
		pivotTable.setNoAutoFmt(fNoAutoFmt);
		pivotTable.setEnableCreateOrUpdate(fEnableCreateOrUpdate);
		pivotTable.setNoPageWrapDefault(cPageWrap == 0);
		pivotTable.setSimpleGroup(fCanRdComplexGroup == 0);
		pivotTable.setFieldHeaders(fNoFieldHeaders == 0);
		pivotTable.setCol(col);
		pivotTable.setCustomListSort(fCustomListSort);
		pivotTable.setPlqDisabled(fUsePLQ == 0);
		return cacheLoaded;
	}

	/**
	 * Baseline values set before the settings record is decoded.
	 */
	private void applyDefaults(PivotTable2 pivotTable) {
		pivotTable.setCompactFormat(false);
		pivotTable.setPivotCellRefsSaved(false);
		pivotTable.setCanUseServer(true);
		pivotTable.setAutoSynch(true);
		pivotTable.setVisHdrsOneAtOnce(false);
		pivotTable.setLabImportPivt(true);
		pivotTable.setDrillEnabled(true);
		pivotTable.setFullDrill(true);
		pivotTable.setCondFmtPivt(false);
		pivotTable.setBtnClickPivt(true);
		pivotTable.setDefaultSort(true);
		pivotTable.setDsDisclaimer(true);
		pivotTable.setDefTemp(true);
		pivotTable.setInitial(true);
		pivotTable.setSavingDp(true);
		pivotTable.setIncludesHidden(false);
		pivotTable.setCanUseServerSuggest(false);
		pivotTable.setCanUseOlapSpex(false);
		pivotTable.setCreatedByXL(true);
		pivotTable.setExtVerSet(true);
		pivotTable.setFirstParty(false);
		pivotTable.setFlk(false);
		pivotTable.setClsImpToErr(false);
		pivotTable.setNoPageWrap(true);
		pivotTable.setSortIndex(1);
		pivotTable.setLks(false);
		pivotTable.setContextDrill(false);
		pivotTable.setNewMisc(true);
		pivotTable.setConcatCap(true);
		pivotTable.setUse9xFmlaStr(false);
		pivotTable.setUseNonStandStor(false);
		pivotTable.setNoAutoFmt(true);
		pivotTable.setEnableCreateOrUpdate(false);
		pivotTable.setNoPageWrapDefault(false);
		pivotTable.setSimpleGroup(true);
		pivotTable.setFieldHeaders(true);
		pivotTable.setCustomListSort(false);
		pivotTable.setPlqDisabled(true);
	}

	private void readMarginsRecord(PivotTable2 pivotTable) throws XlsException, IOException {
		// The margins are read as top, left, bottom, right, but Bounds takes them as top, bottom,
		// left, right.
		int t = recordStream.readInt();
		int l = recordStream.readInt();
		int b = recordStream.readInt();
		int r = recordStream.readInt();
		int tHeight = recordStream.readInt();
		int lWidth = recordStream.readInt();
		int rWidth = recordStream.readInt();
		int bHeight = recordStream.readInt();
		int ipos4T = recordStream.readInt();
		pivotTable.setMargins(new Bounds(t, b, l, r));
		pivotTable.setTopHeight(tHeight);
		pivotTable.setLeftWidth(lWidth);
		pivotTable.setRightWidth(rWidth);
		pivotTable.setBottomHeight(bHeight);
		pivotTable.setTopPosition(ipos4T);
	}

	/**
	 * Fills the row or column axis with a declared number of fields. Index -2 selects the data
	 * node, and any other index goes through getNode. An index that resolves to null raises
	 * InvalidFile. Afterwards the axis field count must equal the declared count, or
	 * AssertionError is thrown.
	 */
	private void readItemList(boolean row, PivotTable2 pivotTable) throws XlsException, IOException {
		PivotFieldAxis axisData;
		if (row) {
			axisData = pivotTable.getRowItems();
		} else {
			axisData = pivotTable.getColumnItems();
		}
		int rgItemsLen = recordStream.readInt();
		if (rgItemsLen < 0) {
			throw new XlsException("InvalidFile");
		}

		for (int i = 0; i < rgItemsLen; i++) {
			PivotNodeBase item = null;
			int index = recordStream.readInt();
			if (index == -2) { // dataCaption
				item = pivotTable.getDataNode();
			} else {
				item = pivotTable.getNode(index);
			}
			if (item == null)
				throw new XlsException("InvalidFile");
			axisData.tryAddField(item);
		}
		if (rgItemsLen != axisData.getFieldCount())
			throw new AssertionError();
	}

	/**
	 * Reads the lines of the row or column axis. The leading count is only checked for being
	 * non-negative. Each 297 record starts a new line and sets how many item values follow, each
	 * 388 record supplies those values, and 300 or 302 ends the group.
	 */
	private void readColumnInfos(boolean row, PivotTable2 pivotTable) throws XlsException, IOException {
		if (recordStream.readInt() < 0) {
			throw new XlsException("InvalidFile");
		}
		CellNode uInfo = null;
		int iItem = 0;
		int nHeaderItems = 0;

		PivotFieldAxis oLines = null;
		if (row) {
			oLines = pivotTable.getRowItems();
		} else {
			oLines = pivotTable.getColumnItems();
		}

		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();
			if (recordId == -1) {
				break;
			}
			switch (recordId) {
				case 297:
					short sFlags = recordStream.readShort();
					short iInfo = recordStream.readShort();
					nHeaderItems = recordStream.readInt();
					int lOffsetField = recordStream.readInt();
					// The previous line is kept so that its filter items can be copied into the
					// leading positions of the new one.
					CellNode above = uInfo;
					uInfo = oLines.createEmptyRun(iInfo);
					iItem = 0;
					// Item values start at column sFlags when it is positive, otherwise at 0. For
					// example, with sFlags = 2 and nHeaderItems = 3, the next 388 record fills
					// positions 2, 3 and 4.
					if (sFlags > 0) {
						iItem = sFlags;
					}
					uInfo.shiftColumn(sFlags);
					uInfo.shiftOrdinal(lOffsetField);
					// The first positions, up to the column, repeat the items of the line above.
					for (int k = 0; above != null && k < sFlags; k++) {
						if (above.getCell(k) instanceof FilterItem) {
							uInfo.applyValue(k, above.getCell(k).getPosition(), oLines.getField(k));
						}
					}
					break;
				case 388:
					// Depends on an earlier 297 record in the same group for uInfo and
					// nHeaderItems. iItem carries on from where that record left it.
					for (int i = 0; i < nHeaderItems; i++) {
						int iItemType = recordStream.readInt();
						// 1048832 stands for "no item"
						iItemType = iItemType != 1048832 ? iItemType : -5;
						// A subtotal line leaves out the placeholders between its items and the values
						// node, so its last item belongs to the values node.
						if (i == nHeaderItems - 1 && uInfo.isSubtotal() && oLines.isCompact() && iItem < oLines.getLimit()) {
							iItem = oLines.getLimit();
						}
						uInfo.applyValue(iItem, iItemType, oLines.getField(iItem));
						iItem++;
					}
					break;
				case 298:
				case 389:
				case 498:
					break;
				case 300:
				case 302:
					return;
				default:
					recordStream.printRecordId(recordId);
					break;
			}
		}
	}

	/**
	 * Reads the page-field group: each 289 record adds one field to the page fields and may set
	 * its selected item, hierarchy, name and subtotal caption. Record 292 ends the group.
	 */
	private void readFieldList(PivotTable2 pivotTable) throws XlsException, IOException {
		int rgLenField = recordStream.readInt();
		if (rgLenField < 0) {
			throw new XlsException("InvalidFile");
		}
		ArRecord field = null;
		PageFieldList pageFields = pivotTable.getPageFields();
		records:
		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();

			if (recordId == -1) {
				break;
			}
			switch (recordId) {
				case 289:
					int iField = recordStream.readInt();
					int aSofted = recordStream.readInt();
					int byOrder = recordStream.readInt();
					byte bsFlag = recordStream.readByte();
					field = pivotTable.getField(iField);
					pageFields.addFieldQuietly(field);
					// A negative selection, or the value 1048830, leaves the field's selected item
					// unchanged.
					if (aSofted >= 0 && aSofted != 1048830) {
						field.selectItemIndex(aSofted);
					}
					if (byOrder >= 0) {
						field.setHierarchy(byOrder);
					}
					// Bit 0 gates the name string and bit 1 the subtotal caption, and they are
					// read in that order.
					boolean fHaveName = (bsFlag & (1 << 0)) != 0;
					boolean fHaveLim = (bsFlag & (1 << 1)) != 0;
					if (fHaveName) {
						String name = recordStream.readString();
						field.setName(new TextBuffer(name));
					}
					if (fHaveLim) {
						String strSubtotal = recordStream.readString();
						field.setSubtotalCaption(strSubtotal);
					}
					break;
				case 290:
					break;
				case 292:
					break records;
				default:
					recordStream.printRecordId(recordId);
					break;
			}
		}
		// The page field count must match the declared count; reaching the end of the stream early
		// also ends up here.
		if (rgLenField != pageFields.getFieldCount())
			throw new AssertionError();
	}

	/**
	 * Reads a group of pivot areas, creating a new area on the table for each 247 record. Record
	 * 484 ends the group, and a negative leading count raises InvalidFile.
	 */
	private void readArrayFormulas(PivotTable2 pivotTable) throws XlsException, IOException {
		int cItems = recordStream.readInt();
		if (cItems < 0) {
			throw new XlsException("InvalidFile");
		}
		PivotAreaBinaryReader binReader = new PivotAreaBinaryReader(recordStream);

		FormatProperties cellFormatTable = null;
		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();

			if (recordId == -1) {
				break;
			}

			switch (recordId) {
				case 247:
					PivotFieldState2 area = pivotTable.newPivotArea();
					binReader.readPivotArea(area, null);
					if (cellFormatTable != null) {
						pivotTable.setAreaFormat(cellFormatTable, area);
					}
					break;
				case 481:
				case 482:
					break;
				case 484:
					return;
				default:
					recordStream.printRecordId(recordId);
					break;
			}
		}
	}

	/**
	 * Each 247 area gets properties from one FormatProperties built for the table's sheet. A 558
	 * record sets scope, top-N type and a value, which stay in effect for every later 559 record.
	 * Each 559 copies them onto the field of the table's last item. Record 561 ends the group.
	 */
	private void readPivotSettings(PivotTable2 pivotTable) throws XlsException, IOException {
		int numPivotOp = recordStream.readInt();
		if (numPivotOp < 0) {
			throw new XlsException("InvalidFile");
		}
		PivotAreaBinaryReader binReader = new PivotAreaBinaryReader(recordStream);
		FormatProperties cellFormatTable = new FormatProperties(pivotTable.getSheet());
		PivotScope eSelScope = PivotScope.selection;
		PivotTopNType eTop = PivotTopNType.none;
		int nMaxValue = 0;
		int nCountDown = numPivotOp;
		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();
			if (recordId == -1) {
				break;
			}

			switch (recordId) {
				case 247:
					PivotFieldState2 area = pivotTable.newPivotArea();
					binReader.readPivotArea(area, null);
					pivotTable.setAreaProperties(cellFormatTable, area);
					break;
				case 558:
					int ePivotOp = recordStream.readInt();
					PivotScope[] scopes = PivotScope.values();
					// The codes are enum ordinals: 0 selects the first PivotScope constant.
					// Out-of-range codes raise InvalidFile rather than an array index error.
					if (ePivotOp < 0 || ePivotOp >= scopes.length) {
						throw new XlsException("InvalidFile");
					}
					eSelScope = scopes[ePivotOp];
					int ePivotTopN = recordStream.readInt();
					PivotTopNType[] topNTypes = PivotTopNType.values();
					if (ePivotTopN < 0 || ePivotTopN >= topNTypes.length) {
						throw new XlsException("InvalidFile");
					}
					eTop = topNTypes[ePivotTopN];
					nMaxValue = recordStream.readInt();
					break;
				case 559:
					// Targets the item at index getItemCount() - 1. A null item leaves the
					// settings unapplied.
					PivotItem2 lastItem = pivotTable.getItem(pivotTable.getItemCount() - 1);
					if (lastItem != null) {
						PivotField2 opfi = lastItem.getField();
						opfi.priority = nMaxValue;
						opfi.scope = eSelScope;
						opfi.topNType = eTop;
					}
					break;
				case 641:
					recordStream.readInt();
					break;
				case 642:
					break;
				case 561:
					return;
				default:
					recordStream.printRecordId(recordId);
					break;
			}
		}
	}

	/**
	 * A 303 record selects a format by index through factory. Each later 247 area gets that format
	 * until the next 303 record, and areas read before any 303 get null. Record 306 ends the
	 * group.
	 */
	private void readSelectionRanges(PivotTable2 pivotTable) throws XlsException, IOException {  
		int selPos = recordStream.readInt();
		if (selPos < 0) {
			throw new XlsException("InvalidFile");
		}
		PivotAreaBinaryReader binReader = new PivotAreaBinaryReader(recordStream);
		FormatProperties ifmt = null;
		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();
			if (recordId == -1) {
				break;
			}
			switch (recordId) {
				case 303:
					int firedByPivot = recordStream.readShort() & 0xffff;
					firedByPivot = firedByPivot & 3;
					int ixfe = recordStream.readInt();
					ifmt = factory.getNameAt(ixfe);
					break;
				case 247:
					PivotFieldState2 area = pivotTable.newPivotArea();
					binReader.readPivotArea(area, null);
					pivotTable.setAreaFormat(ifmt, area);
					break;
				case 304:
					break;
				case 306:
					return;
				default:
					recordStream.printRecordId(recordId);
					break;
			}
		}
	}

	/**
	 * Each 293 record creates one data field from the cache field at iCache and marks that source
	 * as a data field. Then it sets the summary type and index (cast to short), an optional
	 * caption, a parent field, a sort rank and a number format. Record 296 ends the group.
	 */
	private void readDataSeries(PivotTable2 pivotTable) throws XlsException, IOException { 
		ItemRangeCalc dataFields = pivotTable.getDataFields();
		int sxVSLen = recordStream.readInt();
		if (sxVSLen < 0) {
			throw new XlsException("InvalidFile");
		}
		records:
		while (true) {
			recordStream.nextRecord();
			int recordId = recordStream.getRecordType();
			if (recordId == -1) {
				break;
			}
			switch (recordId) {
				case 293:
					PivotDataField field = null;
					int iCache = recordStream.readInt();
					int Flag_tPost = recordStream.readInt();
					int grbit_itmType = recordStream.readInt();
					int index_SortType = recordStream.readInt();
					int sortValue = recordStream.readInt();
					int formatIndex = recordStream.readInt();
					int hasCaption = (recordStream.readByte() & 1) != 0 ? 1 : 0;
					TextBuffer pageCaption = null;
					if (hasCaption != 0) {
						int captionLen = recordStream.readInt();
						pageCaption = recordStream.readStringData((RichString) null, 0, captionLen);
					}
					int noneValue = 1048832;
					// field is reset for each record, so iCache = -1 leaves it null, which raises
					// InvalidFile below.
					if (iCache != -1) {
						if (field != null)
							throw new AssertionError();
						field = dataFields.createField(pivotTable.getField(iCache));
						field.getSource2().setDataField(true);
					}
					if (field == null)
						throw new XlsException("InvalidFile");
					field.setSummaryTypeValue((short) Flag_tPost);
					field.setSummaryIndexValue((short) grbit_itmType);
					if (pageCaption != null)
						field.setName(pageCaption);
					int customSortIndex = sortValue;
					// The parent field is set only when the index is non-negative and the item
					// type is non-zero.
					if (index_SortType >= 0 && grbit_itmType != 0) {
						field.setParentFieldByIndex(index_SortType);
					}
					// 1048832 means "not set"; 1048828 and 1048829 map to -1 and -2
					if (customSortIndex != 1048832) {
						if (customSortIndex == 1048828) {
							customSortIndex = -1;
						} else if (customSortIndex == 1048829) {
							customSortIndex = -2;
						}
						field.setSortRankValue(customSortIndex);
					}
					// Only positive indexes pick a number format from the workbook; 0 keeps the
					// field's current format.
					if (formatIndex > 0) {
						field.setNumberFormat(pivotTable.getWorkbook().getFill(formatIndex));
					}
					break;
				case 294:
					break;
				case 296:
					break records;
				default:
					recordStream.printRecordId(recordId);
					break;
			}
		}
		// The number of data fields created must equal the declared count, or AssertionError is
		// thrown.
		if (sxVSLen != dataFields.getFieldCount())
			throw new AssertionError();
	}

}
