package com.selnotia.spreadsheet;

import com.selnotia.drawing.Evaluator;
import com.selnotia.drawing.Shape;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

/**
 * The place of a shape among the shapes of its container, its drawing order. Its flag guards the
 * index, as the flags of Alignment2 guard the placement.
 */
public class Layout extends FlagBase {
    static final Alignable.IdGenerator INDEX = new Alignable.IdGenerator();

    private final boolean enabled;
    private int index;

    /**
     * A layout that reads nothing from a shape when enabled is false.
     */
    public Layout(Evaluator evaluator, boolean enabled) {
        super(evaluator);
        this.enabled = enabled;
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
    public void validateKind(ValueBase.ValueKind kind) throws XlsException {
        if (kind != INDEX) {
            throw new XlsException("InvalidArgument");
        }
    }

    /**
     * Moves the shape to the index when its flag is set; an index past the last shape puts it
     * last. A shape that is not among its container's children is left where it is.
     */
    public void apply(Shape shape) {
        if (!isValidBit(INDEX) || shape.container == null)
            return;
        try {
            if (shape.container.indexOf(shape) == index)
                return;
            shape.container.remove(shape);
        } catch (XlsException e) {
            return;
        }
        shape.container.insert(shape, Math.min(Math.max(index, 0), shape.container.size()));
    }

    /**
     * Reads the index of the shape in its container.
     */
    public void load(Shape shape) throws XlsException {
        if (enabled && shape.container != null) {
            index = shape.container.indexOf(shape);
            setFlagBoth(INDEX, true);
        }
    }

    /**
     * Keeps the flag set only while the index still equals the shape's.
     */
    public void store(Shape shape) throws XlsException {
        if (isValidBit(INDEX))
            setFlagBoth(INDEX, shape.container != null && shape.container.indexOf(shape) == index);
    }
}
