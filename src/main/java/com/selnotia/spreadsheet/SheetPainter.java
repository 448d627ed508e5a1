package com.selnotia.spreadsheet;

import com.selnotia.style.BorderSpec;
import com.selnotia.ss.Workbook;

/**
 * Draws cell-grid sheets.
 */
public class SheetPainter implements com.selnotia.drawing.ShapeLayer {
    /**
     * sheetWidth and sheetHeight are the device width and raw height copied from the bound
     * graphics by computeScaledSizes; they are the base that zoomPercent scales into scaledWidth
     * and scaledHeight.
     */
    int sheetWidth;
    int sheetHeight;
    /**
     * scaledWidth and scaledHeight are the device sizes scaled by zoomPercent with rounding;
     * scaledWidth is also what bindGraphics compares with the device width, so setting it to 0
     * forces computeScaledSizes on the next bind unless the device width is itself 0.
     */
    int scaledWidth;
    int scaledHeight;
    /**
     * cellPadX and cellPadY keep text away from cell edges (left-placed text starts 2*padX in,
     * right-placed text ends 2*padX in), and gridLineX and gridLineY are gridline thicknesses; all
     * four are 1 on screen and grow with the scaled size in a print layout.
     */
    int cellPadX;
    int cellPadY;
    int gridLineX;
    int gridLineY;
    /**
     * book is the workbook of the attached sheet; layout is the sheet's view entry for the context
     * and supplies zoom, splits, frozen panes, fill colours and display switches; view is the
     * window that receives scroll, zoom and refresh requests, and it is null-checked before some
     * of those requests.
     */
    Workbook book;
    SheetImpl sheet;
    SheetViewInfo layout;
    WorkbookViewInfo context;
    WorkSheet view;
    /**
     * Palette of the workbook, used when painting the edge grids and to look up nearest palette
     * entries for highlighted text.
     */
    com.selnotia.style.IndexedPalette drawStyle;
    /**
     * blackAndWhite suppresses pattern and header fills and forces text colour index 4;
     * attachSheet clears it. dirty means the scroll range needs refreshScrollRange; markDirty sets
     * it and refreshScrollRange clears it.
     */
    boolean blackAndWhite;
    boolean dirty;
    /**
     * hideGridlines, showColumnHeaders and showRowHeaders are read by bindGraphics, from the print
     * info when printMode is set and from the layout otherwise.
     */
    boolean hideGridlines;
    boolean showColumnHeaders;
    boolean showRowHeaders;
    /**
     * printMode is the forPrint argument of attachSheet and selects the print info in
     * bindGraphics, whereas isPrintLayout asks the row axis.
     */
    boolean printMode;
    /**
     * cancelled is polled before each column in drawRowRange, between rows in paintPane and
     * between row headers in paintViewport; once it is true those loops stop painting.
     */
    boolean cancelled;
    /**
     * zoomPercent is copied from the layout in attachSheet and scales device sizes and fonts; e.g.
     * at 75 a width of 96 becomes (96*75+50)/100 = 72.
     */
    int zoomPercent;
    /**
     * visibleRect is the pane's display area, and applyDisplayArea keeps its edges equal to the
     * axes' start and end. scratchRect and clipRegion are reused to build the selection frame in
     * paintViewport.
     */
    com.selnotia.style.IntRect visibleRect;
    com.selnotia.style.IntRect scratchRect;
    com.selnotia.style.RectRegion clipRegion;
    RangeSet layoutCache;
    /**
     * Per-index size tables for rows and columns, built with the constructor's flags and refreshed
     * by computeScaledSizes; a size of 0 marks an index that the border searches and the spill
     * searches step over.
     */
    FlagTable rowFlags;
    FlagTable colFlags;
    /**
     * The row and column sizes of the pane as the worksheet's auto-fit reads them: the same
     * tables as rowFlags and colFlags.
     */
    ColumnMetrics rowMetrics;
    ColumnMetrics columnMetrics;
    /**
     * The layout flags (bit 1 rows, bit 2 columns, bit 4 scroll range) of the layouts done since
     * the last reset; 0 when the pane has not been laid out.
     */
    int layoutFlags;
    /**
     * The render context the pane was last bound to; unlike graphics it stays after
     * detachGraphics.
     */
    com.selnotia.style.RenderContext buffer;
    /**
     * Whether gridlines may be drawn; when false they are hidden whatever the layout says.
     */
    boolean showGrid = true;
    /**
     * Width and height in pixels of the frame lines drawn around a printed range: the gridline
     * widths of the device.
     */
    int borderWidth;
    int borderHeight;
    /**
     * rowAxis and columnAxis hold each direction's layout: pixel extents per visible index in
     * entries, the frozen, content, header and outline boundaries, and the scroll position.
     * Painting code addresses cells by visible index and reads the sheet index from entry.index.
     */
    public AxisState rowAxis;
    public AxisState columnAxis;
    /**
     * graphics is set only between bindGraphics and detachGraphics, and the painting methods
     * dereference it directly.
     */
    com.selnotia.style.RenderContext graphics;
    /**
     * cellText is the one text buffer reused by drawRowRange, drawGlyph and the header drawing to
     * hold the text being measured and drawn.
     */
    com.selnotia.util.TextRunBuilder cellText;
    /**
     * visibleRange receives the first and last visible index and the pixel span from
     * getVisibleRange in paintFills.
     */
    SpanBounds visibleRange;
    /**
     * borderMap collects cell borders and gridlines per edge, indexed [visible row][visible
     * column], with one extra row and column for the closing edges (paintViewport sizes it to
     * count+2). secondaryBorderMap holds page-break, frozen-pane and pivot edges, which are
     * painted after it.
     */
    com.selnotia.style.EdgeGrid borderMap = new com.selnotia.style.EdgeGrid();
    com.selnotia.style.EdgeGrid secondaryBorderMap = new com.selnotia.style.EdgeGrid();
    /**
     * paneFlags identifies the pane to the view and layout; isPaneVisible tests its bits 1 and 2
     * against the row and column splits. activePane is recomputed in paintViewport by comparing
     * paneFlags with the view's active pane.
     */
    int paneFlags;
    boolean activePane;
    /**
     * firstRun starts the chain of cell snapshots that paintFills records. currentRun is the node
     * last written and nextRun the next node to reuse, so a chain from an earlier pass is
     * overwritten in place and only ever grows.
     */
    ChainNode firstRun;
    ChainNode currentRun;
    ChainNode nextRun;
    /**
     * Overlay does the layout and painting for chart sheets; the public ShapeLayer methods
     * delegate to it in that case.
     */
    Overlay overlay = new Overlay();
    /**
     * formatResolver is looked up only for cell sheets in attachSheet and gates pivot border
     * marking; pivotRange is a scratch range created on first use by applyPivotRanges.
     */
    private com.selnotia.ss.pivot.FormatResolver formatResolver;
    private CellRange2 pivotRange;
    private com.selnotia.h.Workbook renderContext;
    /**
     * Scratch geometry reused by drawRowRange: originRect holds the row's top and bottom, cellRect
     * the current cell, textBounds the text position, textSize and segmentSize measured sizes,
     * overflowRect the clip for overflowing text, and alignRect measured or clipping areas.
     */
    private com.selnotia.style.IntRect originRect = new com.selnotia.style.IntRect();
    private com.selnotia.style.IntRect cellRect = new com.selnotia.style.IntRect();
    private com.selnotia.style.IntRect textBounds = new com.selnotia.style.IntRect();
    private com.selnotia.style.IntPoint textSize = new com.selnotia.style.IntPoint();
    private com.selnotia.style.IntPoint segmentSize = new com.selnotia.style.IntPoint();
    private com.selnotia.style.IntRect overflowRect = new com.selnotia.style.IntRect();
    private com.selnotia.style.IntRect alignRect = new com.selnotia.style.IntRect();
    /**
     * scratchCell receives the anchor cell of a merged range when drawRowRange draws that range's
     * text, so the cached row cells are left as they were.
     */
    CellFormatCache scratchCell = new CellFormatCache();
    /**
     * dirtyArea is the quadrant rectangle that paintPane hands to frameRectType; headerRect is the
     * header cell being drawn in paintViewport.
     */
    com.selnotia.style.IntRect dirtyArea = new com.selnotia.style.IntRect();
    com.selnotia.style.IntRect spareRect = new com.selnotia.style.IntRect();
    com.selnotia.style.IntRect headerRect = new com.selnotia.style.IntRect();
    /**
     * selectionState caches each visible row's cell formats in borderRows and answers selection
     * questions; refreshSelectionState replaces it from the view before every paint.
     */
    BorderCalculator selectionState = new BorderCalculator();

    /**
     * Lays out and paints the chart of a chart sheet.
     */
    class Overlay {
        /**
         * transform is the chart frame in pixels including a margin of offsetX and offsetY on
         * every side; getShapeBounds takes that margin off again.
         */
        private com.selnotia.style.Box transform = new com.selnotia.style.Box();
        private int offsetX;
        private int offsetY;
        /**
         * dirty starts true in the constructor and is set again by markDirty, so the first paint
         * lays the chart out.
         */
        private boolean dirty;
        private com.selnotia.style.DoubleRect tempBounds = new com.selnotia.style.DoubleRect();

        /**
         * Lays out the chart only when a graphics context is bound and a relayout is pending, and
         * reports whether it did; isOverlayActive passes this result on as its change flag.
         */
        boolean renderIfDirty() {
            if (SheetPainter.this.graphics != null && dirty) {
                renderContent();
                dirty = false;
                return true;
            }
            return false;
        }

        /**
         * Flags the chart for relayout and, when a view is attached, asks it for a full refresh so
         * that the whole pane is repainted.
         */
        void markDirty() {
            dirty = true;
            if (SheetPainter.this.view != null) {
                SheetPainter.this.view.requestFullRefresh();
            }
        }

        /**
         * Computes transform from the chart of the chart sheet and does nothing when there is
         * none. The margin is toDeviceX(360) by toDeviceY(360). A layout zoom of -1 means zoom to
         * fit: the zoom is computed from the frame size, and the view is told after layout. In
         * fit-to-window mode the view is reset and the frame is the visible area grown by the
         * margin; otherwise it is the zoomed chart plus margins, centred when it fits and scrolled
         * when it does not.
         */
        void renderContent() {
            TextRun chart = SheetPainter.this.sheet.getChartSheetChart();
            if (chart != null) {
                this.offsetX = SheetPainter.this.graphics.toDeviceX(360);
                offsetY = SheetPainter.this.graphics.toDeviceY(360);
                int autoZoom = SheetPainter.this.layout.getZoom() == -1 ? 1 : 0;
                if (chart.isFitToWindow()) {
                    SheetPainter.this.layout.resetView();
                    transform.setFromIntRect(SheetPainter.this.visibleRect);
                    transform.inflate(this.offsetX, offsetY);
                } else {
                    int left = SheetPainter.this.visibleRect.left;
                    int top = SheetPainter.this.visibleRect.top;
                    int availableWidth = SheetPainter.this.visibleRect.getWidth();
                    int availableHeight = SheetPainter.this.visibleRect.getHeight();
                    com.selnotia.style.Box chartBox = chart.getFrame().getBounds();
                    // Zoom to fit sets the zoom from the device size of the chart frame against
                    // the visible area before boxWidth and boxHeight read it back.
                    if (autoZoom != 0) {
                        com.selnotia.style.Point size = new com.selnotia.style.Point(availableWidth, availableHeight);
                        SheetPainter.this.layout.setZoom((short) com.selnotia.style.Box.fitSize(size,
                                SheetPainter.this.graphics.toDeviceX(chartBox.width), SheetPainter.this.graphics.toDeviceY(chartBox.height)));
                    }
                    // The chart size is scaled by the zoom percent in integer arithmetic before
                    // device conversion; e.g. a frame width of 5000 at zoom 50 gives
                    // toDeviceX(2500).
                    int boxWidth = SheetPainter.this.graphics.toDeviceX(chartBox.width * SheetPainter.this.layout.getZoom() / 100);
                    int boxHeight = SheetPainter.this.graphics.toDeviceY(chartBox.height * SheetPainter.this.layout.getZoom() / 100);
                    int totalWidth = boxWidth + this.offsetX * 2;
                    int totalHeight = boxHeight + offsetY * 2;
                    // Half the space left after the frame and both margins; e.g. 800 available
                    // with a 600 box and a 20 margin gives (800-640)/2 = 80, so the frame starts
                    // 80 pixels in and horizontal scroll is reset to 0.
                    int spareX = (availableWidth - totalWidth) / 2;
                    int spareY = (availableHeight - totalHeight) / 2;
                    int x;
                    if (spareX >= 0) {
                        x = left + spareX;
                        SheetPainter.this.layout.setScrollX(0, false);
                    } else {
                        // Frame too wide: the stored scroll is kept, or chosen when it is -1. If
                        // the bare box fits (620 available, 600 box, 20 margin: centered 10),
                        // scroll is 20-10 = 10 and the box lands at left+10, centred; if not even
                        // the box fits, scroll equals the margin and the box starts at the left
                        // edge.
                        int scrollX = SheetPainter.this.layout.getScrollX();
                        if (scrollX == -1) {
                            int centered = (availableWidth - boxWidth) / 2;
                            scrollX = centered < 0 ? this.offsetX : this.offsetX - centered;
                            SheetPainter.this.layout.setScrollX(scrollX, false);
                        }
                        x = left - scrollX;
                    }
                    int y;
                    if (spareY >= 0) {
                        y = top + spareY;
                        SheetPainter.this.layout.setScrollY(0);
                    } else {
                        // The vertical position follows the same rules as the horizontal one.
                        int scrollY = SheetPainter.this.layout.getScrollY();
                        if (scrollY == -1) {
                            int centered = (availableHeight - boxHeight) / 2;
                            scrollY = centered < 0 ? offsetY : offsetY - centered;
                            SheetPainter.this.layout.setScrollY(scrollY);
                        }
                        y = top - scrollY;
                    }
                    transform.setBounds(x, y, totalWidth, totalHeight);
                }
                // The view is told of the new zoom only after the frame has been placed with it.
                if (autoZoom != 0) {
                    SheetPainter.this.view.zoomChanged();
                }
            }
        }

        /**
         * Lays the chart out if needed, fills the whole visible area with colour 72, then fills
         * the chart frame without its margin with colour 1.
         */
        void paintRegion(int x, int y, int width, int height) {
            renderIfDirty();
            SheetPainter.this.graphics.drawWithStroke(SheetPainter.this.visibleRect.left, SheetPainter.this.visibleRect.top,
                    SheetPainter.this.visibleRect.getWidth(), SheetPainter.this.visibleRect.getHeight(), 72);
            getShapeBounds(null, tempBounds);
            SheetPainter.this.graphics.drawWithStroke((int) tempBounds.left, (int) tempBounds.top, (int) tempBounds.getWidth(),
                    (int) tempBounds.getHeight(), 1);
        }

        /**
         * On a chart sheet every shape counts as visible.
         */
        public boolean isShapeVisible(com.selnotia.drawing.ShapeAnchor anchor, int margin, double rotation) {
            return true;
        }

        /**
         * Shrinks transform by the margin, copies it into rect and grows it back, so rect gets the
         * chart frame alone while transform is left as it was.
         */
        public void getShapeBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
            transform.inflate(-offsetX, -offsetY);
            rect.setFrom(transform);
            transform.inflate(offsetX, offsetY);
        }

        public void getViewArea(com.selnotia.style.IntRect rect) {
            rect.assign(SheetPainter.this.visibleRect);
        }

