package com.selnotia;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.spreadsheet.AnchorBounds;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.ShapeFormatHandler;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.style.DoubleRect;

/**
 * Represents a shape.
 */
public class ShapeObj{

    protected Shape shapeObject;
    int shapeType = 3;

    ShapeObj(Shape shapeImp,short type){
        shapeObject = shapeImp;
        // Always replaces the default of 3; passed on to each ShapeFormat built by getFormat.
        shapeType = type;
    }

    /**
     * Return a format object that you can use to format the shape.
     */
    public ShapeFormat getFormat()throws Exception{
        // The handler comes from the owner of the shape's sheet, picked by the shape's index in
        // its container; load reads the shape's current settings into it before it is wrapped.
        ShapeFormatHandler sheet = (ShapeFormatHandler) SheetImpl.fromRef(shapeObject.container.getSheet()).getOwner().getShapeFormat(shapeObject.container.index);
        sheet.load(shapeObject);
        return new ShapeFormat(sheet,(short)shapeType);
    }

    /**
     * Set a format object that you can use to format the shape.
     */
    public void setFormat(ShapeFormat format){
        // The format's handler is applied onto this shape; it need not come from this shape's own
        // getFormat.
        format.shapeFormat.apply(shapeObject);
    }


    /**
     * Return the left-most position of shape.
     */
    public double getLeft(){
        ShapeAnchor sa = shapeObject.getAnchor();
        // A group child without its own anchor gets one resolved by the sheet from its child
        // bounds into a fresh ControlAnchor; any other anchor must be a ControlAnchor or the cast
        // throws. The four edge getters repeat this resolution on every call and cache nothing.
        if(sa == null && shapeObject.getGroupInfo().isChild()){
            ControlAnchor ctrlAnchor = new ControlAnchor();
            DoubleRect childAnchorCoord = new DoubleRect(shapeObject.getGroupInfo().getChildBounds());
            shapeObject.container.getSheet().setBounds(ctrlAnchor,childAnchorCoord);
            return new AnchorBounds(ctrlAnchor).getLeft();
        }else{
            return new AnchorBounds((ControlAnchor)sa).getLeft();
        }
    }

    /**
     * Return the right-most position of shape.
     */
    public double getRight(){
        ShapeAnchor sa = shapeObject.getAnchor();
        if(sa == null && shapeObject.getGroupInfo().isChild()){
            ControlAnchor ctrlAnchor = new ControlAnchor();
            DoubleRect childAnchorCoord = new DoubleRect(shapeObject.getGroupInfo().getChildBounds());
            shapeObject.container.getSheet().setBounds(ctrlAnchor,childAnchorCoord);
            return new AnchorBounds(ctrlAnchor).getRight();
        }else{
            return new AnchorBounds((ControlAnchor)sa).getRight();
        }
    }

    /**
     * Return the top-most position of shape.
     */
    public double getTop(){
        ShapeAnchor sa = shapeObject.getAnchor();
        if(sa == null && shapeObject.getGroupInfo().isChild()){
            ControlAnchor ctrlAnchor = new ControlAnchor();
            DoubleRect childAnchorCoord = new DoubleRect(shapeObject.getGroupInfo().getChildBounds());
            shapeObject.container.getSheet().setBounds(ctrlAnchor,childAnchorCoord);
            return new AnchorBounds(ctrlAnchor).getTop();
        }else{
            return new AnchorBounds((ControlAnchor)sa).getTop();
        }
    }
    
    /**
     * Return the bottom-most position of shape.
     */
    public double getBottom(){
         ShapeAnchor sa = shapeObject.getAnchor();
        if(sa == null && shapeObject.getGroupInfo().isChild()){
            ControlAnchor ctrlAnchor = new ControlAnchor();
            DoubleRect childAnchorCoord = new DoubleRect(shapeObject.getGroupInfo().getChildBounds());
            shapeObject.container.getSheet().setBounds(ctrlAnchor,childAnchorCoord);
            return new AnchorBounds(ctrlAnchor).getBottom();
        }else{
            return new AnchorBounds((ControlAnchor)sa).getBottom();
        }
    }

    /**
     * Sets the position of the shape.
     */
    public void setPosition(double x1,double y1,double x2,double y2)throws Exception{
        // A placement anchor that is not a ControlAnchor throws ClassCastException.
        ControlAnchor align = (ControlAnchor) shapeObject.getPlacementAnchor();
        align.setPosition(x1, y1, x2, y2);
        // The updated anchor is set back on the shape after its position changes.
        shapeObject.setPlacementAnchor(align);
    }

    /**
     * Indicates autolayout direction by specified shape.
     */
    public void setAutoLayoutDirection(boolean leftToRight)throws Exception{
        shapeObject.setAutoLayoutDirection(leftToRight);
    }
        
    /**
     * Return the position of the shape.
     */
    public ShapePos getPos(){
        ControlAnchor align = (ControlAnchor) shapeObject.getPlacementAnchor();
        // ShapePos takes x1, x2, y1, y2, an order that differs from setPosition's x1, y1, x2, y2.
        return new ShapePos(align.getX1(),align.getX2(),align.getY1(),align.getY2());
    }

    /**
     * Returns the name of the shape.
     */
    public String getName(){
        return shapeObject.getName();
    }

    /**
     * Sets the name of the shape.
     */
    public void setName(String name){
        shapeObject.setName(name);
    }
}
