/*
 * Arranges the label shapes of a ring, where each shape's nextShape and prevShape point to
 * neighbouring qualifying shapes as set by linkAt. Both link methods start from the linked shape
 * with the smallest rotation and walk the ring once to pick the first and last shape of each side
 * run. The variant without a box nudges groups of touching shapes apart through adjustGroups,
 * shiftChain and applyBox. link(Box, RenderContext) measures each side with checkRun, may
 * normalize Z order and redraw, then hides shapes with applyRun or stacks them beside box through
 * placeRun and alignAll. Ring walks stop only on returning to their start shape, so linkAt must
 * have closed the ring first.
 */
package com.selnotia.chart;

import com.selnotia.math.ByteConverter;
import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.util.XlsException;

/**
Pattern lays out a ring of chart shapes, moving them so that they do not
overlap and stay inside a bounding box.
*/
public class Pattern {
    /**
     * Filled by updateMargin from the shape list; hasMargin reports whether it is positive.
     */
    public double margin;
    /**
    the bounding area of this Pattern.
    */
    public Box box;
    public int offset;
    /**
     * Anchor Y threshold used by alignAll: groups whose anchor Y is at or below it share the last
     * member's drawable, others share the first member's.
     */
    public int siblingsDefaultShape;
    public int spacing;
    public int indent;
    
    /**
    the total of the values of the slices the shapes label.
    */
    public double total;

    // the shapes being laid out
    ShapeList shapes;
    private boolean flag;

    /**
     * Passes true as flag.
     */
    public Pattern(ShapeList shapes) {
    	this(shapes,true);
    }
    
    public Pattern(ShapeList shapes, boolean flag) {
        this.shapes = shapes;
        // Side columns in placeRun, checkRun and applyRun start shapes.gap outside this box's left
        // or right edge, and adjustGroups passes it to applyFormat and onResize.
        this.box = new Box();
        this.flag = flag;
    }
    
    /**
     * Runs all four adjustGroups passes, since checkDrawn is false.
     */
    public void link() {
        link(false);
    }
    
    /**
    finds the first shape of each quarter of the ring and adjusts the groups
    of touching shapes between them.
    */
    public void link(boolean checkDrawn) {
        // tl is where the walk starts; the other variables are run ends found during it, and any
        // left null makes the matching adjustGroups call do nothing.
        ChartShape tl = null, tr = null, bl = null, br = null,
                   ol = null, ot = null, or = null, ob = null, tb = null;
       	// Starting at 360, any rotation below 360 takes over; if no linked placeable shape exists,
       	// tl stays null and nothing is adjusted.
       	double angle, tlangle = 360;
        for (int i = 0; i < shapes.size(); i++) {
            ChartShape shape = shapes.get(i);
            // A non-null prevShape marks a shape already linked into the ring by linkAt.
            if (isPlaceable(shape,i) && shape.prevShape != null){
            	if (tlangle > (angle = shape.getRotation())){
            		tlangle = angle;
            		tl = shape;
            	}
            }
        }
        if (tl != null) {
            ChartShape shape = tl;
            // Visits each ring member once, following nextShape until it returns to tl.
            do {
                // Branches are tried in order and each slot is filled once, so a shape with
                // rotation 100 becomes ob if ob is empty and tlangle is below 90; once ob is set,
                // a later shape with rotation 100 falls through to the or branch instead.
                if (shape.getRotation() >= 0 && ob == null && tlangle < 90){
                	ob = shape;
                	if (shape.prevShape.getRotation() < 0 && ot == null && tlangle < 0){
                		ot = shape.prevShape;
                	}
                }else if (shape.getRotation() >= 90 && or == null && tlangle < 180){
                	or = shape;
                	if (shape.prevShape.getRotation() < 90 && bl == null && tlangle < 90){
                		bl = shape.prevShape;
                	}
                }else if (shape.getRotation() >= 180 && ol == null){
                	ol = shape;
                	if (shape.prevShape.getRotation() < 180 && tb == null && tlangle < 180){
                		tb = shape.prevShape;
                	}
                }else if (shape.getRotation() >= -90 && tr == null){
                	if (tlangle < 0){
                		tr = shape;
                	}
                	if (shape.prevShape.getRotation()<270 && br==null){
                		br = shape.prevShape;
                	}
                }else if (shape.getRotation() <= 180 && shape.getRotation() >= 90 && tb==null){
                	tb = shape;
                }
                shape = shape.nextShape;
            } while (shape != tl);
            // When checkDrawn is set, the last list entry replaces bl if its rotation is positive,
            // and the or..tb and br..ol passes are skipped.
            if (checkDrawn){
            	ChartShape last = shapes.get(shapes.size() - 1);
	            if (last.getRotation() > 0){
	            	bl = last;
	            }
            }
            // Each call gets the run's start and end shapes, the side, and until; adjustGroups
            // derives the walking direction from the last two.
            adjustGroups(tr, ot, true, true);
            adjustGroups(bl, ob, false, true);
            if (!checkDrawn){
	            adjustGroups(or, tb, false, false);
	            adjustGroups(br, ol, true, false);
            }
        }
    }

