package com.selnotia.util;

/**
 * Array of mutable elements of one class. A subclass keeps a typed view of the backing array by
 * overriding setArray, which is called with every new backing array.
 */
public class TypedArray extends ObjectArray {

	public TypedArray(Class elementType) {
		super(elementType);
	}

	protected TypedArray(TypedArray source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new TypedArray(getComponentType());
	}
}
