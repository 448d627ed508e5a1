/*
 * Builds the filled outline of an area series, one segment per point, and draws a marker at the
 * centre of each segment. The category layout gives each segment its left and right edges. The
 * value layout gives it a top and a bottom. All corners are written into the inherited shape's
 * point arrays.
 */
package com.selnotia.chart;

import com.selnotia.draw.Canvas;

class AreaPainter extends SeriesPainter{
   
    AreaPainter(ChartContext chartContext){
    	super(chartContext);
	}
    
    @Override
    public boolean accepts(SeriesCollection seg){
        return seg.getChartType()==3;
    }   
    
    @Override
    public void paint(Canvas g2){
        AxisLayout prep=getCategoryLayout();
        AxisLayout valueAxisLayout=getValueLayout();
        PointList ratios=getRatios();
        // The outline is filled from both ends. Top corners go forward from index 0 and bottom
        // corners go backward from index 4*count-1, so the arrays need at least 4*count entries.
        // With 3 points, l2 starts at 11 and the first segment writes indexes 0, 1, 11 and 10.
        int len2=getCount()*2;
        int x=0;
        int ratioIdx=0;
        int l2=len2*2-1;
        int lastx=0;
        
        boolean stackedFill=getChart().getLabelOverride();
        
        for(int i=0;i<len2;i+=2){
        	DoubleTriple pr=ratios.getPoint(ratioIdx);
            double left=pr.getY();
            
            int right;
            if(stackedFill){
            
                // Only the first segment computes its own left edge; each later segment starts at
                // the previous right edge, so the segments abut.
                x=(ratioIdx==0) ? prep.mapCategory((double) 0): lastx ;
            
                right=prep.mapValue(left,false);
            }
            else{
                
                x=(ratioIdx==0) ? prep.mapCategory(left): lastx ;
                
                right=prep.mapCategory(left+(double) 1);
            }
            
            int xSum=x+right;
            // Integer halving: x=10 and right=31 give 41*50/100 = 20.
            int midX=(xSum)*50/100;
            
            int p1=valueAxisLayout.mapValue(pr.getX(),false);
            int p2=valueAxisLayout.mapValue(pr.getZ(),false);
            
            int ySum=p1+p2;
            int midY=(ySum)*50/100;
            
            int[] lx=this.shape.xPoints;
            int[] ly=this.shape.yPoints;
            lx[i]=x;
            lx[l2]=x;
            lx[i+1]=right;
            lx[l2-1]=right;
            ly[i]=p1;
            ly[i+1]=p1;
            ly[l2]=p2;
            ly[l2-1]=p2;                       
            getMarker(ratioIdx).draw(g2,midX,midY);
            lastx=right;
            l2-=2;
            ratioIdx+=1;
        }
    }
    
    @Override
    short getShapeKind(){
        return 4;
    }
}
