package com.selnotia.chart;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortableBase;
import com.selnotia.util.SortedConstList;

/**
 * Base of a chart series. It owns its data points, primary and secondary markers and formats, a
 * label panel and an axis group. The body's type code decides the chart type.
 */
public abstract class Chart extends ValidationException{
	public LabelPanel controller;
	public LayoutState axis;	
	public AbstractCell body;
	public BorderStyle primaryMarkers;
	public BorderStyle secondaryMarkers;
	public ChartLine primaryFormat;
	public ChartLine secondaryFormat;
	public ChartTitle title;
	public final SelectionHandle handle=new SelectionHandle();
	public final Options options=new Options();
		
	private com.selnotia.util.ObjectArrayList points; //data points of this series
	ChartSeriesGroup parentChart;
	boolean selected;
	
	/**
	 * setupDefaults runs before axis, controller, markers, formats and points exist, so a subclass
	 * override must not read any of them.
	 */
	Chart(ChartSeriesGroup parent) {		
		parentChart=parent;
		setupDefaults();
		axis=new WrapLayout(getChartSheet());
		controller=new LabelPanel(this);
		primaryMarkers=new BorderStyle(this);
		secondaryMarkers=new BorderStyle(this);
		primaryFormat=new ChartLine(getChartSheet());
		secondaryFormat=new ChartLine(getChartSheet());
		title=new ChartTitle(getChartSheet());
		points=new com.selnotia.util.ObjectArrayList(DataLayer.class);		
	}
	
	protected Chart(Chart source, CopyInfo copyinfo) {
		super(source,copyinfo);
	}
	@Override
	public void copyFrom(Const a, CopyInfo copyinfo) {
		Chart source=(Chart)a;
		source.registerCopy(this, copyinfo);
		// Each owned part goes through copyMutable. The parent goes through copyShared, and only
		// after super.copyFrom has run.
		points=(com.selnotia.util.ObjectArrayList)ObjectCopier.copyMutable(source.points, copyinfo);
		primaryMarkers=(BorderStyle)ObjectCopier.copyMutable(source.primaryMarkers, copyinfo);
		secondaryMarkers=(BorderStyle)ObjectCopier.copyMutable(source.secondaryMarkers, copyinfo);
		primaryFormat=(ChartLine)ObjectCopier.copyMutable((Const)source.primaryFormat, copyinfo);
		secondaryFormat=(ChartLine)ObjectCopier.copyMutable((Const)source.secondaryFormat, copyinfo);
		title=(ChartTitle)ObjectCopier.copyMutable((Const)source.title, copyinfo);
		controller=(LabelPanel)ObjectCopier.copyMutable((Const)source.controller, copyinfo);
		axis=(WrapLayout)ObjectCopier.copyMutable((Const)source.axis, copyinfo);
		body=(AbstractCell)ObjectCopier.copyMutable(source.body, copyinfo);
		selected=source.selected;
		handle.copyFrom(source.handle);
		super.copyFrom(a, copyinfo);
		parentChart=(ChartSeriesGroup)ObjectCopier.copyShared((SharedConst)source.parentChart, copyinfo);		
	}
	
	public abstract void setupDefaults();
	public abstract boolean isConfigured();	
	public abstract int getCategory();
	public abstract double getUpperBound(boolean flag);
	public abstract double getLowerBound(boolean flag);	
	public abstract short getStyleCode();
	public abstract boolean isPlotted();	
	
	public boolean isActive(){
		return getContext().isActive();
	}
	public boolean isChartSelected() {
		return parentChart.anySelected();
	}
	
	public DataLayer getPoint(int i) {
		return getOrCreatePoint(i);
	}	
	/**
	 * Grows the list on demand. Asking for index 4 when 2 points exist creates points 2, 3 and 4,
	 * each reset to defaults.
	 */
	public DataLayer getOrCreatePoint(int i){
		if(i>=getPointCount())
			ensurePointCount(i+1);
		return(DataLayer)points.getOrNull(i);		
	}		
	
