package com.selnotia.ss.pivot;

/**
 * A reference of a pivot area (the reference element): a field and the indexes of its items.
 */
public interface PivotAreaReference {

    /**
     * The field, by index; -2 for the data fields.
     */
    int getFieldIndex();

    void setFieldIndex(int fieldIndex);

    default int getField() {
        return getFieldIndex();
    }

    int getCount();

    void setCount(int count);

    default void setMemberCount(int count) {
        setCount(count);
    }

    int getItemIndex(int index);

    void addItemIndex(int index);

    default int getIndex(int index) {
        return getItemIndex(index);
    }

    default void addIndex(int index) {
        addItemIndex(index);
    }

    /**
     * True when the items are selected; this is the flag the reference was created with.
     */
    boolean isDataOnly();

    default boolean isSelected() {
        return isDataOnly();
    }

    int getType();
}
