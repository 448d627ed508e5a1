/*
 * TableColumn is an empty interface that requires no methods.
 */
package com.selnotia;

public interface TableColumn {
}
