package com.selnotia;

import com.selnotia.spreadsheet.ConditionalFormat;
import com.selnotia.util.XlsException;

/**
 * Represents a cell's data validation
 */
public class DataValidation {
	
	/**
	 * Any kind of value
	 */
	static public int eAny = 0;

	/**
	 * An integer
	 */
	static public int eInteger = 1;

	/**
	 * A decimal number
	 */
	static public int eDecimal = 2;

	/**
	 * User defined list
	 */
	static public int eUser = 3;

	/**
	 * Date
	 */
	static public int eDate = 4;

	/**
	 * Time
	 */
	static public int eTime = 5;

	/**
	 * Text length
	 */
	static public int eTextLength = 6;

	/**
	 * Formula
	 */
	static public int eFormula = 7;

	/**
	 * Error style
	 */
	static public int eStop = 0;

	/**
	 * Error style
	 */
	static public int eWarning = 1;

	/**
	 * Error style
	 */
	static public int eInfo = 2;

	/**
	 * Conditional expression
	 */
	static public int eBetween = 0;
	
	/**
	 * Conditional expression
	 */
	static public int eNotBetween = 1;
	
	/**
	 * Conditional expression
	 */
	static public int eEqual = 2;
	
	/**
	 * Conditional expression
	 */
	static public int eNotEqual = 3;
	
	/**
	 * Conditional expression
	 */
	static public int eGreater = 4;
	
	/**
	 * Conditional expression
	 */
	static public int eLess = 5;
	
	/**
	 * Conditional expression
	 */
	static public int eGreaterOrEqual = 6;
	
	/**
	 * Conditional expression
	 */
	static public int eLessOrEqual = 7;
	
	/**
	 * Every accessor reads or writes this record directly; the wrapper keeps no state of its own.
	 */
	private ConditionalFormat record;
		
	DataValidation(ConditionalFormat dvRecord){		
		this.record = dvRecord;
	}
	
	ConditionalFormat getRecord(){
		return record;
	}
	
	/**
	 * Returns the data validation type.
	 */
	public int getType(){
		return record.getType();
	}

	/**
	 * Sets the data validation type.
	 */
	public void setType(int dataType){
		// Type values run from eAny to eFormula, 0 to 7.
		record.setType(dataType);
	}
	
	/**
	 * Returns the data validation operator.
	 */
	public int getOperator(){
		return record.getOperator();
	}
	
	/**
	 * Sets the data validation operator.
	 */
	public void setOperator(int operator){
		// Operators here start at eBetween = 0, while ConditionFormat operators start at
		// eOperatorBetween = 1, so the two sets are not interchangeable.
		record.setOperator(operator);
	}

	/**
	 * Returns the error style for a data validation.
	 */
	public int getErrorStyle(){
		return record.getErrorStyle();
	}
	
	/**
	 * Sets the error style for a data validation.
	 */
	public void setErrorStyle(int errorStyle){
		// Error style values are eStop, eWarning and eInfo, 0 to 2.
		record.setErrorStyle(errorStyle);
	}

	/**
	 * The value of the first condition expression
	 */
	public String getFormula1(){
		// Formulas are always read relative to cell 0,0, unlike ConditionFormat, which takes the
		// cell from the caller.
		return record.getFormula1(0,0);
	}

	/**
	 * Sets the first condition expression
	 */
	public void setFormula1(String text) throws XlsException{
		// The text is stored relative to cell 0,0; any XlsException from the record reaches the
		// caller.
		record.setFormula1(text,0,0);
	}
	
	/**
	 * The value of the second condition expression
	 */
	public String getFormula2(){
		return record.getFormula2(0,0);
	}

	/**
	 * Sets the second condition expression
	 */
	public void setFormula2(String text) throws XlsException{
		record.setFormula2(text,0,0);
	}
	
	/**
	 * Returns the error box text for a data validation.
	 */
	public String getErrorBoxText(){
		return record.getErrorMessage();
	}
	
	/**
	 * Sets the error box text for a data validation.
	 */
	public void setErrorBoxText(String errorBoxText){
		record.setErrorMessage(errorBoxText);
	}
	
	/**
	 * Returns the error box title for data validation.
	 */
	public String getErrorBoxTitle(){
		return record.getErrorTitle();
	}
	
	/**
	 * Sets the error box title for data validation.
	 */
	public void setErrorBoxTitle(String errorBoxTitle){
		record.setErrorTitle(errorBoxTitle);
	}
	
	/**
	 * Returns the input box text for a data validation.
	 */
	public String getPromtBoxText(){
		return record.getInputMessage();
	}
	
	/**
	 * Sets the input box text for a data validation.
	 */
	public void setPromtBoxText(String promtBoxText){
		record.setInputMessage(promtBoxText);
	}
	
	/**
	 * Returns the prompt box title for a data validation.
	 */
	public String getPromtBoxTitle(){
		return record.getInputTitle();
	}
	
	/**
	 * Sets the prompt box title for a data validation.
	 */
	public void setPromtBoxTitle(String promtBoxTitle){
		record.setInputTitle(promtBoxTitle);
	}

	/**
	 * Returns the allow blank attribute
	 */
	public boolean isAllowBlank(){
		// The four flags below are plain fields on the record, read and written with no further
		// checks.
		return record.allowBlank;
	}
	
	/**
	 * Sets the allow blank attribute
	 */
	public void setAllowBlank(boolean v){
		record.allowBlank = v;
	}
	
	/**
	 * Returns the show error message box attribute
	 */
	public boolean isShowErrorMessage(){
		return record.showErrorMessage;
	}
	
	/**
	 * Sets the show error message box attribute
	 */
	public void setShowErrorMessage(boolean v){
		record.showErrorMessage = v;
	}
	
	/**
	 * Returns the show input message box attribute
	 */
	public boolean isShowInputMessage(){
		return record.showInputMessage;
	}
	
	/**
	 * Sets the show input message box attribute
	 */
	public void setShowInputMessage(boolean v){
		record.showInputMessage = v;
	}
	
	/**
	 * Returns the show dropdown attribute
	 */
	public boolean isShowDropDown(){
		return record.showDropDown;
	}
	
	/**
	 * Sets the show dropdown attribute
	 */
	public void setShowDropDown(boolean v){
		record.showDropDown = v;
	}
	
	/**
	 * Returns true if this data validation is empty.
	 */
	public boolean isEmpty(){
		// Emptiness is decided by the record alone.
		return record.isEmpty();
	}
	
}
