/*
 * Holds one threshold of a conditional-format scale: a ThresholdType kind, its text value, a
 * comparison operator and opaque options. There are two copy paths. copy and clone carry only the
 * kind and value, while duplicate also carries the comparison and the options reference. The
 * static arrays hold name tables.
 */
package com.selnotia.spreadsheet;

public class ConditionValue {

  public enum ComparisonOperator {
    GreaterThan,
    GreaterThanorEqualTo
  }

  private com.selnotia.enums.ThresholdType type;


  private String value;


  public static String[] cfvoTypes = { "num", "min", "max",
    "percent", "formula",
    "percentile" };

  public ComparisonOperator compareOperator = ComparisonOperator.GreaterThanorEqualTo;

  /** Settings the threshold carries into its copies. */
  protected Object options;

  public static String[] iconSetNames = { "3Arrows",
    "3ArrowsGray", "3Flags", "3TrafficLights1",
    "3TrafficLights2", "3Signs", "3Symbols", "3Symbols2",
    "4Arrows", "4ArrowsGray", "4RedToBlack", "4Rating",
    "4TrafficLights", "5Arrows", "5ArrowsGray", "5Rating",
    "5Quarters" };

  public ConditionValue() {
  }

  public ConditionValue(com.selnotia.enums.ThresholdType type, String value) {
    this.type = type;
    this.value = value;
  }


  /**
   * Builds a fresh instance, so compareOperator is back at GreaterThanorEqualTo and options is
   * null.
   */
  public ConditionValue copy() {
    ConditionValue cfvo = new ConditionValue();
    cfvo.type = type;
    cfvo.value = value;
    return cfvo;
  }

  /**
   * Returns a new threshold with the same kind, value, comparison and options.
   */
  public ConditionValue duplicate() {
    ConditionValue cfvo = copy();
    cfvo.compareOperator = compareOperator;
    cfvo.options = options;
    return cfvo;
  }

  /**
   * Returns a copy made by {@link #clone()}.
   */
  public ConditionValue cloneRule() {
    try {
      // clone delegates to copy, so the result keeps the kind and value but not the comparison or
      // options; duplicate is the path that carries those.
      return (ConditionValue) clone();
    } catch (CloneNotSupportedException e) {
      return duplicate();
    }
  }

  public void setType(com.selnotia.enums.ThresholdType type) {
    this.type = type;
  }

  public com.selnotia.enums.ThresholdType getType() {
    return type;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
