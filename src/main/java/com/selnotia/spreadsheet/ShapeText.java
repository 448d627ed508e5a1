package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.format.Formula;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.WrapLayout;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

/**
 * Helper class that stores the text attached to a particular drawing object.
 */
public class ShapeText extends MutableBase {
	FormatRuns format = new FormatRuns();
	WrapLayout layout;
    boolean autoSized;
	int rank;
	Formula state = new Formula(0);

	/**
	 * Defaults are empty text, wrapping, visible, locked, a font height of 20 points and
	 * auto-sizing on.
	 */
	public ShapeText() {
		super();
		autoSized = true;
		
        format.setText("");
        format.setWrap(true);
        format.setVisible(true);
        format.setLocked(true);
        format.getFont().setHeightPoints((short) 20);
	}
	protected ShapeText(ShapeText rec,CopyInfo copyinfo){
		super(rec, copyinfo);
	}
    @Override
    protected Mutable createCopy(CopyInfo copyinfo){
    	return new ShapeText(this, copyinfo);
    }
    @Override
    protected void copyFrom(Const obj, CopyInfo copyinfo){
    	ShapeText o = (ShapeText)obj;
    	autoSized  	= o.autoSized;
    	state.setValue(o.state.getValue());
    	// The runs are copied into this instance's own FormatRuns object, so the copy and the
    	// source do not share it.
    	format.copy(o.format, copyinfo);
    	if (o.layout != null) {
    		getLayout().setText(o.layout.getText());
    		getLayout().getRuns().copy(o.layout.getRuns(), copyinfo);
    	}
    	super.copyFrom(obj, copyinfo);
    }
	
public FormatRuns getFormat(){ return format; }
/**
 * The state value of the text, 0 until it is set; a form control sets it to 1 when its text is set.
 */
public Formula getState(){ return state; }
/**
 * The text as it is laid out in the shape's box, with its font runs; created empty on first use.
 */
public WrapLayout getLayout()
{
	if (layout == null)
		layout = new WrapLayout();
	return layout;
}
public String getText()
{
	return format.getText();
}
public void setText(String text)
{	
	format.setText(text);
}
/**
 * Maps alignment 1 to 0, 2 to 1 and any other value to 2 in property 139. readAlignment inverts
 * this mapping.
 */
public void writeAlignment(Shape properties)
{
    int value;
    switch(format.getAlignment())
    {
        case 1: 
        	value = 0;
        	break;
        case 2: 
        	value = 1;
        	break;
        default: 
        	value = 2;
        	break;
    }
    properties.setIntProperty((short)139, value);
}
/**
 * Reverse of writeAlignment: 0 gives 1, 1 gives 2, and anything else gives 0. So alignment 0
 * round-trips, but values other than 0, 1 and 2 read back as 0.
 */
public void readAlignment(Shape properties)
{
    int ialign;
    switch(properties.getIntProperty((short)139))
    {
    case 0: 
    	ialign = 1;
    	break;
    case 1: 
    	ialign = 2;
    	break;
    default: 
    	ialign = 0;
    	break;
    }

    format.setAlignment(ialign);
}

public void markUsedRuns()
{
    // marks all runs of this text as used
    FormatRuns rs = format.getRuns();
    int size = rs.size();
    for(int i=0;i<size;i++)
        rs.getRun(i).setUsed();
}

void resolveFormat(Book book){	
	// Replaces the text font with the book's own instance matching the default font.
	FontFormat font = book.getFontDefault();
	format.setFont(resolveFont(book,font)); 
}
private FontFormat resolveFont(Book book, FontFormat font){
	font = book.getFont(font);
	return font;
}
}
