package com.selnotia.layout;

/**
 * Told when a sheet layout has been brought up to date.
 */
public interface ModelListener
{
	void modelChanged(SheetLayout model);
}
