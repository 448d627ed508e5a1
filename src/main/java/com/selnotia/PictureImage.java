package com.selnotia;

import com.selnotia.image.ImageUtil;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A picture read from its bytes, with the format the bytes are in (one of the ImageUtil codes).
 * The image is decoded on first use; PNG, JPEG, GIF and BMP pictures are decoded, a metafile or
 * bytes of no known format give no image.
 */
public class PictureImage
{
	private final byte[] data;

	private final int format;

	private Image image;

	private boolean decoded;

	public PictureImage(byte[] data, int format)
	{
		this.data = data;
		this.format = format;
	}

	public int getFormat()
	{
		return format;
	}

	/**
	 * The decoded image, or null when the picture cannot be decoded.
	 */
	public Image getImage()
	{
		if (!decoded)
		{
			decoded = true;
			if (data != null && format != ImageUtil.EMF && format != ImageUtil.WMF && format != ImageUtil.UNKNOWN)
			{
				try
				{
					image = ImageIO.read(new ByteArrayInputStream(data));
				}
				catch (IOException e)
				{
					image = null;
				}
			}
		}
		return image;
	}
}
