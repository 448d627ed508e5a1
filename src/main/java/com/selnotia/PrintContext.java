package com.selnotia;

import com.selnotia.render.Context;
import com.selnotia.util.FormatEnv;

import java.awt.print.PrinterJob;

/**
 * What a print of a component is made with: the render context, the object printed, the target
 * told of its events, the format environment and the printer job.
 */
public class PrintContext
{
	public final Context context;
	public final Object source;
	public final EventTarget target;
	public final FormatEnv env;
	public final PrinterJob job;

	public PrintContext(Context context, Object source, EventTarget target, FormatEnv env, PrinterJob job)
	{
		this.context = context;
		this.source = source;
		this.target = target;
		this.env = env;
		this.job = job;
	}
}
