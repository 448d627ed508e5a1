/*
 * Holds a shape's size, scale, lock and anchor settings as a format whose flags mark which values
 * are meant to be applied. readFrom copies these from an anchored shape that has an extent and
 * sets all nine flags. updateFlags then clears each flag whose stored value differs from a given
 * shape's, so calling it for several shapes leaves set only the flags every one of them matches.
 * apply writes the flagged values back, resizing the extent and then refreshing the shape.
 */
package com.selnotia.drawing;

import com.selnotia.graphics.Extent;
import com.selnotia.geom.Size;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagFormat;
import com.selnotia.util.FormatException;
import com.selnotia.util.Keyed;
import com.selnotia.util.Mutable;
import com.selnotia.spreadsheet.Sheet2;

public class ScalableShape extends FlagFormat implements ShapeFormat {
    
    /**
     * Sizes are stored as the layout's sizes divided by 12700, and apply multiplies by 12700 to
     * get back to EMUs.
     */
    protected double height;
    protected double width;
    /**
     * Percentages; apply computes cy * scaleY / 100, so the default of 100 leaves the size
     * unchanged.
     */
    protected int scaleY;
    protected int scaleX;
    protected int anchor;
    protected boolean textLocked;
    protected boolean aspectLocked;
    protected double originalHeight;
    protected double originalWidth;

