package com.selnotia;

import com.selnotia.util.ChangeListener;
import com.selnotia.layout.ChangeSource;
import com.selnotia.border.Graphics2;
import com.selnotia.ss.Book;
import com.selnotia.ss.Range;
import com.selnotia.ss.RenderSettings;
import com.selnotia.ss.Sheet;
import com.selnotia.ss.SheetController;
import com.selnotia.ss.SpreadsheetEngine;
import com.selnotia.ss.SheetModel;
import com.selnotia.ss.SheetWindow;
import com.selnotia.ss.ViewAdapter;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NoValueException;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JDialog;

/**
 * Spreadsheet JavaBean component.
 */
public class SpreadsheetView extends BaseComponent implements ChangeSource, KeyListener, Serializable
{
    
    private Workbook workbook;
    protected transient SheetModel view;
    protected transient SheetController controller;
    private transient boolean enabled = true;
    transient Vector changeListeners;
    transient Vector selectionListeners;
    transient Vector formatListeners;
    transient Vector focusListeners;
    transient Vector textListeners;
    transient Vector scrollListeners;
    transient Vector printListeners;
    transient Vector closeListeners;
    transient Vector loadListeners;
    transient Vector linkListeners;
    protected Book editor;
    protected transient ViewListener handler;
    /**
     * The window that the component's cell edit controller works in: the keys and mouse presses
     * of the component reach the controller through it.
     */
    protected transient SheetWindow window;


    public SpreadsheetView(SpreadsheetView component)
    {
        this(component != null ? component.getWorkbook() : null, component != null ? component.getSheet() : null, null);
    }

    /**
     * Constructs a Spreadsheet component that is not associated with any workbook. 
     *
     */
    public SpreadsheetView()
    {
        this(null, null);
        refresh();
        setReadOnly(false);
        repaintAll();
    }
    
    /**
     * Constructs a Spreadsheet component that displays the specific <code>Sheet</code>.
     *         
     * @param     sheet  <code>Sheet</code> instance to be displayed.
     * @param     env     <code>FormatEnv</code> instance of the format environment.
     */
    public SpreadsheetView(Sheet sheet, FormatEnv env)
    {
        this(null, sheet, env);
    }

    protected SpreadsheetView(Workbook bk, Sheet sheet, FormatEnv env)
    {
        super(new ViewPeer());
        try
        {
            FlagUtil.initialize();
            initialize(bk, sheet, env, false);
        }
        catch (IOException e)
        {
            throw new UndeclaredThrowableException(e);
        }
    }

    protected void initialize(Workbook bk, Sheet sheet, FormatEnv env, boolean detached) throws IOException
    {

        if(sheet == null)
        {
            sheet = (bk != null) ? bk.getActiveSheet() : new SpreadsheetEngine(env);
        }
        this.workbook = bk;
        if(this.workbook == null) this.workbook = sheet.getWorkbook();
        sheet.beginInit();
        if(detached)
        {
            super.setPeer(new ViewPeer());
        }
        else
        {
            addKeyListener(this);
            if(!((SpreadsheetEngine) sheet).isInitialized())
            {
                ((SpreadsheetEngine) sheet).setupDefaults();
                ((SpreadsheetEngine) sheet).setupView();
            }
        }
        host = view = new SheetModel((SpreadsheetEngine) sheet, peer);
        controller = new SheetController(view);
        host.setController(controller);
        peer.setOwner(this);
        peer.bind(view, controller);
        view.addListener(handler = createHandler());
        controller.addListener(handler);
        getSheetModel().addListener(handler);
        editor = new Book(view, controller);
        if(!detached) window = new SheetWindow(this, editor);
        sheet.endInit();
    }

