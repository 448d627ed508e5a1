package com.selnotia.spreadsheet;

/**
 * A kind of selection that a selection controller keeps, such as the pivot selections of its
 * sheets. The controller asks each handler for its applier and mode when it builds its view:
 * mode 0 takes no part, mode 2 is chained to the view, any other mode joins the composite view.
 * A handler made current is committed or discarded when the selection ends.
 */
public abstract class SelectionHandler extends AbstractFormatted
{
    private short mode;
    private RangeApplier applier;
    private boolean active;
    private boolean pending;

    protected SelectionHandler(SelectionController controller)
    {
        super(controller);
    }

    public final SelectionController getController()
    {
        return getOwner();
    }

    /**
     * The kind of the handler, which is its mode.
     */
    public short getKind()
    {
        return mode;
    }

    /**
     * What draws the borders of the handler's selection: its applier.
     */
    public RangeApplier getBorder()
    {
        return applier;
    }

    /**
     * Has the controller build its view again.
     */
    public void refreshState()
    {
        getController().beginUpdate();
    }

    /**
     * Drops what the handler keeps, as the selection it refers to is gone.
     */
    public void invalidate()
    {
        pending = false;
        clear();
    }

    public short getMode()
    {
        return mode;
    }

    public void setMode(short mode)
    {
        this.mode = mode;
    }

    /**
     * What applies text to the cells of the handler's selection.
     */
    public RangeApplier getApplier()
    {
        return applier;
    }

    public void setApplier(RangeApplier applier)
    {
        this.applier = applier;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Takes part in the view the controller built.
     */
    public void activate()
    {
        active = true;
    }

    /**
     * Marks an edit to be applied at the controller's next access.
     */
    public void markPending()
    {
        pending = true;
        flushOwner();
    }

    /**
     * Applies the edit marked pending.
     */
    public void applyDeferred()
    {
        pending = false;
    }

    public boolean isPending()
    {
        return pending;
    }

    /**
     * Keeps the selection: a pending edit is applied.
     */
    public void commit()
    {
        if (pending)
            applyDeferred();
        active = false;
    }

    /**
     * Drops the selection and its pending edit.
     */
    public void discard()
    {
        pending = false;
        active = false;
        clear();
    }
}
