/*
 * Averages the cells of the first argument whose positions match the first criterion in the
 * criteria range and also pass the further range/criteria pairs it checks. evaluate validates the
 * operands, then scans the first criteria range with eu.rangeIterator and eu.criteria. Further
 * pairs are tested at the same row and column offset with a local CriteriaMatcher2. An array
 * criterion is evaluated element by element, and the per-element averages end up in the criteria
 * range operand; otherwise the single result is written into the first operand.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

public class AverageIfsFunction extends FormulaFunc					   
{
    byte variant;
	/**
	 * Package constructor: takes three to 255 arguments, treats every argument as a reference, and
	 * sets write flags 0x3020 after the shared setup.
	 */
	AverageIfsFunction()
	{
		this((byte)0, "AverageIFS", 1073742171, 3, 0xFF);
		setAllRefArgs();
		m_writeFlags = 0x3020;
	}

	public AverageIfsFunction(byte variant, String name, int formulaFlags, int minArgs, int maxArgs)
	{
		super(name, true, 255, minArgs, maxArgs , (short)-1);
		initNewFuncNum(0x01E4);
		this.variant=variant;
	}
        
	public void evaluate(Evaluator eu, int argCount)
	{
		// The first three operands on the chain are the averaged range, the first criteria range
		// and the first criterion; further range/criteria pairs follow the criterion.
		Operand primaryOperand=eu.popArgs();
		Operand accumulatedOp=primaryOperand.nextOperand();
		Operand secondaryOperand=accumulatedOp.nextOperand();

		boolean referenceArg = secondaryOperand.isArray();

        if(referenceArg && secondaryOperand.isDynamicArray())
        {
          // array gets its own CellGrid when it is missing or is the same object as sourceArray, so
          // copyFrom never copies an array onto itself.
          if(secondaryOperand.sourceArray == secondaryOperand.array
             || secondaryOperand.array == null)
          {
            secondaryOperand.array = new CellGrid();
          }
          secondaryOperand.array.copyFrom(secondaryOperand.sourceArray);
        }

		secondaryOperand.resolve(eu);
		
		// The result is error code 3, or the criteria range's own error if it already holds one,
		// when any of these holds: the criterion is not a number, text, boolean or array; the
		// criteria range is not an area; or the averaged range is not an area, or its first row
		// plus row count exceeds 1073741824, or its first column plus column count exceeds 32768.
		if(!referenceArg && !secondaryOperand.isNumber() && !secondaryOperand.isText() && !secondaryOperand.isBool()
		    || !accumulatedOp.isArea()
		    || argCount >= 3 && (!primaryOperand.isArea()
		        || primaryOperand.getRow1() + primaryOperand.getRowCount() > 1073741824
		        || primaryOperand.getCol1() + primaryOperand.getColCount() > 32768))
		{
			if(!accumulatedOp.isError())
			{
				accumulatedOp.setErrorCode((short)3);
			}
			primaryOperand.assignFrom(accumulatedOp);
			return;
		}
		else if(argCount < 3)
		{
			// With fewer than three arguments the criteria range also serves as the averaged
			// range.
			primaryOperand.copyRange(accumulatedOp);
		}
		
	    int matched=0;
	
	    CriteriaMatcher2 matcher = new CriteriaMatcher2(FormatEnv.of(eu.sheet.getBook().getContext()));
	    CellValue probe = new CellValue();
	    CellValue pv=primaryOperand;
	    
	    for(int r = 0; r < (referenceArg?secondaryOperand.array.getRowCount():1); r++)
	    {
	       for(int c = 0; c < (referenceArg?secondaryOperand.array.getColCount():1); c++)
	       {
		      if(referenceArg)
			  {
		    	// For an array criterion, pv is the array cell itself, so each cell's average
		    	// overwrites its own criterion value.
		    	secondaryOperand.assignFrom(pv=secondaryOperand.array.get(r,c));
			  }
			  else
			  {
		    	pv=primaryOperand;
			  }
	    	  
	    	  secondaryOperand.resolve(eu);
		      pv.setNumber(0.0);
		      matched=0;
		      if(secondaryOperand.isNumber() || secondaryOperand.isText() || secondaryOperand.isBool())
		      {
				  
				  eu.rangeIterator.init(accumulatedOp.sheet,
		          	accumulatedOp.getRow1(), accumulatedOp.getCol1(),
		          	accumulatedOp.getLastRow(), accumulatedOp.getLastCol());
				  if (eu.rangeIterator.start())
				  {
					eu.criteria.setCriteria(secondaryOperand);
		
					scan:
					do
					{
					  if(eu.criteria.matches(eu.rangeIterator.current, eu.legacyMode))
					  {
						 int rOffset = eu.rangeIterator.row - accumulatedOp.getRow1();
						 int cOffset = eu.rangeIterator.col - accumulatedOp.getCol1();
						 // stopCnt counts the arguments after the first criterion. With 5
						 // arguments it starts at 2, so one pass checks the second pair; with 3
						 // arguments it is 0 and no further pair is checked.
						 int stopCnt=argCount-3;
						 Operand criteriaOp=secondaryOperand;
						 // every further criteria range must match at the same offset
						 while (stopCnt>1)
						 {
							 stopCnt-=2;
						     Operand rangeOp=criteriaOp.nextOperand(); 
							 criteriaOp=rangeOp.nextOperand(); 
							 criteriaOp.resolve(eu);
							 
		                     matcher.parse(criteriaOp);
		                     rangeOp.sheet.copyCellTo(rangeOp.getRow1()+rOffset, rangeOp.getCol1()+cOffset, probe);
		                     if (!matcher.matches(probe, eu.legacyMode))
		                     {
		                        // A failed extra criterion skips to rangeIterator.next(), because
		                        // continue in a do-while goes to the loop test.
		                        continue scan;
		                     }
						 }
						 
                         CellRecord sumCv = primaryOperand.sheet.getCell(primaryOperand.getRow1() + rOffset, primaryOperand.getCol1() + cOffset);

                         if(sumCv != null)
                         {
                          if(sumCv.isNumber())
                          {
                        	  pv.number = pv.number + sumCv.number;
		                      matched++;
		                    }
                          else if(sumCv.isError())
                          {
                          	  pv.setErrorCode(sumCv.getErrorCode());
                          	  // The first error cell in the averaged range ends the scan for this
                          	  // criterion.
                          	  break;
                          }
                         }
					  }
					}
					while (eu.rangeIterator.next());
				  }
	     }
		      // Example: matching numbers 4 and 8 leave a sum of 12 with matched 2, giving 6; no
		      // matching number gives error 2.
		      if(matched != 0)
		      {
			     pv.number=pv.number/(double)matched;
		      }
		      else
		      {
			     pv.setErrorInt(2);
		      }
        }
		    	
	   }
      

      if(referenceArg)
      {
    	  // An array criterion's results are copied into the criteria range operand, which is
    	  // resized to the criterion array's shape.
    	  accumulatedOp.resizeArray(secondaryOperand.array.getRowCount(), secondaryOperand.array.getColCount());
    	  accumulatedOp.array.copyFrom(secondaryOperand.array);
      }
	}
}