    /**
     * Prints the given sheet to the specify printer
     * 
     * @param promptDialog 
     *            whether to prompt user to choose print setup
     * @param printerJob    <code>PrinterJob</code> instance to be used to print spreadsheet
     * @param aset    <code>PrintRequestAttributeSet</code> instance to set the print parameters
     *         
     * @throws NoValueException  when printing fails.
     */
    public void printWithOptions(boolean promptDialog, PrinterJob printerJob, PrintRequestAttributeSet aset) throws NoValueException
    {
        editor.print(promptDialog,printerJob, aset);
    }

    /**
     * Print the given sheet with given print settings and user printer options.
     *         
     * @param promptDialog                 whether to prompt user to choose print setup
     * @throws NoValueException  when printing fails.
     */
    public void print(boolean promptDialog) throws NoValueException
    {
        this.printWithOptions(promptDialog,null,null);
    }
    
    /**
     * Opens a spreadsheet file specified by the <code>fileName</code> parameter.
     *
     * @throws NoValueException  when the file cannot be opened.
     */
    public void open(String fileName) throws NoValueException {
        editor.open(fileName);
        if(this.workbook != editor.getSheet().getWorkbook()) this.workbook = editor.getSheet().getWorkbook();
    }

    /**
     * Obtains a <code>Range</code> instance specified by <code>rangeName</code>.
     *         
     * @param     rangeName String which specifies a range in the spreadsheet, e.g. "A1:D4"
     *         
     * @return A <code>Range</code> object.
     */
    public Range getRange(String rangeName) throws NoValueException
    {
        return editor.getRange(rangeName);
    }

    /**
     * Gets the current <code>Sheet</code> instance associated to the spreadsheet.
     *
     */
    public Sheet getSheet()
    {
        return editor.getSheet();
    }
    /**
     * Gets the <code>Workbook</code> instance associated to the spreadsheet.
     */
    public Workbook getWorkbook()
    {
        return workbook;
    }



    /**
     * Obtains the total number of rows in the spreadsheet sheet.
     *         
     */
    public int getRowCount()
    {
        return editor.getRowCount();
    }
    

    /**
     * Obtains the total number of columns in the spreadsheet sheet.
     *         
     */
   public int getColCount()
   {
       return editor.getColCount();
   }

    /**
     * Forces a repaint of the spreadsheet.
     *
     */
    @Override
    public void refresh()
    {
        editor.refresh();
    }
    
    /**
     * Obtains the style index for the given index.
     */
    public int getStyleIndex(int row) throws NoValueException {
        return editor.getStyleIndex(row);
    }


    /**
     * Gets the <code>SheetModel</code> instance associated to the spreadsheet.
     */
    public SheetModel getView()
    {
        return view;
    }

    /**
     * Checks whether edit mode is enabled.
     *
     */
    public boolean canEdit()
    {
       return editor.canEdit(); 
    }

    /**
     * Export the selection to an image region
     * 
     */
    public short exportRange(int row1, int col1, int row2, int col2, Rectangle clip) throws NoValueException {
        return editor.exportRange(row1,col1,row2,col2,clip);
    }
  
     /**
     * Reads the contents of a workbook from a byte array.
     * 
     * @param data  the <code>byte[]</code> containing the workbook block data
     *         
     * @throws IOException       if an error occurs while reading data from the <code>byte[]</code>
     */
    public short loadBytes(byte[] data) throws NoValueException, IOException
    {
        return editor.loadBytes(data);
    }

    /**
     * Repaints the component under all conditions.
     *
     */
    @Override
    public void repaintAll()
    {
        editor.repaintAll();
    }

    /**
     * Refresh the sheet layout
     *
     */
    public void refreshLayout()
    {
        editor.refreshLayout();      
    }

    /**
     * Selects a cell in the spreadsheet sheet
     *         
     */
    public void selectCell(int row,int col) throws NoValueException
    {
        editor.selectCell(row, col);
    }

    /**
     * Selects a range in the spreadsheet sheet
     *         
     */
    public void selectRange(String rangeName) throws NoValueException
    {
        editor.selectRange(rangeName);
    }


