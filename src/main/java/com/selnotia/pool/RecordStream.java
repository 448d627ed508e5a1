package com.selnotia.pool;

import com.selnotia.ss.CellRange;
import com.selnotia.io.BufferUtil;
import com.selnotia.types.SimpleFactory;
import com.selnotia.util.BaseObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Guid;
import com.selnotia.util.Marker;
import com.selnotia.util.RecordException;
import com.selnotia.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * It defines data record stream.
 * <p>
 * A record stream may be created from another stream, in which case it starts with the same workbook.
 */
public class RecordStream extends BaseObject implements FormatSet, Marker {
	/** 
	 * The workbook this stream reads into.
	 */
	public Workbook workbook;

	/**
	 * The sheet currently being read.
	 */
	public Sheet currentObject;

	/**
	 * The object currently being read, to which following records apply their values.
	 */
	public CommentShapeImp currentCell;

	/**
	 * The current group object, passed to objects created while reading.
	 */
	public CopyStrategyContext currentFormula;

	/** 
	 * The internal read buffer.
	 */
	byte[] buffer;

	/** 
	 * The index of the first byte in the internal read buffer.
	 */
	int bufferStart;

	/** 
	 * The index of the last byte + 1 in the internal read buffer.
	 */
	int bufferEnd;

	/**
	 * The index of the next byte to read in the internal read buffer.
	 */
	int readPos;

	/** 
	 * The offset at which the current container ends in the buffer.
	 */
	int recordLimit;

	/** 
	 * The instance value from the header of the current record.
	 */
	int recordIndex;

	/** 
	 * The options value from the header of the current record.
	 */
	int recordOptions;

	/** 
	 * The type id of the current record.
	 */
	short recordKind;

	/** 
	 * The record data size of the current record.
	 */
	int recordSize;

	/** 
	 * The offset at which the current record ends in the buffer.
	 */
	int streamEnd;

	/** 
	 * The total number of bytes discarded from the buffer by refills.
	 */
	int consumed;

	/**
	 * Provides fill service to this stream.
	 */
	RecordSource source;

	/** 
	 * Context used by the fill service.
	 */
	public Object context;

	/**
	 * Maps indices for the current row.
	 * <p>
	 * The low 10 bits of an index are kept, and 1024 is added for every
	 * multiplier registered for the row before the one matching the high bits.
	 */
	private class IndexMap {

		/**
		 * Sets the row that will be remapped.
		 * @param row the row
		 */
		void setCurrent(int row) {
			currentIndex = row;
		}

		/**
		 * Adds a multiplier to a row.
		 * @param row the row whose values will be remapped.
		 * @param multiplier the multiplier associated with this row.
		 */
		void addEntry(int row, int multiplier) {
			ArrayList list = (ArrayList) indexMap.get(row);

			if (list == null)
				indexMap.put(row, list = new ArrayList());

			list.add(multiplier);
		}

		/**
		 * Receives a mapping value.
		 * @param index the value to map.
		 * @return the result of mapping the supplied value.
		 */
		int mapIndex(int index) {
			ArrayList list = (ArrayList) indexMap.get(currentIndex);

			if (list != null && list.size() > 0) {
				int result = index & 1023;
				int multiplier = index >>> 10;

				for (int i = 0; i < list.size(); i++, result += 1024) {
					if (((Integer) list.get(i)) == multiplier)
						break;
				}

				return result;
			} else {
				return index & 1023;
			}
		}

		HashMap indexMap = new HashMap();
		private int currentIndex;
	}

	private final IndexMap indices = new IndexMap();

	/**
	 * Constructs a new record stream.
	 * @param source the record source used to fill this stream.
	 */
	public RecordStream(RecordSource source) {
		this.source = source;
	}

	/**
	 * Constructs a new record stream taking the workbook of another.
	 * @param other the associated stream.
	 * @param source the record source used to fill this stream.
	 */
	public RecordStream(RecordStream other, RecordSource source) {
		workbook = other.workbook;
		this.source = source;
	}

