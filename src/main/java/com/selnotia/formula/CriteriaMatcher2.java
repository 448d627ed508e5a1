/*
 * Turns a criterion operand into an operator code and a comparison value, then tests cells against
 * it; parse must run before matches. Numbers and booleans become equality tests. Text may start
 * with one of six prefixes, whose index in OP_SETS becomes op, and the remainder is read as a
 * typed value or kept as text. matches rejects empty cells and may change a cell's type by
 * resolving it against a numeric criterion. The original type is restored on every return.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatReader;

class CriteriaMatcher2
{
  short op;
  CellValue value = new CellValue();
  FormatReader parser;
  FormatEnv sheet;
  // Operator prefixes <=, >=, <>, <, =, >; the index is the operator code.
  static final short[][] OP_SETS;

  CriteriaMatcher2(FormatEnv env)
  {
    this.parser = new FormatReader(env);
    this.sheet = env;
  }

  void parse(Operand criterion) {
    // Op 4 means equality, which is the result when no prefix matches.
    this.op = 4;
    if (criterion.isNumber()) {
      this.value.setNumber(criterion.number);
    } else if (criterion.isBool()) {
      this.value.setBool(criterion.getBool());
    }
    else {
      this.parser.load(criterion.text);
      // Two-character prefixes come first, so "<=5" gives op 0 instead of op 3 with "=5" left to
      // read.
      for (short s = 0; s < 6; s++) {
        if (this.parser.consumePrefix(OP_SETS[s])) {
          this.op = s;
          break;
        }
      }

      if (!this.value.evaluateToken(this.sheet, this.parser, null))
      {
        // When the remainder cannot be read as a value, the value is cleared if there is no text
        // and nothing left; otherwise the remainder is kept as text.
        if ((this.value.text == null) && (this.parser.remaining() == 0))
          this.value.clearValue();
        else
          this.value.setTextToken(this.parser);
      }
    }
  }

  boolean matches(CellValue cell, boolean legacyMode)
  {
    if (cell.isEmpty())
    {
      return false;
    }
    byte savedType = cell.type;
    if (this.value.isNumber())
      cell.resolve(this.sheet);
    // When the types differ, only op 2 (not equal) can match; in legacy mode the value must also
    // be of type 1 and the cell originally of type 2.
    if (cell.type != this.value.type) {
      boolean matched;
      if (legacyMode)
      {
        matched = (this.op == 2) && (this.value.type == 1) && (savedType == 2);

        cell.type = savedType;
        return matched;
      }
      matched = this.op == 2;

      cell.type = savedType;
      return matched;
    }

    // The sign of i orders the cell against the criterion value; op 5 (greater than) falls to the
    // default case, so ">10" matches a cell holding 12 when i > 0.
    int i = cell.compareValues(this.sheet, this.value);
    switch (this.op)
    {
    case 4: {
      boolean matched = i == 0;

      cell.type = savedType;
      return matched;
    }
    case 2: {
      boolean matched = i != 0;

      cell.type = savedType;
      return matched;
    }
    default: {
      boolean matched = i > 0;

      cell.type = savedType;
      return matched;
    }
    case 0: {
      boolean matched = i <= 0;

      cell.type = savedType;
      return matched;
    }
    case 3: {
      boolean matched = i < 0;

      cell.type = savedType;
      return matched;
    }
    case 1: {
      boolean matched = i >= 0;

      cell.type = savedType;
      return matched;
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

    OP_SETS = new short[][] { 
      lessEqual, 
      greaterEqual, 
      notEqual, 
      less, 
      equal, 
      greater };
  }
}
