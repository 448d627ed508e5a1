package com.selnotia.util;

/**
 * Base class of the records that copy themselves in steps: createMutable makes the empty copy,
 * copyStateFrom fills it from the source, and assignStateFrom takes over the state of a source of
 * the same class. A record that shares state with others hands it to a target through shareWith,
 * which transferTo carries out; deep tells whether the values it refers to go along. dispose
 * releases what the record owns through disposeState.
 */
public abstract class RecordBase extends MutableBase {

	protected RecordBase() {
	}

	protected RecordBase(RecordBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public void dispose() {
		disposeState();
	}

	/**
	 * Releases what this record owns.
	 */
	protected void disposeState() {
	}

	@Override
	protected Mutable createCopy(CopyInfo copyInfo) {
		return createMutable(copyInfo);
	}

	/**
	 * The empty copy of this record that copyStateFrom then fills.
	 */
	protected Mutable createMutable(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		super.copyState(source, copyInfo);
		copyStateFrom(source, copyInfo);
	}

	/**
	 * Copies the state of source, a record of the same class, into this record.
	 */
	protected void copyStateFrom(Const source, CopyInfo copyInfo) {
	}

	/**
	 * Takes over the state of source, a record of the same class, sharing what an owner holds.
	 */
	protected void assignStateFrom(Const source, CopyInfo copyInfo) {
	}

	/**
	 * Gives target the state this record shares.
	 */
	protected void shareWith(Const target, CopyInfo copyInfo, boolean deep) {
		transferTo((SharedConst) target, copyInfo, deep);
	}

	/**
	 * Hands the shared state of this record to target; the base holds none.
	 */
	protected void transferTo(SharedConst target, CopyInfo copyInfo, boolean deep) {
	}
}
