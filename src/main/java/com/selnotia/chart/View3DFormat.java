package com.selnotia.chart;

/**
 * The 3D view of a chart: its rotation about the x and y axes, the height and depth of the plot
 * as percents of its width, and either right-angled axes or a perspective. A new view has the
 * values the file format takes when none are written.
 */
public class View3DFormat {

	private int rotX;

	private int rotY;

	private int heightPercent = 100;

	private int depthPercent = 100;

	private boolean rightAngle;

	private int perspective = 30;

	public int getRotX() {
		return rotX;
	}

	public void setRotationX(int rotX) {
		this.rotX = rotX;
	}

	public int getRotY() {
		return rotY;
	}

	public void setRotationY(int rotY) {
		this.rotY = rotY;
	}

	public int getHeightPercent() {
		return heightPercent;
	}

	public void setHeightPercent(int heightPercent) {
		this.heightPercent = heightPercent;
	}

	public int getDepthPercent() {
		return depthPercent;
	}

	public void setDepthPercent(int depthPercent) {
		this.depthPercent = depthPercent;
	}

	public boolean isRightAngle() {
		return rightAngle;
	}

	public void setRightAngleAxes(boolean rightAngle) {
		this.rightAngle = rightAngle;
	}

	public int getPerspective() {
		return perspective;
	}

	public void setPerspective(int perspective) {
		this.perspective = perspective;
	}
}
