package com.selnotia.util;

/**
 * A value that a holder creates on first use and that can be shared with the holder's owner or
 * copied into another holder.
 */
public interface Value {
    /**
     * The shared object this value belongs to.
     */
    SharedConst getOwner();

    void dispose();

    /**
     * True when the copy made in ctx may share this value rather than copy it.
     */
    boolean canShare(CopyInfo ctx);

    Const shareCopy(CopyInfo ctx);

    /**
     * The value as it is shared with owner.
     */
    Const shareWith(SharedConst owner, CopyInfo ctx);

    Const newInstance(CopyInfo ctx);

    /**
     * Copies this value into target.
     */
    void assignTo(Value target, CopyInfo ctx);

    void copy(Value source, CopyInfo ctx);

    /**
     * The value as a cell value: a number, a text, a boolean, an error or nothing.
     */
    CellValue getData();

    /**
     * Whether the value counts as true under the options of its book.
     */
    boolean toBoolean(Object options);
}
