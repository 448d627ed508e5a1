/*
 * A formula token holding a constant: characters when valueType is 2, otherwise a number that
 * carries numeric, boolean or error-code values. Built from a CellValue, its opcode follows the
 * type: 31 for a number, 23 for text, 29 for a boolean, 28 for an error, and 22 otherwise.
 * Evaluating it pushes the constant as an operand. render prints text quoted, and other values
 * through cell formatting or as ##number under flag 0x40000. write emits a BiffStream record
 * chosen by opcode.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

public class LiteralToken
  extends FormulaToken
{
  public double number;
  public char[] text;
  public byte valueType;

  @Override
  public FormulaToken copyFor(CopyContext context)
  {
    LiteralToken copy = new LiteralToken(getOpcode(), getIndex());
    copy.number = this.number;
    // The copy shares the same text array rather than a duplicate.
    copy.text = this.text;
    copy.valueType = this.valueType;
    return copy;
  }

  @Override
  public boolean sameAs(FormulaToken other)
  {
    if (!super.sameAs(other)) {
      return false;
    }
    LiteralToken literal = (LiteralToken)other;
    if (this.valueType != literal.valueType) {
      return false;
    }
    // Text is compared character by character; all other types are compared through number alone.
    if (this.valueType == 2)
    {
      if (this.text.length != literal.text.length) {
        return false;
      }
      for (int i = this.text.length; --i >= 0; ) {
        if (this.text[i] != literal.text[i]) {
          return false;
        }
      }
      return true;
    }
    if (this.number != literal.number) {
      return false;
    }
    return true;
  }

  @Override
  public void apply(Evaluator evaluator)
  {
    evaluator.nextToken = this.next;
    Operand operand = evaluator.push();
    // The operand's type is assigned first; text then gets a buffer sized exactly to the literal.
    if ((operand.type = this.valueType) != 2) {
      operand.number = this.number;
    } else {
      operand.initText(this.text.length).appendRange(this.text, 0, this.text.length);
    }
    evaluator.nextToken = this.next;
  }

  public LiteralToken(short opcode, int position)
  {
    super(opcode, position);
  }

  public LiteralToken(CellValue value, int position)
  {
    super(value.isNumber() ? 31 : value.isText() ? 23 : value.isBool() ? 29 : (short)(value.isError() ? 28 : 22), position);

    if ((this.valueType = value.type) == 2) {
      // toCharArray yields a new array, so later changes to the cell value do not reach the token.
      this.text = value.text.toString().toCharArray();
    } else {
      this.number = value.number;
    }
  }

  @Override
  public void writeTo(ArrayFormula formula)
  {
    super.writeTo(formula);
    if (this.valueType == 2) {
      for (int i = this.text.length; (i--) > 0; ) {
        formula.writeInt(this.text[i]);
      }
    } else {
      formula.writeInt((int)this.number);
    }
  }

  @Override
  public void render(RenderContext printer)
  {
    // The printer's scratch value is reused for formatting instead of allocating one per literal.
    CellValue value = printer.scratch;
    if (this.valueType != 2)
    {
      value.type = this.valueType;
      value.number = this.number;
    }
    else
    {
      value.initText(this.text.length).appendRange(this.text, 0, this.text.length);
    }
    boolean isText = value.isText();

    TextBuffer buffer = printer.buffers[(++printer.top)];
    if (isText)
    {
      // Quotes inside the text are doubled.
      buffer.append('"');
      // For example, the text a"b prints as "a""b".
      for (int i = 0; i < value.text.length(); i++)
      {
        char c = value.text.chars[i];
        if (c == '"') {
          buffer.append('"');
        }
        buffer.append(c);
      }
      buffer.append('"');
    }
    else if ((printer.flags & 0x40000) != 0)
    {
      buffer.append('#');
      buffer.append('#');
      buffer.append(this.number);
    }
    else
    {
      // Numbers, booleans and errors are formatted through the printer's context and format info.
      value.format(buffer, printer.context.ctx, printer.formatInfo);
    }
  }

  @Override
  public void write(BiffStream stream)
  {
    switch (getOpcode())
    {
    case 23:
      stream.writeIndexByte((short)23);
      stream.writeString(this.text, false);
      break;
    case 28:
      stream.writeIndexByte((short)28);
      // The stored error number is converted from its format code to the byte written.
      stream.writeByte((int)CellValue.fromFormatCode((short)(int)this.number));

      break;
    case 29:
      stream.writeIndexByte((short)29);
      // Any nonzero number is written as 1.
      stream.writeByte(this.number == 0.0 ? 0 : 1);

      break;
    case 31:
      // A value that survives the 16-bit mask unchanged uses the short form 30: 42.0 gives i = 42
      // and writes a short. Values such as 42.5, -1 (masks to 65535) or 70000 (masks to 4464) fail
      // the check and are written as a full double.
      int i = (int)this.number & 0xFFFF;
      if (i == this.number) {
        stream.writeIndexByte((short)30);
        stream.writeShort(i);
      } else {
        stream.writeIndexByte((short)31);
        stream.writeDouble(this.number);
      }
      break;
    }
  }
}
