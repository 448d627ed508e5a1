package com.selnotia.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Where a workbook document comes from or goes to: a file, given by its location, or a stream
 * that was handed in. A stream is wrapped once, and its readers read from the wrapper.
 */
public class DocumentInput {

	private final URI location;

	private final InputStream input;

	private DataSource source;

	private DocumentInput(URI location, InputStream input) {
		this.location = location;
		this.input = input;
	}

	/**
	 * A document read from stream. The stream is read to its end at once; the document's stream
	 * is then a ByteArrayInputStream of its bytes and its source a buffer of them.
	 */
	public static DocumentInput open(InputStream stream) throws IOException {
		BufferSource bytes = new BufferSource(stream);
		DocumentInput document = new DocumentInput(null, new ByteArrayInputStream(bytes.toByteArray()));
		document.source = bytes;
		return document;
	}

	/**
	 * The document at the file path; a relative path stays relative.
	 */
	public static DocumentInput openPath(String path) {
		File file = new File(path);
		if (file.isAbsolute()) {
			return fromFile(file);
		}
		try {
			return new DocumentInput(new URI(null, null, path.replace(File.separatorChar, '/'), null), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	public static DocumentInput fromFile(File file) {
		return new DocumentInput(file.toURI(), null);
	}

	/**
	 * The stream the document is read from: the wrapped stream, or a new stream of the file.
	 */
	public InputStream stream() throws IOException {
		return input != null ? input : new FileInputStream(toFile());
	}

	/**
	 * The document's bytes as a data source, made on first request over stream().
	 */
	public DataSource source() throws IOException {
		if (source == null) {
			source = new StreamDataSource(stream());
		}
		return source;
	}

	/**
	 * The location of other relative to this one.
	 */
	public DocumentInput relativize(DocumentInput other) {
		return new DocumentInput(location.relativize(other.location), null);
	}

	/**
	 * The location of other, read as relative to this one.
	 */
	public DocumentInput resolve(DocumentInput other) {
		return new DocumentInput(location.resolve(other.location), null);
	}

	/**
	 * The file of the document; null when it is not a file.
	 */
	public File toFile() {
		if (location == null) {
			return null;
		}
		if (location.getScheme() == null) {
			return new File(location.getPath());
		}
		return "file".equals(location.getScheme()) ? new File(location) : null;
	}

	/**
	 * The path of the location; null for a stream.
	 */
	public String getPath() {
		return location != null ? location.getPath() : null;
	}

	@Override
	public String toString() {
		return location != null ? location.toString() : String.valueOf(input);
	}
}
