/*
 * Keeps a container's child nodes as a linked list matching the child shapes of its ShapeGroup,
 * and rebuilds that list lazily when it is marked dirty. rebuild reuses a node found for each
 * shape, creates nodes for the rest, relinks them in shape order and detaches the leftovers.
 * update and refreshIfDirty trigger the rebuild, and markDirty flags a whole subtree.
 */
package com.selnotia.drawing;

public class ContainerNode
  extends ChildNode
{
  private ChildNode firstChild;
  /**
   * OR of the children's flags, recomputed by rebuild only while the drawing options are enabled.
   */
  boolean hasGeometry, hasText;
  /**
   * Starts true so the first update builds the child list.
   */
  boolean dirty = true;
  
  public ChildNode getFirstChild()
  {
    return firstChild;
  }
  
  @Override
  public void invalidate()
  {
    ChildNode child = firstChild;
    while (child != null)
    {
      child.invalidate();
      child = child.next();
    }
    super.invalidate();
  }
  
  @Override
  public boolean isContainer()
  {
    return true;
  }
  
  void refreshIfDirty()
  {
    if (dirty) {
      rebuild();
    }
  }
  
  void markDirty()
  {
    // Recurses so that every nested container also rebuilds when it is next refreshed.
    ChildNode child = firstChild;
    while (child != null)
    {
      if (child.isContainer()) {
        ((ContainerNode)child).markDirty();
      }
      child = child.next();
    }
    dirty = true;
  }
  
  void rebuild()
  {
    ShapeHandle handle = getHandle();
    Drawing drawing = handle.drawing;
    drawing.prepare();
    
    // The old list is set aside so matched nodes can be moved out of it into a new list; whatever
    // is left afterwards gets detached.
    ChildNode oldChildren = firstChild;
    firstChild = null;
    
    Object previous = null;
    // With options disabled no node is kept, so every old child is detached below.
    if (drawing.options.isEnabled())
    {
      ShapeGroup group = (ShapeGroup)getShape();
      
      hasText = false;
      hasGeometry = false;
      for (int i = 0; i < group.size(); i++)
      {
        Shape shape = group.getChildAt(i);
        if (acceptsItem(shape))
        {
          // reuse an existing node for this shape when there is one
          ChildNode node = findNode(oldChildren, shape);
          if (node == null)
          {
            node = drawing.createNode(shape);
            node.attach(shape, false, handle, this);
          }
          else
          {
            // Taken out of the old list so the cleanup loop does not detach it.
            oldChildren = node.unlink(oldChildren);
          }
          // previous is the previously placed node, so the order follows the shapes.
          firstChild = node.linkAfter(firstChild, (ChildNode)previous);
          previous = node;
          
          node.layout();
          hasGeometry |= node.hasGeometry();
          hasText |= node.hasText();
          if (node.isContainer()) {
            ((ContainerNode)node).refreshIfDirty();
          }
        }
      }
    }
    // nodes left over no longer belong to a child shape
    while (oldChildren != null)
    {
      oldChildren.detach();
      oldChildren = oldChildren.unlink(oldChildren);
    }
    dirty = false;
  }
  
  protected boolean acceptsItem(Shape shape)
  {
    return true;
  }
  
  @Override
  public void update()
  {
    // Rebuilds first so the loop updates the current children.
    refreshIfDirty();
    ChildNode child = firstChild;
    while (child != null)
    {
      child.update();
      child = child.next();
    }
    super.update();
  }
}
