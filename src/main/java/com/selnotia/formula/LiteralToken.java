package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

/**
 * Constant operand: text when valueType is 2, otherwise number, which also carries booleans and
 * error codes.
 */
public class LiteralToken
  extends FormulaToken
{
  public double number;
  public char[] text;
  public byte valueType;

  @Override
  public FormulaToken copyFor(CopyContext paramCopyInfo)
  {
    LiteralToken localLiteralToken = new LiteralToken(getOpcode(), getIndex());
    localLiteralToken.number = this.number;
    // The text array is shared with the copy, so neither token may change it in place.
    localLiteralToken.text = this.text;
    localLiteralToken.valueType = this.valueType;
    return localLiteralToken;
  }

  @Override
  public boolean sameAs(FormulaToken paramFormulaToken)
  {
    if (!super.sameAs(paramFormulaToken)) {
      return false;
    }
    LiteralToken localLiteralToken = (LiteralToken)paramFormulaToken;
    if (this.valueType != localLiteralToken.valueType) {
      return false;
    }
    if (this.valueType == 2)
    {
      if (this.text.length != localLiteralToken.text.length) {
        return false;
      }
      for (int i = this.text.length; --i >= 0; ) {
        if (this.text[i] != localLiteralToken.text[i]) {
          return false;
        }
      }
      return true;
    }
    // Numbers compare with ==, so a NaN literal never matches, and 0.0 matches -0.0.
    if (this.number != localLiteralToken.number) {
      return false;
    }
    return true;
  }

  @Override
  public void apply(Evaluator paramEvaluator)
  {
    paramEvaluator.nextToken = this.next;
    Operand localOperand = paramEvaluator.push();
    if ((localOperand.type = this.valueType) != 2) {
      localOperand.number = this.number;
    } else {
      localOperand.initText(this.text.length).appendRange(this.text, 0, this.text.length);
    }
    paramEvaluator.nextToken = this.next;
  }

  public LiteralToken(short paramCode, int paramPosition)
  {
    super(paramCode, paramPosition);
  }

  public LiteralToken(CellValue paramValue, int paramPosition)
  {
    // The token code follows the value kind: number 31, text 23, boolean 29, error 28, anything
    // else 22.
    super(paramValue.isNumber() ? 31 : paramValue.isText() ? 23 : paramValue.isBool() ? 29 : (short)(paramValue.isError() ? 28 : 22), paramPosition);

    if ((this.valueType = paramValue.type) == 2) {
      this.text = paramValue.text.toString().toCharArray();
    } else {
      this.number = paramValue.number;
    }
  }

  @Override
  public void writeTo(ArrayFormula paramEmitter)
  {
    super.writeTo(paramEmitter);
    if (this.valueType == 2) {
      for (int i = this.text.length; (i--) > 0; ) {
        paramEmitter.writeInt(this.text[i]);
      }
    } else {
      // Only the integer part is hashed, so 1.2 and 1.7 both mix 1; matches still tells them
      // apart.
      paramEmitter.writeInt((int)this.number);
    }
  }

  @Override
  public void render(RenderContext paramPrinter)
  {
    // The printer's scratch value is reused and is overwritten on every call.
    CellValue localValue = paramPrinter.scratch;
    if (this.valueType != 2)
    {
      localValue.type = this.valueType;
      localValue.number = this.number;
    }
    else
    {
      localValue.initText(this.text.length).appendRange(this.text, 0, this.text.length);
    }
    boolean bool = localValue.isText();

    TextBuffer localSink = paramPrinter.buffers[(++paramPrinter.top)];
    if (bool)
    {
      // Quotes inside the text are doubled.
      localSink.append('"');
      for (int i = 0; i < localValue.text.length(); i++)
      {
        char c = localValue.text.chars[i];
        if (c == '"') {
          localSink.append('"');
        }
        localSink.append(c);
      }
      localSink.append('"');
    }
    else if ((paramPrinter.flags & 0x40000) != 0)
    {
      // With flag 0x40000 set, non-text values print as "##" followed by the raw number, bypassing
      // the format.
      localSink.append('#');
      localSink.append('#');
      localSink.append(this.number);
    }
    else
    {
      localValue.format(localSink, paramPrinter.context.ctx, paramPrinter.formatInfo);
    }
  }

  @Override
  public void write(BiffStream paramRecordWriter)
  {
    switch (getOpcode())
    {
    case 23:
      paramRecordWriter.writeIndexByte((short)23);
      paramRecordWriter.writeString(this.text, false);
      break;
    case 28:
      paramRecordWriter.writeIndexByte((short)28);
      // For error tokens, number holds the error code, which is converted and written as one byte.
      paramRecordWriter.writeByte((int)CellValue.fromFormatCode((short)(int)this.number));

      break;
    case 29:
      paramRecordWriter.writeIndexByte((short)29);
      // Any nonzero number is written as true.
      paramRecordWriter.writeByte(this.number == 0.0 ? 0 : 1);

      break;
    case 31:
      // A whole number in 0..65535 uses the short form with code 30. 42 fits; 70000 (low 16 bits
      // 4464), -1 (65535) and 2.5 (2) fail the equality test and are written as doubles.
      int i = (int)this.number & 0xFFFF;
      if (i == this.number) {
        paramRecordWriter.writeIndexByte((short)30);
        paramRecordWriter.writeShort(i);
      } else {
        paramRecordWriter.writeIndexByte((short)31);
        paramRecordWriter.writeDouble(this.number);
      }
      break;
    }
  }
}
