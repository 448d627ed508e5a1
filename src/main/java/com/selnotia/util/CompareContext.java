package com.selnotia.util;

/**
 * What a sort compares with: the order asked for and the token that names the sort.
 */
public class CompareContext {
	public boolean descending;
	public Token token;

	public CompareContext() {
	}

	public CompareContext(boolean descending, Token token) {
		this.descending = descending;
		this.token = token;
	}
}
