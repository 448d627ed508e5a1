/*
 * Comparison operators coded one through eight; fromCode returns CF_OPER_BN for any unmatched
 * code, including zero, so unknown input reads as that operator.
 */
package com.selnotia.rules.cf;

/**
CfOperator specifies the relationshipsfor comparison operator
**/
public enum CfOperator {
  CF_OPER_BN(0x1),
  CF_OPER_NB(0x2),
  CF_OPER_EQ(0x3),
  CF_OPER_NE(0x4),
  CF_OPER_GT(0x5),
  CF_OPER_LT(0x6),
  CF_OPER_GE(0x7),
  CF_OPER_LE(0x8);

  public int code;

  private CfOperator( int code )
  {
    this.code = code;
  }

  public static CfOperator fromCode(int code)
  {
    for (CfOperator type : values()) 
    {
      if (type.code == code) 
        return type;
    }
    return CF_OPER_BN;
  }
}
