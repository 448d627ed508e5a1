package com.selnotia.util;

/**
 * A copy pass that goes one way: forward, from an original into its copy, or back, restoring the
 * original from the copy.
 */
public abstract class CopyFilter extends CopyInfo {

	public abstract boolean isForward();

	public abstract boolean isRestore();
}
