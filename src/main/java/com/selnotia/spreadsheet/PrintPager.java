package com.selnotia.spreadsheet;

import com.selnotia.PictureImage;
import com.selnotia.PrintGraphics;
import com.selnotia.Sheet;
import com.selnotia.drawing.Canvas;
import com.selnotia.drawing.ImageData;
import com.selnotia.drawing.ShapeLayer;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.TextShape;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.style.RgbColor;
import com.selnotia.graphics.color.ColorTransform;
import com.selnotia.graphics.color.ThemeColor;
import com.selnotia.graphics.color.TransformType;
import com.selnotia.print.PageHandler;
import com.selnotia.print.PrintDocument;
import com.selnotia.print.PrintUnits;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

import java.awt.Image;
import java.util.ArrayList;

public class PrintPager implements PrintDocument, PagePrinter {
  private SheetPrintJob workbook;
  private SheetImpl sheet;
  private SheetPainter painter;
  private RangeSet printRanges;
  private RangeSet rangeList;
  private IntRect marginBounds;
  private IntRect pageBounds;
  private IntRect drawingBounds;
  private int pageHeight;
  private int margin;
  private TextBuffer cellBuffers[];
  private FormatRuns textLayouts[];
  private int pageCount;
  private RangePages[] pageInfos;
  private FontFormat currentFont;
  private FontFormat savedFont;
  private ArrayList handlers;

  protected PrintPager(SheetPrintJob workbook,
      SheetImpl sheet, CellRange2 range) throws XlsException {
    this.pageCount = -1;
    this.currentFont = null;
    this.savedFont = null;
    this.handlers = new ArrayList<>();
    this.printRanges = new RangeSet();
    this.rangeList = new RangeSet();
    this.marginBounds = new IntRect();
    this.pageBounds = new IntRect();
    this.drawingBounds = new IntRect();
    this.workbook = workbook;
    this.sheet = sheet;
    this.painter = new SheetPainter();
    WorkSheet wmodel = this.workbook.getWorkbookModel();
    SheetImpl saveSheet = wmodel.getActiveSheet();
    wmodel.setActiveSheet((Sheet) this.sheet);
    this.printRanges.clear();
    if (range != null) {
      this.printRanges.addRangeCopy(range);
    } else {
      this.sheet.writeDimensions(
          this.printRanges, workbook.isStarted());
    }

    this.sheet.applyRangeSet(this.rangeList);
    this.painter.attachSheet(this.sheet, wmodel.getViewInfo(),
        wmodel, wmodel.getHost(), true, true);
    this.painter.blackAndWhite = this.sheet.calcState.blackAndWhite;
    this.painter.zoomPercent = this.sheet.calcState.scalePercent;
    if (this.sheet.calcState.fitToPage) {
      this.painter.invalidateAxes();
      if (this.painter.zoomPercent == 0) {
        this.painter.zoomPercent = 100;
      }
    }

    wmodel.prepareObjects();
    for (int rid = wmodel.firstObjectId(); rid >= 0; rid = wmodel
        .nextObjectId(rid)) {
      PageHandler hdl = wmodel.getObject(rid).createPrintHandler(
          this.sheet.calcState, this.workbook.getPrinterJob(), this);
      if (hdl != null) {
        this.handlers.add(hdl);
      }
    }

    wmodel.setActiveSheet((Sheet) saveSheet);
  }

  public int pageCountFor(Canvas canvas) {
    this.paginate(canvas);
    return this.getCount();
  }

  public ShapeLayer getLayout() {
    return this.painter;
  }

  @Override
  public IntRect getVisibleRect() {
    return this.painter.visibleRect;
  }

  @Override
  public IntRect getDrawingBounds() {
    return this.drawingBounds;
  }

  /**
   * The layer that places the shapes of the sheet on the page being printed: the pager's painter.
   */
  SheetPainter getShapeLayer() {
    return this.painter;
  }

  @Override
  public PrintInfo getRange() {
    return this.sheet.getPrintInfo();
  }

  @Override
  public int getCount() {
    if (this.pageCount < 0) {
      throw new AssertionError("assertion:page count not initialized");
    } else {
      return this.pageCount;
    }
  }

