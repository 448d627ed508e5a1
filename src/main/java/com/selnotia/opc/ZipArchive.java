/*
 * Reads a ZIP package from an input stream in one forward pass and copies every entry's bytes into
 * memory, so parts can be found by name and reopened any number of times. listEntries drives that
 * pass and fills two maps, one keyed by normalized name and one by its lower-case form. findEntry
 * looks names up in those maps and openStream serves the cached bytes, so listEntries must run
 * before either. The cache holds every entry's full contents with no bound, and nothing is
 * synchronized.
 */
package com.selnotia.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Not synchronized. Cache not limited.
 */
public final class ZipArchive extends OpcPackage {

    private final ZipInputStream stream;
    
    ZipArchive(InputStream stream) throws RuntimeException {
        this.stream = new ZipInputStream(stream);
    }

    /**
     * Drains the stream entry by entry, caching each entry's bytes, and returns every cached
     * entry; a name that normalize rejects is skipped.
     */
    @Override
    protected ZipEntry[] listEntries() throws RuntimeException {
        // The maps are created only on the first call, so a later call adds to them rather than
        // replacing them.
        if (parts == null) {
            parts = new HashMap<>();
            normalizedNames = new HashMap<>();
        }
        
        if (stream != null) {
            boolean hasNext = true;
            try {
                while (hasNext) {
                    ZipEntry entry = stream.getNextEntry();
                    if (entry == null) {
                        hasNext = false;
                        continue;
                    }

                    String normalizedName = null;
                    try {
                        normalizedName = normalize(entry.getName());
                    } catch (Exception e) {
                        continue;
                    }

                    try {
                        CachedZipEntry entryCache = new CachedZipEntry(entry, stream);
                        
                        parts.put(normalizedName, entryCache);
                        // The lower-case key lets findEntry match names regardless of case; when
                        // two names differ only in case, the later entry holds this key.
                        normalizedNames.put(normalizedName.toLowerCase(), entryCache);
                    } catch (RuntimeException re) {
                        throw new RuntimeException(re.getMessage());
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            return (ZipEntry[]) parts.values().toArray(new CachedZipEntry[parts.size()]);
        }
        return null;
    }

    @Override
    protected ZipEntry findEntry(String partName) {
        // An exact match wins; otherwise the lower-cased name is tried, so "/XL/Book.xml" finds an
        // entry stored as "/xl/book.xml".
        if (parts.containsKey(partName)) {
            return (ZipEntry) parts.get(partName);
        }
        
        partName = partName.toLowerCase();
        if (normalizedNames.containsKey(partName)) {
            return (ZipEntry) normalizedNames.get(partName.toLowerCase());
        }
        return null;
    }

    @Override
    public InputStream openStream(ZipEntry zipEntry) {
        return ((CachedZipEntry) zipEntry).openStream();
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
        	stream.close();
        } 
    }
    
    public static class CachedZipEntry extends ZipEntry {
    	
    	private byte [] data;
    	
    	public CachedZipEntry(ZipEntry entry, ZipInputStream stream) throws IOException {
    		super(entry.getName());
    		byte [] buffer = new byte [4096];
            // getSize returns -1 when the header gives no size; that becomes 0, and the initial
            // capacity is capped at 4096 bytes and grows as data arrives.
            long entrySize = entry.getSize();
            if (entrySize < 0) {
                entrySize = 0;
            }
    		ByteArrayOutputStream baos = new ByteArrayOutputStream((int) Math.min(entrySize, buffer.length));
    		int nRead = 0;
    		// ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
    		// one entry's bytes.
    		while ((nRead = stream.read(buffer)) != -1) {
    			baos.write(buffer, 0, nRead);
    		}
    		data = baos.toByteArray();
    	}
    	
    	public InputStream openStream() {
    		return new ByteArrayInputStream(data);
    	}
    }
}
