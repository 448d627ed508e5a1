package com.selnotia.formula;

import com.selnotia.util.IndexSlot;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/*
 * A single formula token.
 */
public class FormulaToken extends HitFlagged {
  public short type;  //this is the token type or opcode
  public byte attr;  //low five bits: argument count; bits 5 and 6: value type
  public FormulaToken next; //next polish node
  /**
   * The second constructor argument in full, which the tokens that copy themselves read back
   * through getIndex; attr keeps its low eight bits.
   */
  private final int index;
  /**
   * Position of the token in the code of its formula; evaluate hands it to the evaluator's pc.
   */
  public int offset;

  public FormulaToken(short op, int properties) {
    this.type = op;
    this.attr = (byte) properties;
    this.index = properties;
  }

  public final int getIndex() {
    return this.index;
  }

  /**
   * Runs the token on the evaluator's stack.
   */
  public void evaluate(Evaluator ev) throws InterruptedException {
    ev.pc = this.offset;
    apply(ev);
  }

  public FormulaToken copyFor(CopyContext ctx) {
    // Only type and attr are copied. The next link is left null for the caller to relink.
    return new FormulaToken(type, this.getAttr());
  }

  @Override
  public final Mutable newInstance(CopyInfo ctx) {
    // Tokens are copied through copyFor, never through the generic Mutable path.
    throw new UnsupportedOperationException();
  }

  @Override
  public final void copy(Const r, CopyInfo ctx) {
    throw new UnsupportedOperationException();
  }

  public boolean sameAs(FormulaToken o) {
    // The exact class must match, so a subclass token never equals its base.
    return this.getClass() == o.getClass() && this.type == o.type && this.attr == o.attr;
  }

  public void apply(Evaluator ev) throws InterruptedException {
    switch (this.type) {
      case 3:
        ev.add();
        break;
      case 4:
        ev.subtract();
        break;
      case 5:
        ev.multiply();
        break;
      case 6:
        ev.divide();
        break;
      case 7:
        ev.power();
        break;
      case 8:
        ev.concat();
        break;
      case 9:
        ev.lessThan();
        break;
      case 10:
        ev.lessEqual();
        break;
      case 11:
        ev.equal();
        break;
      case 12:
        ev.greaterEqual();
        break;
      case 13:
        ev.greaterThan();
        break;
      case 14:
        ev.notEqual();
        break;
      case 15:
        ev.intersect();
        break;
      case 16:
        ev.union();
        break;
      case 17:
        ev.range();
        break;
      case 19:
        ev.negate();
        break;
      case 20:
        ev.percent();
        break;
      case 22:
        ev.missingArg();
        break;
      default:
        break;
    }
    // Unknown opcodes still advance to the next token.
    ev.nextToken = this.next;
  }

