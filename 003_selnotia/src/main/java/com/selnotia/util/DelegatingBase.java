package com.selnotia.util;

/**
 * Forwards format and style calls to getDelegate, which subclasses supply.
 */
public abstract class DelegatingBase extends ContextBase {
	protected DelegatingBase() {
		
	}

	protected DelegatingBase(DelegatingBase org, CopyInfo ci) {
		super(org, ci);
	}

	public short getXfIndex() {
		// An XlsException from the delegate's Xf lookup yields index 0.
		try {
			return getDelegate().getXf().getIndex();
		} catch (XlsException impar) {
			return 0;
		}
	}
	public void setPattern(NumberFormatCode pattern) {
		getDelegate().setPattern(pattern);
	}

	public NumberFormatCode getPattern() {
		return getDelegate().getPattern();
	}

	public void setAlignment(CellValue vAlign) {
		getDelegate().setAlignment(vAlign);
	}
	
	public boolean isLocked(){
		return getDelegate().isLocked();
	}
     
	public void setPatternColor(NumberFormatCode patternColorIndex){
		getDelegate().setPatternColor(patternColorIndex);
	}
	
	@Override
	public String toString(){
		return super.toString();
	}

	protected abstract FormulaCell getDelegate();

	@Override
	protected void copyTo(Const pdst, CopyInfo ci) {
		super.copyTo(pdst, ci);

	}

	
	/**
	 * The result comes from the delegates alone; this object's own state is not compared.
	 */
	@Override
	public int compare(Const pother, CopyInfo ci) {
		DelegatingBase other = (DelegatingBase) pother;
		
		final FormulaCell delegate = getDelegate();
		FormulaCell otherDelegate = other.getDelegate();
		return delegate.compare(otherDelegate, ci);
	}
}