    /**
    places the shapes of both sides of the ring within the given bounds,
    hiding those that do not fit.
    */
    public void link(Box bounds, RenderContext rc) {
        // Uses isPrintable alone, without the fill colour and depth tests, and only needs the
        // right run tr..ot and the left run ol..ob.
        ChartShape tl = null, tr = null, ol = null, ob = null, ot = null;
       	double angle, tlangle = 360;
        for (int i = 0; i < shapes.size(); i++) {
            ChartShape shape = shapes.get(i);
            if (shape.isPrintable() && shape.prevShape != null){
            	if (tlangle > (angle = shape.getRotation())){
            		tlangle = angle;
            		tl = shape;
            	}
            }
        }
        if (tl != null) {
            ChartShape shape = tl;
            do {
            	if (shape.getRotation() >= 90 && ob == null && tlangle < 180){
                	ob = shape;
                	if (shape.prevShape.getRotation() < 90 && ot == null && tlangle < 90){
                		ot = shape.prevShape;
                	}
                }else if (shape.getRotation() >= -90 && tr == null){
                	if (tlangle < 0){
                		tr = shape;
                	}
                	if (shape.prevShape.getRotation()<270 && ol==null){
                		ol = shape.prevShape;
                	}
                }
                shape = shape.nextShape;
            } while (shape != tl);
            // If no rotation was negative, tr stays null and the right run starts right after ol.
            if (tr == null && ol != null){
            	tr = ol.nextShape;
            }
            // Both codes start non-zero so the loop runs at least once; codes are 0 fits, 1 too
            // high, 2 too wide.
            short r = 1, th = 1;
            int i = 0;
            // Repeats while either side fails and prepareRender manages to normalize Z order and
            // redraw; once both fit, continue re-tests the condition and the loop ends.
            while (r != 0 || th != 0) {
                r = checkRun(tr, ot, true, bounds);
                th = checkRun(ol, ob, false, bounds);
                if (!(r != 0 || th != 0))
                    continue;
                if (!prepareRender(rc))
                    break;
                // Records that a redraw happened, so the list is refreshed once after the loop.
                i = 1;
            }
            if (i != 0)
                shapes.refreshAll();
            // Exceptions are discarded so a failure on the right run does not stop the left run
            // from being applied.
            try {
                applyRun(r, tr, ot, true, bounds);
            } catch (Exception e) {}
            try {
                applyRun(th, ol, ob, false, bounds);
            } catch (Exception e) {}
        }
    }
    
    public void linkAt(ChartShape shape, int index, boolean clear) {
    	linkAt(shape, index, clear, true);
    }

