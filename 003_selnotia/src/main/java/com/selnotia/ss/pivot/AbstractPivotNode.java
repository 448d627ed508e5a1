package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;

/**
 * Base for the group items of a field. owner is the field they belong to, and sourceNode is the
 * field they derive from (null for a root). previousNode, nextNode and linkedNode chain derived
 * fields together.
 */
public abstract class AbstractPivotNode extends ContextBase
  {
    private int level;
    private final CacheField owner;
    private final CacheField sourceNode;
    private CacheField previousNode;
    private CacheField nextNode;
    private CacheField linkedNode;

    public AbstractPivotNode (CacheField owner, CacheField sourceNode)
      {
        super ();
        this.owner = owner;
        this.sourceNode = sourceNode;
        previousNode = null;
        // linkedNode also starts out null.
        nextNode = null;
      }
    @Override
    public void copyFrom (Const source, CopyInfo info)
      {
        AbstractPivotNode node = (AbstractPivotNode)source;
        super.copyFrom (source, info);
        // Links are mapped through CopyInfo so a copy points at copies of its neighbours, not at
        // the originals.
        previousNode = ((node.previousNode != null) ? 
                        (CacheField)node.previousNode.getCopy (info) : null);
        nextNode = ((node.nextNode != null) ? 
                        (CacheField)node.nextNode.getCopy (info) : null);
        linkedNode = ((node.linkedNode != null) ? 
                        (CacheField)node.linkedNode.getCopy (info) : null);
      }
    /**
     * Subclasses map an index, offset, level, key or cell value to a shared item.
     */
    protected abstract SharedItem getItemByIndex (int index);
    protected abstract SharedItem getItemByOffset (int offset);
    protected abstract int getMinIndex ();
    protected abstract SharedItem getItemByLevel (int level);
    protected abstract SharedItem getItemByKey (int key);
    protected abstract int getMaxIndex ();
    protected abstract SharedItem getItemForValue (com.selnotia.util.CellValue value, com.selnotia.util.EngineContext ec1);
    protected void onItemAdded (SharedItem item)
      {
      }
    protected void onItemInserted (SharedItem item, int position)
      {
      }
    protected void onItemRemoved (SharedItem item, int position)
      {
      }

    protected CacheField getOwner ()
      {
        return owner;
      }
    protected CacheField getSourceNode ()
      {
        return sourceNode;
      }
    protected CacheField getLinkedNode ()
      {
        return linkedNode;
      }
    /**
     * Also sets the owner's linked flag. Passing null clears it.
     */
    protected void setLinkedNode (CacheField node)
      {
        linkedNode = node;
        owner.setLinked (node != null);
      }
    protected int getLevel ()
      {
        return level;
      }
    protected void setLevel (int value)
      {
        level = value;
      }
    /**
     * A root node is not derived from another field.
     */
    protected boolean isRoot ()
      {
        return getSourceNode () == null;
      }
    protected CacheField getPreviousNode ()
      {
        return previousNode;
      }
    protected CacheField getNextNode ()
      {
        return nextNode;
      }
    protected void setPreviousNode (CacheField node)
      {
        previousNode = node;
      }
    protected void setNextNode (CacheField node)
      {
        nextNode = node;
      }
    protected abstract void prepare (boolean force) 
      throws com.selnotia.util.XlsException;
    protected abstract void rebuild (boolean force)
      throws com.selnotia.util.XlsException;
    /**
     * These hooks do nothing by default. Subclasses override the ones they need.
     */
    protected void onBeginUpdate ()
      {
      }
    protected void onGroupReset ()
      {
      }
    protected void flushPending ()
      {
      }
    protected abstract void updateItems ();
    protected abstract void clearItems ();
    
    /**
     * The default uses the workbook's getDefaultFill. Subclasses may override.
     */
    protected com.selnotia.util.NumberFormatCode getCellCache (com.selnotia.ss.Workbook book)
      {
        return book.getDefaultFill ();
      }
  }
