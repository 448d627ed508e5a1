package com.selnotia.view;

/**
 * The flow of a part shown in a view, through which its renderer draws.
 */
public interface Flow
{
}
