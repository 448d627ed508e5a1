package com.selnotia.drawing;

import com.selnotia.style.IntRect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * A picture shape, kind 3: a drawing object that shows an image and may hold text, with its
 * size in EMUs (12700 per point, 9525 per pixel), its text insets and its picture settings.
 */
public class TextShape extends DrawingShape {

	/**
	 * The picture settings of a shape: whether it resizes relative to its original size, and
	 * whether its aspect ratio is locked.
	 */
	public static class PictureFormat {

		private boolean preferRelativeResize = true;

		private boolean noChangeAspect;

		public boolean isPreferRelativeResize() {
			return preferRelativeResize;
		}

		public void setPreferRelativeResize(boolean value) {
			preferRelativeResize = value;
		}

		public boolean isNoChangeAspect() {
			return noChangeAspect;
		}

		public void setNoChangeAspect(boolean value) {
			noChangeAspect = value;
		}
	}

	/**
	 * Extension XML of the picture's blip, kept from the file to be written again.
	 */
	public String blipExtXml;

	/**
	 * Extension list XML of the picture's non-visual properties, kept from the file.
	 */
	public String extLstXml;

	private PictureFormat pictureFormat = new PictureFormat();

	private ImageData image;

	private DrawingExtent extent;

	private double topInset;

	private double bottomInset;

	private double leftInset;

	private double rightInset;

	public TextShape(ShapeModel model, ShapeAnchor anchor) {
		super(model, anchor, (short) 3);
	}

	protected TextShape(TextShape source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	protected Mutable cloneFor(CopyInfo copyInfo) {
		return new TextShape(this, copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		TextShape other = (TextShape) source;
		blipExtXml = other.blipExtXml;
		extLstXml = other.extLstXml;
		pictureFormat = new PictureFormat();
		pictureFormat.preferRelativeResize = other.pictureFormat.preferRelativeResize;
		pictureFormat.noChangeAspect = other.pictureFormat.noChangeAspect;
		image = other.image;
		extent = other.extent != null ? new DrawingExtent(other.extent.widthEmu, other.extent.heightEmu) : null;
		topInset = other.topInset;
		bottomInset = other.bottomInset;
		leftInset = other.leftInset;
		rightInset = other.rightInset;
	}

	/**
	 * Gives the shape its text part.
	 */
	public void initializeText() {
		createShapeText();
	}

	public PictureFormat getPictureFormat() {
		return pictureFormat;
	}

	public ImageData getImage() {
		return image;
	}

	public boolean hasPicture() {
		return image != null;
	}

	public void setImage(ImageData image) {
		this.image = image;
		invalidate();
	}

	/**
	 * The image that the shape's client data refers to, the same as getImage.
	 */
	public ImageData getClientData() {
		return image;
	}

	/**
	 * The bytes of the image, or null when the shape has none.
	 */
	public byte[] getImageData() {
		return image != null ? image.getData() : null;
	}

	/**
	 * A null array removes the image.
	 */
	public void setImageData(byte[] data) {
		setImage(data != null ? new ImageData(data) : null);
	}

	/**
	 * Reads the whole stream as the shape's image. The stream is not closed.
	 */
	public void loadImage(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		setImageData(out.toByteArray());
	}

	public DrawingExtent getExtent() {
		return extent;
	}

	@Override
	public boolean hasExtent() {
		return extent != null;
	}

	public void setSizeEMUs(long width, long height) {
		extent = new DrawingExtent((int) width, (int) height);
		invalidate();
	}

	public void setSizePixels(int width, int height) {
		setSizeEMUs(width * 9525L, height * 9525L);
	}

	/**
	 * The size in EMUs: the extent when the shape has one, else the image's own size in pixels
	 * at 9525 EMUs each, else 0 by 0.
	 */
	public Dimension getImageSize() {
		if (extent != null)
			return new Dimension(extent.widthEmu, extent.heightEmu);
		byte[] data = getImageData();
		if (data != null) {
			try {
				BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
				if (decoded != null)
					return new Dimension(decoded.getWidth() * 9525, decoded.getHeight() * 9525);
			} catch (IOException e) {
				// An image that cannot be decoded has no size of its own.
			}
		}
		return new Dimension();
	}

	/**
	 * The rectangle that holds the shape's text when the shape fills bounds.
	 */
	public void computeTextRect(IntRect bounds, IntRect rect) {
		rect.assign(bounds);
	}

	public double getTopInset() {
		return topInset;
	}

	public void setTopInset(double inset) {
		topInset = inset;
	}

	public double getBottomInset() {
		return bottomInset;
	}

	public void setBottomInset(double inset) {
		bottomInset = inset;
	}

	public double getLeftInset() {
		return leftInset;
	}

	public void setLeftInset(double inset) {
		leftInset = inset;
	}

	public double getRightInset() {
		return rightInset;
	}

	public void setRightInset(double inset) {
		rightInset = inset;
	}

	/**
	 * Lays the shape out again when it is next drawn.
	 */
	public void updateLayout() {
		refresh();
	}

	public void repaint() {
		invalidate();
	}
}