  @Override
  public void paginate(Canvas canvas) {
    if (this.painter == null) {
      throw new AssertionError();
    } else if (this.printRanges.size() == 0) {
      this.pageCount = 0;
    } else {
      this.workbook.getWorkbookModel().refreshLayout();
      try {
        this.workbook.getBook().setActivePage(0);
      } catch (Throwable ignored) {
      }

      this.loadMargins(canvas);
      if (this.marginBounds.left < this.marginBounds.right
          && this.marginBounds.top < this.marginBounds.bottom) {
        this.painter.visibleRect.right = this.painter.columnAxis.viewSize = this.marginBounds.right
            - this.marginBounds.left;
        this.painter.visibleRect.bottom = this.painter.rowAxis.viewSize = this.marginBounds.bottom
            - this.marginBounds.top;

        // shrink the zoom until the pages fit the requested page counts
        while (true) {
          int total = 0;
          int worstCaseNumberOfRowBreaks = 0;
          int maxCol = 0;
          this.pageInfos = new RangePages[this.printRanges.size()];

          for (int i = 0; i < this.rangeList.size(); ++i) {
            CellRange2 range1 = this.rangeList.getRange(i);
            if (range1.isWholeRows()) {
              this.painter.rowAxis.setTitles(range1.getFirstRow(), range1.getRowEnd());
            } else if (range1.isWholeColumns()) {
              this.painter.columnAxis.setTitles(range1.getFirstColumn(), range1.getColumnEnd());
            }
          }

          for (int i = 0; i < this.printRanges.size(); ++i) {
            RangePages info = this.pageInfos[i];
            if (info == null) {
              info = this.pageInfos[i] = new RangePages();
            }

            CellRange2 range1 = this.printRanges.getRange(i);

            try {
              fillPageRange(this.painter.columnAxis, info.columnPages,
                  range1.getFirstColumn(), range1.getLastColumn());
              fillPageRange(this.painter.rowAxis, info.rowPages,
                  range1.getFirstRow(), range1.getLastRow());
            } catch (XlsException e) {
              throw new AssertionError("error in calculating print page count");
            }

            if (info.rowPages.count() > worstCaseNumberOfRowBreaks) {
              worstCaseNumberOfRowBreaks = info.rowPages.count();
            }

            if (info.columnPages.count() > maxCol) {
              maxCol = info.columnPages.count();
            }

            info.pageCount = info.columnPages.count() * info.rowPages.count();
            total += info.pageCount;
          }

          if (this.painter.zoomPercent <= 10
              || !this.sheet.calcState.fitToPage
              || (this.sheet.calcState.fitHeight < 1 || worstCaseNumberOfRowBreaks <= this.sheet.calcState.fitHeight)
              && (this.sheet.calcState.fitWidth < 1 || maxCol <= this.sheet.calcState.fitWidth)) {
            this.pageCount = total;
            return;
          }

          --this.painter.zoomPercent;
          this.painter.computeScaledSizes();
        }
      } else {
        this.pageCount = 0;
      }
    }
  }

  private void fillPageRange(AxisState axis, PageRangeList pinfo, int left, int right)
      throws XlsException {
    if (left >= 0 && right <= axis.maxIndex && left <= right) {
      axis.setLast(right);
      while (left <= right) {
        if (!axis.isVisible(left)) {
          ++left;
        } else {
          axis.setFirst(left);
          axis.layout();
          pinfo.addPage(axis.firstOnPage.getIndex(), axis.lastOnPage);
          if (axis.lastOnPage < left) {
            throw new AssertionError();
          }

          left = axis.lastOnPage + 1;
        }
      }
    } else {
      throw new AssertionError();
    }
  }

  @Override
  public int indexOf(Canvas canvas, int pageIndex, int rangeId) {
    SheetImpl saveSheet = this.workbook.getWorkbookModel()
        .getActiveSheet();
    this.workbook.getWorkbookModel().setActiveSheet((Sheet) this.sheet);
    int np = this.renderPage(canvas, pageIndex, rangeId);
    this.notifyHandlers(canvas, pageIndex);
    this.workbook.getWorkbookModel().setActiveSheet((Sheet) saveSheet);
    return np;
  }

  private void notifyHandlers(RenderContext graphics,
      int pageNumber) {
    for (PageHandler hdl : (ArrayList<PageHandler>) this.handlers) {
      hdl.onPage(graphics, pageNumber);
    }
  }

