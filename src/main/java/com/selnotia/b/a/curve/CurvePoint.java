package com.selnotia.b.a.curve;

/**
 * A point of a path side in three dimensions.
 */
public class CurvePoint {
	public float x;
	public float y;
	public float z;

	public CurvePoint() {
	}

	public CurvePoint(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(CurvePoint other) {
		set(other.x, other.y, other.z);
	}

	/**
	 * True when other stands at the same place.
	 */
	public boolean matches(CurvePoint other) {
		return other != null && x == other.x && y == other.y && z == other.z;
	}
}
