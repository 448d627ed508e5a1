/*
 * Adds a hit flag to IndexSlot. setHit(boolean) returns the value it stores, and the copy
 * constructor passes only to the superclass, so m_bHit starts false.
 */
package com.selnotia.formula;

/** 命中标记*/
public class HitFlagged extends com.selnotia.util.IndexSlot{
	public boolean m_bHit;

	public HitFlagged(){
	}
	
	protected HitFlagged(final HitFlagged existing, final com.selnotia.util.CopyInfo ci){
		super(existing, ci);
	}
	
	public boolean isHit() {
		return m_bHit;
	}
	
	public boolean setHit(boolean b) {
		return (this.m_bHit = b);
	}

	public void setHit() {
		this.m_bHit = true;
	}

	public void clearHit() {
		this.m_bHit = false;
	}
}