	/**
	 * Parses the workbook level records.
	 * @param workbook the workbook to read into.
	 * @param context the context of the supplied read-only buffer.
	 * @param buffer a read-only record set.
	 * @param offset the offset at which parsing begins in the buffer.
	 * @param limit the offset at which parsing ends in the buffer.
	 * @throws Exception if an error occurred during parsing.
	 */
	public void parseWorkbook(Workbook workbook, Object context, byte[] buffer,
			int offset, int limit) throws Exception {
		try {
			if (this.workbook != null)
				throwTruncated();

			setBuffer(context, buffer, offset, limit);
			this.workbook = workbook;

			if (!nextRecord() || recordKind != -4096)
				throwTruncated();

			readSheetTable();
		} catch (Exception e) {
			this.workbook = null;

			throw e;
		}

		reset();
	}

	/**
	 * Parses a sheet from a record stream and returns a sheet instance.
	 * @param context the context of the supplied read-only buffer.
	 * @param factory the factory creating the sheet.
	 * @param buffer a read-only record set.
	 * @param offset the offset at which parsing begins in the buffer.
	 * @param limit the offset at which parsing ends in the buffer.
	 * @return a sheet instance of the parsed data set.
	 * @throws Exception if an error occurred during parsing.
	 */
	public Sheet parseObject(Object context, SheetFactory factory, byte[] buffer, int offset, int limit)
			throws Exception {
		Sheet sheet;

		try {
			if (workbook == null)
				throwTruncated();

			setBuffer(context, buffer, offset, limit);

			if (!nextRecord() || recordKind != -4094)
				throwTruncated();

			sheet = readContainer(factory);
		} catch (Exception e) {
			currentObject = null;

			throw e;
		}

		reset();

		return sheet;
	}

	/**
	 * Parses values from a record stream into the target bag.
	 * @param target the target bag which will receive the values.
	 * @param context the context of the supplied read-only buffer.
	 * @param buffer a read-only record set.
	 * @param offset the offset at which parsing begins in the buffer.
	 * @param limit the offset at which parsing ends in the buffer.
	 * @throws Exception if an error occurred during parsing.
	 */
	public void parseInto(PropertyBag target, Object context, byte[] buffer, int offset, int limit)
			throws Exception {
		setBuffer(context, buffer, offset, limit);

		recordOptions = 15;

		if (nextRecord()) {
			recordLimit = streamEnd;

			switch (recordKind) {
			case -4085:
				target.readFrom(BufferUtil.wrap(readRemaining()), workbook,
						recordIndex);

				break;
			}
		}

		reset();
	}

	/**
	 * Parses summary information from a record stream into the target holder.
	 * @param target the target holder which will receive the summary information.
	 * @param context the context of the supplied read-only buffer.
	 * @param buffer a read-only record set.
	 * @param offset the offset at which parsing begins in the buffer.
	 * @param limit the offset at which parsing ends in the buffer.
	 * @throws Exception if an error occurred during parsing.
	 */
	public void parseSummary(SummaryInfo target, Object context, byte[] buffer,
			int offset, int limit) throws Exception {
		target.codePage = 0;
		target.owner = null;
		target.entries.clear();
		target.valid = true;

		if (currentObject == null)
			return;

		setBuffer(context, buffer, offset, limit);

		if (nextRecord()) {
			recordLimit = streamEnd;

			switch (recordKind) {
			case -3815: {
				int size = readInt();

				target.codePage = (short) (readInt() & 0xffff);
				target.owner = currentObject.cellAt(readInt());

				for (int i = 0; i < size; i++) {
					CommentShapeImp entry = currentObject.cellAt(readInt());

					if (entry != null)
						target.entries.add((Object) entry);
				}

				if (target.owner == null && target.entries.size() > 0)
					target.owner = (CommentShapeImp) target.entries.get(0);

				break;
			}
			}
		}

		reset();
	}

