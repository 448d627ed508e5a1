package com.selnotia.graphics.color;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes applied to a colour, in the order they were added, each with its amount (0 to 1).
 */
public class ColorTransform {

	private final List<TransformType> types = new ArrayList<TransformType>();

	private final List<Double> amounts = new ArrayList<Double>();

	public void add(TransformType type, double amount) {
		types.add(type);
		amounts.add(Double.valueOf(amount));
	}
}
