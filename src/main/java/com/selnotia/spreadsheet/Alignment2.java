/*
 * Holds a shape's placement mode and locked value, each tracked by a flag under one of the
 * Alignable keys: idCounter for placement, sharedCounter for the lock. load reads both from a
 * shape, apply writes back only those whose bit isValidBit reports, and store sets each flag to
 * whether the held value matches the shape. newInstance and copy throw
 * UnsupportedOperationException.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Evaluator;
import com.selnotia.drawing.Shape;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

public class Alignment2 extends FlagBase implements Alignable {
    protected Alignment.Horizontal alignment;
    protected boolean saved;

    public Alignment2(Evaluator evaluator) {
        super(evaluator);
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const code, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Alignment.Horizontal getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(Alignment.Horizontal alignment) {
        this.alignment = alignment;
        setFlagBoth(idCounter, true);
    }

    @Override
    public void validateKind(ValueBase.ValueKind kind) throws XlsException {
        // Only the Alignable key class is accepted; any other kind raises InvalidArgument.
        if (!(kind instanceof Alignable.IdGenerator)) {
            throw new XlsException("InvalidArgument");
        }
    }

    public void apply(Shape shape) {
        // Placement reaches only anchored shapes: free floating clears both anchor booleans, move
        // only sets just moveWithCells, move and size sets both; any other value leaves them
        // unchanged, though updateAnchor still runs.
        if (shape.isAnchored() && isValidBit(idCounter)) {
            ControlAnchor locale = (ControlAnchor) shape.getAnchor();
            if (this.alignment == Alignment.FREE_FLOATING) {
                locale.moveWithCells = false;
                locale.sizeWithCells = false;
            } else if (this.alignment == Alignment.MOVE_ONLY) {
                locale.moveWithCells = true;
                locale.sizeWithCells = false;
            } else if (this.alignment == Alignment.MOVE_AND_SIZE) {
                locale.sizeWithCells = true;
                locale.moveWithCells = true;
            }

            shape.updateAnchor();
            // The lock is written on both paths, so unanchored shapes still take it.
            if (isValidBit(sharedCounter))
                shape.shapeObject.setLocked(saved);

            return;
        }

        if (isValidBit(sharedCounter))
            shape.shapeObject.setLocked(saved);
    }

    public void load(Shape shape) {
        if (shape.isAnchored())
            setFlagBoth(idCounter, true);

        setFlagBoth(sharedCounter, true);

        // Anchored with moveWithCells gives MOVE_AND_SIZE or MOVE_ONLY by sizeWithCells; anything
        // else, unanchored shapes included, gives FREE_FLOATING.
        ControlAnchor locale = (ControlAnchor) shape.getOriginalAnchor();
        if (shape.isAnchored() && locale.moveWithCells)
            if (locale.sizeWithCells) {
                alignment = Alignment.MOVE_AND_SIZE;
            } else {
                alignment = Alignment.MOVE_ONLY;
            }
        else
            alignment = Alignment.FREE_FLOATING;

        saved = shape.shapeObject.isLocked();
    }

    public void store(Shape shape) {
        // Recomputes the mode as load does; e.g. loaded MOVE_ONLY then set to FREE_FLOATING leaves
        // the flag false.
        if (isValidBit(idCounter)) {
            Alignment.Horizontal expected;
            ControlAnchor locale = (ControlAnchor) shape.getOriginalAnchor();
            if (shape.isAnchored() && locale.moveWithCells) {
                if (locale.sizeWithCells) {
                    expected = Alignment.MOVE_AND_SIZE;
                } else {
                    expected = Alignment.MOVE_ONLY;
                }
            } else {
                expected = Alignment.FREE_FLOATING;
            }

            setFlagBoth(idCounter, alignment == expected);
        }

        if (isValidBit(sharedCounter))
            setFlagBoth(sharedCounter, saved == shape.shapeObject.isLocked());
    }
}
