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
  
  protected ShapeGroup(ShapeGroup source, CopyInfo copyInfo)
  {
    super(source, copyInfo);
  }
  
  ShapeGroup(ShapeModel model, ShapeAnchor anchor)
  {
    super(model, anchor, (short)4);
    initShape();
  }
  
  ShapeGroup(ShapeModel model, ShapeGroup parent)
  {
    super(model, model.getIdSource().nextId(), parent, (short)4, false);
    initShape();
  }
  
  ShapeGroup(ShapeModel model, int shapeId, ShapeGroup parent, Marker paramMarker)
    throws Exception
  {
    super(model, shapeId, parent, (short)4, false);
    initShape();
  }
  
  @Override
  protected Mutable cloneFor(CopyInfo copyInfo)
  {
    return new ShapeGroup(this, copyInfo);
  }
  
  @Override
  protected void copyFrom(Const source, CopyInfo copyInfo)
  {
    super.copyFrom(source, copyInfo);
    ShapeGroup other = (ShapeGroup)source;
    children.copy(other.children, copyInfo);
    for (int i = 0; i < size(); i++) {
      getChildAt(i).setParent(this);
    }
    selection.copy(other.selection, copyInfo);
    index = other.index;
    zOrder = other.zOrder;
  }
  
  /**
   * Appends after the current last child, setting the parent and marking the model modified.
   */
  public void add(Shape shape)
  {
    insert(shape, size());
  }
  
  /**
   * A shape that has no id yet takes the next id of the model that no child holds.
   */
  public void insert(Shape shape, int position)
  {
    if (shape.getShapeId() == 0) {
      int id;
      do {
        id = model.getIdSource().nextId();
      } while (getShapeById(id) != null);
      shape.setShapeId(id);
    }
    shape.setParent(this);
    insertInto(shape, position, true);
    model.markModified();
  }
  
  /**
   * Unlike insert, this sets no parent and does not mark the model modified.
   */
  void append(Shape shape, boolean unregisterFirst)
  {
    insertInto(shape, children.size(), unregisterFirst);
  }
  
  /**
   * When unregisterFirst is true, any existing registration is dropped before the shape is registered
   * again, so a moved shape is registered once.
   */
  void insertInto(Shape shape, int position, boolean unregisterFirst)
  {
    shape.topLevel = false;
    if (unregisterFirst) {
      model.getRegistry().unregister(shape);
    }
    children.insertElement(shape, position);
    model.getRegistry().register(shape);
  }
  
  public IntRect getSelection()
  {
    return selection;
  }
  
  @Override
  public String getLabel(int index)
  {
    return "Group " + index;
  }
  
  public Shape getItem(int index)
  {
    return (Shape)children.get(index);
  }
  
  public int size()
  {
    return children.size();
  }
  
  /**
   * Compares by identity, searching from the last child. Throws if the shape is not a direct
   * child.
   */
  public int indexOf(Shape shape)
    throws XlsException
  {
    int i = size();
    while ((i-- > 0) && (shape != children.get(i))) {}
    if (i < 0) {
      throw new XlsException("InvalidArgument");
    }
    return i;
  }
  
  public Shape getChildAt(int index)
  {
    return (Shape)children.get(index);
  }
  
  public Shape get(int index)
  {
    return getChildAt(index);
  }
  
  public Shape getShape(int index)
  {
    return getChildAt(index);
  }
  
  public int getShapeCount()
  {
    return size();
  }
  
  /**
   * Takes the shape out of the group and the registry of the model. Throws if the shape is not a
   * direct child.
   */
  public void remove(Shape shape)
    throws XlsException
  {
    children.removeRange(indexOf(shape), 1);
    model.getRegistry().unregister(shape);
    model.markModified();
  }
  
  public void register(Shape shape)
  {
    model.getRegistry().register(shape);
  }
  
  /**
   * The child with the shape id, or null.
   */
  public Shape getShapeById(int id)
  {
    for (int i = 0; i < size(); i++) {
      if (getChildAt(i).getShapeId() == id) {
        return getChildAt(i);
      }
    }
    return null;
  }
  
  /**
   * Binds the shape to the sheet of this group and takes the text of its text frame, where it has
   * one, as its text.
   */
  public void bindShape(Shape shape)
  {
    shape.sheet = sheet;
    if (shape.textFrame != null && shape.textFrame.getBody().getText() != null) {
      shape.setText(shape.textFrame.getBody().getText());
    }
  }
  
  /**
   * The first child with the name, or null.
   */
  public Shape findByName(String name)
  {
    for (int i = 0; i < size(); i++) {
      if (name.equals(getChildAt(i).getName())) {
        return getChildAt(i);
      }
    }
    return null;
  }
  
  /**
   * Makes a drawing shape of the kind at the anchor and adds it to the group.
   */
  public ThreadedCommentThread createShape(short kind, ControlAnchor anchor)
  {
    ThreadedCommentThread shape = new ThreadedCommentThread(model, anchor, kind);
    shape.initialize();
    add(shape);
    return shape;
  }
  
  /**
   * Makes a shape of the kind at the anchor and adds it to the group: kind 5 is a chart, 11, 18
   * and 20 are form controls of that type, other kinds are drawing shapes.
   */
  public Shape createShapeOfKind(int kind, ControlAnchor anchor)
  {
    switch (kind) {
    case 5: {
      TextRun chart = new TextRun(SheetImpl.fromRef(sheet), anchor);
      add(chart);
      return chart;
    }
    case 11:
    case 18:
    case 20: {
      CheckBoxObject control = new CheckBoxObject(SheetImpl.fromRef(sheet), anchor);
      control.controlType = ((short)kind);
      control.initialize();
      add(control);
      return control;
    }
    default:
      return createShape((short)kind, anchor);
    }
  }
  
  /**
   * Makes a picture shape, without an image yet, at the anchor and adds it to the group.
   */
  public TextShape createBasicShape(ControlAnchor anchor)
  {
    TextShape picture = new TextShape(model, anchor);
    picture.setImage(new ImageData(null, false));
    picture.initializeText();
    add(picture);
    return picture;
  }
  
  /**
   * Makes a shape of the kind placed at cell coordinates (column and row with their fractions)
   * and adds it to the group.
   */
  public Shape addShape(int kind, double x1, double y1, double x2, double y2)
  {
    ControlAnchor anchor = new ControlAnchor();
    anchor.setPosition(x1, y1, x2, y2);
    return createShapeOfKind(kind, anchor);
  }
  
  /**
   * Makes an auto shape of the geometry's type (rectangle, oval, line or text box) placed at cell
   * coordinates and adds it to the group: a text box is a shape of kind 3, the others of kind 1;
   * the type is its preset style, as the drawing writer names its geometry.
   */
  public Shape addShape(AutoShapeGeometry geometry, double x1, double y1, double x2, double y2)
  {
    Shape shape = addShape(geometry.getShapeType() == 3 ? 3 : 1, x1, y1, x2, y2);
    shape.getFormat().setPresetStyle(geometry.getShapeType());
    return shape;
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
  
  public void setZOrder(int zOrder)
  {
    this.zOrder = zOrder;
  }
  
  public void setSelection(IntRect selection)
  {
    this.selection.assign(selection);
  }
  
  /**
   * Children are painted from last to first, then the group itself.
   */
  @Override
  public void paint(RenderContext context)
  {
    int i = size();
    while (i-- > 0) {
      getChildAt(i).paint(context);
    }
    super.paint(context);
  }
  
  @Override
  public void refresh()
  {
    for (int i = 0; i < size(); i++) {
      getChildAt(i).refresh();
    }
  }
}
