/*
 * Computes and caches derived values for a series: per-point value triples, extents, totals and
 * the point lists built from them. Two dirty flags split the work. recalculate rebuilds values and
 * extents, and relayout rebuilds baselines, percentages and point lists. The extent and total
 * getters run only recalculate, while getCache runs both in that order, because relayout reads the
 * total that recalculate leaves.
 */
package com.selnotia.chart;

import com.selnotia.util.CellValue;
import com.selnotia.util.TypedList;

public class ValueRange {
    /**
     * Dirty flags for values and for layout. Both start false, so nothing is computed until a mark
     * method sets them.
     */
    private boolean primaryCache;
    private boolean secondaryCache;

    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double minPositiveX;
    private double maxPositiveX;
    private double minPositiveY;
    private double maxPositiveY;
    private double total;
    private double visibleTotal;
    
    private SeriesCollection host;
    private PointList primaryCache2;
    private PointList secondaryCache2;
    private CellValue accumulator;

    ValueRange(SeriesCollection range){
    	host=range;
	}

	PointList getCache(boolean usePrimary){
		refresh();
		return usePrimary ? primaryCache2 : secondaryCache2;
	}

	double getMaxX(boolean usePositive){
		recalculate();
		return usePositive ? maxPositiveX : maxX;
	}

	double getMaxY(boolean usePositive){
		recalculate();
		return usePositive ? maxPositiveY : maxY;
	}

	double getMinX(boolean usePositive){
		recalculate();
		return usePositive ? minPositiveX : minX;
	}

	double getMinY(boolean usePositive){
		recalculate();
		return usePositive ? minPositiveY : minY;
	}

	double getTotal(boolean includeAll){
		recalculate();
		return includeAll ? total : visibleTotal;
	}

	void markDirty(){
		markValuesDirty();
		markLayoutDirty();
	}

	void markValuesDirty(){
		primaryCache=true;
	}

	void markLayoutDirty(){
		secondaryCache=true;
	}