	/**
	 * Prepares the specified context and buffer for record scanning.
	 * @param context the context to use with the record source, and which will be associated with the supplied buffer.
	 * @param buffer the buffer to read records from.
	 * @param offset the index of the first byte of the buffer.
	 * @param limit the index of the last byte + 1 of the buffer.
	 */
	protected void setBuffer(Object context, byte[] buffer, int offset, int limit)
			throws Exception {
		this.context = context;
		this.buffer = buffer;
		readPos = bufferStart = streamEnd = offset;
		bufferEnd = limit;
		recordLimit = Integer.MAX_VALUE;
		consumed = 0;
	}

	/**
	 * Fills and readjusts the buffer.
	 */
	protected void refill() throws Exception {
		if (source == null)
			throwTruncated();

		int count = bufferEnd - bufferStart;

		streamEnd -= count;
		recordLimit -= count;
		consumed += count;
		bufferEnd = source.fill(context);
		readPos = bufferStart;
	}

	/**
	 * Resets this record reader.
	 */
	protected void reset() throws Exception {
		buffer = null;
		bufferEnd = 0;
		context = null;
	}

	/**
	 * Moves to the next record and reads its header.
	 * @return <code>true</code> if another record was advanced to, or <code>false</code> if the container limit was reached.
	 */
	boolean nextRecord() throws Exception {
		while (streamEnd > bufferEnd)
			refill();

		readPos = streamEnd;

		if (streamEnd == recordLimit)
			return false;

		if ((streamEnd += 8) > recordLimit)
			throwTruncated();

		readHeader();

		streamEnd = readPos + recordSize;

		return true;
	}

	/**
	 * Fills the supplied byte array, reading past the end of the current record if needed.
	 * @param data the array to fill.
	 * @param length the number of bytes to read.
	 */
	final void readFully(byte[] data, int length) throws Exception {
		if (streamEnd - readPos >= length) {
			readFullyDirect(data, length);

			return;
		}

		int dataOffset = 0;

		while (bufferEnd - readPos < length) {
			int count = bufferEnd - readPos;

			System.arraycopy(buffer, readPos, data, dataOffset, count);
			dataOffset += count;
			readPos += count;
			length -= count;

			int consumed = bufferEnd - bufferStart;

			recordLimit -= consumed;
			this.consumed += consumed;
			bufferEnd = source.fill(context);
			readPos = bufferStart;
		}

		System.arraycopy(buffer, readPos, data, dataOffset, length);

		streamEnd = readPos += length;
	}

	/**
	 * Reads the header of a record.
	 */
	final void readHeader() throws Exception {
		short options = readShort();

		recordOptions = options & 15;
		recordIndex = (options & 0xfff0) >>> 4;
		recordKind = readShort();
		recordSize = readInt();
	}

	final void readFullyDirect(byte[] data, int length) throws Exception {
		if (streamEnd - readPos < length)
			throwTruncated();

		int offset = 0;

		while (bufferEnd - readPos < length) {
			int count = bufferEnd - readPos;

			System.arraycopy(buffer, readPos, data, offset, count);

			offset += count;
			readPos += count;
			length -= count;
			refill();
		}

		System.arraycopy(buffer, readPos, data, offset, length);

		readPos += length;
	}

	/**
	 * Saves the current limit and makes the current record the limit for reading its children.
	 */
	final int pushLimit() throws Exception {
		int result = recordLimit + consumed;

		recordLimit = streamEnd;
		streamEnd = readPos;

		return result;
	}

	/**
	 * Restores limit.
	 */
	final void popLimit(int limit) throws Exception {
		while (recordLimit > bufferEnd)
			refill();

		readPos = streamEnd = recordLimit;
		recordLimit = limit - consumed;
	}

