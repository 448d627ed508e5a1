/*
 * Declares no members; WindowInfo hands out an instance as an opaque handle.
 */
package com.selnotia.ss;

public interface ViewHandle
{

}
