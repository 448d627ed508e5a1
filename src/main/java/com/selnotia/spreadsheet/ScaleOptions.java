/*
 * Holds visible, hidden and reversed flags and a count, and derives from the count an array of
 * evenly spaced percent thresholds. getPercentLabels builds the array on first use by calling
 * setCount(3), and setCount rebuilds it only when the count changes or no array exists yet. copy
 * and clone return a new instance with the same count and flags and newly built labels.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.ThresholdType;

public class ScaleOptions {
	
	 private boolean visible, hidden, reversed;
	 private int count;
	 private ConditionValue[] percentLabels;

	 public ConditionValue[]  getPercentLabels(){
		 if (percentLabels==null)
			 setCount(3);
		 return percentLabels;
	 }

	 private void rebuildLabels(){
		 int number = 0;
		 // Counts 0 to 7 give three labels, 8 to 12 give four and 13 to 16 give five; any other
		 // count leaves an empty array.
		 if(count>=0 && count<=7){
			 number = 3;
		 }
		 else if(count>=8 && count<=12){
			 number = 4;			 
		 }
		 else if(count>=13 && count<=16){
			 number = 5;
		 } 
		 percentLabels = new ConditionValue[number];		
		 for(int i=0;i<number;i++){		
			 // Each label is round(i*100/number); three labels give 0, 33 and 67, so 100 is never
			 // reached.
			 int v = (int)Math.round((double)(i*100)/number); 
			 percentLabels[i] = new ConditionValue(ThresholdType.percent,String.valueOf(v));		
		 }	 
	 }

	 public void setCount(int count){
		 if(this.count!=count || percentLabels==null){
			this.count = count;
			rebuildLabels();
		 }
	 }

	 public ScaleOptions copy(){
		 ScaleOptions ret = new ScaleOptions();
		 // Copies count and the visible, hidden and reversed flags.
		 ret.setCount(count);
		 ret.visible = visible;
		 ret.hidden = hidden;
		 ret.reversed = reversed;
		 return ret;
	 }

	 public void setReversed(boolean b){
		 reversed = b;
	 }

	 public boolean isReversed(){
		 return reversed;
	 }

	 public void setVisible(boolean b){
		 visible = b;
	 }

	 public boolean isVisible(){
		 return visible;
	 }

	 public void setHidden(boolean b){
		 hidden = b;
	 }

	 public boolean isHidden(){
		return hidden;
	 }

	 public int getCount(){
		return count;
	 }

	 @Override
	 public Object clone() throws CloneNotSupportedException {
		 return this.copy();
	 }
}
