package com.selnotia.ss.pivot;

/**
 * One line of a row or column axis as the file stores it (the i element of rowItems and
 * colItems): its item type, the number of leading fields it repeats from the line before (r), the
 * data field it shows (i) and the item index for each field from r on (x).
 */
public class StyleHolder {
    private short itemType;
    private int rowIndex;
    private int colIndex;
    private short flags;
    private int fieldOffset;
    private int[] values = new int[0];

    /**
     * type follows ST_ItemType: 0 data, 1 default subtotal, 2 sum ... 13 grand total, 14 blank.
     */
    StyleHolder(short type) {
        this.itemType = type;
    }

    public short getItemType() {
        return itemType;
    }

    public void setItemType(short itemType) {
        this.itemType = itemType;
    }

    /**
     * The number of leading fields that the line shares with the line before it.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * The data field the line shows, by index.
     */
    public int getColIndex() {
        return colIndex;
    }

    public void setItemIndex(int index) {
        this.colIndex = index;
    }

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public int getFieldOffset() {
        return fieldOffset;
    }

    public void setFieldOffset(int fieldOffset) {
        this.fieldOffset = fieldOffset;
    }

    /**
     * Stores value, the item index shown for the field at position (-5 for no item).
     */
    public void addItem(int position, int value, PivotNodeBase field) {
        setItem(position, value, field);
    }

    public void setItem(int position, int value, PivotNodeBase field) {
        if (position >= values.length) {
            int[] grown = new int[position + 1];
            System.arraycopy(values, 0, grown, 0, values.length);
            for (int i = values.length; i < grown.length; i++)
                grown[i] = -1;
            values = grown;
        }
        values[position] = value;
    }

    /**
     * The item index stored for the field at position, or -1 when the line stores none.
     */
    public int resolveValue(int position, PivotNodeBase field) {
        return position < values.length ? values[position] : -1;
    }

    public int getValueCount() {
        return values.length;
    }
}
