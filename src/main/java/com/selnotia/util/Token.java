/*
 * Collation context with a public flag that starts true, an optional CacheOwner target, and a
 * state that is reset at zero and done at one.
 */
package com.selnotia.util;

public class Token extends CollateInfo {
	public boolean flag;
	public short state;
	public CacheOwner target;
	
	public Token() {
		super(null);
		flag = true;
	}
	
	public Token(CacheOwner co) {
		this();
		
		this.target = co;
	}
	
	public CacheOwner getTarget() {
		return this.target;
	}
	
	public boolean isReset() {
		return state==0;
	}
	public void markDone() {
		state = 1;
	}
}