  private int renderPage(Canvas canvas, int pageIndex,
      int pageNumber) {
    this.loadMargins(canvas);
    this.seekPage(pageIndex);
    int hdrPageNumberBottom = PrintUnits.marginToPixels(canvas,
        this.sheet.calcState.getHeaderMargin());
    if (hdrPageNumberBottom < 0) {
      hdrPageNumberBottom = 0;
    }

    int pages = this.workbook.getLastPage() + 1;
    this.layoutText(this.pageBounds, true,
        hdrPageNumberBottom, this.sheet.calcState.header,
        pageNumber, pages);
    int footerPageNumberTop = PrintUnits.marginToPixels(canvas,
        this.sheet.calcState.getFooterMargin());
    footerPageNumberTop = this.pageHeight - footerPageNumberTop;
    if (footerPageNumberTop > this.pageHeight) {
      footerPageNumberTop = this.pageHeight;
    }

    this.layoutText(this.pageBounds, false,
        footerPageNumberTop, this.sheet.calcState.footer,
        pageNumber, pages);
    this.painter.isOverlayActive(71);
    IntRect thisPageRect = new IntRect(0, 0,
        this.painter.columnAxis.endPos + 1,
        this.painter.rowAxis.endPos + 1);
    int adjLeft = this.marginBounds.left;
    int adjTop = this.marginBounds.top;
    if (this.sheet.calcState.centerHorizontally) {
      adjLeft += (this.painter.visibleRect.right
          - thisPageRect.right) / 2;
    }

    if (this.sheet.calcState.centerVertically) {
      adjTop += (this.painter.visibleRect.bottom
          - thisPageRect.bottom) / 2;
    }

    canvas.translate(adjLeft, adjTop);
    this.drawingBounds.assign(thisPageRect);
    if (this.sheet.calcState.hasRowHeadings()) {
      this.drawingBounds.left = this.painter.columnAxis.startPos;
    }

    if (this.sheet.calcState.hasColumnHeadings()) {
      this.drawingBounds.top = this.painter.rowAxis.startPos;
    }

    this.painter.paintViewport(this.painter.visibleRect.left,
        this.painter.visibleRect.top,
        this.painter.visibleRect.getWidth(),
        this.painter.visibleRect.getHeight());
    if (this.sheet.calcState.hasGridlines() || this.sheet.calcState.hasRowHeadings()
        || this.sheet.calcState.hasColumnHeadings()) {
      int hHeader = this.painter.cellPadX;
      int vHeader = this.painter.cellPadY;
      int hFooter = this.painter.gridLineX;
      int vFooter = this.painter.gridLineY;
      canvas.fillRect(thisPageRect.left - hHeader / 2,
          thisPageRect.top - vHeader / 2, thisPageRect
              .right
              - thisPageRect.left
              + (hHeader - hFooter), vHeader);
      canvas.fillRect(thisPageRect.left - hHeader / 2,
          thisPageRect.bottom - vFooter, thisPageRect
              .right
              - thisPageRect.left
              + (hHeader - hFooter), vHeader);
      canvas.fillRect(thisPageRect.left - hHeader / 2,
          thisPageRect.top - vHeader / 2, hHeader,
          thisPageRect.bottom
              - thisPageRect.top
              + (vHeader - vFooter));
      canvas.fillRect(thisPageRect.right - hFooter, thisPageRect.top
          - vHeader / 2, hHeader, thisPageRect.bottom
          - thisPageRect.top + (vHeader - vFooter));
    }

    return 0;
  }

  private void seekPage(int pageIndex) {
    if (this.painter == null) {
      throw new AssertionError();
    } else {
      int r;
      int c;
      // find the print range holding the page, then its page within that range
      for (r = 0; pageIndex >= this.pageInfos[r].pageCount; pageIndex -= this.pageInfos[r++].pageCount) {
        ;
      }

      RangePages info = this.pageInfos[r];
      if (this.sheet.calcState.overThenDown) {
        c = pageIndex % info.columnPages.count();
        r = pageIndex / info.columnPages.count();
      } else {
        c = pageIndex / info.rowPages.count();
        r = pageIndex % info.rowPages.count();
      }

      PageRange range = info.columnPages.get(c);
      this.painter.columnAxis.setFirst(range.first);
      this.painter.columnAxis.setLast(range.last);
      range = info.rowPages.get(r);
      this.painter.rowAxis.setFirst(range.first);
      this.painter.rowAxis.setLast(range.last);
    }
  }

