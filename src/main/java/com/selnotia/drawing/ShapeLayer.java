package com.selnotia.drawing;

import com.selnotia.PictureImage;
import com.selnotia.spreadsheet.PictureSource;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;

/**
 * A surface that shapes are drawn on, such as the cells of a sheet in a view or on a printed
 * page: where a shape lies on it, whether the shape shows, and the area in view.
 */
public interface ShapeLayer {

	/**
	 * Whether the shape at anchor, grown by margin and turned by rotation degrees, shows on the
	 * layer.
	 */
	boolean isShapeVisible(ShapeAnchor anchor, int margin, double rotation);

	void getShapeBounds(ShapeAnchor anchor, DoubleRect rect);

	void getViewArea(IntRect rect);

	/**
	 * Draws the picture of the shape into the bounds on the context.
	 */
	default void drawPicture(RenderContext context, PictureSource picture, IntRect bounds) {
		PictureImage image = picture.getImageData();
		context.drawImage(image.getImage(), bounds, image.getFormat());
	}
}
