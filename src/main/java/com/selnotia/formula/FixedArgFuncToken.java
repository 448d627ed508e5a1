/*
 * Calls a function with a fixed argument count, delegating evaluation, flags and printing to the
 * FormulaFunc it holds and using m_nMinArgs as the operand count.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

public class FixedArgFuncToken extends FormulaToken
{
  public FormulaFunc function;

  public FormulaToken copyFor(CopyContext ci)
  {
    // The copy shares the same FormulaFunc instance, which sameAs compares by identity.
    return new FixedArgFuncToken(function, getOpcode(), getAttr());
  }

  public boolean sameAs(FormulaToken that)
  {
    if(!super.sameAs(that))
      return false;

    // This cast relies on super.sameAs having returned false for tokens of another class.
    FixedArgFuncToken fc1 = (FixedArgFuncToken)that;
    return function == fc1.function;
  }
  
  public void evaluate(Evaluator eval)
  {
    // nextToken is set before the call, so the function can still redirect it.
    eval.nextToken = next;
    function.evaluate(eval);
  }

  int getStackSize() {return function.m_nMinArgs;}
  public int getFormulaFlags() {return function.getFormulaFlags();}
  public int getWriteFlags() {return function.getWriteFlags();}
  public int getWriteDeleteFlags() {return function.getWriteDeleteFlags();}
  
  public void writeTo(ArrayFormula parser)
  {
      super.writeTo(parser);
      // writeTo stores the function number as an int, while write stores it as a short after the
      // function token code.
      parser.writeInt((int)function.getFuncNum());

  }

  public FixedArgFuncToken(FormulaFunc fn, short tok, int p)
  {
    super(tok, p);
    function = fn;
  }

  public void pushValue(EvalStack printer)
  {
    printer.top =
       function.unparse(printer, function.m_nMinArgs, printer.top);
  }
  
  public void write(RecordWriter ew)
  {
	  ew.writeFuncToken(getOpcode());
	  ew.writeShort(function.getFuncNum());

  }
	
   public String toString()
  {
    return super.toString();
  }
}
