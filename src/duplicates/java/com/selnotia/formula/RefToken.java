/*
 * A formula token that refers through a SheetRefPair, whose left part gives a sheet name and whose
 * right part gives a name. render prints it after '@' as sheet!name, quoting the sheet when it is
 * not a plain identifier. It falls back to the localized text of error code 4 when there is no
 * target, or, under flag 0x80000, no right part. Evaluation through writeRecord pushes error 7
 * instead of a value. Binary output writes the code, then the target's legacy index or -1.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyInfo;
import com.selnotia.util.CharSink;
import com.selnotia.util.ConstString;
import com.selnotia.util.NameCharSet;

public class RefToken
  extends FormulaToken
{
  public SheetRefPair target;

  @Override
  public FormulaToken translate(CopyInfo paramCopyInfo)
  {
    // The target is resolved against the copy info into a new token with the same code and
    // position; a null target stays null.
    return new RefToken(this.target == null ? null : this.target.resolve(paramCopyInfo), this.code, getPosition());
  }

  @Override
  public boolean isAvailableIn(CopyInfo paramCopyInfo)
  {
    return (paramCopyInfo != null) && (!super.isAvailableIn(paramCopyInfo));
  }

  @Override
  public boolean matches(FormulaToken paramFormulaToken)
  {
    if (!super.matches(paramFormulaToken)) {
      return false;
    }
    RefToken localRefToken = (RefToken)paramFormulaToken;
    // Targets are compared by identity, so two distinct pairs with equal contents do not match.
    return this.target == localRefToken.target;
  }

  @Override
  public void writeRecord(Evaluator paramEvaluator)
  {
    paramEvaluator.nextToken = this.next;
    // nextToken is set first so evaluation continues with the following token after the pushed
    // error.
    paramEvaluator.push().setError((short)7);
  }

  public RefToken(SheetRefPair paramSheetRefPair, short paramCode, int paramPosition)
  {
    super(paramCode, paramPosition);this.target = paramSheetRefPair;
  }

  @Override
  public void addHash(Emitter paramEmitter)
  {
    super.addHash(paramEmitter);
    // The target's hash is mixed in without a null check, so this path expects a target.
    paramEmitter.mix(this.target.hashCode());
  }

  @Override
  public int getMaxCount()
  {
    return 65536;
  }

  @Override
  public int getRecordId()
  {
    return 6192;
  }

  @Override
  public int getRecordType()
  {
    return 6192;
  }

  @Override
  public void setUsed()
  {
    this.target.setUsed();
  }

  @Override
  public void render(FormulaPrinter paramPrinter)
  {
    // The reference takes a fresh buffer one stack level up and leaves the printer's index
    // pointing at it.
    CharSink localSink = paramPrinter.outs[(++paramPrinter.index)];

    // Flag 0x80000 requires a right part; without one, the reference prints as error text.
    boolean bool = (paramPrinter.flags & 0x80000) != 0;
    if ((this.target != null) && ((!bool) || (this.target.right != null)))
    {
      localSink.append('@');
      paramPrinter.visitor.prepareSheets();
      // When a left part exists, its sheet prefix is written before the right part's name, if
      // there is one.
      if (this.target.left != null)
      {
        paramPrinter.visitor.prepareLinks();
        ConstString localConstString = this.target.left.name;
        NameCharSet localCharSet = NameCharSet.getInstance(paramPrinter.visitor.book, paramPrinter.format.symbolLocale);
        // The sheet name is quoted unless it is a plain identifier.
        boolean bool1 = !paramPrinter.visitor.isNameStart(localCharSet, localConstString.chars[0]);
        // Later characters are tested as name parts; the loop stops at the first one that fails.
        for (int i = 1; (i < localConstString.chars.length) && (!bool1); i++) {
          bool1 = !paramPrinter.visitor.isNamePart(localCharSet, localConstString.chars[i]);
        }
        if (bool1) {
          localSink.append('\'');
        }
        localSink.append(localConstString);
        if (bool1) {
          localSink.append('\'');
        }
        localSink.append('!');
        // With only a left part the output ends at the separator, as in @Sheet1!.
        if (this.target.right != null) {
          localSink.append(this.target.right.name);
        }
      }
      else if (this.target.right == null)
      {
        // No left part and no right part: error code 4 is printed in the function locale.
        localSink.append(Operand.errorText((short)4, paramPrinter.sheet.getBook(), paramPrinter.format.functionLocale));
      }
      else
      {
        // Without a left part, only the right part's name follows '@'.
        localSink.append(this.target.right.name);
      }
    }
    else
    {
      localSink.append(Operand.errorText((short)4, paramPrinter.sheet.getBook(), paramPrinter.format.functionLocale));
    }
  }

  @Override
  public void writeBinary(RecordWriter paramRecordWriter)
  {
    if (this.target == null)
    {
      paramRecordWriter.writeShort(this.code);
      // -1 stands for the missing target in the binary form.
      paramRecordWriter.writeInt(-1);
    }
    else
    {
      paramRecordWriter.writeShort(this.code);
      paramRecordWriter.writeInt(this.target.getLegacyNewIndex());
    }
  }
}
