package com.selnotia;

import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.ColorScale;
import com.selnotia.spreadsheet.ColorScaleCriterion;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Represents a condition formatting rule.
 */
public class ConditionFormat {

    /**
     * No Condition
     */
    public static final short eTypeNone = 0;

    /**
     * CellValueIs Condition
     */
    public static final  short eTypeCell = 1;

    /**
     * Formula is Condition
    */
   public static final  short eTypeFormula = 2;

   /**
    * Operation of CellValueIs Condition, empty
    */
   public static final  short eOperatorNone = 0;

   /**
    * Operation of CellValueIs Condition, between
    */
   public static final  short eOperatorBetween = 1;

   /**
    * Operation of CellValueIs Condition, not between
    */
   public static final  short eOperatorNotBetween = 2;

   /**
    * Operation of CellValueIs Condition, equal
    */
   public static final  short eOperatorEqual = 3;

   /**
    * Operation of CellValueIs Condition, notequal
    */
   public static final  short eOperatorNotEqual = 4;

   /**
    * Operation of CellValueIs Condition, greater than
    */
   public static final  short eOperatorGreaterThan = 5;

   /**
    * Operation of CellValueIs Condition, less than
    */
   public static final  short eOperatorLessThan = 6;

   /**
    * Operation of CellValueIs Condition, greater than or equal
    */
   public static final  short eOperatorGreaterThanOrEqual = 7;

   /**
    * Operation of CellValueIs Condition, less than or equal
    */
   public static final  short eOperatorLessThanOrEqual = 8;

   /**
    * Every accessor below reads or writes this format directly, so the rule has no state of its
    * own.
    */
   private CellFormat format;

   ConditionFormat(CellFormat format){

    this.format = format;
   }

   CellFormat getFormat() {
    return format;
   }

    /**
     * Return the range style of the condition
     */
    public RangeStyle getRangeStyle() {
        // Each call builds a new RangeStyle around the format's current style, so edits through
        // the result land on that style.
        return new RangeStyle(format.getStyle());
    }

    /**
     * Sets the range style for this condition
     */
    public void setRangeStyle(RangeStyle cfmt) throws Exception {
        // Only the CellStyle inside cfmt is handed over; a null cfmt throws NullPointerException.
        format.setStyle(cfmt.getCellFormat());
    }

    /**
     * Returns condition type.
     */
    public short getType() {
        return format.getType();
    }

    /**
     * Sets condition type.
     */
    public void setType(short type) {
        format.setType(type);
    }

    /**
     * Returns operator in the condition.
     */
    public short getOperator() {
        return format.getOperator();
    }

    /**
     * Sets operator in the condition.
     */
    public void setOperator(short operator) {
        format.setOperator(operator);
    }

    /**
     * The formula value of the first formula
     */
    public String getFormula1(int row,int col) throws Exception {
        // row and col go to the format unchanged, unlike DataValidation, which always uses cell
        // 0,0.
        return format.getFormula1(row, col);
    }

    /**
     * set formula in the first expression
     */
    public void setFormula1(String formula,int row,int col) throws Exception {
        format.setFormula1(formula,row,col);
    }

    /**
     * The formula value of the second formula
     */
    public String getFormula2(int row,int col) throws Exception {
        return format.getFormula2(row, col);
    }

    /**
     * set formula in the second expression
     */
    public void setFormula2(String formula,int row,int col) throws Exception {
        format.setFormula2(formula,row,col);
    }

    /**
     * Sets default color scale
     * @param conType number of colors in the scale
     */
    public void setColorScale(int conType, Color[] colors){
        // color scale condition type
        format.setType((short) 3);
        ColorScale cs = format.getColorScale();
        // The count is cast to short, so conType values above 32767 wrap.
        cs.setRuleCount((short) conType);
        // Colors are applied only when the array covers conType entries; a null or shorter array
        // keeps the rules' current colors.
        if(colors!=null && colors.length>=conType){
            ArrayList<ColorScaleCriterion> rules = cs.getRules();
            // Colors are indexed by rule position, so this relies on getRules holding no more
            // entries than colors.
            for(int i=0;i<rules.size();i++) {
                ColorScaleCriterion crit = rules.get(i);
                crit.setColor(colors[i]);
            }
        }
    }

}
