/*
 * Supplies shared graphics services: a lazily created single instance, image creation and pixel
 * access for indexed and RGB BufferedImages, a 1x1 off-screen Graphics, and a pool of reusable
 * Graphics2 wrappers. Calls to acquire and release come in pairs. acquire takes a wrapper from the
 * pool, or makes a GraphicsImpl, and initialises it on the given Graphics; release resets the
 * wrapper and puts it back. acquire, release and clearPool all synchronize on the instance that
 * owns the pool.
 */
package com.selnotia;

import com.selnotia.border.Graphics2;
import com.selnotia.render.Context;
import com.selnotia.render.ImageOptions;
import com.selnotia.util.FormatEnv;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;

public class GraphicsHelper
{

    public static final GraphicsHelper getInstance()
    {
        if(instance == null) instance = new GraphicsHelper();
        return instance;
    }
    
    /**
     * A palette of at most 256 colors gives an 8-bit TYPE_BYTE_INDEXED image with one color-model
     * entry per palette color. A null or larger palette gives a TYPE_INT_RGB image instead. For
     * example, 0x336699 becomes the entry red 0x33, green 0x66, blue 0x99.
     */
    public Image createIndexedImage(int type, int[] rgb, int width, int height)
    {
        Image image;
        if(rgb != null && rgb.length <= 256)
        {
            byte[] r = new byte[rgb.length];
            byte[] g = new byte[rgb.length];
            byte[] b = new byte[rgb.length];
            for(int i = 0; i < rgb.length; i++)
            {
                int c = rgb[i];
                r[i] = (byte) GraphicsHelper.redOf(c);
                g[i] = (byte) GraphicsHelper.greenOf(c);
                b[i] = (byte) GraphicsHelper.blueOf(c);
            }  
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, r.length, r, g, b));
        }
        else
        {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
         return image;
    };

    public PrintContext createContext(Context context, Object src, EventTarget target, FormatEnv env, PrinterJob pjob)
    {
        if(pjob != null && !(pjob instanceof PrinterJob)) return null;
        return new PrintContext(context, src, target, env, pjob);
    }

    public synchronized void clearPool()
    {
        pool = null;
    }

    /**
     * A null Graphics returns null and leaves the pool unchanged. The taken wrapper's next link is
     * cleared so that it no longer points into the pool.
     */
    public synchronized Graphics2 acquire(Component src, Graphics g, ImageOptions img, boolean snap, FormatEnv env)
    {
        if(g == null)  return null;
        Graphics2 impl = pool;
        if(impl != null)
        {
            pool = impl.next;
            impl.next = null;
        }
        else
        {
            impl = new GraphicsImpl();
        }
        impl.init(src, g, img, snap, env);
        return impl;
    }

    /**
     * The Graphics comes from a 1x1 RGB image, not from the component. Any failure while creating
     * it gives null.
     */
    public Graphics createGraphics(Component component)
    {
        Graphics g = null;
        try
        {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            g = image.getGraphics();
        }
        catch (Throwable e)
        {
        }
        return g;
    };

    /**
     * For a single-bank indexed image, returns the image's backing byte array itself, so writing
     * to the array changes the image. Any other image gives null.
     */
    public byte[] getIndexedBytes(Image image)
    {
        BufferedImage bimage = (BufferedImage) image;
        if( bimage.getType() == BufferedImage.TYPE_BYTE_INDEXED)
        {
            DataBuffer buffer = bimage.getRaster().getDataBuffer();
            if(buffer.getNumBanks() == 1 && buffer instanceof DataBufferByte)
                return ((DataBufferByte) buffer).getData();
        }
        return null;
    }
    
    /**
     * For a single-bank TYPE_INT_RGB image, returns the backing int array directly. If that array
     * holds more than width times height ints, only that many are copied out; for example, 100 of
     * 120 for a 10x10 image. Other images are converted by getRGB into a new width-by-height array
     * of ARGB values.
     */
    public int[] getPixels(Image image)
    {
        BufferedImage bimage = (BufferedImage) image;
        if( bimage.getType() == BufferedImage.TYPE_INT_RGB)
        {
            DataBuffer buffer = bimage.getRaster().getDataBuffer();
            if(buffer.getNumBanks() == 1 && buffer instanceof DataBufferInt)
            {
                DataBufferInt db = (DataBufferInt) buffer;
                int[] pixArray = null;
                
                int bufferLen = db.getData().length;
                
                //a buffer larger than the image is copied to an exact-size array
                if (bufferLen > bimage.getWidth()*bimage.getHeight())
                {
                    pixArray = new int[bimage.getWidth()*bimage.getHeight()];
                    System.arraycopy(db.getData(),0,pixArray,0,pixArray.length);
                }
                else
                {
                    pixArray = db.getData();
                }
                return pixArray;
            }
        }
        return bimage.getRGB(0,0,bimage.getWidth(),bimage.getHeight(), null, 0, bimage.getWidth()); 
    }

    public boolean isEventDispatchThread()
    {
        return EventQueue.isDispatchThread();
    }

    /**
     * Pushes the wrapper onto the head of the free list. The caller must stop using it, because a
     * later acquire hands it out again.
     */
    public synchronized void release(Graphics2 impl)
    {
        impl.reset();
        impl.next = pool;
        pool = impl;
    }

    public void onComponentAttach(Component component, boolean attach)
    {
    
    }

    /**
     * Head of a singly linked free list threaded through Graphics2.next; null means the pool is
     * empty.
     */
    private Graphics2 pool;

    
    private static String fontFamilies[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    private static final int blueOf(int rgb)
    {
        return rgb & 0xff;
    }

    private static final int greenOf(int rgb)
    {
        return rgb >> 8 & 0xff;
    }

    private static final int redOf(int rgb)
    {
        return rgb >> 16 & 0xff;
    }

    private static GraphicsHelper instance;

    private static final DataFlavor imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");


    /**
     * Returns null instead of throwing, so a failing flavor cannot break static initialization.
     */
    private static DataFlavor createFlavor(String s, String s1){
        try{
                return new DataFlavor(s, s1);
        }
        catch(Exception exception){
                return null;
        }
    }
}
