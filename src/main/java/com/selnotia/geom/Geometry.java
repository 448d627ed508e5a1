package com.selnotia.geom;

/**
 * Plane geometry of chart shapes. Angles are in degrees, counted from the x axis towards the y
 * axis.
 */
public class Geometry
{
	/**
	 * The direction, in degrees, from (x2, y2) towards (x1, y1).
	 */
	public static double angle(double x1, double y1, double x2, double y2)
	{
		return Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
	}

	public static double computeAngle(double x1, double y1, double x2, double y2)
	{
		return angle(x1, y1, x2, y2);
	}

	/**
	 * The distance between (x1, y1) and (x2, y2).
	 */
	public static double distance(double x1, double y1, double x2, double y2)
	{
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	public static double computeDistance(double x1, double y1, double x2, double y2)
	{
		return distance(x1, y1, x2, y2);
	}

	/**
	 * The x offset of the point at radius in the direction of angle.
	 */
	public static double polarX(double radius, double angle)
	{
		return radius * Math.cos(Math.toRadians(angle));
	}

	/**
	 * The y offset of the point at radius in the direction of angle.
	 */
	public static double polarY(double radius, double angle)
	{
		return radius * Math.sin(Math.toRadians(angle));
	}
}