        Overlay() {
            dirty = true;
        }
    }

    /**
     * Font for outline level buttons, SansSerif at height 140; drawHeadersIndexed rescales it when
     * the zoom is not 100.
     */
    static com.selnotia.style.FontFormat defaultFont =
            new com.selnotia.style.FontFormat((com.selnotia.util.EngineContext) null, "SansSerif", 140, false, false);
    private com.selnotia.style.IntRect headerTextRect = new com.selnotia.style.IntRect();

    public com.selnotia.style.RenderContext getGraphics() {
        return graphics;
    }

    public com.selnotia.style.IntRect getVisibleRect() {
        return visibleRect;
    }

    /**
     * Total pixel extent along the rows: the fixed extent when the axis has a fixed size,
     * otherwise the sum of its extents.
     */
    int getRowSpan() {
        return rowAxis.fixedSize ? rowAxis.fixedExtent : rowAxis.extents.getTotal();
    }

    int getColumnSpan() {
        return columnAxis.fixedSize ? columnAxis.fixedExtent : columnAxis.extents.getTotal();
    }

    /**
     * Moves the pane to box. Only a real change updates visibleRect and the axis start and end
     * pairs together and invalidates the layout, so a repeated call with the same box does not
     * trigger the chart's full refresh again.
     */
    void applyDisplayArea(com.selnotia.style.Box box) {
        int right = box.getRight();
        int bottom = box.getBottom();
        if (visibleRect.left != box.originX || visibleRect.right != right || visibleRect.top != box.originY || visibleRect.bottom != bottom) {
            columnAxis.start = visibleRect.left = box.originX;
            columnAxis.end = visibleRect.right = right;
            rowAxis.start = visibleRect.top = box.originY;
            rowAxis.end = visibleRect.bottom = bottom;
            invalidateLayout();
        }
    }

    /**
     * Marks the chart overlay dirty, which asks the view for a full refresh, and invalidates both
     * axes through AxisState.invalidate, unlike invalidateAxes, which only sets needsRebuild.
     */
    void invalidateLayout() {
        overlay.markDirty();
        rowAxis.invalidate();
        columnAxis.invalidate();
    }

    /**
     * Forgets the pane's layout: both axes are laid out again and layoutFlags is 0 until the next
     * layout.
     */
    void reset() {
        layoutFlags = 0;
        invalidateAxes();
    }

    /**
     * Makes the next bindGraphics compute the sizes again, for the zoom now set, and lays both
     * axes out again.
     */
    void prepare() {
        scaledWidth = 0;
        invalidateAxes();
    }

    /**
     * The first scrolling column of the pane.
     */
    int getLeftColumn() {
        return columnAxis.scrollIndex;
    }

    /**
     * The first scrolling row of the pane.
     */
    int getTopRow() {
        return rowAxis.scrollIndex;
    }

    /**
     * The default pane uses flags 3, with both bit 1 and bit 2 set.
     */
    SheetPainter() {
        this(3);
    }

    SheetPainter(int axisFlags) {
        // The same flags identify the pane to the view and layout and configure both size tables.
        paneFlags = axisFlags;
        rowFlags = new FlagTable(axisFlags);
        colFlags = new FlagTable(axisFlags);
        // The metrics fields alias the flag tables, so auto-fit and painting read the same sizes.
        rowMetrics = rowFlags;
        columnMetrics = colFlags;
        // When the row axis changes its first visible index, the active sheet view is told for
        // this pane, but only if its stored top row differs; with no view attached nothing is
        // sent.
        rowAxis = new AxisState(new AxisState.Callback() {
            @Override
            void onFirstVisibleChanged(int index) {
                super.onFirstVisibleChanged(index);
                if (SheetPainter.this.view == null) {
                    return;
                }
                SheetView sheetView = SheetPainter.this.view.getActiveView();
                if (sheetView.getTopRow(SheetPainter.this.paneFlags) == index) {
                    return;
                }
                sheetView.setTopRow(SheetPainter.this.paneFlags, index);
            }
        });
        // The column axis does the same with the view's left column.
        columnAxis = new AxisState(new AxisState.Callback() {
            @Override
            void onFirstVisibleChanged(int index) {
                super.onFirstVisibleChanged(index);
                if (SheetPainter.this.view == null) {
                    return;
                }
                SheetView sheetView = SheetPainter.this.view.getActiveView();
                if (SheetPainter.this.view != null && sheetView.getLeftColumn(SheetPainter.this.paneFlags) != index) {
                    sheetView.setLeftColumn(SheetPainter.this.paneFlags, index);
                    return;
                }
            }
        });
        visibleRect = new com.selnotia.style.IntRect();
        scratchRect = new com.selnotia.style.IntRect();
        clipRegion = new com.selnotia.style.RectRegion();
        layoutCache = new RangeSet();
        cellText = new com.selnotia.util.TextRunBuilder();
        visibleRange = new SpanBounds();
    }

    /**
     * Binds the pane to a sheet. A chart sheet only gets its sheet, layout, view and palette
     * references. A cell sheet also has both axes initialised with index limits 1048575 and 32767,
     * takes splits, frozen counts and first visible indexes for this pane from the layout, resets
     * pads and gridlines to 1, and zeroes scaledWidth so that the next bindGraphics computes
     * sizes.
     */
    void attachSheet(SheetImpl sheet, WorkbookViewInfo context, WorkSheet view, com.selnotia.h.Workbook renderContext, boolean useZoom, boolean forPrint) {
        this.sheet = sheet;
        book = sheet.workbook;
        this.context = context;
        layout = this.sheet.getCellEntry(this.context);
        this.view = view;
        this.renderContext = renderContext;
        drawStyle = book.getPalette();
        if (!isChartSheet()) {
            rowAxis.init(this, true, useZoom, 1048575, forPrint);
            columnAxis.init(this, false, useZoom, 32767, forPrint);
            printMode = forPrint;
            cellPadX = 1;
            cellPadY = 1;
            gridLineX = 1;
            gridLineY = 1;
            dirty = false;
            blackAndWhite = false;
            columnAxis.setSplit(layout.getColumnSplit(paneFlags));
            rowAxis.setSplit(layout.getRowSplit(paneFlags));
            columnAxis.setFrozen(layout.getFrozenColumns(paneFlags));
            rowAxis.setFrozen(layout.getFrozenRows(paneFlags));
            columnAxis.setFirstVisible(layout.getLeftColumn(paneFlags));
            rowAxis.setFirstVisible(layout.getTopRow(paneFlags));
            zoomPercent = layout.getZoom();
            scaledWidth = 0;
            // Only cell sheets get a format resolver; hasPivotBorders relies on it.
            formatResolver = com.selnotia.ss.pivot.FormatResolver.getInstance(book.getContext());
        }
    }

    /**
     * Binds graphics for painting. In printMode gridline and header visibility come from the print
     * info, otherwise from the layout, and showGrid false always hides gridlines. Sizes are
     * recomputed only when graphics.getWidthPx() differs from scaledWidth, which attachSheet and
     * prepare set to 0.
     */
    void bindGraphics(com.selnotia.style.RenderContext graphics) {
        SheetPrintInfo activeLayout = printMode ? sheet.getPrintInfo() : layout;
        hideGridlines = activeLayout.isGridlinesHidden();
        if (!showGrid) {
            hideGridlines = true;
        }
        showRowHeaders = activeLayout.isRowHeadingVisible(paneFlags);
        showColumnHeaders = activeLayout.isColumnHeadingVisible(paneFlags);
        this.graphics = graphics;
        buffer = graphics;
        if (scaledWidth != graphics.getWidthPx()) {
            computeScaledSizes();
        }
    }

    /**
     * Clears the default style on the context before releasing it; the painting methods cannot run
     * again until the next bindGraphics.
     */
    void detachGraphics() {
        graphics.applyStyleDefault((com.selnotia.style.FontFormat) null);
        graphics = null;
    }

    /**
     * Chart sheets skip this. Screen layouts keep 1-pixel pads and gridlines; print layouts derive
     * them from the zoomed size with rounding and a minimum of 1, e.g. scaledWidth 600 gives
     * cellPadX (600+36)/72 = 8 and gridLineX (600+72)/144 = 4, while scaledWidth 20 gives 0 for
     * both, which is then raised to 1.
     */
    void computeScaledSizes() {
        if (!isChartSheet()) {
            sheetWidth = graphics.getWidthPx();
            sheetHeight = graphics.getRawHeightPx();
            scaledWidth = (sheetWidth * zoomPercent + 50) / 100;
            scaledHeight = (sheetHeight * zoomPercent + 50) / 100;
            gridLineY = 1;
            gridLineX = 1;
            cellPadY = 1;
            cellPadX = 1;
            if (isPrintLayout()) {
                if ((cellPadX = (scaledWidth + 36) / 72) == 0) {
                    cellPadX++;
                }
                if ((cellPadY = (scaledHeight + 36) / 72) == 0) {
                    cellPadY++;
                }
                if ((gridLineX = (scaledWidth + 72) / 144) == 0) {
                    gridLineX++;
                }
                if ((gridLineY = (scaledHeight + 72) / 144) == 0) {
                    gridLineY++;
                }
            }
            // The frame lines around a printed range take the gridline widths just computed.
            borderWidth = gridLineX;
            borderHeight = gridLineY;
            // The default font must be applied before '0' is measured; that width is passed to
            // both size tables.
            applyFont(book.getDefaultFont());
            int defaultCharWidth = graphics.measureChar('0');
            boolean printing = isPrintLayout();
            SheetPrintInfo activeLayout = isPrintLayout() ? sheet.getPrintInfo() : layout;
            // Both size tables are rebuilt from the zoomed sizes; the view layout always goes as
            // the second argument, and in print layout the print info replaces it as the third.
            rowFlags.update(sheet, layout, activeLayout, scaledWidth, scaledHeight, defaultCharWidth, true, printing);
            colFlags.update(sheet, layout, activeLayout, scaledWidth, scaledHeight, defaultCharWidth, false, printing);
        }
    }

    /**
     * Applies fontFormat through the context's style cache, passing zoomPercent and scaledHeight
     * along with it.
     */
    private void applyFont(com.selnotia.style.FontFormat fontFormat) {
        graphics.applyStyleCached(fontFormat, zoomPercent, scaledHeight);
    }

    /**
     * Writes one snapshot into the chain, reusing the node at nextRun or appending a new one when
     * the chain has run out. A selected formula cell records only its formula id and any other
     * cell a copy of its data, which is how paintFills compares them later.
     */
    private void appendRun(int rowIndex, int colIndex, CellRecord cell) {
        if (nextRun == null) {
            nextRun = new ChainNode();
            if (currentRun != null) {
                currentRun.next = nextRun;
            } else {
                firstRun = nextRun;
            }
        }
        if (selectionState.isCellSelected(rowIndex, colIndex) && cell.hasFormula()) {
            nextRun.index = cell.getFormulaId();
        } else {
            nextRun.data.assignFrom(cell);
        }
        currentRun = nextRun;
        nextRun = nextRun.next;
    }

    /**
     * For a cell flagged as merged, returns the anchor (top-left) cell of its merged range, so the
     * spill and fill checks see the content that the range shows; other cells and null pass
     * through unchanged.
     */
    private CellRecord getMergeAwareCell(int row, int col) {
        CellRecord cell = sheet.getCell(row, col);
        if (cell != null && cell.format.merged) {
            CellRange2 mergedCell = sheet.getMergedCell(row, col);
            cell = sheet.getCell(mergedCell.getFirstRow(), mergedCell.getFirstCol());
        }
        return cell;
    }

    /**
     * Finds which row spans need repainting after values change. With compare false it records a
     * snapshot of each visible formula cell, including a spilling neighbour that has a formula,
     * into the run chain. With compare true it walks the chain in the same visiting order, pairing
     * the n-th formula cell with the n-th node, and invalidates on target each row's span from the
     * first changed column to the last, widened for spilling text. Nothing happens before
     * selectionState is initialised or while either axis has no extent.
     */
    void paintFills(WorkSheet target, boolean compare, boolean rowsScrolled, boolean colsScrolled) {
        if (!isChartSheet()) {
            if (selectionState.isInitialized() && rowAxis.start < rowAxis.end && columnAxis.start < columnAxis.end) {
                ChainNode previous = firstRun;
                nextRun = firstRun;
                currentRun = null;
                // Rows are read first and the same visibleRange is then reused for columns, so the
                // row bounds must be copied out before the second call.
                rowAxis.getVisibleRange(visibleRange, 0, 1048575, rowsScrolled);
                int firstRowIndex = visibleRange.firstSpan;
                int lastRowIndex = visibleRange.lastSpan;
                int lastRow = sheet.getLastRow();
                columnAxis.getVisibleRange(visibleRange, 0, 1048575, colsScrolled);
                int startX = visibleRange.startCoord;
                int endX = visibleRange.endCoord;
                int firstColIndex = visibleRange.firstSpan;
                int lastColIndex = visibleRange.lastSpan;
                for (int rowIndex = firstRowIndex; rowIndex <= lastRowIndex; rowIndex++) {
                    int row = rowAxis.entries[rowIndex].index;
                    // A visible row past the sheet's last row ends the whole pass, including any
                    // rows after it.
                    if (row > lastRow) {
                        return;
                    }
                    // Rows with no cells (a last column below 0) are skipped. changed means the
                    // row has a repaint span; extending means that span is still growing to the
                    // right with spilling text.
                    int lastColForRow = sheet.getLastColForRow(row);
                    if (lastColForRow >= 0) {
                        int changed = 0;
                        int extending = 0;
                        // left starts at the pane's first pixel, so a change that may spill in
                        // from the left repaints from the pane edge.
                        int left = startX;
                        int right = 0;
                        for (int colIndex = firstColIndex; colIndex <= lastColIndex; colIndex++) {
                            int col = columnAxis.entries[colIndex].index;
                            int sourceCol = col;
                            CellRecord cell = getMergeAwareCell(row, col);
                            // An empty first column may show text spilling in from the left.
                            leftSearch: {
                                if ((cell == null || cell.isEmpty() && !cell.hasFill() && !cell.format.merged) && colIndex == firstColIndex) {
                                    cell = null;
                                    // Clamping to lastColForRow+1 makes the first probe the row's
                                    // last used column; e.g. a first visible column 50 in a row
                                    // whose last cell is at 12 probes column 12 first, then goes
                                    // left over empty unfilled cells and zero-width columns.
                                    if (sourceCol > lastColForRow + 1) {
                                        sourceCol = lastColForRow + 1;
                                    }
                                    CellRecord neighbor;
                                    do {
                                        if (--sourceCol < 0) {
                                            break leftSearch;
                                        }
                                        neighbor = getMergeAwareCell(row, sourceCol);
                                    } while (neighbor == null || neighbor.isEmpty() && !neighbor.hasFill() || colFlags.getSize(sourceCol) == 0);
                                    // The neighbour is used only when its format lets text spill
                                    // right; otherwise this column has no cell to compare.
                                    if (neighbor.getFormat().canSpillRight()) {
                                        cell = neighbor;
                                    }
                                }
                            }
                            // An empty last column may show text spilling in from the right.
                            rightSearch: {
                                // The right-hand search stops past the row's last used column and
                                // accepts a neighbour only if its format lets text spill left.
                                if ((cell == null || cell.isEmpty() && !cell.hasFill() && !cell.format.merged) && colIndex == lastColIndex) {
                                    cell = null;
                                    sourceCol = col;
                                    CellRecord neighbor;
                                    do {
                                        if (++sourceCol > lastColForRow) {
                                            break rightSearch;
                                        }
                                        neighbor = getMergeAwareCell(row, sourceCol);
                                    } while (neighbor == null || neighbor.isEmpty() && !neighbor.hasFill() || colFlags.getSize(sourceCol) == 0);
                                    if (neighbor.getFormat().canSpillLeft()) {
                                        cell = neighbor;
                                    }
                                }
                            }
                            if (cell != null) {
                                // Only cells with a formula take part, because appendRun records
                                // nothing else.
                                CellRecord formulaCell = cell.hasFormula() ? cell : null;
                                if (!compare) {
                                    if (formulaCell != null) {
                                        appendRun(rowIndex, colIndex, formulaCell);
                                    }
                                } else {
                                    CellData format = cell.getFormat();
                                    int differs = 0;
                                    if (formulaCell != null) {
                                        // A selected cell compares formula ids, any other cell
                                        // compares its value with the recorded snapshot.
                                        if (selectionState.isCellSelected(rowIndex, colIndex) ? previous.index != cell.getFormulaId() : !previous.data.equalsValue(formulaCell)) {
                                            // A changed value that is neither text nor centred
                                            // across marks only its own cell, and only when the
                                            // cell sits at this column rather than spilling in; a
                                            // text or centre-across change sets extending so the
                                            // span may widen.
                                            if (!previous.data.isText() && !formulaCell.isText() && format.getHAlign() != 6) {
                                                if (sourceCol == col) {
                                                    differs = 1;
                                                    extending = 0;
                                                }
                                            } else {
                                                extending = 1;
                                                differs = 1;
                                            }
                                        }
                                        // The chain advances only on formula cells, in step with
                                        // the nodes appendRun created.
                                        previous = previous.next;
                                    }
                                    if (differs != 0) {
                                        // A spilling change keeps left where it is when the format
                                        // may spill left, else starts at this column; it ends at
                                        // this column unless the format may spill right, in which
                                        // case extending stays set and a later non-empty cell or
                                        // the pane end closes the span.
                                        if (extending != 0) {
                                            if (changed == 0 && !format.canSpillLeft()) {
                                                left = columnAxis.entries[colIndex].start;
                                            }
                                            if (!format.canSpillRight()) {
                                                right = columnAxis.entries[colIndex].end + 1;
                                                extending = 0;
                                            }
                                        } else {
                                            if (changed == 0) {
                                                left = columnAxis.entries[colIndex].start;
                                            }
                                            right = columnAxis.entries[colIndex].end + 1;
                                        }
                                        changed = 1;
                                    } else if (!cell.isEmpty()) {
                                        if (extending != 0) {
                                            right = columnAxis.entries[colIndex].start;
                                            extending = 0;
                                        } else if (changed == 0) {
                                            left = columnAxis.entries[colIndex].end + 1;
                                        }
                                    }
                                }
                            }
                            // Once the row's last used column has been visited the remaining
                            // columns of the row are not scanned.
                            if (col >= lastColForRow) {
                                break;
                            }
                        }
                        // A span still extending at the end runs to the pane's last pixel plus
                        // one.
                        if (extending != 0) {
                            right = endX + 1;
                        }
                        if (changed != 0) {
                            int top = rowAxis.entries[rowIndex].start;
                            // The height covers the row's extent plus one more pixel below its
                            // end, e.g. a row at 100..119 gives 119-100+2 = 21.
                            target.invalidate(left, top, right - left + 1, rowAxis.entries[rowIndex].end - top + 2);
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Lays out on demand and ORs flags into layoutFlags: bit 1 rebuilds a dirty row axis, bit 2 a
     * dirty column axis, and bit 4 refreshes a dirty scroll range; on a chart sheet any call only
     * renders a pending overlay. Returns whether an axis was rebuilt or the chart laid out; a
     * scroll-range refresh does not count.
     */
    boolean isOverlayActive(int flags) {
        boolean changed = false;
        layoutFlags |= flags;
        if (isChartSheet()) {
            changed = overlay.renderIfDirty();
        } else {
            if (rowAxis.isDirty() && (flags & 1) != 0) {
                rowAxis.rebuild();
                changed = true;
            }
            if (columnAxis.isDirty() && (flags & 2) != 0) {
                columnAxis.rebuild();
                changed = true;
            }
            if ((flags & 4) != 0) {
                refreshIfDirty();
            }
        }
        return changed;
    }

    /**
     * Moves a start edge into a cell by offset units of the cell's size, 1/256 when the axis uses
     * character units and 1/1024 otherwise, rounded half up; e.g. a 64-pixel column with offset
     * 512 on a 1024 axis adds 32 pixels.
     */
    private int scaleOffset(AxisState axis, int index, short offset, int position) {
        return position + (int) ((double) axis.getSizes().getSize(index) * offset / (axis.usesCharUnits ? 256.0 : 1024.0) + 0.5);
    }

    /**
     * Same as the int version for double positions; the pixel step is cut to a whole number
     * through long, so whole-pixel positions stay whole.
     */
    private double scaleOffset(AxisState axis, int index, short offset, double position) {
        return position + (long) ((double) axis.getSizes().getSize(index) * offset / (axis.usesCharUnits ? 256.0 : 1024.0) + 0.5);
    }

    /**
     * Moves an end edge: position is the end of the last cell, so the cell's size is taken off to
     * reach its start and the offset is added from there; e.g. end 200, size 64, offset 256 on a
     * 1024 axis gives 200-64+16 = 152.
     */
    private int unscaleOffset(AxisState axis, int index, short offset, int position) {
        int size = axis.getSizes().getSize(index);
        return position - size + (int) ((double) size * offset / (axis.usesCharUnits ? 256.0 : 1024.0) + 0.5);
    }

    private double unscaleOffset(AxisState axis, int index, short offset, double position) {
        int size = axis.getSizes().getSize(index);
        return position - size + (long) ((double) size * offset / (axis.usesCharUnits ? 256.0 : 1024.0) + 0.5);
    }

    /**
     * Pixel rectangle of an anchor given as cell indexes plus offsets: layoutRect places the whole
     * cells (with top and left one pixel out), then each edge is moved into its cell by its
     * offset. Returns layoutRect's visibility code.
     */
    public int mapRectToScreen(int row, short rowOffset, int col, short colOffset, int lastRow, short lastRowOffset, int lastCol, short lastColOffset, com.selnotia.style.IntRect rect) {
        int visibility = layoutRect(row, col, lastRow, lastCol, rect, true, true);
        rect.top = scaleOffset(rowAxis, row, rowOffset, rect.top);
        rect.bottom = unscaleOffset(rowAxis, lastRow, lastRowOffset, rect.bottom);
        rect.left = scaleOffset(columnAxis, col, colOffset, rect.left);
        rect.right = unscaleOffset(columnAxis, lastCol, lastColOffset, rect.right);
        return visibility;
    }

    /**
     * Same as the IntRect version, with double coordinates.
     */
    public int mapRectToScreen(int row, short rowOffset, int col, short colOffset, int lastRow, short lastRowOffset, int lastCol, short lastColOffset, com.selnotia.style.DoubleRect rect) {
        int visibility = layoutRect(row, col, lastRow, lastCol, rect, true, true);
        rect.top = scaleOffset(rowAxis, row, rowOffset, rect.top);
        rect.bottom = unscaleOffset(rowAxis, lastRow, lastRowOffset, rect.bottom);
        rect.left = scaleOffset(columnAxis, col, colOffset, rect.left);
        rect.right = unscaleOffset(columnAxis, lastCol, lastColOffset, rect.right);
        return visibility;
    }

    /**
     * Convenience form that takes the first and last cell and their offsets from an anchor.
     */
    public int mapCellToScreen(AnchorBase cellSpan, com.selnotia.style.IntRect bounds) {
        return mapRectToScreen(cellSpan.getFirstRow(), cellSpan.firstRowOffset, cellSpan.getFirstColumn(), cellSpan.firstColumnOffset,
                cellSpan.getLastRow(), cellSpan.lastRowOffset, cellSpan.getLastColumn(), cellSpan.lastColumnOffset, bounds);
    }

    int mapCellToScreen(AnchorBase cellSpan, com.selnotia.style.DoubleRect bounds) {
        return mapRectToScreen(cellSpan.getFirstRow(), cellSpan.firstRowOffset, cellSpan.getFirstColumn(), cellSpan.firstColumnOffset,
                cellSpan.getLastRow(), cellSpan.lastRowOffset, cellSpan.getLastColumn(), cellSpan.lastColumnOffset, bounds);
    }

    /**
     * Returns 0 when the range is outside the pane, 2 when it is partly clipped, 1 otherwise.
     */
    int layoutRect(int row, int col, int lastRow, int lastCol, com.selnotia.style.IntRect bounds, boolean rowsScrolled, boolean colsScrolled) {
        rowAxis.computeRange(row, lastRow, rowsScrolled);
        bounds.top = (int) rowAxis.getStartPos();
        bounds.bottom = (int) rowAxis.getEndPos();
        columnAxis.computeRange(col, lastCol, colsScrolled);
        bounds.left = (int) columnAxis.getStartPos();
        bounds.right = (int) columnAxis.getEndPos();
        // Partly clipped means some edge lies before the frozen boundary, past the content end, or
        // at or past the axis end; the hidden test comes second so it wins, e.g. a range whose
        // right edge is at or before the frozen boundary returns 0.
        int state = 1;
        if (bounds.left < columnAxis.frozenEnd || bounds.right > columnAxis.contentEnd || bounds.right >= columnAxis.end
                || bounds.top < rowAxis.frozenEnd || bounds.bottom > rowAxis.contentEnd || bounds.bottom >= rowAxis.end) {
            state = 2;
        }
        if (bounds.right <= columnAxis.frozenEnd || bounds.left > columnAxis.contentEnd || bounds.bottom <= rowAxis.frozenEnd || bounds.top > rowAxis.contentEnd) {
            state = 0;
        }
        // Top and left move one pixel up and left; drawRowRange adds gridLineX and gridLineY back
        // for merged ranges.
        bounds.top--;
        bounds.left--;
        return state;
    }

    /**
     * Places a range given in fractional cells: range.top and range.bottom are rows, range.left
     * and range.right columns, and the fraction of each is that part of the cell's size. rect
     * gets the pixels, as mapRectToScreen; returns the visibility from layoutRect.
     */
    int getRangeRect(com.selnotia.style.DoubleRect range, com.selnotia.style.IntRect rect) {
        // Integer parts pick the cells and fractional parts become offsets, e.g. range.top 3.5 on
        // a 1024 axis is row 3 with offset 512. The bottom and right fractions are measured from
        // the start of their cell, as unscaleOffset expects.
        int row = (int) Math.floor(range.top);
        int col = (int) Math.floor(range.left);
        int lastRow = (int) Math.floor(range.bottom);
        int lastCol = (int) Math.floor(range.right);
        return mapRectToScreen(row, toOffset(rowAxis, range.top - row), col, toOffset(columnAxis, range.left - col),
                lastRow, toOffset(rowAxis, range.bottom - lastRow), lastCol, toOffset(columnAxis, range.right - lastCol), rect);
    }

    /**
     * A fraction of a cell as an anchor offset of the axis (1/256 or 1/1024 of the size).
     */
    private static short toOffset(AxisState axis, double fraction) {
        // E.g. a fraction of 0.25 gives 64 on a character-unit axis and 256 otherwise, rounded to
        // nearest.
        return (short) Math.round(fraction * (axis.usesCharUnits ? 256.0 : 1024.0));
    }

    /**
     * Double-coordinate twin of layoutRect, with the same visibility codes and the same one-pixel
     * shift of top and left.
     */
    int layoutRect(int row, int col, int lastRow, int lastCol, com.selnotia.style.DoubleRect rect, boolean rowsScrolled, boolean colsScrolled) {
        rowAxis.computeRange(row, lastRow, rowsScrolled);
        rect.top = rowAxis.getStartPos();
        rect.bottom = rowAxis.getEndPos();
        columnAxis.computeRange(col, lastCol, colsScrolled);
        rect.left = columnAxis.getStartPos();
        rect.right = columnAxis.getEndPos();
        int state = 1;
        if (rect.left < columnAxis.frozenEnd || rect.right > columnAxis.contentEnd || rect.right >= columnAxis.end
                || rect.top < rowAxis.frozenEnd || rect.bottom > rowAxis.contentEnd || rect.bottom >= rowAxis.end) {
            state = 2;
        }
        if (rect.right <= columnAxis.frozenEnd || rect.left > columnAxis.contentEnd || rect.bottom <= rowAxis.frozenEnd || rect.top > rowAxis.contentEnd) {
            state = 0;
        }
        rect.top -= 1L;
        rect.left -= 1L;
        return state;
    }

    /**
     * rowCount starts at the larger of the sheet's row count and the view's maximum row for this
     * pane, plus 40, and is raised to the last row of any visible shape anchored with a
     * ControlAnchor. Then the view, if any, updates its scroll bars, and dirty is cleared either
     * way.
     */
    void refreshScrollRange() {
        int rowCount = sheet.getRowCount();
        if (view != null && rowCount < view.getMaxRow(paneFlags)) {
            rowCount = view.getMaxRow(paneFlags);
        }
        rowCount += 40;
        if (sheet.hasDrawing()) {
            com.selnotia.drawing.ShapeGroup drawingList = sheet.getDrawingContainer();
            int count = drawingList.size();
            for (int index = 0; index < count; index++) {
                com.selnotia.drawing.Shape drawing = drawingList.get(index);
                if (drawing.getAnchor() instanceof ControlAnchor && !drawing.isHidden()) {
                    ControlAnchor shapeObject = (ControlAnchor) drawing.getAnchor();
                    if (shapeObject.getLastRow() > rowCount) {
                        rowCount = shapeObject.getLastRow();
                    }
                }
            }
        }
        if (view != null) {
            if (rowCount > rowAxis.getMaxIndex()) {
                rowAxis.getMaxIndex();
            }
            view.updateScrollBars();
        }
        dirty = false;
    }

    /**
     * True for a non-null value that reports itself non-empty; used for raw cell records and for
     * cached formats alike.
     */
    final boolean isNonEmpty(com.selnotia.util.CellValue cellValue) {
        return cellValue != null && !cellValue.isEmpty();
    }

    /**
     * Fills a cached format from the record and stores its merged range, or null when it is not
     * merged; drawRowRange tests that field to take its merged path.
     */
    private static void fillCellRecord(CellRecord cellRecord, int row, int col, CellFormatCache cellFormatCache) {
        cellFormatCache.setFromCell(cellRecord);
        cellFormatCache.mergedRange = cellRecord.format.merged ? cellRecord.sheet.getMergedCell(row, col) : null;
    }

    /**
     * Paints one visible row over the visible columns firstColIndex..lastColIndex. For each column
     * it picks the cell whose text should appear there (the cell itself, a merged range's anchor,
     * or a neighbour whose text spills in), measures and places that text, paints backgrounds,
     * lets overflowing text run across following empty cells, and writes each cell's borders into
     * borderMap, which paintPane paints after all rows. The overflow loops can consume several
     * columns at once and leave colIndex on the last column they covered.
     */
    void drawRowRange(int rowIndex, int lastRowIndex, int firstColIndex, int lastColIndex, boolean rowsScrolled, boolean colsScrolled) {
        int padX = cellPadX;
        int lineX = gridLineX;
        int lineY = this.gridLineY;
        originRect.top = rowAxis.entries[rowIndex].start;
        originRect.bottom = rowAxis.entries[rowIndex].end;
        int row = rowAxis.entries[rowIndex].index;
        // rowCells holds this row's cached cell formats, indexed by visible column, as prepared by
        // the selection state.
        CellBorderInfo rowCells = selectionState.borderRows[rowIndex];
        // Overflow may run up to lastScrollCol: the axis's last index when columns scroll, else
        // scrollIndex + scrollCount - 1.
        int lastScrollCol = colsScrolled ? columnAxis.getMaxIndex() : columnAxis.scrollIndex + columnAxis.scrollCount - 1;
        // textColor starts at index 4; the placement step replaces it for every cell that is not
        // highlighted.
        com.selnotia.style.RgbColor textColor = new com.selnotia.style.RgbColor(4);
        // lastTextRight is the right edge of the last overflowing text drawn in this row.
        int lastTextRight = 0;
        // Once a left neighbour's text has been found, the left search is not run again in this
        // row; formulaView (show formulas) turns both spill searches off.
        int leftFound = 0;
        boolean formulaView = layout.isShowFormulas();
        boolean highlighted = false;
        CellFormatCache[] cells = rowCells.cells;
        columns: for (int colIndex = firstColIndex; colIndex <= lastColIndex; colIndex++) {
            int rowNumber = row;
            // Checked before each column, so a cancelled paint stops mid-row.
            if (cancelled) {
                return;
            }
            cellRect.setBounds(columnAxis.entries[colIndex].start, originRect.top, columnAxis.entries[colIndex].end, originRect.bottom);
            int col = columnAxis.entries[colIndex].index;
            int textCol = col;
            CellFormatCache entry;
            // entry stays the column's own cached cell, while textCell may be replaced by the cell
            // whose text is shown in this column.
            CellFormatCache textCell = entry = cells[colIndex];
            textBounds.assign(cellRect);
            CellData format = entry.format;
            int ownBorders = 1;
            // The left neighbour's right border is loaded before the first column, so borderMap
            // starts with it.
            if (colIndex == firstColIndex) {
                loadLeftBorder(rowIndex, row, colIndex, colsScrolled);
            }
            // For a merged range the first and last visible row and column are found by skipping
            // hidden indexes from each end, so a range whose outer rows or columns are hidden
            // still closes at its visible edge.
            if (textCell.mergedRange != null) {
                CellRange2 merged = textCell.mergedRange;
                int mergeRow = merged.getFirstRow();
                int mergeCol = merged.getFirstCol();
                CellRecord mergeCell = this.sheet.getCell(mergeRow, mergeCol);
                int firstVisibleRow;
                for (firstVisibleRow = merged.getFirstRow(); firstVisibleRow < merged.getLastRow() && !rowAxis.isVisible(firstVisibleRow); firstVisibleRow++) {}
                int lastVisibleRow;
                for (lastVisibleRow = merged.getLastRow(); lastVisibleRow > firstVisibleRow && !rowAxis.isVisible(lastVisibleRow); lastVisibleRow--) {}
                int firstVisibleCol;
                for (firstVisibleCol = merged.getFirstCol(); firstVisibleCol < merged.getLastCol() && !columnAxis.isVisible(firstVisibleCol); firstVisibleCol++) {}
                int lastVisibleCol;
                for (lastVisibleCol = merged.getLastCol(); lastVisibleCol > firstVisibleCol && !columnAxis.isVisible(lastVisibleCol); lastVisibleCol--) {}
                // Inner edges of the range are cleared; each outer edge takes the border from this
                // cell's format, is cleared when the anchor cell has a fill pattern and has no
                // border there, and is otherwise left alone.
                BorderSpec borders = format.data;
                int filled = mergeCell.format.pattern != 0 ? 1 : 0;
                if (col > firstVisibleCol) {
                    borderMap.clearVertical(colIndex, rowIndex);
                } else if (borders.leftStyle != 0) {
                    borderMap.setVertical(colIndex, rowIndex, borders.leftStyle, borders.leftColor);
                } else if (filled != 0) {
                    borderMap.clearVertical(colIndex, rowIndex);
                }
                if (row > firstVisibleRow) {
                    borderMap.clearHorizontal(colIndex, rowIndex);
                } else if (borders.topStyle != 0) {
                    borderMap.setHorizontal(colIndex, rowIndex, borders.topStyle, borders.topColor);
                } else if (filled != 0) {
                    borderMap.clearHorizontal(colIndex, rowIndex);
                }
                if (col < lastVisibleCol) {
                    borderMap.clearVertical(colIndex + 1, rowIndex);
                } else if (borders.rightStyle != 0) {
                    borderMap.setVertical(colIndex + 1, rowIndex, borders.rightStyle, borders.rightColor);
                } else if (filled != 0) {
                    borderMap.clearVertical(colIndex + 1, rowIndex);
                }
                if (row < lastVisibleRow) {
                    borderMap.clearHorizontal(colIndex, rowIndex + 1);
                } else if (borders.bottomStyle != 0) {
                    borderMap.setHorizontal(colIndex, rowIndex + 1, borders.bottomStyle, borders.bottomColor);
                } else if (filled != 0) {
                    borderMap.clearHorizontal(colIndex, rowIndex + 1);
                }
                // A merged range is drawn once, at its last visible cell.
                if (lastVisibleRow != row && rowIndex != lastRowIndex || lastVisibleCol != col && colIndex != lastColIndex) {
                    continue;
                }
                // The whole range is laid out with layoutRect and moved in by the gridline width;
                // the text comes from the anchor cell copied into scratchCell, a selected formula
                // cell shows the cell object from toCellObject, and the format is the sheet's
                // merged format for the range.
                col = textCol = merged.getFirstCol();
                int firstRow = merged.getFirstRow();
                layoutRect(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(), cellRect, rowsScrolled, colsScrolled);
                fillCellRecord(mergeCell, firstRow, col, textCell = scratchCell);
                if (mergeCell.hasFormula() && selectionState.isCellSelected(rowIndex, colIndex)) {
                    textCell.setText(this.sheet.toCellObject(mergeCell, mergeRow, mergeCol, this.sheet.workbook.getContext().getConfig()));
                }
                textCell.formulaShown = mergeCell.hasFormula();
                format = textCell.format = this.sheet.getMergedFormat(mergeCell, firstRow, col, textCell.format);
                textBounds.assign(cellRect);
                cellRect.left += lineX;
                cellRect.top += lineY;
                // This cell's borders were written above, so the shared applyBorders step after
                // drawing is skipped for it.
                ownBorders = 0;
            } else {
                // Look to the left for text spilling into the first column.
                if (colIndex == firstColIndex && !isNonEmpty(textCell)) {
                    textCell = null;
                    // A candidate counts if it has a value or is merged; a merged candidate, or
                    // one that cannot spill, ends the search with no text. Text must be allowed to
                    // spill right and other values must be centred across, and a column laid out
                    // before -30000 is rejected.
                    if (leftFound == 0 && !formulaView) {
                        int scan = colIndex;
                        while (true) {
                            CellFormatCache candidate;
                            int candidateCol;
                            // The scan walks left through the visible columns. At −1 it falls back
                            // to rowCells.headCell, the nearest cell left of the pane, and it stops
                            // below that.
                            if (scan-- > 0) {
                                candidate = cells[scan];
                                candidateCol = columnAxis.entries[scan].index;
                            } else {
                                if (scan != -1) {
                                    break;
                                }
                                candidate = rowCells.headCell;
                                candidateCol = rowCells.firstColumn;
                            }
                            CellData candidateFormat = candidate.format;
                            boolean candidateMerged = candidateFormat == null ? false : candidateFormat.merged;
                            if (!candidateMerged && !candidate.hasValue()) {
                                continue;
                            }
                            if (!candidateMerged && (candidate.isText() ? candidateFormat.canSpillRight() : candidateFormat.getHAlign() == 6)) {
                                columnAxis.computeRange(candidateCol, candidateCol, colsScrolled);
                                if (columnAxis.getStartPos() >= -30000L) {
                                    textBounds.left = (int) columnAxis.getStartPos();
                                    textBounds.right = (int) columnAxis.getEndPos();
                                    textCell = candidate;
                                    textCol = candidateCol;
                                    leftFound = 1;
                                }
                            }
                            break;
                        }
                    }
                }
                // Look to the right for text spilling back into this column.
                if (!isNonEmpty(textCell) && !formulaView) {
                    // Scanning starts one column to the right and passes over cells that have no
                    // value and are not merged.
                    textCell = null;
                    int scan = colIndex;
                    CellFormatCache candidate;
                    CellData candidateFormat;
                    int candidateMerged;
                    do {
                        scan++;
                        // Past the last visible column the search uses rowCells.tailCell, the
                        // nearest cell right of the pane.
                        if (scan < columnAxis.count) {
                            candidate = cells[scan];
                            textCol = columnAxis.entries[scan].index;
                        } else {
                            // scan runs past count only when tailCell had no value either; then
                            // every remaining column is painted as an empty cell and the row loop
                            // ends.
                            if (scan != columnAxis.count) {
                                while (true) {
                                    CellData plainFormat = cells[colIndex].format;
                                    paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, plainFormat);
                                    borderMap.applyBorders(colIndex, rowIndex, plainFormat.data);
                                    if (colIndex == lastColIndex) {
                                        break columns;
                                    }
                                    colIndex++;
                                    cellRect.left = columnAxis.entries[colIndex].start;
                                    cellRect.right = columnAxis.entries[colIndex].end;
                                }
                            }
                            candidate = rowCells.tailCell;
                            textCol = rowCells.lastColumn;
                        }
                        candidateFormat = candidate.format;
                        candidateMerged = candidateFormat != null && candidateFormat.merged ? 1 : 0;
                    } while (candidateMerged == 0 && !candidate.hasValue());
                    // The candidate's text is used here only if it may spill left (or, for a
                    // non-text value, is centred across) and its column ends within 30000 pixels.
                    if (candidateMerged == 0 && (candidate.isText() ? candidateFormat.canSpillLeft() : candidateFormat.getHAlign() == 6)) {
                        columnAxis.computeRange(textCol, textCol, colsScrolled);
                        if (columnAxis.getEndPos() <= 30000L) {
                            textBounds.left = (int) columnAxis.getStartPos();
                            textBounds.right = (int) columnAxis.getEndPos();
                            textCell = candidate;
                        }
                    }
                    // With no spilling text, empty columns are painted one by one up to the
                    // candidate's column, where the candidate becomes the text cell with its own
                    // bounds; a merged column makes the loop step back one, so the outer loop
                    // revisits that column on its merged path.
                    while (textCell == null) {
                        paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                        borderMap.applyBorders(colIndex, rowIndex, format.data);
                        if (colIndex == lastColIndex) {
                            break columns;
                        }
                        colIndex++;
                        cellRect.left = columnAxis.entries[colIndex].start;
                        cellRect.right = columnAxis.entries[colIndex].end;
                        col = columnAxis.entries[colIndex].index;
                        CellFormatCache next = cells[colIndex];
                        format = next.format;
                        if (format.merged) {
                            colIndex--;
                            continue columns;
                        }
                        if (col == textCol) {
                            textBounds.left = cellRect.left;
                            textBounds.right = cellRect.right;
                            textCell = next;
                        }
                    }
                }
            }
            // A selected cell shows its formula as '=' plus the formula text, or else the value as
            // rendered by its number format, and in formula view it cannot overflow.
            // textFormatType is 1 when the number format's type is 8, which keeps such values out
            // of the numeric default of alignment type 0 below.
            int textFormatType = 0;
            CellData textFormat;
            int canOverflow;
            boolean isText;
            int isNumber;
            if (textCell != null) {
                textFormat = textCell.format;
                if (selectionState.isCellSelected(rowIndex, colIndex)) {
                    canOverflow = !layout.isShowFormulas() ? 1 : 0;
                    isText = true;
                    isNumber = 0;
                    if (textCell.isFormula()) {
                        cellText.reset();
                        cellText.append('=');
                        cellText.appendText(textCell.formulaText);
                    } else {
                        com.selnotia.util.NumberFormatCode formatter = textFormat.styleRef;
                        textFormatType = formatter.getType() == 8 ? 1 : 0;
                        formatter.renderTo(this.book.getContext(), textCell, cellText);
                    }
                } else {
                    // Highlighted text whose font colour is the palette entry nearest colour 64
                    // gets a copy of its format using the entry nearest RGB(128,0,128), built
                    // once, interned and cached as highlightFormat; any other colour caches the
                    // format itself, and any exception falls back to it. The cached format's font
                    // colour becomes textColor.
                    if (highlighted = textCell.highlighted) {
                        try {
                            if (textCell.format.font.getColor().getIndex() == drawStyle.findNearestIndex(drawStyle.getColor(64), 8)) {
                                int highlightColor = drawStyle.findNearestIndex(com.selnotia.style.IndexedPalette.rgb(128, 0, 128), 8);
                                if (textCell.format.highlightFormat == null || textCell.format.highlightFormat.font.getColor().getIndex() != highlightColor) {
                                    com.selnotia.style.FontFormat highlightFont = (com.selnotia.style.FontFormat) textCell.format.font.clone(this.book.getCopyInfo());
                                    CellData highlightFormat = (CellData) textCell.format.clone(this.book.getCopyInfo());
                                    highlightFont.setColor(new com.selnotia.style.RgbColor(highlightColor));
                                    highlightFormat.font = this.sheet.workbook.getFont(highlightFont);
                                    textCell.format.highlightFormat = this.sheet.workbook.intern(highlightFormat);
                                }
                            } else {
                                textCell.format.highlightFormat = textCell.format;
                            }
                        } catch (Exception e) {
                            textCell.format.highlightFormat = textCell.format;
                        }
                        if (textCell.format.highlightFormat != null) {
                            textColor = textCell.format.highlightFormat.font.getColor();
                        }
                    }
                    canOverflow = 1;
                    isText = textCell.isText();
                    // A value counts as a number when it is numeric, or Lotus-numeric while the
                    // sheet uses Lotus evaluation; a numeric zero is blanked when the layout hides
                    // zeros.
                    isNumber = !textCell.isNumeric() && (!textCell.isLotusNumeric() || !this.sheet.isLotusEvaluation()) ? 0 : 1;
                    if (isNumber != 0 && !layout.isShowZeros() && textCell.isZero()) {
                        isText = true;
                        isNumber = 0;
                        cellText.reset();
                    } else {
                        com.selnotia.util.NumberFormatCode formatter = textFormat.styleRef;
                        textFormatType = formatter.getType() == 8 ? 1 : 0;
                        formatter.renderTo(this.book.getContext(), textCell, cellText);
                    }
                }
            } else {
                // Without a text cell the column's own format is used and the text is empty, so
                // only the background is drawn.
                textFormat = format;
                canOverflow = 0;
                isText = true;
                isNumber = 0;
                cellText.reset();
            }
            // Text is handled when there are characters or a pending fill character in lastChar;
            // an empty buffer with lastChar 0 goes straight to the background.
            if (cellText.length() != 0 || cellText.lastChar != '\0') {
                com.selnotia.style.FontFormat font = textFormat.font;
                applyFont(font);
                long flags = 0L;
                int textLeft = textBounds.left;
                int textRight = textBounds.right;
                short rotation = textFormat.rotation;
                com.selnotia.style.FormatRuns formatRuns = textCell == null ? null : textCell.hyperlink;
                // Alignment bits as the placement switch below reads them: 2 centres, 4 places at
                // the right and anything else at the left; type 5 sets bit 8, and types 1 and 3
                // also pack the indent with packBits40.
                switch (textFormat.getAlignType()) {
                    // Type 0: a non-text value without a type-8 format goes right when numeric and
                    // is centred otherwise. Text follows the reading order; for order 0 the first
                    // character decides: an ASCII digit or letter, or a character in
                    // U+00C0..U+00FF other than U+00F7, gives left, and otherwise only a bidi base
                    // direction of 2 gives right.
                    case 0:
                        if (!isText && textFormatType == 0) {
                            if (isNumber != 0) {
                                flags |= 4L;
                                break;
                            }
                            flags |= 2L;
                            break;
                        }
                        switch (textFormat.readingOrder) {
                            case 0:
                                {
                                    char first = cellText.chars[0];
                                    flags |= first <= '9' && first >= '0' || first <= 'Z' && first >= 'A' || first <= 'z' && first >= 'a'
                                            || first <= '\u00ff' && first >= '\u00c0' && first != '\u00f7'
                                            || com.selnotia.style.BidiLineLayout.obtain(this.book.getContext()).getBaseDirection(cellText) != 2 ? 1L : 4L;
                                    break;
                                }
                            case 1:
                                flags |= 1L;
                                break;
                            case 2:
                                flags |= 4L;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        flags |= 1L | com.selnotia.style.RenderContext.packBits40(textFormat.getIndent());
                        break;
                    case 2:
                        flags |= 2L;
                        break;
                    case 3:
                        flags |= 4L | com.selnotia.style.RenderContext.packBits40(textFormat.getIndent());
                        break;
                    case 4:
                        flags |= 2L;
                        break;
                    case 5:
                        flags |= 8L;
                        break;
                    case 6:
                        {
                            // Centre across the following empty cells that use the same alignment.
                            int spanEnd;
                            // The span grows while the next cell is empty and its format (a
                            // temporary one for an absent cell) is also centred across, up to
                            // column 16383; e.g. text at column 2 with columns 3 and 4 empty and
                            // centred across spans columns 2 to 4.
                            for (spanEnd = textCol; spanEnd < 16383; spanEnd++) {
                                CellRecord next = this.sheet.getCell(row, spanEnd + 1);
                                if (isNonEmpty(next) || (next == null ? this.sheet.getTmpFormat(row, spanEnd + 1, 1) : next.format).getHAlign() != 6) {
                                    break;
                                }
                            }
                            if (spanEnd > textCol) {
                                columnAxis.computeRange(textCol, spanEnd, colsScrolled);
                                textLeft = (int) columnAxis.getStartPos();
                                textRight = (int) columnAxis.getEndPos();
                            }
                            flags |= 2L;
                            break;
                        }
                    default:
                        break;
                }
                // Reading orders 1 and 2 add the two direction bits that the draw calls receive.
                switch (textFormat.readingOrder) {
                    case 1:
                        flags |= 0x10000000L;
                        break;
                    case 2:
                        flags |= 0x20000000L;
                        break;
                    default:
                        break;
                }
                // A non-zero rotation is packed into the flags with packBits32.
                if (rotation != 0) {
                    flags |= com.selnotia.style.RenderContext.packBits32(rotation);
                }
                // Width available to the text: the span, capped at 30000, plus one, less four pads
                // and one space; e.g. span 63 with padX 1 and a 4-pixel space gives 64 - 4 - 4 =
                // 56.
                int available = (textRight - textLeft <= 30000 ? textRight - textLeft : 30000) + 1 - padX * 4 - graphics.measureChar(' ');
                int originalLength = cellText.length();
                int originalRuns = cellText.runCount;
                int fillWidth = -1;
                // shrink starts as cellText.pending; while it holds, text that is too wide is cut
                // with trimTrailing and measured again.
                boolean shrink = cellText.pending;
                while (true) {
                    int pos = 0;
                    com.selnotia.style.IntPoint size = textSize;
                    textSize.y = 0;
                    size.x = 0;
                    // Unrotated text without format runs is measured piece by piece: each run
                    // character is measured on its own, and the text between runs is measured with
                    // fillMeasure, whose width is stored as that run's spacing.
                    if (rotation == 0 && formatRuns == null) {
                        for (int run = 0; run < cellText.runCount; run++) {
                            int runPos = cellText.runs[run].position;
                            if (runPos > pos) {
                                graphics.fillMeasure(cellText, pos, runPos - pos, segmentSize);
                                cellText.runs[run].spacing = segmentSize.x;
                                textSize.x += segmentSize.x;
                                textSize.y = segmentSize.y;
                            } else {
                                cellText.runs[run].spacing = 0;
                            }
                            textSize.x += cellText.runs[run].width = graphics.measureChar(cellText.runs[run].ch);
                            pos = cellText.runs[run].position;
                        }
                        if (cellText.length() > pos) {
                            graphics.fillMeasure(cellText, pos, cellText.length() - pos, segmentSize);
                            textSize.y = segmentSize.y;
                            textSize.x += segmentSize.x;
                        }
                        if (textSize.x > available) {
                            if (shrink && cellText.trimTrailing()) {
                                continue;
                            }
                        } else {
                            shrink = false;
                            // When the text fits and the reading order is 0, a pending fill
                            // character (lastChar) is repeated into the spare width while the text
                            // is under 255 characters; e.g. 56 available, 30 used and a 5-pixel
                            // fill character call insertSpace with (56-30)/5 = 5.
                            if (formatRuns == null && textFormat.readingOrder == 0) {
                                int fillCharWidth = graphics.measureChar(cellText.lastChar);
                                // A zero-width fill character counts as 1 pixel, so the division
                                // cannot fail.
                                if (fillCharWidth < 1) {
                                    fillCharWidth = 1;
                                }
                                int fillCount;
                                if (cellText.lastChar != '\0' && cellText.length() < 255 && (fillCount = (available - textSize.x) / fillCharWidth) > 0) {
                                    cellText.insertSpace(fillCount);
                                    continue;
                                }
                                // Fill alignment repeats the text while it still fits.
                                if (textFormat.getHAlign() == 4 && cellText.length() != 0 && cellText.length() + originalLength <= 255) {
                                    // fillWidth is the width of one copy, taken from the first
                                    // measurement; a copy is appended, with its runs shifted by
                                    // the text length before the append, while one more fits and
                                    // the total stays within 255 characters.
                                    if (fillWidth == -1) {
                                        fillWidth = textSize.x;
                                    }
                                    if (textSize.x + fillWidth <= available) {
                                        cellText.appendRange(cellText.chars, 0, originalLength);
                                        for (int run = 0; run < originalRuns; run++) {
                                            cellText.appendRun(cellText.runs[run].ch, cellText.runs[run].position + (cellText.length() - originalLength));
                                        }
                                        continue;
                                    }
                                }
                            }
                        }
                    } else {
                        // Rotated text, or text with format runs, is measured by drawTextFlagsEx
                        // with the extra bits 0x200 and 0x800 and its size read from alignRect; it
                        // is trimmed while it is at least as tall as the cell or wider than the
                        // available width and shrink holds.
                        graphics.drawTextFlagsEx(cellText, alignRect, flags | 0x200L | 0x800L, formatRuns);
                        textSize.x = alignRect.getWidth();
                        textSize.y = alignRect.getHeight();
                        if ((textSize.y >= cellRect.getHeight() || textSize.x > available) && shrink && cellText.trimTrailing()) {
                            continue;
                        }
                    }
                    // Leaving the loop ends measuring; every continue above re-measures the
                    // changed text.
                    break;
                }
                // Vertical placement by textFormat.rowIndex: 1 centres and then falls through to
                // set the bottom, 2 aligns to the bottom, and any other value keeps the top.
                switch (textFormat.rowIndex) {
                    case 1:
                        textBounds.top = (cellRect.top + cellRect.bottom) / 2 - textSize.y / 2;
                    default:
                        textBounds.bottom = textBounds.top + textSize.y;
                        break;
                    case 2:
                        textBounds.top = textBounds.bottom - textSize.y;
                        break;
                }
                int drawLeft;
                int drawRight;
                // Centred-across text (alignment 6) is centred over textLeft..textRight, and
                // drawLeft and drawRight widen if the text is wider, e.g. textLeft 100, textRight
                // 299 and width 50 give a start of 100 + (100-25) = 175 and text at 175..225.
                // Other centred text is centred in textBounds, and fill alignment draws across the
                // whole cell.
                switch ((int) (flags & 7L)) {
                    case 2:
                        if (textFormat.getHAlign() == 6) {
                            drawLeft = textLeft;
                            drawRight = textRight;
                            int start = textLeft + ((textRight - textLeft + 1) / 2 - textSize.x / 2);
                            textBounds.left = start;
                            textBounds.right = start + textSize.x;
                            if (textBounds.left < drawLeft) {
                                drawLeft = textBounds.left;
                            }
                            if (textBounds.right - 1 > drawRight) {
                                drawRight = textBounds.right - 1;
                            }
                            break;
                        }
                        drawLeft = textBounds.left = textBounds.left + (textBounds.right - textBounds.left + 1) / 2 - textSize.x / 2;
                        drawRight = textBounds.right = textBounds.left + textSize.x;
                        if (textFormat.getHAlign() == 4) {
                            drawLeft = cellRect.left;
                            drawRight = cellRect.right - 1;
                        }
                        break;
                    // Right placement: the right edge moves in by indent widths for alignment 3,
                    // and the text ends 2*padX before that edge.
                    case 4:
                        if (textFormat.getHAlign() == 3 && textFormat.getIndent() != 0) {
                            textBounds.right -= graphics.getIndentWidth() * textFormat.getIndent();
                        }
                        drawLeft = textBounds.left = textBounds.right - textSize.x - padX * 2;
                        drawRight = (textBounds.right = textBounds.left + textSize.x) - 1;
                        break;
                    // Left placement: the left edge moves in by indent widths for alignment 1 and
                    // then by 2*padX; drawRight is the last pixel of the text.
                    default:
                        if (textFormat.getHAlign() == 1 && textFormat.getIndent() != 0) {
                            textBounds.left += graphics.getIndentWidth() * textFormat.getIndent();
                        }
                        drawLeft = textBounds.left += padX * 2;
                        drawRight = (textBounds.right = textBounds.left + textSize.x) - 1;
                        break;
                }
                // Highlighted text keeps the colour chosen above; otherwise it is index 4 in black
                // and white, the colour carried in cellText when it has one, or the font colour.
                if (!highlighted) {
                    textColor = blackAndWhite ? new com.selnotia.style.RgbColor(4)
                            : cellText.hasColor ? new com.selnotia.style.RgbColor(cellText.color) : font.getColor();
                }
                // When the text starts wholly right of this column, such columns get only
                // background and borders until the text's column is reached or the range ends.
                while (drawLeft > cellRect.right) {
                    paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                    borderMap.applyBorders(colIndex, rowIndex, format.data);
                    if (colIndex == lastColIndex) {
                        break columns;
                    }
                    colIndex++;
                    cellRect.left = columnAxis.entries[colIndex].start;
                    cellRect.right = columnAxis.entries[colIndex].end;
                    col = columnAxis.entries[colIndex].index;
                    format = cells[colIndex].format;
                }
                // Text with a line end is drawn only from its own column (textCol == col), never
                // as spill-in.
                int hasLineBreak = isText && cellText.indexOfLineEnd(0) >= 0 ? 1 : 0;
                if (drawRight >= cellRect.left && (hasLineBreak == 0 || textCol == col)) {
                    // Simple case: the text fits in the cell or may not overflow, with no line
                    // break, rotation, right-to-left order or format runs; drawRuledLines draws it
                    // clipped to the cell less the gridline on its right and bottom.
                    if ((drawLeft >= cellRect.left && drawRight <= cellRect.right || canOverflow == 0) && hasLineBreak == 0 && rotation == 0
                            && textFormat.readingOrder == 0 && formatRuns == null) {
                        paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                        graphics.setColor(textColor);
                        alignRect.setBounds(cellRect.left, cellRect.top, cellRect.right - lineX + 1, cellRect.bottom - lineY + 1);
                        graphics.drawRuledLines(cellText, textBounds, alignRect);
                    } else if (!isText && (drawLeft < textLeft || drawRight > textRight) && rotation == 0 && textFormat.readingOrder == 0 && formatRuns == null) {
                        // Numbers that do not fit are shown as a row of '#'.
                        cellText.reset();
                        // Hashes are added while the run is more than 4 pixels narrower than the
                        // cell, and one is dropped if the run is then 4 or more pixels too wide;
                        // e.g. a 40-pixel cell and 7-pixel hashes: 5 give 39 < 40 so a sixth is
                        // added, and 42-4 = 38 is not 40 or more, so six stay. The buffer stops at
                        // 255.
                        while (true) {
                            cellText.append('#');
                            if (cellText.length() == 255) {
                                break;
                            }
                            int hashWidth = graphics.measureText(cellText);
                            if (hashWidth + 4 < cellRect.right - cellRect.left) {
                                continue;
                            }
                            if (hashWidth - 4 >= cellRect.right - cellRect.left) {
                                cellText.deleteLast();
                            }
                            break;
                        }
                        paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                        graphics.setColor(textColor);
                        graphics.drawTextSimple((cellRect.left + cellRect.right) / 2 - graphics.measureText(cellText) / 2, textBounds.top, true, cellRect, cellText);
                    } else {
                        // wrapped covers wrap text, a line end, or alignment 5; wrapped text that
                        // is centred across takes the spanning branch below.
                        int wrapped = !textFormat.wrapText && hasLineBreak == 0 && textFormat.getHAlign() != 5 ? 0 : 1;
                        int centerAcross = textFormat.getHAlign() == 6 ? 1 : 0;
                        if (wrapped != 0 && centerAcross != 0) {
                            // The span walk paints each covered column's background and borders,
                            // clears the vertical edges the text crosses, and stops at the next
                            // occupied or merged cell, at the text's right end, or at
                            // lastScrollCol; overflowRect grows by the gridline width for each
                            // edge crossed.
                            overflowRect.setBounds(cellRect.left, cellRect.top, cellRect.right - lineX + 1, cellRect.bottom - lineY + 1);
                            int spanCol = textCol;
                            AxisEntry nextEntry = null;
                            int nextIndex = colIndex + 1;
                            while (true) {
                                paintCellBackground(rowIndex, nextIndex - 1, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                                CellFormatCache nextCell = null;
                                int stop = textRight > cellRect.right && spanCol != lastScrollCol ? 0 : 1;
                                if (stop == 0) {
                                    if (nextIndex < columnAxis.count) {
                                        nextEntry = columnAxis.entries[nextIndex];
                                        nextCell = cells[nextIndex];
                                    } else {
                                        nextCell = rowCells.tailCell;
                                    }
                                    if (nextCell != null && nextCell != textCell && (nextCell.mergedRange != null || !nextCell.isEmpty())) {
                                        stop = 1;
                                    }
                                }
                                if (ownBorders != 0) {
                                    borderMap.applyBorders(nextIndex - 1, rowIndex, format.data);
                                }
                                if (textLeft < cellRect.left) {
                                    borderMap.clearVertical(nextIndex - 1, rowIndex);
                                }
                                if (stop == 0) {
                                    overflowRect.right += lineX;
                                    borderMap.clearVertical(nextIndex, rowIndex);
                                }
                                if (stop != 0 || nextIndex > lastColIndex) {
                                    break;
                                }
                                cellRect.left = nextEntry.start;
                                overflowRect.right = (cellRect.right = nextEntry.end) - lineX + 1;
                                format = nextCell == null ? this.sheet.getTmpFormat(row, nextEntry.index, 0) : nextCell.format;
                                spanCol = nextEntry.index;
                                nextIndex++;
                            }
                            graphics.setColor(textColor);
                            if (wrapped != 0) {
                                long spanFlags = flags | 0x100L;
                                textBounds.left = textLeft;
                                textBounds.right = textRight;
                                textBounds.top = cellRect.top;
                                textBounds.bottom = cellRect.bottom;
                                // The wrapped text is drawn once over the whole centred span and
                                // the full cell height.
                                graphics.drawTextFlagsEx(cellText, textBounds, spanFlags, formatRuns);
                            }
                            // The column loop resumes after the last covered column; if the
                            // covered columns reach the end of the painted range while the text
                            // still reaches further right, the method returns at once.
                            colIndex = nextIndex - 1;
                            if (nextIndex <= lastColIndex) {
                                continue;
                            }
                            if (drawRight > cellRect.right) {
                                return;
                            }
                            break;
                        }
                        if (wrapped == 0 && rotation == 0) {
                            // Let the text overflow into the following empty cells.
                            overflowRect.setBounds(cellRect.left, cellRect.top, cellRect.right - lineX + 1, cellRect.bottom - lineY + 1);
                            // Same walk as the centred span, but it stops at drawRight and never
                            // crosses columns when the text's format is merged.
                            int spanCol = col;
                            AxisEntry nextEntry = null;
                            int nextIndex = colIndex + 1;
                            while (true) {
                                paintCellBackground(rowIndex, nextIndex - 1, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                                CellFormatCache nextCell = null;
                                int stop = drawRight > cellRect.right && spanCol != lastScrollCol && !textFormat.merged ? 0 : 1;
                                if (stop == 0) {
                                    if (nextIndex < columnAxis.count) {
                                        nextEntry = columnAxis.entries[nextIndex];
                                        nextCell = cells[nextIndex];
                                    } else {
                                        nextCell = rowCells.tailCell;
                                    }
                                    if (nextCell != null && nextCell != textCell && (nextCell.mergedRange != null || !nextCell.isEmpty())) {
                                        stop = 1;
                                    }
                                }
                                if (ownBorders != 0) {
                                    borderMap.applyBorders(nextIndex - 1, rowIndex, format.data);
                                }
                                if (drawLeft < cellRect.left) {
                                    borderMap.clearVertical(nextIndex - 1, rowIndex);
                                }
                                if (stop == 0) {
                                    overflowRect.right += lineX;
                                    borderMap.clearVertical(nextIndex, rowIndex);
                                }
                                if (stop != 0 || nextIndex > lastColIndex) {
                                    break;
                                }
                                cellRect.left = nextEntry.start;
                                overflowRect.right = (cellRect.right = nextEntry.end) - lineX + 1;
                                format = nextCell == null ? this.sheet.getTmpFormat(row, nextEntry.index, 0) : nextCell.format;
                                spanCol = nextEntry.index;
                                nextIndex++;
                            }
                            graphics.setColor(textColor);
                            // Right-aligned overflow (alignment 3) is clipped on the left at the
                            // end of the previous overflowing text in this row.
                            if (textFormat.getHAlign() == 3) {
                                overflowRect.left = lastTextRight;
                            }
                            lastTextRight = textBounds.right;
                            // Reading order 0 uses drawTextInRect; other orders pass the direction
                            // bits to drawText.
                            if (textFormat.readingOrder == 0) {
                                graphics.drawTextInRect(cellText, textBounds, overflowRect, formatRuns);
                            } else {
                                graphics.drawText(textBounds.left, textBounds.top, true, overflowRect, cellText, 0, cellText.length, formatRuns, flags & 0x30000000L);
                            }
                            colIndex = nextIndex - 1;
                            if (nextIndex <= lastColIndex) {
                                continue;
                            }
                            if (drawRight > cellRect.right) {
                                return;
                            }
                            break;
                        }
                        // Remaining cases, wrapped text that is not centred across or rotated
                        // text: drawn in the cell inset by 2*padX on the left and padX on the
                        // right, with vertical bit 0x20, 0x40 or 0x10 for rowIndex 1, 2 or
                        // anything else, plus 0x100 to wrap.
                        paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                        long drawFlags;
                        switch (textFormat.rowIndex) {
                            case 1:
                                drawFlags = flags | 0x20L;
                                break;
                            case 2:
                                drawFlags = flags | 0x40L;
                                break;
                            default:
                                drawFlags = flags | 0x10L;
                                break;
                        }
                        graphics.setColor(textColor);
                        textBounds.assign(cellRect);
                        textBounds.left += padX * 2;
                        textBounds.right -= padX;
                        if (wrapped != 0) {
                            drawFlags |= 0x100L;
                        }
                        graphics.drawTextFlagsEx(cellText, textBounds, drawFlags, formatRuns);
                    }
                } else {
                    // The text does not reach this column. Text from a left neighbour (textCol <
                    // col) makes the loop visit the column again; leftFound is set by then, so the
                    // retry treats it as an empty cell and searches right instead.
                    if (textCol < col) {
                        colIndex--;
                        continue;
                    }
                    paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
                }
            } else {
                // No text: only the background is painted.
                paintCellBackground(rowIndex, colIndex, cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, format);
            }
            // Borders are written after the background because a fill clears the cell's edges
            // first.
            if (ownBorders != 0) {
                borderMap.applyBorders(colIndex, rowIndex, format.data);
            }
        }
        // The right neighbour's left border is loaded for the last painted column.
        loadRightBorder(rowIndex, row, lastColIndex, colsScrolled);
        // Cell outline mode draws a 1-pixel rectangle just inside each cell, once per merged range
        // at its last cell, with pen index 6 for formulas, 7 for other values and 64 for empty
        // cells; entries with hasMerge are skipped.
        if (context.isShowCellOutlines()) {
            originRect.top++;
            originRect.bottom--;
            for (int colIndex = firstColIndex; colIndex <= lastColIndex; colIndex++) {
                cellRect.setBounds(columnAxis.entries[colIndex].start + 1, originRect.top, columnAxis.entries[colIndex].end - 1, originRect.bottom);
                int col = columnAxis.entries[colIndex].index;
                CellFormatCache entry = cells[colIndex];
                if (!entry.hasMerge) {
                    if (entry.mergedRange != null) {
                        CellRange2 merged = entry.mergedRange;
                        if (merged.getLastRow() != row && rowIndex != lastRowIndex || merged.getLastCol() != col && colIndex != lastColIndex) {
                            continue;
                        }
                        layoutRect(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(), cellRect, rowsScrolled, colsScrolled);
                        cellRect.left += lineX;
                        cellRect.top += lineY;
                    }
                    int outlineColor = 64;
                    if (entry.isFormula()) {
                        outlineColor = 6;
                    } else if (!entry.isEmpty()) {
                        outlineColor = 7;
                    }
                    graphics.setPen(1, outlineColor);
                    graphics.setAnchor(cellRect.left, cellRect.top);
                    graphics.lineToAnchor(cellRect.right, cellRect.top);
                    graphics.lineToAnchor(cellRect.right, cellRect.bottom);
                    graphics.lineToAnchor(cellRect.left, cellRect.bottom);
                    graphics.lineToAnchor(cellRect.left, cellRect.top);
                }
            }
        }
    }

    /**
     * A cell's format, or the sheet's temporary format for an absent cell, so border lookups also
     * work on empty cells.
     */
    CellData getCellFormat(int row, int col) {
        CellRecord cell;
        return (cell = sheet.getCell(row, col)) == null ? sheet.getTmpFormat(row, col, 0) : cell.getFormat();
    }

    /**
     * Copies the right border of the cell left of the first painted column onto that column's left
     * edge. Inside the pane the neighbour is the previous visible column; at the pane's first
     * column it is the nearest sheet column to the left with nonzero width, and column 0 has none.
     */
    void loadLeftBorder(int rowIndex, int row, int colIndex, boolean colsScrolled) {
        int col;
        if (colIndex > (colsScrolled ? columnAxis.frozenCount : 0)) {
            col = columnAxis.entries[colIndex - 1].index;
        } else {
            col = columnAxis.entries[colIndex].index;
            do {
                if (col == 0) {
                    return;
                }
            } while (colFlags.getSize(--col) == 0);
        }
        BorderSpec borders = getCellFormat(row, col).data;
        if (borders.rightStyle != 0) {
            borderMap.verticalStyles[rowIndex][colIndex] = borders.rightStyle;
            borderMap.verticalColors[rowIndex][colIndex] = borders.rightColor.getIndex();
        }
    }

    /**
     * Mirror of loadLeftBorder: the next column's left border goes on the right edge of the last
     * painted column, and the sheet search stops at column 16383.
     */
    void loadRightBorder(int rowIndex, int row, int colIndex, boolean colsScrolled) {
        int col;
        if (colIndex + 1 < (colsScrolled ? columnAxis.count : columnAxis.frozenCount)) {
            col = columnAxis.entries[colIndex + 1].index;
        } else {
            col = columnAxis.entries[colIndex].index;
            do {
                if (col == 16383) {
                    return;
                }
            } while (colFlags.getSize(++col) == 0);
        }
        BorderSpec borders = getCellFormat(row, col).data;
        if (borders.leftStyle != 0) {
            borderMap.verticalStyles[rowIndex][colIndex + 1] = borders.leftStyle;
            borderMap.verticalColors[rowIndex][colIndex + 1] = borders.leftColor.getIndex();
        }
    }

    /**
     * Copies the bottom borders of the row above the first painted row onto that row's top edges
     * for each painted column, finding that row as loadLeftBorder finds its column.
     */
    void loadTopBorders(int rowIndex, int colIndex, int lastColIndex, boolean rowsScrolled) {
        int row;
        if (rowIndex > (rowsScrolled ? rowAxis.frozenCount : 0)) {
            row = rowAxis.entries[rowIndex - 1].index;
        } else {
            row = rowAxis.entries[rowIndex].index;
            do {
                if (row == 0) {
                    return;
                }
            } while (rowFlags.getSize(--row) == 0);
        }
        for (; colIndex <= lastColIndex; colIndex++) {
            BorderSpec borders = getCellFormat(row, columnAxis.entries[colIndex].index).data;
            if (borders.bottomStyle != 0) {
                borderMap.horizontalStyles[rowIndex][colIndex] = borders.bottomStyle;
                borderMap.horizontalColors[rowIndex][colIndex] = borders.bottomColor.getIndex();
            }
        }
    }

    /**
     * Copies the top borders of the row below the last painted row onto its bottom edges. Past the
     * pane, the next sheet row is found with getSpan, which skips a whole run of zero-height rows
     * in one step; row 1048575 has none below it.
     */
    void loadBottomBorders(int rowIndex, int colIndex, int lastColIndex, boolean rowsScrolled) {
        int row;
        if (rowIndex + 1 >= (rowsScrolled ? rowAxis.count : rowAxis.frozenCount)) {
            row = rowAxis.entries[rowIndex].index;
            while (true) {
                if (row == 1048575) {
                    return;
                }
                SpanEntry span = rowFlags.getSpan(++row);
                if (span.getSize() != 0) {
                    break;
                }
                row = span.getEnd();
            }
        } else {
            row = rowAxis.entries[rowIndex + 1].index;
        }
        for (; colIndex <= lastColIndex; colIndex++) {
            BorderSpec borders = getCellFormat(row, columnAxis.entries[colIndex].index).data;
            if (borders.topStyle != 0) {
                borderMap.horizontalStyles[rowIndex + 1][colIndex] = borders.topStyle;
                borderMap.horizontalColors[rowIndex + 1][colIndex] = borders.topColor.getIndex();
            }
        }
    }

    /**
     * Paints one quadrant: rowsScrolled and colsScrolled choose the scrolling or frozen part, and
     * the index ranges are clamped to it, e.g. with 2 frozen rows, rows 0..20 become 2..20 when
     * scrolled and 0..1 when not. An empty quadrant paints nothing.
     */
    void paintPane(int left, int top, int right, int bottom, int firstRowIndex, int lastRowIndex, int firstColIndex, int lastColIndex, boolean rowsScrolled, boolean colsScrolled, boolean overlayEdges) {
        if (rowsScrolled) {
            if (firstRowIndex < rowAxis.frozenCount) {
                firstRowIndex = rowAxis.frozenCount;
            }
        } else if (lastRowIndex > rowAxis.frozenCount - 1) {
            lastRowIndex = rowAxis.frozenCount - 1;
        }
        if (colsScrolled) {
            if (firstColIndex < columnAxis.frozenCount) {
                firstColIndex = columnAxis.frozenCount;
            }
        } else if (lastColIndex > columnAxis.frozenCount - 1) {
            lastColIndex = columnAxis.frozenCount - 1;
        }
        if (firstRowIndex <= lastRowIndex && firstColIndex <= lastColIndex) {
            dirtyArea.setBounds(left, top, right + 1, bottom + 1);
            // In print layout the area grows by the pads on the right and bottom, and on the left
            // and top when the first column or row has no header beside it.
            if (isPrintLayout()) {
                int padX = cellPadX;
                int padY = cellPadY;
                if (firstColIndex == 0 && !isRowHeaderVisible()) {
                    dirtyArea.left = dirtyArea.left - padX + (padX - gridLineX) / 2 - padX;
                }
                if (firstRowIndex == 0 && !isColumnHeaderVisible()) {
                    dirtyArea.top = dirtyArea.top - padY + (padY - gridLineY) / 2 - padY;
                }
                dirtyArea.right = dirtyArea.right - padX + (padX - gridLineX) / 2 + padX * 2;
                dirtyArea.bottom = dirtyArea.bottom - padY + (padY - gridLineY) / 2 + padY * 2;
            }
            graphics.beginGroup();
            // Rows are painted only when frameRectType of the area is not 2; the group is ended
            // either way.
            if (graphics.frameRectType(dirtyArea) != 2) {
                // Top neighbour borders come first, then every row, then bottom neighbour borders,
                // so borderMap is complete before it is painted once for the quadrant, including
                // its closing line and column.
                loadTopBorders(firstRowIndex, firstColIndex, lastColIndex, rowsScrolled);
                int rowIndex = firstRowIndex;
                do {
                    drawRowRange(rowIndex, lastRowIndex, firstColIndex, lastColIndex, rowsScrolled, colsScrolled);
                } while (!cancelled && ++rowIndex <= lastRowIndex);
                loadBottomBorders(lastRowIndex, firstColIndex, lastColIndex, rowsScrolled);
                // The non-short-circuit | always runs hasPivotBorders, which writes pivot edges
                // into secondaryBorderMap before the maps are painted.
                boolean withOverlay = overlayEdges | hasPivotBorders();
                borderMap.paint(graphics, drawStyle, firstColIndex, firstRowIndex, lastColIndex + 1, lastRowIndex + 1);
                if (withOverlay) {
                    secondaryBorderMap.paint(graphics, drawStyle, firstColIndex, firstRowIndex, lastColIndex + 1, lastRowIndex + 1);
                }
            }
            graphics.endGroup();
        }
    }

    /**
     * Marks the selected pivot table's outline into secondaryBorderMap when not printing, both
     * axes have entries, the resolver is enabled and the view's protection allows 8192; returns
     * whether anything was marked.
     */
    boolean hasPivotBorders() {
        if (!isPrintLayout() && rowAxis.count != 0 && columnAxis.count != 0) {
            boolean marked = false;
            if (formatResolver.isEnabled() && view.getProtection().isAllowed(8192)) {
                com.selnotia.ss.pivot.PivotTable2 pivot = view.isPivotSelected() ? view.getPivotContext().getActivePivot() : null;
                if (pivot != null) {
                    int areaCount = pivot.getAreaCount();
                    while (areaCount-- > 0) {
                        marked |= markPivotCells(pivot.getRange());
                    }
                }
            }
            return marked;
        }
        return false;
    }

    /**
     * For each styled pivot table, clips the painted sheet range to it and clears inner edges
     * there through clearPivotEdges.
     */
    private void applyPivotRanges(int row, int col, int lastRow, int lastCol) {
        int pivotRangeCount = sheet.getPivotRangeCount();
        for (int index = 0; index < pivotRangeCount; index++) {
            com.selnotia.ss.pivot.PivotTable2 pivot = sheet.getPivotRange(index);
            if (pivot.isStyled()) {
                CellRange2 range = pivot.getRange();
                if (pivotRange == null) {
                    pivotRange = new CellRange2();
                }
                pivotRange.set(row, col, lastRow, lastCol);
                if (pivotRange.intersects(range)) {
                    pivotRange.intersect(range);
                    clearPivotEdges(pivotRange);
                }
            }
        }
    }

    /**
     * Finds the visible indexes covering range and sets negative edge styles inside it to 0,
     * keeping the range's own left and top edges. The last index is found by counting matching
     * entries: e.g. visible columns 4, 5, 6, 9 and a range of columns 5..6 give firstCol 1 and
     * lastCol 2.
     */
    void clearPivotEdges(CellRange2 range) {
        int[] rowNumbers = rowAxis.indices;
        int[] colNumbers = columnAxis.indices;
        int rowCount = rowAxis.count;
        int colCount = columnAxis.count;
        int firstCol;
        for (firstCol = 0; firstCol < colCount && colNumbers[firstCol] < range.getFirstCol(); firstCol++) {}
        if (firstCol >= colCount) {
            return;
        }
        int lastCol = firstCol;
        for (int scan = lastCol--; scan < colCount && colNumbers[scan] <= range.getLastCol(); scan++) {
            lastCol++;
        }
        int firstRow;
        for (firstRow = 0; firstRow < rowCount && rowNumbers[firstRow] < range.getFirstRow(); firstRow++) {}
        if (firstRow >= rowCount) {
            return;
        }
        int lastRow = firstRow;
        for (int scan = lastRow--; scan < rowCount && rowNumbers[scan] <= range.getLastRow(); scan++) {
            lastRow++;
        }
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            byte[] verticalStyles = borderMap.verticalStyles[rowIndex];
            byte[] horizontalStyles = borderMap.horizontalStyles[rowIndex];
            for (int colIndex = firstCol; colIndex <= lastCol; colIndex++) {
                if (colIndex > firstCol && verticalStyles[colIndex] < 0) {
                    verticalStyles[colIndex] = 0;
                }
                if (rowIndex > firstRow && horizontalStyles[colIndex] < 0) {
                    horizontalStyles[colIndex] = 0;
                }
            }
        }
    }

    /**
     * Marks pivot edges in style 2 and colour 75 into secondaryBorderMap. firstCol and lastCol are
     * the visible indexes of the range's first and last column, or -1 when that edge is not on
     * screen, and likewise for rows; e.g. visible columns 5, 6, 7 and a range of columns 6..7 give
     * firstCol 1 and lastCol -1, since no visible column lies past 7, so only the left edge is
     * marked.
     */
    boolean markPivotCells(CellRange2 range) {
        boolean marked = false;
        int[] rowNumbers = rowAxis.indices;
        int[] colNumbers = columnAxis.indices;
        int rowCount = rowAxis.count;
        int colCount = columnAxis.count;
        int firstCol = -1;
        int lastCol = -1;
        int colIndex = 0;
        if (colNumbers[0] <= range.getFirstCol()) {
            for (; colIndex < colCount; colIndex++) {
                if (colNumbers[colIndex] >= range.getFirstCol()) {
                    firstCol = colIndex;
                    break;
                }
            }
        }
        if (colNumbers[0] <= range.getLastCol()) {
            for (; colIndex < colCount; colIndex++) {
                if (colNumbers[colIndex] > range.getLastCol() && colIndex > 0) {
                    lastCol = colIndex - 1;
                    break;
                }
            }
        }
        int firstRow = -1;
        int lastRow = -1;
        int rowIndex = 0;
        if (rowNumbers[0] <= range.getFirstRow()) {
            for (; rowIndex < rowCount; rowIndex++) {
                if (rowNumbers[rowIndex] >= range.getFirstRow()) {
                    firstRow = rowIndex;
                    break;
                }
            }
        }
        if (rowNumbers[0] <= range.getLastRow()) {
            for (; rowIndex < rowCount; rowIndex++) {
                if (rowNumbers[rowIndex] > range.getLastRow() && rowIndex > 0) {
                    lastRow = rowIndex - 1;
                    break;
                }
            }
        }
        // Vertical edges need the range to overlap the visible rows and span its visible rows or
        // all of them; horizontal edges need it to overlap the visible columns.
        if ((firstCol >= 0 || lastCol >= 0) && rowNumbers[0] <= range.getLastRow() && rowNumbers[rowCount - 1] >= range.getFirstRow()) {
            marked = true;
            setVerticalEdge(secondaryBorderMap, firstCol, lastCol, firstRow >= 0 ? firstRow : 0, lastRow >= 0 ? lastRow : rowCount - 1, (byte) 2, (byte) 75);
        }
        if ((firstRow >= 0 || lastRow >= 0) && colNumbers[0] <= range.getLastCol() && colNumbers[colCount - 1] >= range.getFirstCol()) {
            marked = true;
            setHorizontalEdge(secondaryBorderMap, firstRow, lastRow, firstCol >= 0 ? firstCol : 0, lastCol >= 0 ? lastCol : colCount - 1, (byte) 2, (byte) 75);
        }
        return marked;
    }

    /**
     * The left edge of visible column c is vertical index c and its right edge c+1, so rightColumn
     * writes at rightColumn+1; a negative column skips that side.
     */
    void setVerticalEdge(com.selnotia.style.EdgeGrid edgeGrid, int leftColumn, int rightColumn, int firstRow, int lastRow, byte style, byte color) {
        for (int row = firstRow; row <= lastRow; row++) {
            byte[] styles = edgeGrid.verticalStyles[row];
            byte[] colors = edgeGrid.verticalColors[row];
            if (leftColumn >= 0) {
                styles[leftColumn] = style;
                colors[leftColumn] = color;
            }
            if (rightColumn >= 0) {
                styles[rightColumn + 1] = style;
                colors[rightColumn + 1] = color;
            }
        }
    }

    /**
     * The top edge of row r is horizontal index r and its bottom edge r+1; a negative row skips
     * that side.
     */
    void setHorizontalEdge(com.selnotia.style.EdgeGrid edgeGrid, int topRow, int bottomRow, int firstCol, int lastCol, byte style, byte color) {
        if (topRow >= 0) {
            byte[] styles = edgeGrid.horizontalStyles[topRow];
            byte[] colors = edgeGrid.horizontalColors[topRow];
            for (int col = firstCol; col <= lastCol; col++) {
                styles[col] = style;
                colors[col] = color;
            }
        }
        if (bottomRow >= 0) {
            byte[] styles = edgeGrid.horizontalStyles[bottomRow + 1];
            byte[] colors = edgeGrid.horizontalColors[bottomRow + 1];
            for (int col = firstCol; col <= lastCol; col++) {
                styles[col] = style;
                colors[col] = color;
            }
        }
    }

    /**
     * Refreshes selectionState from the view for the current visible rows and columns; the object
     * the view returns replaces the field.
     */
    void refreshSelectionState() {
        if (!isChartSheet()) {
            selectionState = view.updateSelection(selectionState, rowAxis.indices, columnAxis.indices, layout.isShowFormulas());
        }
    }

    /**
     * Draws an outline bracket with two-pixel lines (colour 67, then 71 beside it). With
     * summaryAfter a wide bracket gets a top line and a tick at its right end, and a tall one a
     * bottom tick and a left line; without it, a top tick and a left line. A horizontal line needs
     * a width above 2 and a vertical one some height left.
     */
    void drawFrame(int x, int y, int width, int height, boolean summaryAfter) {
        if (summaryAfter) {
            if (width > height) {
                if (width > 2) {
                    graphics.drawWithStroke(x, y, width, 1, 67);
                    graphics.drawWithStroke(x, y + 1, width, 1, 71);
                    y++;
                    height--;
                }
                if (height > 0) {
                    graphics.drawWithStroke(x + width - 1, y, 1, height, 67);
                    graphics.drawWithStroke(x + width - 2, y, 1, height, 71);
                }
            } else {
                if (width > 2) {
                    graphics.drawWithStroke(x, y + height - 1, width, 1, 67);
                    graphics.drawWithStroke(x, y + height - 2, width, 1, 71);
                    height--;
                }
                if (height > 0) {
                    graphics.drawWithStroke(x, y, 1, height, 67);
                    graphics.drawWithStroke(x + 1, y, 1, height, 71);
                }
            }
        } else {
            if (width > 2) {
                graphics.drawWithStroke(x, y, width, 1, 67);
                graphics.drawWithStroke(x, y + 1, width, 1, 71);
                y++;
                height--;
            }
            if (height > 0) {
                graphics.drawWithStroke(x, y, 1, height, 67);
                graphics.drawWithStroke(x + 1, y, 1, height, 71);
            }
        }
    }

    /**
     * Outline glyph in a 13-pixel box at x, y with its centre at x+5, y+5. Collapse state 0 draws
     * a small dot for entries above level 0; otherwise the box is drawn as a header cell with a
     * horizontal bar, state 2 adds a crossing vertical bar, and other states draw the box alone.
     */
    void drawGlyph(int x, int y, AxisEntry axisEntry, CellData cellData) {
        int centerX = x + 6 - 1;
        int centerY = y + 6 - 1;
        if (axisEntry.collapseState == 0) {
            if (axisEntry.level > 0) {
                graphics.drawWithStroke(centerX - 1, centerY - 1, 3, 3, 67);
                graphics.drawWithStroke(centerX, centerY, 2, 2, 71);
            }
        } else {
            cellText.clear();
            drawHeaderCell(cellData, cellText, x, y, x + 13 - 1, y + 13 - 1, false, false, 0);
            switch (axisEntry.collapseState) {
                case 1:
                    break;
                case 2:
                    graphics.drawWithStroke(centerX, centerY - 2, 2, 6, 3);
                    break;
                default:
                    return;
            }
            graphics.drawWithStroke(centerX - 2, centerY, 6, 2, 3);
        }
    }

    /**
     * Draws outline brackets, and level buttons when showLevels is set, for rows (rows true) or
     * columns over the visible indexes first..last. The row outline's level count is read from
     * columnAxis.outlineLevels and the column outline's from rowAxis, as in paintViewport. Each
     * level has a 13-pixel lane from the outline start, e.g. level 2 at outlineStart + 2 + 26.
     */
    void drawHeadersIndexed(boolean rows, boolean showLevels, int first, int last) {
        CellData headerFormat = sheet.workbook.getDefaultStyle();
        AxisState axis = rows ? rowAxis : columnAxis;
        Outline outline = rows ? sheet.rowOutline : sheet.columnOutline;
        com.selnotia.style.FontFormat fontFormat = defaultFont;
        // The button font height is divided by the zoom with rounding, e.g. 140 at 200 gives
        // (14000+100)/200 = 70.
        if (zoomPercent != 100) {
            fontFormat = new com.selnotia.style.FontFormat(this.book.getContext(), fontFormat.fontName, (fontFormat.height * 100 + zoomPercent / 2) / zoomPercent, fontFormat.bold, fontFormat.italic);
        }
        applyFont(fontFormat);
        graphics.setTextColorIndex(3);
        int levelY = (rowAxis.headerStart + rowAxis.headerEnd) / 2 - 6;
        int levelX = (columnAxis.headerStart + columnAxis.headerEnd) / 2 - 6;
        int level = rows ? columnAxis.outlineLevels : rowAxis.outlineLevels;
        while (--level >= 0) {
            if (rows) {
                levelX = columnAxis.outlineStart + 2 + level * 13;
            } else {
                levelY = rowAxis.outlineStart + 2 + level * 13;
            }
            if (first <= last) {
                AxisEntry firstEntry = axis.entries[first];
                // Summary-after outlines: a bracket opens at the centre of an entry at this level
                // whose outer group is deeper, or at the top when the first visible entry already
                // lies in a group at exactly this level, found by walking out through enclosing
                // groups. It closes at the first entry whose outer level is at or below this
                // level, or at the last entry; a closing entry at or below the level adds an
                // 8-pixel tick and ends 2 pixels short.
                if (outline.summaryAfter) {
                    int open = 0;
                    int bracketStart = firstEntry.start;
                    if (firstEntry.level > level) {
                        int groupIndex;
                        SpanEntry group;
                        for (int index = firstEntry.index; (groupIndex = outline.findGroup(index)) >= 0; index = group.endIndex) {
                            group = outline.getGroup(groupIndex);
                            if (group.level <= level) {
                                if (group.level == level) {
                                    open = 1;
                                }
                                break;
                            }
                        }
                    }
                    for (int entryIndex = first; entryIndex <= last; entryIndex++) {
                        AxisEntry entry = axis.entries[entryIndex];
                        int entryLevel = entry.level;
                        int outer = outline.findOuterGroup(entry.index);
                        if (outer <= outline.lastGroup) {
                            entryLevel = outline.getLevel(outer);
                        }
                        if (open == 0 && entry.level == level && entryLevel > level) {
                            open = 1;
                            bracketStart = (entry.start + entry.end) / 2;
                        }
                        if ((entryLevel <= level || entryIndex == last) && open != 0) {
                            int width = 0;
                            int height = 0;
                            int x = levelX + 2;
                            int y = levelY + 2;
                            if (rows) {
                                y = bracketStart;
                                int end = entry.end;
                                if (entryLevel <= level) {
                                    width = 8;
                                    end = entry.end - 2;
                                }
                                height = end - y + 1;
                            } else {
                                x = bracketStart;
                                int end = entry.end;
                                if (entryLevel <= level) {
                                    height = 8;
                                    end = entry.end - 2;
                                }
                                width = end - x + 1;
                            }
                            drawFrame(x, y, width, height, true);
                            open = 0;
                        }
                    }
                } else {
                    // Summary-before outlines: a bracket opens at the first entry deeper than this
                    // level and closes at an entry at this level or at the last entry. It is drawn
                    // only when walking out from the closing entry reaches a group at exactly this
                    // level, gets an 8-pixel tick when it started inside such a group, and ends at
                    // the centre of a closing entry at this level.
                    int open = firstEntry.level > level ? 1 : 0;
                    int groupIndex = outline.findGroup(firstEntry.index);
                    int startsInside = groupIndex >= 0 && outline.getLevel(groupIndex) <= level ? 1 : 0;
                    int bracketStart = firstEntry.start;
                    for (int entryIndex = first; entryIndex <= last; entryIndex++) {
                        AxisEntry entry = axis.entries[entryIndex];
                        if (open == 0 && entry.level > level) {
                            open = 1;
                            startsInside = 1;
                            bracketStart = entry.start;
                        }
                        if ((entry.level == level || entryIndex == last) && open != 0) {
                            int width = 0;
                            int height = 0;
                            int x = levelX + 2;
                            int y = levelY + 2;
                            int entryLevel = entry.level;
                            int index = entry.index;
                            int outer;
                            SpanEntry group;
                            for (; entryLevel > level && (outer = outline.findOuterGroup(index)) <= outline.lastGroup; entryLevel = group.level, index = group.startIndex) {
                                group = outline.getGroup(outer);
                            }
                            if (entryLevel == level) {
                                if (rows) {
                                    y = bracketStart;
                                    if (startsInside != 0) {
                                        width = 8;
                                    }
                                    height = (entry.level != level ? entry.end : (entry.start + entry.end) / 2) - y + 1;
                                } else {
                                    x = bracketStart;
                                    if (startsInside != 0) {
                                        height = 8;
                                    }
                                    width = (entry.level != level ? entry.end : (entry.start + entry.end) / 2) - x + 1;
                                }
                                drawFrame(x, y, width, height, false);
                            }
                            open = 0;
                        }
                    }
                }
            }
            // The level button shows the text CellRef.appendRowNumber gives for this level, drawn
            // as a header cell.
            if (showLevels) {
                cellText.clear();
                CellRef.appendRowNumber(level, cellText);
                drawHeaderCell(headerFormat, cellText, levelX, levelY, levelX + 13 - 2, levelY + 13 - 2, false, true, 0);
            }
        }
    }

    /**
     * Chart sheets hand painting to the overlay. Cell sheets first lay out rows, columns and
     * scroll range (71 sets bits 1, 2 and 4), refresh the selection state and note whether this is
     * the active pane, then paint in order: space outside the content, outline lanes and brackets,
     * column and row headers, the grid fill, gridline and special edges, pivot edge clearing, the
     * four quadrants through paintPane, and finally the selection frame.
     */
    void paintViewport(int x, int y, int width, int height) {
        if (isChartSheet()) {
            overlay.paintRegion(x, y, width, height);
        } else {
            isOverlayActive(71);
            refreshSelectionState();
            activePane = view.getActivePane() == paneFlags;
            int right = x + width;
            int bottom = y + height;
            if (!isPrintLayout()) {
                // Outside print layout, space right of and below the content is filled with the
                // layout's outside colour.
                if (columnAxis.contentEnd + 1 < visibleRect.right) {
                    graphics.drawWithStroke(columnAxis.contentEnd + 1, visibleRect.top, visibleRect.right - columnAxis.contentEnd, visibleRect.bottom - visibleRect.top + 1, layout.getOutsideColor());
                }
                if (rowAxis.contentEnd + 1 < visibleRect.bottom) {
                    graphics.drawWithStroke(visibleRect.left, rowAxis.contentEnd + 1, columnAxis.contentEnd - visibleRect.left + 3, visibleRect.bottom - rowAxis.contentEnd, layout.getOutsideColor());
                }
            }
            // Row outline needs row levels (kept on columnAxis), an area starting left of the
            // outline lane's end, and pane bit 2; column outline the reverse.
            boolean rowOutline = columnAxis.outlineLevels > 0 && x < columnAxis.outlineEnd && (paneFlags & 2) != 0;
            boolean colOutline = rowAxis.outlineLevels > 0 && y < rowAxis.outlineEnd && (paneFlags & 1) != 0;
            boolean rowHeaders = isRowHeaderVisible() && x <= columnAxis.headerEnd;
            boolean colHeaders = isColumnHeaderVisible() && y <= rowAxis.headerEnd;
            int firstRowIndex = 0;
            int firstColIndex = 0;
            int lastRowIndex = rowAxis.count - 1;
            int lastColIndex = columnAxis.count - 1;
            // The edge maps are sized to the whole axis plus one closing line and one spare, and
            // the index range is trimmed to the first entry whose end is at or past y and the last
            // whose start is before bottom.
            borderMap.resize(lastColIndex + 2, lastRowIndex + 2);
            secondaryBorderMap.resize(lastColIndex + 2, lastRowIndex + 2);
            for (; firstRowIndex <= lastRowIndex && y > rowAxis.entries[firstRowIndex].end; firstRowIndex++) {}
            for (; lastRowIndex >= firstRowIndex && bottom <= rowAxis.entries[lastRowIndex].start; lastRowIndex--) {}
            for (; firstColIndex <= lastColIndex && x > columnAxis.entries[firstColIndex].end; firstColIndex++) {}
            for (; lastColIndex >= firstColIndex && right <= columnAxis.entries[lastColIndex].start; lastColIndex--) {}
            int padX = cellPadX;
            int padY = cellPadY;
            int headerBottom = rowAxis.headerEnd;
            int headerRight = columnAxis.headerEnd;
            if (rowOutline) {
                // Row outline lane: background in colour 2, with colour 72 lines on its right and
                // under the header.
                graphics.drawWithStroke(columnAxis.outlineStart, rowAxis.outlineStart, columnAxis.outlineEnd - columnAxis.outlineStart - 1, rowAxis.end - rowAxis.outlineStart + 1, 2);
                graphics.drawWithStroke(columnAxis.outlineEnd - 1, rowAxis.outlineStart, 1, rowAxis.end - rowAxis.outlineStart + 1, 72);
                graphics.drawWithStroke(columnAxis.outlineStart, rowAxis.headerEnd, columnAxis.outlineEnd - columnAxis.outlineStart, 1, 72);
            }
            if (colOutline) {
                graphics.drawWithStroke(columnAxis.outlineEnd, rowAxis.outlineStart, columnAxis.end - columnAxis.outlineEnd + 1, rowAxis.outlineEnd - rowAxis.outlineStart - 1, 2);
                graphics.drawWithStroke(columnAxis.outlineStart, rowAxis.outlineEnd - 1, columnAxis.end - columnAxis.outlineStart + 1, 1, 72);
                graphics.drawWithStroke(columnAxis.headerEnd, rowAxis.outlineStart, 1, rowAxis.outlineEnd - rowAxis.outlineStart, 72);
            }
            // offsetX and offsetY are half the pad beyond the gridline: 0 on screen, where both
            // are 1, and e.g. (8-4)/2 = 2 in a print layout with padX 8 and gridLineX 4.
            int offsetX = (padX - gridLineX) / 2;
            int offsetY = (padY - gridLineY) / 2;
            if (colOutline) {
                drawHeadersIndexed(false, rowHeaders, firstColIndex, lastColIndex);
            }
            if (rowOutline) {
                drawHeadersIndexed(true, colHeaders, firstRowIndex, lastRowIndex);
            }
            if (colHeaders | colOutline) {
                CellData headerFormat = sheet.workbook.getDefaultStyle();
                // Only header text needs the default style's font and colour; outline glyphs are
                // drawn without them.
                if (colHeaders) {
                    com.selnotia.style.FontFormat font = headerFormat.font;
                    applyFont(font);
                    graphics.setTextColorIndex(blackAndWhite ? 4 : (int) font.getColor().getIndex());
                }
                for (int colIndex = firstColIndex; colIndex <= lastColIndex; colIndex++) {
                    AxisEntry entry = columnAxis.entries[colIndex];
                    headerRect.setBounds(entry.start, rowAxis.headerStart, entry.end, rowAxis.headerEnd);
                    int cellRight = entry.end + offsetX;
                    // Every column header except index 0 starts offsetX further right, and its
                    // right edge is always the column end plus offsetX.
                    if (colIndex != 0) {
                        headerRect.left += offsetX;
                    }
                    if (colHeaders) {
                        cellText.clear();
                        CellRef.appendColumnLetters(entry.index, cellText);
                        // getRowFlags(colIndex) is the header's selection state, which
                        // drawHeaderCell turns into highlight colours and, for bit 2, a frame.
                        drawHeaderCell(headerFormat, cellText, headerRect.left, headerRect.top, cellRight, headerBottom, true, true, selectionState.getRowFlags(colIndex));
                    }
                    if (colOutline) {
                        drawGlyph((headerRect.left + headerRect.right) / 2 - 6, rowAxis.outlineStart + 2 + entry.level * 13, entry, headerFormat);
                    }
                }
            }
            if (rowHeaders | rowOutline) {
                CellData headerFormat = sheet.workbook.getDefaultStyle();
                byte textColorIndex = 4;
                if (rowHeaders) {
                    com.selnotia.style.FontFormat font = headerFormat.font;
                    applyFont(font);
                    textColorIndex = blackAndWhite ? (byte) 4 : font.getColor().getIndex();
                    graphics.setTextColorIndex(textColorIndex);
                }
                for (int rowIndex = firstRowIndex; rowIndex <= lastRowIndex; rowIndex++) {
                    if (this.cancelled) {
                        return;
                    }
                    AxisEntry entry = rowAxis.entries[rowIndex];
                    headerRect.setBounds(columnAxis.headerStart, entry.start, columnAxis.headerEnd, entry.end);
                    int cellBottom = entry.end + offsetY;
                    if (rowIndex != 0) {
                        headerRect.top += offsetY;
                    }
                    if (rowHeaders) {
                        cellText.clear();
                        CellRef.appendRowNumber(entry.index, cellText);
                        // Rows that the autofilter reports filtered get header text in colour
                        // index 64, restored afterwards; this is skipped in black and white.
                        int filtered = !blackAndWhite && sheet.hasAutoFilter() && sheet.getAutoFilter().isFiltered(entry.index) ? 1 : 0;
                        if (filtered != 0) {
                            graphics.setTextColorIndex(64);
                        }
                        drawHeaderCell(headerFormat, cellText, headerRect.left, headerRect.top, headerRight, cellBottom, true, true, selectionState.getColumnFlags(rowIndex));
                        if (filtered != 0) {
                            graphics.setTextColorIndex(textColorIndex);
                        }
                    }
                    if (rowOutline) {
                        drawGlyph(columnAxis.outlineStart + 2 + entry.level * 13, (headerRect.top + headerRect.bottom) / 2 - 6, entry, headerFormat);
                    }
                }
            }
            if (firstColIndex <= lastColIndex && firstRowIndex <= lastRowIndex) {
                int gridLeft = columnAxis.entries[firstColIndex].start;
                int gridRight = columnAxis.entries[lastColIndex].end;
                int gridTop = rowAxis.entries[firstRowIndex].start;
                int gridBottom = rowAxis.entries[lastRowIndex].end;
                // The grid area is filled with the layout fill colour, except in print layout when
                // in black and white or when the fill colour is 1.
                if (!isPrintLayout() || !blackAndWhite && layout.getFillColor() != 1) {
                    graphics.drawWithStroke(gridLeft, gridTop, gridRight - gridLeft + 1, gridBottom - gridTop + 1, layout.getFillColor());
                }
                boolean gridlinesHidden = hidesGridlines();
                int frozenRowLine = -1;
                int frozenColLine = -1;
                // With frozen panes the frozen line sits on the edge after this pane's last index
                // when the pane's bit is set, else on edge 0 before its first index.
                if (layout.isPaneFrozen()) {
                    if (layout.hasColumnSplit()) {
                        frozenColLine = (paneFlags & 2) != 0 ? columnAxis.count : 0;
                    }
                    if (layout.hasRowSplit()) {
                        frozenRowLine = (paneFlags & 1) != 0 ? rowAxis.count : 0;
                    }
                }
                // Gridlines use colour 65 in print layout and 66 on screen, with style -1 when
                // hidden and 0 otherwise.
                byte gridColor = (byte) (isPrintLayout() ? 65 : 66);
                int gridStyle = gridlinesHidden ? -1 : 0;
                int frozenStyle = -1;
                int rowLimit = layout.getPrintRowLimit();
                int colLimit = layout.getPrintColumnLimit();
                boolean overlayEdges = false;
                // Vertical edge lines go on every column edge from the first to one past the last
                // visible column: edge c sits at the end pixel of column c-1, and edge 0 one pixel
                // before the first column. Page breaks (style 3) appear only on screen below the
                // print column limit; overlayEdges records whether any page-break or frozen edge
                // exists.
                for (int colIndex = firstColIndex; colIndex <= lastColIndex + 1; colIndex++) {
                    AxisEntry entry = colIndex <= 0 ? null : columnAxis.entries[colIndex - 1];
                    borderMap.setVerticalLine(colIndex, firstRowIndex, lastRowIndex, colIndex != 0 ? entry.end : columnAxis.entries[0].start - 1, (short) gridStyle, gridColor);
                    boolean pageBreak = colIndex > 0 && entry.index < colLimit && entry.pageBreak && !isPrintLayout();
                    boolean frozenLine = colIndex == frozenColLine;
                    overlayEdges |= pageBreak | frozenLine;
                    secondaryBorderMap.setVerticalLine(colIndex, firstRowIndex, lastRowIndex, colIndex != 0 ? entry.end : columnAxis.entries[0].start - 1,
                            pageBreak ? (short) 3 : frozenLine ? (short) frozenStyle : (short) 0, !pageBreak && !frozenLine ? 0 : 0);
                }
                // Horizontal edges along the rows follow the same rules.
                for (int rowIndex = firstRowIndex; rowIndex <= lastRowIndex + 1; rowIndex++) {
                    AxisEntry entry = rowIndex <= 0 ? null : rowAxis.entries[rowIndex - 1];
                    borderMap.setHorizontalLine(rowIndex, firstColIndex, lastColIndex, rowIndex != 0 ? entry.end : rowAxis.entries[0].start - 1, (short) gridStyle, gridColor);
                    boolean pageBreak = rowIndex > 0 && entry.index < rowLimit && entry.pageBreak && !isPrintLayout();
                    boolean frozenLine = rowIndex == frozenRowLine;
                    overlayEdges |= pageBreak | frozenLine;
                    secondaryBorderMap.setHorizontalLine(rowIndex, firstColIndex, lastColIndex, rowIndex != 0 ? entry.end : rowAxis.entries[0].start - 1,
                            pageBreak ? (short) 3 : frozenLine ? (short) frozenStyle : (short) 0, !pageBreak && !frozenLine ? 0 : 0);
                }
                // Pivot edge clearing uses the sheet indexes of the painted corners.
                applyPivotRanges(rowAxis.entries[firstRowIndex].index, columnAxis.entries[firstColIndex].index, rowAxis.entries[lastRowIndex].index, columnAxis.entries[lastColIndex].index);
                // Quadrants in order: frozen rows and columns, frozen rows with scrolling columns,
                // scrolling rows with frozen columns, then the scrolling part; each gets the pixel
                // box between the header, frozen and content boundaries.
                paintPane(columnAxis.headerEnd + 1, rowAxis.headerEnd + 1, columnAxis.frozenEnd, rowAxis.frozenEnd, firstRowIndex, lastRowIndex, firstColIndex, lastColIndex, false, false, overlayEdges);
                paintPane(columnAxis.frozenEnd + 1, rowAxis.headerEnd + 1, columnAxis.contentEnd, rowAxis.frozenEnd, firstRowIndex, lastRowIndex, firstColIndex, lastColIndex, false, true, overlayEdges);
                paintPane(columnAxis.headerEnd + 1, rowAxis.frozenEnd + 1, columnAxis.frozenEnd, rowAxis.contentEnd, firstRowIndex, lastRowIndex, firstColIndex, lastColIndex, true, false, overlayEdges);
                paintPane(columnAxis.frozenEnd + 1, rowAxis.frozenEnd + 1, columnAxis.contentEnd, rowAxis.contentEnd, firstRowIndex, lastRowIndex, firstColIndex, lastColIndex, true, true, overlayEdges);
                if (!isPrintLayout()) {
                    ChartState selection = view.getSelection();
                    if (selection.isShown()) {
                        // A single selected range gets a ring from 3 pixels outside its inner box
                        // to that box, with the fill handle cut out as a 7-pixel square and its
                        // inner 5-pixel square added back when drag-fill is on, minus the header
                        // strips, drawn in invert mode. With several ranges, only the active pane
                        // frames the active cell with 1 pixel.
                        if (selection.getRangeCount() == 1) {
                            CellRange2 range = selection.getRange(0);
                            if (cellBounds(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), scratchRect, true, true)) {
                                int selectionRight = scratchRect.right;
                                int selectionBottom = scratchRect.bottom;
                                scratchRect.inflate(3, 3);
                                clipRegion.setToRect(scratchRect);
                                scratchRect.inflate(-3, -3);
                                clipRegion.subtract(scratchRect);
                                if (layout.isDragFillEnabled()) {
                                    // Fill handle at the bottom-right corner of the selection.
                                    scratchRect.setBounds(selectionRight - 2, selectionBottom - 2, selectionRight + 5, selectionBottom + 5);
                                    clipRegion.subtract(scratchRect);
                                    scratchRect.inflate(-1, -1);
                                    clipRegion.addRect(scratchRect);
                                }
                                clipRegion.subtractRect(columnAxis.headerStart, rowAxis.headerStart, columnAxis.end + 1, rowAxis.headerEnd + 1);
                                clipRegion.subtractRect(columnAxis.headerStart, rowAxis.headerStart, columnAxis.headerEnd + 1, rowAxis.end + 1);
                                graphics.setInvertMode();
                                graphics.drawPath(clipRegion);
                            }
                        } else if (selection.getRangeCount() > 0 && activePane) {
                            EditRef activeCell = selection.getActiveCell();
                            if (cellBounds(activeCell.getRow(), activeCell.getCol(), activeCell.getRow(), activeCell.getCol(), scratchRect, true, true)) {
                                clipRegion.setToRect(scratchRect);
                                scratchRect.inflate(-1, -1);
                                clipRegion.subtract(scratchRect);
                                graphics.drawPath(clipRegion);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a header-style cell over left..right, top..bottom inclusive. A styled cell with a
     * pattern, outside black and white, is filled by fillHeaderBackground; otherwise on screen the
     * bottom and right lines (74 selected, 72 not) and the inside (77 or 2) are drawn, and in
     * print the pads are filled with colour 4. The last two branches shrink the text area; a state
     * with bit 2 adds an outline one pixel outside the original area.
     */
    void drawHeaderCell(CellData format, com.selnotia.util.TextRunBuilder text, int left, int top, int right, int bottom, boolean styled, boolean leftToRight, int state) {
        boolean selected = state != 0;
        int outerRight = right;
        int outerBottom = bottom;
        if (styled && format.pattern != 0 && !blackAndWhite) {
            fillHeaderBackground(left, top, right, bottom, format, selected);
        } else if (!isPrintLayout()) {
            byte edgeColor = (byte) (selected ? 74 : 72);
            graphics.drawWithStroke(left, bottom, right - left + 1, 1, edgeColor);
            graphics.drawWithStroke(right, top, 1, bottom - top, edgeColor);
            right--;
            bottom--;
            graphics.drawWithStroke(left, top, right - left + 1, bottom - top + 1, selected ? 77 : 2);
        } else {
            int padX = cellPadX;
            int padY = cellPadY;
            graphics.drawWithStroke(left, bottom - padY + 1, right - left + 1, padY, 4);
            graphics.drawWithStroke(right - padX + 1, top, padX, bottom - top - padY + 1, 4);
            right -= padX;
            bottom -= padY;
        }
        if (styled) {
            format.data.paint(graphics, left, top, right, bottom, true, true);
        }
        if (text.length() > 0) {
            // Horizontal alignments 0, 2, 4 and 6 centre the text, 3 places it right and others
            // left; vertical placement follows rowIndex as for cells. leftToRight forces the
            // direction bit, otherwise the reading order decides; wrap text or a line end adds
            // 0x100, and the text starts one pixel in from the left and top.
            long align = 1L;
            switch (format.getHAlign()) {
                case 0:
                case 2:
                case 4:
                case 6:
                    align = 2L;
                    break;
                case 3:
                    align = 4L;
                    break;
                default:
                    break;
            }
            long flags;
            switch (format.rowIndex) {
                case 1:
                    flags = align | 0x20L;
                    break;
                case 2:
                    flags = align | 0x40L;
                    break;
                default:
                    flags = align | 0x10L;
                    break;
            }
            if (leftToRight) {
                flags |= 0x10000000L;
            } else {
                switch (format.readingOrder) {
                    case 1:
                        flags |= 0x10000000L;
                        break;
                    case 2:
                        flags |= 0x20000000L;
                        break;
                    default:
                        break;
                }
            }
            if (format.wrapText || text.indexOfLineEnd(0) != -1) {
                flags |= 0x100L;
            }
            headerTextRect.setBounds(left + 1, top + 1, right, bottom);
            graphics.drawTextFlags(text, headerTextRect, flags);
        }
        if ((state & 2) != 0) {
            graphics.setLineColor(5);
            graphics.setOutlineMode(5);
            graphics.drawRect(left - 1, top - 1, outerRight - left + 3, outerBottom - top + 3);
        }
    }

    /**
     * The fill starts one gridline width left of and above the cell, over the shared gridline. A
     * pattern clears the cell's four edges in borderMap unless the cell is merged, so gridlines
     * are not drawn over the fill; borders written afterwards can set them again. Black and white
     * skips the fill itself.
     */
    void paintCellBackground(int rowIndex, int colIndex, int left, int top, int right, int bottom, CellData format) {
        int x = left - gridLineX;
        int y = top - gridLineY;
        if (format.pattern != 0) {
            if (!format.merged) {
                borderMap.clearVertical(colIndex, rowIndex);
                borderMap.clearHorizontal(colIndex, rowIndex);
                borderMap.clearVertical(colIndex + 1, rowIndex);
                borderMap.clearHorizontal(colIndex, rowIndex + 1);
            }
            if (!blackAndWhite) {
                graphics.setPattern(format.pattern, format.foreground, format.background);
                graphics.fillPattern(x, y, right - x + 1, bottom - y + 1);
            }
        }
        if (!isPrintLayout()) {
            // Selection shading: frame bits 4 and 2 keep the left and top at x and y, bits 0x10
            // and 8 take inset instead of margin off the right and bottom, and bit 0x20 means
            // solid. E.g. solid with bits 4 and 2, x 99 and right 160 gives a width of 160-99-2 =
            // 59.
            int frame = selectionState.getBorderStyle(rowIndex, colIndex, activePane);
            if (frame != 0) {
                int solid = (frame & 0x20) != 0 ? 1 : 0;
                byte inset = (byte) (solid != 0 ? 0 : -1);
                // Solid frames use margin 2; other frames use 1 when normalCount is not 1, else 2.
                byte margin = (byte) (solid == 0 && selectionState.normalCount != 1 ? 1 : 2);
                int frameLeft = x + ((frame & 4) != 0 ? 0 : margin + 1);
                int frameTop = y + ((frame & 2) != 0 ? 0 : margin + 1);
                int frameWidth = right - frameLeft - ((frame & 0x10) == 0 ? margin : inset);
                int frameHeight = bottom - frameTop - ((frame & 8) == 0 ? margin : inset);
                if (solid != 0) {
                    float alpha = graphics.setAlpha(0.35F);
                    graphics.drawWithStroke(frameLeft, frameTop, frameWidth, frameHeight, 65);
                    graphics.setAlpha(alpha);
                } else if (format.pattern == 0 && layout.getFillColor() == 1) {
                    graphics.drawWithStroke(frameLeft, frameTop, frameWidth, frameHeight, 76);
                } else {
                    float alpha = graphics.setAlpha(0.35F);
                    graphics.drawWithStroke(frameLeft, frameTop, frameWidth, frameHeight, 80);
                    graphics.setAlpha(alpha);
                }
            }
            // Button-style cells inside the selection range are filled, then get lines in colour
            // 67 on the top and left and 72 on the bottom and right.
            if (format.buttonStyle && selectionState.isInRange(rowIndex, colIndex)) {
                graphics.setOutlineMode(2);
                graphics.fillRectOnly(x, y, right - x + 1, bottom - y + 1);
                graphics.setLineColor(67);
                graphics.drawLine(x, y, right - 1, y);
                graphics.drawLine(x, y, x, bottom - 1);
                graphics.setLineColor(72);
                graphics.drawLine(x, bottom - 1, right - 1, bottom - 1);
                graphics.drawLine(right - 1, y, right - 1, bottom - 1);
            }
        }
    }

    /**
     * Fills a header with its pattern or, without one, with the layout fill colour; nothing is
     * drawn in black and white.
     */
    void fillHeaderBackground(int left, int top, int right, int bottom, CellData format, boolean selected) {
        int width = right - left + 1;
        int height = bottom - top + 1;
        if (!blackAndWhite) {
            if (format.pattern != 0) {
                graphics.setPattern(format.pattern, format.foreground, format.background);
                graphics.fillPattern(left, top, width, height);
            } else {
                graphics.drawWithStroke(left, top, width, height, layout.getFillColor());
            }
        }
    }

    /**
     * A pane is shown when a layout exists and, for each axis, either its flag bit is set or the
     * layout is split on that axis; e.g. a pane with flags 1 needs a column split.
     */
    boolean isPaneVisible() {
        return layout != null && ((paneFlags & 1) != 0 || layout.hasRowSplit()) && ((paneFlags & 2) != 0 || layout.hasColumnSplit());
    }

    /**
     * True when the pane is shown and an axis or the scroll range still needs work; the flag
     * version checks only the parts named by bits 1, 2 and 4.
     */
    boolean needsValidation() {
        return isPaneVisible() && (rowAxis.isDirty() || columnAxis.isDirty() || isDirty());
    }

    boolean needsValidation(int flags) {
        return isPaneVisible() && (rowAxis.isDirty() && (flags & 1) != 0 || columnAxis.isDirty() && (flags & 2) != 0 || isDirty() && (flags & 4) != 0);
    }

    void refreshIfDirty() {
        if (isDirty()) {
            refreshScrollRange();
        }
    }

    void markDirty() {
        dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }

    /**
     * Only sets needsRebuild on both axes; the chart overlay is not marked.
     */
    void invalidateAxes() {
        AxisState rows = rowAxis;
        columnAxis.needsRebuild = true;
        rows.needsRebuild = true;
    }

    boolean hidesGridlines() {
        return hideGridlines;
    }

    boolean isRowHeaderVisible() {
        return showRowHeaders;
    }

    boolean isColumnHeaderVisible() {
        return showColumnHeaders;
    }

    boolean isPrintLayout() {
        return rowAxis.isPrinting();
    }

    /**
     * Pixel box inside a range's cells, one pixel in from the start and end on each axis; it
     * always returns true, and paintViewport grows the box again when framing the selection.
     */
    boolean cellBounds(int row, int col, int lastRow, int lastCol, com.selnotia.style.IntRect rect, boolean rowsScrolled, boolean colsScrolled) {
        rowAxis.computeRange(row, lastRow, rowsScrolled);
        columnAxis.computeRange(col, lastCol, colsScrolled);
        rect.setBounds((int) columnAxis.getStartPos() + 1, (int) rowAxis.getStartPos() + 1, (int) columnAxis.getEndPos() - 1, (int) rowAxis.getEndPos() - 1);
        return true;
    }

    /**
     * Box from computeExactRange; returns false, leaving rect untouched, when either axis cannot
     * compute it, and columns are tried only after rows succeed.
     */
    boolean exactCellBounds(int row, int col, int lastRow, int lastCol, com.selnotia.style.IntRect rect, boolean rowsScrolled, boolean colsScrolled) {
        if (rowAxis.computeExactRange(row, lastRow, rowsScrolled) && columnAxis.computeExactRange(col, lastCol, colsScrolled)) {
            rect.setBounds(columnAxis.exactStart, rowAxis.exactStart, columnAxis.exactEnd, rowAxis.exactEnd);
            return true;
        }
        return false;
    }

    /**
     * On a cell sheet the anchor must be a ControlAnchor or the cast throws. A shape is visible
     * when its cell range overlaps the visible indexes; if not and it is rotated, its pixel box
     * plus margin grows on each side by half the amount its diagonal exceeds each side, e.g. 30 by
     * 40 gives diagonal 51 and growth 11 and 6, and is then tested against visibleRect.
     */
    @Override
    public boolean isShapeVisible(com.selnotia.drawing.ShapeAnchor anchor, int margin, double rotation) {
        if (isChartSheet()) {
            return overlay.isShapeVisible(anchor, margin, rotation);
        }
        ControlAnchor cellAnchor = (ControlAnchor) anchor;
        boolean visible = cellAnchor.getFirstRow() <= rowAxis.getLastIndex() && cellAnchor.getLastRow() >= rowAxis.getFirstIndex()
                && cellAnchor.getFirstColumn() <= columnAxis.getLastIndex() && cellAnchor.getLastColumn() >= columnAxis.getFirstIndex();
        if (!visible && rotation != 0.0) {
            // A rotated shape may reach as far as its diagonal.
            columnAxis.computeRange(cellAnchor.getFirstColumn(), cellAnchor.getLastColumn() + 1, true);
            long left = columnAxis.getStartPos() - margin;
            long right = columnAxis.getEndPos() + margin;
            rowAxis.computeRange(cellAnchor.getFirstRow(), cellAnchor.getLastRow() + 1, true);
            long top = rowAxis.getStartPos() - margin;
            long bottom = rowAxis.getEndPos() + margin;
            long width = right - left;
            long height = bottom - top;
            long diagonal = (long) Math.sqrt((double) width * width + (double) height * height) + 1L;
            long growX = (diagonal - width) / 2L + 1L;
            long growY = (diagonal - height) / 2L + 1L;
            visible = left - growX <= visibleRect.right && right + growX >= visibleRect.left && top - growY <= visibleRect.bottom && bottom + growY >= visibleRect.top;
        }
        return visible;
    }

    /**
     * Chart sheets report the chart frame; cell sheets map the anchor, which must be a
     * ControlAnchor.
     */
    @Override
    public void getShapeBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
        if (isChartSheet()) {
            overlay.getShapeBounds(anchor, rect);
        } else {
            mapCellToScreen((AnchorBase) (ControlAnchor) anchor, rect);
        }
    }

    /**
     * Content area right of and below the headers up to the axis ends, taken after rows and
     * columns are laid out (flags 3) so those boundaries are current; chart sheets report the
     * visible area.
     */
    public void computeViewArea(com.selnotia.style.IntRect rect) {
        if (isChartSheet()) {
            overlay.getViewArea(rect);
        } else {
            isOverlayActive(3);
            rect.top = rowAxis.headerEnd + 1;
            rect.bottom = rowAxis.end;
            rect.left = columnAxis.headerEnd + 1;
            rect.right = columnAxis.end;
        }
    }

    @Override
    public void getViewArea(com.selnotia.style.IntRect rect) {
        computeViewArea(rect);
    }

    public void getClientArea(com.selnotia.style.IntRect rect) {
        computeViewArea(rect);
    }

    /**
     * Draws the picture's image with the context's mode set to 0 for the call and restores the
     * previous mode afterwards.
     */
    @Override
    public void drawPicture(com.selnotia.style.RenderContext context, PictureSource picture, com.selnotia.style.IntRect bounds) {
        short mode = context.getMode();
        context.setMode((short) 0);
        com.selnotia.PictureImage imageData = picture.getImageData();
        context.drawImage(imageData.getImage(), bounds, imageData.getFormat());
        context.setMode(mode);
    }

    /**
     * Answered by the attached sheet, so it needs attachSheet to have run.
     */
    final boolean isChartSheet() {
        return sheet.isChartSheet();
    }
}
