/*
 * Reads one pivot cache stream from the "_SX_DB_CUR" storage directory into a WorkbookSheet: the
 * header, the fields with their items and group data, the calculated-item rules, and then one row
 * per source record. processRecords pulls records in a loop and calls nextCell before each
 * dispatch, so the field counters move forward before the handler runs. Every handler checks the
 * short state kept by RecordHandler, rejects records that do not fit it, and usually moves it on.
 * The state starts at 22 and moves through 20, 21, 23, 24, 25 and 26 as fields and rows are read.
 * fieldIndex, itemCount, groupItemCount and fieldsRead are shared by all handlers; once every
 * field is read, value records go to the unindexed fields in turn.
 */
package com.selnotia.ss.pivot;

import java.io.IOException;

import com.selnotia.ss.BookReader;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.ss.RecordReader2;
import com.selnotia.storage.StorageDirectory;
import com.selnotia.storage.StorageStream;
import com.selnotia.border.ByteBuf;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.RecordException;

class DbCursorReader extends RecordHandler {
	private BookReader bookReader;		// 所属书的读取器
	private FormulaCodec formulaContext;		// 当前书的公式上下文
	private FieldValue currentField;				// 当前字段
	private SeriesRef.SeriesRefList seriesRefs;			// 当前系列引用临时集合
	private PivotItemCollection.SharedFormulaBuilder sharedFormula;	// 当前字段的共享公式
	private int fieldIndex;						// 当前字段索引
	private int[] indexTypes;					// 字段索引宽度 0 无; 1 字节; 2 短整数
	private int[] valueFields;					// 无索引字段的位置
	private int valueFieldCount;				// 无索引字段个数
	private int itemCount;						// 当前字段已读项数
	private int groupItemCount;					// 当前字段已读组项数
	private int cacheIndex;						// 数据库索引
	private int baseFieldCount;					// 基本字段数
	private int recordCount;					// 记录数
	/**
	 * Starts at -1 so fieldsDone stays false until readDbHeader sets the real count, even though
	 * fieldsRead starts at 0.
	 */
	private int totalFields = -1;				// 字段总数
	private int fieldsRead;						// 已读完的字段数
	/**
	 * -1 means no field is pending; the item counts start at 0, so they can never match -1 and end
	 * a field early.
	 */
	private int expectedItems = -1;				// 当前字段的项数
	private int expectedGroupItems = -1;		// 当前字段的组项数
	private ByteBuf textBuffer = new ByteBuf();

	DbCursorReader(CacheSource dataSource, int newIndex) throws Exception {
		bookReader = dataSource.getBookReader();
		cacheIndex = newIndex;
		// In state 22 only the header (198), the extension (290), fields (199) and formulas (249)
		// are accepted.
		setState((short) 22);
		// Starts at -1 because readField increments it before use, so the first field gets index
		// 0.
		fieldIndex = -1;

		StorageDirectory root = bookReader.getStorage().openDirectory("_SX_DB_CUR", 16);
		TextBuffer sb = new TextBuffer();
		// The stream name is the cache index written as a fixed four-character decimal, the same
		// form DbCursorWriter uses when it creates the stream.
		sb.appendDecimalFixed(newIndex, 4);
		try {
			StorageStream os = root.openStream(sb.toString(), 16);
			setReader(new RecordReader2(bookReader, os));
			os.close();
		} catch (Exception e) {
			RecordReader2.handleError(e);
		}
		root.close();
	}

	// 所有字段是否已读完
	private boolean fieldsDone() {
		return fieldsRead == totalFields;
	}

	// 字段索引到尾时回到首项
	private void wrapFieldIndex() {
		if (fieldsDone() && fieldIndex >= valueFieldCount) {
			fieldIndex = 0;
		}
	}