    /**
    links the shape with its nearest neighboring shapes that qualify.
    */
    public void linkAt(ChartShape shape, int index, boolean clear, boolean checkDrawn) {
        // Clearing detaches the shape; with a single shape and no clear, its links are left as
        // they were.
        if (clear) {
            shape.nextShape = null;
            shape.prevShape = null;
        } else if (shapes.size() > 1) {
            // Scans forward from index+1, wrapping past the last entry, until index-1; for size 5
            // and index 4 it visits 0, 1, 2, 3 and never the shape itself.
            int end = index != 0 ? index - 1 : shapes.size() - 1;
            int i = index != shapes.size() - 1 ? index + 1 : 0;
            for (;;) {
            	ChartShape temp = shapes.get(i);
                // checkDrawn selects isPlaceable, otherwise any printable shape qualifies; if none
                // qualifies, nextShape keeps its previous value.
                if (checkDrawn? isPlaceable(temp,i):temp.isPrintable()) {
                    shape.nextShape = temp;
                    break;
                }
                if (i == end)
                    break;
                i = i != shapes.size() - 1 ? i + 1 : 0;
            }
            // Scans backward from index-1 toward index+1 with the same wrap; for size 5 and index
            // 0 it visits 4, 3, 2, 1.
            i = index != shapes.size() - 1 ? index + 1 : 0;
            end = index != 0 ? index - 1 : shapes.size() - 1;
            for (;;) {
            	ChartShape temp = shapes.get(end);
                if (checkDrawn? isPlaceable(temp,end):temp.isPrintable()) {
                    shape.prevShape = temp;
                    break;
                }
                if (end == i)
                    break;
                end = end != 0 ? end - 1 : shapes.size() - 1;
            }
        }
    }

    /**
    measures the shapes that are drawn, so that their sizes are known before they are placed.
    */
    public void prepare(RenderContext rc) {
        for (int i = 0; i < shapes.size(); i++) {
            ChartShape shape = shapes.get(i);
            if (shape.isPrintable())
                shape.drawInitial(rc);
        }
    }

    public int getSize() {
        return shapes.size();
    }

    /**
     * Returns the list's own total as an int; it does not read the total field.
     */
    public int getTotal() {
        return shapes.total();
    }
    
    public void updateMargin(boolean excludeMarginFields) {
    	margin = shapes.computeMargin(excludeMarginFields);
    }

    public boolean hasMargin() {
        return margin > 0;
    }
    
    public void render(RenderContext rc) {
        render(rc,false);
    }

    /**
    draws the shapes.
    @param rc RenderContext
    @param moveOnly boolean
    */
    public void render(RenderContext rc, boolean moveOnly) {
        // draw receives the negation of moveOnly; prepareRender passes true after it rewrites Z
        // order.
        int i = getSize();
        for (int j = 0; j < i; j++) {
            ChartShape shape = shapes.get(j);
            if (shape.isPrintable())
                shape.draw(rc, !moveOnly);
        }
    }

    /**
    shifts the chain of shapes from cur up to last and returns whether
    every shape of it stays valid.
    */
    private boolean shiftChain(ChartShape cur, ChartShape last, boolean adjustTop, boolean adjustBottom) {
        // Walks from cur toward last (prevShape when adjustTop, else nextShape), moving each shape
        // after cur by the same dy; cur itself stays put, and a false result leaves the moves made
        // so far in place.
        ChartShape prev;
        if (cur == last)
            return true;
        if (!shapes.isValid(cur))
            return false;
        int dy;
        prev = adjustTop ? cur.prevShape : cur.nextShape;
        // dy closes the gap to cur's neighbour: with adjustBottom, neighbour bottom 50 and
        // cur.originY 40 give dy = -(10 + 1) = -11, moving the chain up; otherwise it moves down
        // by the gap from cur's bottom to the neighbour's top plus one.
        dy = adjustBottom ? -(Math.abs(prev.getBottom() - cur.originY) + 1)
                 : Math.abs(prev.originY - cur.getBottom()) + 1;
        for (cur = prev; cur != last; cur = adjustTop ? cur.prevShape :
                                                cur.nextShape) {
            cur.originY += dy;
            if (!shapes.isValid(cur))
                return false;
        }
        // The loop stops before last, so last is moved and validated here.
        cur.originY += dy;
        return shapes.isValid(cur);
    }

