/*
 * Holds a pattern code, a colour, a thickness, locked, auto-fill and extra flags, and a lazily
 * created string map. The inner Accessor exposes these through FormatAccessor and scales thickness
 * by 635 on the way in and out. The constructor sets the dirty flag, which resets the pattern to
 * 1, the colour to index 0 and the thickness to 0. Each explicit setter then clears the dirty
 * flag. Only the constructor and setDirty(true) restore those defaults.
 */
package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

import java.util.HashMap;

/**
 * CellFormat
 * 
 */
public class CellFormat extends ColorHolder{
	private int pattern;
	private int thickness;
	private boolean dirty;
	private boolean locked;
	private boolean autoFill=false;
	private boolean hasExtra=false;
	private RgbColor color=new RgbColor(0);
	private HashMap<String, String> properties;
	
	protected class Accessor implements FormatAccessor{

		@Override
		public void setName(String name) {
			CellFormat.this.setName(name);
		}

		@Override
		public String getName() {
			return CellFormat.this.getName();
		}

		@Override
		public RgbColor getColor() {
			return getColorFormat ();
		}
		
		@Override
		public boolean isNoFill() {
			// Pattern 255 is the value setNoPattern writes, so this reports true after
			// setNoPattern.
			return CellFormat.this.isColorSet();
		}
		

		@Override
		public void setColor(RgbColor color) {
			CellFormat.this.setColor(color);
		}

		@Override
		public boolean isDirty() {
			return CellFormat.this.isDirty();
		}

		@Override
		public void setNoPattern() {
			CellFormat.this.setPattern(255);
		}

		@Override
		public boolean isLocked() {
			return CellFormat.this.locked;
		}

		@Override
		public void setLocked(boolean locked) {
			CellFormat.this.locked = locked;
		}

		@Override
		public boolean isDirty2() {
			return CellFormat.this.isDirty();
		}

		@Override
		public int getPattern() {
			return CellFormat.this.getPattern();
		}

		@Override
		public void setPattern(int pn) {
			CellFormat.this.setPattern(pn);
		}

		@Override
		public int getThickness() {
			// Thickness is stored divided by 635, with integer truncation on set: setting 1000
			// stores 1, which reads back as 635.
			return CellFormat.this.getThickness()*635;
		}

		@Override
		public void setThickness(int th) {
			CellFormat.this.setThickness(th/635);
		}

		@Override
		public void setColor2(RgbColor c) {
			CellFormat.this.setColor(c);
		}

		@Override
		public void setAutoFill() {
			CellFormat.this.autoFill = true;
		}

		@Override
		public boolean isAutoFill() {
			return CellFormat.this.autoFill;
		}

		@Override
		public void setHasExtra() {
			CellFormat.this.hasExtra = true;
		}

		@Override
		public boolean hasExtra() {
			return CellFormat.this.hasExtra;
		}

		@Override
		public HashMap<String, String> getProperties() {
			return CellFormat.this.getProperties();
		}

	}

	/**
	 * Creates an accessor bound to this format
	 *
	 * @return the accessor
	 */
	public FormatAccessor createAccessor()
	{
		return new Accessor();
	}
	
	/**
	 * The properties, created on first use.
	 * @return the properties
	 */
	public HashMap<String, String> getProperties(){
		// Created on first call, so callers never get null; copyFrom calls this on both objects.
		if(properties==null)
			properties=new HashMap<String, String>();
		return properties;
	}
	
	public void setName(String name) {
	}
	
	public String getName() {
		return null;
	}
	
	public CellFormat()
	{
		// setDirty(true) runs update(1, new RgbColor(0), 0, true), so a new format starts with
		// isSolid() true.
		setDirty(true);
	}

	/**
	 * Checks that the pattern is 0..9 or 255.
	 * @param pattern the pattern
	 * @throws XlsException XlsException
	 */
	public static void checkPattern(int pattern) throws XlsException{
		// && binds tighter than ||, so the accepted values are 0 through 9, or 255.
		if(pattern>=0&&pattern<=9||pattern==255)
			return;
		else
			throw new XlsException("InvalidArgument");
	}

	/**
	 * Only the superclass is given the source; this class's fields keep their initializer values
	 * and dirty stays false, because setDirty is not called here.
	 */
	protected CellFormat(CellFormat oldFormat, CopyInfo ci) {
		super(oldFormat, ci);
	}
	
	@Override
	public Mutable newInstance(CopyInfo copyinfo) {
		return new CellFormat(this, copyinfo);
	}
	
	public void copyFrom(CellFormat format)
	{
		color=RgbColor.copyOf(format.color);
		pattern=format.pattern;
		thickness=format.thickness;
		dirty=format.dirty;
		locked=format.locked;
		autoFill=format.autoFill;
		hasExtra=format.hasExtra;
		// putAll merges the entries, so keys already here that are absent from the source stay.
		getProperties().putAll(format.getProperties());
	}
	
	@Override
	public void copy(Const other, CopyInfo copyinfo) {
		copyFrom((CellFormat)other);
	}
	
	@Override
	public int compare(Const other, CopyInfo copyinfo)
    {
 	   // Returns 0 when every listed field matches, and 1 otherwise or for a non-CellFormat;
 	   // properties are not compared. Colours match through equalsColor, which checks rgb, index
 	   // and auto.
 	   if(other==this)
 		   return 0;
 	   if(!(other instanceof CellFormat))
 		   return 1;
 	   CellFormat format=(CellFormat)other;
 	  return
             (
             color.equalsColor(format.color)
             &&pattern==format.pattern
     		 &&thickness==format.thickness
             &&dirty==format.dirty
             &&locked==format.locked
             &&autoFill==format.autoFill
             &&hasExtra==format.hasExtra
  				)?0:1;
    }

	@Override
	public RgbColor getColorFormat() {
		return color;
	}

	public int getPattern() {
		return pattern;
	}

	public int getThickness() {
		return thickness;
	}

	public boolean isDirty() {
		return dirty;
	}
	
	@Override
	public boolean isColorSet(){
		return pattern==255;
	}
	
	public boolean isSolid(){
		return pattern==1;
	}
		   
	/**
	 * Sets all values at once.
	 * @param pn the pattern
	 * @param c the color
	 * @param th the thickness
	 * @param dirty the dirty flag
	 * @return true if anything changed
	 */
	public boolean update(int pn,RgbColor c,int th,boolean dirty){
		// The colour is compared by reference, so a distinct but equal RgbColor still counts as a
		// change and replaces the stored one.
		boolean changed=pattern!=pn||color!=c||thickness!=th||dirty!=this.dirty;
		if(changed){
			pattern=pn;
			color=c;
			thickness=th;
			this.dirty=dirty;
		}
		return changed;
	}
	
	/**
	 * Sets the dirty flag; setting it resets pattern, color and thickness to their defaults.
	 * @param dirty the dirty
	 */
	public void setDirty(boolean dirty) {
		// Passing false only clears the flag; passing true also resets pattern, colour and
		// thickness through update.
		this.dirty = dirty;
        if(dirty){
        	update(1,new RgbColor(0),0,dirty);
		}
    }

	public void setColor(RgbColor format) {
		// Each setter clears dirty, so after any explicit change isDirty() is false until
		// setDirty(true) is called again.
		this.color = format;
		this.dirty=false;
	}

	public void setPattern(int pattern) {
		this.pattern = pattern;
		this.dirty=false;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
		this.dirty=false;
	}
	
	@Override
	public String toString(){
		return super.toString();
	}
        
}
