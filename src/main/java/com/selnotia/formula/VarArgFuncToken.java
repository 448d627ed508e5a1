/*
 * Calls a function whose argument count is stored in the token. Evaluation, printing and stack
 * size use argCount, and the count is serialized together with the function number.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

public class VarArgFuncToken extends FormulaToken
{
  public FormulaFunc function;
  public byte argCount;
  
  public FormulaToken copyFor(CopyContext ci)
  {
    return new VarArgFuncToken(function, argCount, getOpcode(), getAttr());
  }

  public boolean sameAs(FormulaToken that)
  {
    if(!super.sameAs(that))
      return false;

    VarArgFuncToken fc1 = (VarArgFuncToken)that;
    // Equal only with the same FormulaFunc instance and the same argument count.
    return function == fc1.function && argCount == fc1.argCount;
  }

  public void evaluate(Evaluator eu) throws InterruptedException
  {
    function.evaluate(eu, argCount);
    // nextToken is assigned after the call, replacing any value the function stored there.
    eu.nextToken = next;
  }

  int getStackSize() {return argCount;}
  public int getFormulaFlags() {return function.getFormulaFlags();}
  public int getWriteFlags() {return function.getWriteFlags();}
  public int getWriteDeleteFlags() {return function.getWriteDeleteFlags();}
  
  public void writeTo(ArrayFormula parser)
  {
      super.writeTo(parser);
      parser.writeInt((int)function.getFuncNum());
      parser.writeInt((int)argCount);

  }

  public VarArgFuncToken(FormulaFunc fn, int n, short tok, int p)
  {
    super(tok, p);
    function = fn;
    // The count is narrowed to a byte, keeping only its low 8 bits.
    argCount = (byte)n;
  }


  public void pushValue(EvalStack printer)
  {
	printer.top = function.unparse(printer, argCount, printer.top);
  }
  
  public void write(RecordWriter w)
  {

  short funcNum = function.getFuncNum();

  // Unless strictLimits is set, function number 70 with more than one argument sets needsFixup on
  // the writer.
  if(!w.strictLimits)
  {
    switch(funcNum)
    {
	  case 70:
        if(argCount > 1)
          w.needsFixup = true;
    }
  }

  w.writeFuncToken(getOpcode());
  w.writeByte((int)argCount);
  w.writeShort(funcNum);


  }
  
 public String toString()
 {
  return super.toString();
 }

}
