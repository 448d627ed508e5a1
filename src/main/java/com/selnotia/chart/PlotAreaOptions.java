/*
 * Stores the plot-area and 3D view settings of a chart template in plain fields; resetDefaults
 * gives starting values and copyFrom copies them. The 3D setters reuse those fields: elevation
 * goes to topMargin, rotation to leftMargin, perspective to rightMargin, and the perspective flag
 * to hidden. The derived checks combine these flags with switches on the owner's chart sheet.
 * UpdateLock brackets reads and writes of enabled in the sheet's beginUpdate/endUpdate, and
 * ValueBridge exposes the fields through PlotAreaSettings.
 */
package com.selnotia.chart;

public class PlotAreaOptions
{
	public int leftMargin;

	public int topMargin;

	public int rightMargin;

	public int bottomMargin;

	public int spacing;

	public int zoom;

	public boolean hidden;

	public boolean enabled;

	public boolean visible;

	public boolean reversed;

	private ChartTemplate owner;

	/**
	 * Bevel sizes are written together only by setBevel.
	 */
	private int topBevelWidth;

	private int topBevelHeight;

	private int bottomBevelWidth;

	private int bottomBevelHeight;

	/**
	 * Copies the ten public fields; bevels, owner and the update lock stay as they were.
	 */
	public void copyFrom(final PlotAreaOptions source) {
		this.leftMargin = source.leftMargin;
		this.topMargin = source.topMargin;
		this.rightMargin = source.rightMargin;
		this.bottomMargin = source.bottomMargin;
		this.spacing = source.spacing;
		this.zoom = source.zoom;
		this.hidden = source.hidden;
		this.enabled = source.enabled;
		this.visible = source.visible;
		this.reversed = source.reversed;
	}

	/**
	 * Created once on first use and reused after that.
	 */
	public UpdateLock getUpdateLock() {
		if (this.updateLock == null) {
			this.updateLock = new UpdateLock();
		}
		return this.updateLock;
	}

	public boolean isVisibleLabel() {
		return this.visible && !this.hidden && this.getOwner().isLabelEnabled();
	}

	public boolean isLinked() {
		return this.enabled && this.getOwner().isLinkEnabled();
	}

	public boolean isHiddenFlag() {
		return this.hidden && this.getOwner().isHideEnabled();
	}

	/**
	 * Reads owner directly, whereas the other checks go through getOwner.
	 */
	public boolean isFullLayout() {
		return this.owner.isAutoPosition() && !this.isHiddenFlag();
	}

	public int getSpacing() {
		return this.spacing;
	}

	public int getRightMargin() {
		return this.rightMargin;
	}

	public int getTopMargin() {
		return this.topMargin;
	}

	public int getBottomMargin() {
		return this.bottomMargin;
	}

	public int getLeftMargin() {
		return this.leftMargin;
	}

	public int getZoom() {
		return this.zoom;
	}

	/**
	 * The elevation: the turn of the view about the x axis, in degrees.
	 */
	public void setRotationX(final int degrees) {
		this.topMargin = degrees;
	}

	/**
	 * The rotation: the turn of the view about the y axis, in degrees.
	 */
	public void setRotationY(final int degrees) {
		this.leftMargin = degrees;
	}

	/**
	 * Right-angled axes clear the perspective flag, which is what hidden holds.
	 */
	public void setRightAngleAxes(final boolean rightAngle) {
		this.hidden = !rightAngle;
	}

	/**
	 * Sets the perspective and draws the view in it, no longer at right angles.
	 */
	public void setPerspective(final int perspective) {
		this.rightMargin = perspective;
		this.hidden = true;
	}

	/**
	 * Whether the columns of a 3D column chart stand side by side: the enabled flag, set under the
	 * update lock.
	 */
	public boolean isClustered() {
		return this.getUpdateLock().isEnabledLinked();
	}

	public void setClustered(final boolean clustered) {
		this.getUpdateLock().setEnabled(clustered);
	}

