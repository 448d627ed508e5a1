/*
 * Growable list of LabelVector objects, each created with the capacity given to the list.
 * addVector grows the list by one and writes x and y into the new vector.
 */
package com.selnotia.chart;

import com.selnotia.util.ObjectArray;

public class LabelVectorList
{
    private ObjectArray vectors;
    private int capacity;

    LabelVectorList(int capacity) {
	this.vectors = new ObjectArray(LabelVector.class);
	this.capacity = capacity;
    }

    public ObjectArray getVectors() {
	return this.vectors;
    }

    public LabelVector getVector(int index) {
	return (LabelVector) this.vectors.get(index);
    }

    public LabelVector get(int index) {
	return getVector(index);
    }

    public int size() {
	return this.vectors.size();
    }

    void addVector(double x, double y) {
	int index = size();
	resize(index + 1, true, false);
	LabelVector vector = getVector(index);
	vector.setValue1(x);
	vector.setValue0(y);
    }

    /**
     * Returns early when the size already matches. With expand set, only slots still null are
     * filled, so vectors kept from earlier growth are reused. shrink is passed straight to
     * reallocate.
     */
    void resize(int size, boolean expand, boolean shrink) {
	int actual = size();
	if (actual == size) {
	    return;
	}
	this.vectors.reallocate(size, shrink);
	if (expand) {
	    for (int k = actual; k < size; k++) {
		if (this.vectors.get(k) == null) {
		    this.vectors.putElement(k, new LabelVector(this.capacity));
		}
	    }
	}
    }

    @Override
    public String toString() {
	return super.toString();
    }
}