    /**
    fits the shapes into the parent size.
    @param bounds Box
    */
    private void placeRun(ChartShape BroadSide, ChartShape TopSide,
                          boolean placeRight, Box bounds) {
        // end is the shape just past TopSide in walking direction (nextShape when placing right),
        // used as an exclusive stop.
        ChartShape end = placeRight ? TopSide.nextShape : TopSide.prevShape;
        for (ChartShape cur = BroadSide; cur != TopSide;
                 cur = (placeRight ? cur.nextShape : cur.prevShape)) {
            // prev is the following shape in walking direction, not the one before cur.
            ChartShape prev = placeRight ? cur.nextShape : cur.prevShape;
            // Overlap means cur's bottom reaches within one pixel of the next top: bottom 30 and
            // next originY 25 give temp = 6, moving the next shape to 31.
            if (cur.getBottom() >= prev.originY - 1) {//adjust Y down
                int temp = cur.getBottom() - prev.originY + 1;
                // If the run fits after moving by temp, the push cascades forward until a gap
                // appears or end is reached; otherwise cur moves up by temp instead, cascading
                // back toward BroadSide while shapes overlap.
                if (fits(BroadSide, TopSide, cur, temp, bounds)) {
                    do {
                        if (prev == end)
                            break;
                        prev.originY += temp;
                        ChartShape following = (placeRight ? prev.nextShape :
                                                prev.prevShape);
                        if (prev.getBottom() > following.originY - 1) {
                            temp = prev.getBottom() - following.originY + 1;
                            prev = following;
                        } else
                            break;
                    } while (true);
                } else {
                    ChartShape stop = placeRight ? BroadSide.prevShape :
                                      BroadSide.nextShape;
                    ChartShape shape = cur;
                    while (shape != stop) {
                        shape.originY -= temp;
                        prev = placeRight ? shape.prevShape : shape.nextShape;
                        if (shape.originY < prev.getBottom() + 1)
                            temp = prev.getBottom() - shape.originY + 1;
                        else
                            break;
                        shape = prev;
                    }
                }
            }
        }

        // Second pass: a TopSide bottom of 105 against a bounds bottom of 100 lifts it by 6, and
        // each earlier shape it now overlaps is lifted too.
        if (TopSide.getBottom() >= bounds.getBottom() - 1) {//adjust Y up
            ChartShape stop = placeRight ? BroadSide.prevShape :
                              BroadSide.nextShape;
            int temp = TopSide.getBottom() - bounds.getBottom() + 1;
            ChartShape shape = TopSide;
            while (shape != stop) {
                shape.originY -= temp;
                ChartShape prev = placeRight ? shape.prevShape : shape.nextShape;
                if (shape.originY >= prev.getBottom() + 1)
                    break;
                temp = prev.getBottom() - shape.originY + 1;
                shape = prev;
            }
        }

        // Third pass: a BroadSide at or just under the top edge is pushed down by the gap plus
        // one, cascading forward while shapes overlap.
        if (BroadSide.originY <= bounds.originY + 1) {//adjust Y down
            int temp = bounds.originY - BroadSide.originY + 1;
            ChartShape shape = BroadSide;
            while (shape != end) {
                shape.originY += temp;
                ChartShape prev = placeRight ? shape.nextShape : shape.prevShape;
                if (shape.getBottom() > prev.originY - 1) {
                    temp = shape.getBottom() - prev.originY + 1;
                    shape = prev;
                } else
                    break;
            }
        }

        ChartShape cur;
        // Right-side shapes start at this x; left-side shapes end at it, hence subtracting their
        // width.
        int x = placeRight ? box.getRight() + shapes.gap : box.originX - shapes.gap;
        for (cur = BroadSide; cur != end;
                 cur = placeRight ? cur.nextShape : cur.prevShape) {
            cur.originX = placeRight ? x : x - cur.width;
        }
        alignAll(BroadSide, TopSide, placeRight, bounds);
    }

