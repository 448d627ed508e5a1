/*
 * Listener that reports enabled and visible states and accepts or rejects column values.
 */
package com.selnotia.ss.pivot;

import java.util.EventListener;

public interface PivotFilterListener extends EventListener
{
	public boolean isEnabled();
	public boolean isVisible();
	public boolean accept(String columnName, String value);

}
