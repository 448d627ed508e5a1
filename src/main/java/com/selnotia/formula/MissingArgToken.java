/*
 * Represents an omitted function argument with opcode 25. It holds no state, and binary output
 * writes the opcode, byte 1 and a zero short.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

public class MissingArgToken extends FormulaToken {
  @Override
  public FormulaToken copyFor(CopyContext fp) {
    MissingArgToken m = new MissingArgToken();
    return m;
  }

  public MissingArgToken() {
    super((short) 25, 0);
  }

	@Override
	public void write(BiffStream bs) {
		bs.writeXfRef(getOpcode());
		bs.writeByte(1);
		bs.writeShortLe(0);
	}
}
