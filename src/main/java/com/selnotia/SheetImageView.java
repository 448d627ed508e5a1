package com.selnotia;

import com.selnotia.border.Graphics2;
import com.selnotia.layout.EditHost;
import com.selnotia.layout.ImageEngine;
import com.selnotia.layout.SheetSource;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NoValueException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.OutputStream;

/**
 * View to display a spreadsheet as image 
 * 
 */
public class SheetImageView extends BaseComponent implements ViewHost
{
    private transient ImageEngine engine;
    private StrategyBase exporter = null;

    /**
     * Constructs an empty and detached image view.
     * 
     */
    public SheetImageView()
    {
        this((FormatEnv) null);
    }

    /**
     * Constructs a detached image view.
     * 
     * @param     environment Format environment of the image view
     */
    public SheetImageView(FormatEnv environment)
    {
        this(null, environment);
    }

    /**
     * Constructs an image view for a view
     * 
     * @param     sheetSource   sheet source for the image view
     * @param     environment   Format environment of the image view
     */
    public SheetImageView(SheetSource sheetSource, FormatEnv environment)
    {
        super(new ImagePeer());
        FlagUtil.initialize();
        engine = new ImageEngine(sheetSource, environment, peer);
        host = engine.getEditHost();
        setOpaque(false);
    }

    @Override
    public void dispose()
    {
        engine = null;
        super.dispose();
    }

    /**
     * Returns engine of the image view
     * 
     */
    public ImageEngine getEngine()
    {
        return engine;
    }

    /**
     * Creates a thumbnail view for an image view
     * 
     * @param    sheetSource  sheet source for the image view
     * @param    percentWidth percentage of the width of the image view
     * @param    percentHeight percentage of the height of the image view
     */
    public static SheetImageView createThumbnail(SheetSource sheetSource, int percentWidth, int percentHeight)
    {
        //setup an image view for thumbnail rendering of the source
        SheetImageView iv = new SheetImageView(sheetSource, sheetSource.getFormatEnv());
        int baseSize = GraphicsImpl.getBaseSize(iv);
        //scale the base size by the given percentages
        Dimension size = new Dimension(baseSize * percentWidth/100,baseSize*percentHeight/100);
        iv.setPreferredSize(size);
        iv.setSize(size);
        try
        {
            iv.setZoom(50);
            iv.getEngine().setGridLinesVisible(false);
            iv.getEngine().setHeadingsVisible(false);
            return iv;
        }
        catch (NoValueException e)
        {
            return null;
        }
    }

    /**
     * Sets size of the image
     * 
     * @param    width  width of the image
     * @param    height height of the image
     */
    public void setRenderSize(int width, int height)
    {
        getRenderer().setViewSize(width, height);
    }

    /**
     * Sets zoom percentage of the image 
     *
     * @param 	 zoom zoom percentage
     */
    public void setZoom(int zoom) throws NoValueException
    {
        getRenderer().setZoom(zoom);
    }

    private EditHost getRenderer()
    {
        return (EditHost) host;
    }

    private StrategyBase getExporter()
    {
        if(exporter == null)
        {
            exporter = new StrategyBase();
            exporter.setView(this);
        }
        return exporter;
    }

    /**
     * Exports the image view to a given output stream. 
     * 
     * @param     format   image format, optionally with "24","PACK","RLE","TRANSPARENT" 
     * @param     colorPalette  colorPalette for the image, null means a 256 color palette
     * @param     output   output stream to save the image result
     * @param     thumbTarget  alternative output stream to save a small image thumbnail for the image
     * @param     thumbWidth  maxmun width of the thumbnail
     * @param     thumbHeight maxmun height of the thumbnail
     */
    public int[] exportImage(String format, int[] colorPalette, OutputStream output, OutputStream thumbTarget, int thumbWidth, int thumbHeight)
                                                                        throws Exception
    {
        if((output == null) && (thumbTarget == null))
            return null;
        StrategyBase ex = getExporter();
        if(ex == null)
        {
            return null;
        }
        setZoom(100);
        ex.setRenderAll(true);
        ex.setSource(engine.getRenderSource());
        String baseName = format.toUpperCase();
        int queryIndex;
        
        if((queryIndex = baseName.indexOf("24")) >=0)
        {
            //true color
            baseName = baseName.substring(0, queryIndex) + baseName.substring(queryIndex + 2);
            ex.setTrueColor();
        }
        else if(colorPalette == null)
        {
            ex.setColorCount(256);
        }
        else
        {
            ex.setPalette(colorPalette);
        }
        //setup packbit encoding if needed
        if((queryIndex = baseName.indexOf("PACK")) >= 0)
        {
            baseName = baseName.substring(0, queryIndex) + baseName.substring(queryIndex + 4);
            ex.setPackBits(true);
        }
        else
        {
            ex.setPackBits(false);
        }
        if((queryIndex = baseName.indexOf("RLE")) >= 0)
        {
            ex.setRle(true);
            baseName = baseName.substring(0, queryIndex) + baseName.substring(queryIndex + 3);
        }
        else
        {
            ex.setRle(false);
        }
        //transparent background
        if((queryIndex = baseName.indexOf("TRANSPARENT")) >= 0)
        {
            baseName = baseName.substring(0, queryIndex) + baseName.substring(queryIndex + 11);
           //transparent color is set as color 255,255,254
            ex.setTransparentColor(new Color(255,255,254));
        }
        else
        {
            ex.setTransparentColor((Color) null);
        }
        
        setRenderSize(thumbWidth, thumbHeight);
        ex.prepare();
        ex.export((EventTarget) getEventTarget(), this.getWidth(), this.getHeight(), thumbWidth, thumbHeight,baseName, output, thumbTarget);

       return ex.getPalette();
    }

    public boolean renderTo(Graphics2 g2, int width, int height)
    {
            getRenderer().render(g2, width, height);
            return true;
    }

    public boolean renderToSize(Graphics2 g2)
    {
        return renderTo(g2, this.getWidth(), this.getHeight());
    }

    public boolean paintContent(Graphics g)
    {
       return false;
    }
}
