package com.selnotia.util;

import java.util.Base64;

/**
 * Static helpers for the references that a copy or merge hands on, and for the base64 text of
 * binary values.
 */
public class RefUtil {

	protected RefUtil() {
	}

	public static int[] cloneArray(int[] array) {
		return CopyUtil.cloneArray(array);
	}

	/**
	 * Records in the copy operation that from stands for to; a null from is skipped.
	 */
	public static void link(SharedConst from, SharedConst to, CopyInfo copyInfo) {
		if (from != null)
			from.linkTo(to, copyInfo);
	}

	/**
	 * Ends the use of a value that its holder no longer refers to; null is ignored.
	 */
	public static void release(Const value, CopyInfo copyInfo) {
		CopyUtil.release(value, copyInfo);
	}

	/**
	 * A new object of the class of value holding a copy of its state, or null.
	 */
	public static Mutable copyOf(Mutable value, CopyInfo copyInfo) {
		return DeepCopy.copyMutable(value, copyInfo);
	}

	/**
	 * A copy of the array whose Const elements are cloned; null gives null.
	 */
	public static Object[] copyOf(Object[] array, CopyInfo copyInfo) {
		if (array == null)
			return null;
		Object[] copy = array.clone();
		for (int i = 0; i < copy.length; i++) {
			if (copy[i] instanceof Const)
				copy[i] = ((Const) copy[i]).clone(copyInfo);
		}
		return copy;
	}

	/**
	 * The shared copy of value in the copy operation, or null.
	 */
	public static SharedConst share(SharedConst value, CopyInfo copyInfo) {
		return value == null ? null : value.copyShared(copyInfo);
	}

	/**
	 * The object that stands for value in the copy operation: its copy where one was made, else
	 * value itself; null gives null.
	 */
	public static SharedConst lookup(SharedConst value, CopyInfo copyInfo) {
		return value == null || copyInfo == null || !value.isCopied(copyInfo) ? value : value.copyShared(copyInfo);
	}

	/**
	 * Copies source into target and returns target; a null target gets a new copy of source, and
	 * a null source gives null.
	 */
	public static Shared copyInto(Shared source, Shared target, CopyInfo copyInfo) {
		if (source == null)
			return null;
		if (target == null)
			return (Shared) copyOf(source, copyInfo);
		target.copy(source, copyInfo);
		return target;
	}

	/**
	 * The base64 text of the bytes; null gives an empty text.
	 */
	public static String encode(byte[] bytes) {
		return bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The bytes of a base64 text, or null for null.
	 */
	public static byte[] decode(String text) {
		return text == null ? null : Base64.getMimeDecoder().decode(text);
	}
}
