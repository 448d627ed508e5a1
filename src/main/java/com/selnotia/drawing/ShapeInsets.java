package com.selnotia.drawing;

import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

/**
 * Holds text-inset margin values (top, bottom, left, right)
 * of a {@link TextShape}.
 *
 * @see TextShape
 * @see FlagBase
 */
public class ShapeInsets extends FlagBase implements ShapeFlags {
    private double rightMargin;

    private double leftMargin;

    private double bottomMargin;

    private double topMargin;

    /**
     * Creates an insets holder with the given evaluator.
     */
    public ShapeInsets(Evaluator evaluator) {
        super(evaluator);
    }

    // ---------------------------------------------------------------
    // Mutable interface
    // ---------------------------------------------------------------

    @Override
    public Mutable newInstance(CopyInfo asyncHelper) {
        // Insets cannot be copied through Mutable; both operations always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const src, CopyInfo asyncHelper) {
        throw new UnsupportedOperationException();
    }

    // ---------------------------------------------------------------
    // FlagBase overrides
    // ---------------------------------------------------------------

    @Override
    public void validateKind(ValueKind kind) throws XlsException {
        // Only ShapeFlags keys are accepted; any other kind throws XlsException.
        if ( !(kind instanceof FlagKey) ) {
            throw new XlsException("InvalidArgument");
        }
    }

    // ---------------------------------------------------------------
    // Insets application
    // ---------------------------------------------------------------

    /**
     * Applies the stored insets to a text shape.
     *
     * <p>Each margin whose flag is set is clamped, stored on the shape
     * and used to move the corresponding edge of the shape's anchor
     * rectangle; the rectangle is then shifted so that it does not
     * start at a negative coordinate.</p>
     *
     * @param shape the target shape to apply insets to
     */
    public void applyInsets(Shape shape) {
        // Only text shapes have insets, and other shapes are left untouched.
        if (!shape.isTextShape())
            return;

        TextShape textShape = (TextShape) shape;

        final DoubleRect anchor = new DoubleRect();
        final IntRect queryCoeffs = new IntRect();

        final IntRect boundingBox = new IntRect();
        final ShapeAnchor anchorPointer = textShape.getAnchor();

        // The anchor is read as doubles, rounded into boundingBox, and the text rectangle is
        // computed from it. Margins are then applied as fractions of that rectangle's size.
        textShape.parent.getSheet().getBounds(anchorPointer, anchor);
        boundingBox.setFromDoubleRect(anchor);
        textShape.computeTextRect(boundingBox, queryCoeffs);

        final int currentWidth = queryCoeffs.getWidth();
        final int currentHeight = queryCoeffs.getHeight();

        if (isValidBit(TOP)) {
            double maxMargin = clampInsetValue(textShape, topMargin, textShape.getBottomInset(), false);

            // Each inset is stored on the shape before the next block runs, and later clamps read
            // the opposite inset from the shape. Reordering these blocks changes the result.
            textShape.setTopInset(maxMargin);
            anchor.top = queryCoeffs.top + (int) (maxMargin * currentHeight);
        }
        if (isValidBit(RIGHT)) {
            double maxMargin = clampInsetValue(textShape, rightMargin, textShape.getLeftInset(), true);

            textShape.setRightInset(maxMargin);
            anchor.right = queryCoeffs.right - (int) (maxMargin * currentWidth);
        }
        if (isValidBit(LEFT)) {
            double maxMargin = clampInsetValue(textShape, leftMargin, textShape.getRightInset(), true);

            textShape.setLeftInset(maxMargin);
            anchor.left = queryCoeffs.left + (int) (maxMargin * currentWidth);
        }
        if (isValidBit(BOTTOM)) {
            double maxMargin = clampInsetValue(textShape, bottomMargin, textShape.getTopInset(), false);

            textShape.setBottomInset(maxMargin);
            anchor.bottom = queryCoeffs.bottom - (int) (maxMargin * currentHeight);
        }

        // Shifting keeps the size: a left of -10 and right of 90 become 0 and 100.
        if (anchor.left < 0) {
            anchor.right -= anchor.left;
            anchor.left = 0;
        }
        if (anchor.top < 0) {
            anchor.bottom -= anchor.top;
            anchor.top = 0;
        }

        // The anchor is written back before relayout and repaint so both see the new rectangle.
        textShape.parent.getSheet().setBounds(anchorPointer, anchor);

        textShape.updateLayout();
        textShape.repaint();
    }

