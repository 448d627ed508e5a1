package com.selnotia.opc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A package read from a zip file on disk. Part names are looked up as given and then without
 * regard to case.
 */
public final class FilePackage extends OpcPackage
{
	private final ZipFile file;

	FilePackage(String path) throws IOException
	{
		this.file = new ZipFile(path);
	}

	@Override
	protected ZipEntry[] listEntries() throws RuntimeException
	{
		if (parts == null)
		{
			parts = new HashMap();
			normalizedNames = new HashMap();
		}
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		for (Enumeration<? extends ZipEntry> e = this.file.entries(); e.hasMoreElements();)
		{
			ZipEntry entry = e.nextElement();
			String name = normalize(entry.getName());
			parts.put(name, entry);
			normalizedNames.put(name.toLowerCase(), entry);
			entries.add(entry);
		}
		return entries.toArray(new ZipEntry[entries.size()]);
	}

	@Override
	protected ZipEntry findEntry(String partName)
	{
		if (parts.containsKey(partName))
			return (ZipEntry) parts.get(partName);
		return (ZipEntry) normalizedNames.get(partName.toLowerCase());
	}

	@Override
	public InputStream openStream(ZipEntry entry) throws IOException
	{
		return this.file.getInputStream(entry);
	}

	@Override
	public void close() throws IOException
	{
		this.file.close();
	}
}
