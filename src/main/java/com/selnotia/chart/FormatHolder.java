/*
 * Base for format holders whose effective content state is either a private TypedBlock override
 * or, without one, the container the subclass returns. The applied flag says an override is
 * wanted. beginBlock sets it and drops any old block, and applyFormat then builds the block,
 * applies the workbook style and discards it again if it ends up matching the container.
 * Subclasses supply the label text, page setup, styles and index values. Binding exposes the
 * holder's state to a label listener.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableBase;
import com.selnotia.util.Mutable;

public abstract class FormatHolder extends CopyableBase {
    private TypedBlock block;
    /**
     * True while an override is wanted, even before the block exists.
     */
    public boolean applied;

    FormatHolder(){
        //for subclass
    }

    public FormatHolder(FormatHolder source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const in, CopyInfo info) {
        FormatHolder source = (FormatHolder)in;
        // The block is duplicated through copyOf with the same CopyInfo, and the flag is copied
        // before the base state.
        block = (TypedBlock)FormatUtil.copyOf((Const) source.block, info);
        applied = source.applied;
        super.copy(source, info);
    }

    public abstract int getPrimaryIndex();

    public abstract boolean isDefined();

    public abstract com.selnotia.util.TextRunBuilder translate(com.selnotia.util.TextRunBuilder buf);

    public abstract PageSetup getPageSetup();

    public abstract boolean isSupported();

    public abstract boolean isEditable();

    public abstract int getKindIndex();

    public abstract GroupContainer getContainer();

    public abstract int getTertiaryIndex();

    public abstract CellFormat getCellFormat();

    public abstract int getSecondaryIndex();

    public abstract FrameStyle getStyleRef();

    public void clearBlock() {
        block = null;
    }

    /**
     * Creates the block only once, seeded from the container, and returns the existing one after
     * that.
     */
    public ContentState ensureBlock() {
        if (!hasBlock()) {
            block = new TypedBlock(getCellRange(),
                    (short) 1);
                    block.initFrom(getContainer());
        }
        return block;
    }

    public final boolean hasBlock() {
        return block != null;
    }

    public ContentState getActive() {
        return getCurrent();
    }

    /**
     * Callers see the override when it exists and otherwise the shared container state.
     */
    public ContentState getCurrent() {
        if(hasBlock()) {
            return block;
        }else{
            return getContainer();
        }
    }

    /**
     * Changes are forwarded only to an existing override; without a block they are ignored here.
     */
    void applyTo(com.selnotia.util.SortedConstList e) {
        if(hasBlock()){
            block.applyChange(e);
        }
    }

    void flushBlock() {
        if(hasBlock()) {
            block.flush();
        }
    }

    void dropBlock() {
        clearBlock();
    }

    void finishBlock() {
        if(hasBlock()) {
            block.finish();
        }
    }

    void beginBlock() {
        clearBlock();
        applied = true;
    }

    /**
     * True between beginBlock and the next ensureBlock.
     */
    public boolean isPendingBlock() {
        return isApplied() && !hasBlock();
    }

    public boolean isApplied() {
       return applied;
    }

    // hook for subclasses, does nothing here
    void setApplied(boolean on) {
    }

    public com.selnotia.style.TextStyleData getTextStyle() {
        return getContainer().getTextStyle();
    }

    ChartSheet getCellRange() {
        return getContainer().chartSheet;
    }

    /**
     * Not applied: any block is dropped. Applied and forced without a block: nothing happens.
     * Otherwise the block is created if needed, styled, and dropped when it equals the container,
     * so an override that matches the container does not remain.
     */
    void applyFormat(Workbook book, boolean forced) {
        if(isApplied()) {
            if(!forced || hasBlock()) {
                ContentState source = ensureBlock();
                source.applyStyle(book);
                if(source.matches(getContainer())){
                    clearBlock();
                }
            }
        }else{
            clearBlock();
        }
    }

    public void reset() {
        clearBlock();
        if(isApplied()) {
            applied = false;
            // The container is refreshed while applied is already false; the setApplied call after
            // it reaches only the hook, which leaves applied false in this class.
            getContainer().refresh(this);
            setApplied(true);
        }
    }

    public Listener createBinding(AbstractLabelCopy label) {
        return new Binding(label);
    }

    public class Binding extends ContentState.Base implements Listener {

        private Binding(AbstractLabelCopy label) {
            // The base state is fixed to whatever getCurrent returns at creation, while isActive
            // and isSet read the holder live.
            super(FormatHolder.this.getCurrent(), label);
        }

        public void setApplied(boolean on) {
            FormatHolder.this.applied = on;
        }

        @Override
        public boolean isActive() {
            return FormatHolder.this.isApplied();
        }

        @Override
        public boolean isSet() {
            return FormatHolder.this.hasBlock();
        }

        public FormatHolder owner() {
            return FormatHolder.this;
        }
    }
}