	void readCellsBlock() throws Exception {
		workbook.formats.ensureCapacity(recordIndex);

		int limit = pushLimit();

		while (nextRecord()) {
			switch (recordKind) {
			case -4089: {
				byte fmlaId = readByte();

				if (fmlaId < 0 || fmlaId >= TYPES.length)
					throwTruncated();

				SimpleFactory implId = TYPES[fmlaId];
				Guid typeId = new Guid();
				Guid implementation = new Guid();
				skipBytes(1);
				readFullyDirect(typeId.bytes, 16);
				skipBytes(2);

				int dataSize = readInt();
				int dataTag = readInt();

				skipBytes(4);

				short propertyGrid = (short) readByte();
				byte nameSize = readByte();

				skipBytes(2);

				String typeName = null;

				if (nameSize > 0) {
					TextBuffer nameBuf = new TextBuffer();
					char c;

					while ((c = (char) readShort()) != 0)
						nameBuf.append(c);

					typeName = nameBuf.toString();
				}

				byte[] implData;
				char optBytes = 0xff;
				boolean loadImpl = false;

				if (dataSize > 0) {
					readHeader();
					loadImpl = (recordIndex & 1) != 0;

					switch (fmlaId) {
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						readFullyDirect(implementation.bytes, 16);

						if (loadImpl)
							readFullyDirect(typeId.bytes, 16);

						boolean isVariable = !FormatException
								.isFixed(implId);

						if (isVariable)
							optBytes = (char) readByte();

						int size = streamEnd - readPos;

						size += streamEnd == 8185 ? 0 : 0;
						size = size >= recordSize ? size : recordSize
								- (isVariable ? 17 : 16);
						implData = new byte[size];

						readFully(implData, size);

						break;
					}

					default:
						implData = new byte[getRemaining()];
						readFullyDirect(implData, getRemaining());

						break;
					}
				} else {
					implData = null;
					loadImpl = false;
					implId = FormatException.NONE;
				}

				FormatException formatException = new FormatException(
						implData, implId, typeName, propertyGrid,
						dataTag, typeId, implementation, loadImpl,
						workbook.getDocument(), optBytes);

				workbook.formats.add((Object) formatException);

				break;
			}
			}
		}

