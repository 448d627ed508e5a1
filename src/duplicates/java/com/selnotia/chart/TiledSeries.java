/*
 * Keeps the row and column spans that split a series' values into tiles, and derives row counts,
 * column counts and start indexes from them. Both spans fall back to 1 while the series is
 * collapsed or locked. The update setters validate spans through ObjectCopier.isValidSpan and mark
 * the series changed only when something differs.
 */
package com.selnotia.chart;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;

public class TiledSeries extends CellBase{
	public int rowSpan; //row span in tiled chart	
	public int colSpan; //column span in tiled chart
	
	
	public boolean customSpan;
	
	TiledSeries(Chart chart){
		super(chart);
	}
	protected TiledSeries(TiledSeries source, Pooled copyinfo) {
		super(source,copyinfo);			
	}
	@Override
	public Mutable newInstance(Pooled copyinfo) {
		return new TiledSeries(this,copyinfo);
	}
	@Override
	public void copy(Const a, Pooled copyinfo) {
		TiledSeries s=(TiledSeries)a;
		rowSpan=s.rowSpan;
		colSpan=s.colSpan;	
		customSpan=s.customSpan;
		super.copy(a, copyinfo);
	}
	@Override
	public boolean includesLast(){
		return getSubtype()!=13;
	}
	
	@Override
	public boolean supportsSpan(){
		return true;
	}	
	@Override
	public int getRowCount(){
		// When the last value counts, a remainder adds one row: 7 items over span 3 give 2 full
		// rows plus 1, so 3. Otherwise one extra row is always added, so 6 items over span 3 also
		// give 3.
		int count=getItemCount();
        int es=effectiveRowSpan();		
		int full=count/es;
		
		if(includesLast()){
			
			int ex=count%es;
			full+=(ex>0)?1:0;
		}
		else
			full++;
		return full;
	}
	@Override
	public int getRows() throws BadRefException{
		return rowSpan;
	}
	public int getRowSpan(){
		return rowSpan;
	}
	@Override
	public int getStartIndex(int row){
		return (row*effectiveRowSpan());
	}
	@Override
	public int getItemCount(){
		int count=getValueCount();
		// The final value is dropped when it is not counted, and the result never falls below 1.
		if(!includesLast())
			count--;
		count=Math.max(count, 1);
		return count;
	}	
	@Override
	public int getColumnCount(boolean net){
        // The result is always one more than the whole division, so 6 items over span 3 give 3; it
        // is 0 when net is false.
        return net?(getItemCount()/effectiveColSpan()+1):0;		
	}
	
	@Override
	public int getColumns() throws BadRefException{
		return colSpan;
	}
	@Override
	public int getColumnStart(int i, boolean b2){
		return b2?i*effectiveColSpan():i;
	}		
	
	@Override
	public short getChartType(){
		return 3;
	}	
	
	
	@Override
	public boolean hasCustomSpan(){
		return customSpan&&!isLocked();
	}
	

	@Override
	public void setRows(int i){		
		rowSpan=i;
	}
	@Override
	public void applyRowSpan(int span) throws BadRefException{
		updateRowSpan(span,false);
	}
	@Override
	public void updateRowSpan(int span,boolean custom) throws BadRefException{
		// A custom span skips validation and leaves rowSpan as it is; only the flag changes, yet a
		// differing span still marks the series changed.
		if(!custom&&!ObjectCopier.isValidSpan(span))
			throwBadArgument();
		if(rowSpan!=span||custom!=customSpan){
			customSpan=custom;
			if(!custom)
				rowSpan=span;
			markChanged(false);
		}		
	}
	@Override
	public void updateColSpan(int span) throws BadRefException{
		if(!ObjectCopier.isValidSpan(span))throwBadArgument();
		if(colSpan!=span){
			colSpan=span;
			markChanged(false);
		}		
	}	
	
	@Override
	public void prepare() {}
	
	@Override
	public void finish() {}
	
	@Override
	public FormatRunBuffer getFormatRuns(int r, int c, FormatRunBuffer leadIn){
		return getCellRuns(r,getStartIndex(c),leadIn);
	}
	
	int effectiveRowSpan(){
		// A collapsed or locked series uses span 1, so every item becomes its own row.
		return isCollapsed()||isLocked()?1:rowSpan;
	}
	int effectiveColSpan(){
		return isCollapsed()||isLocked()?1:colSpan;
	}
	
	@Override
	void setDefaults(){
		super.setDefaults();
		colSpan=1;
		rowSpan=1;
		customSpan=true;
	}
	
	public void copySettings(TiledSeries b){
		super.copySettings(b);
		rowSpan=b.rowSpan;
		colSpan=b.colSpan;
		customSpan=b.customSpan;		
	}	
	@Override
    void updateLayout(){
    	getLayout().update(getOrigin(),getExtent(),getStyle());
    }
	public void setRowSpan(int span){
		// Unlike updateRowSpan, this neither validates the span nor marks the series changed.
		customSpan=false;
		rowSpan=span;
	}	
	
	private int seriesIndex=-1;
	public void setSeriesIndex(int i){
		seriesIndex=i;
	}
	public int getSeriesIndex(){
		return seriesIndex;
	}
}
