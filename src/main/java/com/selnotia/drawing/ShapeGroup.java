package com.selnotia.drawing;

import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.TextRun;
import com.selnotia.style.IntRect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Marker;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.XlsException;

public class ShapeGroup
  extends Shape
{
  public MutableArray children = new MutableArray(Shape.class);
  private IntRect selection = new IntRect();

  /**
   * Index of the group among the drawings of its sheet.
   */
  public int index;
  private int zOrder;
  
  /**
   * The top-level group of a sheet's drawing, with a model of its own.
   */
  public ShapeGroup(DrawingOwner owner)
  {
    super(new ShapeModel(), null, (short)4);
    model.content = this;
    sheet = owner;
    initShape();
  }
  
  protected ShapeGroup(ShapeGroup paramShapeGroup, CopyInfo paramCopyInfo)
  {
    super(paramShapeGroup, paramCopyInfo);
  }
  
  ShapeGroup(ShapeModel paramShapeModel, ShapeAnchor paramShapeAnchor)
  {
    super(paramShapeModel, paramShapeAnchor, (short)4);
    initShape();
  }
  
  ShapeGroup(ShapeModel paramShapeModel, ShapeGroup paramShapeGroup)
  {
    super(paramShapeModel, paramShapeModel.getIdSource().nextId(), paramShapeGroup, (short)4, false);
    initShape();
  }
  
  ShapeGroup(ShapeModel paramShapeModel, int paramInt, ShapeGroup paramShapeGroup, Marker paramMarker)
    throws Exception
  {
    super(paramShapeModel, paramInt, paramShapeGroup, (short)4, false);
    initShape();
  }
  
  @Override
  protected Mutable cloneFor(CopyInfo paramCopyInfo)
  {
    return new ShapeGroup(this, paramCopyInfo);
  }
  
  @Override
  protected void copyFrom(Const paramConst, CopyInfo paramCopyInfo)
  {
    super.copyFrom(paramConst, paramCopyInfo);
    ShapeGroup localShapeGroup = (ShapeGroup)paramConst;
    children.copy(localShapeGroup.children, paramCopyInfo);
    for (int i = 0; i < size(); i++) {
      getChildAt(i).setParent(this);
    }
    selection.copy(localShapeGroup.selection, paramCopyInfo);
    index = localShapeGroup.index;
    zOrder = localShapeGroup.zOrder;
  }
  
  /**
   * Appends after the current last child, setting the parent and marking the model modified.
   */
  public void add(Shape paramShape)
  {
    insert(paramShape, size());
  }
  
  /**
   * A shape that has no id yet takes the next id of the model that no child holds.
   */
  public void insert(Shape paramShape, int paramInt)
  {
    if (paramShape.getShapeId() == 0) {
      int id;
      do {
        id = model.getIdSource().nextId();
      } while (getShapeById(id) != null);
      paramShape.setShapeId(id);
    }
    paramShape.setParent(this);
    insertInto(paramShape, paramInt, true);
    model.markModified();
  }
  
  /**
   * Unlike insert, this sets no parent and does not mark the model modified.
   */
  void append(Shape paramShape, boolean paramBoolean)
  {
    insertInto(paramShape, children.size(), paramBoolean);
  }
  
  /**
   * When paramBoolean is true, any existing registration is dropped before the shape is registered
   * again, so a moved shape is registered once.
   */
  void insertInto(Shape paramShape, int paramInt, boolean paramBoolean)
  {
    paramShape.topLevel = false;
    if (paramBoolean) {
      model.getRegistry().unregister(paramShape);
    }
    children.insertElement(paramShape, paramInt);
    model.getRegistry().register(paramShape);
  }
  
  public IntRect getSelection()
  {
    return selection;
  }
  
  @Override
  public String getLabel(int paramInt)
  {
    return "Group " + paramInt;
  }
  
  public Shape getItem(int paramInt)
  {
    return (Shape)children.get(paramInt);
  }
  
  public int size()
  {
    return children.size();
  }
  
  /**
   * Compares by identity, searching from the last child. Throws if the shape is not a direct
   * child.
   */
  public int indexOf(Shape paramShape)
    throws XlsException
  {
    int i = size();
    while ((i-- > 0) && (paramShape != children.get(i))) {}
    if (i < 0) {
      throw new XlsException("InvalidArgument");
    }
    return i;
  }
  
  public Shape getChildAt(int paramInt)
  {
    return (Shape)children.get(paramInt);
  }
  
  public Shape get(int paramInt)
  {
    return getChildAt(paramInt);
  }
  
  public Shape getShape(int paramInt)
  {
    return getChildAt(paramInt);
  }
  
  public int getShapeCount()
  {
    return size();
  }
  
  /**
   * Takes the shape out of the group and the registry of the model. Throws if the shape is not a
   * direct child.
   */
  public void remove(Shape paramShape)
    throws XlsException
  {
    children.removeRange(indexOf(paramShape), 1);
    model.getRegistry().unregister(paramShape);
    model.markModified();
  }
  
  public void register(Shape paramShape)
  {
    model.getRegistry().register(paramShape);
  }
  
  /**
   * The child with the shape id, or null.
   */
  public Shape getShapeById(int paramInt)
  {
    for (int i = 0; i < size(); i++) {
      if (getChildAt(i).getShapeId() == paramInt) {
        return getChildAt(i);
      }
    }
    return null;
  }
  
  /**
   * Binds the shape to the sheet of this group and takes the text of its text frame, where it has
   * one, as its text.
   */
  public void bindShape(Shape paramShape)
  {
    paramShape.sheet = sheet;
    if (paramShape.textFrame != null && paramShape.textFrame.getBody().getText() != null) {
      paramShape.setText(paramShape.textFrame.getBody().getText());
    }
  }
  
  /**
   * The first child with the name, or null.
   */
  public Shape findByName(String paramString)
  {
    for (int i = 0; i < size(); i++) {
      if (paramString.equals(getChildAt(i).getName())) {
        return getChildAt(i);
      }
    }
    return null;
  }
  
  /**
   * Makes a drawing shape of the kind at the anchor and adds it to the group.
   */
  public ThreadedCommentThread createShape(short paramShort, ControlAnchor paramControlAnchor)
  {
    ThreadedCommentThread localShape = new ThreadedCommentThread(model, paramControlAnchor, paramShort);
    localShape.initialize();
    add(localShape);
    return localShape;
  }
  
  /**
   * Makes a shape of the kind at the anchor and adds it to the group: kind 5 is a chart, 11, 18
   * and 20 are form controls of that type, other kinds are drawing shapes.
   */
  public Shape createShapeOfKind(int paramInt, ControlAnchor paramControlAnchor)
  {
    switch (paramInt) {
    case 5: {
      TextRun localTextRun = new TextRun(SheetImpl.fromRef(sheet), paramControlAnchor);
      add(localTextRun);
      return localTextRun;
    }
    case 11:
    case 18:
    case 20: {
      CheckBoxObject localCheckBoxObject = new CheckBoxObject(SheetImpl.fromRef(sheet), paramControlAnchor);
      localCheckBoxObject.controlType = ((short)paramInt);
      localCheckBoxObject.initialize();
      add(localCheckBoxObject);
      return localCheckBoxObject;
    }
    default:
      return createShape((short)paramInt, paramControlAnchor);
    }
  }
  
  /**
   * Makes a picture shape, without an image yet, at the anchor and adds it to the group.
   */
  public TextShape createBasicShape(ControlAnchor paramControlAnchor)
  {
    TextShape localTextShape = new TextShape(model, paramControlAnchor);
    localTextShape.setImage(new ImageData(null, false));
    localTextShape.initializeText();
    add(localTextShape);
    return localTextShape;
  }
  
  /**
   * Makes a shape of the kind placed at cell coordinates (column and row with their fractions)
   * and adds it to the group.
   */
  public Shape addShape(int paramInt, double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4)
  {
    ControlAnchor localControlAnchor = new ControlAnchor();
    localControlAnchor.setPosition(paramDouble1, paramDouble2, paramDouble3, paramDouble4);
    return createShapeOfKind(paramInt, localControlAnchor);
  }
  
  /**
   * Makes an auto shape of the geometry's type (rectangle, oval, line or text box) placed at cell
   * coordinates and adds it to the group: a text box is a shape of kind 3, the others of kind 1;
   * the type is its preset style, as the drawing writer names its geometry.
   */
  public Shape addShape(AutoShapeGeometry paramAutoShapeGeometry, double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4)
  {
    Shape localShape = addShape(paramAutoShapeGeometry.getShapeType() == 3 ? 3 : 1, paramDouble1, paramDouble2, paramDouble3, paramDouble4);
    localShape.getFormat().setPresetStyle(paramAutoShapeGeometry.getShapeType());
    return localShape;
  }
  
  /**
   * Puts the sizes, in twips, of the anchor's first and last columns and rows into leftWidth,
   * rightWidth, topHeight and bottomHeight of sizes.
   */
  public void measureAnchor(ShapeAnchor anchor, com.selnotia.style.DoubleRect sizes)
  {
    getSheet().measureAnchor(anchor, sizes);
  }

  public DrawingOwner getSheet()
  {
    return sheet;
  }
  
  public ShapeModel getModel()
  {
    return model;
  }
  
  public ShapeModel.Registry getRegistry()
  {
    return model.getRegistry();
  }
  
  public int getZOrder()
  {
    return zOrder;
  }
  
  public void setZOrder(int paramInt)
  {
    zOrder = paramInt;
  }
  
  public void setSelection(IntRect paramIntRect)
  {
    selection.assign(paramIntRect);
  }
  
  /**
   * Children are painted from last to first, then the group itself.
   */
  @Override
  public void paint(RenderContext paramPaintContext)
  {
    int i = size();
    while (i-- > 0) {
      getChildAt(i).paint(paramPaintContext);
    }
    super.paint(paramPaintContext);
  }
  
  @Override
  public void refresh()
  {
    for (int i = 0; i < size(); i++) {
      getChildAt(i).refresh();
    }
  }
}
