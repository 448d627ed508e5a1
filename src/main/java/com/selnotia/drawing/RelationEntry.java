package com.selnotia.drawing;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A single relationship entry, stored in a {@link RelationTable}
 * under its {@link #partName}.
 *
 * @see RelationTable
 */
public class RelationEntry extends AbstractValue {
	/** Key of the entry in its {@link RelationTable}. */
	public String partName;

	/** Target path. */
	public String targetPath;

	/** Relationship type. */
	public String relType;

	/** Raw value string. */
	public String rawValue;

	/**
	 * Creates a fully-populated relationship entry.
	 *
	 * @param relType the relationship type
	 * @param partName the entry key
	 * @param targetPath the target path
	 * @param rawValue the raw value string
	 */
	public RelationEntry(String relType, String partName, String targetPath, String rawValue) {
		// The constructor takes relType first, which differs from the field order;
		// RelationTable.addEntry uses the same argument order.
		this.partName = partName;
		this.targetPath = targetPath;
		this.relType = relType;
		this.rawValue = rawValue;
	}

	/**
	 * Copy constructor.
	 *
	 * @param src the source entry to copy from
	 * @param asyncHelper copy information
	 */
	protected RelationEntry(RelationEntry src, CopyInfo asyncHelper) {
		super(src, asyncHelper);

		// The copy constructor takes all four fields, unlike copy below.
		partName = src.partName;
		targetPath = src.targetPath;
		relType = src.relType;
		rawValue = src.rawValue;
	}

	/**
	 * Creates a copy of this entry.
	 *
	 * @param asyncHelper copy information
	 * @return a new {@code RelationEntry} with all fields copied
	 */
	@Override
	public Mutable newInstance(CopyInfo asyncHelper) {
		return new RelationEntry(this, asyncHelper);
	}

	/**
	 * Copies part name and relation type from another entry.
	 *
	 * @param src the source to copy from
	 * @param asyncHelper copy information
	 */
	@Override
	public void copy(Const src, CopyInfo asyncHelper) {
		RelationEntry rel = (RelationEntry) src;

		// Only partName and relType are taken; targetPath and rawValue keep this entry's values.
		// Changing partName does not re-key an entry already stored in a RelationTable.
		partName = rel.partName;
		relType = rel.relType;
	}
}
