package com.selnotia.chart;

/**
 * The 3D view settings of a chart plot, read and changed through its format.
 */
public class View3D {

	private final View3DFormat format = new View3DFormat();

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
}
