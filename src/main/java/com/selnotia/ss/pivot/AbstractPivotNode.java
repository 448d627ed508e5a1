/*
 * Base for pivot nodes that keeps an owner field, an optional source node, and previous, next and
 * linked node references that chain nodes together. Subclasses supply item lookup by index,
 * offset, level, key or value, and also prepare, rebuild, update and clear. The add, insert,
 * remove, begin-update, group-reset and flush hooks do nothing unless a subclass overrides them. A
 * node with no source node counts as a root.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;

public abstract class AbstractPivotNode extends ContextBase
  {
    private int level;
    private final FieldValue owner;
    private final FieldValue sourceNode;
    private FieldValue previousNode;
    private FieldValue nextNode;
    private FieldValue linkedNode;

    public AbstractPivotNode (FieldValue owner, FieldValue sourceNode)
      {
        super ();
        this.owner = owner;
        this.sourceNode = sourceNode;
        previousNode = null;
        nextNode = null;
      }
    @Override
    public void copyFrom (Const source, CopyInfo info)
      {
        // The cast runs before any state changes, so a source of another type fails with
        // ClassCastException and leaves this node untouched.
        AbstractPivotNode node = (AbstractPivotNode)source;
        super.copyFrom (source, info);
        // Each link is mapped through getCopy with the shared copy info, so the copy points at
        // copied nodes rather than at the source's nodes; a null link stays null. The owner and
        // source node are final and keep what the constructor set.
        previousNode = ((node.previousNode != null) ? 
                        (FieldValue)node.previousNode.getCopy (info) : null);
        nextNode = ((node.nextNode != null) ? 
                        (FieldValue)node.nextNode.getCopy (info) : null);
        linkedNode = ((node.linkedNode != null) ? 
                        (FieldValue)node.linkedNode.getCopy (info) : null);
      }
    protected abstract CellValue getItemByIndex (int index);
    protected abstract CellValue getItemByOffset (int offset);
    protected abstract int getMinIndex ();
    protected abstract CellValue getItemByLevel (int level);
    protected abstract CellValue getItemByKey (int key);
    protected abstract int getMaxIndex ();
    protected abstract CellValue getItemForValue (com.selnotia.util.CellValue value, com.selnotia.util.EngineContext ec1);
    protected void onItemAdded (CellValue item)
      {
      }
    protected void onItemInserted (CellValue item, int position)
      {
      }
    protected void onItemRemoved (CellValue item, int position)
      {
      }

    protected FieldValue getOwner ()
      {
        return owner;
      }
    protected FieldValue getSourceNode ()
      {
        return sourceNode;
      }
    protected FieldValue getLinkedNode ()
      {
        return linkedNode;
      }
    protected void setLinkedNode (FieldValue node)
      {
        linkedNode = node;
        // Besides storing the link, this keeps the owner's linked flag in step with it: true for a
        // node, false for null. The owner must therefore be non-null.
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
    protected boolean isRoot ()
      {
        return getSourceNode () == null;
      }
    protected FieldValue getPreviousNode ()
      {
        return previousNode;
      }
    protected FieldValue getNextNode ()
      {
        return nextNode;
      }
    protected void setPreviousNode (FieldValue node)
      {
        previousNode = node;
      }
    protected void setNextNode (FieldValue node)
      {
        nextNode = node;
      }
    protected abstract void prepare (boolean force) 
      throws com.selnotia.util.XlsException;
    protected abstract void rebuild (boolean force)
      throws com.selnotia.util.XlsException;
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
    
    protected com.selnotia.util.NumberFormatCode getCellCache (com.selnotia.ss.Workbook book)
      {
        return book.getDefaultFill ();
      }
  }
