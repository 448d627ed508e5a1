package com.selnotia;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.ss.link.LinkData;

/**
 * Represents a hyper link.
 */
public class  HyperLink{

    /**
     * Unknown type
     */
    public static final int kUnknown = -1;
    /**
     * An internal range type
     */
    public static final int kRange = 0;
    /**
     * Absolute url type
     */
    public static final int kURLAbs = 1;
    /**
     * Relative url type
     */
    public static final int kURLRel = 2;
    /**
     * Absolute file path type
     */
    public static final int kFileAbs = 3;
    /**
     * Relative file path type
     */
    public static final int kFileRel = 4;
    /**
     * Network path for UNC(start with \\host\..)
     */
    public static final int kNet = 5;

    /**
     * All state lives in the wrapped LinkData; this class only forwards calls.
     */
    private LinkData hyperlinkImpl;

    /**
     * No null check here; a null linkImpl fails on the first accessor call.
     */
    public HyperLink(LinkData linkImpl) {
        this.hyperlinkImpl = linkImpl;
    }

    public LinkData getHyperlinkImpl() {
        return hyperlinkImpl;
    }

    /**
     * Retrieve the type of the link
     *
     * @return The type of the link
     */
    public int getType() {
        // Values run from kUnknown (-1) to kNet (5); kRange marks a link to a range inside the
        // workbook.
        return hyperlinkImpl.getType();
    }

    /**
     * Sets the type of the link
     */
    public void setType(int type) {
        hyperlinkImpl.setType(type);
    }

    /**
     * Gets the URL string for the hyperlink.
     * The string may be either relative or absolute, depending on how the original URL was specified.
     */
    public String getLinkURLString() {
        return hyperlinkImpl.getUrl();
    }

    /**
     * Sets the URL string for the hyperlink
     * The string may be either relative or absolute
     */
    public void setLinkURLString(String link) {
        hyperlinkImpl.setUrl(link);
    }

    /**
     * Gets the show text for the link
     */
    public String getLinkShowString() {
        return hyperlinkImpl.getDisplayText();
    }

    /**
     * Sets the show text for the link
     */
    public void setLinkShowString(String show) {
        hyperlinkImpl.setDisplayText(show);
    }


    /**
     * Get the tooltip for this link
     */
    public String getToolTipString() {
        return hyperlinkImpl.getToolTip();
    }


    /**
     * Set the tooltip for this link
     *
     * @param tooltip Tooltip
     */
    public void setToolTip(String tooltip) {
        hyperlinkImpl.setToolTip(tooltip);
    }

    /**
     * Gets the hyperlink range address
     */
    public String getRange() {
        return hyperlinkImpl.getRangeAddress();
    }

    /**
     * Sets the hyperlink range address
     */
    public void setRange(int row1, int col1, int row2, int col2) {
        // The corners go to Bounds in the order row1, col1, row2, col2, and a new Bounds is passed
        // on each call; the corner order is not checked.
        hyperlinkImpl.setRange(new Bounds(row1, col1, row2, col2));
    }
}
