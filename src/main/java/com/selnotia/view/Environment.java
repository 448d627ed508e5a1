package com.selnotia.view;

/**
 * The environment a part of a view is shown in.
 */
public interface Environment
{
}
