package com.selnotia.chart;

import com.selnotia.core.Options;
import com.selnotia.draw.ShapeOptions;

public class ChartOptions extends ShapeOptions implements Options{
	public boolean visible;	
	
	public ChartOptions(){
		super();
	}
	/**
	 * visible takes the shape's autoScale value.
	 */
	public ChartOptions(ResizableShape chart){
		super(chart);
		visible=chart.autoScale;
	}
}