    /**
    checks the shapes against its parent size.
    @param bounds Box
    @return 0 if they fit, 1 if they are too high, 2 if they are too wide
    */
    private short checkRun(ChartShape cur, ChartShape last, boolean placeRight,
                           Box bounds) {
        // A missing run end counts as fitting, and applyRun returns at once for the same nulls.
        if (cur == null || last == null)
            return 0;
        // Negative bounds width or height are reported before any shape is measured.
        if (bounds.width < 0)
            return 2;
        if (bounds.height < 0)
            return 1;
        ChartShape end = placeRight ? last.nextShape : last.prevShape;
        // Despite its name this is the column's x, computed as in placeRun; a negative value means
        // no room at all.
        int max_width = placeRight ? box.getRight() + shapes.gap : box.originX - shapes.gap;
        if (max_width < 0)
            return 2;
        for (ChartShape shape = cur; shape != end; shape = placeRight ? shape.nextShape : shape.prevShape) {
            if (placeRight && max_width + shape.width > bounds.getRight() ||
                !placeRight && max_width - shape.width < bounds.originX)
                return 2;
        }
        // Each shape adds its height plus a one-pixel gap: three shapes of height 20 need 63, so
        // bounds 60 high return 1.
        int height = 0;
        while (cur != end) {
            height += cur.height + 1;
            cur = placeRight ? cur.nextShape : cur.prevShape;
        }
        return height <= bounds.getBottom() - bounds.originY ? (short)0 :
                                                               (short)1;
    }

    /**
    hides the shapes that do not fit and places the remaining ones.
    @param bounds Box
    */
    private void applyRun(short i, ChartShape BroadSide, ChartShape TopSide,
                          boolean placeRight, Box bounds) throws XlsException {
        if (BroadSide == null || TopSide == null)
            return;
        ChartShape end = placeRight ? TopSide.nextShape : TopSide.prevShape;
        // With negative bounds each shape of the run has its label flags cleared and nothing is
        // placed.
        if (bounds.width < 0 || bounds.height < 0) {
            for (ChartShape cur = BroadSide; cur != end;
                     cur = placeRight ? cur.nextShape : cur.prevShape) {
                cur.label.ensureLabelFormat().setFlags((short)0);
            }
            return;
        }
        // Only the fitting case sets flag and ends the loop; after cases 1 and 2 the switch is
        // re-entered with the code checkRun last returned.
        boolean flag = false;
        do {
            if (flag)
                break;
            switch (i) {
            default:
                break;
            case 0:
                placeRun(BroadSide, TopSide, placeRight, bounds);
                flag = true;
                break;
            case 1:
                // Drops shapes one at a time: the one whose owning PointEntry has the smallest
                // right edge is hidden and spliced out, run ends move past it if needed, and the
                // run is re-checked, until it fits or a single shape remains.
                while (i == 1) {
                    ChartShape cur = BroadSide, prev = placeRight ?
                                                       BroadSide.nextShape :
                                                       BroadSide.prevShape;
                    // owner is cast to PointEntry, so each shape's owner must be one here.
                    double d = ((PointEntry) cur.owner).box.getRight();
                    while (prev != end) {
                        double d1 = ((PointEntry) prev.owner).box.getRight();
                        if (d1 < d) {
                            d = d1;
                            cur = prev;
                        }
                        prev = placeRight ? prev.nextShape : prev.prevShape;
                    }
                    cur.label.ensureLabelFormat().setFlags((short)0);
                    if (BroadSide == TopSide) return;
                    // Splicing the neighbours together keeps the ring closed, so later walks skip
                    // the hidden shape.
                    cur.nextShape.prevShape = cur.prevShape;
                    cur.prevShape.nextShape = cur.nextShape;
                    if (cur == BroadSide)
                        BroadSide = placeRight ? cur.nextShape : cur.prevShape;
                    if (cur == TopSide)
                        TopSide = placeRight ? cur.prevShape : cur.nextShape;
                    i = checkRun(BroadSide, TopSide, placeRight, bounds);
                }
                break;
            case 2: {
                // Walks the run once with the same column x, hiding and splicing out each shape
                // that would cross the bounds edge; a spliced shape keeps its own links, so the
                // walk can still move on from it.
                int x = placeRight ? box.getRight() + shapes.gap : box.originX - shapes.gap;
                ChartShape cur = BroadSide;
                while (cur != end) {
                    if (x < 0 || placeRight && x + cur.width > bounds.getRight() || !placeRight && x - cur.width < bounds.originX) {
                        cur.label.ensureLabelFormat().setFlags((short)0);
                        if (BroadSide == TopSide) {
                            return;
                        }
                        cur.nextShape.prevShape = cur.prevShape;
                        cur.prevShape.nextShape = cur.nextShape;
                        if (cur == BroadSide)
                            BroadSide = placeRight ? cur.nextShape :
                                        cur.prevShape;
                        if (cur == TopSide)
                            TopSide = placeRight ? cur.prevShape :
                                      cur.nextShape;
                    }
                    cur = placeRight ? cur.nextShape : cur.prevShape;
                    // i takes the latest check, and the outer loop then handles it, placing the
                    // run if it now fits.
                    i = checkRun(BroadSide, TopSide, placeRight, bounds);
                }
                break;
            }
            }
        } while (true);
    }
    
