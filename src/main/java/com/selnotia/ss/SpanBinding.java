package com.selnotia.ss;

import com.selnotia.util.CopyInfo;

/**
 * Common base class for objects which keep a persistent reference to a pair of sheets, sheet
 * contexts or cell blocks.
 */
public abstract class SpanBinding extends CopyInfo {
    private SheetContext startNode;
    private SheetContext endNode;
    private Worksheet startSheet;
    private Worksheet endSheet;
    private CellBlock endBlock;
    private CellBlock startBlock;
    /**
     * Defaults: sheetMismatch and nodeSame start at 1, blockSame at 0. Each hasDistinct method
     * reports the matching field being 0.
     */
    private int sheetMismatch = 1;
    private int nodeSame = 1;
    private int blockSame;
    private short flags = 0;

    public SpanBinding() {
        this(null);
    }

    protected SpanBinding(CopyInfo copyinfo) {
        super(copyinfo);
        // carry the copy mode over into the high flag bits
        if (copyinfo != null) {
            // A primary copy sets bit 0x8000, a secondary one 0x4000. Any non-zero flags make
            // every hasDistinct method return false.
            if (copyinfo.isPrimaryCopy()) flags |= 0x8000;
            else if (copyinfo.isSecondaryCopy()) flags |= 0x4000;
        }
    }

    public SpanBinding(Worksheet minimum, Worksheet maximum) {
        this();
        setSheets(minimum, maximum);
    }

    public SpanBinding(SheetContext startNode, SheetContext endNode) {
        this();
        setNodes(startNode, endNode);
    }

    /** Returns whether the two sheets this object references are distinct */
    public boolean hasDistinctSheets() {
        return flags == 0 && sheetMismatch == 0;
    }

    /** Returns whether the two nodes this object references are distinct */
    public boolean hasDistinctNodes() {
        return flags == 0 && nodeSame == 0;
    }

    /** Returns whether the two blocks this object references are distinct */
    public boolean hasDistinctBlocks() {
        return flags == 0 && blockSame == 0;
    }

    /** Returns whether this object is "detached", i.e. has no end sheet */
    public final boolean isDetached() {
        return endSheet == null;
    }

    /**
     * Establishes the sheets this object references. When the sheets differ, the start sheet is notified of the binding.
     */
    protected void setSheets(Worksheet startSheet, Worksheet endSheet) {
        // Always resets nodeSame to 0, so setNodes must fix nodeSame after this call. When the
        // sheets differ, startSheet must be non-null for linkBinding.
        this.startSheet = startSheet;
        this.endSheet = endSheet;
        nodeSame = 0;
        sheetMismatch = this.startSheet != this.endSheet ? 0 : 1;
        if (startSheet != endSheet)
            startSheet.linkBinding(endSheet, this);
    }

    /**
     * Establishes the SheetNodes this object references. When the nodes differ, the end node is notified of the binding.
     */
    protected void setNodes(SheetContext startNode, SheetContext endNode) {
        // setSheets runs first because it clears nodeSame, which is then set back to 1 for
        // identical nodes. Both nodes must be non-null.
        setSheets(startNode.sheet, endNode.sheet);
        this.endNode = endNode;
        this.startNode = startNode;
        if (endNode == startNode)
            nodeSame = 1;
        else endNode.addBinding(startNode, this);
    }

    /**
     * Establishes the CellBlocks this object references. The blocks are not notified.
     */
    protected void setBlocks(CellBlock startBlock, CellBlock endBlock) {
        // Through setSheets, this also resets nodeSame to 0.
        setSheets(startBlock.worksheet, endBlock.worksheet);
        this.endBlock = endBlock;
        this.startBlock = startBlock;
        blockSame = endBlock != startBlock ? 0 : 1;
    }

    /** Detaches this object from any CellBlocks it references. */
    protected void clearBlocks() {
        startBlock = null;
        endBlock = null;
        // Cleared blocks count as the same, so hasDistinctBlocks becomes false.
        blockSame = 1;
    }

    protected short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    @Override
    public boolean isPrimaryCopy() {
        // True when bit 15 (0x8000) is set.
        return (flags & ~0x7fff) != 0;
    }

    @Override
    public boolean isSecondaryCopy() {
        return (flags & 0x4000) != 0;
    }

    public SheetContext getStartNode() {
        return startNode;
    }

    public SheetContext getEndNode() {
        return endNode;
    }

    public Worksheet getStartSheet() {
        return startSheet;
    }

    public Worksheet getEndSheet() {
        return endSheet;
    }
}
