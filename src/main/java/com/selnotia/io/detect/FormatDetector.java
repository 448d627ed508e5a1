package com.selnotia.io.detect;

/**
 * Tells the kind of a file from its first bytes.
 */
public final class FormatDetector {

	/**
	 * The signature that a compound document (the binary workbook's container) starts with.
	 */
	private static final byte[] COMPOUND_SIGNATURE = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1,
			(byte) 0xB1, 0x1A, (byte) 0xE1 };

	private FormatDetector() {
	}

	/**
	 * True when the first length bytes of header (up to the eight of the signature) match the
	 * compound document signature.
	 */
	public static boolean isCompoundDocument(byte[] header, int length) {
		int count = Math.min(length, COMPOUND_SIGNATURE.length);
		if (count <= 0 || header.length < count) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (header[i] != COMPOUND_SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}
}
