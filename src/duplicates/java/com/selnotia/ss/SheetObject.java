package com.selnotia.ss;

import com.selnotia.registry.SheetRecord;
import com.selnotia.registry.SheetRef;
import com.selnotia.util.BadRefException;
import com.selnotia.util.SortableBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Provides properties common to all types of spreadsheet objects.
 * 
 * @see com.selnotia.registry.SheetRef
 */
public class SheetObject extends SortableBase {

	private SheetRef sheet;

	private Sheet2 workbook;

	private SheetHandler helper;

	public SheetObject() {
	}

	/**
	 * Used by subclasses to represent spreadsheet object
	 * 
	 * @param sheet
	 */
	public SheetObject(SheetRef sheet) {
		this.sheet = sheet;
		workbook = Sheet2.of(sheet.container.getView());
	}

	public SheetRef getSheetCore() {
		return this.sheet;
	}
	
	/**
	 * Gets order index of this object.
	 * 
	 * @return
	 */
	public int getIndex() {
		return getInfo().index;
	}

	/**
	 * Sets order index of this object.
	 * @param index
	 */
	public void setIndex(int index) {
		getInfo().index = index;
	}

	/**
	 * Gets name of this object.
	 * 
	 * @return
	 */
	public String getName() {
		return sheet.getName();
	}

	/**
	 * Get linked spreadsheet object
	 * 
	 * @return
	 */
	public SheetObject getLinkedObject() {
		this.beginAccess();
		// The lookup runs while the book lock is held.
		SheetObject result = workbook.getObject(getInfo().index);
		this.endAccess();
		return result;
	}

	/**
	 * Gets the SheetRef that represents the core of this spreadsheet object.
	 * 
	 * @return
	 */
	public SheetRef getSheetRef() {
		return this.sheet;
	}

	/**
	 * Gets type of this object.
	 * 
	 * @return
	 */
	public short getObjectType() {
		this.beginAccess();
		short sheetType = sheet.sheetType;
		this.endAccess();

		// Only sheetType is read under the lock. Type 1 maps subtypes 0, 1, 2, 3 to 1, 2, 0, 5.
		// Other subtypes and type 2 give 4 for a ChartSheet and 7 otherwise; type 3 gives 7, type
		// 4 gives 12, and anything else throws.
		switch (sheetType) {
		case 1:
			switch (sheet.subType) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 0;
			case 3:
				return 5;
			default:
				break;
			}
			break;
		case 2:
			break;
		case 3:
			return 7;
		case 4:
			return 12;
		default:
			throw new UnsupportedOperationException();
		}

		if (sheet instanceof ChartSheet)
			return 4;
		return 7;
	}

	/**
	 * Indicates the type is of a valid obj 
	 * @param objectType
	 * @return
	 */
	public static boolean isValidType(short objectType) {
		// Valid types run from 0 to 13 inclusive.
		switch (objectType) {
		case 0:
		case 1:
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
		case 12:
		case 13:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Replaces the specified object with another OLE object.
	 * @param buffer
	 * @throws BadRefException
	 */
	public void loadFromBytes(byte[] buffer) throws BadRefException {
		// The type is checked before the lock is taken, and only type 3 accepts data.
		if (sheet.sheetType != 3)
			throw new BadRefException((short) 37);
		this.beginAccess();
		try {
			((SheetRecord) sheet).setData(buffer);
		} finally {
			this.endAccess();
		}
	}

	/**
	 * Replaces the specified object with another OLE object.
	 * @param fileName
	 * @throws BadRefException
	 */
	public void loadFromFile(String fileName) throws BadRefException {
		if (sheet.sheetType != 3)
			throw new BadRefException((short) 37);
		this.beginAccess();
		try {
			((SheetRecord) sheet).readData(new FileInputStream(fileName));
		} catch (FileNotFoundException e) {
			((SheetRecord) sheet).setData((byte[]) null);
		} finally {
			this.endAccess();
		}
	}

	/**
	 * Renames this object.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		sheet.setName(name);
	}

	/**
	 * Gets helper to manipulate this object.
	 * 
	 * @return
	 * @throws BadRefException
	 */
	public SheetHandler getHelper() throws BadRefException {
		// The helper is created once and reused, but it is attached again on every call.
		if (helper == null) {
			helper = (SheetHandler) workbook.getHandlers().create(
					sheet.container.handlerKey);
		}
        helper.attach(sheet);
		return helper;
	}

	/**
	 * Detaches this object from the current helper.
	 */
	public void detach() {
		// getHelper must have been called first, or helper is still null.
		this.helper.detach(sheet);
	}

	private void beginAccess() {
		workbook.book.lock();
	}
	
	private void endAccess() {
		workbook.book.unlock();
	}

	private SheetDrawings getInfo() {
		return sheet.objectInfo;
	}
}