    /**
     * Set the current <code>Book</code> instance to be read only.
     *
     */
    public void setReadOnly(boolean readOnly)
    {
        editor.setReadOnly(readOnly);
    }
 
    
    /**
     * Recalculates the workbook.
     *
     */
    public void recalcAll() throws NoValueException
    {
        editor.recalcAll();
    }

    @Override
    public Object clone() {
        SpreadsheetView view;
        view = new SpreadsheetView(this);
        return view;
    }


    @Override
    public void dispose()
    {
        if(view==null||view.getContainer() == null) { super.dispose(); return; }
        refresh();
        FormatEnv env = this.getSheet().getFormatEnv();

        //explicitly remove the key listener added.
        removeKeyListener(this);
        
        //remove the internal listeners.
        view.removeListener(handler);
        controller.removeListener(handler);
        editor.getEventSource().removeListener(handler);

        super.dispose();
        env.release();
    }

    public void paintTo(Graphics g, int scrX, int scrY, int scrW, int scrH, int zoom, int prnDpi, int[] mapping, int width, int height, int header, int footer, int total)
            throws NoValueException {
        refresh();
        Graphics2 g2 = peer.acquireGraphics(g);
        if(g2 == null)
        {
            throwError((short)1);
        }
        RenderSettings settings = editor.getDocument().getRenderSettings();
        view.prepareRender();

        boolean background = settings.isBackground();
        boolean gridLines = settings.isGridLines();
        boolean rowscols = settings.isRowColHeadings();
        boolean pageBreak = settings.isPageBreak();
        boolean printGroupLines = settings.isRowGroupLines()||settings.isColGroupLines()||settings.isOutlineLines();

        view.render(g2, scrX, scrY, scrW, scrH, zoom, prnDpi, mapping, width, height, header, footer, total, true, true, background,gridLines, rowscols, pageBreak,printGroupLines);
        peer.releaseGraphics(g2);
        this.repaintAll();
    }


    /**
     * Paints the sheet on screen, from the first cell shown, with the headings and the grid lines
     * of the sheet's view, at its zoom.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2 g2 = peer.acquireGraphics(g);
        if(g2 == null) return;
        try
        {
            view.paint(g2, 0, 0, getWidth(), getHeight(), view.getZoom(), true, view.isGridLinesShown(), true);
        }
        finally
        {
            peer.releaseGraphics(g2);
        }
    }

    /**
     * Returns the graphics of this component, or a fallback graphics when none is available.
     *
     */
    @Override
    public Graphics getGraphics()
    {
        Graphics g=super.getGraphics();
        if(g==null) g=EventTarget.getHelper().createGraphics(this);
        return g;
    }


    public void keyPressed(KeyEvent event)
    {
        int code = event.getKeyCode();
        if(code == KeyEvent.VK_F3 && canEdit())
        {
            //skip when inside a modal dialog.
            JDialog modal =  findDialog(this);
            if(modal != null && modal.isModal()) return;
            onVisibilityChanged(!event.isControlDown());
            event.consume();
        }
        else if(window != null && canEdit())
        {
            window.keyPressed(event);
        }
    }

    private static JDialog findDialog(Component c)
    {
        while(c != null && !(c instanceof JDialog))
        {
            c = c.getParent();
        }
        return (JDialog)c;
    }
    
    public void keyReleased(KeyEvent keyevent)
    {
        //do nothing here
    }

    public void keyTyped(KeyEvent keyevent)
    {
        if(window != null && canEdit()) window.keyTyped(keyevent);
    }
 

    @Override
    public void applyBounds(int x, int y, int w, int h, int marginLeft,
                            int marginRight, int marginTop, int marginBottom)
    {
        setBounds(x, y, w, h);
    }


    /**
     * Throws a <code>NoValueException</code> exception with the given error code.
     *         
     * @param     code    error code
     */
    final void throwError(short code) throws NoValueException
    {
        throw new NoValueException(code);
    }

 
    /**
     * Obtains the <code>Sheet</code>instance associated to the <code>SheetModel</code> 
     * class of the Spreadsheet.
     *
     */
    public final Sheet getSheetModel()
    {
        return view.getSheet();
    }      
   
