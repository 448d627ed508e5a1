package com.selnotia.chart;

/**
 * The 3D view settings of a chart plot, read and changed through its format.
 */
public class View3D {

	private final View3DFormat format = new View3DFormat();

	private boolean clustered;

	private int topBevelWidth;

	private int topBevelHeight;

	private int bottomBevelWidth;

	private int bottomBevelHeight;

	/**
	 * The settings, to be changed in place.
	 */
	public View3DFormat createView(AbstractLabelCopy label) {
		return format;
	}

	public View3DFormat getTextFormat(AbstractLabelCopy label) {
		return format;
	}

	public void setRotationX(int degrees) {
		format.setRotationX(degrees);
	}

	public void setRotationY(int degrees) {
		format.setRotationY(degrees);
	}

	public void setRightAngleAxes(boolean rightAngle) {
		format.setRightAngleAxes(rightAngle);
	}

	public void setPerspective(int perspective) {
		format.setPerspective(perspective);
	}

	/**
	 * Whether the columns of a 3D column chart stand side by side (clustered) rather than one
	 * behind the other.
	 */
	public boolean isClustered() {
		return clustered;
	}

	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}

	/**
	 * Sets the width and height of the top and of the bottom bevel of the 3D shapes.
	 */
	public void setBevel(int topWidth, int topHeight, int bottomWidth, int bottomHeight) {
		topBevelWidth = topWidth;
		topBevelHeight = topHeight;
		bottomBevelWidth = bottomWidth;
		bottomBevelHeight = bottomHeight;
	}
}
