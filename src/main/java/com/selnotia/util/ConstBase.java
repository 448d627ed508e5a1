/*
 * Gives Const a default implementation plus static array and exception helpers. Equality is
 * compare returning 0. The CollateInfo overload of compare falls back to compare(Const), and
 * compare(Const) and the CopyInfo overload forward to each other, so a subclass overrides one of
 * them to define an order. ConstBridge lets an inner object stand in for the enclosing one: it
 * unwraps the other argument to its enclosing ConstBase and calls the matching method on this
 * object.
 */
package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base implementation of "Const".
 *
 * The static utility functions in this class:
 * 1) Throw library exceptions.
 * 2) Provide array helpers for filling, comparing, copying and resizing arrays.
 **/

public class ConstBase implements Const
{
	// Wrapper whose Const operations are forwarded to the enclosing object.
	protected abstract class ConstBridge implements Const
	{
		/**
		 * Maps a result from the enclosing object, such as a clone, back into the form the bridge
		 * hands out.
		 */
		protected abstract Object convert(Object value);

		/**
		 * The cast requires other to be a ConstBridge; null passes through as null.
		 */
		private final ConstBase toOuter(Const other)
		{
			return other != null ? ((ConstBridge)other).outer() : null;
		}

		private final ConstBase outer()
		{
			return ConstBase.this;
		}

		/**
		 * The outer object is cloned and the result is passed through convert.
		 */
		@Override
		public Const clone(CopyInfo copyinfo)
		{
			return (Const) convert((Object)(ConstBase.this.clone(copyinfo)));
		}

		@Override
		public int compare(Const other)
		{
			return ConstBase.this.compare(toOuter(other));
		}

		@Override
		public int compare(Const other, CollateInfo collateinfo)
		{
			return ConstBase.this.compare(toOuter(other), collateinfo);
		}

		@Override
		public boolean equals(Const other)
		{
			return ConstBase.this.equals(toOuter(other));
		}

		@Override
		public boolean equals(Const other, CopyInfo copyinfo)
		{
			return ConstBase.this.equals(toOuter(other), copyinfo);
		}

		@Override
		public boolean isEmpty()
		{
			return ConstBase.this.isEmpty();
		}

		@Override
		public void dispose()
		{
			ConstBase.this.dispose();
		}
	}

	/**
	 * True for slash, backslash and colon.
	 */
	public static boolean isPathSeparator(char ch)
	{
		return ch == 47 || ch == 92 || ch == 58;
	}

	/**
	 * Only classes that implement Cloneable can be cloned; others get CloneNotSupportedException
	 * wrapped as an unchecked exception. The copy itself comes from clone(CopyInfo), which throws
	 * here unless a subclass overrides it.
	 */
	@Override
	public final Object clone()
	{
		if (!(this instanceof Cloneable))
		{
			throw new UndeclaredThrowableException(new CloneNotSupportedException());
		}

		return clone((CopyInfo)null);
	}

