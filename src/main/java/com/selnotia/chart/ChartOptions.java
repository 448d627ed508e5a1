package com.selnotia.chart;

import com.selnotia.core.Options;
import com.selnotia.style.DoubleRect;

public class ChartOptions extends DoubleRect implements Options{
	public boolean enabled;	
	
	public ChartOptions(){
		super();
	}
	/**
	 * enabled takes the shape's autoScale value.
	 */
	public ChartOptions(ResizableShape chart){
		super(chart);
		enabled=chart.autoScale;
	}
	/**
	 * Back to the options of a new plot: no rectangle, and not scaled with the chart.
	 */
	public void reset(){
		setBounds(0, 0, 0, 0);
		enabled=false;
	}
}
