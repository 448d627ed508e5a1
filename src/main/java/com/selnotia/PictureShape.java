package com.selnotia;

import com.selnotia.image.ImageUtil;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.TextShape;

/**
 * Represents a picture shape.
 */
public class PictureShape extends ShapeObj{
	
	PictureShape(Shape shapeImp, short type){
		super(shapeImp,type);
	}
	
	/**
	 * Return picture data
	 */
	public byte[] getPictureData() throws Exception{
		// Picture data exists only when the shape is a TextShape; otherwise the data getters
		// throw, the size getters return 0 and the setters do nothing.
		if(shapeObject instanceof TextShape){
			return ((TextShape) shapeObject).getImageData();
		}
		throw new Exception("No image found");		
	}
	
	/**
	 * Return picture type
	 */
	public int getPictureType() throws Exception{
		if(shapeObject instanceof TextShape){
			// The type is detected from the image bytes starting at offset 0.
			return ImageUtil.detectType(((TextShape) shapeObject).getImageData(), 0);
		}
		throw new Exception("No image found");
	}
	
	/**
	 * Return image object width in EMUs, 1pt = 12700 EMUs, 1 Pixel = 9525 EMUs
	 */
	public int getWidthEmu(){
		// Sizes are in EMUs: a 100 pixel width reads as 952500, a 72 point width as 914400.
		if(shapeObject instanceof TextShape){
			return ((TextShape) shapeObject).getImageSize().width;
		}
		return 0;		
	}
	
	/**
	 * Return image object height in EMUs, 1pt = 12700 EMUs, 1 Pixel = 9525 EMUs
	 */
	public int getHeightEmu(){
		if(shapeObject instanceof TextShape){
			return ((TextShape) shapeObject).getImageSize().height;
		}
		return 0;
	}
	
	/**
	 * Sets whether locked the aspect ratio of shape when resize
	 */
	public void setAspectRatioLocked(boolean locked){
		if(shapeObject instanceof TextShape){
			((TextShape) shapeObject).setBoolProperty((short) 0x78, locked);
		}
	}
	
	/**
	 * Sets the picture size by pixels 
	 */
	public void setSizePixels(int width,int height){
		if(shapeObject instanceof TextShape){
			((TextShape) shapeObject).setSizePixels(width,height);
		}
	}
	
	/**
	 * Sets the picture size by EMUs(12700 EMUs per point) 
	 */
	public void setSizeEMUs(long width,long height){
		if(shapeObject instanceof TextShape){
			((TextShape) shapeObject).setSizeEMUs(width,height);
		}
	}
	
}