    /**
    updates each shape of the run; shapes sharing the same anchor share one drawable.
    @param bounds Box
    */
    private void alignAll(ChartShape BroadSide, ChartShape TopSide,
                          boolean placeRight, Box bounds) {
        ChartShape cur = BroadSide, start = BroadSide, end = placeRight ?
                                                             TopSide.nextShape :
                                                             TopSide.prevShape;
        // Walks from BroadSide until it passes TopSide or returns to BroadSide, treating
        // consecutive shapes that share anchor X and Y as one group.
        do {
        	boolean base = (cur.getAnchorY() <= siblingsDefaultShape);
        	boolean merged = false;
            if (base) {
            	ChartShape prev = placeRight ? cur.nextShape : cur.prevShape;
            	ChartShape next = null;
            	// Extends the group while the next shape has the same anchor; reaching cur again
            	// means the whole ring shares it, and the scan stops.
            	while (cur.getAnchorX() == prev.getAnchorX() && cur.getAnchorY() == prev.getAnchorY()) {
            		next = prev;
            		prev = placeRight ? prev.nextShape : prev.prevShape;
            		if (cur == prev){
            			next = cur;
            			break;
            		}
            	}
            	// The group's last member is updated with a null drawable and each earlier member
            	// reuses that drawable.
            	if (next != null){
	            	next.onUpdate(placeRight, bounds.originY, bounds.getBottom(), null);
	            	while (cur != next){
	            		cur.onUpdate(placeRight, bounds.originY, bounds.getBottom(), next.drawable);
	            		cur = placeRight ? cur.nextShape : cur.prevShape;
	            		merged = true;
	            	}
	            	cur = placeRight ? cur.nextShape : cur.prevShape;
	            }
            }else {
            	ChartShape prev = placeRight ? cur.nextShape : cur.prevShape;
            	ChartShape next = null;
		        while (cur.getAnchorX() == prev.getAnchorX() && cur.getAnchorY() == prev.getAnchorY()) {
	            	next = prev;
	                prev = placeRight ? prev.nextShape : prev.prevShape;
	                if (cur == prev){
	                	break;
	                }
		        }
	            // Here the first member is updated with a null drawable and the rest reuse its
	            // drawable.
	            if (next != null){
		            cur.onUpdate(placeRight, bounds.originY, bounds.getBottom(), null);
	            	ChartShape temp = cur;
	            	cur = placeRight ? cur.nextShape : cur.prevShape;
	                prev = placeRight ? next.nextShape : next.prevShape;
	                while (cur != prev){
	                	cur.onUpdate(placeRight, bounds.originY, bounds.getBottom(), temp.drawable);
	            		cur = placeRight ? cur.nextShape : cur.prevShape;
	            		merged = true;
	                }
	            }
            }
            // A shape with no same-anchor neighbour is updated alone with a null drawable.
            if (!merged){
            	cur.onUpdate(placeRight, bounds.originY, bounds.getBottom(), null);
	        	cur = placeRight ? cur.nextShape : cur.prevShape;
            }
        } while (cur != start && cur != end);
    }

