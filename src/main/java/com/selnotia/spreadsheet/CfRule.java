package com.selnotia.spreadsheet;

import com.selnotia.enums.ConditionOp;
import com.selnotia.enums.ThresholdType;

/**
 * One threshold of a colour scale, data bar or icon set: its kind, its value or formula, and
 * whether a cell value equal to it passes.
 */
public class CfRule implements Cloneable {

	/**
	 * How a value compares with the threshold for the threshold to apply.
	 */
	public enum Operator {
		GreaterThan,
		GreaterThanorEqualTo
	}

	/**
	 * Names of the icon sets, by their preset index; the leading digit is the number of icons.
	 */
	public static final String[] presetNames = {
		"3Arrows", "3ArrowsGray", "3Flags", "3TrafficLights1", "3TrafficLights2", "3Signs",
		"3Symbols", "3Symbols2", "4Arrows", "4ArrowsGray", "4RedToBlack", "4Rating",
		"4TrafficLights", "5Arrows", "5ArrowsGray", "5Rating", "5Quarters"
	};

	private ThresholdType type;

	private String formula;

	/** The numeric value read with the threshold. */
	public double value;

	public Operator compareOperator = Operator.GreaterThanorEqualTo;

	protected Object options;

	public CfRule() {
		this.type = ThresholdType.num;
	}

	public CfRule(ThresholdType type, String value) {
		this.type = type;
		this.formula = value;
	}

	public ThresholdType getType() {
		return type;
	}

	/**
	 * Sets the threshold kind from the binary record's kind.
	 */
	public void setOperator(ConditionOp op) {
		this.type = op.getType();
	}

	/**
	 * Returns the value or formula text of the threshold.
	 */
	public String getValue() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * Returns a new rule with the same kind, value and comparison.
	 */
	public CfRule duplicate() {
		CfRule rule = new CfRule(type, formula);
		rule.value = value;
		rule.compareOperator = compareOperator;
		rule.options = options;
		return rule;
	}

	/**
	 * Returns a copy made by {@link #clone()}.
	 */
	public CfRule cloneRule() {
		try {
			return (CfRule) clone();
		} catch (CloneNotSupportedException e) {
			return duplicate();
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
