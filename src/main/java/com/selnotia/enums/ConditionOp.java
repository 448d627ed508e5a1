package com.selnotia.enums;

/**
 * The threshold kind of a conditional format value record, by its code in the binary file.
 */
public enum ConditionOp {
	num(1, ThresholdType.num),
	min(2, ThresholdType.min),
	max(3, ThresholdType.max),
	percent(4, ThresholdType.percent),
	percentile(5, ThresholdType.percentile),
	formula(6, ThresholdType.formula);

	private final int code;
	private final ThresholdType type;

	private ConditionOp(int code, ThresholdType type) {
		this.code = code;
		this.type = type;
	}

	/**
	 * The threshold kind this code stands for.
	 */
	public ThresholdType getType() {
		return type;
	}

	/**
	 * Returns the kind of the code; an unknown code is taken as a number.
	 */
	public static ConditionOp fromCode(int code) {
		for (ConditionOp op : values()) {
			if (op.code == code) {
				return op;
			}
		}
		return num;
	}
}
