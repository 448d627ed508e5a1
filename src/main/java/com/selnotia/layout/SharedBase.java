package com.selnotia.layout;

import com.selnotia.border.Bounds;
import com.selnotia.border.RecordStream;

import java.util.ArrayList;

/**
 * The model that the shapes of a sheet share: the shapes in order, the factory of their fields,
 * and the settings of their automatic layout (placement, anchor area, stacking and sizing).
 */
public class SharedBase extends PageFieldList {
    /**
     * The shapes of the model, in order.
     */
    public final ArrayList<ShapeBase> shapes = new ArrayList<ShapeBase>();
    public FieldFactory factory;
    private RecordStream recordStream;
    private LayoutMetrics rootItem;
    private final Bounds anchorArea = new Bounds();
    private int placement;
    private boolean enabled;
    private boolean autoFit;
    private boolean stacked;
    private boolean uniformSize;
    private boolean indicatorShown;
    private int anchorWidth;
    private int anchorHeight;

    public RecordStream getRecordStream() {
        return recordStream;
    }

    public void setRecordStream(RecordStream recordStream) {
        this.recordStream = recordStream;
    }

    /**
     * The metrics of the item that the layout starts from.
     */
    public LayoutMetrics getRootItem() {
        return rootItem;
    }

    public void setRootItem(LayoutMetrics rootItem) {
        this.rootItem = rootItem;
    }

    /**
     * The area the shapes are anchored to; empty when they are placed freely.
     */
    public Bounds getAnchorArea() {
        return anchorArea;
    }

    /**
     * Records the size of the anchored area, in units.
     */
    public void setAnchorSize(int width, int height) {
        this.anchorWidth = width;
        this.anchorHeight = height;
    }

    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }

    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    /**
     * True when every shape gets the size of the largest.
     */
    public boolean isUniformSize() {
        return uniformSize;
    }

    public void setUniformSize(boolean uniformSize) {
        this.uniformSize = uniformSize;
    }

    public int getShapeCount() {
        return shapes.size();
    }

    public ShapeBase getShape(int index) {
        return shapes.get(index);
    }

    /**
     * Drops the shapes that are no longer visible, so the count and order match what is shown.
     */
    public void refresh() {
        for (int i = shapes.size(); --i >= 0;) {
            if (!shapes.get(i).isVisible())
                shapes.remove(i);
        }
    }

    public void hideIndicator() {
        indicatorShown = false;
    }

}