    void onVisibilityChanged(boolean enabled)
    {
        refresh();
        refreshLayout();
        repaintAll();
    }

    public void addChangeListener(ChangeListener l)
    {
        //Not supported.
    }

    public void removeChangeListener(ChangeListener l)
    {
        //Not supported.
    }

    public class ViewListener extends ViewAdapter
    {
        
        private String extractAnchor(String name) {
            int n = name.lastIndexOf("#");
            if(n<0) return null;
            String result = name.substring(n + 1);
            result = result.length() > 0 ? result : null;
            return result;
        }
        
        private String stripAnchor(String name) {
            int n = name.lastIndexOf("#");
            if(n<0) return name;
            String result = name.substring(0, n);
            result = result.length() > 0 ? result : null;
            return result;
        }

        private void selectTarget(String name, SpreadsheetView component) throws NoValueException {
                if( name == null || name.equals("")) return;
                component.selectRange(name);
                Range range = component.getRange(name);

                //for a multi-cell range, visit the last cell before returning to the first.
                if(range!=null&&
                    (range.getFirstRow()!=range.getLastRow()
                       ||range.getFirstCol()!=range.getLastCol()))
                {
                    component.selectCell(range.getLastRow(), range.getLastCol());
                    component.recalcAll();
                    component.selectCell(range.getFirstRow(), range.getFirstCol());
                }
                component.recalcAll();
        }

        private String baseName(String name) {
            if(name == null) return null;
            int n = name.lastIndexOf(File.separator);
            if(n > -1) {
                name = name.substring(n + 1);
            }
            return name;
        }

        private String parentDirectory(String name){
            if(name == null) return null;
            File file = new File(name);
            if(!file.exists()) return null;

            return file.getParent();
        }