	@Override
	public Const clone(CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public int compare(Const const1, CollateInfo collateinfo)
	{
		return this.compare(const1);
	}

	/**
	 * This overload and compare(Const) call each other, so a subclass must override at least one
	 * of them.
	 */
	public int compare(Const const1, CopyInfo copyinfo)
	{
		return this.compare(const1);
	}

	@Override
	public int compare(Const const1)
	{
		return this.compare(const1, (CopyInfo)null);
	}

	@Override
	public boolean equals(Const const1)
	{
		return this.compare(const1) == 0;
	}

	@Override
	public boolean equals(Const const1, CopyInfo copyinfo)
	{
		return this.compare(const1, copyinfo) == 0;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	/**
	 * Fills backwards from offset+count-1 down to offset; a count of zero or less writes nothing.
	 */
	public static void memset(byte[] bytearray, int offset, int count, byte value)
	{
		while (count-- > 0)
		{
			bytearray[offset + count] = value;
		}

	}

	public static void memzero(byte[] bytearray, int offset, int count)
	{
		while (count-- > 0)
		{
			bytearray[offset + count] = 0;
		}

	}

	/**
	 * Two nulls are equal and one null is not. Otherwise the lengths must match, and slots are
	 * compared from last to first, stopping at the first difference.
	 */
	public static boolean equals(boolean[] first, boolean[] second)
	{
		if (first == null)
		{
			return second == null;
		}
		else if (second != null && first.length == second.length)
		{
			int index = first.length;

			do
			{
				if (index-- <= 0)
				{
					return true;
				}
			}
			while (first[index] == second[index]);

			return false;
		}
		else
		{
			return false;
		}
	}

	public static boolean equals(byte[] first, byte[] second)
	{
		if (first == null)
		{
			return second == null;
		}
		else if (second != null && first.length == second.length)
		{
			int index = first.length;

			do
			{
				if (index-- <= 0)
				{
					return true;
				}
			}
			while (first[index] == second[index]);

			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Null-safe: a null first argument is equal only to a null second argument.
	 */
	public static boolean equals(Const first, Const second)
	{
		return first != null ? first.equals(second) : second == null;
	}

	/**
	 * Copies the first min(length, source.length) ints into a new array of size length, so the
	 * result is truncated or zero-padded.
	 */
	public static int[] realloc(int[] source, int length)
	{
		int[] result = new int[length];
		int count = length >= source.length ? source.length : length;
		System.arraycopy(source, 0, result, 0, count);
		return result;
	}

	/**
	 * Grows at most once and by exactly growth, whatever required is. For example, length 4,
	 * required 10 and growth 3 give a new array of length 7. A null array counts as length 0.
	 */
	public static Object[] checkSize(Class type, Object[] array, int required, int growth)
	{
		int length = array != null ? array.length : 0;
		if (required > length)
		{
			Object[] grown = (Object[])Array.newInstance(type, length + growth);
			if (length > 0)
			{
				System.arraycopy(array, 0, grown, 0, length);
			}

			array = grown;
		}

		return array;
	}

	/**
	 * Returns the difference of the first unequal chars, 1 when first is longer and -1 when second
	 * is longer. For example, "ab" against "abc" gives -1, and "ac" against "ab" gives 1.
	 */
	public static int directCompare(char[] first, int firstLength, char[] second, int secondLength)
	{
		int index;
		for (index = 0; index != firstLength; ++index)
		{
			if (index == secondLength)
			{
				return 1;
			}

			if (first[index] != second[index])
			{
				return first[index] - second[index];
			}
		}

		return index != secondLength ? -1 : 0;
	}

	public static void throwSXException(short code) throws XlsException
	{
		throw new XlsException(code);
	}

	public static void throwBadArgument() throws XlsException
	{
		throw new XlsException("InvalidArgument");
	}

	public static void throwGeneralException() throws XlsException
	{
		throwSXException(((short)1));
	}

	public static void throwInvalidSelection() throws XlsException
	{
		throwSXException(((short)35));
	}

	public static void throwInvalidObjectType() throws XlsException
	{
		throwSXException(((short)37));
	}

	/**
	 * The return statement is never reached; the return type lets a caller write the call where a
	 * boolean value is required.
	 */
	public static boolean throwInvalidObjectTypeBool() throws XlsException
	{
		throwInvalidObjectType();
		return false;
	}

	public static short throwInvalidObjectTypeInt() throws XlsException
	{
		throwInvalidObjectType();
		return ((short)0);
	}

	public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length)
	{
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static void arraycopy(char[] src, int srcPos, char[] dest, int destPos, int length)
	{
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Works like the ArrayStrategy overload for MutableArray: only the slots from the old size up
	 * to count get new empty instances.
	 */
	public static void setArrayOfArrays(MutableArray array, Class type, int count)
	{
		int oldSize = array.size();
		if (oldSize != count)
		{
			array.reallocate(count, true);

			for (int index = oldSize; index < count; ++index)
			{
				array.putElement(index, new MutableArray(type));
			}

		}
	}

	/**
	 * Resizes to count and fills only the new slots with an empty ArrayStrategy of type. Existing
	 * slots are left as they are.
	 */
	public static void setArrayOfArrays(ArrayStrategy array, Class type, int count)
	{
		int oldSize = array.size();
		if (oldSize != count)
		{
			array.reallocate(count, true);

			for (int index = oldSize; index < count; ++index)
			{
				array.putElement(index, new ArrayStrategy(type));
			}

		}
	}

	public static Object[] toArray(Vector vector)
	{
		return vector.toArray();
	}

	/**
	 * When target is too small, a new array of target's component type is made. Each element's
	 * class must equal that component type exactly, so subclasses are rejected with
	 * ArrayStoreException. When target is longer than the vector, the slot after the last element
	 * is set to null.
	 */
	public static Object[] toArray(Vector vector, Object[] target)
	{
		if (target.length < vector.size())
		{
			target = (Object[])Array.newInstance(target.getClass().getComponentType(), vector.size());
		}

		int index = 0;
		Enumeration enumeration = vector.elements();

		while (enumeration.hasMoreElements())
		{
			Object element = enumeration.nextElement();
			if (!element.getClass().equals(target.getClass().getComponentType()))
			{
				throw new ArrayStoreException();
			}

			target[index++] = element;
		}

		if (target.length > vector.size())
		{
			target[index] = null;
		}

		return target;
	}
}
