package com.selnotia;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A PDF printing device: a printer job that prints its pages into a PDF document on the given
 * stream. Each page is drawn through OpenPDF's Graphics2D on a PDF page of the page format's size,
 * so text stays PDF text. Fonts map to the standard PDF fonts of their families; the font encoding
 * map gives, by the font name a sheet uses, the encoding its text is written in (Cp1252 for the
 * fonts it does not name).
 */
public class PdfWriter extends PrinterJob {

	private final OutputStream out;

	private final PrintTask task;

	private final FontMapper fontMapper;

	private Printable printable;

	private PageFormat printableFormat;

	private Pageable pageable;

	private int copies = 1;

	private volatile boolean cancelled;

	public PdfWriter(OutputStream out, PrintTask task, Map fontEncodeMap) {
		this.out = out;
		this.task = task;
		this.fontMapper = new EncodingFontMapper(fontEncodeMap);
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
	 * but not closed; a job without pages gives one blank page.
	 */
	@Override
	public void print() throws PrinterException {
		PageFormat first = pageable == null ? printableFormat
				: pageable.getNumberOfPages() != 0 ? pageable.getPageFormat(0) : task.getPageFormat();
		Document document = new Document(pageSize(first));
		try {
			com.lowagie.text.pdf.PdfWriter writer = com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
			writer.setCloseStream(false);
			document.open();
			int pages = 0;
			if (pageable != null) {
				int count = pageable.getNumberOfPages();
				for (; !cancelled && (count == Pageable.UNKNOWN_NUMBER_OF_PAGES || pages < count); pages++) {
					if (!printPage(document, writer, pageable.getPrintable(pages), pageable.getPageFormat(pages), pages))
						break;
				}
			} else if (printable != null) {
				for (; !cancelled && printPage(document, writer, printable, printableFormat, pages); pages++) {
				}
			}
			if (pages == 0)
				writer.setPageEmpty(false);
			document.close();
			out.flush();
		} catch (DocumentException | IOException e) {
			throw new PrinterException(e.toString());
		}
	}

	/**
	 * Draws the page into a template and, when it exists, places it on a new PDF page of the page
	 * format's size; false when the page does not exist.
	 */
	private boolean printPage(Document document, com.lowagie.text.pdf.PdfWriter writer, Printable painter,
			PageFormat format, int index) throws PrinterException {
		float width = (float) format.getWidth();
		float height = (float) format.getHeight();
		PdfTemplate page = writer.getDirectContent().createTemplate(width, height);
		Graphics2D g = new PageGraphics(page, width, height, fontMapper);
		try {
			g.setColor(Color.black);
			if (painter.print(g, format, index) != Printable.PAGE_EXISTS)
				return false;
		} finally {
			g.dispose();
		}
		document.setPageSize(pageSize(format));
		document.newPage();
		writer.getDirectContent().addTemplate(page, 0, 0);
		return true;
	}

	private static Rectangle pageSize(PageFormat format) {
		return new Rectangle((float) format.getWidth(), (float) format.getHeight());
	}

	/**
	 * A Graphics2D on a PDF page or template that maps each font by the name it was asked for, not
	 * by the face that stands in for it on this machine.
	 */
	private static class PageGraphics extends PdfGraphics2D {

		PageGraphics(PdfContentByte content, float width, float height, FontMapper fontMapper) {
			super(content, width, height, fontMapper, false, false, 0);
		}

		@Override
		public void setFont(Font font) {
			super.setFont(font == null || font instanceof RequestedFont ? font : new RequestedFont(font));
		}
	}

	/**
	 * A font whose face name is the name and style it was asked for.
	 */
	private static class RequestedFont extends Font {

		RequestedFont(Font font) {
			super(font);
		}

		@Override
		public String getFontName() {
			return getName() + "." + getStyle();
		}
	}

	/**
	 * Maps a font to the standard PDF font of its family, in the encoding that the map gives for
	 * its name.
	 */
	private static class EncodingFontMapper extends DefaultFontMapper {

		private final Map encodings;

		EncodingFontMapper(Map encodings) {
			this.encodings = encodings;
		}

		@Override
		public BaseFont awtToPdf(Font font) {
			BaseFont base = super.awtToPdf(font);
			Object encoding = encodings != null ? encodings.get(font.getName()) : null;
			if (encoding == null || encoding.toString().equals(base.getEncoding()))
				return base;
			try {
				return BaseFont.createFont(base.getPostscriptFontName(), encoding.toString(), BaseFont.NOT_EMBEDDED);
			} catch (DocumentException | IOException e) {
				throw new ExceptionConverter(e);
			}
		}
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
