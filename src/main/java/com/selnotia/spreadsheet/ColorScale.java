package com.selnotia.spreadsheet;

import com.selnotia.enums.ThresholdType;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Represents Conditional Formatting color scales.
 */
public class ColorScale implements Cloneable
{
    /**
     * Colours are listed in rule order: minimum, then middle where present, then maximum. Both
     * arrays are shared by all instances.
     */
    private static Color[] TWO_COLOR_SCALE = {new Color(255,113,40,255),new Color(255,239,156,255)};
    private static Color[] THREE_COLOR_SCALE = {new Color(248,105,107,255),new Color(255,235,132,255),new Color(99,190,123,255)};

    private ArrayList rules = new ArrayList(3);
    

    /**
     * Creates new Color Scale with 2 rules.
     */
    public ColorScale()
    {
        setRuleCount(2);
    }
    
    /**
     * Sets number of color scale rules: 2 or 3.
     * @param ruleCount color scale rules count.
     */
    public void setRuleCount(int ruleCount){
    	configure(ruleCount);
    }
    
    /**
     * Returns null if cloning fails. The clone has its own rules list, holding copies of the
     * original's rule objects.
     */
    public ColorScale copy(){
    	try{
    		return (ColorScale)clone();
    	}catch(Exception e){
    		return null;
    	}
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
    	ColorScale c = (ColorScale)super.clone();
    	c.rules = new ArrayList(rules.size());
    	for (Object rule : rules)
    		c.rules.add(((ConditionValue) rule).cloneRule());
    	return c;
    }
    
    /**
     * A count of 2 gives min and max rules; 3 adds a 50th-percentile rule between them. Any other
     * count gives two rules coloured from the three-colour set.
     */
    private void configure(int ruleCount)
    {
        // Existing rules are discarded, so changing the count resets any edited criteria.
        rules.clear();

        Color[] colors = (ruleCount == 2) ? TWO_COLOR_SCALE : THREE_COLOR_SCALE;

        // first rule
        int pos=0;

        ColorScaleCriterion fcr = new ColorScaleCriterion(ThresholdType.min, "0", colors[pos++]);
        rules.add(fcr);
        
        if (ruleCount == 3)
        {
            // this is the middle one
            fcr = new ColorScaleCriterion(ThresholdType.percentile, "50", colors[pos++]);
            rules.add(fcr);
        }

        // last one
        fcr = new ColorScaleCriterion(ThresholdType.max, "0", colors[pos++]);
        rules.add(fcr);
    }
 
    
    /**
     * Returns the live list, so changes made through it alter this scale.
     */
    public java.util.ArrayList getRules()
    {
        return rules;
    }  
    
}
