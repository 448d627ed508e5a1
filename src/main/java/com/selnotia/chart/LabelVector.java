/*
 * List of doubles holding label values in slots 0 to 2, sized at construction. getX reads slot 1
 * and getY reads slot 0, matching LabelVectorList.addVector, which stores x in value1 and y in
 * value0. newInstance and copy both throw, so this list cannot be duplicated through copy
 * contexts.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DoubleList;
import com.selnotia.util.Mutable;

public class LabelVector extends DoubleList
{
    LabelVector(int initialCapacity) {
	setSize(initialCapacity, true);
    }

    @Override
    public Mutable newInstance(CopyInfo dest) {
	throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const src, CopyInfo ctx) {
	throw new UnsupportedOperationException();
    }

    public double getValue0() {
	return get(0);
    }

    public double getValue1() {
	return get(1);
    }

    public double getValue2() {
	return get(2);
    }

    /**
     * The value placed on the first axis, value1.
     */
    public double getX() {
	return getValue1();
    }

    /**
     * The value placed on the second axis, value0.
     */
    public double getY() {
	return getValue0();
    }

    void setValue0(double value) {
	set(0, value);
    }

    void setValue1(double value) {
	set(1, value);
    }

    void setValue2(double value) {
	set(2, value);
    }
}
