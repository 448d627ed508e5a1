package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * A function call whose argument count is always function.m_nMinArgs.
 */
public class FixedArgFuncToken extends FormulaToken
{
  public BaseFunction function;

  public FormulaToken copy(CopyContext ci)
  {
    return new FixedArgFuncToken(function, getCode(), getFlags());
  }

  public boolean isSame(FormulaToken that)
  {
    if(!super.isSame(that))
      return false;

    // This cast relies on super.isSame having returned false for tokens of another class.
    FixedArgFuncToken fc1 = (FixedArgFuncToken)that;
    return function == fc1.function;
  }
  
  public void evaluate(Evaluator eval)
  {
    // Set before the call, so a nextToken that the function assigns replaces this one.
    eval.nextToken = next;
    function.evaluate(eval);
  }

  int getArgCount() {return function.m_nMinArgs;}
  public int getFormulaFlags() {return function.getFormulaFlags();}
  public int getWriteFlags() {return function.getWriteFlags();}
  public int getWriteDeleteFlags() {return function.getWriteDeleteFlags();}
  
  public void emit(Emitter parser)
  {
      super.emit(parser);
      parser.add((int)function.getFuncNum());

  }

  public FixedArgFuncToken(BaseFunction fn, short tok, int p)
  {
    super(tok, p);
    function = fn;
  }

  public void print(FormulaPrinter printer)
  {
    printer.depth =
       function.unparse(printer, function.m_nMinArgs, printer.depth);
  }
  
  public void write(RecordWriter ew)
  {
	  ew.writeFuncToken(getCode());
	  ew.writeShort(function.getFuncNum());

  }
	
   public String toString()
  {
    return super.toString();
  }
}
