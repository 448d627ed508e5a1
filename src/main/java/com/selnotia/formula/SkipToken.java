/*
 * Conditional skip: a true condition continues at next, a false one jumps to target, and an N/A
 * cell or a scalar that is not boolean skips past the last jump before target. In array mode
 * (refIndex not NONE) the top operand is scanned cell by cell, and setFlags records whether any
 * true and any false cells exist. shortCircuit decides whether a false condition pushes a zero or
 * discards, and where write places the mark.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

public class SkipToken extends JumpBaseToken
{
      boolean shortCircuit;

	  public FormulaToken copyFor(CopyContext ci)
	  {
		 SkipToken st=new SkipToken();
		 st.target=this.target;
		 st.refIndex=this.refIndex;
		 st.shortCircuit=this.shortCircuit;
		 return st;
      }
	  

    public void apply(Evaluator eu) throws InterruptedException {

      if(refIndex!=NONE)
      {
        Operand opRef=eu.top;
        opRef.loadCache();
        CellGrid a= opRef.rangeData;
        int nR= a.getRowCount();
        boolean bool=false;
        boolean falseFound=false;
        boolean errorCodeFound = false;
        CellValue cv;
        while(nR-->0)
        {
         CellValue[] cvs=a.getRow(nR);
         int nC= a.getColCount();
         while(nC-->0)
         {
        	cv=cvs[nC];
        	// One N/A error anywhere overrides the true and false findings.
        	if(cv.isErrorNA())
        	{
        		errorCodeFound=true;
        	}
            if(cv.isBool() || cv.resolve(FormatEnv.of(eu.engine.ctx)))
            {
              if(cv.isNonZero())
              {
                bool=true;
              }
              else
              {
            	  falseFound=true;
              }
            }
         }
        }
        
        if( errorCodeFound == true)
		{
			// jump to where the last jump before the target leads
			FormulaToken jt = next;
			
			while (jt.next != this.target)
				jt = jt.next;
			
			if (jt instanceof JumpBaseToken)
			{
				eu.nextToken =  ((JumpBaseToken)jt).target;
			}
			else
				eu.nextToken =  this.target;
		}
		else
		{
            opRef.setFlags(bool,falseFound);
	        // The jump happens only when no cell is true; without shortCircuit a zero is pushed as
	        // well.
	        if(!bool)
	        {
	      	   eu.nextToken = target;
	           if(!shortCircuit)
	           {
	            eu.push().setNumberZero();
	           }
	         }
	         else
	         {
	          eu.nextToken = this.next;
	         }
		}
	
		return;
     
      }

      Operand opReference=eu.pop();
      boolean a = opReference.isBool();

      if(!a)
      {
        // checkBool is tried only for operands that are not boolean. When it fails, the operand is
        // discarded and control skips past the last jump before target, as in array mode.
        a = opReference.checkBool(eu);
        if(!a)
        {
          eu.discard();
          
		  FormulaToken jt = next;
          while (jt.next != this.target)
          	jt = jt.next;
          
          if (jt instanceof JumpBaseToken)
          {
            eu.nextToken =  ((JumpBaseToken)jt).target;
          }
          else
            eu.nextToken =  this.target;

          return;
        }
      }

      if(opReference.isNonZero())
      {
        eu.nextToken = this.next;
        return;
      }
       else
       {
      	 if(shortCircuit)
           eu.discard();
	 }

    eu.nextToken = target;
  }

  public void write(BiffStream ew) {
      ew.writeXfRef(getOpcode());
      ew.writeByte(2);

      FormulaToken tar=target;
      
      // With shortCircuit the mark goes on the token just before target instead of on target
      // itself.
      if(shortCircuit)
      {
		  tar=this.next;
		  while(tar.next!=target)
		  {
		    tar=tar.next;
		  }
      }

      ew.addMark(tar, 0);

    }


}
