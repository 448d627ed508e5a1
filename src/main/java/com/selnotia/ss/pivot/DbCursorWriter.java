/*
 * Writes a WorkbookSheet's pivot cache as a record stream, in the same layout DbCursorReader
 * parses. The constructor creates the stream, named by the cache index plus one, in the given
 * directory. writeDbTable then emits the header (198), the extension (290), each chain's formula
 * and rule records, every field with its items and group data, one row per source record and the
 * end record (10). finishWrite closes the writer and the stream afterwards. writeField also
 * decides whether each base field is written as indexed or by value, and the row pass depends on
 * that choice.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.BlankValue;
import com.selnotia.ss.layout.BoolValue;
import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.ss.layout.IntValue;
import com.selnotia.ss.layout.NumberValue;
import com.selnotia.math.MathUtil;
import com.selnotia.ss.BookWriter;
import com.selnotia.ss.CellVisitor;
import com.selnotia.ss.RecordWriter;
import com.selnotia.storage.StorageDirectory;
import com.selnotia.storage.StorageStream;
import com.selnotia.util.TextBuffer;

public class DbCursorWriter extends BiffWriter {
	/**
	 * Multiplying by four puts the time unit into bits 2–4 of the range flags; unit 3 gives 12
	 * (0x0C), which the reader decodes back to 3.
	 */
	public static final int[] COLUMN_OFFSETS = {0, 4, 8, 12, 16, 20, 24, 28};
	private BookWriter sheet;		// 所属书的写入器
	private StorageStream stream;		// 当前新数据库指的流
	private final WorkbookSheet sheetModel;

	DbCursorWriter(StorageDirectory root, BookWriter sheet, WorkbookSheet sheetModel) throws Exception {
		this.sheet = sheet;
		this.sheetModel = sheetModel;

		TextBuffer sb = new TextBuffer();
		// The stored index is the legacy index plus one, the same value the header's index field
		// carries.
		sb.appendDecimalFixed(sheetModel.getLegacyNewIndex() + 1, 4);
		this.stream = root.createStream(sb.toString(), 18);
		try {
			setWriter(new RecordWriter(sheet, stream, false));
		} catch (Exception e) {
			// On failure the stream is closed and cleared, so finishWrite will not close it a
			// second time; the exception is then rethrown.
			this.stream.close();
			this.stream = null;
			throw e;
		}
	}

	protected void finishWrite() throws Exception {
		// The writer may be the book writer itself, which is left open; only a separate record
		// writer is closed.
		if (getWriter() != sheet) {
			getWriter().close();
		}
		if (stream != null) {
			stream.close();
		}
	}

	/**
	 * Maps content types to bits: 0→0x0001, 1→0x0002, 2→0x0004, 3→0x8000 and anything else to 0.
	 * DbCursorReader reverses this mapping.
	 */
	protected static int toBiffFlags(short type) {
		int flags;
		switch (type) {
		case 0:
			flags = 0x0001;
			break;
		case 1:
			flags = 0x0002;
			break;
		case 2:
			flags = 0x0004;
			break;
		case 3:
			flags = 0x8000;
			break;
		default:
			flags = 0x0000;
			break;
		}
		return flags;
	}

	protected void writeDbTable() throws Exception {
		int colLimit = sheetModel.getColLimit();
		int chainLimit = sheetModel.getCalcCount();
		int selCount = sheetModel.getCellCount();
		int[] cells = new int[colLimit];
		int cellWrapCount = 0;
		int[] nest = new int[colLimit];
		int nestCount = 0;
		boolean[] checks = new boolean[colLimit];
		if (getWriter() == sheet) {
			// When records go straight through the book writer, its scope is set to 32767 and its
			// current second value is kept.
			sheet.setScope((short) 32767, sheet.getScope());
		}
		// 1. 写第 1 段
		getWriter().beginRecord(198);
		getWriter().writeInt(chainLimit);
		getWriter().writeShort((short) (sheetModel.getLegacyNewIndex() + 1));
		int flags = 0x0000;
		if (sheetModel.isSaveData()) {
			flags |= 0x0001;
		}
		if (sheetModel.isLocked()) {
			flags |= 0x0002;
		}
		if (sheetModel.isHiddenRows()) {
			flags |= 0x0004;
		}
		if (sheetModel.isHiddenCols()) {
			flags |= 0x0008;
		}
		if (sheetModel.isBackgroundQuery()) {
			flags |= 0x0010;
		}
		if (sheetModel.isDefaultFlag()) {
			flags |= 0x0020;
		}
		getWriter().writeWord(flags);
		// Written where the reader takes the row limit. For a column limit of 256: 8192 / 256 =
		// 32, log2 gives 5, minus 1 gives 4. The integer division needs a positive column limit.
		getWriter().writeShort((short) (int) (MathUtil.log2(8192 / colLimit) - 1));
		getWriter().writeShort((short) colLimit);
		getWriter().writeShort((short) selCount);
		getWriter().writeShort((short) 0);
		short type = sheetModel.getContentType();
		flags = toBiffFlags(type);
		// Type 3 is stored as 0x0001, so it reads back as type 0.
		if (flags == 0x8000) {
			flags = 0x0001;
		}
		getWriter().writeShort((short) flags);
		getWriter().writeShort((short) getWriter().measureText(sheetModel.getUserName(), 255));
		getWriter().writeText();
		getWriter().endRecord();
		// 2. 写第 2 段
		getWriter().beginRecord(290);
		getWriter().writeDouble(sheetModel.getZoom());
		// The reader skips this value and counts the chains from their records instead.
		getWriter().writeInt(sheetModel.getChainCount());
		getWriter().endRecord();
		for (int i = 0; i < sheetModel.getChainCount(); i++) {
			writeFormatRecord(sheetModel.getChain(i));
		}
		// 3. 写字段
		for (int i = 0; i < selCount; i++) {
			FieldValue val = sheetModel.cellAt(i);
			// writeField may change the wrap and stacked flags, so the indexed and unindexed split
			// below must run after it.
			val.clearBuffer();
			writeField(val);
			// 记录带索引和不带索引的字段
			if (i < colLimit) {
				if (val.getWrapText()) {
					cells[cellWrapCount] = i;
					checks[cellWrapCount++] = val.getStacked();
				} else {
					nest[nestCount++] = i;
				}
			}
		}
		// 4. 写行
		if (!sheetModel.isHiddenRows()) {
			// Each record gets one 200 record holding a short for each stacked field and a byte
			// for each other indexed field, with 0 when there is no item. The value records of the
			// unindexed fields follow in the same order the reader rotates through them.
			for (int i = 0; i < chainLimit; i++) {
				if (cellWrapCount > 0) {
					getWriter().beginRecord(200);
					for (int j = 0; j < cellWrapCount; j++) {
						int pos = cells[j];
						if (checks[j]) {
							CellValue val2 = sheetModel.cellAt(pos).getItemAt(i);
							if (val2 != null) {
								getWriter().writeShort((short) val2.getLegacyNewIndex());
							} else {
								getWriter().writeShort((short) 0);
							}
						} else {
							CellValue val2 = sheetModel.cellAt(pos).getItemAt(i);
							if (val2 != null) {
								getWriter().writeByte((byte) val2.getLegacyNewIndex());
							} else {
								getWriter().writeByte((byte) 0);
							}
						}
					}
					getWriter().endRecord();
				}
				for (int j = 0; j < nestCount; j++) {
					writeValue(sheetModel.cellAt(nest[j]).getItemAt(i));
				}
			}
		}
		// 5. 写尾片
		getWriter().beginRecord(0x0A);
		getWriter().endRecord();
	}

	private void writeField(FieldValue val) throws Exception {
		getWriter().beginRecord(199);
		if (val.getLegacyNewIndex() < val.getContext().getColLimit()) {
			// A base field without a group that can be collapsed is written by value. Otherwise it
			// becomes indexed and is stacked once it has more than 256 items, because its indexes
			// no longer fit in a byte; 300 items, for example, use shorts.
			if (!val.hasGroup() && val.tryCollapse()) {
				val.setWrapText(false);
				val.setBold(true);
			} else {
				val.setWrapText(true);
				val.setBold(false);
				val.setStacked(val.getSizeCount() > 256);
			}
		}
		int flags = 0x0000;
		if (val.getWrapText()) {
			flags |= 0x0001;
		} else {
			flags |= 0x0002;
		}
		if (val.getItalic()) {
			flags |= 0x0004;
		}
		if (val.getUnderline()) {
			flags |= 0x0008;
		}
		if (val.getStrike()) {
			flags |= 0x0010;
		}
		// The 0x0020–0x0800 bits are written only for a field without a group or with a root
		// group.
		if (!val.hasGroup() || val.getGroup().isRoot()) {
			if (val.getShrink()) {
				flags |= 0x0020;
			}
			if (val.getRotated()) {
				flags |= 0x0040;
			}
			if (val.getVertical()) {
				flags |= 0x0080;
			}
			if (!val.getNumeric()) {
				flags |= 0x0100;
			}
			if (val.getStacked()) {
				flags |= 0x0200;
			}
			if (!val.getEnabled()) {
				flags |= 0x0400;
			}
			if (val.getGrouped()) {
				flags |= 0x0800;
			}
		}

		if (val.getSealed()) {
			flags |= 0x1000;
		}
		if (val.getFixed()) {
			flags |= 0x8000;
		}
		getWriter().writeWord(flags);
		if (val.getFixed()) {
			// A fixed field writes zero, its own index, the calc count and three zero words in
			// place of the group reference values.
			getWriter().writeShort((short) 0);
			getWriter().writeShort((short) val.getLegacyNewIndex());
			getWriter().writeWord(val.getContext().getCalcCount());
			getWriter().writeWord(0);
			getWriter().writeWord(0);
			getWriter().writeWord(0);
		} else {
			writeFormulaRef(val.getGroup(), val.getWrapText(), val);
		}
		getWriter().writeShort((short) getWriter().measureText(val.getName(), 255));
		getWriter().writeText();
		getWriter().endRecord();
		// Record 0x01BB carries a single zero short, which the reader skips.
		getWriter().beginRecord(0x01BB);
		getWriter().writeShort((short) 0);
		getWriter().endRecord();
		// The order the reader expects: range or formula data, then the items of an indexed field,
		// then the group order table.
		writeCellFormula(val);
		if (val.getWrapText()) {
			int size = val.getSizeCount();
			for (int i = 0; i < size; i++) {
				writeValue(val.peekItem(i));
			}
		}
		writeCellTail(val);
	}

	private void writeFormulaRef(SeriesBase col, boolean cellWrap, FieldValue val) throws Exception {
		short fx = 0;
		short fy = 0;
		// Without a group, an indexed field writes its item count as the first and last size and
		// zero elsewhere; each group kind below replaces all six values.
		int dx = cellWrap ? val.getSizeCount() : 0;
		int dy = 0;
		int dz = 0;
		int dt = cellWrap ? val.getSizeCount() : 0;
		if (col != null) {
			FieldValue relVal = col.getPrimary();
			if (col instanceof LegacyIndexMapping) {
				fx = (short) col.getOverlay().getLegacyNewIndex();
				fy = 0;
				dx = relVal.getWrapText() ? relVal.getSizeCount() : 0;
				dy = 0;
				dz = 0;
				dt = relVal.getWrapText() ? relVal.getSizeCount() : 0;
			} else if (col instanceof TimeAxis) {
				fx = (short) (relVal.getGrouped() ? (col.getOverlay() != null ? col.getOverlay().getLegacyNewIndex() : 0) : 0);
				fy = (short) (relVal.getGrouped() ? 0 : col.getSecondary().getLegacyNewIndex());
				dx = col.getSize();
				dy = col.getSize();
				dz = 0;
				dt = relVal.getGrouped() ? col.getPointCount() : 0;
			} else if (col instanceof AxisScale) {
				fx = 0;
				fy = 0;
				dx = col.getSize();
				dy = col.getSize();
				dz = 0;
				dt = col.getPointCount();
			} else if (col instanceof PivotOrderMapping) {
				fx = (short) (col.getOverlay() != null ? col.getOverlay().getLegacyNewIndex() : 0);
				fy = (short) col.getSecondary().getLegacyNewIndex();
				dx = col.getSize();
				dy = col.getSize();
				dz = col.getPointCount();
				dt = 0;
			}
		}
		getWriter().writeShort(fx);
		getWriter().writeShort(fy);
		getWriter().writeWord(dx);
		getWriter().writeWord(dy);
		getWriter().writeWord(dz);
		getWriter().writeWord(dt);
	}

	private void writeCellFormula(FieldValue val) throws Exception {
		SeriesBase col = val.getGroup();
		if (col != null) {
			writeArray(col);
		} else if (val.getFixed()) {
			writeItemCollection(((CalcField) val).getCalcFormula());
		}
	}

	private void writeCellTail(FieldValue val) throws Exception {
		SeriesBase col = val.getGroup();
		if (col != null) {
			writeTableIndex(col);
		}
	}

	// 写当前单元的数组部分
	private void writeArray(SeriesBase col) throws Exception {
		if (col instanceof ValueFilter) {
			ValueFilter filter = (ValueFilter) col;
			int size = filter.getSize();
			for (int i = 0; i < size; i++) {
				writeValue(filter.getPointAhead(i));
			}
			// Range flags are written after the range's values: bit 0x0001 for active, 0x0002 for
			// ignore empty, plus the time unit bits.
			getWriter().beginRecord(216);
			int flags = 0x0000;
			flags |= filter.isActive() ? 0x0001 : 0;
			flags |= filter.isIgnoreEmpty() ? 0x0002 : 0;
			if (col instanceof TimeAxis) {
				TimeAxis filt2 = (TimeAxis) filter;
				long dx = filt2.getStartBits();
				long dy = filt2.getEndBits();
				flags |= COLUMN_OFFSETS[filt2.getUnit()];
				getWriter().writeWord(flags);
				getWriter().endRecord();
				// A time range writes its start and end as two date records and then its threshold
				// as a 204 short, the sequence readMulRecord and readEnumValue consume.
				writeLong(dx);
				writeLong(dy);
				getWriter().beginRecord(204);
				getWriter().writeShort((short) (int) filt2.getThreshold());
			} else if (col instanceof AxisScale) {
				AxisScale filt2 = (AxisScale) filter;
				getWriter().writeWord(flags);
				getWriter().endRecord();
				getWriter().beginRecord(201);
				getWriter().writeDouble(filt2.getLower());
				getWriter().endRecord();
				getWriter().beginRecord(201);
				getWriter().writeDouble(filt2.getUpper());
				getWriter().endRecord();
				getWriter().beginRecord(201);
				getWriter().writeDouble(filt2.getThreshold());
			}
			// Closes whichever record is still open: the 204 record for a time range or the last
			// 201 record for a numeric scale.
			getWriter().endRecord();
		}
	}

	// 写当前单元组项的定位数组
	private void writeTableIndex(SeriesBase col) throws Exception {
		if (col instanceof PivotOrderMapping) {
			PivotOrderMapping filter = (PivotOrderMapping) col;
			getWriter().beginRecord(217);
			// Writes one order entry for each item of the secondary field, in the same count
			// readGroupOrder reads back.
			int size = filter.getSecondary().getItemCount();
			int[] order = filter.getOrder();
			for (int i = 0; i < size; i++) {
				getWriter().writeWord(order[i]);
			}
			getWriter().endRecord();
		}
	}

	// 单元值
	private void writeValue(CellValue val) throws Exception {
		// Each value kind maps to the record type the reader handles: blank 207, boolean 202, date
		// 206, number 201, error 203 and text 205. Any other kind writes nothing.
		if (val instanceof BlankValue) {
			getWriter().beginRecord(207);
			getWriter().endRecord();
		} else if (val instanceof BoolValue) {
			BoolValue val2 = (BoolValue) val;
			getWriter().beginRecord(202);
			getWriter().writeShort((short) (val2.getBooleanValue() ? 1 : 0));
			getWriter().endRecord();
		} else if (val instanceof ColumnFormula) {
			// A date item is stored as its date and time, which the reader's record 206 takes.
			writeLong(((ColumnFormula) val).getSerial());
		} else if (val instanceof NumberValue) {
			NumberValue val2 = (NumberValue) val;
			getWriter().beginRecord(201);
			getWriter().writeDouble(val2.getValue());
			getWriter().endRecord();
		} else if (val instanceof IntValue) {
			IntValue val2 = (IntValue) val;
			getWriter().beginRecord(203);
			getWriter().writeShort(CellValue.fromFormatCode((short) val2.getCode()));
			getWriter().endRecord();
		} else if (val instanceof FormulaValue) {
			FormulaValue val2 = (FormulaValue) val;
			getWriter().beginRecord(205);
			getWriter().writeShort((short) getWriter().measureText(val2.getText(), 255));
			getWriter().writeText();
			getWriter().endRecord();
		}
	}

	// 写 long 直值
	private void writeLong(long value) throws Exception {
		getWriter().beginRecord(206);
		// The value is split into 16-, 16-, 8-, 8-, 8- and 8-bit parts from the high end, matching
		// the year, month, day, hour, minute and second fields readMulRecord reads.
		getWriter().writeShort((short) (int) (value >> 48 & 0xFFFF));
		getWriter().writeShort((short) (int) (value >> 32 & 0xFFFF));
		getWriter().writeByte((byte) (int) (value >> 24 & 0xFF));
		getWriter().writeByte((byte) (int) (value >> 16 & 0xFF));
		getWriter().writeByte((byte) (int) (value >> 8 & 0xFF));
		getWriter().writeByte((byte) (int) (value >> 0 & 0xFF));
		getWriter().endRecord();
	}

	@Override
	protected void writeFormatRecord(Selection sel) throws Exception {
		// A chain's formula and reference records must come before its rule record, because the
		// reader's formula() reads the references and then expects record 240.
		writeItemCollection((PivotItemCollection.PivotItemGroup) sel.getInfo());
		super.writeFormatRecord(sel);
	}

	protected void writeItemCollection(PivotItemCollection faz) throws Exception {
		// 写动态公式
		getWriter().beginRecord(0xF9);
		// Record 0xF9 (249) holds the encoded formula's length and the reference count, followed
		// by the encoded bytes.
		getWriter().writeShort((short) getWriter().encodeFormula(faz.getFormula(), 0, 0, 0));
		getWriter().writeShort((short) faz.getRefCount());
		getWriter().writeEncoded();
		getWriter().endRecord();
		// 写系列引用列表
		for (int i = 0; i < faz.getRefCount(); i++) {
			getWriter().beginRecord(0xF6);
			SeriesRef ref = faz.getRef(i);
			// Three reference layouts: a missing reference has flag 2 and no 0xF8 record, a
			// shared-formula reference holds only the field index, and a calculated-item reference
			// is followed by one 0xF8 (248) entry with the field, the offset or category index,
			// and the named and negative flags.
			if (ref.isMissing()) {
				getWriter().writeWord(2);
				getWriter().writeInt(-1);
				getWriter().writeShort((short) 0);
				getWriter().endRecord();
			} else {
				if (faz instanceof PivotItemCollection.SharedFormulaBuilder) {
					getWriter().writeWord(0);
					getWriter().writeShort((short) ref.getSeriesRef().getLegacyNewIndex());
					getWriter().writeShort((short) -1);
					getWriter().writeShort((short) 0);
					getWriter().endRecord();
				} else {
					getWriter().writeWord(0);
					getWriter().writeInt(-1);
					getWriter().writeShort((short) 1);
					getWriter().endRecord();
					getWriter().beginRecord(0xF8);
					getWriter().writeShort((short) ref.getSeriesRef().getLegacyNewIndex());
					getWriter().writeWord(ref.isNamed() ? ref.getOffset() : ref.getCategoryRef().getLegacyNewIndex());
					getWriter().writeShort((short) 0);
					int flags = 0x0000;
					flags |= ref.isNamed() ? 0x0008 : 0;
					flags |= ref.isNegative() ? 0x0010 : 0;
					getWriter().writeWord(flags);
					getWriter().endRecord();
				}
			}
		}
	}
}
