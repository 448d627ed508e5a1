package com.selnotia.image;

import com.selnotia.drawing.ImageData;

/**
 * An image as it is written to a package part: its bytes and the format code (see ImageUtil)
 * that names the part.
 */
public class ImageEncoder {

	private final ImageData image;

	public ImageEncoder(ImageData image) {
		this.image = image;
	}

	/**
	 * The format of the image, told from its bytes; 0 when the format is not known.
	 */
	public int getFormatType() {
		return ImageUtil.detectType(image.getData(), 0);
	}

	public byte[] getBytes() {
		return image.getData();
	}

	/**
	 * The 0-based cell index of a cell coordinate as ImageData keeps it, counted from 1 so that 0
	 * can stand for none.
	 */
	public static int toCellIndex(int raw) {
		return raw - 1;
	}
}
