/*
 * The index on top of the stack picks which argument token runs next, and target is where control
 * resumes afterwards. A scalar index jumps straight to one argument. An array index records every
 * chosen argument as bits in the operand's TextBuffer and sets the operand's choice, so that
 * JumpBaseToken can walk the remaining chosen arguments.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.FormatEnv;

public class ChooseToken extends JumpBaseToken
{
	public FormulaToken args[];
	short typeCode;

	public FormulaToken copyFor(CopyContext ci)
	 {
	 	// The copy gets a new args array that holds the same argument tokens.
	 	ChooseToken ct = new ChooseToken();
		 ct.target = this.target;
		 int count = this.args.length;
		 ct.args = new FormulaToken[count];
		 for(int i=0;i<count;i++)
		 {
		 	ct.args[i] = this.args[i];
		 }
		 ct.typeCode=this.typeCode;
		 return ct;
	 }


    public void apply(Evaluator eu) throws InterruptedException {

      // A typeCode other than NONE means the index may be an array.
      if(typeCode!=NONE)
      {
        Operand dataOp=eu.top;
        dataOp.prepareCells();

        CellGrid a=dataOp.array;
        TextBuffer text=dataOp.text;
        if(text==null)
        {
          dataOp.text=text=new TextBuffer();
        }
        // marks every index that the array argument chooses
        text.resetBits(this.args.length+1);
        boolean fillAll=true;
		int n=a.getRowCount();
		// An unresolvable cell or an index outside 1..args.length stops the scan; the operand then
		// holds that error and falls through to the scalar path.
		while(n-->0&&fillAll)
		{
		 CellValue[] rowCvs=a.getRow(n);
         int m=a.getColCount();
         while(m-->0&&fillAll)
         {
         	CellValue cv=rowCvs[m];
     		if(!cv.resolve(FormatEnv.of(eu.engine.ctx)))
     		{
     		    dataOp.assignFrom(cv);
     		    fillAll=false;
     		   break;
     		}
     		int ordinal=(int)(cv.number);
     		if(ordinal>0&&ordinal<=this.args.length)
     		{
     			text.setFlag(ordinal, true);
     		}
     		else
     		{
     			dataOp.setErrorCode((short)3);
     			fillAll=false;
     		}
          }
		}
		if(fillAll)
		{
		  // Example: with three arguments and index array {3}, zeros are pushed for arguments 1
		  // and 2 before jumping to args[2], so each argument keeps its own stack slot.
		  int arrayLineNum=1;
		  while(!text.hasFlag(arrayLineNum))
		  {
			 eu.push().setNumberZero();
			 arrayLineNum++;
		  }

	     dataOp.choice=this;
		 eu.nextToken=this.args[arrayLineNum-1];
		 return;		  
		}
      }
      
      
      // Scalar index 2 with three arguments runs args[1]. Index 0 or 4 sets error 3; that case and
      // a non-numeric index both resume at target after eu.discard().
      Operand chooseNum=eu.pop();
      if(chooseNum.toNumber(eu))
      {
			int ordinal=(int)chooseNum.number;
			if(ordinal>0&&ordinal<=this.args.length)
			{
				eu.nextToken=this.args[ordinal-1];
				return;
			}
			chooseNum.setErrorCode((short)3);
      }
      eu.nextToken=this.target;
      eu.discard();
  	 }
      
      public void replaceNext(FormulaToken from, FormulaToken to) {
          super.replaceNext(from, to);
          if (args != null) {
            for (int n = args.length; n-- > 0;) {
              if (args[n] == from) {
                args[n] = to;
              }
            }
          }
      }

      public void write(BiffStream ew) {
          ew.writeXfRef(getOpcode());
          ew.writeByte(4);

          int nArgs = args.length;
          ew.writeShort(nArgs);

          for (int n=0; n < nArgs; n++) {
            FormulaToken arg = args[n];
            // For three arguments the marks go at offsets 2, 4 and 6, and the target at 8.
            ew.addMark(arg, 2 * (n + 1));
          }

          ew.addMark(target, 2 * (nArgs + 1));
      }

}
