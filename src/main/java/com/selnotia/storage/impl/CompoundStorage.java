/*
 * Reads and writes compound files entirely in memory. Reader turns the file's bytes into a tree of
 * Entry objects, loading the content of each stream reached from the root up front, and the
 * Storage methods then work only on that tree; the root and its sub-storages share one FileState.
 * Writer goes the other way when the root of a created file is closed: it numbers the tree into
 * directory order, lays streams into the mini stream or sectors of their own, then appends the
 * directory, FAT and DIFAT and builds the 512-byte header. No bytes reach the output before that
 * root close.
 */
package com.selnotia.storage.impl;

import com.selnotia.storage.SeekableOutputStream;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageInputStream;
import com.selnotia.storage.StorageOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A compound file (the OLE2 structured storage an .xls file is kept in), held in memory as a
 * tree of storages and streams. A file read is parsed whole, version 3 (512-byte sectors) and
 * version 4 (4096-byte sectors) alike; a file created is written, as version 3, when its root is
 * closed. Streams shorter than the 4096-byte cutoff live in the mini stream, as the format wants.
 */
public final class CompoundStorage implements Storage
{
    /**
     * Object type codes of the format's directory entry type byte; entryAt returns null for any
     * other type, such as an unused slot.
     */
    static final int STORAGE = 1;
    static final int STREAM = 2;
    static final int ROOT = 5;

    /**
     * Special FAT and mini FAT values: a free sector, the end of a chain, a sector holding FAT, a
     * sector holding DIFAT; NOSTREAM marks no sibling or child in the directory.
     */
    private static final int FREESECT = -1;
    private static final int ENDOFCHAIN = -2;
    private static final int FATSECT = -3;
    private static final int DIFSECT = -4;
    private static final int NOSTREAM = -1;

    /**
     * Writer uses 512-byte sectors; Reader takes its sector size from the header instead.
     */
    private static final int SECTOR = 512;
    /**
     * Writer puts streams shorter than CUTOFF into 64-byte mini sectors, while Reader uses the
     * cutoff the file's header gives.
     */
    private static final int MINI_SECTOR = 64;
    private static final int CUTOFF = 4096;
    /**
     * Count of FAT sector numbers the header holds itself, at offset 76; a file with more FAT
     * sectors needs DIFAT sectors for the rest.
     */
    private static final int HEADER_DIFAT = 109;

