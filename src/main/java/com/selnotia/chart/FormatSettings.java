package com.selnotia.chart;

import com.selnotia.style.RenderContext;

/**
 * Layout settings that a chart host hands to its label groups: the render target of a pending
 * layout, used once and then cleared.
 */
public class FormatSettings {

	public RenderContext target;

	public boolean isPending() {
		return target != null;
	}

	public void clear() {
		target = null;
	}
}