    public ScalableShape(Sheet2 sheet) {
        super(sheet);
        reset(); //set the default values
    }
    
    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void copy(Const source, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void reset() {        
        super.reset();
        
        scaleX = 100;
        scaleY = 100;
    }
    
    @Override
    public void checkKey(Keyed.Key key) throws FormatException {
        // Only FormatKey keys are accepted.
        if (!(key instanceof FormatKey)) {
            throw new FormatException("InvalidArgument");
        }
    }
    
    public void apply(Shape shape) {
        // A shape without an anchor or an extent receives only the lock and anchor properties, and
        // the size and scale values are ignored.
        if (!shape.isAnchored() || !shape.hasExtent()) {
            if (getFlag(LOCK_ASPECT_RATIO)) {
                shape.setBooleanProperty((short) 120, aspectLocked);
            }
            if (getFlag(LOCK_TEXT)) {
                shape.setBooleanProperty((short) 827, textLocked);
            }
            if (getFlag(ANCHOR)) {
                shape.setIntProperty((short) 4, anchor);
            }
            
            shape.refresh();
            
            return;
        }
        
        Extent ext = new Extent();
        
        shape.drawing.getLayout().getExtent(shape.getAnchor(), ext);
        long cx = ext.getCx();
        long cy = ext.getCy();
            
        if (getFlag(HEIGHT)) {
            cy = (long) (height*12700 + 0.5); //cy in EMUs
            // With the aspect ratio locked and no width set, the width follows the current ratio.
            // For example, extent 200×100 and height 72 give cy = 914400 and cx = 2 × 914400 =
            // 1828800.
            if (aspectLocked && !getFlag(WIDTH)) {
                cx = (long) ((double) ext.getCx()/ext.getCy()*(height*12700) + 0.5);
            }
        }
        if (getFlag(WIDTH)) {
            cx = (long) (width*12700 + 0.5); //cx in EMUs
            if (aspectLocked && !getFlag(HEIGHT)) {
                cy = (long) ((double) ext.getCy()/ext.getCx()*(width*12700) + 0.5);
            }
        }
        
        // An explicit size takes precedence over scaling. Integer division truncates, so cy
        // 1000001 at 50% gives 500000.
        if (getFlag(SCALE_HEIGHT) && !getFlag(HEIGHT)) {
            cy = (cy*scaleY)/100;
        }
        if (getFlag(SCALE_WIDTH) && !getFlag(WIDTH)) {
            cx = (cx*scaleX)/100;        
        }
        
        // The shape is resized only when the extent actually changed, and updateAnchor then brings
        // the anchor in line with the new size.
        if (cx != ext.getCx() || cy != ext.getCy()) {
            // The extent is in EMUs, so the shape is resized through its scaled bounds.
            shape.drawing.getLayout().resizeScaled(shape.getAnchor(), cx, cy);
                
            shape.updateAnchor();
        }
        
        if (getFlag(LOCK_ASPECT_RATIO)) {
            shape.setBooleanProperty((short) 120, aspectLocked);
        }
        if (getFlag(LOCK_TEXT)) {
            shape.setBooleanProperty((short) 827, textLocked);
        }
        if (getFlag(ANCHOR)) {
            shape.setIntProperty((short) 4, anchor);
        }
    
        shape.refresh();
    }
    
    public void readFrom(Shape shape) {
        // For any other shape, the values and flags are left untouched.
        if (shape.isAnchored() && shape.hasExtent()) {
            setFlag(HEIGHT, true);
            setFlag(WIDTH, true);
            setFlag(ORIGINAL_HEIGHT, true);
            setFlag(ORIGINAL_WIDTH, true);
            setFlag(SCALE_HEIGHT, true);
            setFlag(SCALE_WIDTH, true);
            setFlag(LOCK_ASPECT_RATIO, true);
            setFlag(LOCK_TEXT, true);
            setFlag(ANCHOR, true);
            
            Size size = new Size();
                        
            shape.drawing.getLayout().getSize(shape.getAnchor(), size);
            width = size.width/12700.0;
            height = size.height/12700.0;
            
            // The same Size object is reused, now holding the original size.
            shape.getOriginalSize(size);
            
            originalWidth = size.width/12700.0;
            originalHeight = size.height/12700.0;
            
            aspectLocked = shape.getBooleanProperty((short) 120);
            textLocked = shape.getBooleanProperty((short) 827);            
            anchor = (int) shape.getNumberProperty((short) 4);            
        }
    }
    
    /**
     * Only ever clears flags and never sets them, so a flag that is already clear stays clear.
     */
    public void updateFlags(Shape shape) {
        if (shape.isAnchored() && shape.hasExtent()) {
            Size size = new Size();
            
            shape.drawing.getLayout().getSize(shape.getAnchor(), size); //size in EMUs
            
            if (getFlag(HEIGHT)) {
                // Exact double comparison, so the flag survives only when the stored value equals
                // the newly computed quotient exactly.
                setFlag(HEIGHT, height == size.height/12700.0);
            }
            
            if (getFlag(WIDTH)) {
                setFlag(WIDTH, width == size.width/12700.0);
            }
            
            shape.getOriginalSize(size);
            
            if (getFlag(ORIGINAL_HEIGHT)) {
                setFlag(ORIGINAL_HEIGHT, originalHeight == size.height/12700.0);
            }
            
            if (getFlag(ORIGINAL_WIDTH)) {
                setFlag(ORIGINAL_WIDTH, originalWidth == size.width/12700.0);
            }
            
            if (getFlag(SCALE_HEIGHT)) {
                // When property 827 is true, the scale flag follows the matching original-size
                // flag; otherwise it stays set.
                setFlag(SCALE_HEIGHT, shape.getBooleanProperty((short) 827) ? (getFlag(ORIGINAL_HEIGHT)) : true);
            }
            
            if (getFlag(SCALE_WIDTH)) {
                setFlag(SCALE_WIDTH, shape.getBooleanProperty((short) 827) ? (getFlag(ORIGINAL_WIDTH)) : true);
            }
            
            if (getFlag(LOCK_ASPECT_RATIO)) {
                setFlag(LOCK_ASPECT_RATIO, aspectLocked == shape.getBooleanProperty((short) 120));
            }
            
            if (getFlag(LOCK_TEXT)) {
                setFlag(LOCK_TEXT, textLocked == shape.getBooleanProperty((short) 827));
            }
            
            if (getFlag(ANCHOR)) {
                setFlag(ANCHOR, anchor == shape.getIntProperty((short) 4));
            }
        }
    }    
}