	public int getPointCount(){
		return points.size();
	}	
	/**
	 * Fresh points are made only for slots from the old count up to i. A smaller i goes to resize
	 * and creates nothing.
	 */
	public void ensurePointCount(int i){		
		int pc=getPointCount();
		if(pc!=i){
			points.resize(i, true);			
			for(int index=pc;index<i;index++)
				points.set(index,createPoint());						
		}
	}
	
	private DataLayer createPoint(){
		DataLayer point=new DataLayer(this);
		point.reset();
		return point;
	}
	public LayoutState getAxis(){
		return axis;
	}	
	
	public int getItemSpan() {return 1;}	
	public ChartLine getPrimaryFormat(){
		return primaryFormat;
	}	
	public ChartLine getSecondaryFormat(){
		return secondaryFormat;
	}	
	public BorderStyle getPrimaryMarkers(){
		return primaryMarkers;
	}	
	public BorderStyle getSecondaryMarkers(){
		return secondaryMarkers;
	}	
	/**
	 * The format of the axis and its labels: line, fill, font and text layout.
	 */
	public LayoutState getTextFormat(){
		return axis;
	}
	/**
	 * A view of the text of the axis labels: the font, text and text layout of the axis format.
	 */
	public TextFormat createView(AbstractLabelCopy label){
		return new ChartEmptyLabel(axis, label);
	}
	/**
	 * The fill of the axis area, which its shade edits.
	 */
	public PageSetup getAxisFill(){
		return getPageSetup();
	}
	/**
	 * The title of the axis.
	 */
	public ChartTitle getTitle(){
		return title;
	}
	public AbstractCell getBody(){
		return this.body;
	}
	
	public short getChartType() {
		return body.getKind();
	}
	/**
	 * These casts do not check the body's type. Call each one only when the matching is...Type
	 * test holds, or a ClassCastException follows.
	 */
	public AxisFormat getAxisFormatBody() {
		return (AxisFormat)body;
	}	
	public PagedAxis getTiledBody() {
		return (PagedAxis)body;
	}		
	public DateAxisScale getBandedBody() {
		return (DateAxisScale)body;
	}		
	public ValueAxisScale getMarkerBody(){
		return (ValueAxisScale)body;
	}	
	public LabelPanel getPane(){
		return controller;
	}
	
	public boolean isVisibleActive(){
		return isSelected()&& this.handle.isShown();
	}	
	
	public boolean isAvailable(){
		return true;
	}
	
	/**
	 * Minor tick marks apply to the axes that have a minor unit: value and date axes.
	 */
	public boolean isTypeEn(){
		return isMarkerType()||isBandedType();
	}
	
	/**
	 * The size of the axis, as its layout keeps it.
	 */
	public int getWidth(){
		return axis.getLayout().width;
	}
	
	public int getHeight(){
		return axis.getLayout().height;
	}
	
	/**
	 * Body type codes are 0 axis format, 1 marker, 2 banded and 3 tiled. changeChartType builds
	 * codes 0 to 2.
	 */
	public boolean isAxisFormatType() {
		return getChartType()==0;
	}	
	public boolean isTiled() {
		return getChartType()==3;
	}	
	public boolean isBandedType() {
		return getChartType()==2;
	}	
	public boolean isMarkerType() {		
		return getChartType()==1;
	}	
	
	/**
	 * Returns whether this series is 'selected'.
	 * @return if the object is 'selected'.
	 */
	public boolean isSelected(){
		return selected;
	}
	
	/**
	 * Sets or resets the 'selected' flag of the series.
	 * @param s is true to set the flag, or false to reset the flag.
	 */
	public void setSelected(boolean s){
		// Setting the same value does nothing. Selecting clears the handle's flag, and any real
		// change marks the series dirty.
		if(this.selected!=s){
			this.selected=s;
			if(s&&this.handle.isFlagged())
				this.handle.clearFlag();
			markDirty(true);
		}				
	}
	