        private void openLink(String location) {
            SpreadsheetView component = SpreadsheetView.this;
            //no link for given name.
            if(location==null) return;

            String oldName = component.getSheet().getFileName();
            String baseOld = baseName(oldName);
            String parentDirectory = parentDirectory(oldName);

            //a link to the current book name reloads it.
            if (baseOld != null && baseOld.equalsIgnoreCase(location)) {
                try {
                    component.open(oldName);
                    return;
                } catch (Exception e1) {
                }
            }
            if (location.lastIndexOf(".vts") >= 0 || location.lastIndexOf(".xls") >= 0) {
                //workbook file names, with an optional anchor, are opened directly.
                String file = stripAnchor(location);
                int k = file.length() - 4;
                if (file.lastIndexOf(".vts")==k || file.lastIndexOf(".xls")==k) {
                    try {
                        //form a new file from the parent path, if any.
                        if(parentDirectory(file) == null && parentDirectory != null)
                        {
                            file =  parentDirectory + File.separator + file;
                        }
                        boolean same = baseOld != null && baseOld.equalsIgnoreCase(location);
                        component.open(file);
                        if (component != null && extractAnchor(location) != null) {
                            //we loaded the target workbook, so jump to the anchor.
                            selectTarget(extractAnchor(location), component);
                        }
                        //success
                        if (component != null) return;
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
            //inside an applet, let the applet context show the document.
            try {
                Applet applet = findApplet(component);
                if (applet != null) {
                    AppletContext context = applet.getAppletContext();
                    if (context != null) {
                        String str = location;
                        if (location.startsWith("www.")) str = "http://" + location;
                        context.showDocument(new URL(applet.getDocumentBase(), str));
                        return;
                    }
                }
            } catch (Exception evt) {
                //ignore
            }
            //"[book]anchor" or "#anchor" links: open the book, then jump to the anchor.
            try {
                String location2 = extractBracketed(location);
                if (location.startsWith("#")) {
                    location2 = baseOld;
                    location = location.substring(1);
                }
                if (location2 != null) {
                    String file = location2;
                    if(parentDirectory(file) == null && parentDirectory != null)
                    {
                        file =  parentDirectory + File.separator + file;
                    }
                    boolean same = oldName!=null && oldName.equalsIgnoreCase(file);
                    component.open(file);
                    if (component != null) {
                        selectTarget(stripBrackets(location), component);
                        return;
                    }
                }
            } catch (Exception evt) {
            } 
            //otherwise let the desktop open a web, mail or file link.
           try {
                String str = location.startsWith("www.") ? "http://" + location : location;
                String scheme = str.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ? str.substring(0, str.indexOf(':')).toLowerCase() : "";
                Desktop desktop = Desktop.getDesktop();
                if (scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp") || scheme.equals("file")) {
                    desktop.browse(new URI(str));
                } else if (scheme.equals("mailto")) {
                    desktop.mail(new URI(str));
                } else if (scheme.length() == 0) {
                    desktop.open(new File(stripAnchor(str)));
                }
            } catch (Exception evt) {
            }
        }
     

        private String extractBracketed(String anci)
        {
            int n = anci.indexOf("[");
            if(n < 0)
                return null;
            int m = anci.indexOf("]");
            if(m >= 0 && (m - n) > 1)
                return anci.substring(n + 1, m);
            else
                return null;
        }
        
        private String stripBrackets(String anchor) {
            //strips off the [book] section, if any.
            if(extractBracketed(anchor) != null) {
                int n = anchor.indexOf("]");
                anchor = anchor.substring(n + 1);
            }
            return anchor;
        }
             
        @Override
        public boolean handleLink(String href, int anchor) {
           boolean processed = true;

           SpreadsheetView component = SpreadsheetView.this;
           
           if(linkListeners != null)
           {
           }
           
           //a bracketed book name means an anchor link.
           if(anchor < 0 && extractBracketed(href) != null) {
               anchor = 0;
           }

           switch(anchor) {
            case 0:
                try {
                    String bookName = extractBracketed(href);
                    if(bookName != null) {
                        href = stripBrackets(href);
                        component.open(bookName);
                    }
                   if(component != null) {
                        selectTarget(href, component);
                    }
                 }
                 catch(Exception e) {
                     //most likely link's broken -- point to nowhere.

                }
                break;
            default:
                openLink(href);
          }

          return processed;
       }

        @Override
        public boolean onCellEdit(TextBuffer value, boolean finish) {
            if(selectionListeners != null)
            {
            }
            return finish;
        }

        @Override
        public void onRecalc(boolean all)
        {
            if(scrollListeners != null)
            {
            }

        }

        @Override
        public void onUpdate() {

            if(closeListeners != null)
            {
            }

        }

        @Override
        public void onSave() {
            editor.handleSave();
        }

        private Applet findApplet(Component c) {
            while(c != null) {
               if(c instanceof Applet) {
                    return (Applet) c;
               }
                c = c.getParent();
            }
            return null;
        }

        @Override
        public void onPrint() {
            if(focusListeners != null)
            {
            }
        }

        @Override
        public boolean onPageChange(TextBuffer page, boolean trim) {
            if(changeListeners != null)
            {
            }
            return trim;
        }
        
        @Override
        public void onScroll() {
            if(textListeners != null)
            {
            }
        }

        @Override
        public short onCellFormat(com.selnotia.Sheet sheet, int row, int col, short format, TextBuffer value, TextBuffer text) {
            if(formatListeners != null)
            {
            }
            return format;
        }

        @Override
        public void onPrintEvent() {
            if(printListeners != null)
            {
            }
        }

        @Override
        public void onLoad() {
            if(loadListeners != null)
            {
            }
        }
    }
    
    public ViewListener createHandler() {
        return new ViewListener();
    }

    public Object translate(Object source) {
        Object target = editor.getDocument().translate(source);
        if(target == editor)
            target = this;
        return target;
    }
}
