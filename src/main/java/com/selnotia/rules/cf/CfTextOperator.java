/*
 * Text-match operators coded zero to three; fromCode returns CF_TEXTOPER_CONTAINS for code 0 and
 * any unmatched code alike.
 */
package com.selnotia.rules.cf;

public enum CfTextOperator {
  CF_TEXTOPER_CONTAINS(0x0),
  CF_TEXTOPER_NOTCONTAINS(0x1),
  CF_TEXTOPER_BEGINSWITH(0x2),
  CF_TEXTOPER_ENDSWITH(0x3);

  public int code;

  private CfTextOperator( int code )
  {
    this.code = code;
  }

  public static CfTextOperator fromCode(int code)
  {
    for (CfTextOperator type : values()) 
    {
      if (type.code == code) 
        return type;
    }
    return CF_TEXTOPER_CONTAINS;
  }
}