	/**
	 * A code outside 0 to 2 keeps the current body but still resets it to its defaults.
	 */
	public void changeChartType(short t) {
		if(getChartType()!=t){					
			switch(t){
				case 0:
					body=new AxisFormat(this);
					break;
				case 1:
					body=new ValueAxisScale(this);
					break;
				case 2:
					body=new DateAxisScale(this);
					break;	
				default:
					break;
			}			
			body.refreshFlags();
		}
	}
	public int getTypeIndex() throws BadRefException {
		return SortableBase.throwInvalidObjectTypeInt();
	}
	
	public void rejectIntType(int i) throws BadRefException {
		SortableBase.throwInvalidObjectType();		
	}
	public void setChartType(short t)throws BadRefException {
		if(t==getChartType())return;
		changeChartType(t);
	}
	
	/**
	 * Reads the current count and never adds points, so each existing point's layout box is added
	 * in index order.
	 */
	void applyToPoints(SheetModel m){
		int pc=getPointCount();
		for(int i=0;i<pc;i++)
			m.add(getOrCreatePoint(i).layoutBox);		
	}
	
	/**
	 * Applies the group format: where it is the legend model, the legend takes the entry of
	 * each point of the layer.
	 */
	void applyFormat(GroupContainer fmt){
		if(fmt instanceof SheetModel)
			applyToPoints((SheetModel)fmt);
	}
	
	/**
	 * Adds the values of the layer, the rows of cells of its body, to the list.
	 */
	void applyValues(java.util.ArrayList list){
		list.add(body.getCellList());
	}
	
	/**
	 * Whether the axis takes its labels from the values of the series, as a value axis does
	 * (the X axis of a scatter chart), rather than from a category range.
	 */
	boolean isLabelOnFirst(){
		return isMarkerType();
	}
	
	void applyStyle(SortedConstList l){
		axis.applyStyle(l);
		controller.applyStyle(l);
	}
	void invalidate(){
		axis.invalidate();
		controller.invalidate();		
	}
	
	@Override
	final ChartSheet getChartSheet(){
		return getContext().chart;
	}
	
	final Rect getFormatInfo(){
		return getChartSheet().getFormatInfo();
	}
	
	final ChartTemplate getContext(){
		return parentChart.getChartModel();
	}
	
	void resetDefaults() {
		selected=true;
		handle.setFlagged(false);
		axis.resetLayout(true,true);
		axis.getTextStyle().setDefaultOrientation(true);
		primaryFormat.resetPageSetup();
		secondaryFormat.resetPageSetup();
		primaryMarkers.resetStyle();
		secondaryMarkers.resetStyle();
		points.resize(0, true);
		controller.resetLayout(true,true);
	    setupDefaults();
	    body.refreshFlags();
	}
	
	void markClean() {
		markDirty(false);				
	}
	void markDirty(boolean i)
	{				
		setFlags(3, i);
	}

	void markRefresh(boolean i)
	{
		setFlags(1536, i);
	}
	
	void setFlags(int mask, boolean i)
	{
		if(i)
			mask |= 0x800;
	}
	
	void resetSubParts(){
		axis.resetParts();
		controller.resetParts();
	}
	
	void reloadSubParts(){
		axis.reloadParts();
		controller.reloadParts();
	}
	
	@Override
	void storeTo(Workbook y) {
		axis.exportTo(y);
		y.getNumberFormat().setLinkedToSource(false);
		y.add(body.getCellList());
		y.add(body.getCellsAt(0));
		super.storeTo(y);
	}
	
	@Override
	void loadFrom(Workbook y) {
		axis.applyStyle(y);
		super.loadFrom(y);
	}
	
	/**
	 * Does nothing when i is false. A marker-type series drops a locked primary state; every other
	 * type drops a solid one.
	 */
	void updateMarkers(boolean i){
		if(i){
			if(isMarkerType()){
				if(primaryMarkers.isLocked())
					primaryMarkers.resetState();
			}else if(primaryMarkers.isSolid())
				primaryMarkers.resetState();			
		}				
	}
	
