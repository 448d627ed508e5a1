/*
 * Loads the entries of a zip package into a map keyed by normalized part name, and refuses any
 * package where two entries normalize to the same name. The static open methods build a concrete
 * subclass from a path or a stream and then call loadParts if needed. Subclasses supply the entry
 * list, the entry lookup, stream opening and closing. Loading is lazy and happens once: parts
 * stays null until loadParts fills it, and getPart loads on first use.
 */
package com.selnotia.opc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * Base class for a zip package whose parts are looked up by normalized name.
 */
public abstract class OpcPackage
{
    /**
     * Maps normalized name to ZipEntry. It stays null until loadParts runs, and each method here
     * uses that null to tell whether loading has happened.
     */
    protected HashMap parts;

    protected HashMap normalizedNames;

    protected OpcPackage() {

    }


    public static OpcPackage open(final String path) throws RuntimeException, IOException
    {
        // Rejects a null or blank path and a path naming an existing directory; a path that does
        // not exist at all still passes this check.
        if (path == null || "".equals(path.trim()) || (new File(path).exists() && new File(path).isDirectory())) {
            throw new IllegalArgumentException("path");
        }

        final OpcPackage p = new FilePackage(path);
        // Loads here only if the subclass constructor has not already filled parts.
        if (p.parts == null) {
            p.loadParts();
        }
        return p;
    }


    public static OpcPackage open(final InputStream s) throws RuntimeException
    {
        final OpcPackage p = new ZipArchive(s);
        if (p.parts == null) {
            p.loadParts();
        }
        return p;
    }


    public ZipEntry getPart(final String name)
    {
        // A load failure, such as two entries with equivalent names, makes getPart return null
        // instead of throwing.
        if (parts == null) {
            try {
                loadParts();
            } catch (RuntimeException ex) {
                //ignore
                return null;
            }
        }
        // The name is handed to findEntry unchanged.
        return findEntry(name);
    }


    public HashMap loadParts() throws RuntimeException
    {
        if (parts != null) { //parts already loaded
            return parts;
        } else {
            final ZipEntry[] entries = listEntries();
            if (parts != null && entries != null && parts.size() == entries.length) { //parts already loaded
                return parts;
            }
            this.parts = new HashMap();
            this.normalizedNames = new HashMap();
            for (int i = 0; i < entries.length; ++i) {
                final ZipEntry e = entries[i];
                // Duplicates are judged after normalizing, so "a\\b.xml" and "/a/b.xml" both
                // become "/a/b.xml", and the second of them throws.
                if (parts.containsKey(normalizedName(e))) {
                    throw new RuntimeException("A part with the name '" + e.getName() + "' already exist : Packages shall not contain equivalent part names and package implementers shall neither create nor recognize packages with equivalent part names. [M1.12]");
                }
                try {
                    parts.put(normalizedName(e), e);
                } catch (RuntimeException ex) {
                    // The rethrown exception keeps only the message of the original.
                    throw new RuntimeException(ex.getMessage());
                }
            }
        }

        return parts;
    }

    /**
     * Any exception from normalize, such as one from a null entry name, yields null, which is then
     * used as the map key.
     */
    private String normalizedName(final ZipEntry zipEntry) {
        try {
            return normalize(zipEntry.getName());
        } catch (Exception ex) {
            return null;
        }
    }


    public static String normalize(final String s) {
        // Example: "word\\doc.xml" becomes "word/doc.xml" and then "/word/doc.xml". A name already
        // starting with '/' only has its backslashes replaced.
        final String ret = s.replace('\\', '/');
        return (ret.startsWith("/") ? ret : "/" + ret);
    }


    protected abstract ZipEntry findEntry(final String normalizedName);


    protected abstract ZipEntry[] listEntries() throws RuntimeException;


    public abstract InputStream openStream(final ZipEntry entry) throws IOException;


    public abstract void close() throws IOException;
}
