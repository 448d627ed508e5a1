/*
 * Paints a container node by handing each child, in list order, to that child's own visitor;
 * entering and leaving a container draw nothing.
 */
package com.selnotia.drawing;

public class ContainerPainter
  extends NodeVisitor
{
  ContainerPainter(Drawing drawing)
  {
    super(drawing);
  }
  
  @Override
  void enter(Canvas canvas, ChildNode node) {}
  
  @Override
  void paintChildren(Canvas canvas, ChildNode node)
  {
    ChildNode child = ((ContainerNode)node).getFirstChild();
    while (child != null)
    {
      child.getVisitor().paintNode(canvas, child);
      child = child.next();
    }
  }
  
  @Override
  void leave(Canvas canvas, ChildNode node) {}
}
