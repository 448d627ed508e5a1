package com.selnotia.ss.pivot;

/**
 * The state that the pivot field API keeps for an item between calls, created on first use.
 */
public interface ItemStore {
}
