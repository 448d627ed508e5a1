package com.selnotia.chart;

/**
 * Edits the line or area format of a chart element through a view of its page setup.
 */
public abstract class StyleEditor {

	private final Workbook view;

	protected StyleEditor(ChartSheet chart, AbstractLabelCopy label, PageSetup pageSetup) {
		this.view = new Workbook(chart);
		view.fill.loadFrom(pageSetup);
	}

	/**
	 * The state of the view being edited.
	 */
	public FillState getFillState() {
		return view.fill;
	}
}
