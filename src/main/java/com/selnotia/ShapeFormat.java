package com.selnotia;

import com.selnotia.drawing.GradientFill;
import com.selnotia.spreadsheet.Alignment;
import com.selnotia.spreadsheet.ShapeFormatHandler;
import com.selnotia.style.RgbColor;

/**
 * Represents the object corresponds to the format of a shape.
 */
public class ShapeFormat{

    /**
     * Holds the format state; ShapeObj.setFormat applies it to a shape through this field.
     */
    protected ShapeFormatHandler shapeFormat;
    int type = 3;

    /**
     * The object won't be moved or resized with cells.
     */
    public static final int PlacementFreeFloating = 0;
    /**
     * The object will be moved with cells, but not resized. Object size will remain constant.
     */
    public static final int PlacementMove = 1;
    /**
     * The object will be moved and resized with cells.
     */
    public static final int PlacementMoveAndSize = 2;

    ShapeFormat(ShapeFormatHandler shapeImp,short type){
        shapeFormat = shapeImp;
        // The constructor always replaces the default type of 3.
        this.type = type;
    }
    

    /**
	* Get the object's placement.
	*/
	public int getPlacementStyle(){
		Alignment.Horizontal h = shapeFormat.getAlignable().getAlignment();
		if(h == Alignment.FREE_FLOATING)
    		return 0;
    	else if(h == Alignment.MOVE_ONLY)
        	return 1;
        else if(h == Alignment.MOVE_AND_SIZE)
			return 2;
		// Placements other than the three known ones read as -1.
		return -1;
	}


	public void setPlacementStyle(int placement) {
		// Values outside 0 to 2 leave the placement unchanged.
		if (placement == 0){
			shapeFormat.getAlignable().setAlignment(Alignment.FREE_FLOATING);
		}else if (placement == 1){
			shapeFormat.getAlignable().setAlignment(Alignment.MOVE_ONLY);
		}
		if (placement == 2){
			shapeFormat.getAlignable().setAlignment(Alignment.MOVE_AND_SIZE);
		}
	}

    public void setFill(int fillColor){
        GradientFill f = shapeFormat.getFill();
        // The old fill is reset before both colors are set to the same value.
        f.resetFill();
        f.setFgColor(new RgbColor(fillColor,fillColor));
        f.setBgColor(new RgbColor(fillColor,fillColor));
    }

}
