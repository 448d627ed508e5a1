package com.selnotia.opc;

import com.selnotia.ss.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The parts of a workbook package. A store made from a path or an input stream reads the parts of
 * that package; a store made from an output stream writes parts into a new package, which
 * writeWorkbook completes with its content types. Part names are given with or without the
 * leading '/'.
 */
public class PackageStore
{
	private final OpcPackage source;
	private final ZipOutputStream target;
	/** The parts written so far, in order, each kept until the package is completed. */
	private final Map<String, ByteArrayOutputStream> written = new LinkedHashMap<String, ByteArrayOutputStream>();
	private final Map<String, String> defaultTypes = new LinkedHashMap<String, String>();
	private final Map<String, String> overrideTypes = new LinkedHashMap<String, String>();
	/** Parts of the source that were taken over as a whole. */
	private final Set<String> registered = new LinkedHashSet<String>();

	public PackageStore(String path) throws IOException
	{
		this.source = OpcPackage.open(path);
		this.target = null;
	}

	public PackageStore(InputStream stream)
	{
		this.source = OpcPackage.open(stream);
		this.target = null;
	}

	public PackageStore(OutputStream stream)
	{
		this.source = null;
		this.target = new ZipOutputStream(stream);
	}

	private static String partName(String name)
	{
		return OpcPackage.normalize(name);
	}

	// ---- reading

	/**
	 * The parts of the package being read, by name; empty for a store that writes.
	 */
	public Map getParts()
	{
		if (this.source == null)
			return new HashMap();
		return this.source.loadParts();
	}

	/**
	 * Opens the part name of the package being read, or returns null when it has no such part.
	 */
	public InputStream openPart(String name) throws IOException
	{
		if (this.source == null)
			return null;
		ZipEntry entry = this.source.getPart(partName(name));
		return entry == null ? null : this.source.openStream(entry);
	}

	public InputStream open(String name) throws IOException
	{
		return openPart(name);
	}

	public InputStream openStream(String name) throws IOException
	{
		return openPart(name);
	}

	public InputStream getInputStream(String name) throws IOException
	{
		return openPart(name);
	}

	public InputStream getStream(String name) throws IOException
	{
		return openPart(name);
	}

	public InputStream getPart(String name) throws IOException
	{
		return openPart(name);
	}

	/**
	 * Whether the package has the part: the package being read, or the parts written so far.
	 */
	public boolean containsPart(String name)
	{
		String part = partName(name);
		if (this.source != null)
			return this.source.getPart(part) != null;
		return this.written.containsKey(part);
	}

	public boolean exists(String name)
	{
		return containsPart(name);
	}

	/**
	 * Notes that the part is taken over from the package being read.
	 */
	public void registerPart(String name)
	{
		this.registered.add(partName(name));
	}

	// ---- writing

	/**
	 * A stream that writes the part name; a part written again replaces the earlier one.
	 */
	public OutputStream createPart(String name)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.written.put(partName(name), out);
		return out;
	}

	/**
	 * A stream that writes the part name, whose content type is contentType.
	 */
	public OutputStream createPart(String name, String contentType)
	{
		addOverrideContentType(name, contentType);
		return createPart(name);
	}

	/** Sets the content type of the parts whose names end in extension. */
	public void addDefaultContentType(String extension, String contentType)
	{
		this.defaultTypes.put(extension.toLowerCase(), contentType);
	}

	public void addContentType(String extension, String contentType)
	{
		addDefaultContentType(extension, contentType);
	}

	/** Sets the content type of one part. */
	public void addOverrideContentType(String name, String contentType)
	{
		this.overrideTypes.put(partName(name), contentType);
	}

	/**
	 * Completes the package written for workbook: writes its parts and its content types.
	 */
	public void writeWorkbook(Workbook workbook) throws IOException
	{
		if (this.target == null)
			return;
		if (!this.defaultTypes.containsKey("rels"))
			this.defaultTypes.put("rels", "application/vnd.openxmlformats-package.relationships+xml");
		if (!this.defaultTypes.containsKey("xml"))
			this.defaultTypes.put("xml", "application/xml");
		StringBuilder types = new StringBuilder();
		types.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
		types.append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
		for (Map.Entry<String, String> e : this.defaultTypes.entrySet())
			types.append("<Default Extension=\"").append(e.getKey()).append("\" ContentType=\"").append(e.getValue()).append("\"/>");
		for (Map.Entry<String, String> e : this.overrideTypes.entrySet())
			types.append("<Override PartName=\"").append(e.getKey()).append("\" ContentType=\"").append(e.getValue()).append("\"/>");
		types.append("</Types>");
		this.target.putNextEntry(new ZipEntry("[Content_Types].xml"));
		this.target.write(types.toString().getBytes(StandardCharsets.UTF_8));
		this.target.closeEntry();
		for (Map.Entry<String, ByteArrayOutputStream> e : this.written.entrySet())
		{
			this.target.putNextEntry(new ZipEntry(e.getKey().substring(1)));
			e.getValue().writeTo(this.target);
			this.target.closeEntry();
		}
		this.target.finish();
		this.written.clear();
	}

	/**
	 * Closes the package being read, or finishes the one being written.
	 */
	public void close() throws IOException
	{
		if (this.source != null)
			this.source.close();
		else
			this.target.finish();
	}
}
