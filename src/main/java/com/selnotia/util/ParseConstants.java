/*
 * Gathers the shared constant objects used by the formula code: two IdSource flag identifiers,
 * error codes numbered 0 to 11, marker and token values, and the getText and setText pair that
 * implementers convert through.
 */
package com.selnotia.util;

public interface ParseConstants extends ValueBase {

	public final class IdSource extends ValueBase.ValueKind {
		/**
		 * Static, so one counter is shared by every IdSource. nextId returns the current value and
		 * then increments it.
		 */
		private static int counter;
		public int nextId() {
			return counter++;
		}
	}

	/**
	 * FormulaCell uses these two as the flag identifiers it sets when a formula is assigned.
	 */
	public final static IdSource idSourceA = new IdSource();
	public final static IdSource idSourceB = new IdSource();

	public final class ErrorCode extends ShortEnum {
		public ErrorCode(short shortValue) {
			super(shortValue);
		}
	}

	/**
	 * The short values 0 to 8 match the indexes that FormulaCell.getErrorCodeByIndex accepts.
	 */
	public final static ErrorCode nullErrorCode = new ErrorCode((short) 0);
	public final static ErrorCode divZeroErrorCode = new ErrorCode((short) 1);
	public final static ErrorCode valueErrorCode = new ErrorCode((short) 2);
	public final static ErrorCode refErrorCode = new ErrorCode((short) 3);
	public final static ErrorCode nameErrorCode = new ErrorCode((short) 4);
	public final static ErrorCode numErrorCode = new ErrorCode((short) 5);
	public final static ErrorCode naErrorCode = new ErrorCode((short) 6);
	public final static ErrorCode extraErrorCode7 = new ErrorCode((short) 7);
	public final static ErrorCode extraErrorCode8 = new ErrorCode((short) 8);
	public final static ErrorCode extraErrorCode9 = new ErrorCode((short) 9);
	public final static ErrorCode extraErrorCode10 = new ErrorCode((short) 10);
	public final static ErrorCode extraErrorCode11 = new ErrorCode((short) 11);

	public final class MarkerValue extends ShortEnum {
	}

	public final static MarkerValue markerA = new MarkerValue();
	public final static MarkerValue markerB = new MarkerValue();
	public final static MarkerValue markerC = new MarkerValue();
	public final static MarkerValue markerD = new MarkerValue();

	public final class TokenValue extends ShortEnum {
	}

	public final static TokenValue tokenA = new TokenValue();
	public final static TokenValue tokenB = new TokenValue();
	public final static TokenValue tokenC = new TokenValue();
	public final static TokenValue tokenD = new TokenValue();
	public final static TokenValue tokenE = new TokenValue();
	public final static TokenValue tokenF = new TokenValue();
	public final static TokenValue tokenG = new TokenValue();
	public final static TokenValue tokenH = new TokenValue();
	public final static TokenValue tokenI = new TokenValue();

	/**
	 * FormulaCell returns its formatted formula here, and its setText parses the text and throws
	 * for null.
	 */
	public String getText();

	public void setText(String s) throws XlsException;
}
