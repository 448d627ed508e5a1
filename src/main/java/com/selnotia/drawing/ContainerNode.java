package com.selnotia.drawing;

public class ContainerNode
  extends ChildNode
{
  private ChildNode firstChild;
  boolean hasGeometry, hasText;
  boolean dirty = true;
  
  public ChildNode getFirstChild()
  {
    return firstChild;
  }
  
  /**
   * Children are invalidated before this node.
   */
  @Override
  public void invalidate()
  {
    ChildNode localChildNode = firstChild;
    while (localChildNode != null)
    {
      localChildNode.invalidate();
      localChildNode = localChildNode.next();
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
  
  /**
   * Nested containers are marked too, so a rebuild reaches the whole subtree.
   */
  void markDirty()
  {
    ChildNode localChildNode = firstChild;
    while (localChildNode != null)
    {
      if (localChildNode.isContainer()) {
        ((ContainerNode)localChildNode).markDirty();
      }
      localChildNode = localChildNode.next();
    }
    dirty = true;
  }
  
  /**
   * Detaches the old child list and rebuilds it in the group's shape order. Existing nodes are
   * moved over and new ones are made only for unmatched shapes. When options are disabled, no node
   * is kept.
   */
  void rebuild()
  {
    ShapeHandle localShapeHandle = getHandle();
    Drawing localDrawing = localShapeHandle.drawing;
    localDrawing.prepare();
    
    ChildNode localChildNode = firstChild;
    firstChild = null;
    
    Object localObject = null;
    if (localDrawing.options.isEnabled())
    {
      ShapeGroup localShapeGroup = (ShapeGroup)getShape();
      
      hasText = false;
      hasGeometry = false;
      for (int i = 0; i < localShapeGroup.size(); i++)
      {
        Shape localShape = localShapeGroup.getChildAt(i);
        if (acceptsItem(localShape))
        {
          // reuse an existing node for this shape when there is one
          ChildNode localChildNode1 = findNode(localChildNode, localShape);
          if (localChildNode1 == null)
          {
            localChildNode1 = localDrawing.createNode(localShape);
            localChildNode1.attach(localShape, false, localShapeHandle, this);
          }
          else
          {
            localChildNode = localChildNode1.unlink(localChildNode);
          }
          // localObject is the previously placed node, so the order follows the shapes.
          firstChild = localChildNode1.linkAfter(firstChild, (ChildNode)localObject);
          localObject = localChildNode1;
          
          localChildNode1.layout();
          hasGeometry |= localChildNode1.hasGeometry();
          hasText |= localChildNode1.hasText();
          // Nested containers rebuild right away if they are dirty.
          if (localChildNode1.isContainer()) {
            ((ContainerNode)localChildNode1).refreshIfDirty();
          }
        }
      }
    }
    // nodes left over no longer belong to a child shape
    while (localChildNode != null)
    {
      localChildNode.detach();
      localChildNode = localChildNode.unlink(localChildNode);
    }
    dirty = false;
  }
  
  /**
   * The default accepts every shape. An override can leave shapes without nodes.
   */
  protected boolean acceptsItem(Shape paramShape)
  {
    return true;
  }
  
  /**
   * Rebuilds the children first, so update never walks a stale list.
   */
  @Override
  public void update()
  {
    refreshIfDirty();
    ChildNode localChildNode = firstChild;
    while (localChildNode != null)
    {
      localChildNode.update();
      localChildNode = localChildNode.next();
    }
    super.update();
  }
}