    /**
     * The eight bytes a compound file begins with; parse rejects bytes that differ.
     */
    private static final byte[] SIGNATURE = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1,
            0x1A, (byte) 0xE1 };

    /**
     * A storage or stream of the file.
     */
    static final class Entry
    {
        String name;
        int type;
        /**
         * Content of a stream, loaded whole when read and set on close when created; empty for
         * storages.
         */
        byte[] data = new byte[0];
        /**
         * In directory order after a read; createStream and createStorage append at the end, and
         * Writer sorts a copy again.
         */
        final List<Entry> children = new ArrayList<Entry>();
        /**
         * Class id and state bits are kept from the file and carried over by copyEntry; the
         * timestamps are only kept, and written for storages.
         */
        byte[] clsid = new byte[16];
        int stateBits;
        long created;
        long modified;

        // filled while a file is read or written
        int left = NOSTREAM;
        /**
         * left, right and child are directory indexes (siblings and the top of the children's
         * tree), NOSTREAM when absent; start is a stream's first sector or mini sector and size
         * its byte length.
         */
        int right = NOSTREAM;
        int child = NOSTREAM;
        int start = ENDOFCHAIN;
        long size;

        Entry(String name, int type)
        {
            this.name = name;
            this.type = type;
        }

        /**
         * Case-insensitive linear search of the direct children; the first match wins, so names
         * differing only by case are one name to every lookup.
         */
        Entry find(String name)
        {
            for (Entry e : children)
                if (e.name.equalsIgnoreCase(name))
                    return e;
            return null;
        }
    }

    /**
     * What the storages of one file share: where the file goes and whether it may change.
     */
    static final class FileState
    {
        /**
         * Null when the file was parsed from bytes, so closing such a root writes nothing.
         */
        final SeekableOutputStream out;
        /**
         * Set once per file: read takes it from the mode, create sets it true.
         */
        final boolean writable;
        /**
         * Shared by the root and every storage opened or created under it, so closing the root
         * makes checkWritable fail for all of them.
         */
        boolean closed;

        FileState(SeekableOutputStream out, boolean writable)
        {
            this.out = out;
            this.writable = writable;
        }
    }

    private final Entry entry;
    private final FileState file;
    /**
     * Only the root storage writes the file on close; storages under it just point into the same
     * tree.
     */
    private final boolean isRoot;

    private CompoundStorage(Entry entry, FileState file, boolean isRoot)
    {
        this.entry = entry;
        this.file = file;
        this.isRoot = isRoot;
    }

    /**
     * Parses the bytes of a compound file; mode 18 lets its storages be changed in memory.
     */
    static CompoundStorage read(byte[] bytes, int mode) throws IOException
    {
        // (mode & 3) keeps the access bits: READ (16) gives 0 and a read-only file, READ_WRITE
        // (18) gives 2 and a tree that may change in memory, though with no output nothing is
        // written back.
        Entry root = new Reader(bytes).parse();
        return new CompoundStorage(root, new FileState(null, (mode & 3) != 0), true);
    }

    /**
     * An empty compound file, written to out when it is closed.
     */
    static CompoundStorage create(SeekableOutputStream out)
    {
        // The root starts with no children; out receives bytes only when this root is closed.
        Entry root = new Entry("Root Entry", ROOT);
        return new CompoundStorage(root, new FileState(out, true), true);
    }

    // ─── Storage ───

    public StorageInputStream openStream(String name, int mode) throws IOException
    {
        // Lookup ignores case; the stream reads straight over the entry's array, and a later
        // createStream of the name swaps in a new Entry, leaving that array as it was.
        Entry e = entry.find(name);
        if (e == null || e.type != STREAM)
            throw new IOException("stream not found: " + name);
        return new StorageInputStream(e.data);
    }

    public Storage openStorage(String name, int mode) throws IOException
    {
        Entry e = entry.find(name);
        if (e == null || e.type != STORAGE)
            throw new IOException("storage not found: " + name);
        // The sub-storage shares this file's FileState, so its writability and closed state follow
        // the root's.
        return new CompoundStorage(e, file, false);
    }

    public StorageOutputStream createStream(String name, int mode) throws IOException
    {
        checkWritable();
        // The entry exists, empty, as soon as this returns, replacing any same-named entry even if
        // it is a storage; its bytes arrive only when the stream is closed.
        final Entry e = replace(name, STREAM);
        return new StorageOutputStream() {
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Makes close copy the buffer into the entry only once.
            private boolean done;

            @Override
            public void write(int b)
            {
                bytes.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len)
            {
                bytes.write(b, off, len);
            }

            @Override
            public void close()
            {
                if (!done) {
                    done = true;
                    // toByteArray copies, so the entry owns its bytes apart from the buffer.
                    e.data = bytes.toByteArray();
                }
            }
        };
    }

    public Storage createStorage(String name, int mode) throws IOException
    {
        checkWritable();
        // An existing storage of the name is reused with its content; a stream of that name is
        // replaced by an empty storage.
        Entry e = entry.find(name);
        if (e == null || e.type != STORAGE)
            e = replace(name, STORAGE);
        return new CompoundStorage(e, file, false);
    }

    private Entry replace(String name, int type) throws IOException
    {
        // A directory name field holds 31 UTF-16 characters plus the terminating null; longer
        // names are refused here, before anything changes.
        if (name.length() > 31)
            throw new IOException("entry name longer than 31 characters: " + name);
        Entry old = entry.find(name);
        // Because find ignores case, creating "book" removes an existing "Book"; the new entry
        // goes last among the children.
        if (old != null)
            entry.children.remove(old);
        Entry e = new Entry(name, type);
        entry.children.add(e);
        return e;
    }

    public String[] listEntries()
    {
        // Names come in children order: directory order for a parsed storage, then creation order
        // for entries added since.
        String[] names = new String[entry.children.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = entry.children.get(i).name;
        return names;
    }

    public boolean isStream(String name)
    {
        Entry e = entry.find(name);
        return e != null && e.type == STREAM;
    }

    public boolean isStorage(String name)
    {
        Entry e = entry.find(name);
        return e != null && e.type == STORAGE;
    }

    public void copyEntry(String name, Storage target, String targetName, int flags) throws IOException
    {
        Entry e = entry.find(name);
        if (e == null)
            throw new IOException("entry not found: " + name);
        copy(e, target, targetName);
    }

    private static void copy(Entry e, Storage target, String targetName) throws IOException
    {
        // A stream is copied by writing its bytes through the target's own createStream, so any
        // Storage can receive it, not only a compound one.
        if (e.type == STREAM) {
            StorageOutputStream out = target.createStream(targetName, READ_WRITE);
            out.write(e.data, 0, e.data.length);
            out.close();
            return;
        }
        // createStorage reuses a storage already at the target name, so copied children are added
        // to what is there and replace same-named ones.
        Storage sub = target.createStorage(targetName, READ_WRITE);
        // Class id and state bits have no Storage method, so they carry over only when the target
        // is a CompoundStorage.
        if (sub instanceof CompoundStorage) {
            Entry copy = ((CompoundStorage) sub).entry;
            copy.clsid = e.clsid.clone();
            copy.stateBits = e.stateBits;
        }
        // Recurses depth first; each child keeps its own name in the copy.
        for (Entry c : e.children)
            copy(c, sub, c.name);
    }

    public void close() throws IOException
    {
        // Closing a sub-storage does nothing, and the shared closed flag makes a second root close
        // return at once.
        if (!isRoot || file.closed)
            return;
        // Set before writing, so even if Writer throws, the file counts as closed and later
        // changes are refused.
        file.closed = true;
        if (file.out != null) {
            // Writer builds the whole file in memory, and out gets it in one write.
            byte[] bytes = new Writer(entry).write();
            file.out.write(bytes, 0, bytes.length);
            file.out.flush();
        }
    }

    private void checkWritable() throws IOException
    {
        // Refuses changes to a file opened with READ and to any storage of a file whose root is
        // closed.
        if (!file.writable || file.closed)
            throw new IOException("storage is read-only");
    }

    // ─── little-endian helpers ───

    static int le16(byte[] b, int i)
    {
        // Little-endian reads; le32 keeps the sign of the high half, so the bytes FE FF FF FF come
        // back as -2, ENDOFCHAIN.
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    static int le32(byte[] b, int i)
    {
        return le16(b, i) | (le16(b, i + 2) << 16);
    }

    static long le64(byte[] b, int i)
    {
        // The low half is masked to unsigned so its sign bit does not spill into the high 32 bits.
        return (le32(b, i) & 0xffffffffL) | ((long) le32(b, i + 4) << 32);
    }

    static void put16(byte[] b, int i, int v)
    {
        // Low byte first; put32 and put64 build on put16, so negative values are stored as their
        // two's-complement bytes.
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >>> 8);
    }

    static void put32(byte[] b, int i, int v)
    {
        put16(b, i, v);
        put16(b, i + 2, v >>> 16);
    }

    static void put64(byte[] b, int i, long v)
    {
        put32(b, i, (int) v);
        put32(b, i + 4, (int) (v >>> 32));
    }

    /**
     * Directory order: shorter names first, then by their upper case characters.
     */
    static final Comparator<Entry> ORDER = new Comparator<Entry>() {
        public int compare(Entry a, Entry b)
        {
            // "Book" (4) sorts before "Workbook" (8) whatever the letters; equal lengths compare
            // by upper-cased characters, so "abc" and "ABC" compare equal.
            if (a.name.length() != b.name.length())
                return a.name.length() - b.name.length();
            for (int i = 0; i < a.name.length(); i++) {
                int d = Character.toUpperCase(a.name.charAt(i)) - Character.toUpperCase(b.name.charAt(i));
                if (d != 0)
                    return d;
            }
            return 0;
        }
    };

    // ─── reading ───

    private static final class Reader
    {
        private final byte[] b;
        /**
         * Taken from the header's sector shift: 512 or 4096.
         */
        private int sectorSize;
        private int[] fat;
        /**
         * Mini FAT and mini stream must be loaded before any stream under the cutoff is read, so
         * parse builds them before calling link.
         */
        private int[] miniFat;
        private byte[] miniStream;
        /**
         * The header's cutoff, not CUTOFF, decides which streams this file keeps in the mini
         * stream.
         */
        private int cutoff;
        private boolean version4;

        Reader(byte[] bytes)
        {
            this.b = bytes;
        }

        Entry parse() throws IOException
        {
            // Fewer than 512 bytes cannot hold the header.
            if (b.length < 512)
                throw new IOException("not a compound file: too short");
            for (int i = 0; i < 8; i++)
                if (b[i] != SIGNATURE[i])
                    throw new IOException("not a compound file");
            // Major version 4 changes only how entry sizes are read; a sector shift of 9 or 12
            // gives 512 or 4096 bytes.
            version4 = le16(b, 26) == 4;
            int shift = le16(b, 30);
            if (shift != 9 && shift != 12)
                throw new IOException("bad sector size");
            sectorSize = 1 << shift;
            // Header fields: FAT sector count, first directory sector, cutoff, first mini FAT
            // sector, first DIFAT sector and DIFAT sector count.
            int numFat = le32(b, 44);
            int firstDir = le32(b, 48);
            cutoff = le32(b, 56);
            int firstMiniFat = le32(b, 60);
            int firstDifat = le32(b, 68);
            int numDifat = le32(b, 72);

            // the sectors of the FAT: 109 in the header, the rest in the DIFAT chain
            int[] fatSectors = new int[Math.max(numFat, 0)];
            int n = 0;
            // The first 109 FAT sector numbers come from the header; numFat caps how many are
            // taken.
            for (int i = 0; i < HEADER_DIFAT && n < fatSectors.length; i++)
                fatSectors[n++] = le32(b, 76 + 4 * i);
            // Each DIFAT sector holds sectorSize/4 - 1 FAT sector numbers (127 at 512 bytes) and,
            // in its last slot, the next DIFAT sector.
            int perDifat = sectorSize / 4 - 1;
            int difat = firstDifat;
            // Stops after numDifat sectors, at a negative link, or once numFat numbers are known,
            // whichever comes first.
            for (int k = 0; k < numDifat && n < fatSectors.length && difat >= 0; k++) {
                int off = offset(difat);
                for (int i = 0; i < perDifat && n < fatSectors.length; i++)
                    fatSectors[n++] = le32(b, off + 4 * i);
                difat = le32(b, off + 4 * perDifat);
            }
            int perSector = sectorSize / 4;
            // The FAT is those sectors joined, one int per sector of the file; slots past the
            // file's end read as free.
            fat = new int[n * perSector];
            for (int s = 0; s < n; s++) {
                int off = offset(fatSectors[s]);
                for (int i = 0; i < perSector; i++)
                    fat[s * perSector + i] = off + 4 * i + 4 <= b.length ? le32(b, off + 4 * i) : FREESECT;
            }

            // The directory chain is read to its end; each 128-byte record is one entry and index
            // 0 must be the root.
            byte[] dir = chain(fat, firstDir, -1, false);
            int count = dir.length / 128;
            Entry[] entries = new Entry[count];
            for (int i = 0; i < count; i++)
                entries[i] = entryAt(dir, i * 128);
            if (count == 0 || entries[0] == null || entries[0].type != ROOT)
                throw new IOException("compound file without root entry");

            Entry root = entries[0];
            // The root's chain in the FAT holds the mini stream, cut to the root's size.
            miniStream = chain(fat, root.start, root.size, false);
            // A negative first mini FAT sector means there is no mini FAT.
            byte[] mf = firstMiniFat >= 0 ? chain(fat, firstMiniFat, -1, false) : new byte[0];
            miniFat = new int[mf.length / 4];
            for (int i = 0; i < miniFat.length; i++)
                miniFat[i] = le32(mf, 4 * i);

            // seen marks directory indexes already placed, so an index that loops back or repeats
            // is visited once; the root is marked first.
            boolean[] seen = new boolean[count];
            seen[0] = true;
            link(root, entries, seen);
            return root;
        }

        private int offset(int sector) throws IOException
        {
            // Sector 0 starts right after the header, which fills the first sector slot: sector 3
            // at 512 bytes starts at byte 2048.
            long off = (long) (sector + 1) * sectorSize;
            // A sector may start at most at the file's end; one the file cuts short is read by
            // chain only as far as the bytes go.
            if (sector < 0 || off + sectorSize > b.length + (long) sectorSize)
                throw new IOException("sector out of file: " + sector);
            return (int) off;
        }

        /**
         * The bytes of the chain from start; size -1 takes whole sectors to the chain's end.
         */
        private byte[] chain(int[] table, int start, long size, boolean mini) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int unit = mini ? MINI_SECTOR : sectorSize;
            int s = start;
            // guard allows one more step than the table has entries, so a chain that loops ends
            // instead of running forever.
            int guard = table.length + 1;
            // With a size, reading stops once enough bytes are in; a negative next sector such as
            // ENDOFCHAIN also ends it.
            while (s >= 0 && guard-- > 0 && (size < 0 || out.size() < size)) {
                if (mini) {
                    // Mini sector s lies at s*64 in the mini stream, so mini sector 3 starts at
                    // byte 192.
                    int off = s * MINI_SECTOR;
                    if (off >= miniStream.length)
                        throw new IOException("mini sector out of stream: " + s);
                    out.write(miniStream, off, Math.min(unit, miniStream.length - off));
                } else {
                    int off = offset(s);
                    out.write(b, off, Math.min(unit, b.length - off));
                }
                // A sector number beyond the table ends the chain.
                s = s < table.length ? table[s] : ENDOFCHAIN;
            }
            byte[] bytes = out.toByteArray();
            // Chains end on whole units, so the bytes are cut to size: a 100-byte stream in
            // 64-byte mini sectors reads 128 bytes and keeps 100.
            if (size >= 0 && bytes.length > size) {
                byte[] cut = new byte[(int) size];
                System.arraycopy(bytes, 0, cut, 0, cut.length);
                return cut;
            }
            return bytes;
        }

        private Entry entryAt(byte[] dir, int off)
        {
            // Type byte; empty or unknown slots give null, which collect skips.
            int type = dir[off + 66];
            if (type != STORAGE && type != STREAM && type != ROOT)
                return null;
            // The name length counts bytes including the terminating null: 22 gives 11 UTF-16
            // units, so 10 characters; at most 31 are taken.
            int nameLen = le16(dir, off + 64);
            int chars = Math.max(0, Math.min(32, nameLen / 2) - 1);
            char[] name = new char[chars];
            for (int i = 0; i < chars; i++)
                name[i] = (char) le16(dir, off + 2 * i);
            Entry e = new Entry(new String(name), type);
            // Sibling and child indexes are kept as raw numbers; collect checks them against the
            // directory.
            e.left = le32(dir, off + 68);
            e.right = le32(dir, off + 72);
            e.child = le32(dir, off + 76);
            System.arraycopy(dir, off + 80, e.clsid, 0, 16);
            e.stateBits = le32(dir, off + 96);
            e.created = le64(dir, off + 100);
            e.modified = le64(dir, off + 108);
            e.start = le32(dir, off + 116);
            // version 3 files may leave garbage in the high half of the size
            e.size = version4 ? le64(dir, off + 120) : (le32(dir, off + 120) & 0xffffffffL);
            return e;
        }

        private void link(Entry storage, Entry[] entries, boolean[] seen) throws IOException
        {
            // Children are gathered first, then each stream's content is read and each storage
            // child is linked the same way, depth first.
            collect(storage.child, storage, entries, seen);
            for (Entry c : storage.children) {
                if (c.type == STREAM) {
                    // Streams below the header's cutoff follow the mini FAT into the mini stream,
                    // the others the FAT; an empty stream reads no chain at all.
                    boolean mini = c.size < cutoff;
                    c.data = c.size == 0 ? new byte[0] : chain(mini ? miniFat : fat, c.start, c.size, mini);
                } else {
                    link(c, entries, seen);
                }
            }
        }

        /**
         * Adds the entries of the sibling tree under index to the storage, in order.
         */
        private void collect(int index, Entry storage, Entry[] entries, boolean[] seen)
        {
            // Out-of-range, unused or already placed indexes end that branch, NOSTREAM (-1)
            // included.
            if (index < 0 || index >= entries.length || seen[index] || entries[index] == null)
                return;
            seen[index] = true;
            Entry e = entries[index];
            // Left subtree, then the entry, then right: an in-order walk, which gives directory
            // order when the tree is sorted.
            collect(e.left, storage, entries, seen);
            storage.children.add(e);
            collect(e.right, storage, entries, seen);
        }
    }

    // ─── writing ───

    private static final class Writer
    {
        private final Entry root;
        /**
         * Entries in directory index order; an entry's position here is its index.
         */
        private final List<Entry> entries = new ArrayList<Entry>();
        /**
         * One FAT value per sector of body, so while data is laid out fatList.size() is the next
         * sector number.
         */
        private final List<Integer> fatList = new ArrayList<Integer>();
        /**
         * One mini FAT value per 64-byte mini sector of miniStream.
         */
        private final List<Integer> miniFatList = new ArrayList<Integer>();
        private final ByteArrayOutputStream miniStream = new ByteArrayOutputStream();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Writer(Entry root)
        {
            this.root = root;
        }

        byte[] write() throws IOException
        {
            // The root takes index 0; number appends the rest depth first.
            entries.add(root);
            number(root);

            // streams: short ones into the mini stream, the others into sectors of their own
            for (Entry e : entries) {
                if (e.type != STREAM)
                    continue;
                // Sizes are taken from the data now, so streams read from a file and streams
                // written since are laid out alike.
                e.size = e.data.length;
                if (e.data.length == 0) {
                    e.start = ENDOFCHAIN;
                } else if (e.data.length < CUTOFF) {
                    // miniStream is padded to 64 bytes after each stream, so the mini FAT size is
                    // the next mini sector: a 100-byte stream takes 2 mini sectors, chained
                    // start+1 then ENDOFCHAIN, plus 28 bytes of padding.
                    e.start = miniFatList.size();
                    int sectors = (e.data.length + MINI_SECTOR - 1) / MINI_SECTOR;
                    for (int i = 0; i < sectors; i++)
                        miniFatList.add(i == sectors - 1 ? ENDOFCHAIN : e.start + i + 1);
                    miniStream.write(e.data, 0, e.data.length);
                    pad(miniStream, MINI_SECTOR);
                } else {
                    // Streams of CUTOFF bytes or more get sectors of their own in body.
                    e.start = put(e.data);
                }
            }
            byte[] mini = miniStream.toByteArray();
            // The mini stream is itself a chain of ordinary sectors started by the root entry;
            // with no short streams the root has none.
            root.size = mini.length;
            root.start = mini.length == 0 ? ENDOFCHAIN : put(mini);

            int firstMiniFat = ENDOFCHAIN;
            int numMiniFat = 0;
            if (!miniFatList.isEmpty()) {
                byte[] mf = new byte[miniFatList.size() * 4];
                for (int i = 0; i < miniFatList.size(); i++)
                    put32(mf, 4 * i, miniFatList.get(i));
                // The mini FAT goes into sectors after the mini stream; numMiniFat counts them for
                // the header.
                firstMiniFat = put(mf);
                numMiniFat = (mf.length + SECTOR - 1) / SECTOR;
            }

            // The directory is written after the data, since each entry's start and size must be
            // known first.
            int firstDir = put(directory());

            // FAT and DIFAT sectors go after everything else; their count depends on itself
            int data = fatList.size();
            int numFat = 0;
            int numDifat = 0;
            // Repeats until the counts settle, since FAT sectors need FAT entries themselves: with
            // 300 data sectors, 3 FAT sectors of 128 entries cover all 303, and up to 109 FAT
            // sectors need no DIFAT.
            while (true) {
                int needFat = (data + numFat + numDifat + SECTOR / 4 - 1) / (SECTOR / 4);
                // Each DIFAT sector lists 127 FAT sectors beyond the header's 109, rounded up: 240
                // FAT sectors need (240 - 109) / 127 rounded up, so 2.
                int needDifat = needFat <= HEADER_DIFAT ? 0 : (needFat - HEADER_DIFAT + SECTOR / 4 - 2) / (SECTOR / 4 - 1);
                if (needFat == numFat && needDifat == numDifat)
                    break;
                numFat = needFat;
                numDifat = needDifat;
            }
            // FAT sectors follow all data and DIFAT sectors follow the FAT, each marked in the FAT
            // with its special value.
            int firstFat = data;
            for (int i = 0; i < numFat; i++)
                fatList.add(FATSECT);
            int firstDifat = numDifat == 0 ? ENDOFCHAIN : fatList.size();
            for (int i = 0; i < numDifat; i++)
                fatList.add(DIFSECT);

            byte[] fatBytes = new byte[numFat * SECTOR];
            // FAT slots past the sectors in use are free.
            for (int i = 0; i < numFat * SECTOR / 4; i++)
                put32(fatBytes, 4 * i, i < fatList.size() ? fatList.get(i) : FREESECT);
            body.write(fatBytes, 0, fatBytes.length);

            int perDifat = SECTOR / 4 - 1;
            for (int k = 0; k < numDifat; k++) {
                byte[] sector = new byte[SECTOR];
                for (int i = 0; i < perDifat; i++) {
                    // DIFAT sector k continues after the header's 109 entries: its slot i names
                    // FAT sector 109 + 127k + i, or free past numFat.
                    int fatIndex = HEADER_DIFAT + k * perDifat + i;
                    put32(sector, 4 * i, fatIndex < numFat ? firstFat + fatIndex : FREESECT);
                }
                // The last slot chains to the next DIFAT sector, which directly follows, or ends
                // the chain.
                put32(sector, 4 * perDifat, k == numDifat - 1 ? ENDOFCHAIN : firstDifat + k + 1);
                body.write(sector, 0, SECTOR);
            }

            byte[] header = new byte[SECTOR];
            System.arraycopy(SIGNATURE, 0, header, 0, 8);
            // Version 3 header values from the format: minor version 0x3E, major 3, byte order
            // mark 0xFFFE, sector shift 9 (512) and mini sector shift 6 (64).
            put16(header, 24, 0x003E);
            put16(header, 26, 3);
            put16(header, 28, 0xFFFE);
            put16(header, 30, 9);
            put16(header, 32, 6);
            put32(header, 44, numFat);
            put32(header, 48, firstDir);
            put32(header, 56, CUTOFF);
            put32(header, 60, firstMiniFat);
            put32(header, 64, numMiniFat);
            put32(header, 68, firstDifat);
            put32(header, 72, numDifat);
            // The header's own list names the first 109 FAT sectors; the DIFAT lists the rest.
            for (int i = 0; i < HEADER_DIFAT; i++)
                put32(header, 76 + 4 * i, i < numFat ? firstFat + i : FREESECT);

            // Header first, then body, whose first sector is thus sector 0 as Reader counts it.
            ByteArrayOutputStream file = new ByteArrayOutputStream(SECTOR + body.size());
            file.write(header, 0, SECTOR);
            body.writeTo(file);
            return file.toByteArray();
        }

        /**
         * Lists the entries under the storage, each storage's children as a balanced tree in
         * directory order.
         */
        private void number(Entry storage)
        {
            // Sorting a copy leaves the storage's own children order as it was.
            List<Entry> sorted = new ArrayList<Entry>(storage.children);
            Collections.sort(sorted, ORDER);
            // The sorted children get consecutive indexes from base, before any grandchildren are
            // numbered.
            int base = entries.size();
            entries.addAll(sorted);
            // The child index points to the middle child, the top of that storage's tree; an empty
            // storage gets NOSTREAM.
            storage.child = tree(sorted, base, 0, sorted.size() - 1);
            for (Entry c : sorted) {
                if (c.type == STORAGE)
                    number(c);
                else
                    c.child = NOSTREAM;
            }
        }

        private int tree(List<Entry> sorted, int base, int lo, int hi)
        {
            if (lo > hi)
                return NOSTREAM;
            // The middle keeps the tree balanced: sorted A, B, C at base 1 gives B index 2, with A
            // (1) left and C (3) right.
            int mid = (lo + hi) >>> 1;
            Entry e = sorted.get(mid);
            e.left = tree(sorted, base, lo, mid - 1);
            e.right = tree(sorted, base, mid + 1, hi);
            return base + mid;
        }

        private byte[] directory()
        {
            // Rounds up to a multiple of 4 records, four 128-byte entries filling one 512-byte
            // sector; spare records keep type 0, which Reader skips, and no links.
            int count = (entries.size() + 3) / 4 * 4;
            byte[] dir = new byte[count * 128];
            for (int i = 0; i < count; i++) {
                int off = i * 128;
                if (i >= entries.size()) {
                    put32(dir, off + 68, NOSTREAM);
                    put32(dir, off + 72, NOSTREAM);
                    put32(dir, off + 76, NOSTREAM);
                    continue;
                }
                Entry e = entries.get(i);
                // Keeps a longer name from overrunning the 64-byte name field.
                String name = e.name.length() > 31 ? e.name.substring(0, 31) : e.name;
                for (int k = 0; k < name.length(); k++)
                    put16(dir, off + 2 * k, name.charAt(k));
                // Length in bytes including the terminating null, which the zeroed array already
                // holds: "Book" gives 10.
                put16(dir, off + 64, (name.length() + 1) * 2);
                dir[off + 66] = (byte) e.type;
                dir[off + 67] = 1; // black
                // The root has no siblings and streams no child tree.
                put32(dir, off + 68, e == root ? NOSTREAM : e.left);
                put32(dir, off + 72, e == root ? NOSTREAM : e.right);
                put32(dir, off + 76, e.type == STREAM ? NOSTREAM : e.child);
                System.arraycopy(e.clsid, 0, dir, off + 80, 16);
                put32(dir, off + 96, e.stateBits);
                // Streams carry no timestamps and storages no start or size, so those fields are
                // written as 0.
                put64(dir, off + 100, e.type == STREAM ? 0 : e.created);
                put64(dir, off + 108, e.type == STREAM ? 0 : e.modified);
                put32(dir, off + 116, e.type == STORAGE ? 0 : e.start);
                put64(dir, off + 120, e.type == STORAGE ? 0 : e.size);
            }
            return dir;
        }

        /**
         * Writes the bytes into new sectors chained in the FAT; returns the first sector.
         */
        private int put(byte[] bytes)
        {
            int first = fatList.size();
            // Even empty bytes take one sector; 1000 bytes take 2 sectors, chained first+1 then
            // ENDOFCHAIN, padded with 24 zero bytes.
            int sectors = Math.max(1, (bytes.length + SECTOR - 1) / SECTOR);
            for (int i = 0; i < sectors; i++)
                fatList.add(i == sectors - 1 ? ENDOFCHAIN : first + i + 1);
            body.write(bytes, 0, bytes.length);
            pad(body, SECTOR);
            return first;
        }

        private static void pad(ByteArrayOutputStream out, int unit)
        {
            // Pads with zeros to the next multiple of unit; a size already on a boundary gets
            // nothing.
            int rest = out.size() % unit;
            if (rest != 0)
                out.write(new byte[unit - rest], 0, unit - rest);
        }
    }
}
