package com.selnotia.control;

/**
 * The context that a control of a sheet is made in.
 */
public interface ControlContext
{
}
