package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

/**
 * Averages cells of primaryOperand whose offset matches the criterion in accumulatedOp and every
 * further range and criterion pair.
 */
public class AverageIfsFunction extends BaseFunction					   
{
    byte variant;
	AverageIfsFunction()
	{
		String name="AverageIFS";
		int fg=1073742171;
		int min=3;
		int max=0xFF;
		
		AverageIfsFunction me = new AverageIfsFunction((byte)0, name,fg,min,max);
		me.setAllRefArgs();
		me.argFlags = 0x3020;
	}

	public AverageIfsFunction(byte variant, String name, int formulaFlags, int minArgs, int maxArgs)
	{
		super(name, formulaFlags, true, 0x01E4, minArgs, maxArgs , (short)-1);
		this.variant=variant;
	}
        
	public void evaluate(Evaluator eu, int argCount)
	{
		Operand primaryOperand=eu.popArgs();
		Operand accumulatedOp=primaryOperand.nextArg();
		Operand secondaryOperand=accumulatedOp.nextArg();

		// An array criterion gives one result per element, written in place and copied into
		// accumulatedOp at the end.
		boolean referenceArg = secondaryOperand.isArray();

        if(referenceArg && secondaryOperand.isShared())
        {
          // array gets its own CellGrid when it is missing or is the same object as values, so
          // copyFrom never copies an array onto itself.
          if(secondaryOperand.values == secondaryOperand.array
             || secondaryOperand.array == null)
          {
            secondaryOperand.array = new CellGrid();
          }
          secondaryOperand.array.copyFrom(secondaryOperand.values);
        }

		secondaryOperand.dereference(eu);
		
		// Error 3 when the criterion is not a number, text or boolean, the criteria range is not
		// an area, or the averaged area reaches past row 1073741824 or column 32768. An existing
		// error is kept.
		if(!referenceArg && !secondaryOperand.isNumber() && !secondaryOperand.isText() && !secondaryOperand.isBool()
		    || !accumulatedOp.isArea()
		    || argCount >= 3 && (!primaryOperand.isArea()
		        || primaryOperand.getRow() + primaryOperand.getRowCount() > 1073741824
		        || primaryOperand.getCol() + primaryOperand.getColCount() > 32768))
		{
			if(!accumulatedOp.isError())
			{
				accumulatedOp.setErrorCode((short)3);
			}
		}
		else if(argCount < 3)
		{
			// With fewer than three arguments, the criteria range is also the range that is
			// averaged.
			primaryOperand.copyArea(accumulatedOp);
		}
		
	    int matched=0;
	
	    CriteriaMatcher2 matcher = new CriteriaMatcher2(eu.getWorkbook().getLocale());
	    CellValue pv=primaryOperand;
	    
	    for(int r = 0; r < (referenceArg?secondaryOperand.array.getRowCount():1); r++)
	    {
	       for(int c = 0; c < (referenceArg?secondaryOperand.array.getColCount():1); c++)
	       {
		      if(referenceArg)
			  {
		    	secondaryOperand.assignFrom(pv=secondaryOperand.array.get(r,c));
			  }
			  else
			  {
		    	pv=primaryOperand;
			  }
	    	  
	    	  secondaryOperand.dereference(eu);
		      // pv is the array element being computed, or primaryOperand itself for a single
		      // criterion.
		      pv.setNumber(0.0);
		      if(secondaryOperand.isNumber() || secondaryOperand.isText() || secondaryOperand.isBool())
		      {
				  
				  eu.rangeIterator.init(accumulatedOp.sheet,
		          	accumulatedOp.getRow(), accumulatedOp.getCol(),
		          	accumulatedOp.getLastRow(), accumulatedOp.getLastCol());
				  if (eu.rangeIterator.start())
				  {
					eu.criteria.setCriteria(secondaryOperand);
		
					scan:
					do
					{
					  if(eu.criteria.matches(eu.rangeIterator.current, eu.settings.matchMode))
					  {
						 int rOffset = eu.rangeIterator.row - accumulatedOp.getRow();
						 int cOffset = eu.rangeIterator.col - accumulatedOp.getCol();
						 // Counts the arguments after the first criterion; each extra pair uses
						 // two. With argCount 7 the count is 4, giving two extra pairs.
						 int stopCnt=argCount-3;
						 Operand criteriaOp=secondaryOperand;
						 // every further criteria range must match at the same offset
						 while (stopCnt>1)
						 {
							 stopCnt-=2;
						     Operand rangeOp=criteriaOp.nextArg(); 
							 criteriaOp=rangeOp.nextArg(); 
							 criteriaOp.dereference(eu);
							 
		                     matcher.setCriteria(criteriaOp);
		                     if (!matcher.matches(rangeOp.sheet.getCell(rangeOp.getRow()+rOffset, rangeOp.getCol()+cOffset), eu.settings.matchMode))
		                     {
		                        // Moves on to the next cell through the do-while condition.
		                        continue scan;
		                     }
						 }
						 
                         Cell sumCv = primaryOperand.sheet.getCell(primaryOperand.getRow() + rOffset, primaryOperand.getCol() + cOffset);

                         // Empty and non-numeric cells are skipped without being counted. An error
                         // cell sets the error and ends the scan.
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
                          	  break;
                          }
                         }
					  }
					}
					while (eu.rangeIterator.next());
				  }
	     }
        }
		    	
	   }
	   if(matched != 0)
	   {
		     pv.number=pv.number/(double)matched;
	   }
	   else
	   {
		     // Error 2 when no cell matched.
		     pv.setErrorInt(2);
	   }
      

      if(referenceArg)
      {
    	  accumulatedOp.setArraySize(secondaryOperand.array.getRowCount(), secondaryOperand.array.getColCount());
    	  accumulatedOp.array.copyFrom(secondaryOperand.array);
      }
	}
}
