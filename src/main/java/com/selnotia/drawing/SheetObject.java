package com.selnotia.drawing;

import com.selnotia.spreadsheet.SheetOptions;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture on a sheet: a shape of type 3 that holds the bytes of its image and the settings
 * read from them (format, size in pixels, hidden).
 */
public class SheetObject extends Shape {

	/** The shape type of a picture. */
	public static final short TYPE_PICTURE = 3;

	private final CacheOwner context;

	private final SheetOptions options;

	private final SheetSettings settings = new SheetSettings();

	private byte[] data;

	public SheetObject(CacheOwner context, SheetOptions options) {
		this.context = context;
		this.options = options;
		this.type = TYPE_PICTURE;
	}

	protected SheetObject(SheetObject source, CopyInfo copyInfo) {
		super(source, copyInfo);
		this.context = source.context;
		this.options = source.options;
		this.type = source.type;
		this.data = source.data;
		this.settings.copyFrom(source.settings);
	}

	@Override
	protected Mutable cloneFor(CopyInfo copyInfo) {
		return new SheetObject(this, copyInfo);
	}

	/**
	 * The size of the image at 96 dots an inch, in EMUs (9525 to the pixel); a picture without a
	 * known image size gives the size of its anchor.
	 */
	@Override
	public void getOriginalSize(com.selnotia.geom.Size size) {
		if (settings.getWidth() > 0 && settings.getHeight() > 0) {
			size.set(settings.getWidth() * 9525.0, settings.getHeight() * 9525.0);
		} else {
			super.getOriginalSize(size);
		}
	}

	public CacheOwner getContext() {
		return context;
	}

	public SheetOptions getOptions() {
		return options;
	}

	public SheetSettings getSettings() {
		return settings;
	}

	/**
	 * The image bytes; null when none were loaded.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Takes the image bytes; null clears the image.
	 */
	public void load(byte[] bytes) {
		data = bytes;
		settings.load(bytes);
	}

	/**
	 * Reads the image bytes from the stream to its end and closes it.
	 */
	public void load(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		try {
			try {
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			load(out.toByteArray());
		} catch (IOException e) {
			load((byte[]) null);
		}
	}
}