    /**
    returns whether moving the run by delta keeps it inside the bounds.
    @param bounds Box
    */
    private boolean fits(ChartShape BroadSide, ChartShape TopSide,
                         ChartShape stack, int delta, Box bounds) {
        // For a vertical segment the top edge moved up by delta is tested against the top of
        // bounds; otherwise the bottom edge moved down by delta must stay inside.
        if (LabelGeometry.isVerticalSegment(stack.getRotation()))
            return BroadSide.originY - delta < bounds.originY;
        return TopSide.getBottom() + delta <= bounds.getBottom();
    }
    
    private void adjustGroups(ChartShape sShape, ChartShape eShape, boolean placeOnRight, boolean until){
    	if (sShape != null && eShape != null){
    		// True when placeOnRight equals until; then the walk follows nextShape, otherwise
    		// prevShape.
    		boolean radius = (placeOnRight && until) || !(placeOnRight || until);
    		for (ChartShape cur = sShape; cur != (radius ? eShape.nextShape : eShape.prevShape);
    				cur = radius ? cur.nextShape : cur.prevShape) {
    			ChartShape start = cur;
    			ChartShape end = null;
    			ChartShape next;
	        	// Collects a group of shapes with fill colour 9 that touch a neighbour, formatting
	        	// each; end becomes the last member reached, stopping at eShape or before a shape
	        	// touching neither neighbour.
	        	for (; cur.getFillColor() == 9 && cur != eShape && (cur.touches(cur.nextShape) || cur.touches(cur.prevShape)); cur = next){
	        		cur.applyFormat(box, until);
        			cur.onSelectionChanged(until);
	        		next = radius ? cur.nextShape : cur.prevShape;
	        		if (!next.touches(next.prevShape) && !next.touches(next.nextShape)){
	        			break;
	        		}
	        		end = next;
	        	}
	        	// eShape closes the group when the walk reached it and it qualifies itself.
	        	if (cur == eShape && eShape.getFillColor() == 9 && (eShape.touches(eShape.prevShape) || eShape.touches(eShape.nextShape))){
	        		end = eShape;
	        	}
	        	if (end != null){
	        		end.applyFormat(box, until);
	        		ChartShape shape = radius ? end.nextShape : end.prevShape;
	        		if (end.touches(shape)){
	        			// Resolves overlap with the shape beyond end: on the right, bottom 40
	        			// against a top of 35 moves end up by 6; on the left it moves down by the
	        			// mirrored gap.
	        			end.originY += placeOnRight ? -(end.getBottom()-shape.originY+1) : shape.getBottom()-end.originY+1;
	        			// A position the list accepts just clears the flag; otherwise onResize
	        			// refits end to box.
	        			if (shapes.isValid(end)){
	        				end.setFlagged(false);
	        			}else {
	        				end.onResize(box);
	        			}
		        	}
	        		ChartShape prev = end;
	        		boolean shifted = false;
	        		// Walks back from end toward start shifting each chain; if start then touches
	        		// a fill-colour-9 shape beyond it, the group grows by one and the walk
	        		// resumes, otherwise the group is resized with applyBox, while a fully
	        		// successful shift clears the group's flags instead.
	        		while (true) {
	        			if (shiftChain(prev, start, radius, placeOnRight)) {
	        				prev.onSelectionChanged(until);
	        				prev = radius ? prev.prevShape : prev.nextShape;
	        				shifted = true;
	        				if (prev != (radius ? start.prevShape : start.nextShape)) {
	        					continue;
	        				}
	        				if (start.touches(prev)) {
	        					if (prev.getFillColor() == 9) {
	        						prev = start;
	        						start = radius ? start.prevShape : start.nextShape;
	        						start.applyFormat(box, until);
	        						continue;
	        					}
	        					applyBox(start, end, !radius);
	        					shifted = false;
	        				}
	        			} else {
	        				applyBox(start, end, !radius);
	        			}
	        			if (shifted) {
	        				clearFlags(start, end, !radius);
	        			}
	        			break;
	        		}
	        	}
    		}
    		// When placeOnRight differs from until and sShape qualifies, it is formatted, moved
    		// off its previous shape (down when until, up otherwise), and kept if valid or resized
    		// to box.
    		if ((placeOnRight && !until || !placeOnRight && until) && sShape.getFillColor() == 9 && sShape.touches(sShape.nextShape)){
	    		sShape.applyFormat(box, until);
	    		if (sShape.touches(sShape.prevShape)){
	    			sShape.originY += until ? sShape.prevShape.getBottom()-sShape.originY+1 : -(sShape.getBottom()-sShape.prevShape.originY+1);
	    		}
				sShape.onSelectionChanged(until);
				if (shapes.isValid(sShape)){
					sShape.setFlagged(false);
				}else {
					sShape.onResize(box);
				}
    		}
    	}
    }
    
