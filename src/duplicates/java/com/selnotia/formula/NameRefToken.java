/*
 * A formula token that refers to a defined name by its index. evaluate pushes a fresh operand and
 * has eu.names fill it, print writes the name text through printer.context, and emit and write
 * serialize the index after the token code.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyInfo;
import com.selnotia.util.CharSink;
import com.selnotia.util.NonSpacingCharRanges;


public class NameRefToken extends FormulaToken
{
    private int nameIndex;

    /**
     * Both constructors store the same three values, with the name and the code in swapped order;
     * copy goes through this one.
     */
    public NameRefToken(int name, short p, int flags)
    {
      super(p, flags);
      nameIndex = name;
    }

    public NameRefToken(short p, int name, int flags)
    {
      super(p, flags);
      nameIndex = name;
    }
    
    public FormulaToken copy(CopyInfo ci)
	 {
    	return new NameRefToken(nameIndex, getCode(), getFlags());
	 }
    
    public boolean isSame(FormulaToken that)
    {
      if(!super.isSame(that))
        return false;

      return nameIndex == ((NameRefToken)that).nameIndex;
    }

    public void evaluate(Evaluator eu) throws InterruptedException {
      eu.nextToken = next;
      // The name's value is written straight into the operand that push returns.
      Operand opResult=eu.push();
       eu.names.evaluateName(nameIndex,opResult);
    }

	  public void emit(Emitter parser)
	  {
	      super.emit(parser);
	      parser.add(nameIndex);
	
	  }

    public void print(FormulaPrinter printer)
    {

     // depth is pre-incremented, so the name gets its own output buffer.
     CharSink out = printer.buffers[++printer.depth];

      NonSpacingCharRanges nonSpacingCharRanges = NonSpacingCharRanges.getInstance(
    		  printer.format.locale, printer.workbook.charRanges);
      printer.context.printName(nameIndex, nonSpacingCharRanges, out);
    }

    public int getWriteFlags() {return 0x3030;}
    public int getWriteDeleteFlags() {return 0x3030;}
    
    public void write(RecordWriter ew)
    {
	   short t=getCode();
	   // Format 3 writes the constant code 7448 instead of getCode(); the index follows in every
	   // format.
	   if(ew.format==3)
	    {
	    	t=7448;
	    }
	   ew.writeToken(t);
	   ew.writeInt(nameIndex);
    }
}
