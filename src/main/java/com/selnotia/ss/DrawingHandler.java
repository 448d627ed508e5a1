package com.selnotia.ss;

import com.selnotia.registry.HandlerOwner;
import com.selnotia.registry.SheetRef;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;

/**
 * The drawing state of a registry object: the order index of the object among those of its
 * sheet. Its flag guards the index, as the flags of ModeState guard the mode.
 */
public class DrawingHandler extends FlaggedObject {
    static final class IndexFlag extends FlagHolder.FlagBit {
        @Override
        public int computeIndex() {
            return 0;
        }
    }

    static final IndexFlag INDEX = new IndexFlag();

    private final boolean enabled;
    private int index;

    /**
     * A state that saves nothing when enabled is false.
     */
    public DrawingHandler(HandlerOwner owner, boolean enabled) {
        super(owner);
        this.enabled = enabled;
    }

    @Override
    public void validateFlag(BitMask flag) throws FormatException {
        if (!(flag instanceof IndexFlag))
            throw new FormatException("InvalidArgument");
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the index back to the object when its flag is set.
     */
    public void applyState(SheetRef ref) {
        if (checkDirtyBit(INDEX) && ref.objectInfo != null)
            ref.objectInfo.index = index;
    }

    /**
     * Reads the index of the object.
     */
    public void saveState(SheetRef ref) {
        if (enabled && ref.objectInfo != null) {
            index = ref.objectInfo.index;
            setFlagAndDirty(INDEX, true);
        }
    }

    /**
     * Keeps the flag set only while the stored index still matches the object.
     */
    public void restoreState(SheetRef ref) {
        if (checkDirtyBit(INDEX))
            setFlagAndDirty(INDEX, ref.objectInfo != null && ref.objectInfo.index == index);
    }
}
