package com.selnotia.image;

/**
 * Tells the format of an image from its first bytes. The codes are those the package writer
 * names media parts by: 2 EMF, 3 WMF, 5 JPEG, 6 PNG, 7 BMP, -1 GIF, and 0 for bytes of no known
 * format.
 */
public final class ImageUtil {

	public static final int EMF = 2;

	public static final int WMF = 3;

	public static final int JPEG = 5;

	public static final int PNG = 6;

	public static final int BMP = 7;

	public static final int GIF = -1;

	public static final int UNKNOWN = 0;

	private ImageUtil() {
	}

	/**
	 * The format of the image whose bytes start at offset in data.
	 */
	public static int detectType(byte[] data, int offset) {
		if (data == null || data.length - offset < 4) {
			return UNKNOWN;
		}
		int b0 = data[offset] & 0xFF;
		int b1 = data[offset + 1] & 0xFF;
		int b2 = data[offset + 2] & 0xFF;
		int b3 = data[offset + 3] & 0xFF;
		if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G') {
			return PNG;
		}
		if (b0 == 0xFF && b1 == 0xD8) {
			return JPEG;
		}
		if (b0 == 'G' && b1 == 'I' && b2 == 'F') {
			return GIF;
		}
		if (b0 == 'B' && b1 == 'M') {
			return BMP;
		}
		// the placeable WMF key, 0x9AC6CDD7 little-endian, or a plain WMF header (type 1, size 9)
		if ((b0 == 0xD7 && b1 == 0xCD && b2 == 0xC6 && b3 == 0x9A)
				|| (b0 == 0x01 && b1 == 0x00 && b2 == 0x09 && b3 == 0x00)) {
			return WMF;
		}
		// an EMR_HEADER record (type 1) with the " EMF" signature at byte 40
		if (b0 == 0x01 && b1 == 0 && b2 == 0 && b3 == 0 && data.length - offset >= 44
				&& data[offset + 40] == ' ' && data[offset + 41] == 'E' && data[offset + 42] == 'M'
				&& data[offset + 43] == 'F') {
			return EMF;
		}
		return UNKNOWN;
	}
}