	// 定位要读取的字段
	private void nextCell() {
		// With all fields read, this takes the next unindexed field from valueFields, wrapping at
		// the end; with no unindexed fields (valueFieldCount 0), currentField becomes null.
		if (fieldsDone()) {
			wrapFieldIndex();
			currentField = fieldIndex >= valueFieldCount ? null : getSheet().cellAt(valueFields[fieldIndex++]);
		} else {
			// Detects that the previous record finished the current field. In state 20, for
			// example, expectedItems 3 and expectedGroupItems 0 match after the third item, so the
			// next record counts the field. States 24 and 25 return to 20 before their fields end
			// this way.
			boolean lastRow = false;
			switch (getState()) {
			case 20:
				lastRow = groupItemCount == expectedGroupItems && itemCount == expectedItems;
				break;
			case 23:
				// A fixed field holds exactly one formula, and formula() raises itemCount to 1
				// once it has read it.
				lastRow = itemCount == 1;
				break;
			default:
				break;
			}
			if (lastRow) {
				expectedItems = -1;
				expectedGroupItems = -1;
				fieldsRead++;
				if (fieldsDone()) {
					// After the last field, the index is rewound so that the rows that follow
					// start with the first unindexed field.
					fieldIndex = 0;
				}
			}
		}
	}