  private void drawHeaderImages(IntRect pageBounds,
      boolean isTop, boolean hasPicture, boolean center) {
    IntRect bounds = new IntRect(pageBounds.left
        + this.margin, pageBounds.top + this.margin, pageBounds.right
        - this.margin, pageBounds.bottom - this.margin);
    ShapeGroup slist = this.sheet.formatGroup();
    TextShape subShapes[] = new TextShape[3];
    if (isTop) {
      bounds.bottom = this.marginBounds.top;
      subShapes[0] = (TextShape) slist.findByName("LH");
      subShapes[1] = (TextShape) slist.findByName("CH");
      subShapes[2] = (TextShape) slist.findByName("RH");
      this.drawHeaderImage(bounds, subShapes, 0, center);
      this.drawHeaderImage(bounds, subShapes, 1, center);
      this.drawHeaderImage(bounds, subShapes, 2, center);
    } else {
      subShapes[0] = (TextShape) slist.findByName("LF");
      subShapes[1] = (TextShape) slist.findByName("CF");
      subShapes[2] = (TextShape) slist.findByName("RF");
      bounds.top = this.marginBounds.bottom;
      this.drawHeaderImage(bounds, subShapes, 0, center);
      this.drawHeaderImage(bounds, subShapes, 1, center);
      this.drawHeaderImage(bounds, subShapes, 2, center);
    }

  }

  private void drawHeaderImage(IntRect bounds,
      TextShape[] subShapes, int n, boolean center) {
    TextShape subShape = subShapes[n];
    if (subShape != null && subShape.hasPicture()) {
      RenderContext graphics = this.painter.getGraphics();
      ImageData mime = subShape.getImage();
      if (mime == null) {
        return;
      }

      PictureImage img = new PictureImage(mime.getData(),
          mime.getFormat());
      Image awtImg = img.getImage();
      int vw = PrintUnits.toPixelsX(graphics, (double) awtImg.getWidth(null));
      int vh = PrintUnits.toPixelsY(graphics, (double) awtImg.getHeight(null));
      if (n == 1 && center) {
        int mid = (bounds.right + bounds.left) / 2;
        int left = mid - vw / 2;
        int right = mid + vw / 2;
        if (left > bounds.left) {
          bounds.left = left;
        }

        if (right < bounds.right) {
          bounds.right = right;
        }
      } else if (n == 0) {
        if (vw < bounds.right) {
          bounds.right = vw;
        }

        if (vh < bounds.bottom - bounds.top) {
          bounds.bottom = bounds.top + vh;
        }
      } else if (n == 2) {
        vw = bounds.right - vw;
        vh = bounds.bottom - vh;
        if (vh > bounds.top) {
          bounds.top = vh;
        }

        if (vw > bounds.left) {
          bounds.left = vw;
        }
      }

      ((PrintGraphics) graphics).drawImage(img, bounds);
    }

  }

