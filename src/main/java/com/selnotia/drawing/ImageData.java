package com.selnotia.drawing;

import com.selnotia.image.ImageUtil;

import java.util.Arrays;

/**
 * The bytes of an image held by a drawing, with the part path it was read from and the index it
 * gets when the images of a workbook are written. Two images with the same bytes are equal, so a
 * workbook keeps one copy of each.
 */
public class ImageData {

	/**
	 * Path of the package part the image was read from; null for a new image.
	 */
	public String path;

	/**
	 * Index of the image among the images that are written.
	 */
	public int imageIndex;

	/**
	 * Cell of a legacy anchor as it was read, counted from 1, or 0 when none was given.
	 */
	public int rawRow;

	public int rawColumn;

	private final byte[] data;

	public ImageData(byte[] data) {
		this(data, false);
	}

	/**
	 * With copy set the bytes are copied, so later changes to the array do not reach the image.
	 */
	public ImageData(byte[] data, boolean copy) {
		this.data = copy && data != null ? data.clone() : data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The format of the image, one of the ImageUtil codes, told from its first bytes.
	 */
	public int getFormat() {
		return ImageUtil.detectType(data, 0);
	}

	/**
	 * Makes the image ready to be written. The bytes are kept as they were read or given, which is
	 * the form they are written in, so nothing is left to do.
	 */
	public void prepare() {
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImagePath() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImageData && Arrays.equals(data, ((ImageData) obj).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