		popLimit(limit);
	}

	void readSheetTable() throws Exception {
		int limit = pushLimit();
		boolean foundStyleIndices = false;

		while (nextRecord()) {
			switch (recordKind) {
			case -4095:
				readCellsBlock();

				break;

			case -4090: {
				foundStyleIndices = true;

				readInt();

				int dimension = readInt();

				readInt();
				readInt();
				workbook.clusters.clear();

				for (int i = 1; i < dimension; i++) {
					int row = readInt();

					indices.addEntry(row, i);
					readInt();
				}

				break;
			}

			case -3814:
				if (recordIndex > workbook.colors.length)
					throwTruncated();

				workbook.colorCount = recordIndex;

				for (int i = 0; i < recordIndex; i++)
					workbook.colors[i] = readInt();

				workbook.colorSlot = workbook.colorCount % 8;

				break;
			}
		}

		if (!foundStyleIndices)
			throwTruncated();

		popLimit(limit);
	}

	void readFormulaTable() throws Exception {
		if (!nextRecord() || recordKind != -4092)
			throwTruncated();

		int limit = pushLimit();
		boolean foundStyleIndices = false;
		boolean foundFormulaIndices = false;

		while (nextRecord()) {
			switch (recordKind) {
			case -4087:
				foundStyleIndices = true;

				break;

			case -4086: {
				if (!foundStyleIndices)
					throwTruncated();

				foundFormulaIndices = true;

				int dimension = readInt();

				currentFormula = new CopyStrategyContext(currentObject,
						dimension, null, this);
				currentObject.addFormulas(currentFormula, this);

				int sectionProperties = readInt();

				if ((sectionProperties & 7) != 5)
					throwTruncated();

				break;
			}
			}
		}

		if (!foundFormulaIndices)
			throwTruncated();

		popLimit(limit);
	}

	void readSection(boolean isRoot) throws Exception {
		int limit = pushLimit();

		if (isRoot) {
			readFormulaTable();
		} else if (nextRecord()) {
			if (recordKind != -4092)
				throwTruncated();

			readSheetBody(true);
		}

		while (nextRecord()) {
			switch (recordKind) {
			case -4093: {
				CopyStrategyContext saveFormula = currentFormula;
				readSection(false);
				currentFormula = saveFormula;

				break;
			}

			case -4092:
				readSheetBody(false);

				break;
			}
		}

		popLimit(limit);
	}

	void readSheetBody(boolean formulaIndex) throws Exception {
		CellRange sharedFormulaRange;
		int limit = pushLimit();

		sharedFormulaRange = null;
		currentCell = null;

		while (nextRecord()) {
			switch (recordKind) {
			case -4087:
				sharedFormulaRange = new CellRange(readInt(),
						readInt(), readInt(), readInt());

				break;

			case -4086: {
				if (formulaIndex && sharedFormulaRange == null)
					throwTruncated();

				int iindex = readInt();

				if (!formulaIndex) {
					currentCell = createCell(recordIndex, iindex);

					if (currentCell == null) {
						popLimit(limit);

						return;
					}

					String name = currentCell.nameAt(indices
							.mapIndex(iindex));

					currentCell.setName(name);

					int properties = readInt();

					if ((properties & 1) != 0 ^ formulaIndex)
						throwTruncated();

					if ((properties & 2) != 0 ^ !currentCell.isChild())
						throwTruncated();

					if ((properties & 4) != 0)
						throwTruncated();

					if ((properties & 8) == 0) {
						currentCell.setHidden((properties & 64) != 0);
						currentCell.setLocked((properties & 128) != 0);
					} else {
						currentCell = null;
						popLimit(limit);

						return;
					}
				} else {
					currentFormula = createFormula(iindex);
					currentCell = currentFormula;
					currentFormula.setGroupRange(sharedFormulaRange);
				}

				break;
			}

			case -4085: {
				if (currentCell == null)
					throwTruncated();

				ByteBuffer src = BufferUtil.wrap(readRemaining());

				currentCell.readFrom(src, workbook, recordIndex);
				applyProperties(currentCell, currentCell);

				break;
			}

			case -4083:
				if (currentCell == null)
					throwTruncated();

				if (streamEnd <= bufferEnd)
					source.appendBytes(context, currentCell, buffer, readPos,
							streamEnd - readPos);
				else {
					byte data[] = readRemaining();

					source.appendBytes(context, currentCell, data, 0,
							data.length);
				}

				break;

			case -4081:
				if (currentCell == null)
					throwTruncated();

				currentCell.setRange(new CellRange(readInt(),
						readInt(), readInt(), readInt()));

				break;

			case -4080:
				if (currentCell == null)
					throwTruncated();

				if (streamEnd <= bufferEnd)
					currentCell.setPayload(source.readData(context,
							buffer, readPos, streamEnd - readPos));
				else {
					byte data[] = readRemaining();

					currentCell.setPayload(source.readData(context,
							data, 0, data.length));
				}

				break;

			case -4079:
				if (currentCell == null)
					throwTruncated();

				if (streamEnd <= bufferEnd)
					currentCell = source.readObject(context, currentCell,
							buffer, readPos, streamEnd - readPos);
				else {
					byte[] data = readRemaining();

					currentCell = source.readObject(context, currentCell, data,
							0, data.length);
				}

				if (currentCell == null
						|| currentCell instanceof ControlShape.Entry) {
					currentCell = null;
					popLimit(limit);

					return;
				}
			}
		}

		if (currentCell == null)
			throwTruncated();

		currentCell.getPool().add(currentCell, false);
		popLimit(limit);
	}

	Sheet readContainer(SheetFactory factory) throws Exception {
		currentObject = null;

		int limit = pushLimit();

		while (nextRecord()) {
			switch (recordKind) {
			case -4093:
				if (currentObject == null)
					throwTruncated();

				readSection(true);

				break;

			case -4088:
				currentObject = factory.create(workbook, recordIndex, this);
				indices.setCurrent(recordIndex);
				skipBytes(4);
				readInt();
				workbook.addSheet(currentObject, recordIndex, this);

				if (!workbook.attachDisabled)
					source.attach(factory, currentObject);

				break;

			case -3816:
				if (currentObject == null)
					throwTruncated();

				for (int i = 0; i < recordIndex; i++)
					currentObject.addRange(new RangeEntry(
							readShort(), readShort()), this);

				break;
			}
		}

		if (currentObject == null)
			throwTruncated();

		popLimit(limit);

		return currentObject;
	}

	final int getRemaining() {
		return streamEnd - readPos;
	}

	final int readUnsigned(int numBytes) throws Exception {
		int result = 0;

		for (int i = 0; i < numBytes; i++) {
			if (readPos == bufferEnd)
				refill();

			result |= (buffer[readPos++] & 0xff) << i * 8;
		}

		return result;
	}

	final byte readByte() throws Exception {
		if (streamEnd - readPos < 1)
			throwTruncated();

		return bufferEnd - readPos >= 1 ? (byte) (buffer[readPos++] & 0xff)
				: (byte) readUnsigned(1);
	}

	final int readInt() throws Exception {
		if (streamEnd - readPos < 4)
			throwTruncated();

		return bufferEnd - readPos >= 4 ? buffer[readPos++] & 0xff
				| (buffer[readPos++] & 0xff) << 8
				| (buffer[readPos++] & 0xff) << 16
				| (buffer[readPos++] & 0xff) << 24 : readUnsigned(4);
	}

	final short readShort() throws Exception {
		if (streamEnd - readPos < 2)
			throwTruncated();

		return bufferEnd - readPos >= 2 ? (short) (buffer[readPos++] & 0xff | (buffer[readPos++] & 0xff) << 8)
				: (short) readUnsigned(2);
	}

	final void skipBytes(int numBytes) throws Exception {
		if (streamEnd - readPos < numBytes)
			throwTruncated();

		int streamPos = 0;

		readPos += numBytes;

		while (readPos > bufferEnd) {
			readPos = readPos - bufferEnd + bufferStart;
			streamPos = readPos;

			refill();
		}

		if (streamPos != 0)
			readPos += streamPos;
	}

	final byte[] readRemaining() throws Exception {
		byte data[] = new byte[streamEnd - readPos];

		int offset = 0;

		while (streamEnd > bufferEnd) {
			System.arraycopy(buffer, readPos, data, offset, bufferEnd
					- readPos);
			offset += bufferEnd - readPos;
			readPos = bufferEnd;
			refill();
		}

		System.arraycopy(buffer, readPos, data, offset, streamEnd
				- readPos);

		return data;
	}

	static final void throwTruncated() throws Exception {
		throw new RecordException();
	}

	protected CommentShapeImp createCell(int tableIndex, int index)
			throws Exception {
		switch (tableIndex) {
		case 0:
			return new CommentImp(currentObject, index, currentFormula,
					(short) 9, this);

		case 1:
			return new CommentImp(currentObject, index, currentFormula,
					(short) 0, this);

		case 3:
			return new CommentImp(currentObject, index, currentFormula,
					(short) 1, this);

		case 19:
			return new CommentImp(currentObject, index, currentFormula,
					(short) 19, this);

		case 20:
		case 32:
			return new CommentImp(currentObject, index, currentFormula,
					(short) 2, this);

		case 75:
			return new PoolEntry(currentObject, index,
					currentFormula, this);

		case 109:
		case 202:
			return new CommentImp(currentObject, index, currentFormula,
					(short) 3, this);

		case 201:
			ControlShape.Entry formulaCell = new ControlShape.Entry(currentObject, index,
					currentFormula, this);

			formulaCell.attach(indices.mapIndex(index), this);

			return formulaCell;

		default:
			return null;
		}
	}

	protected CopyStrategyContext createFormula(int dimension)
			throws Exception {
		if (recordIndex != 0)
			throwTruncated();

		return new CopyStrategyContext(currentObject, dimension,
				currentFormula, this);
	}

	private void readNameInto(CommentShapeImp target, PropertyBag source) {
		String name = source.getString((short) 896);

		if (StringUtil.hasText(name, true))
			target.setName(name);
	}

	private void applyFlags(CommentShapeImp target, PropertyBag source) {
		target.setPriority(source.getInt((short) 4));
	}

	private void applyProperties(CommentShapeImp target, PropertyBag source) {
		readNameInto(target, source);
		applyFlags(target, source);
	}

}