  private void layoutText(IntRect bounds, boolean isTop,
      int edge, String text, int pageNumber, int pageCount) {
    int autoPageNumber = pageNumber - this.workbook.getFirstPage()
        + (this.sheet.calcState.isAutoFirstPage() ? 1 : this.sheet.calcState.getFirstPageNumber());
    CharBuffer buffer = this.sheet.getBook().getContext().obtainString(
        text);
    if (this.textLayouts == null) {
      this.cellBuffers = new TextBuffer[3];
      this.textLayouts = new FormatRuns[3];
    }

    for (int saveFont = 0; saveFont < 3; ++saveFont) {
      this.cellBuffers[saveFont] = new TextBuffer();
      this.textLayouts[saveFont] = new FormatRuns();
      this.textLayouts[saveFont]
          .setDefaultFont((FontFormat) this.sheet.getBook()
              .getDefaultFont().clone(
                  this.sheet.getBook().getCopyInfo()));
    }

    boolean draw = true;
    boolean centered = false;
    boolean hasPicture = false;
    // section index: 0 = left, 1 = center, 2 = right
    int autoStartPage = 1;
    this.currentFont = null;
    this.savedFont = null;

    while (true) {
      char ch = buffer.next();
      switch (ch) {
      case '\u0000':
        for (int nDim = 0; nDim < 3; ++nDim) {
          if (this.cellBuffers[nDim].length() != 0) {
            IntRect align = new IntRect(bounds.left
                + this.margin, bounds.top + this.margin, bounds.right
                - this.margin, bounds.bottom - this.margin);
            if (this.sheet.calcState.getHeaderFooter().alignWithMargin) {
              align.left = this.marginBounds.left;
              align.right = this.marginBounds.right;
            }
            // one alignment bit per section, plus the edge the text is anchored to
            long nAlign = nDim != 0 ? (nDim != 1 ? 4L : 2L) : 1L;
            if (isTop) {
              align.top = edge;
              nAlign |= 0x10L;
            } else {
              align.bottom = edge;
              nAlign |= 0x40L;
            }

            this.painter.graphics.drawTextFlagsEx(
                this.cellBuffers[nDim], align, nAlign
                    | 0x100L, this.textLayouts[nDim]);
          }
        }

        this.drawHeaderImages(bounds, isTop, hasPicture, centered);
        this.sheet.getBook().getContext().releaseBuffer(buffer);
        return;
      case '&':
        char nFont = Character.toUpperCase(buffer.next());
        switch (nFont) {
        case '\u0000':
          buffer.back();
          break;
        case '\"': {
          int src = buffer.position;
          int srcLen;
          char request;

          while ((request = buffer.next()) != '\u0000') {
            if (request == 44) {
              srcLen = buffer.position - src - 1;
              if (draw) {
                this.setFontName(buffer.substring(src,
                    srcLen));
              }

              src = buffer.position;
            } else if (request == 34) {
              srcLen = buffer.position - src - 1;
              if (draw) {
                String style = buffer.substring(src,
                    srcLen);
                if (style.equalsIgnoreCase("Regular")) {
                  this.setBold(false);
                  this.setItalic(false);
                } else if (style.equalsIgnoreCase("Bold")) {
                  this.setBold(true);
                  this.setItalic(false);
                } else if (style.equalsIgnoreCase("Italic")) {
                  this.setBold(false);
                  this.setItalic(true);
                } else if (style
                    .equalsIgnoreCase("Bold Italic")) {
                  this.setBold(true);
                  this.setItalic(true);
                }
              }
              break;
            }
          }
          break;
        }
        case '&':
          draw = false;
          this.appendText(autoStartPage, "&");
          break;
        case '+':
        case '-':
        case 'E':
        case 'H':
        case 'O':
        case 'X':
        case 'Y':
        case 'Z':
          break;
        case 'A':
          this.appendText(autoStartPage, this.sheet.getName());
          draw = false;
          break;
        case 'B':
          if (draw) {
            this.setBold(this.savedFont == null ? true
                : !this.savedFont.bold);
          }
          break;
        case 'C':
          draw = true;
          centered = true;
          autoStartPage = 1;
          break;
        case 'D':
        case 'T':
          DateTimeValue dtv = new DateTimeValue();
          NumberFormatCode formatCode;
          if (nFont == 68) {
            dtv.setToday(this.sheet.getBook().getContext());
            dtv.setDateOnly();
            formatCode = this.sheet.getBook().getFormatFor(0xe);
          } else {
            dtv.setNow(this.sheet.getBook().getContext());
            dtv.setTimeOnly(true);
            formatCode = this.sheet
                .getBook()
                .getFormatFor(
                    this.sheet.getBook().getContext().getProfile()
                        .getFlag(false));
          }

          CellValue cv = new CellValue();
          cv.setNumber(dtv.serial);
          TextRunBuilder trb = new TextRunBuilder();
          formatCode.renderTo(this.sheet.getBook().getContext(),
              cv, trb);
          this.appendText(autoStartPage, trb.toString());
          draw = false;
          break;
        case 'F':
          this.appendText(autoStartPage, this.sheet
              .getBook().getFileName());
          draw = false;
          break;
        case 'G':
          hasPicture = true;
          break;
        case 'I':
          if (draw) {
            this.setItalic(this.savedFont == null ? true
                : !this.savedFont.italic);
          }
          break;
        case 'K': {
          int src = buffer.position;
          int tint = -1;
          int colorIndex = 0;
          if (buffer.remaining() > 6) {
            buffer.position += 2;
            char n3 = buffer.peek();
            if ((n3 == 45 || n3 == 43)
                && buffer.readInt()) {
              tint = buffer.intValue;
            }

            buffer.position = src;
            if (buffer.readHex()) {
              colorIndex = buffer.intValue;
            } else if (buffer.readInt()) {
              colorIndex = buffer.intValue;
            }

            buffer.position = src + 6;
          }

          if (tint != -1) {
            int themeIndex = colorIndex;
            if (themeIndex < 12) {
              colorIndex = ThemeColor.values()[themeIndex].getColorIndex();
            }

            ColorTransform ref = new ColorTransform();
            if (tint > 0) {
              ref.add(TransformType.LIGHTEN, tint / 255.0D);
            } else if (tint < 0) {
              int abs = Math.abs(tint);
              ref.add(TransformType.DARKEN, abs / 255.0D);
            }
          }

          IndexedPalette pal = this.sheet.getBook()
              .getPalette();
          RgbColor rc = new RgbColor(colorIndex,
              pal.findNearestIndex(colorIndex, 0));
          this.editFont().setColor(rc);
          break;
        }
        case 'L':
          draw = true;
          autoStartPage = 0;
          this.savedFont = null;
          break;
        case 'N':
          this.appendText(autoStartPage, Integer
              .toString(pageCount));
          break;
        case 'P':
          int nPage = autoPageNumber;
          char nc;
          if (((nc = buffer.peek()) == 45 || nc == 43)
              && buffer.readInt()) {
            nPage += buffer.intValue;
          }

          this.appendText(autoStartPage, Integer
              .toString(nPage));
          draw = false;
          break;
        case 'R':
          draw = true;
          autoStartPage = 2;
          this.savedFont = null;
          break;
        case 'S':
          if (draw) {
            this.setStrikethrough(this.savedFont == null ? true
                : !this.savedFont.strikeout);
          }
          break;
        case 'U':
          if (draw) {
            this.setUnderline(this.savedFont == null ? true
                : !this.savedFont.underline);
          }
          break;
        default:
          // a number after '&' is the font size in points
          buffer.back();
          if (buffer.readInt() && draw) {
            this.editFont().height = buffer.intValue * 20;
          }
        }
        break;
      default:
        this.appendText(autoStartPage,
            Character.toString(ch));
        break;
      }
    }
  }

