package com.selnotia;

import com.selnotia.border.Graphics2;
import com.selnotia.layout.SheetSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Exports what a view renders as an image file, and a thumbnail of it, in a format that
 * javax.imageio writes ("PNG", "GIF", "BMP", "JPEG", "TIFF" ...). The image is true color, or
 * indexed with a palette that is given or made of the colors rendered (at most the color count,
 * else the 216 web colors); a transparent color takes a palette entry of its own. RLE
 * compresses indexed BMP files, PackBits TIFF files.
 */
public class StrategyBase
{
	private ViewHost view;
	private SheetSource source;
	private boolean renderAll;
	private boolean trueColor;
	private int colorCount = 256;
	private int[] givenPalette;
	private int[] palette;
	private boolean packBits;
	private boolean rle;
	private Color transparentColor;

	public void setView(ViewHost view)
	{
		this.view = view;
	}

	/**
	 * Whether the whole view is rendered, and not only its visible part.
	 */
	public void setRenderAll(boolean renderAll)
	{
		this.renderAll = renderAll;
	}

	public void setSource(SheetSource source)
	{
		this.source = source;
	}

	public void setTrueColor()
	{
		trueColor = true;
		givenPalette = null;
	}

	public void setColorCount(int colorCount)
	{
		trueColor = false;
		givenPalette = null;
		this.colorCount = Math.max(2, Math.min(256, colorCount));
	}

	public void setPalette(int[] palette)
	{
		trueColor = false;
		givenPalette = palette;
	}

	public void setPackBits(boolean packBits)
	{
		this.packBits = packBits;
	}

	public void setRle(boolean rle)
	{
		this.rle = rle;
	}

	public void setTransparentColor(Color color)
	{
		this.transparentColor = color;
	}

	/**
	 * Forgets the palette of the last export.
	 */
	public void prepare()
	{
		palette = null;
	}

	/**
	 * The palette of the last export, as RGB values; null for a true color image.
	 */
	public int[] getPalette()
	{
		return palette;
	}

	/**
	 * Renders the view at width by height into output and at thumbWidth by thumbHeight into
	 * thumbTarget, each in the format; a null stream, or a size of 0, is left out. target is the
	 * event target of the view, which the rendering surfaces are made for.
	 */
	public void export(EventTarget target, int width, int height, int thumbWidth, int thumbHeight, String format,
			OutputStream output, OutputStream thumbTarget) throws Exception
	{
		if (view == null)
			throw new IllegalStateException("No view to export");
		int renderWidth = renderAll ? Math.max(width, thumbWidth) : width;
		int renderHeight = renderAll ? Math.max(height, thumbHeight) : height;
		BufferedImage rendered = null;
		if (renderWidth > 0 && renderHeight > 0)
			rendered = render(renderWidth, renderHeight);
		if (output != null && rendered != null && width > 0 && height > 0)
			write(toFormat(rendered.getSubimage(0, 0, width, height)), format, output);
		if (thumbTarget != null && rendered != null && thumbWidth > 0 && thumbHeight > 0)
			write(toFormat(scale(rendered, thumbWidth, thumbHeight)), format, thumbTarget);
	}

	private BufferedImage render(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try
		{
			g.setColor(transparentColor != null ? transparentColor : Color.WHITE);
			g.fillRect(0, 0, width, height);
			Graphics2 g2 = GraphicsHelper.getInstance().acquire(null, g, null, false,
					source != null ? source.getFormatEnv() : null);
			try
			{
				view.renderTo(g2, width, height);
			}
			finally
			{
				GraphicsHelper.getInstance().release(g2);
			}
		}
		finally
		{
			g.dispose();
		}
		return image;
	}

	private static BufferedImage scale(BufferedImage image, int width, int height)
	{
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	/**
	 * The image as exported: itself in true color, else indexed with the palette.
	 */
	private BufferedImage toFormat(BufferedImage image)
	{
		if (trueColor)
		{
			palette = null;
			return image;
		}
		int[] colors = givenPalette != null ? givenPalette : collectColors(image);
		int size = Math.min(colors.length, 256);
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		int transparent = -1;
		for (int i = 0; i < size; i++)
		{
			r[i] = (byte) (colors[i] >> 16);
			g[i] = (byte) (colors[i] >> 8);
			b[i] = (byte) colors[i];
			if (transparent < 0 && transparentColor != null
					&& (colors[i] & 0xffffff) == (transparentColor.getRGB() & 0xffffff))
				transparent = i;
		}
		palette = new int[size];
		System.arraycopy(colors, 0, palette, 0, size);
		IndexColorModel model = new IndexColorModel(8, size, r, g, b, transparent);
		BufferedImage indexed = new BufferedImage(image.getWidth(), image.getHeight(),
				BufferedImage.TYPE_BYTE_INDEXED, model);
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
				indexed.getRaster().setSample(x, y, 0, nearest(colors, size, image.getRGB(x, y)));
		}
		return indexed;
	}

	/**
	 * The colors of the image, the transparent color first, when they fit the color count; else
	 * the 216 web colors.
	 */
	private int[] collectColors(BufferedImage image)
	{
		LinkedHashMap<Integer, Integer> found = new LinkedHashMap<>();
		if (transparentColor != null)
			found.put(transparentColor.getRGB() & 0xffffff, 0);
		for (int y = 0; y < image.getHeight() && found.size() <= colorCount; y++)
		{
			for (int x = 0; x < image.getWidth() && found.size() <= colorCount; x++)
				found.putIfAbsent(image.getRGB(x, y) & 0xffffff, found.size());
		}
		if (found.size() <= colorCount)
		{
			int[] colors = new int[found.size()];
			Iterator<Integer> it = found.keySet().iterator();
			for (int i = 0; i < colors.length; i++)
				colors[i] = it.next();
			return colors;
		}
		int[] web = new int[transparentColor != null ? 217 : 216];
		int i = 0;
		if (transparentColor != null)
			web[i++] = transparentColor.getRGB() & 0xffffff;
		for (int red = 0; red < 6; red++)
			for (int green = 0; green < 6; green++)
				for (int blue = 0; blue < 6; blue++)
					web[i++] = (red * 51) << 16 | (green * 51) << 8 | blue * 51;
		return web;
	}

	private static int nearest(int[] colors, int size, int rgb)
	{
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < size; i++)
		{
			int dr = (colors[i] >> 16 & 0xff) - (rgb >> 16 & 0xff);
			int dg = (colors[i] >> 8 & 0xff) - (rgb >> 8 & 0xff);
			int db = (colors[i] & 0xff) - (rgb & 0xff);
			long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
			if (distance < bestDistance)
			{
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	private void write(BufferedImage image, String format, OutputStream out) throws IOException
	{
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext())
			throw new IOException("No writer for image format " + format);
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		String compression = null;
		if (rle && "BMP".equalsIgnoreCase(format) && !trueColor)
			compression = "BI_RLE8";
		else if (packBits && format.toUpperCase().startsWith("TIF"))
			compression = "PackBits";
		if (compression != null && param.canWriteCompressed())
		{
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType(compression);
		}
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		try
		{
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		finally
		{
			writer.dispose();
			stream.close();
		}
	}
}
