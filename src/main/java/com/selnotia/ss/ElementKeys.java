/*
 * Coded key constants built on ShapeKind; the no-argument constructor creates an instance keyed by
 * TYPE_KEY, and the other constructor takes any code.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.ShapeKind;
import com.selnotia.util.CodedBase;
import com.selnotia.util.CodedException;

public class ElementKeys extends CodedBase
{
	public ElementKeys()
	{
		this(TYPE_KEY);
	}
	public ElementKeys(CodedException.Code key)
	{
		super(key);
	}
	
	public static final CodedException.Code TYPE_KEY
		= new CodedException.Code(ShapeKind.class,1073741849,
			(short)42);
			
	public static final CodedException.Code ALIGN_KEY = new CodedException.Code(ShapeKind.class,1073741858,(short)40);
	
	public static final CodedException.Code FLOW_KEY = new CodedException.Code(ShapeKind.class,1073741856,(short)40);
}