  /**
   * Walks the tokens that follow, counting values still pending, and returns the opcode of the
   * token that consumes this one. Returns 0 if the chain ends first.
   */
  public final short getArgIndex() {// opcode of the operator or function that takes this token's value
    int args = 1;
    for (FormulaToken token = this.next; token != null; token = token.next) {
      switch (token.getValueClass()) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
          --args;
          // More than one pending value means the consumer lies further on.
          if (args > 1) continue;
          return token.type;
        case 22:
        case 23:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 42:
        case 43:
        case 44:
        case 45:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
          // These classes push one value.
          ++args;
          continue;
        case 33:
        case 34:
          // A token taking n values and leaving one reduces the count by n-1.
          args -= (token.getStackSize() - 1);
          if (args > 1) continue;
          return token.type;
        default:
          break;
      }
    }
    return 0;
  }

  public void bindBook(RecalcEngine book) {
  }

  /**
   * The kind of token that a type stands for, whatever class of operand it gives: the value
   * class (64) and the array class (96) count as the reference class (32). Types below 32 and the
   * extended types from 256 on are their own kind.
   */
  static short valueClassOf(short type) {
    return type < 32 || type >= 256 ? type : (short) (type & 0x1f | 0x20);
  }

  /**
   * The class of operand that a type gives: 32 a reference, 64 a value, 96 an array; 0 for the
   * types without a class.
   */
  static short getOperandType(short type) {
    return type < 32 || type >= 256 ? 0 : (short) (type & 0x60);
  }

  static boolean isValueOperand(short type) {
    return getOperandType(type) == 64;
  }

  public final int getAttr() {
    return this.attr;
  }

  public final short getValueClass() {
    return valueClassOf(this.type);
  }

  public int getExtraFlags() {
    switch (this.type) {
      case 17:
        return 16384;
      default:
        return 0;
    }
  }

  public FormulaFunc getFunc() {
    return null;
  }

  public short getFuncNum() {
    FormulaFunc f = this.getFunc();
    return f == null ? -1 : f.m_eFuncNum;
  }

  public final short getOperandType2() {
    return getOperandType(this.type);
  }

  public final int getPrecedence() {
    // This reads the same five bits as getArgCount.
    return this.attr & 31;
  }

  public int getArgCount() {
    return this.attr & 31;
  }

  public final short getOpcode() {
    return this.type;
  }

  public short getValueType() {
    // Bits 5-6 of attr. A stored 3 is returned as-is; otherwise bits 5-6 of the opcode override it
    // (0x41 gives 0).
    short valueType = (short) (((int) this.attr >> 5) & 3);
    if (valueType == 3) return valueType;
    else {
      short op = (short) (this.type & 96);
      switch (op) {
        case 32:
          return 2;
        case 64:
          return 0;
        case 96:
          return 1;
        default:
          return valueType;
      }
    }
  }

  public int getLength() {
    return 0;
  }

  public int getOffset() {
    return 0;
  }

  public void writeTo(ArrayFormula f) {
    f.append((int) this.type);
  }

  public boolean isVolatileOp() {
    return false;
  }

  public boolean isNameRef() {
    return false;
  }

  public boolean isArrayRef() {
    return false;
  }

  public boolean isNameValue() {
    return false;
  }

  public final boolean isValue() {
    return isValueOperand(this.type);
  }

  public void evalNext(Evaluator ev) throws InterruptedException {
    ev.nextToken = this.next;
  }

  public boolean needsCopy(CopyContext ctx) {
    return false;
  }

  public void replaceNext(FormulaToken from, FormulaToken to) {
    if(this.next == from) {
      this.next = to;
    }
  }

  public void setOpcodeClass(short opClass) {
    // -97 is ~0x60; only opcode bits 5-6 are cleared before opClass is ORed in.
    this.type = (short) (this.type & -97 | opClass);
  }

  public void setArgCount(int argCount) {
    // The count occupies the low five bits of attr; only the upper bound is checked.
    if(argCount > 31) throw new IllegalArgumentException();
    this.attr = (byte) (this.attr & -32 | argCount);
  }

  public void setValueType(short vtype) {
    this.attr = (byte) (this.attr & -97 | vtype << 5);
  }

  @Override
  public void setUsed() {
  }

  public void pushValue(EvalStack stack) {
    switch (this.type) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
        Operator.apply(this.type, (RenderContext) stack);
        break;
      case 22:
        // This only reserves a slot by raising top; no value is assigned.
        ++stack.top;
        break;
      default:
        break;
    }
  }

  /**
   * Writes the text of the token for a RenderContext; tokens that print with its separators and
   * options override it, the others print as for any EvalStack.
   */
  public void render(RenderContext ctx) {
    pushValue(ctx);
  }

  public void write(BiffStream bs) {
    // A parenthesis token is written as its count of 21 bytes, which follows every token.
    if (this.type != 21)
      bs.writeXfRef(this.getOpcode());
  }

  int getStackSize() {
    return Operator.findByCode(this.type).operandCount();
  }

  Workbook getSheet() {
    return null;
  }

  public int getSheetIndex() {
    return -1;
  }

  public int getRefSheet() {
    return this.getSheetIndex();
  }

  CommentShape getRange() {
    return null;
  }

  public int getIndexA() {
    return -1;
  }

  public int getIndexB() {
    return this.getIndexA();
  }

  boolean isExtern() {
    return false;
  }

  public boolean isAbsolute() {
    return false;
  }

  public boolean isAbsoluteRow() {
    return this.isAbsolute();
  }

  public boolean isVolatileFlag() {
    return false;
  }

  public boolean isVolatileFlagAny() {
    return this.isVolatileFlag();
  }

  void onFirst(int v) {
  }

  void onSecond(int v) {
  }

  void onThird(int v) {
  }

  void onFourth(int v) {
  }

  void onRange(CommentShape r) {
  }

  @Override
  public boolean isHit() {
    return false;
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
