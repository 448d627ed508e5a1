package com.selnotia.util;

import java.util.Objects;

/**
 * One pass of copying the fields of an object from a source of its class. Its assigners hand
 * each field the source's value: values() copies what it is given (a Mutable into the target that
 * stands, any other Const as its clone, a plain value as it is), references() keeps the objects
 * that the copy shares with its source. The pass records whether a field took another value.
 */
public class CopyState
{
	/**
	 * Assigns the source's value of one field to the copy and returns the value the field takes.
	 */
	public class Assigner
	{
		private final boolean copying;

		Assigner(boolean copying)
		{
			this.copying = copying;
		}

		public boolean assign(boolean source, boolean target, CopyInfo copyInfo)
		{
			changed |= source != target;
			return source;
		}

		public byte assign(byte source, byte target, CopyInfo copyInfo)
		{
			changed |= source != target;
			return source;
		}

		public short assign(short source, short target, CopyInfo copyInfo)
		{
			changed |= source != target;
			return source;
		}

		public char assign(char source, char target, CopyInfo copyInfo)
		{
			changed |= source != target;
			return source;
		}

		public int assign(int source, int target, CopyInfo copyInfo)
		{
			changed |= source != target;
			return source;
		}

		public long assign(long source, long target, CopyInfo copyInfo)
		{
			changed |= source != target;
			return source;
		}

		public double assign(double source, double target, CopyInfo copyInfo)
		{
			changed |= Double.compare(source, target) != 0;
			return source;
		}

		/**
		 * A Mutable target of the source's class takes the source's state and stays; otherwise
		 * the field takes the source's clone (a Const) or the source itself.
		 */
		public Object assign(Object source, Object target, CopyInfo copyInfo)
		{
			if (source == null || !copying || source == target) {
				changed |= source != target;
				return source;
			}
			if (target instanceof Mutable && target.getClass() == source.getClass()) {
				((Mutable) target).copy((Const) source, copyInfo);
				changed = true;
				return target;
			}
			if (source instanceof Const) {
				changed = true;
				return ((Const) source).clone(copyInfo);
			}
			changed |= !Objects.equals(source, target);
			return source;
		}

		/**
		 * Records in the copy operation that target stands for the shared object source.
		 */
		public void assignShared(Object source, Object target, CopyInfo copyInfo)
		{
			if (source != target && source instanceof SharedConst && target instanceof SharedConst) {
				((SharedConst) source).linkTo((SharedConst) target, copyInfo);
				changed = true;
			}
		}
	}

	private final Assigner values = new Assigner(true);

	private final Assigner references = new Assigner(false);

	private final boolean skipped;

	private boolean changed;

	private boolean ended;

	public CopyState()
	{
		this(false);
	}

	/**
	 * @param skipped whether the object keeps its state in this pass
	 */
	public CopyState(boolean skipped)
	{
		this.skipped = skipped;
	}

	public boolean isSkipped()
	{
		return skipped;
	}

	public Assigner values()
	{
		return values;
	}

	public Assigner references()
	{
		return references;
	}

	/**
	 * The assigner that copies within the given copy operation.
	 */
	public Assigner withCopy(CopyInfo copyInfo)
	{
		return values;
	}

	/**
	 * Ends the pass; the fields assigned so far tell whether it changed the object.
	 */
	public void end()
	{
		ended = true;
	}

	public boolean isChanged()
	{
		return changed;
	}
}
