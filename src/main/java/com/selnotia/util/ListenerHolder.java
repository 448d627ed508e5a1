package com.selnotia.util;

/** marker interface for objects that hold an event listener */
public interface ListenerHolder extends Const
{
}
