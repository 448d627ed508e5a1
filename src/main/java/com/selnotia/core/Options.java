package com.selnotia.core;

/**
 * Settings of a drawn object that are kept with it.
 */
public interface Options {
}
