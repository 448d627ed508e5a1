/*
 * Writes a FormControl as a VML v:shape element whose x:ClientData children mirror what
 * ControlParser reads. writeShape computes the control's bounds and stores a scale derived from
 * their height in the scale field. It then calls writeClientData, which reads that field, so
 * writeClientData depends on writeShape having run first for the same shape. writeShapeType emits
 * the _x0000_t201 shape type that each written shape references.
 */
package com.selnotia.spreadsheet;

import java.io.StringWriter;

public class ShapeWriter extends ShapeWriterBase {
	private int scale=0;
	@Override
	public void writeShape(StringWriter out, com.selnotia.drawing.Shape obj, WriteContext context) {
		FormControl shape=(FormControl)obj;
		ControlProps props=(ControlProps)shape.getProperties();
		com.selnotia.common.Bounds bounds=new com.selnotia.common.Bounds(); 
		shape.book.getDrawings().computeBounds(props,bounds);

		// The height is converted with UnitConverter and divided by 10; a result above 5 later
		// overrides the Page value.
		scale=(int)(com.selnotia.units.UnitConverter.convert((float)bounds.getHeight(),2,3)/10.0); 
		//style attribute
		out.write("<v:shape id=\"_x0000_s"+shape.getShapeId()+"\" type=\"#_x0000_t201\" style=\"position:absolute;margin-left:"+bounds.left+";margin-top:"+bounds.top+";width:"+bounds.getWidth()+";height:"+bounds.getHeight()+"\">");
		writeClientData(out, shape);
		out.write("</v:shape>");
	}
	
	private void writeClientData(StringWriter out, FormControl shape) {
		boolean isList=false;
		FormControl.ControlData cd = shape.getControlData();
		ControlType ct = shape.controlType;
		ControlProps cp = (ControlProps)shape.getProperties();
		String objectType="Drop";
		// Type 18 is written as List, and every other type as Drop.
		if (ct.type==18) {
			isList=true;
			objectType="List";
		}
		out.write("<x:ClientData ObjectType=\""+objectType+"\">");
		if (cp.moveWithCells)
			out.write("<x:MoveWithCells>true</x:MoveWithCells>");
		if (cp.sizeWithCells)
			out.write("<x:SizeWithCells>true</x:SizeWithCells>");
		String s=anchorString(shape);
		out.write("<x:Anchor>"+s+"</x:Anchor>");
		s=cd.autoLine?"true":"false";
		out.write("<x:AutoLine>"+s+"</x:AutoLine>");
		if ((s=shape.getLinkFormula())!=null)
			out.write("<x:FmlaLink>"+OoxmlPartBase.escapeXml(s)+"</x:FmlaLink>");

		int fFlags=cd.getFlags(),
		cursel=cd.current,
		min=cd.min,
		max=cd.max,
		chg=cd.increment,
		page=cd.page,
		lVal=cd.value,
		dx=cd.dx,
		dropLines=cd.getDropLines();

		int selType=cd.selectionType;
		boolean[] multiSel=cd.multiSelection;
		// Zero fields get defaults. Flags 1 to 9 add 2 to max and set page to flags + 4, and a
		// scale above 5 overrides both. For flags 3 on a non-list with max 0, max becomes 66 and
		// page becomes 7, unless scale exceeds 5.
		if (max==0&&!isList)
			max=64;
		if (fFlags>0&&fFlags<10)
			max+=2;
		if (chg==0)
			chg=1;
		if (page==0)
			page=10;
		if (fFlags>0&&fFlags<10)
			page=fFlags+4;
		if (scale>5)
			page=scale;
		if (dx==0)
			dx=16;
		if (dropLines==0)
			dropLines=8;

		out.write("<x:Val>"+cursel+"</x:Val>");
		out.write("<x:Min>"+min+"</x:Min>");
		out.write("<x:Max>"+max+"</x:Max>");
		out.write("<x:Inc>"+chg+"</x:Inc>");
		out.write("<x:Page>"+page+"</x:Page>");
		out.write("<x:Dx>"+dx+"</x:Dx>");
		if ((s=shape.getRangeFormula())!=null)
			out.write("<x:FmlaRange>"+OoxmlPartBase.escapeXml(s)+"</x:FmlaRange>");
		out.write("<x:Sel>"+cd.getSelection()+"</x:Sel>");
		if (!cd.isThreeD())
			out.write("<x:NoThreeD2 />");
		String selType_str="Single";
		// Multi or Extend is written only for lists; other controls write Single.
		if (ct.type==18) {
			if (selType==1)
				selType_str="Multi";
			else if (selType==2)
				selType_str="Extend";
		}
		out.write("<x:SelType>"+selType_str+"</x:SelType>");
		// get multi value string
		String multiSel_str="";
		// Selected flags become 1-based numbers joined by commas, so {true, false, true} gives
		// "1,3"; the element is left out when nothing is selected.
		if (ct.type==18&&selType!=0) {
			boolean u=true;
			int j=multiSel.length;
			for (int k=0;k<j;k++) {
				if (multiSel[k]) {
					multiSel_str+=(u?"":",")+(k+1);
					u=false;
				}
			}
			if (multiSel_str.length()>0)
				out.write("<x:MultiSel>"+multiSel_str+"</x:MultiSel>");
		}
		out.write("<x:LCT>Normal</x:LCT>");
		// The drop style and line count are written only for type 20.
		if (ct.type==20) {
			out.write("<x:DropStyle>Combo</x:DropStyle>");
			out.write("<x:DropLines>"+dropLines+"</x:DropLines>");
		}

		out.write("</x:ClientData>");
	}
	
	/**
	 * writes out shapetype for control
	 */
	@Override
	public void writeShapeType(StringWriter out) {
		out.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\">");
		out.write("<v:stroke joinstyle=\"miter\"/>");
		out.write("<v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>");
		out.write("<o:lock v:ext=\"edit\" shapetype=\"t\"/>");
		out.write("</v:shapetype>");
	}

	
	
}
