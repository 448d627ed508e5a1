/*
 * Forwards pattern, alignment, lock, color and comparison calls to the FormulaCell that each
 * subclass returns from getDelegate.
 */
package com.selnotia.util;

public abstract class DelegatingBase extends ContextBase {
	protected DelegatingBase() {
		
	}

	protected DelegatingBase(DelegatingBase org, CopyInfo ci) {
		super(org, ci);
	}

	public short getXfIndex() {
		// An XlsException from the delegate's error code lookup yields index 0.
		try {
			return getDelegate().getErrorCode().getValue();
		} catch (XlsException impar) {
			return 0;
		}
	}
	public void setPattern(NumberFormatCode pattern) {
		getDelegate().setFormula(pattern);
	}

	public NumberFormatCode getPattern() {
		return getDelegate().getFormula();
	}

	public void setAlignment(CellValue vAlign) {
		getDelegate().setStyle(vAlign);
	}
	
	public boolean isLocked(){
		// Locked means the delegate has at least one bit in its set mask.
		return getDelegate().isAnyFlagSet();
	}
     
	public void setPatternColor(NumberFormatCode patternColorIndex){
		getDelegate().updateFormula(patternColorIndex);
	}
	
	@Override
	public String toString(){
		return super.toString();
	}

	/**
	 * Every accessor here calls this on each use, so a null return makes each of them throw
	 * NullPointerException.
	 */
	protected abstract FormulaCell getDelegate();

	@Override
	protected void copyTo(Const pdst, CopyInfo ci) {
		super.copyTo(pdst, ci);

	}

	
	@Override
	public int compare(Const pother, CopyInfo ci) {
		// Throws ClassCastException when pother is not a DelegatingBase. Otherwise the result is
		// whatever the two delegates' compare returns.
		DelegatingBase other = (DelegatingBase) pother;
		
		final FormulaCell delegate = getDelegate();
		FormulaCell otherDelegate = other.getDelegate();
		return delegate.compare(otherDelegate, ci);
	}
}
