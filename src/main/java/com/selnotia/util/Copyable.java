package com.selnotia.util;

/**
 * A mutable object that can also take over, or share, the state of another of its class.
 */
public interface Copyable extends Mutable {

	void assignFrom(Const source, CopyInfo copyInfo);

	void shareFrom(Const source, CopyInfo copyInfo);
}
