package com.selnotia.spreadsheet;

/**
 * Records the states of a sheet that edits change, for undo.
 */
public class StateRecorder
{
}