	void refresh(){
		recalculate();
		relayout();
	}
	private void recalculate(){
		if(primaryCache){
			ChartSeriesList cfg=host.getSeriesList();
			if(host.getAnchor().hasAxes()){
				minX=ObjectCopier.startValue(true);
				maxX=ObjectCopier.startValue(false);
				minY=ObjectCopier.startValue(true);
				maxY=ObjectCopier.startValue(false);
				minPositiveX=ObjectCopier.startValue(true);
				maxPositiveX=ObjectCopier.startValue(false);
				minPositiveY=ObjectCopier.startValue(true);
				maxPositiveY=ObjectCopier.startValue(false);

				boolean isStacking=cfg.isStacked();
				boolean isReversed=cfg.isPercent();
				boolean useSeriesStats=cfg.isInterpolated();
				boolean clampNegative=cfg.isClampNegative();
				boolean ignorePartialZero=cfg.isSignSeparated();
				boolean storeBaselineX=cfg.hasBaseline();
				boolean storeAdditionalPrimary=cfg.hasDropValues();
				TypedList stackList=isStacking ? host.getStackedSeries() : null;

				DataPoint nearestLow=null;
				DataPoint start=null;
				int count=host.getCategoryCount();
				for(int i=0;i<count;i++){
					DataPoint point=host.getPoint(i);
					DoubleTriple minMax=point.getValues();
					double position=point.getPosition();
					minMax.setY(position);
					double value;
					if(useSeriesStats){
						if(point.isEmpty()){
							DataPoint other;
							// find the non-empty neighbours an empty point is interpolated from
							if(nearestLow==null||start==null){
								// When a low neighbour is already known, the first non-empty point
								// ahead becomes start. When there is none, the first two non-empty
								// points ahead become nearestLow and start, and the value is
								// extrapolated backward from them.
								for(int next=i+1;next<count;next++){
									other=host.getPoint(next);
									if(other.isEmpty())
										continue;
									if(nearestLow==null)
										nearestLow=other;
									else{
										start=other;
										break;
									}
								}

								// There is no low neighbour and nothing non-empty ahead, so both
								// neighbours become the empty point itself and its own value is
								// used.
								if(nearestLow==null&&start==null){
									start=point;
									nearestLow=point;
								}
								else if(start==null){
									// Nothing lies ahead, so this looks behind the low neighbour
									// for an earlier non-empty point and extrapolates forward from
									// those two. If there is none, both neighbours are the same
									// point and its value is copied.
									for(int index=nearestLow.getIndex();index-->0;){
										other=host.getPoint(index);
										if(other.isEmpty())
											continue;
										start=nearestLow;
										nearestLow=other;
										break;
									}

									if(start==null)
										start=nearestLow;
								}
							}

							if(nearestLow==start)
								value=nearestLow.getValue(clampNegative);
							else{
								double lowValue=nearestLow.getValue(clampNegative);
								double lowPosition=nearestLow.getPosition()+(double) 1;
								// The +1 shifts cancel, giving
								// lowValue+slope*(position-lowPosition). Low at position 1 with 10
								// and start at position 3 with 20 give slope 5, so position 2 gets
								// 15.
								double slope=(start.getValue(clampNegative)-lowValue)/(start.getPosition()+(double) 1-lowPosition);
								double interpolated;
								value = interpolated = slope*(position+(double) 1)+(lowValue-slope*lowPosition);
				
								if(clampNegative&&interpolated<(double) 0)
									value=(double) 0;
							}
						}
						else{
							// A non-empty point becomes the new low neighbour unless both
							// neighbours are one point. A start that is not ahead of it is
							// dropped, so the next empty run searches again.
							if(nearestLow==null)
								nearestLow=point;
							else if(nearestLow!=start){
								nearestLow=point;
								if(start!=null&&start.getIndex()<=nearestLow.getIndex())
									start=null;
							}
			
							value=point.getValue(clampNegative);
						}
					}
					else
						value=point.getValue(clampNegative);
			
					if(isStacking){
						double baseline=(double) 0;
						// Walks the stacked series from the last one and takes as baseline the
						// display X of the first series holding this category. With sign
						// separation, a base whose sign differs from the value's sign is skipped.
						for(int j=stackList.size();j-->0;){
							SeriesCollection baseRange=(SeriesCollection)stackList.get(j);
							if(baseRange.hasPoint(i)){
								double baseValue=baseRange.getPoint(i).getDisplayValues().getX();
								if(ignorePartialZero&&(value<(double) 0||baseValue<(double) 0)&&(value>=(double) 0||baseValue>=(double) 0))
									continue;
								baseline=baseValue;
								break;
							}
						}
						if(isReversed){
							double categoryTotal=cfg.getCategoryTotal(i);
							// For percent stacking, 25 in a category totalling 200 becomes 12.5; a
							// zero total gives 0.
							if(categoryTotal==(double) 0)
								value=(double) 0;
							else
								value=100*(value)/categoryTotal;
						}
						minMax.setX(baseline+value);
						if(storeBaselineX)
							minMax.setZ(baseline);
					}
					else{
						minMax.setX(value);
						if(storeAdditionalPrimary)
							minMax.setZ(point.getExtraValue());
					}
					double yValue=minMax.getY();
					double xValue=minMax.getX();
					// Each triple keeps the position in Y and the value in X, which is why the X
					// extents track getY and the Y extents track getX.
					minX=Math.min(minX,yValue);
					maxX=Math.max(maxX,yValue);
					minY=Math.min(minY,xValue);
					maxY=Math.max(maxY,xValue);
					// Positive extents count only values above 0, so they keep their startValue
					// seeds when there are none.
					if(yValue>(double) 0){
						minPositiveX=Math.min(minPositiveX, yValue);
						maxPositiveX=Math.max(maxPositiveX, yValue);
					}
					if(xValue>(double) 0){
						minPositiveY=Math.min(minPositiveY, xValue);
						maxPositiveY=Math.max(maxPositiveY, xValue);
					}
				}
			}
			else{
				boolean collectVisibles=cfg.isShowingTotal();
				// Without axes, each point's amount goes to X. total counts all points, while
				// visibleTotal counts only visible points and only when a total is shown;
				// otherwise it stays 0.
				this.total=this.visibleTotal=(double) 0;
				int count=host.getPointCount();
				for(int i=0;i<count;i++){
					DataPoint point=host.getPoint(i);
					DoubleTriple minMax=point.getValues();
					double amount=point.getAmount();
					minMax.setX(amount);					
					this.total+=amount;
					if(collectVisibles&&point.visible)
						this.visibleTotal+=amount;
				}				

				if(collectVisibles){
					// The CellValue is kept only while a total is shown, and it is written into
					// the total point's first cell.
					if(accumulator==null)
						accumulator=new CellValue();
					accumulator.setNumber(this.visibleTotal);
					DataPoint sum=host.getTotalPoint();
					sum.getCell(0).setValue(accumulator);
					sum.getValues().setX(this.visibleTotal);
				} else
					accumulator=null;
			}
			primaryCache=false;
		}
	}
	private void relayout(){
		if(secondaryCache){
			Anchor anchor=host.getAnchor();
			ChartSeriesList cfg=host.getSeriesList();
			if(anchor.hasAxes()){
				boolean resetBase=cfg.hasBaseline();
				if(resetBase){
					boolean toZero=!cfg.isStacked();
					// Baselines are reset to the host's origin for unstacked series, and for the
					// first series when stacks share a base.
					if(!toZero&&cfg.isSharedBase()&&host.getIndex()==0)
						toZero=true;
					if(toZero){
						double base=host.getBaseline().origin.getX();
						int count=host.getCategoryCount();
						for(int i=0;i<count;i++){							
								DataPoint point=host.getPoint(i);
								point.getValues().setZ(base);							
						}
					}
				}
				else{
					if(cfg.hasDropValues()){
						double tot=host.getTotals().getSum(false);
						int count=host.getCategoryCount();
						for(int i=0;i<count;i++){
							DataPoint point=host.getPoint(i);
							DoubleTriple minMax=point.getValues();
							// Drop values become shares of the host's sum, or 0 when that sum is
							// 0.
							minMax.setZ(tot!=0? point.getExtraValue()/tot: 0);							
						}
					}
				}
			}
			else{
				boolean needStatus=cfg.isShowingTotal();
				int count=host.getPointCount();

				int sum=0;
				int totalInt=0;
				TypedList sorted=anchor.getSortBuffer();
				sorted.resize(count, false);

				for(int i=0;i<count;i++){
					DataPoint point=host.getPoint(i);
					DoubleTriple minMax=point.getDisplayValues();
					double share=(point.getAmount())/this.total;
					// Percentages round half up, so 33.33 becomes 33.
					int val=(int)(share*(double) 100+0.5);
					minMax.setZ(val);
					if(needStatus&&point.visible)
						totalInt +=val;
					sorted.set(i, point);
					sum+=val;
				}

				// spread the rounding difference so the percentages add up to 100
				if(sum!=0&&sum!=100){
					StatefulFlags flags=anchor.getSorter();
					flags.activate();
					sorted.sort(flags);
					// The first |sum-100| points in the sorter's order each gain or lose 1. Three
					// equal shares give 33 each, for a sum of 99, so the first sorted point
					// becomes 34. A zero sum is left alone.
					boolean up=sum<100;
					int amount=Math.abs(sum-100);
					if(up){
						for(int i=0;i<amount;i++){
							DataPoint point=(DataPoint)sorted.get(i);
							DoubleTriple minMax=point.getDisplayValues();
							minMax.setZ(minMax.getZ()+1);
							if(needStatus&&point.visible)
								totalInt++;
						}
					}
					else{
						for(int i=0;i<amount;i++){
							DataPoint point=(DataPoint)sorted.get(i);
							DoubleTriple minMax=point.getDisplayValues();
							minMax.setZ(minMax.getZ()-1);
							if(needStatus&&point.visible)
								totalInt--;
						}
					}
				}
				// The total point receives the adjusted percentages of the visible points.
				if(needStatus)
					host.getTotalPoint().getValues().setZ(totalInt);
			}

			updateCaches();
			secondaryCache=false;
		}
	}
	private void updateCaches(){
		primaryCache2=buildCache(primaryCache2,true);
		// The secondary list is rebuilt only when the series list has secondaries; otherwise it is
		// set to null.
		if(host.getSeriesList().hasSecondary())
			secondaryCache2=buildCache(secondaryCache2,false);
		else
			secondaryCache2=null;
	}
	/**
	 * Reuses the given list when there is one, resizes it to the host's points and stores each
	 * point's display triple in order.
	 */
	private PointList buildCache(PointList cache, boolean isPrimary){
		if(cache==null)
			cache=new PointList(3);		
		TypedList list=host.getPoints(isPrimary);
		int count=list.size();
		cache.resizePoints(count,false,true);
		for(int i=0;i<count;i++){
			DataPoint point=(DataPoint)list.get(i);
			cache.getPoints().set(i, (point.getDisplayValues()));
		}
		return cache;
	}
}
