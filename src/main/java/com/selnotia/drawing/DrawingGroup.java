package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The drawings of a workbook, one for each sheet that has one, in the order they were added; a
 * drawing's index is its place in the group. The group also keeps the images that the drawings
 * share, one copy of each.
 */
public class DrawingGroup
{
	private final ArrayList<ShapeGroup> drawings = new ArrayList<ShapeGroup>();

	private final ArrayList<ImageData> images = new ArrayList<ImageData>();

	public void addDrawing(ShapeGroup drawing)
	{
		drawing.index = drawings.size();
		drawings.add(drawing);
	}

	/**
	 * The image of the group equal to image, which is added when there is none.
	 */
	public ImageData intern(ImageData image)
	{
		int index = images.indexOf(image);
		if (index >= 0)
			return images.get(index);
		images.add(image);
		return image;
	}

	/**
	 * The number of images of the group.
	 */
	public int size()
	{
		return images.size();
	}

	public ImageData get(int index)
	{
		return images.get(index);
	}

	public void clear()
	{
		drawings.clear();
		images.clear();
	}
}
