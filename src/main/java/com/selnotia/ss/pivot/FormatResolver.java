package com.selnotia.ss.pivot;

import com.selnotia.util.ContextSlot;
import com.selnotia.util.EngineContext;

/**
 * Whether the areas of a selected pivot table are outlined on the sheet; one per engine context,
 * made the first time getInstance is called for that context.
 */
public class FormatResolver {

	private static final ContextSlot instances = new ContextSlot() {
		@Override
		protected Object create(EngineContext context) {
			return new FormatResolver();
		}
	};

	private boolean enabled = true;

	private FormatResolver() {
	}

	public static FormatResolver getInstance(EngineContext context) {
		return (FormatResolver) instances.get(context);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
