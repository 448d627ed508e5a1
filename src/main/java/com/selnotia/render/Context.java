package com.selnotia.render;

/**
 * The render context that a print context is made in; passed on unread.
 */
public class Context
{
}