	/**
	 * Sets the width and height of the top and of the bottom bevel of the 3D shapes.
	 */
	public void setBevel(final int topWidth, final int topHeight, final int bottomWidth, final int bottomHeight) {
		this.topBevelWidth = topWidth;
		this.topBevelHeight = topHeight;
		this.bottomBevelWidth = bottomWidth;
		this.bottomBevelHeight = bottomHeight;
	}

	ChartSheet getOwner() {
		return this.owner.chart;
	}

	public PlotAreaSettings createBridge(AbstractChartCopy copy) {
		return new ValueBridge(copy);
	}

	/**
	 * Through the 3D setters this means elevation 15, rotation 20, perspective 30 and right-angled
	 * axes, since hidden is false.
	 */
	void resetDefaults() {
		this.leftMargin = 20;
		this.topMargin = 15;
		this.rightMargin = 30;
		this.bottomMargin = 100;
		this.spacing = 100;
		this.zoom = 100;
		this.hidden = false;
		this.enabled = false;
		this.visible = true;
		this.reversed = false;
	}

	void notifyChanged(boolean enable) {
		this.owner.setDirty(enable);
	}

	/**
	 * Rewrites topMargin and leftMargin for the plot type; the leftMargin conversion also depends
	 * on hidden.
	 */
	void applyLayout(final short flags, final short plottype, final boolean is3d) {
		this.topMargin = ObjectCopier.convertMargin(this.topMargin, plottype);
		this.leftMargin = ObjectCopier.convertOffset(this.leftMargin, plottype, this.hidden);
	}

	PlotAreaOptions(final ChartTemplate owner) {
		this.owner = owner;
	}

	private UpdateLock updateLock;

	public class UpdateLock
	{
		/**
		 * The finally ensures endUpdate runs even if notifyChanged throws; owner notification
		 * happens only on a real change.
		 */
		public void setEnabled(final boolean flag) {
			this.beginUpdate();
			try {
				if (PlotAreaOptions.this.enabled != flag) {
					PlotAreaOptions.this.enabled = flag;
					PlotAreaOptions.this.notifyChanged(true);
				}
			} finally {
				this.endUpdate();
			}
		}

		public void beginUpdate() {
			PlotAreaOptions.this.getOwner().beginUpdate();
		}

		/**
		 * Reads enabled inside a begin/end bracket; there is no finally here.
		 */
		public boolean isEnabledLinked() {
			this.beginUpdate();
			final boolean result = PlotAreaOptions.this.enabled;
			this.endUpdate();
			return result;
		}

		public void endUpdate() {
			PlotAreaOptions.this.getOwner().endUpdate();
		}
	}

	private final class ValueBridge implements PlotAreaSettings
	{
		public int getSpacing() {
			return PlotAreaOptions.this.spacing;
		}

		public void setRightMargin(final int value) {
			PlotAreaOptions.this.rightMargin = value;
		}

		/**
		 * Stores the inverse, so setHidden(v) makes isVisible return v afterwards.
		 */
		public void setHidden(final boolean value) {
			PlotAreaOptions.this.hidden = !value;
		}

		public int getBottomMargin() {
			return PlotAreaOptions.this.bottomMargin;
		}

		public void setBottomMargin(final int value) {
			PlotAreaOptions.this.bottomMargin = value;
		}

		public int getLeftMargin() {
			return PlotAreaOptions.this.leftMargin;
		}

		public void setTopMargin(final int value) {
			PlotAreaOptions.this.topMargin = value;
		}

		public void setLeftMargin(final int value) {
			PlotAreaOptions.this.leftMargin = value;
		}

		public void setSpacing(final int value) {
			PlotAreaOptions.this.spacing = value;
		}

		public boolean isVisible() {
			return !PlotAreaOptions.this.hidden;
		}

		public int getTopMargin() {
			return PlotAreaOptions.this.topMargin;
		}

		public int getRightMargin() {
			return PlotAreaOptions.this.rightMargin;
		}

		private ValueBridge(final AbstractChartCopy abstractChartCopy) {
		}
	}
}
