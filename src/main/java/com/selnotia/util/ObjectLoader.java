package com.selnotia.util;

/**
 * Creates the table objects that are built per locale.
 */
public final class ObjectLoader {

	private ObjectLoader() {
	}

	/**
	 * A new instance of type, made through its no-argument constructor; flags name the locale the
	 * caller builds it for.
	 */
	public static Object load(Class type, int flags) throws Exception {
		java.lang.reflect.Constructor constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
