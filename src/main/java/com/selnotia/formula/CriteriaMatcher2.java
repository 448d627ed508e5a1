package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatReader;

/**
 * Parses a criterion such as ">=5" and tests cell values against it.
 */
class CriteriaMatcher2
{
  short op;
  CellValue value = new CellValue();
  FormatReader parser;
  FormatEnv sheet;
  // Operator prefixes <=, >=, <>, <, =, >; the index is the operator code.
  static final short[][] OP_SETS;

  CriteriaMatcher2(FormatEnv paramFormatEnv)
  {
    this.parser = new FormatReader(paramFormatEnv);
    this.sheet = paramFormatEnv;
  }

  void parse(Operand paramOperand) {
    // Without a prefix the operator is equality, code 4.
    this.op = 4;
    if (paramOperand.isNumber()) {
      this.value.setNumber(paramOperand.number);
    } else if (paramOperand.isBool()) {
      this.value.setBool(paramOperand.getBool());
    }
    else {
      this.parser.load(paramOperand.text);
      for (short s = 0; s < 6; s++) {
        if (this.parser.consumePrefix(OP_SETS[s])) {
          this.op = s;
          break;
        }
      }

      if (!this.value.evaluateToken(this.sheet, this.parser, null))
      {
        // A criterion that is only an operator, such as "<>", leaves nothing to parse and clears
        // the value; otherwise the rest is kept as text.
        if ((this.value.text == null) && (this.parser.remaining() == 0))
          this.value.clearValue();
        else
          this.value.setTextToken(this.parser);
      }
    }
  }

  boolean matches(CellValue paramValue, boolean paramBoolean)
  {
    // Empty cells never match.
    if (paramValue.isEmpty())
    {
      return false;
    }
    // The type is saved and restored before every later return, so any change made by resolve does
    // not reach the caller.
    byte b = paramValue.type;
    if (this.value.isNumber())
      paramValue.resolve(this.sheet);
    // When the types differ, only "<>" can match; with the flag set, it also needs criterion type
    // 1 and cell type 2.
    if (paramValue.type != this.value.type) {
      boolean bool;
      if (paramBoolean)
      {
        bool = (this.op == 2) && (this.value.type == 1) && (b == 2);

        paramValue.type = b;
        return bool;
      }
      bool = this.op == 2;

      paramValue.type = b;
      return bool;
    }

    // Codes follow the OP_SETS order: 0 <=, 1 >=, 2 <>, 3 <, 4 =, and the default case is 5, >.
    int i = paramValue.compareValues(this.sheet, this.value);
    switch (this.op)
    {
    case 4: {
      boolean bool1 = i == 0;

      paramValue.type = b;
      return bool1;
    }
    case 2: {
      boolean bool1 = i != 0;

      paramValue.type = b;
      return bool1;
    }
    default: {
      boolean bool1 = i > 0;

      paramValue.type = b;
      return bool1;
    }
    case 0: {
      boolean bool1 = i <= 0;

      paramValue.type = b;
      return bool1;
    }
    case 3: {
      boolean bool1 = i < 0;

      paramValue.type = b;
      return bool1;
    }
    case 1: {
      boolean bool1 = i >= 0;

      paramValue.type = b;
      return bool1;
    }
    }
  }

  static
  {
    short[] lessEqual = new short[2];
    lessEqual[0] = 60; lessEqual[1] = 61;
    short[] greaterEqual = new short[2];
    greaterEqual[0] = 62; greaterEqual[1] = 61;
    short[] notEqual = new short[2];
    notEqual[0] = 60; notEqual[1] = 62;
    short[] less = new short[1];
    less[0] = 60;
    short[] equal = new short[1];
    equal[0] = 61;
    short[] greater = new short[1];
    greater[0] = 62;

    // Each two-character prefix comes before its one-character head, so "<=" and "<>" are not read
    // as "<".
    OP_SETS = new short[][] { 
      lessEqual, 
      greaterEqual, 
      notEqual, 
      less, 
      equal, 
      greater };
  }
}
