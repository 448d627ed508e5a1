package com.selnotia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for a PDF printing device: a printer job that prints its pages into a PDF document on
 * the given stream. Each page is drawn into an image at twice the page resolution and placed on a
 * PDF page of the same size, so text is kept as pixels and fonts are not embedded; the font
 * encoding map is therefore not used.
 */
public class PdfWriter extends PrinterJob {

	private static final double SCALE = 2.0;

	private final OutputStream out;

	private final PrintTask task;

	private Printable printable;

	private PageFormat printableFormat;

	private Pageable pageable;

	private int copies = 1;

	private boolean cancelled;

	public PdfWriter(OutputStream out, PrintTask task, Map fontEncodeMap) {
		this.out = out;
		this.task = task;
	}

	@Override
	public void setPrintable(Printable painter) {
		setPrintable(painter, task.getPageFormat());
	}

	@Override
	public void setPrintable(Printable painter, PageFormat format) {
		printable = painter;
		printableFormat = format;
		pageable = null;
	}

	@Override
	public void setPageable(Pageable document) throws NullPointerException {
		if (document == null)
			throw new NullPointerException();
		pageable = document;
		printable = null;
	}

	@Override
	public boolean printDialog() {
		return true;
	}

	@Override
	public PageFormat pageDialog(PageFormat page) {
		return page;
	}

	@Override
	public PageFormat defaultPage(PageFormat page) {
		return (PageFormat) page.clone();
	}

	@Override
	public PageFormat validatePage(PageFormat page) {
		return page;
	}

	/**
	 * Prints every page into one PDF document and writes it to the stream. The stream is flushed
	 * but not closed.
	 */
	@Override
	public void print() throws PrinterException {
		List<byte[]> images = new ArrayList<byte[]>();
		List<double[]> sizes = new ArrayList<double[]>();
		try {
			if (pageable != null) {
				int count = pageable.getNumberOfPages();
				for (int i = 0; !cancelled && (count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count); i++) {
					PageFormat format = pageable.getPageFormat(i);
					if (!renderPage(pageable.getPrintable(i), format, i, images, sizes))
						break;
				}
			} else if (printable != null) {
				for (int i = 0; !cancelled && renderPage(printable, printableFormat, i, images, sizes); i++) {
				}
			}
			writeDocument(images, sizes);
		} catch (IOException e) {
			throw new PrinterException(e.toString());
		}
	}

	/**
	 * Draws one page into an image and keeps its JPEG bytes; false when the page does not exist.
	 */
	private boolean renderPage(Printable painter, PageFormat format, int index, List<byte[]> images,
			List<double[]> sizes) throws PrinterException, IOException {
		double width = format.getWidth();
		double height = format.getHeight();
		BufferedImage image = new BufferedImage((int) Math.ceil(width * SCALE), (int) Math.ceil(height * SCALE),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.scale(SCALE, SCALE);
			g.setColor(Color.black);
			if (painter.print(g, format, index) != Printable.PAGE_EXISTS)
				return false;
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		images.add(jpeg.toByteArray());
		sizes.add(new double[] { width, height, image.getWidth(), image.getHeight() });
		return true;
	}

	/**
	 * Writes the catalog, the page tree and for each page its dictionary, content stream and
	 * image, then the cross-reference table.
	 */
	private void writeDocument(List<byte[]> images, List<double[]> sizes) throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		int pageCount = images.size();
		write(pdf, "%PDF-1.4\n");
		offsets.add(pdf.size());
		write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pageCount; i++)
			kids.append(3 + i * 3).append(" 0 R ");
		offsets.add(pdf.size());
		write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>\nendobj\n");
		for (int i = 0; i < pageCount; i++) {
			int page = 3 + i * 3;
			double[] size = sizes.get(i);
			String width = format(size[0]);
			String height = format(size[1]);
			offsets.add(pdf.size());
			write(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
					+ "] /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> /Contents " + (page + 1)
					+ " 0 R >>\nendobj\n");
			byte[] content = ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q\n")
					.getBytes(StandardCharsets.US_ASCII);
			offsets.add(pdf.size());
			write(pdf, (page + 1) + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
			pdf.write(content);
			write(pdf, "endstream\nendobj\n");
			byte[] image = images.get(i);
			offsets.add(pdf.size());
			write(pdf, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + (int) size[2] + " /Height "
					+ (int) size[3] + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
					+ image.length + " >>\nstream\n");
			pdf.write(image);
			write(pdf, "\nendstream\nendobj\n");
		}
		int xref = pdf.size();
		write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
			write(pdf, String.format("%010d 00000 n \n", offset));
		write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		pdf.writeTo(out);
		out.flush();
	}

	private static String format(double value) {
		return String.valueOf(Math.round(value * 100) / 100.0);
	}

	private static void write(ByteArrayOutputStream pdf, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		pdf.write(bytes, 0, bytes.length);
	}

	@Override
	public void setCopies(int copies) {
		this.copies = copies;
	}

	@Override
	public int getCopies() {
		return copies;
	}

	@Override
	public String getUserName() {
		return System.getProperty("user.name");
	}

	@Override
	public void setJobName(String jobName) {
		task.setJobName(jobName);
	}

	@Override
	public String getJobName() {
		return task.getJobName();
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
