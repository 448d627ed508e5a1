package com.selnotia.render;

/**
 * The options that a drawing surface is given for the images it draws; passed on unread.
 */
public class ImageOptions
{
}
