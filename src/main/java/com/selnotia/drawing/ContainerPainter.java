package com.selnotia.drawing;

public class ContainerPainter
  extends NodeVisitor
{
  ContainerPainter(Drawing paramDrawing)
  {
    super(paramDrawing);
  }
  
  @Override
  void enter(Canvas paramCanvas, ChildNode paramChildNode) {}
  
  /**
   * Each linked child paints through its own visitor. enter and leave do nothing for containers.
   */
  @Override
  void paintChildren(Canvas paramCanvas, ChildNode paramChildNode)
  {
    ChildNode localChildNode = ((ContainerNode)paramChildNode).getFirstChild();
    while (localChildNode != null)
    {
      localChildNode.getVisitor().paintNode(paramCanvas, localChildNode);
      localChildNode = localChildNode.next();
    }
  }
  
  @Override
  void leave(Canvas paramCanvas, ChildNode paramChildNode) {}
}
