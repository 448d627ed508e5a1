package com.selnotia.pool;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.CopyStrategy;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedBase;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A drawing object of a sheet view: the sheets and the shapes that a view draws. copyStrategy
 * holds the slot the object has in the drawing table of its sheet. An object read from a record
 * stream also knows its sheet, its id and the group it is in, and keeps the properties read for
 * it by their ids.
 */
public class CommentShapeImp extends SharedBase implements PropertyBag {

	public CopyStrategy copyStrategy;

	private Sheet sheet;
	private int id;
	private CopyStrategyContext group;
	private String name;
	private boolean hidden;
	private boolean locked;
	private CellRange range;
	private Object payload;
	private int priority;
	private final HashMap<Integer, Integer> values = new HashMap<Integer, Integer>();
	private final HashMap<Integer, byte[]> complexValues = new HashMap<Integer, byte[]>();

	public CommentShapeImp() {
	}

	protected CommentShapeImp(CommentShapeImp source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * An object of sheet with the given id, in group (null for the group a sheet starts from).
	 */
	protected CommentShapeImp(Sheet sheet, int id, CopyStrategyContext group) {
		this.sheet = sheet;
		this.id = id;
		this.group = group;
	}

	public int getId() {
		return id;
	}

	/**
	 * The group that holds the object, which it is added to once read; null for the group a sheet
	 * starts from.
	 */
	public CopyStrategyContext getPool() {
		return group;
	}

	/**
	 * True when the object is in a group below the one its sheet starts from.
	 */
	public boolean isChild() {
		return group != null && group.getPool() != null;
	}

	/**
	 * The name of the object that the sheet holds at index, or null when it holds none there.
	 */
	public String nameAt(int index) {
		CommentShapeImp other = sheet != null ? sheet.cellAt(index) : null;
		return other != null ? other.getName() : null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * The cells the object is anchored to.
	 */
	public CellRange getRange() {
		return range;
	}

	public void setRange(CellRange range) {
		this.range = range;
	}

	/**
	 * The data the record source made of the object's client data.
	 */
	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Each property is an id of 16 bits (the low 14 the property number, the top bit set for a
	 * complex property) and a number of 32 bits; the data of the complex properties follows, in
	 * their order, the number giving its length.
	 */
	public void readFrom(ByteBuffer data, Workbook workbook, int count) {
		int[] ids = new int[count];
		int[] numbers = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = data.getShort() & 0xffff;
			numbers[i] = data.getInt();
		}
		for (int i = 0; i < count; i++) {
			int key = ids[i] & 0x3fff;
			values.put(key, numbers[i]);
			if ((ids[i] & 0x8000) != 0) {
				byte[] bytes = new byte[Math.max(0, Math.min(numbers[i], data.remaining()))];
				data.get(bytes);
				complexValues.put(key, bytes);
			}
		}
	}

	/**
	 * The text of a complex property, UTF-16 up to its terminating zero.
	 */
	public String getString(short id) {
		byte[] bytes = complexValues.get(id & 0x3fff);
		if (bytes == null)
			return null;
		String text = new String(bytes, StandardCharsets.UTF_16LE);
		int end = text.indexOf('\0');
		return end >= 0 ? text.substring(0, end) : text;
	}

	public int getInt(short id) {
		Integer value = values.get(id & 0x3fff);
		return value != null ? value.intValue() : 0;
	}
}
