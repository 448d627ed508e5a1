package com.selnotia;

import com.selnotia.drawing.Shape;
import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.ChartSeries;

/**
 * Represents a form control object.
 */
public class FormControlShape extends ShapeObj{

	/**
	 * Represents a formcontrol checkbox.
	 */
	public static final short CheckBox = 0x0b;
	
	/**
	 * Represents a formcontrol listbox.
	 */
	public static final short ListBox = 0x12;
	
	/**
	 * Represents a formcontrol combox.
	 */
	public static final short CombBox = 0x14;
	
	FormControlShape(Shape shapeImp, short type){
		super(shapeImp,type);
	}	
	
	/*
	 * Set the data source to the remote range in workbook. 
	 * @param source: range address
	 */
	public void setCellRange(String source) {
		// Every control method casts the shape to CheckBoxObject, list and combo boxes included; a
		// shape of another class throws ClassCastException.
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		cb.setFmlaRange(source);
	}
	
	/*
	 * Set the cell link to the shape. 
	 * @param link: link address
	 */
	public void setCellLink(String link){
		((CheckBoxObject) shapeObject).setFmlaLink(link);
	}
	
	/**
	 * Return the text of this shape or label
	 */
	public String getText(){
		return shapeObject.getText();
	}
	
	/**
	 * Set text to this shape or label
	 */
	public void setText(String text) {
		shapeObject.setText(text);
		// The text data state is set to 1 on every call, after the text itself.
		shapeObject.textData.getState().setValue(1);
	}
	
	/**
	 * Returns the formcontrol checkbox check state.
	 */
	public int getCheckState(){		
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		// Check state lives in the control data as a ChartSeries; where the data is
		// ControlSettings, as for list and combo boxes, this cast fails.
		ChartSeries cs = cb.getSettings();
		return cs.readBoolValue();
	}
	
	/**
	 * Sets the formcontrol checkbox check state.
	 */
	public void setCheckState(int state){
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		ChartSeries cs = cb.getSettings();
		// The state is narrowed to a byte, so values outside -128 to 127 wrap.
		cs.writeBoolValue((byte) state);
	}
	
	/**
	 * Gets the combox selection index.
	 */
	public int getCombSelIndex(){
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		CheckBoxObject.ControlSettings settings = (CheckBoxObject.ControlSettings)cb.getSettings();
		return settings.getSelectedIndex();
	}

	/**
	 * Sets the combox selection index.
	 */
	public void setCombSelIndex(int state){
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		CheckBoxObject.ControlSettings settings = (CheckBoxObject.ControlSettings)cb.getSettings();
		settings.setSelectedIndex(state,false);
	}

	/**
	 * Gets the selection type of listbox.
	 */
	public int getListBoxSelType(){
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		CheckBoxObject.ControlSettings settings = (CheckBoxObject.ControlSettings)cb.getSettings();		
		return settings.hiddenCount;
	}

	/**
	 * Gets the selection list of listbox.
	 */
	public boolean[] getListBoxSelection(){
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		CheckBoxObject.ControlSettings settings = (CheckBoxObject.ControlSettings)cb.getSettings();
		// The returned array is the settings' own field, so changing its entries changes the
		// control's selection.
		return settings.hiddenPoints;
	}

	/**
	 * Sets the listbox selection.
	 */
	public void setListSelection(int type, boolean[] sels){		
		CheckBoxObject cb = (CheckBoxObject) shapeObject;
		CheckBoxObject.ControlSettings settings = (CheckBoxObject.ControlSettings)cb.getSettings();
		settings.setHiddenPoints(type,sels);
	}
}