    // ---------------------------------------------------------------
    // Capture / verify
    // ---------------------------------------------------------------

    /**
     * Captures current margin values from the shape and marks all
     * four margins as valid.
     *
     * @param shape the source shape to read insets from
     */
    public void captureInsets(Shape shape) {
        if (!shape.isTextShape())
            return;
        // All four flags are set, so applyInsets uses every captured margin.
        setFlagBoth(RIGHT, true);
        setFlagBoth(LEFT,  true);
        setFlagBoth(BOTTOM,true);
        setFlagBoth(TOP,   true);

        rightMargin  = readInsetValue(shape, (short)0x103, true );
        leftMargin   = readInsetValue(shape, (short)0x102, true );
        bottomMargin = readInsetValue(shape, (short)0x101, false);
        topMargin    = readInsetValue(shape, (short)0x100, false);
    }

    /**
     * Verifies that all marked directions match the shape's
     * current values.
     *
     * <p>If a stored direction's value differs from the shape's
     * property, the flag for that direction is cleared.</p>
     *
     * @param shape the shape to compare against
     */
    public void verifyInsets(Shape shape) {
        if (!shape.isTextShape())
            return;

        // The comparison is exact. A cleared flag stays cleared until captureInsets runs again,
        // and applyInsets then skips that margin.
        if (isValidBit(RIGHT))
            setFlagBoth(RIGHT, rightMargin == readInsetValue(shape, (short)0x103, true));

        if (isValidBit(LEFT))
            setFlagBoth(LEFT, leftMargin == readInsetValue(shape, (short)0x102, true));

        if (isValidBit(BOTTOM))
            setFlagBoth(BOTTOM, bottomMargin == readInsetValue(shape, (short)0x101, false));

        if (isValidBit(TOP))
            setFlagBoth(TOP, topMargin == readInsetValue(shape, (short)0x100, false));
    }

    // ---------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------

    /**
     * Reads an inset property from the shape. For text shapes with an
     * extent the value is scaled by the extent's width or height and
     * divided by 12700.
     *
     * @param shape      the source shape
     * @param id         the property ID to read
     * @param horizontal {@code true} to scale by width,
     *                   {@code false} to scale by height
     * @return the inset value
     */
    private double readInsetValue(Shape shape, short id, boolean horizontal) {
        double result = shape.getDoubleProperty(id);

        // Only kind 3 is cast to TextShape; other kinds return the raw property. A value of 0.1
        // with width 914400 gives 0.1 * 914400 / 12700 = 7.2.
        if (shape.getKind() == 3) {
            TextShape textShape = (TextShape) shape;

            if (textShape.hasExtent()) {
                DrawingExtent ext = textShape.getExtent();
                result = result * (horizontal ? ext.widthEmu : ext.heightEmu) / 12700;
            }
        }

        return result;
    }

    /**
     * Converts a margin to a fraction of the shape size and clamps it
     * so that, together with the opposite margin, at least 45720 units
     * remain.
     *
     * @param shape        the shape being constrained
     * @param margin       the raw margin value
     * @param complement   the opposite margin value
     * @param horizontal   {@code true} for horizontal margins
     * @return clamped margin value
     */
    private double clampInsetValue(TextShape shape, double margin, double complement, boolean horizontal) {
        final int shapeSize;

        if (shape.hasExtent()) {
            DrawingExtent ext = shape.getExtent();
            shapeSize = horizontal ? ext.widthEmu : ext.heightEmu;
        }
        else {
            // Without an extent there is no size to scale or clamp against, so the margin is used as read.
            return margin;
        }

        // This inverts the scaling in readInsetValue: 7.2 with size 914400 gives 12700 * 7.2 /
        // 914400 = 0.1.
        final double maxMargin = 12700 * margin / shapeSize;
        // The cast keeps the division in floating point, where int division would give 0. For a
        // size of 914400 it gives (914400 - 45720) / 914400 = 0.95.
        final double maxRemaining = (shapeSize - 45720) / (double) shapeSize;

        // With a complement of 0.1 the limit is 0.85, so a margin of 0.1 is returned unchanged.
        return Math.min(maxMargin, maxRemaining - complement);
    }
}
