package com.selnotia.drawing;

import com.selnotia.style.FormatRuns;
import com.selnotia.style.WrapLayout;

/**
 * The text of a shape held apart while a format handler edits it: load takes the shape's text
 * and font runs into format, apply gives them back to the shape.
 */
public class FormatCacheBase {

	public final WrapLayout format = new WrapLayout();

	public void load(Shape shape) {
		if (shape.textFrame == null)
			return;
		WrapLayout body = shape.textFrame.getBody();
		format.setText(body.getText());
		FormatRuns runs = new FormatRuns();
		runs.copy(body.getRuns(), null);
		format.setRuns(runs);
	}

	public void apply(Shape shape) {
		shape.createTextFrame();
		WrapLayout body = shape.textFrame.getBody();
		body.setText(format.getText());
		FormatRuns runs = new FormatRuns();
		runs.copy(format.getRuns(), null);
		body.setRuns(runs);
	}
}
