package com.selnotia.util;

/**
 * Helpers for copying objects in a copy operation: shared objects yield the copy recorded for the
 * operation, other objects are cloned or kept.
 */
public class DeepCopy
{
	/**
	 * Hooks of a copy operation.
	 */
	public interface Handler
	{
	}

	public static char[] copy(char[] array)
	{
		return array == null ? null : array.clone();
	}

	public static int[] copy(int[] array)
	{
		return array == null ? null : array.clone();
	}

	/**
	 * The counterpart of value in the copy operation: the shared copy of a shared object, a clone
	 * of any other Const, and the object itself for any other (or null).
	 */
	public static Object copyOf(Object value, CopyInfo ci)
	{
		if (value instanceof SharedConst)
			return ((SharedConst) value).copyShared(ci);
		if (value instanceof Const)
			return ((Const) value).clone(ci);
		return value;
	}

	public static SharedConst copy(SharedConst value, CopyInfo ci)
	{
		return value == null ? null : value.copyShared(ci);
	}

	public static SharedConst deepCopy(SharedConst value, CopyInfo ci)
	{
		return value == null ? null : value.copyShared(ci);
	}

	/**
	 * Copies the state of source into target; nothing is done when either is null.
	 */
	public static void copy(SharedConst source, SharedConst target, CopyInfo ci)
	{
		if (source != null && target != null)
			target.copyFrom(source, ci);
	}

	/**
	 * A new object of the class of value holding a copy of its state.
	 */
	public static Mutable copyMutable(Mutable value, CopyInfo ci)
	{
		if (value == null)
			return null;
		Mutable copy = value.newInstance(ci);
		copy.copy(value, ci);
		return copy;
	}

	/**
	 * Ends the use of value in the copy operation.
	 */
	public static void release(Const value, CopyInfo ci)
	{
		if (value != null)
			value.dispose();
	}
}
