package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

import java.util.ArrayList;

/**
 * Index of rectangular entries on a grid. An entry reports its inclusive first and last row
 * (top, bottom) and column (left, right); in index coordinates x is the column and y the row, the
 * left and top edges are inclusive and the right and bottom edges exclusive. A negative last row
 * or column is open and reaches to the end of the grid. Regions visit the entries that intersect
 * one or two query rectangles, optionally only those of one entry type.
 */
public class GridIndex extends MutableBase {

	/**
	 * An object that can be filed in the index.
	 */
	public interface Entry {

		/**
		 * The kind of an entry, used to restrict a region to one kind.
		 */
		interface Type {
		}

		Type getEntryType();

		int getTop();

		int getLeft();

		int getBottom();

		int getRight();

		/**
		 * Called when the entry is filed in index.
		 */
		void addedTo(GridIndex index);

		/**
		 * Called when the entry leaves index.
		 */
		void removedFrom(GridIndex index);
	}

	/**
	 * A plain rectangle entry, made by createEntry.
	 */
	public static class RectEntry implements Entry {
		private final long left;
		private final long top;
		private final long right;
		private final long bottom;
		private final Entry.Type type;

		public RectEntry(long left, long top, long right, long bottom, Entry.Type type) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.type = type;
		}

		public Entry.Type getEntryType() {
			return type;
		}

		public int getTop() {
			return (int) top;
		}

		public int getLeft() {
			return (int) left;
		}

		public int getBottom() {
			return (int) (bottom - 1);
		}

		public int getRight() {
			return (int) (right - 1);
		}

		public void addedTo(GridIndex index) {
		}

		public void removedFrom(GridIndex index) {
		}
	}

	/**
	 * The entries met by a query, in the order they were filed. The entries are collected when the
	 * region is made, so the index may change while a region is walked.
	 */
	public static class Region {
		private final Entry[] entries;
		private int position;

		protected Region(Entry[] entries) {
			this.entries = entries;
		}

		public boolean hasNext() {
			return position < entries.length;
		}

		public Entry next() {
			return entries[position++];
		}

		public int size() {
			return entries.length;
		}

		/**
		 * The first entry met, or null when there is none; the walk is not moved.
		 */
		public Entry first() {
			return entries.length > 0 ? entries[0] : null;
		}

		/**
		 * Ends the walk; the remaining entries are dropped.
		 */
		public void close() {
			position = entries.length;
		}
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public GridIndex() {
	}

	protected GridIndex(GridIndex source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new GridIndex(this, copyInfo);
	}

	/**
	 * Replaces the entries by copies of the source's entries, made by copyEntry.
	 */
	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		super.copy(source, copyInfo);
		clear();
		GridIndex index = (GridIndex) source;
		for (int i = 0; i < index.entries.size(); i++) {
			Entry copy = copyEntry(index.entries.get(i), copyInfo);
			if (copy != null)
				add(copy);
		}
	}

	/**
	 * The copy of an entry filed by copy; the entry itself by default.
	 */
	protected Entry copyEntry(Entry entry, CopyInfo copyInfo) {
		return entry;
	}

	public void add(Entry entry) {
		entries.add(entry);
		entry.addedTo(this);
	}

	public void remove(Object entry) {
		if (entries.remove(entry))
			((Entry) entry).removedFrom(this);
	}

	public boolean contains(Entry entry) {
		return entries.contains(entry);
	}

	public int size() {
		return entries.size();
	}

	@Override
	public void clear() {
		for (int i = entries.size(); i-- > 0;)
			entries.remove(i).removedFrom(this);
	}

	public Entry createEntry(long left, long top, long right, long bottom, Entry.Type type) {
		return new RectEntry(left, top, right, bottom, type);
	}

	/**
	 * The entries of the given type (any type for null) that intersect the rectangle.
	 */
	public Region createRegion(Entry.Type type, long left, long top, long right, long bottom) {
		return createRegion(type, left, top, right, bottom, left, top, right, bottom);
	}

	/**
	 * The entries of the given type (any type for null) that intersect either rectangle; each
	 * entry is met once.
	 */
	public Region createRegion(Entry.Type type, long left0, long top0, long right0, long bottom0, long left1,
			long top1, long right1, long bottom1) {
		ArrayList<Entry> found = new ArrayList<Entry>();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (type != null && e.getEntryType() != type)
				continue;
			if (intersects(e, left0, top0, right0, bottom0) || intersects(e, left1, top1, right1, bottom1))
				found.add(e);
		}
		return new Region(found.toArray(new Entry[found.size()]));
	}

	/**
	 * Every entry, in the order they were filed.
	 */
	public Region cursor() {
		return new Region(entries.toArray(new Entry[entries.size()]));
	}

	/**
	 * As createRegion, with the entries met in the reverse of the order they were filed.
	 */
	public Region queryReverse(Entry.Type type, long left, long top, long right, long bottom) {
		Region region = createRegion(type, left, top, right, bottom);
		Entry[] reversed = new Entry[region.entries.length];
		for (int i = 0; i < reversed.length; i++)
			reversed[i] = region.entries[reversed.length - 1 - i];
		return new Region(reversed);
	}

	private static boolean intersects(Entry e, long left, long top, long right, long bottom) {
		long eLeft = e.getLeft();
		long eTop = e.getTop();
		long eRight = e.getRight() < 0 ? Long.MAX_VALUE : e.getRight() + 1L;
		long eBottom = e.getBottom() < 0 ? Long.MAX_VALUE : e.getBottom() + 1L;
		return eLeft < right && left < eRight && eTop < bottom && top < eBottom;
	}
}
