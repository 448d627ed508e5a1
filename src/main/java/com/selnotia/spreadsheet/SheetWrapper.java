package com.selnotia.spreadsheet;

/**
 * The Class SheetWrapper wraps a Worksheet object.
 *
 */
public class SheetWrapper extends ObjectWrapper {

    private Worksheet sheet;

    /**
     * Creates a new SheetWrapper.
     * @param sheet the target object to wrap.
     */
    public SheetWrapper(Worksheet sheet) {
        super(sheet);
        this.sheet = sheet;
    }

    /**
     * Gets the wrapped worksheet.
     *
     * @return the wrapped worksheet.
     */
    public Worksheet getSheet() {
        return sheet;
    }

    /**
     * Returns the same instance as getSheet.
     */
    public Worksheet getSharedSheet() {
        return sheet;
    }
}
