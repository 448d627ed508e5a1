package com.selnotia.util;

/**
 * A Mutable with extra operations that take a source Const and a copy context.
 */
public interface MutableHolder extends Mutable {
	Mutable newMutable(Context copy);

	void assign(Const _in, Context copy);

	void merge(Const _in, Context copy);

	void update(Const _in, Context copy);

	Const snapshot(Context copy);

}