    private boolean isPlaceable(ChartShape shape, int index) {
    	// Placeable means printable, fill colour 9 and a list depth of zero or less.
    	return shape.isPrintable() && shape.getFillColor() == 9 && shapes.getDepth(index) <= 0;
    }
    
    /**
    @return whether the shapes were redrawn after normalizing their Z order.
    */
    private boolean prepareRender(RenderContext rc){
        // Only the first shape's label decides; Z order is normalized and shapes redrawn in
        // move-only mode only when that label is shown.
        if (shapes.get(0).label.isShown()) {
            if (normalizeZOrder()) {
                render(rc, true);
                return true;
            }
        }
        return false;
    }
    
    private void applyBox(ChartShape BroadSide, ChartShape TopSide, boolean placeOnRight){
    	ChartShape cur = BroadSide;
    	// A do-while, so BroadSide is resized even when it equals TopSide; the walk includes
    	// TopSide and follows prevShape when placeOnRight.
    	do {
    		cur.onResize(box);
    		cur = placeOnRight ? cur.prevShape : cur.nextShape;
    	}while (cur != (placeOnRight ? TopSide.prevShape : TopSide.nextShape));
    }
    
    private void clearFlags(ChartShape BroadSide, ChartShape TopSide, boolean placeOnRight){
    	ChartShape cur = BroadSide;
    	// Same walk as applyBox, clearing flags instead.
    	do {
    		cur.setFlagged(false);
    		cur = placeOnRight ? cur.prevShape : cur.nextShape;
    	}while (cur != (placeOnRight ? TopSide.prevShape : TopSide.nextShape));
    }
    
    public SheetObject getObject(int i){
    	return shapes.get(i);
    }
    
    public int getCount(){
        return shapes.count();
    }
    
    /**
    returns the smallest drawing object's Z.
    */
    public int getMinZOrder() {
        int i = getCount();
        if (i > 0) {
            // Starting from Integer.MAX_VALUE lets the first Z replace it; an empty list yields 0.
            int j = 0x7fffffff;
            for (int k = 0; k < i; k++) {
                j = ByteConverter.min(j, shapes.get(k).getZOrder());
            }
            return j;
        } else {
            return 0;
        }
    }

    private boolean normalizeZOrder() {
        int i = getMinZOrder();
        int j = shapes.getLimit();
        // Rewrites Z only when the smallest converted Z reaches the limit, then clamps each
        // converted value to it; the result tells prepareRender whether a redraw is needed.
        if (toPixels(i) >= j) {
            int k = getCount();
            for (int l = 0; l < k; l++) {
            	SheetObject obj = getObject(l);
                obj.setZOrder(ByteConverter.clamp(toPixels(obj.getZOrder()), j));
            }
            return true;
        } else {
            return false;
        }
    }
    
    private int toPixels(int i){
        // Subtracts 5 before ByteConverter.roundDown.
        return ByteConverter.roundDown(i - 5);
    }
}