  private FontFormat editFont() {
    if (this.currentFont == null) {
      if (this.savedFont == null) {
        this.currentFont = (FontFormat) this.sheet
            .getBook().getDefaultFont().clone(null);
      } else {
        this.currentFont = (FontFormat) this.savedFont
            .clone(null);
      }
    }

    return this.currentFont;
  }

  private void setBold(boolean value) {
    this.editFont().setBold(value);
  }

  private void setItalic(boolean value) {
    this.editFont().setItalic(value);
  }

  private void setUnderline(boolean value) {
    this.editFont().underline = value;
  }

  private void setStrikethrough(boolean value) {
    this.editFont().strikeout = value;
  }

  private void setFontName(String value) {
    if (value != null && !value.equals("-")) {
      this.editFont().setFontName(value);
    }

  }

  private void appendText(int nDim, String text) {
    if (text != null) {
      this.cellBuffers[nDim].append(text);
      if (this.currentFont != null) {
        int end = this.cellBuffers[nDim].length();
        int len = text.length();
        int begin = end - len;
        this.textLayouts[nDim].addRun(this.currentFont, begin,
            len, end);
        this.savedFont = this.currentFont;
        this.currentFont = null;
      }

    }
  }

  private void loadMargins(Canvas canvas) {
    this.margin = PrintUnits.toPixels(canvas,
        0.75D);
    int pageWidth = PrintUnits.toPixelsX(canvas,
        this.workbook.getLeftEdge());
    this.pageHeight = PrintUnits.toPixelsY(canvas,
        this.workbook.getRightEdge());
    this.pageBounds.setBounds(0, 0, pageWidth,
        this.pageHeight);
    this.marginBounds.left = PrintUnits.toPixelsX(canvas,
        this.workbook.getLeftMargin());
    this.marginBounds.top = PrintUnits.toPixelsY(canvas,
        this.workbook.getTopMargin());
    this.marginBounds.right = pageWidth
        - PrintUnits.toPixelsX(canvas, this.workbook.getRightMargin());
    this.marginBounds.bottom = this.pageHeight
        - PrintUnits.toPixelsY(canvas, this.workbook.getBottomMargin());
    if (this.marginBounds.left < 0) {
      this.marginBounds.left = 0;
    }

    if (this.marginBounds.top < 0) {
      this.marginBounds.top = 0;
    }

    if (this.marginBounds.right > pageWidth) {
      this.marginBounds.right = pageWidth;
    }

    if (this.marginBounds.bottom > this.pageHeight) {
      this.marginBounds.bottom = this.pageHeight;
    }

    this.painter.bindGraphics(canvas);
    this.painter.visibleRect.right = this.painter.columnAxis.viewSize = this.marginBounds.right
        - this.marginBounds.left;
    this.painter.visibleRect.bottom = this.painter.rowAxis.viewSize = this.marginBounds.bottom
        - this.marginBounds.top;
  }

  @Override
  public int attachTo(RenderContext graphics) {
    Canvas pd = (Canvas) graphics;
    return this.pageCountFor(pd);
  }

}
