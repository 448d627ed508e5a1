package com.selnotia.drawing;

/**
 * What a picture's bytes say about it: the image format and the size in pixels, read from the
 * header of a PNG, JPEG, GIF, BMP or EMF image; and whether the picture is hidden.
 */
public class SheetSettings {

	public static final String PNG = "png";
	public static final String JPEG = "jpeg";
	public static final String GIF = "gif";
	public static final String BMP = "bmp";
	public static final String EMF = "emf";
	public static final String WMF = "wmf";

	private String format;

	private int width;

	private int height;

	private boolean hidden;

	void copyFrom(SheetSettings other) {
		format = other.format;
		width = other.width;
		height = other.height;
		hidden = other.hidden;
	}

	/**
	 * The image format, null when the bytes are none of the known ones.
	 */
	public String getFormat() {
		return format;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Reads the format and size from the image header; null or unknown bytes give no format and
	 * size 0 x 0.
	 */
	public void load(byte[] b) {
		format = null;
		width = 0;
		height = 0;
		if (b == null || b.length < 10) {
			return;
		}
		if (u8(b, 0) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' && b.length >= 24) {
			format = PNG;
			width = be32(b, 16);
			height = be32(b, 20);
		} else if (u8(b, 0) == 0xFF && u8(b, 1) == 0xD8) {
			format = JPEG;
			readJpegSize(b);
		} else if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			format = GIF;
			width = le16(b, 6);
			height = le16(b, 8);
		} else if (b[0] == 'B' && b[1] == 'M' && b.length >= 26) {
			format = BMP;
			width = le32(b, 18);
			height = Math.abs(le32(b, 22));
		} else if (le32(b, 0) == 1 && b.length >= 44 && le32(b, 40) == 0x464D4520) {
			// EMR_HEADER: the bounds rectangle in device units
			format = EMF;
			width = le32(b, 16) - le32(b, 8) + 1;
			height = le32(b, 20) - le32(b, 12) + 1;
		} else if (le32(b, 0) == 0x9AC6CDD7 && b.length >= 16) {
			// placeable WMF: bounds in units of the inch given after them
			format = WMF;
			int inch = le16(b, 14);
			int w = (short) le16(b, 10) - (short) le16(b, 6);
			int h = (short) le16(b, 12) - (short) le16(b, 8);
			if (inch > 0) {
				width = Math.round(w * 96f / inch);
				height = Math.round(h * 96f / inch);
			}
		}
	}

	private void readJpegSize(byte[] b) {
		int pos = 2;
		while (pos + 9 < b.length) {
			if (u8(b, pos) != 0xFF) {
				pos++;
				continue;
			}
			int marker = u8(b, pos + 1);
			if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0xFF) {
				pos += marker == 0xFF ? 1 : 2;
				continue;
			}
			int length = be16(b, pos + 2);
			// start of frame markers, except DHT (C4), JPG (C8) and DAC (CC)
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				height = be16(b, pos + 5);
				width = be16(b, pos + 7);
				return;
			}
			pos += 2 + length;
		}
	}

	private static int u8(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	private static int be16(byte[] b, int i) {
		return (u8(b, i) << 8) | u8(b, i + 1);
	}

	private static int be32(byte[] b, int i) {
		return (be16(b, i) << 16) | be16(b, i + 2);
	}

	private static int le16(byte[] b, int i) {
		return u8(b, i) | (u8(b, i + 1) << 8);
	}

	private static int le32(byte[] b, int i) {
		return le16(b, i) | (le16(b, i + 2) << 16);
	}
}
