package com.selnotia.ss.filter;

import com.selnotia.util.XlsException;

/**
 * Runs a filter operation: applies the criteria of the options to their range and hands the rows
 * that meet them to the operation.
 */
public interface OperationContext {

	void execute(Operation operation, OperationOptions options) throws XlsException;
}