	void processRecords(WorkbookSheet wsheet) throws Exception {
		setSheet(wsheet);
		boolean go = true;
		try {
			while (go) {
				getReader().nextRecord();
				nextCell();
				// Each handled case uses continue, so the statement after the switch is never
				// reached; any other record type goes to invalidRecord.
				switch (getReader().getRecordType()) {
				case 10:
					go = false;
					// Record 10 ends the stream; the record count from the header is passed for
					// sizing.
					getSheet().checkAutoSize(recordCount);
					continue;
				case 198:
					readDbHeader(cacheIndex);
					continue;
				case 199:
					readField();
					continue;
				case 200:
					readIndexRow();
					continue;
				case 201:
					readNumber();
					continue;
				case 202:
					readBool();
					continue;
				case 203:
					readError();
					continue;
				case 204:
					readEnumValue();
					continue;
				case 205:
					readString();
					continue;
				case 206:
					readMulRecord();
					continue;
				case 207:
					readBlank();
					continue;
				case 216:
					readGroupRange();
					continue;
				case 217:
					readGroupOrder();
					continue;
				case 249:
					formula();
					continue;
				case 290:
					readDbExtension();
					continue;
				case 443:
					skipFieldExtra();
					continue;
				default:
					RecordReader2.invalidRecord();
				}
				;
			}
			getSheet().complete();
			// The calculated items come before the fields: their rules and references are bound
			// now, and the items they name, which the stream gives as text items, are calculated.
			getSheet().rebuildFields();
			for (int i = 0; i < getSheet().getChainCount(); i++) {
				// The casts rely on formula() having set each chain's info to a PivotItemGroup and
				// on readSelection having filled it with FilterCriteria.
				Selection sel = getSheet().getChain(i);
				((PivotItemCollection.PivotItemGroup) sel.getInfo()).bind(getSheet());
				for (int j = 0; j < sel.getCount(); j++) {
					FilterCriteria rule = (FilterCriteria) sel.getItem(j);
					for (int k = 0; k < rule.getCount(); k++) {
						if (rule.getItem(k) instanceof FormulaValue) {
							((FormulaValue) rule.getItem(k)).setCalculated(true);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, whether from a handler or from the binding pass, reaches the caller as
			// a RecordException wrapping the cause.
			throw (new RecordException(e));
		}
		getReader().close();
	}

	void readDbHeader(int newIndex) throws RecordException, IOException {
		// The record count becomes both the sheet's calc count and the recordCount used for field
		// positions and auto-sizing.
		getSheet().setCalcCount(recordCount = getReader().readInt());
		// The stored index must match the index this cursor was opened with, and the header must
		// come before any field.
		if (newIndex != getReader().readShort() || getState() != 22) {
			RecordReader2.invalidRecord();
		}
		int flags = getReader().readFlags();
		getSheet().setSaveData((flags & 0x01) != 0);
		getSheet().setLocked((flags & 0x02) != 0);
		getSheet().setRefreshOnLoad((flags & 0x04) != 0);
		getSheet().setHiddenCols((flags & 0x08) != 0);
		getSheet().setBackgroundQuery((flags & 0x10) != 0);
		getSheet().setEnableRefresh((flags & 0x20) != 0);
		getSheet().setRowLimit(getReader().readShort());
		// The base field count sizes indexTypes and valueFields, and it bounds the loop over each
		// index row.
		short extents = getReader().readShort();
		getSheet().setDatabaseFieldCount(extents);
		baseFieldCount = extents;
		totalFields = getReader().readShort();
		getSheet().setCellCount(totalFields);
		getReader().readShort();
		int type = getReader().readUShort();
		int contentType = 0;
		// Maps the stored type bits to a small code: 1→0, 2→1, 4→2, 0x8000→3, and any other value
		// to 0. This is the reverse of DbCursorWriter.toBiffFlags.
		switch (type) {
		case 1:
			contentType = 0;
			break;
		case 2:
			contentType = 1;
			break;
		case 4:
			contentType = 2;
			break;
		case 0x8000:
			contentType = 3;
			break;
		default:
			break;
		}
		getSheet().setContentType((short) contentType);
		getSheet().setUserName(new TextBuffer(getReader().readChars(getReader().readUShort())));
		indexTypes = new int[extents];
		valueFields = new int[extents];
	}

	void readDbExtension() throws RecordException, IOException {											// 读扩展信息
		if (getState() != 22) {
			RecordReader2.invalidRecord();
		}
		getSheet().setZoom(getReader().readDouble());
		// The writer puts the chain count here; the reader discards it, because the chains are
		// counted as their records arrive.
		getReader().readInt();
	}

	void readField() throws RecordException, IOException {															// 读字段
		if (getState() != 22 && getState() != 20 && getState() != 23) {
			RecordReader2.invalidRecord();
		}
		fieldIndex++;
		// The flag bits are read in the same order DbCursorWriter.writeField writes them. Bits
		// 0x0100 and 0x0400 are stored inverted.
		int flags = getReader().readFlags();
		short builtin = getReader().readShort();
		short position = getReader().readShort();
		// Of the four index values, only the second (expected group items) and the fourth
		// (expected items) are kept.
		getReader().readIndex();
		expectedGroupItems = getReader().readIndex();
		getReader().readIndex();
		expectedItems = getReader().readIndex();
		boolean fixed = (flags & 0x8000) != 0;
		currentField = getSheet().addValue(fixed);
		currentField.setWrapText((flags & 0x0001) != 0);
		currentField.setBold((flags & 0x0002) != 0);
		currentField.setItalic((flags & 0x0004) != 0);
		currentField.setUnderline((flags & 0x0008) != 0);
		currentField.setStrike((flags & 0x0010) != 0);
		currentField.setShrink((flags & 0x0020) != 0);
		currentField.setRotated((flags & 0x0040) != 0);
		currentField.setVertical((flags & 0x0080) != 0);
		currentField.setNumeric((flags & 0x0100) == 0);
		currentField.setStacked((flags & 0x0200) != 0);
		currentField.setEnabled((flags & 0x0400) == 0);
		currentField.setGrouped((flags & 0x0800) != 0);
		currentField.setSealed((flags & 0x1000) != 0);
		currentField.setFixed(fixed);
		currentField.setName(new TextBuffer(getReader().readChars(getReader().readUShort())));

		// Picks the state for this field's items: a fixed field gets 23, a field with the 0x0010
		// bit gets 25, a base field below the column limit gets 20 and any other field gets 24.
		setState(fixed ? (short) 23 : currentField.getStrike() ? (short) 25 : (short) (fieldIndex < getSheet().getColLimit() ? 20 : 24));
		// 保存当前项的定位
		if (fieldIndex < getSheet().getColLimit()) {
			currentField.setPosition(expectedItems);
			if (currentField.getWrapText()) {
				indexTypes[fieldIndex] = currentField.getStacked() ? 2 : 1;
			} else {
				valueFields[valueFieldCount++] = fieldIndex;
			}
			currentField.setPending(recordCount);
		}
		if (!fixed) {
			FieldValue parent = getSheet().cellAt(position);
			// A non-fixed field is grouped onto the field at position, taking the builtin code and
			// the expected number of group items.
			currentField.rebuildGroup(builtin, parent, expectedGroupItems);
		}
		// The counters restart for each field, so nextCell compares only this field's items
		// against its expected counts.
		itemCount = 0;
		groupItemCount = 0;
	}

	void skipFieldExtra() throws RecordException, IOException {																		// 跳过附加记录
		getReader().readShort();
	}

	void readNumber() throws RecordException, IOException {													// 读数值
		double value = getReader().readDouble();
		wrapFieldIndex();
		switch (getState()) {
		case 20:
		case 21:
			currentField.putDouble(value, fieldsDone());
			itemCount++;
			break;
		case 24:
			currentField.putDouble(value, fieldsDone());
			groupItemCount++;
			break;
		case 26:
			// In the range state the three numbers arrive in order as amount, minimum and maximum.
			// The third one ends the range, returns to state 20 and resets itemCount so the
			// field's items count from zero.
			switch (itemCount++) {
			case 0:
				currentField.setAmount(value);
				break;
			case 1:
				currentField.setMinValue(value);
				break;
			case 2:
				currentField.setMaxValue(value);
				setState((short) 20);
				itemCount = 0;
				break;
			default:
				break;
			}
			break;
		default:
			RecordReader2.invalidRecord();
			break;
		}
	}

	void readMulRecord() throws RecordException, IOException {													// 读日期时间
		// The 2+2+1+1+1+1 byte layout matches DbCursorWriter.writeLong, which splits a 64-bit
		// value into 16-, 16-, 8-, 8-, 8- and 8-bit parts.
		short y = getReader().readShort();
		short m = getReader().readShort();
		int d = getReader().readByte();
		int h = getReader().readByte();
		int n = getReader().readByte();
		int s = getReader().readByte();
		wrapFieldIndex();
		switch (getState()) {
		case 20:
		case 21:
			currentField.putDate(y, m, d, h, n, s, fieldsDone());
			itemCount++;
			break;
		case 24:
			currentField.putDate(y, m, d, h, n, s, fieldsDone());
			groupItemCount++;
			break;
		case 26:
			// A date range gives its start and end as two date records. Its maximum then arrives
			// as record 204 through readEnumValue, which is why a third date record is rejected
			// here.
			switch (itemCount++) {
			case 0:
				currentField.setBounds(y, m, d, h, n, s);
				break;
			case 1:
				currentField.setRange(y, m, d, h, n, s);
				break;
			case 2:
				RecordReader2.invalidRecord();
				break;
			default:
				break;
			}
			break;
		default:
			RecordReader2.invalidRecord();
			break;
		}
	}

	void readString() throws RecordException, IOException {														// 读字符串
		textBuffer = (ByteBuf) getReader().readText(textBuffer, getReader().readUShort());
		wrapFieldIndex();
		switch (getState()) {
		case 20:
		case 21:
			currentField.putTextCached(textBuffer, fieldsDone());
			itemCount++;
			break;
		case 24:
			FieldValue parent = currentField.getParent();
			// A group-item text with no equal item in the parent field becomes a new combined
			// item; otherwise it is cached as plain text with the done flag false.
			if (parent != null && parent.findEqual((Object) textBuffer) == null) {
				currentField.combineItems(textBuffer, null, 0);
			} else {
				currentField.putTextCached(textBuffer, false);
			}
			groupItemCount++;
			break;
		case 25:
			// In state 25 each text is stored as a named reference with index -1 and is counted as
			// a group item.
			currentField.putNamedRef(textBuffer, -1, false);
			groupItemCount++;
			break;
		default:
			RecordReader2.invalidRecord();
			break;
		}
	}

	void readBlank() throws RecordException, IOException {															// 读空值
		wrapFieldIndex();
		switch (getState()) {
		case 20:
		case 21:
			currentField.touchBlank(fieldsDone());
			itemCount++;
			break;
		case 24:
			currentField.touchBlank(fieldsDone());
			groupItemCount++;
			break;
		default:
			RecordReader2.invalidRecord();
			break;
		}
	}

	void readBool() throws RecordException, IOException {														// 读布尔
		short s = getReader().readShort();
		wrapFieldIndex();
		switch (getState()) {
		case 20:
		case 21:
			currentField.putBoolean(s != 0, fieldsDone());
			itemCount++;
			break;
		case 24:
			currentField.putBoolean(s != 0, fieldsDone());
			groupItemCount++;
			break;
		default:
			RecordReader2.invalidRecord();
			break;
		}
	}

	void readError() throws RecordException, IOException {														// 读错误
		short s = getReader().readShort();
		wrapFieldIndex();
		switch (getState()) {
		case 20:
		case 21:
			// The error code is stored as an integer flagged with true.
			currentField.putInteger(s, true, fieldsDone());
			itemCount++;
			break;
		case 24:
			currentField.putInteger(s, true, fieldsDone());
			groupItemCount++;
			break;
		default:
			RecordReader2.invalidRecord();
			break;
		}
	}

	void readEnumValue() throws RecordException, IOException {											// 读整数上限
		// Accepted only as the third value of a range, after the bounds and the range dates; like
		// readNumber's third value, it ends the range.
		if (getState() == 26 && itemCount == 2) {
			currentField.setMaxValue((double) getReader().readShort());
			setState((short) 20);
			itemCount = 0;
		} else {
			RecordReader2.invalidRecord();
		}
	}

	void readIndexRow() throws RecordException, IOException {															// 读索引行
		// An index row may follow field items (20), another row (21) or a fixed field (23); it
		// moves the reader into row state 21.
		if (getState() != 20 && getState() != 21 && getState() != 23) {
			RecordReader2.invalidRecord();
		}
		setState((short) 21);
		// Reads one index per indexed base field at its recorded width. For example, indexTypes
		// {1, 0, 2} reads a byte for field 0, skips field 1 and reads a short for field 2.
		for (int i = 0; i < baseFieldCount; i++) {
			if (indexTypes[i] > 0) {
				int index = indexTypes[i] != 1 ? (int) getReader().readShort() : getReader().readByte();
				getSheet().cellAt(i).pushItemAt(index);
			}
		}
		// Resets the rotation so the value records of this row start with the first unindexed
		// field.
		fieldIndex = 0;
	}

	void readGroupRange() throws RecordException, IOException {													// 读分组范围
		if (getState() != 25) {
			RecordReader2.invalidRecord();
		}
		setState((short) 26);
		itemCount = 0;
		int rangeFlags = getReader().readFlags();
		SeriesBase group = currentField.getGroup();
		if (group != null && group instanceof ValueFilter) {
			ValueFilter f1 = (ValueFilter) group;
			f1.setActive((rangeFlags & 0x0001) != 0);
			f1.setIgnoreEmpty((rangeFlags & 0x0002) != 0);
			if (f1 instanceof TimeAxis) {
				// Bits 2–4 carry the time unit; for example, flags 0x0C give (0x0C & 0x1C) >> 2 =
				// 3.
				int unit = (rangeFlags & 0x001C) >> 2;
				((TimeAxis) f1).setUnit(unit);
			}
		}
	}

	void readGroupOrder() throws RecordException, IOException {													// 读定位
		if (getState() != 24) {
			RecordReader2.invalidRecord();
		}
		setState((short) 20);
		// One order index is read for each size entry of the group's secondary field, and the
		// group is cast to PivotOrderMapping to take the order.
		int count = currentField.getGroup().getSecondary().getSizeCount();
		int[] position = new int[count];
		for (int i = 0; i < count; i++) {
			position[i] = getReader().readIndex();
		}
		((PivotOrderMapping) currentField.getGroup()).setOrder(position);
	}

	// 读共享公式
	void formula() throws Exception {
		if (getState() != 22 && getState() != 23) {
			RecordReader2.invalidRecord();
		}
		PivotItemCollection.PivotItemGroup group = null;
		// filled is the byte length of the encoded formula and users is the number of 246
		// reference records that follow, the two shorts that writeItemCollection writes.
		short filled = getReader().readShort();
		short users = getReader().readShort();

		DrawObject cells = createRange(getReader().getPosition(), filled, filled, 0);
		seriesRefs = new SeriesRef.SeriesRefList();
		// In state 22 the formula belongs to a calculated item, whose rule record follows. In
		// state 23 it is the fixed field's shared formula, registered as a named range at the next
		// free slot.
		if (getState() == 22) {
			group = new PivotItemCollection.PivotItemGroup(cells, seriesRefs);
		} else {
			sharedFormula = new PivotItemCollection.SharedFormulaBuilder((CalcField) currentField, cells, seriesRefs);
			getSheet().putNamedRange(sharedFormula, getSheet().getNamedCount());
			((CalcField) currentField).setCalcFormula(sharedFormula);
		}
		for (int i = 0; i < users; i++) {
			expectRecord(246);
			readRow();
		}
		if (getState() == 22) {
			expectRecord(240);
			Selection sel = readSelection();
			sel.setInfo(group);				// 给选区设置所属的项组
			getSheet().addChain(sel);
		}
		// This raises itemCount to 1, which nextCell uses to treat a fixed field as finished.
		itemCount++;
	}

	// 创建模型片段
	final DrawObject createRange(int firstRow, int lastRow, int firstCol, int lastCol) throws Exception {
		// Parses only a non-empty formula (firstCol is its byte length) that fits both the
		// declared length and the record. Otherwise, or when the book has no formula context, it
		// returns null.
		if (firstCol > 0) {
			if (firstCol < lastRow || firstRow + firstCol > getReader().getLength()) {
				RecordReader2.invalidRecord();
			}
			FormulaCodec nm = getTableContext();
			if (nm != null) {
				return nm.parseFormula(getReader().data, firstRow, lastRow, firstCol, null, 0, 0, lastCol);
			}
		}
		return null;
	}

	public final FormulaCodec getTableContext() {
		// The book's current context is cached in formulaContext on every call.
		return formulaContext = bookReader.getFormulaContext();
	}

	// 读系列引用
	void readRow() throws Exception {
		if (getState() != 22 && getState() != 23) {
			RecordReader2.invalidRecord();
		}
		SeriesRef value = new SeriesRef();
		int f1 = getReader().readFlags();
		boolean f2 = (f1 & 0x02) != 0;
		value.setMissing(f2);
		// A shared formula's reference carries only a field index. A calculated item's reference
		// skips four bytes and is then refined by the count of 248 entries that follow.
		if (getState() == 23) {
			value.setIndex(getReader().readShort());
			value.setRelative(false);
			seriesRefs.add(value);
		} else {
			seriesRefs.add(value);
			getReader().skip(4);
			int count = getReader().readUShort();
			for (int i = 0; i < count; i++) {
				expectRecord(248);
				readCellEntry();
			}
		}
	}

	// 读单元项修正
	void readCellEntry() throws Exception {
		if (getState() != 22) {
			RecordReader2.invalidRecord();
		}
		// Updates the reference most recently added by readRow, so these records must directly
		// follow their 246 record.
		SeriesRef value = seriesRefs.get(seriesRefs.size() - 1);
		value.setRelative(true);
		value.setIndex(getReader().readShort());
		value.setOffset(getReader().readIndex());
		getReader().skip(2);
		int f1 = getReader().readFlags();
		value.setNamed((f1 & 0x08) != 0);
		value.setNegative((f1 & 0x10) != 0);
	}

	// 读选区
	Selection readSelection() throws Exception {
		// The rule record as BiffWriter.writeFormatRecord writes it: the field and item position of
		// a target (item 255 for none, 254 for a virtual one), the type reduced to its lowest bit
		// and the flags, the extra flags, the filter count and, for a shared rule, its bounds.
		// Types 3, 5 and 6 come back as 1, 1 and 2: a target tells type 5, no flag type 3.
		getReader().readByte();
		// The leading byte is the field position, which the existing comment calls ignored; 0xFF
		// means no target field.
		int position = getReader().readByte();
		int flags = getReader().readFlags();
		int extra = getReader().readFlags();
		int count = getReader().readUShort();
		boolean shared = (flags & 0x0100) != 0;
		boolean nested = (flags & 0x4000) != 0;
		Selection sel;
		switch ((flags >> 4) & 0x0F) {
		case 1:
			if (position != 0xFF) {
				sel = Selection.createForTarget(getSheet(), position == 254 ? null : getSheet().cellAt(position));
			} else if ((flags & 0x0400) != 0) {
				sel = Selection.createForColumn(getSheet(), shared, nested);
			} else if ((flags & 0x0200) != 0) {
				sel = Selection.createForSheet(getSheet(), shared, false, nested);
			} else {
				sel = Selection.createDefault(getSheet());
			}
			break;
		case 2:
			sel = Selection.createForBlock(getSheet(), shared);
			break;
		case 4:
			sel = Selection.createForMulti(getSheet(), shared);
			break;
		default:
			RecordReader2.invalidRecord();
			return null;
		}
		sel.setRowColumn((flags & 0x0400) != 0);
		sel.setDataRun((flags & 0x0200) != 0);
		sel.setUserFlag((flags & 0x1000) != 0);
		sel.setExtraFlag((extra & 0x0002) != 0);
		if (shared) {
			sel.setFirstRow((byte) getReader().readByte());
			sel.setLastRow((byte) getReader().readByte());
			sel.setFirstCol((byte) getReader().readByte());
			sel.setLastCol((byte) getReader().readByte());
		}
		// Each filter: the field position and axis bits, the field's index in the cache (-2 for a
		// virtual one) with bit 0x0400 for a negated filter, the order and the item count, then
		// the items' indexes in a 245 record. A nested rule, a calculated item's, comes before the
		// fields: it keeps the field and item indexes, which reset binds once the fields are read.
		for (int i = 0; i < count; i++) {
			expectRecord(242);
			getReader().readFlags();
			int index = getReader().readShort();
			int order = getReader().readShort();
			int items = getReader().readUShort();
			// The low ten bits give the field; for example, 0x0403 selects field 3 negated.
			FieldValue field = index == -2 ? null : getSheet().cellAt(index & 0x03FF);
			FilterCriteria criteria = new FilterCriteria(sel, field, index != -2 && (index & 0x0400) != 0);
			criteria.setOrder(order);
			criteria.setRowIndex(index & 0x03FF);
			if (items > 0) {
				expectRecord(245);
				criteria.ensureItems(items);
				criteria.ensureIndexes(items);
				for (int j = 0; j < items; j++) {
					// Nested rules keep the raw item indexes, because their fields are not read
					// yet; other rules resolve each index through the field's items right away.
					if (nested) {
						criteria.addIndex(getReader().readInt());
					} else {
						criteria.addItem(field.peekItem(getReader().readInt()));
					}
				}
			}
			sel.addItem(criteria);
		}
		if (nested) {
			expectRecord(259);
		}
		return sel;
	}

	void checkSheet() throws Exception {
		// The shared book reader is left open; only a separate stream reader is closed.
		if ((Object) getReader() != bookReader) {
			getReader().close();
		}
	}
}