	void updateMarkersForType(short oldType, short newType, boolean i){
		
		// Only new types 11 and 12 reset anything: a locked primary state and any marker pattern
		// that is set.
		switch(newType){
			case 11:
			case 12:
							if(primaryMarkers.isLocked())
								primaryMarkers.resetState();
							if(primaryMarkers.isPatternSet())
								primaryMarkers.resetPattern();
							if(secondaryMarkers.isPatternSet())
								secondaryMarkers.resetPattern();
							break;
			default:
							break;
		}
	}
	
	public ChartSeriesGroup getParentChart(){
		return parentChart;
	}

	/**
	 * The category axis runs vertically when the bars of the group run horizontally, the value
	 * axis otherwise; the series axis runs in depth.
	 */
	public boolean isVertical(){
		boolean bars=parentChart.getSeriesCount()>0&&parentChart.getFirstSeries().isHorizontal();
		switch(getStyleCode()){
			case 0:
				return bars;
			case 1:
				return !bars;
			default:
				return false;
		}
	}
	
	public void setPrimaryMarkerStyle(short s) {
		primaryMarkers.pattern=s;
	}
	
	public void setSecondaryMarkerStyle(short s) {
		secondaryMarkers.pattern=s;
	}
	
	public void setPrimaryMarkerShape(short s) {
		primaryMarkers.state=s;
	}
		
	public AxisFormat getAxisFormatType(){
		return getAxisFormatBody();
	}
	
	public PagedAxis getTiledType(){
		return getTiledBody();
	}
	
	public DateAxisScale getBandedType(){
		return getBandedBody();
	}	
	public ValueAxisScale getMarkerType(){
		return getMarkerBody();
	}
	
	/**
	 * null means no override was given, which is different from false.
	 */
	private Boolean colorOverride=null;
	public void setColorOverride(Boolean flag){
		colorOverride=flag;
	}
	public Boolean getColorOverride(){
		return colorOverride;
	}
	
	private Boolean labelOverride=null;
    public void setLabelOverride(Boolean flag){
    	labelOverride=flag;
    }
    
    public Boolean getLabelOverride(){
    	return labelOverride;
    }

    /**
     * Whether the label override is set to true.
     */
    public boolean isFlipped(){
    	return labelOverride != null && labelOverride.booleanValue();
    }
    
    /**
     * Applying sets primary marker pattern 2, then applies a new shade built without a copy.
     */
    private final class LinkedFormat extends ContentState.Base implements MarkerLink{
    	private LinkedFormat(AbstractLabelCopy copy) {
    		super(Chart.this.axis, copy);
    	}
		
		public void setMarkerStyle(short s) {
			Chart.this.primaryMarkers.pattern=(s);			
		}
		
		@Override
		public void apply() {					
			setMarkerStyle((short) 2);
			Chart.this.createListener((AbstractLabelCopy)null).applyDefaults();		
		}		
	}
    public MarkerLink createFormatLink(AbstractLabelCopy copy){
    	return new LinkedFormat(copy);
    }
    
    /**
     * The settings of the axis that its group sets on all its axes: whether it can be selected,
     * and the working out of its scale.
     */
    public final class Options{
    	public final SelectionHandle selection=handle;
    	
    	/**
    	 * Works the scale of the axis out again.
    	 */
    	public void recalculate(){
    		body.refreshState();
    	}
    }
    
    /**
     * Shade with the fixed colour 0x808080.
     */
    private class ShadedFill extends ValidationException.Editor implements StyleListener{
    	@Override
    	protected int defaultColor(){
    		return 0x808080;
    	}
    	protected ShadedFill(AbstractLabelCopy copy){
			super(copy);
		}    	
    }
    @Override
    public StyleListener createListener(AbstractLabelCopy copy){
		return new ShadedFill(copy);
    }
}
