package com.selnotia.data;

import java.util.EventListener;

/**
 * An object that a query's rows are delivered to.
 */
public interface RowListener extends EventListener
{
}
