/*
 * Jump token whose base behaviour sends evaluation to target, with refIndex selecting extra array
 * handling. A value below KIND_FIRST continues an array-indexed ChooseToken: it walks to the next
 * chosen argument and finally fills the index array from the chosen arguments' values. KIND_FIRST
 * to KIND_OUTER combine a condition with one branch value, and larger kinds combine it with a true
 * and a false value, cell by cell through evaluateArray. The result is left in the condition's
 * operand, which becomes the stack top.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

public class JumpBaseToken extends FormulaToken
{
	 public FormulaToken target;
	  short refIndex;

      static short NONE = 0;
      static short KIND_FIRST = 0x7D01;
      static short KIND_SELF = 0x7D02;
      static short KIND_OUTER = 0x7D03;
      static short KIND_EXTERNAL = 0x7D04;
      static short KIND_LAST = 0x7D05;

    public FormulaToken copyFor(CopyContext ci)
	{
		 JumpBaseToken jt=new JumpBaseToken();
		 jt.target=this.target;
		 jt.refIndex=this.refIndex;
		 return jt;
    }
	  
  public void apply(Evaluator eu) throws InterruptedException {
	  
	if(refIndex!=NONE)
    {
    	
        if(refIndex<KIND_FIRST)
        {
        	// The absolute value is the number of arguments already evaluated, so the index
        	// operand sits that many entries below the top.
        	int aIndex=refIndex<0?-refIndex:refIndex;
	        Operand refOp=eu.stack[eu.top.stackIndex-aIndex];
	
	        ChooseToken switchOp=refOp.choice;
	        int argNum=aIndex;
	        // Example: with choices {1,3} of three, after argument 1 flag 2 is unset so a zero is
	        // pushed, then flag 3 is set so args[2] runs. After argument 3 the loop ends and
	        // materializeArray runs.
	        while(argNum++!=switchOp.args.length)
	        {
	          if(refOp.text.hasFlag(argNum))
	          {
	               eu.nextToken = switchOp.args[argNum-1];
	               return;
	          }
	          else
	          {
	            eu.push().setNumberZero();
	          }
	        }
		    materializeArray(eu, refOp);
		    
        }
        else if(refIndex<=KIND_OUTER)
        {
	        // For KIND_SELF a true condition just continues at the next token without combining.
	        if(refIndex==KIND_SELF&&eu.top.previous.isTrue())
	        {
	            eu.nextToken=this.next;
		        return;
		    }

		    evaluateArray(eu,eu.top.previous,eu.top,null);
        }
        else
        {
	        // Three operands, from bottom to top: condition, true value, false value.
	        Operand opRef=eu.top;
	        Operand cond=opRef.previous;
	        evaluateArray(eu,cond.previous,cond,opRef);
		    
        }
		       
	}
	eu.nextToken = target;
  }
  
  public void evaluateArray(Evaluator eu, Operand refOp, Operand cond, Operand falseOp)
  {
      // refOp holds the condition, cond the value for true cells, and falseOp the value for false
      // cells, or null.
      CellGrid refArray=refOp.rangeData;
      int refR=refArray.getRowCount();
      int refC=refArray.getColCount();

      if(refR>1||refC>1)
      {
	      cond.prepareCells();
	      CellGrid condArray=cond.array;
	      int condR=condArray.getRowCount();
	      int condC=condArray.getColCount();

	      int falseR=0;
	      int falseC=0;
	      CellGrid falseArray=null;
	      if(falseOp!=null)
	      {    	
	          falseOp.loadCache();
	          falseArray=falseOp.rangeData;
	          falseR=falseArray.getRowCount();
	          falseC=falseArray.getColCount();	    	      	
	      }
	
	      // condR and condC keep the true value's size from before this resize.
	      condArray.resize(refR,refC);

	      for(int r=refR;r-->0;)
	      {
		      CellValue[] refCvs=refArray.getRow(r);
		      CellValue[] condCvs=condArray.getRow(r);
	
			  CellValue refCv;
		      CellValue condCv;
	
		      for(int c=refC;c-->0;)
		      {
		        refCv=refCvs[c];
		        condCv=condCvs[c];
		        // A condition cell that is neither boolean nor number gives its own error, or
		        // error 3.
		        if(!refCv.isBool()&&!refCv.isNumber())
		        {
		          if(refCv.isError())
		          {
		            condCv.setErrorCode(refCv.getErrorCode());
		          }
		          else
		          {
			          condCv.setErrorCode((short)3);
		          }
		        }
		        else
		        {
			        if(refCv.isNonZero())
			        {
			          // cells inside the true array keep their own value
			          if(r>=condR||c>=condC)
			          {
				        // Outside its own size, a value of one row or one column is broadcast; any
				        // other shape gives error 7. Example: condition {TRUE;FALSE;TRUE} with
				        // true value 5 and false value {1,2} gives row 2 the 5 from row 0 and row
				        // 1 the value 1.
				        if((r<condR||condR==1)&&(c<condC||condC==1))
				        {
			              condCv.assignFrom(condArray.get(condR==1?0:r,condC==1?0:c));
				        }
					    else
					    {
				    	  condCv.setErrorCode((short)7);
				        }
			          }
			        }
			        else
			        {
			          if(falseOp==null)
			          {
			        	  condCv.setBool(false);
			          }
			          else if((r<falseR)&&(c<falseC))
			          {
			        	 condCv.assignFrom(falseArray.get(r,c));
			          }
			          else
			          {
			        	  if((r<falseR||falseR==1)&&(c<falseC||falseC==1))
				          {
			                condCv.assignFrom(falseArray.get(falseR==1?0:r,falseC==1?0:c));
				          }
					      else
					      {
				    	    condCv.setErrorCode((short)7);
				          }
			          }
			        }
		      	}
	      	}
	     }
		  // The result moves to refOp as a dynamic array, and cond takes refOp's previous array.
		  cond.array=refOp.array;
		  cond.kind=Operand.VALUE;
		  

		  refOp.array=condArray;
		  refOp.kind=Operand.DYNAMIC_ARRAY;
      }
      else
      {
        // Single-cell condition: the chosen branch's whole value is copied into refOp; with no
        // false value, a false condition gives FALSE.
        Operand source;
        if(refArray.get(0,0).isNonZero())
        {
        	source=cond;
        }
        else
        {
        	source=falseOp;
        }
        if(source!=null)
        {
          source.loadCache();

          {
	        CellGrid refArrayData=source.rangeData;
	        int nR= refArrayData.getRowCount();
	        int nC= refArrayData.getColCount();
	        refOp.resizeArray(nR,nC);
	        CellGrid a=refOp.array;
	        for(int r=nR;r-->0;)
	        {
	     	 CellValue[] cvs=a.getRow(r);
	     	 CellValue[] refCvs=refArrayData.getRow(r);
		     for(int c=nC;c-->0;)
	     	 {
	     	 	cvs[c].assignFrom(refCvs[c]);
	     	 }
	        }
          } 
        }
        else
        {
          refOp.setBool(false);
        }
      }
      // Setting top to refOp drops the branch operands above it.
      eu.top=refOp;
  }
  
  public void materializeArray(Evaluator eu, Operand refOp)
  {
    	  CellGrid refArray=refOp.array;
          int refR=refArray.getRowCount();
          int refC=refArray.getColCount();
          ChooseToken switchOp=refOp.choice;
          refOp.choice=null;
          if(refR>1||refC>1)
          {
              for(int r=refR;r-->0;)
              {
              	CellValue[] refCvs=refArray.getRow(r);
              	for(int c=refC;c-->0;)
              	{
                  	CellValue cv=refCvs[c];
                  	// Each cell's index picks the argument operand at that offset above refOp, and
                  	// a one-row or one-column argument is broadcast. For example, a 1x3 argument
                  	// at position (2,1) gives its (0,1) value, while a 2x2 argument at row 3 gives
                  	// error 7.
                  	int aIndex=(int)(cv.number);
	                Operand refOp2=eu.stack[refOp.stackIndex+aIndex];
	                refOp2.loadCache();
	                CellGrid sheetArray=refOp2.rangeData;
	                int curR=sheetArray.getRowCount();
	                int curC=sheetArray.getColCount();
	                int targetR=curR==1?0:r;
	                int targetC=curC==1?0:c;
	                if(targetR<curR&&targetC<curC)
	                {
		                cv.assignFrom(sheetArray.get(targetR,targetC));
	                }
	                else
	                {
		                cv.setErrorCode((short)7);
	                }
              	}
              }
          }
          else
          {
            // A single index copies the chosen argument whole and resizes the result to its shape.
            int aIndex=(int)refArray.get(0,0).number;
            Operand refOp2=eu.stack[refOp.stackIndex+aIndex];
            refOp2.loadCache();

            CellGrid sheetArray=refOp2.rangeData;
            int curR=sheetArray.getRowCount();
            int curC=sheetArray.getColCount();

            refArray.resize(curR,curC);
            for(int r=curR;r-->0;)
            {
            	CellValue[] refCvs=refArray.getRow(r);
            	CellValue[] sheetCvs=sheetArray.getRow(r);
            	for(int c=curC;c-->0;)
            	{
            		refCvs[c].assignFrom(sheetCvs[c]);
            	}
            }
          }

          eu.top=refOp;

   }
  
  public void replaceNext(FormulaToken from, FormulaToken to)  {
      super.replaceNext(from, to);
      if(target == from)
      	target = to;
    }

  public JumpBaseToken()
  {
     super((short)25,0);
  }
  
  public void write(BiffStream ew) {
      ew.writeXfRef(getOpcode());
      ew.writeByte(8);

      // target is marked with offset -1, unlike the positive offsets ChooseToken uses.
      ew.addMark(target, -1);
    }


}
