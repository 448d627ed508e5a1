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
    boolean canShare(Context ctx);

    Const shareCopy(Context ctx);

    /**
     * The value as it is shared with owner.
     */
    Const shareWith(SharedConst owner, Context ctx);

    Const newInstance(Context ctx);

    /**
     * Copies this value into target.
     */
    void assignTo(Value target, Context ctx);

    void copy(Value source, Context ctx);
}
