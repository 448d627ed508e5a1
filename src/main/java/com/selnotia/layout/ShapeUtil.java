package com.selnotia.layout;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.SharedConst;

/**
 * Static helpers of the shape layout: handle codes, and the copies of referenced values while a
 * shape is copied.
 */
public final class ShapeUtil {

	private ShapeUtil() {
	}

	/**
	 * The hit code of the handle at the given overlay index. Handle codes start at 1, because a hit
	 * test returns 0 when nothing is hit.
	 */
	public static short toHandleCode(short index) {
		return (short) (index + 1);
	}

	/**
	 * The copy of a shared value that belongs to the copy operation; null stays null.
	 */
	public static Const copyShared(SharedConst value, CopyInfo copyInfo) {
		return CopyUtil.copyShared(value, copyInfo);
	}

	/**
	 * The copy of a value for the copy operation; null stays null.
	 */
	public static Const copyConst(Const value, CopyInfo copyInfo) {
		return CopyUtil.copyOf(value, copyInfo);
	}

	public static Const copyValue(Const value, CopyInfo copyInfo) {
		return CopyUtil.copyOf(value, copyInfo);
	}
}
