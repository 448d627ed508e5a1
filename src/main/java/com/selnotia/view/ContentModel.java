package com.selnotia.view;

/**
 * The model of what a part of a view shows, such as the layout of a sheet.
 */
public interface ContentModel
{
}
