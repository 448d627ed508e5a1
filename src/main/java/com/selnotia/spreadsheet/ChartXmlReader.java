/*
 * Reads one chart part of a spreadsheet package (DrawingML chart XML) into the chart model of a
 * TextRun holder. readChart loads the part's relationships and DOM, and parseChartSpace then walks
 * the root and hands each child to a reader that copies its values onto the model. In the plot
 * area, chart-group elements register their c:axId values in axisById before the axis elements
 * that follow are read, so readAxis can find the layer each id names. Series are collected in
 * seriesList by their c:order, then ordered, placed and typed once the plot area is done. Cell
 * references go to the holder's FormulaTable, formatting goes to frame, fill and line objects, and
 * unmodelled parts are kept as serialized XML strings.
 */
package com.selnotia.spreadsheet;

import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.selnotia.ss.Workbook;

public class ChartXmlReader
{

  /**
   * Formula table of the chart holder, set at the start of parseChartSpace. Cell references and
   * literal caches of series, chart titles and axis titles are written to it, keyed by series
   * index and one of the REF_ kinds.
   */
  FormulaTable chartData;

  /**
   * Pairs a series with two flags set while reading it. loaded is set when the c:ser carries its
   * own c:shape, so readChartGroup does not apply the group's 3D bar shape over it. pending is set
   * when the series has c:dLbls.
   */
  private class SeriesEntry
  {

    private final com.selnotia.chart.SeriesData series;

    private boolean pending = false;

    private boolean loaded = false;

    void markPending()
    {
      this.pending = true;
    }

    void markLoaded()
    {
      this.loaded = true;
    }

    boolean isLoaded()
    {
      return this.loaded;
    }

    com.selnotia.chart.SeriesData getSeries()
    {
      return this.series;
    }

    SeriesEntry(
        com.selnotia.chart.SeriesData series)
    {
      this.series = series;
    }
  }

  /**
   * Series of the whole chart in c:order slots. A series with an accepted order is set at that
   * index, and the vector grows with null gaps as needed; a series without one is appended. The
   * loops at the end of readPlotArea skip the null gaps.
   */
  private final Vector seriesList = new Vector<>();

  /**
   * -1 until the first chart group is created, then the type of that group, or 5 once groups of
   * different types have been met. The result is passed to changeType at the end of readPlotArea.
   */
  private short chartType;

  /**
   * Series groups that own axes, each added once, in the order their chart groups first named
   * them. When the plot area has no pie-like group, these decide which template slot each group
   * takes.
   */
  private ArrayList axisList;

  /**
   * Maps the decimal text of each c:axId value to the axis layer readChartGroup gave it. readAxis
   * looks up both its own id and its c:crossAx id here.
   */
  private final HashMap axisById = new HashMap<>();

  /** The axes read so far: the secondary group shares the category axis of the primary one. */
  private final java.util.HashSet<Object> readAxes = new java.util.HashSet<>();

  /**
   * Holder whose chart, sheet, formula table and text properties are filled; set by readChart
   * before anything is read.
   */
  private TextRun chartHolder;

  /**
   * Book of the holder's sheet: the source of the default font and font context, and the store in
   * which pictures are interned.
   */
  private Workbook workbook;

  /**
   * Package context passed to readChart. It supplies the part namer that resolves tokens in
   * formulas, and the bytes of image parts.
   */
  private SheetDrawingWriter packageContext;

  /**
   * Relationship ids of images read by readBlipFill. The list is created on first use and emptied
   * after readChart removes those ids from the chart's relationships.
   */
  private List<String> pendingRelIds;

  /**
   * None of the collected state (series, axes, chart type, read axes) is reset by readChart, so a
   * reader used for a second part would keep what the first one left.
   */
  public ChartXmlReader()
  {
    this.chartType = -1;
    this.axisList = new ArrayList<>();
  }

  /**
   * Stores the context and holder, loads the part's .rels onto the chart, parses the part and
   * reads its root element. It returns without reading when the parse gives null. Any exception is
   * printed and swallowed, so a failing chart keeps whatever had been read up to that point.
   */
  public void readChart(
      SheetDrawingWriter packageContext,
      TextRun chartHolder,
      com.selnotia.opc.PackageStore store,
      String partName)
  {
    try
    {
      this.packageContext = packageContext;
      this.chartHolder = chartHolder;
      workbook = this.chartHolder
          .getSheet().getBook();
      String relsPath = OoxmlPartBase.relsPathFor(partName);
      // The same Relationships object is stored on the chart and kept here, so that image ids
      // gathered during parsing can be removed from it afterwards. When the part has no .rels this
      // may be null, and the removal is then skipped.
      Relationships relationships = 
          this.chartHolder.getChart().relationships = 
          SheetDrawingWriter.loadRelationships(store, relsPath);
      Document document = XmlHelper.parse(store.open(partName));
      if (document == null)
      {
        return;
      }
      parseChartSpace(document.getDocumentElement(), 
          chartHolder, store, partName);
      if (pendingRelIds != null && relationships != null)
      {
        for (String id2 : pendingRelIds)
        {
          relationships.remove(id2);
        }
        pendingRelIds.clear();
      }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

  /**
   * Reads the chartSpace root in a fixed order. Chart-wide flags and style come first, then the
   * pivot source, the alternate content and the default text properties. Next comes c:chart, and
   * only after it the raw root text, the chart space's shape properties, user shapes and the
   * extension list. chartData is taken first because the chart readers write to it. The last
   * parameter receives the part name from readChart.
   */
  private void parseChartSpace(
      Element root,
      TextRun chartHolder,
      com.selnotia.opc.PackageStore store, String spaceRelId)
          throws com.selnotia.util.XlsException
  {
    chartData = chartHolder.getFormulaTable();
    // c:roundedCorners and c:style change the holder only when the element carries a val
    // attribute; otherwise the holder keeps its current values.
    Element roundedCorners = XmlHelper.getChild(root, "c:roundedCorners");
    if (roundedCorners != null)
    {
      if (XmlHelper.hasAttribute(roundedCorners, "val"))
      {
        chartHolder.roundedCorners = XmlHelper.getBoolean(roundedCorners, 
            "val");
      }
    }
    Element styleEl = XmlHelper.getChild(root, "c:style");
    if (styleEl != null)
    {
      if (XmlHelper.hasAttribute(styleEl, "val"))
      {
        chartHolder.setStyle(XmlHelper.getInt(styleEl, "val"));
      }
    }
    readPivotSource(chartHolder, 
        XmlHelper.getChild(root, "c:pivotSource"));
    storeRawXml(chartHolder, 
        XmlHelper.getChild(root, "mc:AlternateContent"));
    // Chart-wide text properties are applied with a 10 point default font built from the holder's
    // text format.
    Element txPr = XmlHelper.getChild(root, "c:txPr");
    if (txPr != null)
    {
      com.selnotia.chart.ChartFrame format = 
          this.chartHolder.textProperties.getFormat();
      readTextBody(format, createFont(format, 10), 
          chartHolder.textProperties
          .createView((com.selnotia.chart.AbstractLabelCopy) null), txPr);
    }
    readChartElements(chartHolder, 
        XmlHelper.getChild(root, "c:chart"));
    // The whole root is serialized once more and stored as the chart's label text, after c:chart
    // has been read.
    loadRawText(chartHolder.getChart(), root);
    readAreaFormat(chartHolder.getChart().shapeFormat, root);
    loadUserShapes(chartHolder, root, store, spaceRelId);
    loadExtLst(chartHolder, root, store, spaceRelId);
  }

  /**
   * Keeps mc:AlternateContent as a string on the chart; a null element stores nothing.
   */
  private void storeRawXml(
      TextRun chartHolder, Element element)
  {
    if (element != null)
    {
      String xml = serializeElement(element);
      String ns = 
          "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
      // Each pass searches again from the start of the shortened text, so the loop ends only when
      // no copy of the spreadsheetml default namespace declaration is left. For example, two
      // copies take two passes, then indexOf gives -1.
      for (int nsIdx = xml.indexOf(ns); nsIdx != -1; 
          nsIdx = xml.indexOf(ns))
      {
        xml = xml.substring(0, nsIdx)
            + xml.substring(nsIdx + ns.length());
      }
      chartHolder.getChart().setExtraXml(xml);
    }
  }

  /**
   * Follows the r:id of c:userShapes through the chart's relationships to a drawing part, loads
   * that part's own relationships onto the chart, and collects the pictures of its relative and
   * absolute size anchors. A failure while parsing or reading the drawing is printed and ignored.
   */
  private void loadUserShapes(
      TextRun chartHolder,
      Element root,
      com.selnotia.opc.PackageStore store,
      String spaceRelId) throws com.selnotia.util.SheetException
  {
    Element userShapes = XmlHelper.getChild(root, 
        "c:userShapes");
    if (userShapes == null)
    {
      return;
    }
    String ref = XmlHelper.getAttribute(userShapes, 
        "r:id");
    OoxmlPartBase.relsPathFor(spaceRelId);
    // The relationship's target is resolved to a package path, and relsPathFor gives the name of
    // the .rels part beside it.
    String path = OoxmlPartBase
        .resolveXlPath(this.chartHolder.getChart().relationships
            .getById(ref).getId());
    String relsPath = OoxmlPartBase.relsPathFor(path);
    if (path != null)
    {
      try
      {
        Document drawingRoot = XmlHelper.parse(store.open(path));
        if (drawingRoot != null)
        {
          SheetDrawingWriter context = this.packageContext;
          Relationships relationships = 
              SheetDrawingWriter.loadRelationships(store, relsPath);
          this.chartHolder.getChart().userShapeRelationships = relationships;
          Hashtable nsMap;
          // Without a .rels for the drawing, an empty map stands in for the relationship map
          // passed to loadShapeAnchors.
          if (relationships != null)
          {
            nsMap = relationships.getMap();
          }
          else
          {
            nsMap = new Hashtable<>();
          }
          Element drawingEl = drawingRoot.getDocumentElement();
          loadShapeAnchors(XmlHelper.getChildren(drawingEl, 
              "cdr:relSizeAnchor"), nsMap);
          loadShapeAnchors(XmlHelper.getChildren(drawingEl, 
              "cdr:absSizeAnchor"), nsMap);
        }
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }
  }

  /**
   * The chart-space c:extLst is kept only as serialized text on the chart; nothing inside it is
   * interpreted here.
   */
  private void loadExtLst(
      TextRun chartHolder,
      Element root,
      com.selnotia.opc.PackageStore store,
      String spaceRelId) throws com.selnotia.util.SheetException
  {
    Element extLst = XmlHelper.getChild(root, 
        "c:extLst");
    if (extLst == null)
    {
      return;
    }
    String xml = serializeElement(extLst);
    chartHolder.getChart().extensionXml = xml;
  }

  /**
   * For each anchor element, walks cdr:pic, cdr:blipFill and a:blip. An anchor that lacks any of
   * them, or whose blip has no r:embed, is skipped.
   */
  private void loadShapeAnchors(
      NodeList anchors, Hashtable nsMap)
  {
    for (int ai = 0; ai < anchors.getLength(); ++ai)
    {
      Node anchor = anchors
          .item(ai);
      if (!(anchor instanceof Element))
      {
        continue;
      }
      Element picEl = XmlHelper.getChild((Element) anchor, 
          "cdr:pic");
      if (picEl == null)
      {
        continue;
      }
      Element blipFill = XmlHelper.getChild(picEl, 
          "cdr:blipFill");
      if (blipFill == null)
      {
        continue;
      }
      Element blip = XmlHelper.getChild(blipFill, "a:blip");
      if (blip == null)
      {
        continue;
      }
      if (!XmlHelper.hasAttribute(blip, "r:embed"))
      {
        continue;
      }
      // The embedded id is looked up in the drawing's relationship map, and the relationship found
      // is added to the chart's items.
      Relationship imgRel = 
          (Relationship) nsMap
          .get(XmlHelper.getAttribute(blip, "r:embed"));
      imgRel.getId();
      chartHolder.getChart().items.add(imgRel);
    }
  }

  /**
   * Stores the serialized chart space as the chart sheet's label text; a null root leaves the text
   * unchanged.
   */
  private void loadRawText(
      com.selnotia.chart.ChartSheet chartSheet, Element spaceRoot)
          throws com.selnotia.util.SheetException
  {
    if (spaceRoot == null)
    {
      return;
    }
    chartSheet.setLabelText(serializeElement(spaceRoot));
  }

  /**
   * c:pivotSource is kept only as serialized XML on the chart; no pivot fields are read from it.
   */
  private void readPivotSource(
      TextRun chartHolder, Element pivotSource)
          throws com.selnotia.util.SheetException
  {
    if (pivotSource == null)
    {
      return;
    }
    String sourceXml = serializeElement(pivotSource);
    chartHolder.getChart().setPivotSourceXml(sourceXml);
  }

  /**
   * c:pivotFmts is kept only as serialized XML, stored as the chart's supplemental XML.
   */
  private void readPivotFormats(
      TextRun chartHolder, Element pivotFmts) throws com.selnotia.util.SheetException
  {
    if (pivotFmts == null)
    {
      return;
    }
    String xml = serializeElement(pivotFmts);
    chartHolder.getChart().setSupplementalXml(xml);
  }

  /**
   * Reads the children of c:chart in a fixed order: pivot formats, the auto-title flag, the title,
   * the plot area and the legend. These are followed by the visibility and blanks options, the
   * data-label overflow flag, the 3D view, the back wall and the floor. The plot area, which
   * builds every series and axis, is read before the legend, whose c:legendEntry elements are
   * looked up by index in the legend's entry list.
   */
  private void readChartElements(TextRun chartHolder, Element chartElement)
      throws com.selnotia.util.XlsException
  {
    Element pivotFmts = XmlHelper.getChild(chartElement, 
        "c:pivotFmts");
    if (pivotFmts != null)
    {
      readPivotFormats(chartHolder, pivotFmts);
    }
    Element autoTitleDeleted = XmlHelper.getChild(
        chartElement, "c:autoTitleDeleted");
    if (autoTitleDeleted != null)
    {
      // Any non-zero val counts as set and deletes the auto title in the formula table; a zero val
      // leaves it.
      if (XmlHelper.getInt(autoTitleDeleted, "val") != 0)
      {
        chartData.deleteAutoTitle();
      }
    }
    Element titleEl = XmlHelper.getChild(chartElement, 
        "c:title");
    if (titleEl != null)
    {
      com.selnotia.chart.ChartTitle titleHolder = chartHolder.getChart().getTitle();
      // A chart title with no c:tx gets this default text, and readTitle marks it as auto text.
      String defaultText = "Chart Title";
      com.selnotia.chart.TitleTextFormat chartTitle = 
          titleHolder.createView((com.selnotia.chart.AbstractLabelCopy) null);
      readTitle(titleHolder, createFont(
          titleHolder, 14), 
          chartTitle, defaultText, titleEl);
      // The title's text is written to the formula table as a formula when the title reports one,
      // otherwise as raw text.
      if (chartTitle.isFormula())
      {
        chartData.setSheetFormulaQuiet(chartTitle.getText()
            .toString());
      }
      else
      {
        chartData.setSheetTextRaw(chartTitle.getText().toString());
      }
    }
    Element plotArea = XmlHelper.getChild(chartElement, 
        "c:plotArea");
    readPlotArea(chartHolder.getChart().getPlotArea(), plotArea);
    Element legend = XmlHelper.getChild(chartElement, 
        "c:legend");
    // A chart without c:legend has its legend hidden rather than left at its default visibility.
    if (legend != null)
    {
      readLegend(chartHolder.getChart().getLegend(), legend);
    }
    else
    {
      chartHolder.getChart().getLegend().setVisible(false);
    }
    Element plotVisOnly = XmlHelper.getChild(chartElement, 
        "c:plotVisOnly");
    if (plotVisOnly != null)
    {
      chartHolder.getChart().setPlotVisibleOnly(
          XmlHelper.getBoolean(plotVisOnly, "val"));
    }
    Element dispBlanksAs = XmlHelper.getChild(chartElement, 
        "c:dispBlanksAs");
    // parseBlanksMode turns gap, zero and span into 0, 1 and 2; a missing or unknown val also
    // gives 0.
    if (dispBlanksAs != null)
    {
      String mode = XmlHelper.getAttribute(dispBlanksAs, 
          "val");
      chartHolder.getChart().getPlotArea()
          .setDisplayBlanksAs(parseBlanksMode(mode));
    }
    Element showDLblsOverMax = XmlHelper.getChild(
        chartElement, "c:showDLblsOverMax");
    if (showDLblsOverMax != null)
    {
      boolean ovm = XmlHelper.getBoolean(showDLblsOverMax, 
          "val");
      chartHolder.getChart().showDataLabelsOverMax = ovm;
    }
    Element view3D = XmlHelper.getChild(chartElement, 
        "c:view3D");
    if (view3D != null)
    {
      readView3D(chartHolder.getChart().getPlotArea().getView3D(), view3D);
    }
    Element backWall = XmlHelper.getChild(chartElement, 
        "c:backWall");
    if (backWall != null)
    {
      // The back wall and the floor go through readFrameProperties, which reads only the c:spPr
      // child of the element.
      com.selnotia.chart.ChartFormat wallFmt = chartHolder.getChart()
          .getPlotArea().getWalls();
      readFrameProperties(wallFmt, backWall);
    }
    Element floor = XmlHelper.getChild(chartElement, 
        "c:floor");
    if (floor != null)
    {
      com.selnotia.chart.ChartFormat floorFmt = chartHolder.getChart()
          .getPlotArea().getFloor();
      readFrameProperties(floorFmt, floor);
    }
  }

  /**
   * Resets the title text, then reads manual layout, overlay, text properties, the text or
   * reference in c:tx, and finally shape properties. Without c:tx the default text is set if one
   * is given, and the title is marked as auto text. Axis titles pass null and so keep the reset
   * text.
   */
  private void readTitle(
      com.selnotia.chart.ChartTitle titleHolder, 
      com.selnotia.style.FontFormat defaultFont, 
      com.selnotia.chart.TitleTextFormat chartTitle, String defaultText,
      Element titleEl)
  {
    chartTitle.reset();
    readLayout(titleHolder, titleEl);
    Element overlay = XmlHelper.getChild(titleEl, 
        "c:overlay");
    if (overlay != null && XmlHelper.hasAttribute(overlay, "val"))
    {
      titleHolder.overlay = XmlHelper.getBoolean(overlay, "val");
    }
    Element txPr = XmlHelper.getChild(titleEl, "c:txPr");
    if (txPr != null)
    {
      readTextBody(titleHolder, defaultFont, chartTitle, txPr);
    }
    Element tx = XmlHelper.getChild(titleEl, "c:tx");
    if (tx != null)
    {
      readRichText(chartTitle, tx);
    }
    else
    {
      if (defaultText != null)
      {
        chartTitle.setText(defaultText);
      }
      titleHolder.autoText = true;
    }
    readAreaFormat(titleHolder, titleEl);
  }

  /**
   * Maps dispBlanksAs case-insensitively: gap to 0, zero to 1, span to 2. Null and any other value
   * also give 0.
   */
  private short parseBlanksMode(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("gap"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("zero"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("span"))
      {
        return 2;
      }
    }
    return 0;
  }

  /**
   * Reads c:printSettings into the given print info, margins first and then page setup. When the
   * element is absent, the print info is left untouched.
   */
  private void readPrintSettings(
      PrintInfo printStyle, Element chartEl)
          throws com.selnotia.util.SheetException
  {
    Element psEl = XmlHelper.getChild(chartEl, "c:printSettings");
    if (psEl == null)
    {
      return;
    }
    readPageMargins(printStyle, psEl);
    readPageSetup(printStyle, psEl);
  }

  /**
   * Each margin is copied only when its attribute is present, so missing ones keep their current
   * values. Values are taken as doubles as written.
   */
  private void readPageMargins(
      PrintInfo printStyle, Element psEl)
  {
    Element pmEl = XmlHelper.getChild(psEl, "c:pageMargins");
    if (pmEl == null)
    {
      return;
    }
    if (XmlHelper.hasAttribute(pmEl, "b"))
    {
      printStyle.setBottomMargin(XmlHelper.getDouble(pmEl, "b"));
    }
    if (XmlHelper.hasAttribute(pmEl, "l"))
    {
      printStyle.setLeftMargin(XmlHelper.getDouble(pmEl, "l"));
    }
    if (XmlHelper.hasAttribute(pmEl, "r"))
    {
      printStyle.setRightMargin(XmlHelper.getDouble(pmEl, "r"));
    }
    if (XmlHelper.hasAttribute(pmEl, "t"))
    {
      printStyle.setTopMargin(XmlHelper.getDouble(pmEl, "t"));
    }
    if (XmlHelper.hasAttribute(pmEl, "header"))
    {
      printStyle.setHeaderMargin(XmlHelper.getDouble(pmEl, "header"));
    }
    if (XmlHelper.hasAttribute(pmEl, "footer"))
    {
      printStyle.setFooterMargin(XmlHelper.getDouble(pmEl, "footer"));
    }
  }

  /**
   * Copies only the attributes that are present. Paper size and both resolutions are narrowed to
   * short, so values above 32767 wrap.
   */
  private void readPageSetup(
      PrintInfo printStyle, Element psEl)
          throws com.selnotia.util.SheetException
  {
    Element psEl2 = XmlHelper.getChild(psEl, "c:pageSetup");
    if (psEl2 == null)
    {
      return;
    }
    if (XmlHelper.hasAttribute(psEl2, "paperSize"))
    {
      printStyle.setPaperSize((short) XmlHelper.getInt(psEl2, 
          "paperSize"));
    }
    if (XmlHelper.hasAttribute(psEl2, "firstPageNumber"))
    {
      printStyle.setPageStart(XmlHelper.getInt(psEl2, 
          "firstPageNumber"));
    }
    // Any orientation other than portrait, compared case-insensitively, sets landscape; for
    // example, default gives landscape.
    if (XmlHelper.hasAttribute(psEl2, "orientation"))
    {
      printStyle.setLandscape(!XmlHelper.getAttribute(psEl2, 
          "orientation").equalsIgnoreCase("portrait"));
    }
    if (XmlHelper.hasAttribute(psEl2, "blackAndWhite"))
    {
      printStyle.setBlackAndWhite(XmlHelper.getBoolean(psEl2, 
          "blackAndWhite"));
    }
    if (XmlHelper.hasAttribute(psEl2, "useFirstPageNumber"))
    {
      printStyle.setUseFirstPageNumber(XmlHelper.getBoolean(psEl2, 
          "useFirstPageNumber"));
    }
    if (XmlHelper.hasAttribute(psEl2, "horizontalDpi"))
    {
      printStyle.horizontalDpi = (short) XmlHelper.getInt(psEl2, 
          "horizontalDpi");
    }
    if (XmlHelper.hasAttribute(psEl2, "verticalDpi"))
    {
      printStyle.verticalDpi = (short) XmlHelper.getInt(psEl2, 
          "verticalDpi");
    }
    if (XmlHelper.hasAttribute(psEl2, "copies"))
    {
      printStyle.setCopies(XmlHelper.getInt(psEl2, "copies"));
    }
  }

  /**
   * Makes the legend visible and resets it and each of its existing entries, so only what the
   * element states is applied. It then reads layout, text properties with a 9 point default font,
   * each c:legendEntry, the position, the overlay, and finally the shape properties.
   */
  private void readLegend(
      com.selnotia.chart.SheetModel legend, Element legendEl)
  {
    com.selnotia.chart.LabelListProvider mgr = 
        legend.createView((com.selnotia.chart.AbstractLabelCopy) null);
    mgr.setVisible(true);
    mgr.reset();
    ArrayList entries = mgr.getLabels();
    for (com.selnotia.chart.SheetModel.LegendEntry entry : 
      (ArrayList<com.selnotia.chart.SheetModel.LegendEntry>) entries)
    {
      entry.reset();
    }
    readLayout(legend, legendEl);
    com.selnotia.style.FontFormat font = createFont(legend, 9);
    Element txPr = XmlHelper.getChild(legendEl, "c:txPr");
    if (txPr != null)
    {
      readTextBody(legend, font, mgr, txPr);
    }
    NodeList entryEls = XmlHelper.getChildren(legendEl, 
        "c:legendEntry");
    if (entryEls != null)
    {
      for (int ei = 0; ei < entryEls.getLength(); ++ei)
      {
        readLegendEntry(legend, entries, 
            (Element) entryEls
            .item(ei));
      }
    }
    // The position code from parseLegendPosition is stored as the legend's style index.
    Element legendPos = XmlHelper.getChild(legendEl, 
        "c:legendPos");
    if (legendPos != null)
    {
      if (XmlHelper.hasAttribute(legendPos, "val"))
      {
        short pos = parseLegendPosition(XmlHelper.getAttribute(
            legendPos, "val"));
        mgr.setStyleIndex(pos);
      }
    }
    Element overlay = XmlHelper.getChild(legendEl, 
        "c:overlay");
    if (overlay != null)
    {
      if (XmlHelper.hasAttribute(overlay, "val"))
      {
        legend.overlay = XmlHelper.getBoolean(overlay, "val");
      }
    }
    readAreaFormat(legend, legendEl);
  }

  /**
   * An entry without c:idx is ignored. Otherwise the entry at that index is shown, or hidden when
   * c:delete is true, and gets its own text properties with a 9 point default font.
   */
  private void readLegendEntry(
      com.selnotia.chart.GroupContainer legend, ArrayList entries,
      Element legendEntry)
  {
    int idx = -1;
    boolean del = false;
    Element delEl = XmlHelper.getChild(legendEntry, 
        "c:delete");
    if (delEl != null)
    {
      del = XmlHelper.getBoolean(delEl, "val");
    }
    Element idxEl = XmlHelper.getChild(legendEntry, 
        "c:idx");
    if (idxEl != null)
    {
      idx = XmlHelper.getInt(idxEl, "val");
    }
    if (idx == -1)
    {
      return;
    }
    // The index is used on the list without a range check. For example, c:idx 5 with three entries
    // throws IndexOutOfBoundsException, which reaches the catch in readChart.
    com.selnotia.chart.SheetModel.LegendEntry entry = 
        (com.selnotia.chart.SheetModel.LegendEntry) entries.get(idx);
    entry.setVisible(!del);
    Element txPr = XmlHelper.getChild(legendEntry, 
        "c:txPr");
    if (txPr != null)
    {
      readTextBody(
          entry.getLegend().getTextFormat(), 
          createFont(legend, 9), 
          entry, txPr);
    }
  }

  /**
   * Maps legendPos case-insensitively: b to 0, tr to 1, t to 2, r to 3, l to 4. Null or unknown
   * values give 0, the same as bottom.
   */
  private short parseLegendPosition(String pos)
  {
    if (pos != null)
    {
      if (pos.equalsIgnoreCase("b"))
      {
        return 0;
      }
      else if (pos.equalsIgnoreCase("l"))
      {
        return 4;
      }
      else if (pos.equalsIgnoreCase("r"))
      {
        return 3;
      }
      else if (pos.equalsIgnoreCase("t"))
      {
        return 2;
      }
      else if (pos.equalsIgnoreCase("tr"))
      {
        return 1;
      }
      else if (pos.equalsIgnoreCase("r"))
      {
        return 3;
      }
    }
    return 0;
  }

  /**
   * Reads the plot area's layout and fill, then each child in document order. A chart-group
   * element creates or reuses settings of its type and is read by readChartGroup; an axis element
   * goes to readAxis; c:dTable sets the data table format. Axis lookups need the ids that chart
   * groups registered, so group elements have to come before axis elements. Afterwards the series
   * are ordered, the template is finished, groups are placed in slots, and each series is put into
   * the template's list before the chart type is applied.
   */
  private void readPlotArea(
      com.selnotia.chart.ChartTemplate template, Element plotAreaEl) throws com.selnotia.util.XlsException
  {
    readLayout(template.plotAreaFormat, plotAreaEl);
    readAreaFormat(template.plotAreaFormat, plotAreaEl);
    // Series groups of pie, 3D pie, doughnut and of-pie charts. When any were found, they, not
    // axisList, decide template slots 0 and 1.
    ArrayList groups = new ArrayList<>(2);
    boolean is3d = false;
    int shapeType = -1;
    // Bar shape code from the c:shape of c:bar3DChart, 0 when none was read. readChartGroup
    // applies it to series that have no shape of their own.
    int biForm = 0;
    NodeList charts = plotAreaEl.getChildNodes();
    // Becomes true once an axis whose layer style code equals AXIS_TYPE_VALUE has been read.
    // readAxis then switches a later value-type layer out of primary mode and writes its title to
    // slot 1.
    boolean secondaryAxis = false;
    for (int ch = 0; ch < charts.getLength(); ++ch)
    {
      Node item = charts.item(ch);
      if (!(item instanceof Element))
      {
        continue;
      }
      com.selnotia.chart.ChartSettings chartSettings = null;
      boolean stock = false;
      Element chartElem = (Element) item;
      String chartType = XmlHelper.getName(item);
      // Types given to createChartGroup: bar groups 4 or 0 from barType, area 2, line and stock 1,
      // pie and 3D pie 6, doughnut 7, scatter 8, bubble 9, of-pie 10, radar 11, surface 13.
      if ("c:bar3DChart".equals(chartType))
      {
        is3d = true;
        chartSettings = createChartGroup(template
            .getGroup(0), barType(chartElem));
        Element shapeEl = XmlHelper.getChild(chartElem, 
            "c:shape");
        if (shapeEl != null)
        {
          biForm = parseBarShape(XmlHelper.getAttribute(shapeEl, 
              "val"));
        }
      }
      else if ("c:barChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), barType(chartElem));
      }
      else if ("c:area3DChart".equals(chartType))
      {
        is3d = true;
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 2);
      }
      else if ("c:areaChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 2);
      }
      else if ("c:bubbleChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 9);
      }
      else if ("c:doughnutChart".equals(chartType))
      {
        // Pie-like groups are also remembered in groups, which later replaces the axis-based slot
        // placement.
        com.selnotia.chart.ChartSeriesGroup group = template
            .getGroup(0);
        chartSettings = createChartGroup(group, (short) 7);
        groups.add(group);
      }
      else if ("c:line3DChart".equals(chartType))
      {
        is3d = true;
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 1);
      }
      else if ("c:lineChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 1);
      }
      else if ("c:ofPieChart".equals(chartType))
      {
        com.selnotia.chart.ChartSeriesGroup group = template
            .getGroup(0);
        chartSettings = createChartGroup(group, (short) 10);
        groups.add(group);
      }
      else if ("c:pie3DChart".equals(chartType))
      {
        is3d = true;
        com.selnotia.chart.ChartSeriesGroup group = template
            .getGroup(0);
        chartSettings = createChartGroup(group, (short) 6);
        groups.add(group);
      }
      else if ("c:pieChart".equals(chartType))
      {
        com.selnotia.chart.ChartSeriesGroup group = template
            .getGroup(0);
        chartSettings = createChartGroup(group, (short) 6);
        groups.add(group);
      }
      else if ("c:radarChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 11);
      }
      else if ("c:scatterChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 8);
      }
      else if ("c:stockChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 1);
        stock = true;
      }
      else if ("c:surfaceChart".equals(chartType))
      {
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 13);
      }
      else if ("c:surface3DChart".equals(chartType))
      {
        is3d = true;
        chartSettings = createChartGroup(template
            .getGroup(0), (short) 13);
      }
      else if ("c:catAx".equals(chartType))
      {
        // Each axis element is read with the secondary flag as it stands at that point, so the
        // axis order in the document decides which value axis counts as the later one.
        com.selnotia.chart.Chart axis = readAxis(
            AXIS_CAT, secondaryAxis, chartElem);
        if (axis.getStyleCode() == AXIS_TYPE_VALUE)
        {
          secondaryAxis = true;
        }
      }
      else if ("c:valAx".equals(chartType))
      {
        com.selnotia.chart.Chart axis = readAxis(
            AXIS_VAL, secondaryAxis, chartElem);
        if (axis.getStyleCode() == AXIS_TYPE_VALUE)
        {
          secondaryAxis = true;
        }
      }
      else if ("c:dateAx".equals(chartType))
      {
        com.selnotia.chart.Chart axis = readAxis(
            AXIS_DATE, secondaryAxis, chartElem);
        if (axis.getStyleCode() == AXIS_TYPE_VALUE)
        {
          secondaryAxis = true;
        }
      }
      else if ("c:serAx".equals(chartType))
      {
        com.selnotia.chart.Chart axis = readAxis(
            AXIS_SER, secondaryAxis, chartElem);
        if (axis.getStyleCode() == AXIS_TYPE_VALUE)
        {
          secondaryAxis = true;
        }
      }
      else if ("c:dTable".equals(chartType))
      {
        // c:dTable carries only formatting here; its c:spPr is read into the template's data table
        // format.
        readFrameProperties(template.dataTableFormat, chartElem);
      }
      // set3D comes before readChartGroup because readChartGroup copies the flag when it moves the
      // settings to another axis group.
      if (chartSettings != null)
      {
        chartSettings.set3D(is3d);
        readChartGroup(template, chartSettings, chartElem, 
            biForm);
        // applyStockStyle runs after readChartGroup, on settings whose group options have already
        // been read.
        if (stock)
        {
          chartSettings.applyStockStyle();
        }
      }
    }
    // Gives each non-null slot of seriesList its slot position as its order. A slot that throws
    // SheetException is skipped, and the slots after it still get theirs.
    for (int si = 0; si < seriesList.size(); ++si)
    {
      try
      {
        com.selnotia.chart.SeriesData data = 
            (com.selnotia.chart.SeriesData) seriesList.get(si);
        if (data != null)
        {
          data.setOrder(si);
        }
      }
      catch (com.selnotia.util.SheetException e2)
      {
        // skip
      }
    }
    // finishLoading and the two table refreshes run once every series has its order, and before
    // groups are assigned to template slots.
    template.finishLoading();
    chartData.refreshSeries();
    chartData.refreshAxes();
    // With pie-like groups, the first two found fill slots 0 and 1; any further one is not placed.
    if (groups.size() > 0)
    {
      template.setGroup((com.selnotia.chart.ChartSeriesGroup) groups.get(0), 
          0);
      if (groups.size() > 1)
      {
        template.setGroup((com.selnotia.chart.ChartSeriesGroup) groups.get(1), 
            1);
      }
    }
    else
    {
      // Otherwise each axis-owning group goes to slot 0 if it is primary, else slot 1. A later
      // group of the same kind replaces an earlier one in that slot.
      for (int gi = 0; gi < axisList.size(); ++gi)
      {
        com.selnotia.chart.ChartSeriesGroup sg = 
            (com.selnotia.chart.ChartSeriesGroup) axisList.get(gi);
        template.setGroup(sg, sg
            .isPrimary() ? 0 : 1);
      }
    }
    // Each series stands at the place its c:order gives it among the chart's series, is drawn as
    // the type of the chart group it was read into, against the axes of that group, and takes its
    // points from the cells its formulas name; with its type set first, the change of the chart's
    // type leaves it in that chart group.
    for (int si = 0; si < seriesList.size(); ++si)
    {
      com.selnotia.chart.SeriesData data =
          (com.selnotia.chart.SeriesData) seriesList.get(si);
      if (data != null)
      {
        template.getSeriesList(false).setElement(data.getIndex(), data);
        data.setChartType(data.getSettings().getChartType());
        data.setGroupIndex(data.getSettings().getGroup().getGroupIndex());
      }
    }
    // changeType receives the combined type worked out by createChartGroup: the single group type,
    // 5 for mixed groups, or -1 when no chart group was found.
    chartHolder.getChart().changeType(this.chartType, false, true);
    chartHolder.getChart().loadSeries();
  }

  /**
   * Axis kinds passed to readAxis and set by changeChartType: category 0, value 1, date 2, series
   * 3. The switch in readAxis uses the same numbers.
   */
  static int AXIS_CAT = 0;

  static int AXIS_VAL = 1;

  static int AXIS_DATE = 2;

  static int AXIS_SER = 3;

  static int AXIS_NONE = 0;

  /**
   * Style code that readAxis and readPlotArea treat as a value axis when deciding which layer goes
   * secondary.
   */
  static int AXIS_TYPE_VALUE = 1;

  static int AXIS_TYPE_OTHER = 2;

  /**
   * Updates the running chart type, then returns the group's settings for the given type, creating
   * them if needed. Example: a pieChart (6) after a column group (0) differs, so chartType becomes
   * 5. If FormatUtil does not count 6 as combinable, the type drops to 0; that equals the old
   * type, so chartType returns to 0 and the pie's series go into the column settings.
   */
  private com.selnotia.chart.ChartSettings createChartGroup(
      com.selnotia.chart.ChartSeriesGroup group, short type)
  {
    short oldType = this.chartType;
    // different chart types in one plot area make a combination chart
    if (type != oldType)
    {
      if (this.chartType == -1)
      {
        this.chartType = type;
      }
      else
      {
        this.chartType = 5;
      }
    }
    if (chartType == 5 && 
        !com.selnotia.chart.FormatUtil.isCombinable(type))
    {
      type = 0;
      if (type == oldType)
      {
        chartType = type;
      }
    }
    return group.getOrCreateSeries(type);
  }

  /**
   * Makes sure the template has two groups and returns the second. It is used when a chart group
   * names axes that no earlier group has registered.
   */
  private static com.selnotia.chart.ChartSeriesGroup secondaryGroup(com.selnotia.chart.ChartTemplate template)
  {
    template.setGroupCount(2);
    return template.getGroup(1);
  }

  /**
   * Reads one chart-group element into its settings. It registers the axis ids, reads the c:ser
   * series and those inside c:extLst, and applies the 3D bar shape. It then reads group options
   * such as grouping, bar direction, gaps, pie split and up-down bars. When the axes belong to
   * another series group, the settings are moved there.
   */
  private void readChartGroup(com.selnotia.chart.ChartTemplate template, com.selnotia.chart.ChartSettings chartSettings,
      Element chartGroupElem, int biForm) throws com.selnotia.util.SheetException
  {
    short type = chartSettings.getType();
    int axi = 0;
    com.selnotia.chart.ChartSeriesGroup axisGroup = null;
    ArrayList<SeriesEntry> readSeries = new ArrayList<>();
    // The gap width starts at 150 and is replaced only by a c:gapWidth element.
    chartSettings.setGapWidth(150);
    NodeList axIds = XmlHelper.getChildren(chartGroupElem, "c:axId");
    if (axIds != null)
    {
      for (int ai = 0; ai < axIds.getLength(); ++ai)
      {
        int axId = XmlHelper.getInt((Element) axIds
            .item(ai), "val");
        com.selnotia.chart.Chart layer;
        // The first id picks the series group: the group of an axis already registered with that
        // id, else group 0 while no axis group exists, else the secondary group. Example: a bar
        // group with new ids 10 and 20 uses group 0. A following line group with new ids 30 and 40
        // gets group 1, while one reusing 10 and 20 joins group 0.
        if (axi == 0)
        {
          axisGroup = 
            this.axisById.get(String.valueOf(axId)) != null ? ((com.selnotia.chart.Chart) this.axisById
            .get(String.valueOf(axId))).getParentChart()
            : axisList.isEmpty() ? template.getGroup(0) : secondaryGroup(template);
          if (axisGroup != chartSettings.getGroup())
          {
            // a chart group on axes of its own draws its series in the secondary group
            boolean is3D = chartSettings.is3D();
            // Settings of the same chart type in the chosen group replace those readPlotArea
            // created, keeping their 3D flag, and the series read below are added to them.
            chartSettings = axisGroup.getOrCreateSeries(chartSettings.getChartType());
            chartSettings.set3D(is3D);
          }
          if (!this.axisList.contains(axisGroup))
          {
            this.axisList.add(axisGroup);
          }
          // The first id maps to the group's primary layer, the second to its base layer, and any
          // further id to its overlay layer.
          layer = axisGroup.getPrimaryLayer();
        }
        else if (axi == 1)
        {
          layer = axisGroup.getBaseLayer();
        }
        else
        {
          layer = axisGroup.getOverlayLayer();
        }
        // Each id is stored, replacing any earlier entry for the same id with the layer chosen
        // here.
        this.axisById.put(String.valueOf(axId), layer);
        ++axi;
      }
    }
    NodeList series = XmlHelper.getChildren(chartGroupElem, 
        "c:ser");
    if (series != null)
    {
      for (int si = 0; si < series.getLength(); ++si)
      {
        SeriesEntry ent = readSeries(template, 
            (Element) series
            .item(si));
        readSeries.add(ent);
        // Series are added to the settings as they are read, so their order within the group
        // follows the document, not c:order.
        chartSettings.addSeries(ent.getSeries());
      }
    }
    // Series can also sit two levels down in the group's c:extLst, below c:ext and a wrapper
    // element. Each element found there is read as a series, whatever its name.
    Element extLst = XmlHelper.getChild(chartGroupElem, 
        "c:extLst");
    if (extLst != null)
    {
      NodeList exts = XmlHelper.getChildren(extLst, "c:ext");
      for (int ei = 0; ei < exts.getLength(); ++ei)
      {
        NodeList ecs = ((Element) exts
            .item(ei)).getChildNodes();
        for (int eci = 0; eci < ecs.getLength(); ++eci)
        {
          if (!(ecs.item(eci) instanceof Element))
          {
            continue;
          }
          NodeList scs = ((Element) ecs.item(eci))
              .getChildNodes();
          for (int sci = 0; sci < scs.getLength(); ++sci)
          {
            if (!(scs.item(sci) instanceof Element))
            {
              continue;
            }
            Element ec = (Element) scs.item(sci);
            if (ec == null)
            {
              continue;
            }
            if (ec.getTagName().equals("ser"))
            {
            }
            SeriesEntry ent = readSeries(template, 
                ec);
            readSeries.add(ent);
            chartSettings.addSeries(ent.getSeries());
          }
        }
      }
    }
    // The group's 3D bar shape is applied only to series that did not set their own c:shape.
    if (biForm != 0)
    {
      for (SeriesEntry ent : readSeries)
      {
        if (!ent.isLoaded())
        {
          applyShape(ent.getSeries(), biForm);
        }
      }
    }
    Element varyColors = XmlHelper.getChild(chartGroupElem, 
        "c:varyColors");
    if (varyColors != null)
    {
      chartSettings.setVaryColors(XmlHelper.getBoolean(varyColors, 
          "val"));
    }
    Element radarStyle = XmlHelper.getChild(chartGroupElem, 
        "c:radarStyle");
    if (radarStyle != null)
    {
      chartSettings.radarStyle = parseRadarStyle(XmlHelper.getAttribute(radarStyle, 
          "val"));
    }
    Element wireFrame = XmlHelper.getChild(chartGroupElem, 
        "c:wireframe");
    if (wireFrame != null)
    {
      chartSettings.wireframe = XmlHelper.getBoolean(wireFrame, "val");
    }
    Element dropLines = XmlHelper.getChild(chartGroupElem, 
        "c:dropLines");
    if (dropLines != null)
    {
      readShapeProperties(
          chartSettings.getDropLines().getShapeFormat(), dropLines);
    }
    Element gapDepth = XmlHelper.getChild(chartGroupElem, 
        "c:gapDepth");
    if (gapDepth != null)
    {
      chartSettings.setGapDepth(XmlHelper.getInt(gapDepth, "val"));
    }
    // For types other than 0 and 4 (column and bar), only percentStacked and stacked change
    // anything; column and bar groups also accept clustered. Standard and unknown values leave the
    // settings as they are.
    Element grouping = XmlHelper.getChild(chartGroupElem, 
        "c:grouping");
    if (grouping != null)
    {
      if (type != 4 && type != 0)
      {
        int g = parseGrouping(XmlHelper.getAttribute(grouping, 
            "val"));
        switch (g)
        {
        case 1:
          chartSettings.setPercentStacked(true);
          chartSettings.setStacked(true);
          break;

        case 2:
          chartSettings.setStacked(true);
          break;

        default:
          break;
        }
      }
      else
      {
        int g = parseGrouping(XmlHelper.getAttribute(grouping, 
            "val"));
        switch (g)
        {
        case 1:
          chartSettings.setPercentStacked(true);
          chartSettings.setStacked(true);
          break;

        case 2:
          chartSettings.setStacked(true);
          break;

        case 3:
          chartSettings.setClustered(true);
          break;

        case 4:
          chartSettings.setClustered(false);
          break;

        default:
          break;
        }
      }
    }
    Element barDir = XmlHelper.getChild(chartGroupElem, 
        "c:barDir");
    if (barDir != null)
    {
      int bd = parseBarDirection(XmlHelper.getAttribute(barDir, 
          "val"));
      if (bd == BAR_DIR_BAR)
      {
        chartSettings.setChartType((short) 4);
      }
    }
    Element gapWidth = XmlHelper.getChild(chartGroupElem, 
        "c:gapWidth");
    if (gapWidth != null)
    {
      chartSettings.setGapWidth(XmlHelper.getInt(gapWidth, 
          "val"));
    }
    Element overlap = XmlHelper.getChild(chartGroupElem, 
        "c:overlap");
    if (overlap != null)
    {
      // Overlap is stored negated; for example, c:overlap 100 is stored as -100.
      chartSettings.setOverlap(-XmlHelper.getInt(overlap, 
          "val"));
    }
    Element serLines = XmlHelper.getChild(chartGroupElem, 
        "c:serLines");
    if (serLines != null)
    {
      readShapeProperties(chartSettings.getSeriesLines()
          .getShapeFormat(), serLines);
    }
    Element bubbleScale = XmlHelper.getChild(chartGroupElem, 
        "c:bubbleScale");
    if (bubbleScale != null)
    {
      chartSettings.setBubbleScale(XmlHelper.getInt(bubbleScale, 
          "val"));
    }
    Element firstSliceAng = XmlHelper.getChild(chartGroupElem, 
        "c:firstSliceAng");
    if (firstSliceAng != null)
    {
      chartSettings.setFirstSliceAngle(XmlHelper.getInt(firstSliceAng, 
          "val"));
    }
    Element holeSize = XmlHelper.getChild(chartGroupElem, 
        "c:holeSize");
    if (holeSize != null)
    {
      chartSettings.setHoleSize(XmlHelper.getInt(holeSize, 
          "val"));
    }
    Element hiLowLines = XmlHelper.getChild(chartGroupElem, 
        "c:hiLowLines");
    if (hiLowLines != null)
    {
      readShapeProperties(chartSettings.getHighLowLines()
          .getShapeFormat(), hiLowLines);
    }
    Element upDownBars = XmlHelper.getChild(chartGroupElem, 
        "c:upDownBars");
    if (upDownBars != null)
    {
      readUpDownBars(chartSettings, upDownBars);
    }
    Element custSplit = XmlHelper.getChild(chartGroupElem, 
        "c:custSplit");
    if (custSplit != null)
    {
      readSecondPiePoint(chartSettings, custSplit);
    }
    Element ofPieType = XmlHelper.getChild(chartGroupElem, 
        "c:ofPieType");
    if (ofPieType != null)
    {
      chartSettings.setBarOfPie(parseOfPieType(XmlHelper
          .getAttribute(ofPieType, "val")) == OFPIE_BAR);
    }
    Element secondPieSize = XmlHelper.getChild(chartGroupElem, 
        "c:secondPieSize");
    if (secondPieSize != null)
    {
      chartSettings.setSecondPieSize(XmlHelper.getInt(secondPieSize, 
          "val"));
    }
    // splitType stays -1 without c:splitType, and the switch on c:splitPos below then ignores the
    // position.
    short splitType = -1;
    Element splitTypeEl = XmlHelper.getChild(
        chartGroupElem, "c:splitType");
    if (splitTypeEl != null)
    {
      splitType = parseSplitType(XmlHelper.getAttribute(splitTypeEl, 
          "val"));
      // auto turns on automatic splitting. cust, percent, pos and val are stored as split types 3,
      // 2, 0 and 1.
      if (splitType == SPLIT_AUTO)
      {
        chartSettings.setAutoSplit(true);
      }
      else
      {
        chartSettings.setSplitType(splitType);
      }
    }
    Element splitPos = XmlHelper.getChild(chartGroupElem, 
        "c:splitPos");
    if (splitPos != null)
    {
      // c:splitPos is read according to the split type: pos as an integer position, percent as an
      // integer percentage, val as a double value. auto and cust ignore it.
      switch (splitType)
      {
      case 0:
        chartSettings
            .setSplitPosition(XmlHelper.getInt(splitPos, "val"));
        break;

      case 2:
        chartSettings.setSplitPercent(XmlHelper.getInt(splitPos, 
            "val"));
        break;

      case 1:
        chartSettings.setSplitValue(XmlHelper.getDouble(splitPos, 
            "val"));
        break;

      default:
        break;
      }
    }
    // If the settings still belong to a different group from the one the axes chose, they are
    // moved to that group and added to it.
    if (axisGroup != null && axisGroup != chartSettings.getGroup())
    {
      chartSettings.setGroup(axisGroup);
      axisGroup.addSeries(chartSettings);
    }
  }

  /**
   * Codes returned by parseBarDirection. An unknown direction also gives 0, the same as
   * BAR_DIR_BAR.
   */
  static int BAR_DIR_BAR = 0;

  static int BAR_DIR_COL = 1;

  static int OFPIE_BAR = 0;

  static int OFPIE_PIE = 1;

  /**
   * Split codes from parseSplitType; the switch in readChartGroup uses the same numbers as
   * literals.
   */
  static int SPLIT_AUTO = 4;

  static int SPLIT_CUST = 3;

  static int SPLIT_PERCENT = 2;

  static int SPLIT_POS = 0;

  static int SPLIT_VAL = 1;

  /**
   * Null and unknown values give 4, the same as auto.
   */
  private short parseSplitType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("auto"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("cust"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("percent"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("pos"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("val"))
      {
        return 1;
      }
    }
    return 4;
  }

  /**
   * Maps radarStyle case-insensitively: filled 0, marker 1, standard 2. Anything else gives 0.
   */
  private short parseRadarStyle(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("filled"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("marker"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("standard"))
      {
        return 2;
      }
    }
    return 0;
  }

  /**
   * Null or unknown values give OFPIE_BAR, so setBarOfPie receives true unless the value is pie.
   */
  private int parseOfPieType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("bar"))
      {
        return OFPIE_BAR;
      }
      else if (val.equalsIgnoreCase("pie"))
      {
        return OFPIE_PIE;
      }
    }
    return OFPIE_BAR;
  }

  /**
   * Gives shape codes 1 to 6 for box, cone, coneToMax, cylinder, pyramid and pyramidToMax. 0 means
   * no shape, and applyShape ignores it.
   */
  private int parseBarShape(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("box"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("cone"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("coneToMax"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("cylinder"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("pyramid"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("pyramidToMax"))
      {
        return 6;
      }
    }
    return 0;
  }

  /**
   * Turns a shape code into the series' shape type and extent. Box gives type 4 with extent 100;
   * cone and coneToMax give type 48 with extent 1; cylinder gives type 48 and leaves the extent as
   * it was; pyramid and pyramidToMax give type 4 with extent 1.
   */
  private void applyShape(
      com.selnotia.chart.SeriesData series, int shapeType)
  {
    switch (shapeType)
    {
    case 1:
      series.setShapeExtent(100);
      series.setShapeType(4);
      break;

    case 2:
    case 3:
      series.setShapeExtent(1);
      series.setShapeType(48);
      break;

    case 4:
      series.setShapeType(48);
      break;

    case 5:
    case 6:
      series.setShapeExtent(1);
      series.setShapeType(4);
      break;

    default:
      break;
    }
  }

  /**
   * The type of a bar chart group: 4, a bar chart, when its bars run across (barDir "bar"), else
   * 0, a column chart.
   */
  private short barType(Element chartGroupElem)
  {
    Element barDir = XmlHelper.getChild(chartGroupElem, "c:barDir");
    return barDir != null && parseBarDirection(XmlHelper.getAttribute(barDir, "val")) == BAR_DIR_BAR
        ? (short) 4 : (short) 0;
  }

  /**
   * Maps barDir case-insensitively: bar 0, col 1. Null and unknown values give 0.
   */
  private int parseBarDirection(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("bar"))
      {
        return BAR_DIR_BAR;
      }
      else if (val.equalsIgnoreCase("col"))
      {
        return BAR_DIR_COL;
      }
    }
    return 0;
  }

  /**
   * Maps grouping: standard 0, percentStacked 1, stacked 2, clustered 3. Null and unknown values
   * give 0, which readChartGroup treats as no stacking.
   */
  private int parseGrouping(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("standard"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("percentStacked"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("stacked"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("clustered"))
      {
        return 3;
      }
    }
    return 0;
  }

  /**
   * Reads only the first c:secondPiePt of c:custSplit into the settings; further points listed
   * after it are not read.
   */
  private void readSecondPiePoint(
      com.selnotia.chart.ChartSettings chartSettings, Element custSplit)
  {
    Element ptEl = XmlHelper.getChild(custSplit, "c:secondPiePt");
    int index = XmlHelper.getInt(ptEl, "val");
    chartSettings.setSecondPiePoint(index);
  }

  /**
   * The presence of c:upDownBars alone makes them visible. The up and down sets are each shown and
   * given the c:spPr of their own child element.
   */
  private void readUpDownBars(
      com.selnotia.chart.ChartSettings chartSettings, Element upDownBars)
  {
    chartSettings.setUpDownBarsVisible(true);
    Element upBars = XmlHelper.getChild(upDownBars, "c:upBars");
    readDecoration(
        chartSettings.getUpBars(), 
        upBars);
    Element downBars = XmlHelper.getChild(upDownBars, 
        "c:downBars");
    readDecoration(
        chartSettings.getDownBars(), 
        downBars);
  }

  /**
   * Shows the bar set and reads its shape properties from the c:spPr of the given element.
   */
  private void readDecoration(
      com.selnotia.chart.ChartSeriesLink deco, Element upBars)
  {
    deco.setVisible(true);
    readFrameProperties(
        deco, upBars);
  }

  /**
   * The place of a series among the series of the chart, as its c:order gives it: the number of
   * series of a lower order, and of the same order before it in the part.
   */
  private int seriesPlace(Element serieEl, int order)
  {
    // Searches every chart-namespace ser element in the document, not only those of this chart
    // group, so places are counted across all groups.
    NodeList all = serieEl.getOwnerDocument().getElementsByTagNameNS(
        "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
    int place = 0;
    boolean before = true;
    for (int i = 0; i < all.getLength(); ++i)
    {
      Element orderEl = XmlHelper.getChild((Element) all.item(i), "c:order");
      if (all.item(i) == serieEl)
      {
        before = false;
      }
      else if (orderEl != null)
      {
        int other = XmlHelper.getInt(orderEl, "val");
        // Series without c:order are not counted. Example: orders 2, 0, 2 in document order give
        // places 1, 0, 2. The first order-2 series counts only the order-0 one, while the second
        // also counts the earlier order-2 series.
        if (other < order || (other == order && before))
        {
          ++place;
        }
      }
    }
    return place;
  }

  /**
   * Creates a series in the template and reads each child of c:ser in document order. Its cell
   * references go to chartData, keyed by the series index as it stands at that moment. The index
   * is set from c:order only when that child is reached, so a child read before it uses the index
   * createSeries gave. A series with no accepted c:order is appended to seriesList.
   */
  private SeriesEntry readSeries(
      com.selnotia.chart.ChartTemplate template, Element serieEl) throws com.selnotia.util.SheetException
  {
    com.selnotia.chart.SeriesData series = template.createSeries();
    SeriesEntry ent = new SeriesEntry(series);
    boolean appendSeries = true;
    NodeList children = serieEl.getChildNodes();
    for (int ci = 0; ci < children.getLength(); ++ci)
    {
      Node item = children.item(ci);
      if (!(item instanceof Element))
      {
        continue;
      }
      Element chartElem = (Element) item;
      String eleName = XmlHelper.getName(item);
      if (eleName.equalsIgnoreCase("c:idx"))
      {
        int seriesIdx = XmlHelper.getInt(chartElem, 
            "val");
        // The series keeps its place among the rows of the chart's formula table; the index
        // of the file is written back in its place.
        series.customIndex = seriesIdx;
      }
      else if (eleName.equalsIgnoreCase("c:cat"))
      {
        // c:cat and c:xVal are both read as categories, and c:val and c:yVal further down are both
        // read as values.
        readCategories(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:xVal"))
      {
        readCategories(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:order"))
      {
        int order = XmlHelper.getInt(chartElem, "val");
        // a series order can never exceed the number of elements in the part
        int orderLimit = serieEl.getOwnerDocument()
            .getElementsByTagName("*").getLength();
        // An order outside this range counts as missing, and the series is appended instead. A
        // slot already holding a series of the same order is overwritten.
        if (order >= 0 && order < orderLimit)
        {
          if (order >= this.seriesList.size())
          {
            // setSize pads the vector with nulls up to the slot, so that set can reach it.
            this.seriesList.setSize(order + 1);
          }
          this.seriesList.set(order, series);
          series.setIndex(seriesPlace(serieEl, order));
          appendSeries = false;
        }
      }
      else if (eleName.equalsIgnoreCase("c:val"))
      {
        readValues(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:yVal"))
      {
        readValues(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:tx"))
      {
        readSeriesText(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:dLbls"))
      {
        readDataLabels(series, chartElem);
        ent.markPending();
      }
      else if (eleName.equalsIgnoreCase("c:errBars"))
      {
        // Error bars that readErrorBars does not map, which are those with custom values, are kept
        // as serialized XML on the series.
        if (!readErrorBars(series, chartElem))
        {
          series.errorBarXml = serializeElement(chartElem);
        }
      }
      else if (eleName.equalsIgnoreCase("c:trendline"))
      {
        readTrendline(series.addTrendline(), chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:invertIfNegative"))
      {
        series.setInvertIfNegative(XmlHelper.getBoolean(chartElem, "val"));
      }
      else if (eleName.equalsIgnoreCase("c:pictureOptions"))
      {
        readPictureOptions(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:bubbleSize"))
      {
        readBubbleSize(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:bubble3D"))
      {
        series.bubble3D = XmlHelper.getBoolean(chartElem, "val");
      }
      else if (eleName.equalsIgnoreCase("c:marker"))
      {
        // The series index at this point is what createHandle receives for the series marker.
        readMarker(series.markerFormat, chartElem, series.getIndex());
      }
      else if (eleName.equalsIgnoreCase("c:explosion"))
      {
        series.setExplosion(XmlHelper.getInt(chartElem, "val"));
      }
      else if (eleName.equalsIgnoreCase("c:dPt"))
      {
        readDataPoint(series, chartElem);
      }
      else if (eleName.equalsIgnoreCase("c:shape"))
      {
        applyShape(series, 
            parseBarShape(XmlHelper.getAttribute(chartElem, 
                "val")));
        ent.markLoaded();
      }
      else if (eleName.equalsIgnoreCase("c:spPr"))
      {
        // The c:ser element itself is passed, since readFrameProperties looks for its c:spPr
        // child.
        readFrameProperties(series.getFormat(), serieEl);
      }
      else if (eleName.equalsIgnoreCase("c:smooth"))
      {
        series.setSmooth(XmlHelper.getBoolean(chartElem, "val"));
      }
      else if (eleName.equalsIgnoreCase("c:extLst"))
      {
        // Both the raw extension list and the values read from it are kept on the series.
        series.extLstXml = serializeElement(chartElem);
        readSeriesExtensions(series, chartElem);
      }
    }
    if (appendSeries)
    {
      this.seriesList.add(series);
    }
    return ent;
  }

  /**
   * Reads two extensions by local name. datalabelsRange gives the formula of the label range.
   * filteredSeriesTitle marks the title as filtered and stores its text as the series text
   * formula. Other extension elements are left in the raw XML only.
   */
  private void readSeriesExtensions(
      com.selnotia.chart.SeriesData series,
      Element extLst)
  {
    NodeList children = extLst.getChildNodes();
    int j = children.getLength();
    for (int i = 0; i < j; i++)
    {
      if (children.item(i) instanceof Element)
      {
        Element ext = (Element) children.item(i);
        if (ext.getLocalName().equals("ext"))
        {
          NodeList nList = ext.getChildNodes();
          int k = nList.getLength();
          for (int n = 0; n < k; n++)
          {
            if (nList.item(n) instanceof Element)
            {
              Element chartType = (Element) nList.item(n);
              if (chartType.getLocalName().equals("datalabelsRange"))
              {
                String ref = readFormulaText(chartType);
                ref = packageContext.getPartNamer().resolveTokens(ref);
                chartData.setCellFormula(series.getIndex(),
                    REF_LABEL_RANGE, ref);
              }
              else if (chartType.getLocalName().equals(
                  "filteredSeriesTitle"))
              {
                series.filteredTitle = true;
                // The path runs through first children only, four levels down from the extension
                // element, and the text of the last one is used as the formula.
                Element tx = (Element) chartType.getFirstChild();
                if (tx != null)
                {
                  Element strRef = (Element) tx.getFirstChild();
                  if (strRef != null)
                  {
                    Element f = (Element) strRef.getFirstChild();
                    if (f != null)
                    {
                      Element pt = (Element) f.getFirstChild();
                      if (pt != null)
                      {
                        String category = XmlHelper.getText((Element) pt.getFirstChild());
                        category = packageContext.getPartNamer().resolveTokens(category);
                        chartData.setCellFormula(series.getIndex(),
                            REF_TEXT, category);
                      }
                    }
                  }
                }
              }
            }

          }
        }
      }
    }
  }

  /**
   * Reads one c:dPt. The point at c:idx is fetched from the series and reset, then explosion,
   * invert-if-negative, marker and shape properties are applied. A point without c:spPr has its
   * format cleared. Every step after the first depends on c:idx having selected a point.
   */
  private void readDataPoint(com.selnotia.chart.SeriesData series, Element pt)
  {
    com.selnotia.chart.DataPoint dp = null;
    Element idxEl = XmlHelper.getChild(pt, "c:idx");
    if (idxEl != null)
    {
      int idx = XmlHelper.getInt(idxEl, "val");
      dp = series.getPoint(idx);
      dp.reset();
    }
    Element explosion = XmlHelper.getChild(pt, "c:explosion");
    if (explosion != null)
    {
      dp.setExplosion(XmlHelper.getInt(explosion, "val"));
    }
    Element inv = XmlHelper.getChild(pt, 
        "c:invertIfNegative");
    if (inv != null)
    {
      dp.setInvertIfNegative(XmlHelper.getBoolean(inv, "val"));
    }
    Element markerEl = XmlHelper.getChild(pt, "c:marker");
    if (markerEl != null)
    {
      readMarker(dp.getMarkerFormat(), markerEl, series.getIndex());
    }
    Element spPr = XmlHelper.getChild(pt, "c:spPr");
    if (spPr != null)
    {
      readFrameProperties(dp.ensureFormat(), pt);
    }
    else
    {
      dp.clearFormat();
    }
  }

  /**
   * Reads marker size, symbol and the marker's own c:spPr through a handle built from the given
   * number. Symbols map through parseMarkerSymbol.
   */
  private void readMarker(
      com.selnotia.chart.CellFormat cellFormat,
      Element series, int seriesType)
  {
    com.selnotia.chart.CellFormat.FormatHandle mark = cellFormat
        .createHandle(seriesType);
    Element size = XmlHelper.getChild(series, "c:size");
    if (size != null)
    {
      mark.setPointSize(XmlHelper.getInt(size, "val"));
    }
    Element symbolEl = XmlHelper.getChild(series, "c:symbol");
    if (symbolEl != null)
    {
      mark.setHandleAlignment(parseMarkerSymbol(XmlHelper
          .getAttribute(symbolEl, "val")));
    }
    readShapeProperties(mark.getShapeFormat(), series);
  }

  /**
   * none and picture both give 0, as do null and unknown values; for example, auto gives 0.
   */
  private short parseMarkerSymbol(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("circle"))
      {
        return 8;
      }
      else if (val.equalsIgnoreCase("dash"))
      {
        return 7;
      }
      else if (val.equalsIgnoreCase("diamond"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("dot"))
      {
        return 6;
      }
      else if (val.equalsIgnoreCase("none") || 
          val.equalsIgnoreCase("picture"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("plus"))
      {
        return 9;
      }
      else if (val.equalsIgnoreCase("square"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("star"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("triangle"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("x"))
      {
        return 4;
      }
    }
    return 0;
  }

  /**
   * Returns without change when the element has no c:pictureFormat or the series frame holds no
   * picture. Otherwise stack gives 1, stackScale 2 and stretch 3, and any other value leaves the
   * format as it was.
   */
  private void readPictureOptions(
      com.selnotia.chart.SeriesData series,
      Element series2) throws com.selnotia.util.SheetException
  {
    Element picFt = XmlHelper.getChild(series2, "c:pictureFormat");
    com.selnotia.drawing.ImageData picData = series.getFormat().frame
        .getPicture();
    if (picFt == null || picData == null)
    {
      return;
    }
    String fmt = XmlHelper.getAttribute(picFt, "val");
    if (fmt.equalsIgnoreCase("stack"))
    {
      series.pictureFormat = 1;
    }
    else if (fmt.equalsIgnoreCase("stackScale"))
    {
      series.pictureFormat = 2;
    }
    else if (fmt.equalsIgnoreCase("stretch"))
    {
      series.pictureFormat = 3;
    }
  }

  /**
   * Bubble-size references or literals are stored in chartData under REF_LABEL for this series.
   */
  private void readBubbleSize(
      com.selnotia.chart.SeriesData series,
      Element series2) throws com.selnotia.util.SheetException
  {
    readNumericRef(series2, series, REF_LABEL);
  }

  /**
   * Kinds of per-series slot in chartData: series text, values, categories, REF_LABEL (which
   * bubble sizes use here), and the data-label range.
   */
  static int REF_TEXT = 0;

  static int REF_VALUE = 1;

  static int REF_CATEGORY = 2;

  static int REF_LABEL = 3;

  static int REF_LABEL_RANGE = 4;

  private void readValues(com.selnotia.chart.SeriesData series, Element ele)
      throws com.selnotia.util.SheetException
  {
    readNumericRef(ele, series, REF_VALUE);
  }

  /**
   * Literal caches are read by readCacheData either as numbers (LIT_NUM) or as text (LIT_STR).
   */
  static int LIT_NUM = 0;

  static int LIT_STR = 1;

  /**
   * Writes every category form that is present. Multi-level and string references become formulas
   * with part tokens resolved, a string literal becomes cached text, and a number literal or
   * reference goes through readNumericRef.
   */
  private void readCategories(com.selnotia.chart.SeriesData series, Element cat)
      throws com.selnotia.util.SheetException
  {
    Element multiLvlStrRef = XmlHelper.getChild(cat, "c:multiLvlStrRef");
    if (multiLvlStrRef != null)
    {
      String category = readFormulaText(multiLvlStrRef);
      category = packageContext.getPartNamer().resolveTokens(category);
      chartData.setCellFormula(series.getIndex(), REF_CATEGORY,
          category);
    }
    Element strRef = XmlHelper.getChild(cat, "c:strRef");
    if (strRef != null)
    {
      String category = readFormulaText(strRef);
      category = packageContext.getPartNamer()
          .resolveTokens(category);
      chartData.setCellFormula(series.getIndex(), REF_CATEGORY, category);
    }
    Element strLit = XmlHelper.getChild(cat, "c:strLit");
    if (strLit != null)
    {
      readCacheData(chartData, series.getIndex(), REF_CATEGORY, 
          LIT_STR, strLit);
    }
    if (XmlHelper.getChild(cat, "c:numLit") != null)
    {
      readNumericRef(cat, series, REF_CATEGORY);
    }
    if (XmlHelper.getChild(cat, "c:numRef") != null)
    {
      readNumericRef(cat, series, REF_CATEGORY);
    }
  }

  /**
   * Returns the text of an f child, found by findChild rather than by prefixed name; without one,
   * it returns the text of the whole reference element.
   */
  private String readFormulaText(Element ref)
  {
    Element f = XmlHelper.findChild(ref, "f");
    if (f != null)
    {
      return XmlHelper.getText(f);
    }
    return XmlHelper.getText(ref);
  }

  /**
   * Reads c:numRef as a formula with part tokens resolved, then c:numLit as cached numbers, both
   * into the given kind for this series.
   */
  private void readNumericRef(Element series,
      com.selnotia.chart.SeriesData data,
      int valType) throws com.selnotia.util.SheetException
  {
    Element numRef = XmlHelper.getChild(series, "c:numRef");
    if (numRef != null)
    {
      String value = readFormulaText(numRef);
      value = packageContext.getPartNamer().resolveTokens(value);
      chartData.setCellFormula(data.getIndex(), valType, value);
    }
    Element numLit = XmlHelper.getChild(series, "c:numLit");
    if (numLit != null)
    {
      readCacheData(chartData, data.getIndex(), valType, 
          LIT_NUM, numLit);
    }
  }

  /**
   * Equation and R-squared display start on, and are turned off only by an explicit dispEq or
   * dispRSqr of false. Every other option is set only when its element is present, and the shape
   * properties come last.
   */
  private void readTrendline(com.selnotia.chart.Trendline trendline,
      Element trendEl) throws com.selnotia.util.SheetException
  {
    trendline.setDisplayEquation(true);
    trendline.setDisplayRSquared(true);
    Element child = XmlHelper.getChild(trendEl, "c:backward");
    if (child != null)
    {
      trendline.setBackward(XmlHelper.getDouble(child, "val"));
    }
    child = XmlHelper.getChild(trendEl, "c:dispEq");
    if (child != null)
    {
      trendline.setDisplayEquation(XmlHelper.getBoolean(child, "val"));
    }
    child = XmlHelper.getChild(trendEl, "c:dispRSqr");
    if (child != null)
    {
      trendline.setDisplayRSquared(XmlHelper.getBoolean(child, "val"));
    }
    child = XmlHelper.getChild(trendEl, "c:forward");
    if (child != null)
    {
      trendline.setForward(XmlHelper.getDouble(child, "val"));
    }
    child = XmlHelper.getChild(trendEl, "c:intercept");
    if (child != null)
    {
      trendline.setIntercept(XmlHelper.getDouble(child, "val"), false, 
          false);
    }
    child = XmlHelper.getChild(trendEl, "c:name");
    if (child != null)
    {
      trendline.setName(XmlHelper.getText(child), false, false);
    }
    child = XmlHelper.getChild(trendEl, "c:order");
    if (child != null)
    {
      trendline.setOrder(XmlHelper.getInt(child, "val"));
    }
    child = XmlHelper.getChild(trendEl, "c:period");
    if (child != null)
    {
      trendline.setPeriod(XmlHelper.getInt(child, "val"));
    }
    child = XmlHelper.getChild(trendEl, "c:trendlineType");
    if (child != null)
    {
      short type = parseTrendlineType(XmlHelper.getAttribute(child, 
          "val"));
      trendline.trendType = type;
    }
    readShapeProperties(
        trendline.getShapeFormat(), 
        trendEl);
  }

  /**
   * Maps trendlineType: linear -1, poly 0, exp 1, log 2, power 3, movingAvg 4. Null and unknown
   * values give 0, the same as poly.
   */
  private short parseTrendlineType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("exp"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("linear"))
      {
        return -1;
      }
      else if (val.equalsIgnoreCase("log"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("movingAvg"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("poly"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("power"))
      {
        return 3;
      }
    }
    return 0;
  }

  /**
   * Error-bar value types; the number chosen is stored as the selected bars' style index.
   */
  static int ERR_VAL_CUST = 0;

  static int ERR_VAL_FIXED = 2;

  static int ERR_VAL_PERCENT = 1;

  static int ERR_VAL_STDDEV = 3;

  static int ERR_VAL_STDERR = 5;

  /**
   * Direction codes: x 0, y 1. Here 1 selects bars 3 and 4, and any other value selects bars 1 and
   * 2.
   */
  static int ERR_DIR_X = 0;

  static int ERR_DIR_Y = 1;

  /**
   * Which side of the error bars to select: both, minus or plus.
   */
  static int ERR_BOTH = 0;

  static int ERR_MINUS = 1;

  static int ERR_PLUS = 2;

  /**
   * Maps c:errBars onto at most two of the series' error bars. It returns false without touching
   * anything when the value type is custom, so the caller keeps the XML. The defaults are both
   * sides, direction y and a fixed value. Without c:errValType no bar is selected, nothing is
   * changed, and true is returned.
   */
  private boolean readErrorBars(
      com.selnotia.chart.SeriesData series, Element errBars) throws com.selnotia.util.SheetException
  {
    int barType = ERR_BOTH;
    int dir = ERR_DIR_Y;
    int valType = ERR_VAL_FIXED;
    com.selnotia.chart.ErrorBar yMinusFormat = null;
    com.selnotia.chart.ErrorBar yPlusFormat = null;
    Element dirEl = XmlHelper.getChild(errBars, "c:errDir");
    if (dirEl != null)
    {
      dir = parseErrDir(XmlHelper.getAttribute(dirEl, "val"));
    }
    Element barTypeEl = XmlHelper.getChild(errBars, 
        "c:errBarType");
    if (barTypeEl != null)
    {
      barType = parseErrBarType(XmlHelper.getAttribute(barTypeEl, "val"));
    }
    Element valTypeEl = XmlHelper.getChild(errBars, 
        "c:errValType");
    if (valTypeEl != null)
    {
      int t = parseErrValType(XmlHelper.getAttribute(valTypeEl, "val"));
      if (t == ERR_VAL_CUST)
      {
        return false;
      }
      // Bars 1 and 2 belong to x, and 3 and 4 to y. Both sides select the pair, plus selects only
      // the first of it, and minus only the second. Example: errDir y with errBarType plus selects
      // bar 3.
      if (barType == ERR_BOTH)
      {
        yMinusFormat = series.getErrorBar(dir != ERR_DIR_Y ? 1 : 3);
        yPlusFormat = series.getErrorBar(dir != ERR_DIR_Y ? 2 : 4);
      }
      else if (barType == ERR_PLUS)
      {
        yMinusFormat = series.getErrorBar(dir != ERR_DIR_Y ? 1 : 3);
      }
      else if (barType == ERR_MINUS)
      {
        yPlusFormat = series.getErrorBar(dir != ERR_DIR_Y ? 2 : 4);
      }
      if (yMinusFormat != null)
      {
        com.selnotia.chart.LabelSink mgr = yMinusFormat
            .createView((com.selnotia.chart.AbstractLabelCopy) null);
        mgr.setVisible(true);
        mgr.setStyleIndex((short) t);
      }
      if (yPlusFormat != null)
      {
        com.selnotia.chart.LabelSink mgr = yPlusFormat
            .createView((com.selnotia.chart.AbstractLabelCopy) null);
        mgr.setVisible(true);
        mgr.setStyleIndex((short) t);
      }
    }
    Element noEndCap = XmlHelper.getChild(errBars, 
        "c:noEndCap");
    if (noEndCap != null)
    {
      boolean c = XmlHelper.getBoolean(noEndCap, "val");
      if (yMinusFormat != null)
      {
        // noEndCap is inverted: a true val turns end caps off on each selected bar.
        yMinusFormat.setEndCap(!c);
      }
      if (yPlusFormat != null)
      {
        yPlusFormat.setEndCap(!c);
      }
    }
    Element valEl = XmlHelper.getChild(errBars, "c:val");
    if (valEl != null)
    {
      double value = XmlHelper.getDouble(valEl, "val");
      if (yMinusFormat != null)
      {
        yMinusFormat.setValue(value);
      }
      if (yPlusFormat != null)
      {
        yPlusFormat.setValue(value);
      }
    }
    // Shape properties go only to the first selected bar; when both are selected, the second keeps
    // its own.
    if (yMinusFormat != null)
    {
      readShapeProperties(
          yMinusFormat
          .getShapeFormat(), errBars);
    }
    else if (yPlusFormat != null)
    {
      readShapeProperties(
          yPlusFormat
          .getShapeFormat(), errBars);
    }
    return true;
  }

  /**
   * Maps errValType: cust, fixedVal, percentage, stdDev and stdErr to their constants. Null and
   * unknown values give 0, the same as custom, which makes readErrorBars return false.
   */
  private int parseErrValType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("cust"))
      {
        return ERR_VAL_CUST;
      }
      else if (val.equalsIgnoreCase("fixedVal"))
      {
        return ERR_VAL_FIXED;
      }
      else if (val.equalsIgnoreCase("percentage"))
      {
        return ERR_VAL_PERCENT;
      }
      else if (val.equalsIgnoreCase("stdDev"))
      {
        return ERR_VAL_STDDEV;
      }
      else if (val.equalsIgnoreCase("stdErr"))
      {
        return ERR_VAL_STDERR;
      }
    }
    return 0;
  }

  /**
   * Null and unknown values give x, whereas readErrorBars starts from y when c:errDir is absent.
   */
  private int parseErrDir(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("x"))
      {
        return ERR_DIR_X;
      }
      else if (val.equalsIgnoreCase("y"))
      {
        return ERR_DIR_Y;
      }
    }
    return ERR_DIR_X;
  }

  /**
   * Null and unknown values give ERR_BOTH.
   */
  private int parseErrBarType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("both"))
      {
        return ERR_BOTH;
      }
      else if (val.equalsIgnoreCase("minus"))
      {
        return ERR_MINUS;
      }
      else if (val.equalsIgnoreCase("plus"))
      {
        return ERR_PLUS;
      }
    }
    return 0;
  }

  /**
   * Reads the series-level c:dLbls. It applies the common settings with a 9 point default font,
   * then each c:dLbl for single points, then leader-line visibility and format. Finally the
   * extension list is kept as text and scanned for the label-range flag.
   */
  private void readDataLabels(
      com.selnotia.chart.SeriesData series, Element series2)
  {
    com.selnotia.chart.DataLabel dataLabel = series.getDataLabel();
    readDataLabelCommon(series2, dataLabel, createFont(
        chartHolder.textProperties.getFormat(), 9));
    NodeList dbls = XmlHelper.getChildren(series2, 
        "c:dLbl");
    for (int i = 0; dbls != null && i < dbls.getLength(); ++i)
    {
      readDataLabel(series, (Element) dbls.item(i));
    }
    Element leaders = XmlHelper.getChild(series2, 
        "c:showLeaderLines");
    if (leaders != null)
    {
      dataLabel.getLeaderLines().setVisible(
          XmlHelper.getBoolean(leaders, "val"));
    }
    Element leaderLines = XmlHelper.getChild(series2, 
        "c:leaderLines");
    if (leaderLines != null)
    {
      readShapeProperties(
          dataLabel.getLeaderLines().getShapeFormat(), 
          leaderLines);
    }
    Element extLst = XmlHelper.getChild(series2, 
        "c:extLst");
    if (extLst != null)
    {
      dataLabel.formulaText = serializeElement(extLst);
      readDataLabelsExtensions(dataLabel, extLst);
    }
  }

  /**
   * A showDataLabelsRange element with a true val adds flag 32 to the label. Other extension
   * elements are not used here.
   */
  private void readDataLabelsExtensions(
      com.selnotia.chart.DataLabel label, Element extLst)
  {
    NodeList childNodes = extLst.getChildNodes();
    int j = childNodes.getLength();
    for (int i = 0; i < j; i++)
    {
      if (childNodes.item(i) instanceof Element)
      {
        Element ext = (Element) childNodes.item(i);
        if (ext.getLocalName().equals("ext"))
        {
          NodeList nList = ext.getChildNodes();
          int k = nList.getLength();
          for (int n = 0; n < k; n++)
          {
            if (nList.item(n) instanceof Element)
            {
              Element chartType = (Element) nList.item(n);
              if (chartType.getLocalName().equals(
                  "showDataLabelsRange"))
              {
                boolean show = XmlHelper.getBoolean(chartType,
                    "val");
                if (show)
                {
                  label.addFlags((short) 32);
                }
              }
              else if (chartType.getLocalName().equals(
                  "showLeaderLines"))
              {
              }
            }
          }
        }
      }
    }
  }

  /**
   * Shared by series-level and point labels. A true c:delete refreshes the label and sets it to
   * auto text. Each show element with a non-zero val adds its flag: series name 1, category name
   * 2, value 4, percent 8, bubble size 16. A zero val adds nothing and does not clear a flag set
   * before. showLegendKey sets the label's visible field.
   */
  private void readDataLabelCommon(
      Element series2, com.selnotia.chart.DataLabel dataLabel, 
      com.selnotia.style.FontFormat font)
  {
    Element delEl = XmlHelper.getChild(series2, "c:delete");
    if (delEl != null)
    {
      boolean del = XmlHelper.getBoolean(delEl, "val");
      if (del)
      {
        dataLabel.refresh();
        dataLabel.setAutoText(true);
      }
    }
    Element dLblPos = XmlHelper.getChild(series2, 
        "c:dLblPos");
    if (dLblPos != null)
    {
      dataLabel.setAlignment(parseDataLabelPosition(XmlHelper.getAttribute(dLblPos, 
          "val")));
    }
    Element separator = XmlHelper.getChild(series2, 
        "c:separator");
    if (separator != null)
    {
      dataLabel.setSeparator(XmlHelper.getText(separator));
    }
    Element showLegendKey = XmlHelper.getChild(series2, 
        "c:showLegendKey");
    if (showLegendKey != null)
    {
      dataLabel.visible = XmlHelper.getBoolean(showLegendKey, 
          "val");
    }
    Element showVal = XmlHelper.getChild(series2, "c:showVal");
    if (showVal != null)
    {
      int val = XmlHelper.getInt(showVal, "val");
      if (val != 0)
      {
        dataLabel.addFlags((short) 4);
      }
    }
    Element showCatName = XmlHelper.getChild(series2, 
        "c:showCatName");
    if (showCatName != null)
    {
      int val = XmlHelper.getInt(showCatName, "val");
      if (val != 0)
      {
        dataLabel.addFlags((short) 2);
      }
    }
    Element showPercent = XmlHelper.getChild(series2, 
        "c:showPercent");
    if (showPercent != null)
    {
      int val = XmlHelper.getInt(showPercent, "val");
      if (val != 0)
      {
        dataLabel.addFlags((short) 8);
      }
    }
    Element showSerName = XmlHelper.getChild(series2, 
        "c:showSerName");
    if (showSerName != null)
    {
      int val = XmlHelper.getInt(showSerName, "val");
      if (val != 0)
      {
        dataLabel.addFlags((short) 1);
      }
    }
    Element showBubbleSize = XmlHelper.getChild(series2, 
        "c:showBubbleSize");
    if (showBubbleSize != null)
    {
      int val = XmlHelper.getInt(showBubbleSize, "val");
      if (val != 0)
      {
        dataLabel.addFlags((short) 16);
      }
    }
    Element numFmt = XmlHelper.getChild(series2, "c:numFmt");
    if (numFmt != null)
    {
      readNumberFormat(dataLabel.getEffectiveTextStyle(), 
          numFmt);
    }
    Element txPr = XmlHelper.getChild(series2, "c:txPr");
    if (txPr != null)
    {
      // For a linked label, the raw c:txPr is kept as well before its properties are applied.
      if (dataLabel.isLinked())
      {
        dataLabel.textPropertiesXml = serializeElement(txPr);
      }
      readTextBody(dataLabel.getTextStyle(), font, 
          dataLabel.createView((com.selnotia.chart.AbstractLabelCopy) null), txPr);
    }
    Element spPr = XmlHelper.getChild(series2, "c:spPr");
    if (spPr != null)
    {
      readAreaFormat(dataLabel.getEffectiveTextStyle(), 
          series2);
    }
  }

  /**
   * Parses formatCode with the formula table's format context. When the parse fails, the
   * normalized code is kept as literal text. The pattern is added to the table's number formats,
   * and the value that add returns is set on the frame. sourceLinked is applied only when present.
   */
  private void readNumberFormat(
      com.selnotia.chart.ChartFrame format, Element numFmt)
  {
    if (XmlHelper.hasAttribute(numFmt, "formatCode"))
    {
      String formatCode = XmlHelper.getAttribute(numFmt, 
          "formatCode");
      if (formatCode != null)
      {
        com.selnotia.util.RangeSpec cr = new com.selnotia.util.RangeSpec(
            chartData.getFormatContext(), new com.selnotia.util.TextBuffer(
            formatCode));
        com.selnotia.util.FormatPattern df = new com.selnotia.util.FormatPattern();
        // fall back to the normalized format code when it cannot be parsed
        if (!df.parseInto(chartData.getFormatContext(), cr, null, chartData
            .getFormatContext().getOption(1073741828)))
        {
          cr.normalize();
          df.literalText = new com.selnotia.util.TextBuffer(cr
              .toString());
        }
        format.setNumberFormat(chartData.numberFormats.add(df));
      }
    }
    if (XmlHelper.hasAttribute(numFmt, "sourceLinked"))
    {
      boolean sl = XmlHelper.getBoolean(numFmt, 
          "sourceLinked");
      format.setSourceLinked(sl);
    }
  }

  /**
   * Maps dLblPos: outEnd 1, inEnd 2, ctr 3, inBase 4, t 5, b 6, l 7, r 8, bestFit 9. Null and
   * unknown values give 0.
   */
  private short parseDataLabelPosition(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("bestFit"))
      {
        return 9;
      }
      else if (val.equalsIgnoreCase("r"))
      {
        return 8;
      }
      else if (val.equalsIgnoreCase("l"))
      {
        return 7;
      }
      else if (val.equalsIgnoreCase("b"))
      {
        return 6;
      }
      else if (val.equalsIgnoreCase("t"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("inBase"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("ctr"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("inEnd"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("outEnd"))
      {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Starts from the workbook's default font and sets its height to the given size times 20, so 9
   * gives 180. If the frame has a font of its own, that font is then copied over the result.
   */
  private com.selnotia.style.FontFormat createFont(
      com.selnotia.chart.ChartFrame format,
      int daHeight)
  {
    com.selnotia.style.FontFormat font = new com.selnotia.style.FontFormat(this.workbook.getContext());
    font.copyFrom(this.workbook.getFontDefault());
    font.setHeightPoints((short) (int) (daHeight * 20.0));
    if (format.hasFont())
    {
      font.copyFrom(format.getFont());
    }
    return font;
  }

  /**
   * Reads one c:dLbl: the label of the point at c:idx, its layout, the common settings, the rich
   * text or reference in c:tx, and its extension list. Every step depends on c:idx having selected
   * a label.
   */
  private void readDataLabel(
      com.selnotia.chart.SeriesData series,
      Element dLblIl)
  {
    com.selnotia.chart.DataLabel lbl = null;
    Element idxEl = XmlHelper.getChild(dLblIl, "c:idx");
    if (idxEl != null)
    {
      int idx = XmlHelper.getInt(idxEl, "val");
      lbl = series.getDataLabel(idx);
    }
    readLayout(lbl.getEffectiveTextStyle(), dLblIl);
    readDataLabelCommon(dLblIl, lbl, createFont(
        chartHolder.textProperties.getFormat(), 9));
    Element txEL = XmlHelper.getChild(dLblIl, "c:tx");
    if (txEL != null)
    {
      readRichText(lbl
          .createView((com.selnotia.chart.AbstractLabelCopy) null), 
          txEL);
    }
    Element extLst = XmlHelper.getChild(dLblIl, 
        "c:extLst");
    if (extLst != null)
    {
      lbl.formulaText = serializeElement(extLst);
      readDataLabelsExtensions(lbl, extLst);
    }
  }

  /**
   * c:strRef stores the title formula with part tokens resolved and takes the series name from the
   * first cached point. A literal c:v stores its text loosely in the same slot and as the name.
   * When both are present, c:v is applied last.
   */
  private void readSeriesText(
      com.selnotia.chart.SeriesData series, Element ele)
  {
    Element strEl = XmlHelper.getChild(ele, "c:strRef");
    if (strEl != null)
    {
      String title = readFormulaText(strEl);
      title = packageContext.getPartNamer().resolveTokens(title);
      chartData.setCellFormula(series.getIndex(), REF_TEXT, title);
      Element cacheEl = XmlHelper.getChild(strEl, "c:strCache");
      Element ptEl = cacheEl != null ? XmlHelper.getChild(cacheEl, "c:pt") : null;
      Element nameEl = ptEl != null ? XmlHelper.getChild(ptEl, "c:v") : null;
      if (nameEl != null)
        series.setName(XmlHelper.getText(nameEl));
    }
    Element valEl = XmlHelper.getChild(ele, "c:v");
    if (valEl != null)
    {
      chartData.setCellFormulaLoose(series.getIndex(), REF_TEXT, XmlHelper
          .getText(valEl));
      series.setName(XmlHelper.getText(valEl));
    }
  }

  /**
   * Fills the axis layer registered under its c:axId, in this order: style and kind, scaling,
   * crossing, gridlines, tick marks, label position, text, title, fill, number format, deletion,
   * and the options of its kind. An id for the axis or its crossing axis that no chart group
   * registered raises AssertionError.
   */
  private com.selnotia.chart.Chart readAxis(int axisType,
      boolean nextAxisIsValue, Element axisEl) throws com.selnotia.util.XlsException
  {
    com.selnotia.chart.Chart axis = null;
    short wallType = 0;
    com.selnotia.chart.Chart crossAxis = null;
    int wallPos = -1;
    Element idEl = XmlHelper.getChild(axisEl, "c:axId");
    if (idEl != null)
    {
      int id = XmlHelper.getInt(idEl, "val");
      axis = (com.selnotia.chart.Chart) this.axisById.get(String
          .valueOf(id));
      if (axis == null)
      {
        throw new AssertionError();
      }
      // A layer already read returns at once, so a layer named by two axis elements keeps the
      // settings of the first.
      if (!readAxes.add(axis))
      {
        return axis;
      }
      wallType = axis.getStyleCode();
      // A value-type layer met after another value axis leaves primary mode, which marks its group
      // as secondary.
      if (wallType == AXIS_TYPE_VALUE && nextAxisIsValue)
      {
        axis.getParentChart().setPrimaryMode(false);
      }
      axis.changeChartType((short) axisType);
      // Major tick marks are set to outside first, and a c:majorTickMark element further down
      // replaces that.
      axis.setPrimaryMarkerStyle(TICK_MARK_OUT);
    }
    Element crossEl = XmlHelper.getChild(axisEl, "c:crossAx");
    if (crossEl != null)
    {
      int crossId = XmlHelper.getInt(crossEl, "val");
      crossAxis = (com.selnotia.chart.Chart) this.axisById.get(String
          .valueOf(crossId));
      if (crossAxis == null)
      {
        throw new AssertionError();
      }
    }
    Element scaling = XmlHelper.getChild(axisEl, 
        "c:scaling");
    if (scaling != null)
    {
      readScaling(axis, scaling);
    }
    Element crosses = XmlHelper.getChild(axisEl, 
        "c:crosses");
    if (crosses != null)
    {
      // Each crossing choice sets one flag of the axis body, one for max, one for min and one for
      // any other value. No flag is cleared.
      String val = XmlHelper.getAttribute(crosses, "val");
      com.selnotia.chart.AbstractCell crossing = axis.getBody();
      if (val.equalsIgnoreCase("max"))
      {
        crossing.locked = true;
      }
      else if (val.equalsIgnoreCase("min"))
      {
        crossing.bold = true;
      }
      else
      {
        crossing.visible = true;
      }
    }
    Element auto = XmlHelper.getChild(axisEl, "c:auto");
    if (auto != null)
    {
      axis.setColorOverride(Boolean.valueOf(XmlHelper.getBoolean(auto, 
          "val")));
    }
    Element noMLBl = XmlHelper.getChild(axisEl, 
        "c:noMultiLvlLbl");
    if (noMLBl != null)
    {
      axis.setLabelOverride(Boolean.valueOf(XmlHelper.getBoolean(noMLBl, 
          "val")));
    }
    Element crossesAt = XmlHelper.getChild(axisEl, 
        "c:crossesAt");
    if (crossesAt != null)
    {
      // c:crossesAt sets the base value on the body of the crossing axis, not on this axis, so it
      // needs a c:crossAx.
      crossAxis.getBody().setBaseValue(XmlHelper.getDouble(crossesAt, 
          "val"));
    }
    Element majorGrid = XmlHelper.getChild(axisEl, 
        "c:majorGridlines");
    if (majorGrid != null)
    {
      axis.getPrimaryFormat().setVisible(true);
      readShapeProperties(axis.getPrimaryFormat().getShapeFormat(), majorGrid);
    }
    Element minorGrid = XmlHelper.getChild(axisEl, 
        "c:minorGridlines");
    if (minorGrid != null)
    {
      axis.getSecondaryFormat().setVisible(true);
      readShapeProperties(axis.getSecondaryFormat().getShapeFormat(), minorGrid);
    }
    Element majorTick = XmlHelper.getChild(axisEl, 
        "c:majorTickMark");
    if (majorTick != null)
    {
      axis.setPrimaryMarkerStyle(parseTickMarkType(XmlHelper.getAttribute(majorTick, 
          "val")));
    }
    Element minorTick = XmlHelper.getChild(axisEl, 
        "c:minorTickMark");
    if (minorTick != null)
    {
      axis.setSecondaryMarkerStyle(parseTickMarkType(XmlHelper.getAttribute(minorTick, 
          "val")));
    }
    Element tickLbl = XmlHelper.getChild(axisEl, 
        "c:tickLblPos");
    if (tickLbl != null)
    {
      axis.setPrimaryMarkerShape(parseTickLabelPosition(XmlHelper.getAttribute(tickLbl, 
          "val")));
    }
    Element txPr = XmlHelper.getChild(axisEl, "c:txPr");
    if (txPr != null)
    {
      com.selnotia.chart.ChartFrame fmt = axis.getTextFormat();
      readTextBody(fmt, createFont(fmt, 9), axis
          .createView((com.selnotia.chart.AbstractLabelCopy) null), txPr);
    }
    Element titleEl = XmlHelper.getChild(axisEl, 
        "c:title");
    if (titleEl != null)
    {
      com.selnotia.chart.ChartTitle titleHolder = axis.getTitle();
      com.selnotia.chart.TitleTextFormat chartTitle = 
          titleHolder.createView((com.selnotia.chart.AbstractLabelCopy) null);
      // Titles of vertical axes get text orientation 2 before the title is read.
      if (axis.isVertical())
      {
        chartTitle.getTextOptions().setOrientation(2);
      }
      com.selnotia.style.FontFormat font = 
          createFont(axis.getTextFormat(), 
          10);
      String defaultText = null;
      readTitle(titleHolder, font, chartTitle, 
          defaultText, titleEl);
      // Axis titles go to the formula table by the layer's style code and a slot: 1 for a value
      // axis read after another value axis, else 0.
      int axi = 0;
      if (wallType == AXIS_TYPE_VALUE && nextAxisIsValue)
      {
        axi = 1;
      }
      if (chartTitle.isFormula())
      {
        chartData.newAccessor().setFormulaAt(wallType, axi, 
            chartTitle.getText().toString());
      }
      else
      {
        chartData.newAccessor().setTextAt(wallType, axi, 
            chartTitle.getText().toString());
      }
    }
    // The axis's shape properties use its text frame for the line and its axis fill for the fill,
    // with defaults reset first.
    readSpPrWithColor(axis.getTextFormat(), axis.getAxisFill(), axisEl);
    Element numFmt = XmlHelper.getChild(axisEl, "c:numFmt");
    if (numFmt != null)
    {
      readNumberFormat(axis.getTextFormat(), numFmt);
    }
    Element del = XmlHelper.getChild(axisEl, "c:delete");
    if (del != null)
    {
      boolean d = XmlHelper.getBoolean(del, "val");
      if (d)
      {
        axis.setSelected(false);
      }
    }
    // Options by kind. Category and series axes share readCategoryAxisOptions on different bodies.
    // A value axis passes the crossing axis's format only when that axis's body kind is 0, so
    // otherwise c:crossBetween is ignored.
    switch (axisType)
    {
    case 0:
      readCategoryAxisOptions(axisEl, axis.getAxisFormatBody());
      break;
    case 1:
      com.selnotia.chart.AxisFormat crossFormat = null;
      if (crossAxis != null && crossAxis.getBody().getKind() == TICK_LABEL_NONE)
      {
        crossFormat = crossAxis.getAxisFormatBody();
      }
      readValueAxisOptions(axisEl, axis.getMarkerBody(), crossFormat);
      break;
    case 2:
      readDateAxisOptions(axisEl, axis.getBandedBody());
      break;
    case 3:
      readCategoryAxisOptions(axisEl, axis.getTiledBody());
      break;
    default:
      break;
    }
    return axis;
  }

  /**
   * Tick-label position codes returned by parseTickLabelPosition. TICK_LABEL_NONE also serves as
   * the body kind tested for the crossing axis.
   */
  static int TICK_LABEL_NONE = 0;

  static int TICK_LABEL_LOW = 1;

  static int TICK_LABEL_HIGH = 2;

  static int TICK_LABEL_NEXT_TO = 3;

  /**
   * Maps tickLblPos: none 0, low 1, high 2, nextTo 3. Null and unknown values give 0.
   */
  private short parseTickLabelPosition(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("high"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("low"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("nextTo"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("none"))
      {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Tick-mark codes. TICK_MARK_OUT, 2, is the default set by readAxis and matches what
   * parseTickMarkType returns for out.
   */
  static short TICK_MARK_CROSS = 0;

  static short TICK_MARK_IN = 1;

  static short TICK_MARK_NONE = 0;

  static short TICK_MARK_OUT = 2;

  /**
   * Maps tick marks: none 0, in 1, out 2, cross 3. Null and unknown values give 3, the same as
   * cross.
   */
  private short parseTickMarkType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("cross"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("in"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("none"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("out"))
      {
        return 2;
      }
    }
    return 3;
  }

  /**
   * Reads label offset, label skip and tick-mark skip, each only when present, into the given
   * paged body.
   */
  private void readCategoryAxisOptions(Element axisEl,
      com.selnotia.chart.PagedAxis axis) throws com.selnotia.util.XlsException
  {
    Element lblOffset = XmlHelper.getChild(axisEl, 
        "c:lblOffset");
    if (lblOffset != null)
    {
      axis.setLabelOffset(XmlHelper.getInt(lblOffset, "val"));
    }
    Element lblSkip = XmlHelper.getChild(axisEl, 
        "c:tickLblSkip");
    if (lblSkip != null)
    {
      axis.setIndexC(XmlHelper.getInt(lblSkip, "val"));
    }
    Element tickSkip = XmlHelper.getChild(axisEl, 
        "c:tickMarkSkip");
    if (tickSkip != null)
    {
      axis.setIndexD(XmlHelper.getInt(tickSkip, "val"));
    }
  }

  /**
   * Codes returned by parseCrossBetween; only CROSS_BETWEEN is compared against.
   */
  static int CROSS_BETWEEN = 0;

  static int CROSS_MID_CAT = 1;

  /**
   * Null and unknown values give CROSS_BETWEEN.
   */
  private int parseCrossBetween(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("between"))
      {
        return CROSS_BETWEEN;
      }
      else if (val.equalsIgnoreCase("midCat"))
      {
        return CROSS_MID_CAT;
      }
    }
    return CROSS_BETWEEN;
  }

  /**
   * crossBetween is written as a flag on the crossing axis's format, true for between. Major and
   * minor units and the display unit go to this axis's scale. A built-in unit sets codes 1 to 9
   * with a custom part of 0, and c:custUnit sets -1 with its value read as an int. When both
   * appear, the custom unit is applied last.
   */
  private void readValueAxisOptions(Element axisEl,
      com.selnotia.chart.ValueAxisScale valueAxis,
      com.selnotia.chart.AxisFormat crossFormat) throws com.selnotia.util.XlsException
  {
    Element crossBetween = XmlHelper.getChild(axisEl, 
        "c:crossBetween");
    if (crossBetween != null && crossFormat != null)
    {
      crossFormat.setFlagE(parseCrossBetween(XmlHelper.getAttribute(
          crossBetween, "val")) == CROSS_BETWEEN);
    }
    Element maj = XmlHelper
        .getChild(axisEl, "c:majorUnit");
    if (maj != null)
    {
      valueAxis.setDoubleB(XmlHelper.getDouble(maj, "val"));
    }
    Element min = XmlHelper
        .getChild(axisEl, "c:minorUnit");
    if (min != null)
    {
      valueAxis.setDoubleC(XmlHelper.getDouble(min, "val"));
    }
    Element dispUnits = XmlHelper.getChild(axisEl, 
        "c:dispUnits");
    if (dispUnits != null)
    {
      Element unit = XmlHelper.getChild(dispUnits, 
          "c:builtInUnit");
      if (unit != null)
      {
        valueAxis.setDisplayUnit(parseDisplayUnit(XmlHelper.getAttribute(unit, 
            "val")), (short) 0);
      }
      unit = XmlHelper.getChild(dispUnits, "c:custUnit");
      if (unit != null)
      {
        int val = XmlHelper.getInt(unit, "val");
        valueAxis.setDisplayUnit((short) -1, (short) val);
      }
    }
  }

  /**
   * Maps built-in units from hundreds, 1, through trillions, 9, in increasing size. Null and
   * unknown values give 0.
   */
  private short parseDisplayUnit(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("hundreds"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("thousands"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("tenThousands"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("hundredThousands"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("millions"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("tenMillions"))
      {
        return 6;
      }
      else if (val.equalsIgnoreCase("hundredMillions"))
      {
        return 7;
      }
      else if (val.equalsIgnoreCase("billions"))
      {
        return 8;
      }
      else if (val.equalsIgnoreCase("trillions"))
      {
        return 9;
      }
    }
    return 0;
  }

  /**
   * Major and minor units are read as doubles and cut to int, so 1.5 becomes 1. Each time unit
   * maps through parseTimeUnit, and every option is set only when present.
   */
  private void readDateAxisOptions(Element axisEl,
      com.selnotia.chart.DateAxisScale dateAxis) throws com.selnotia.util.SheetException
  {
    Element lblOffset = XmlHelper.getChild(axisEl, 
        "c:lblOffset");
    if (lblOffset != null)
    {
      dateAxis.setLabelOffset(XmlHelper.getInt(lblOffset, "val"));
    }
    Element majorUnit = XmlHelper.getChild(axisEl, 
        "c:majorUnit");
    if (majorUnit != null)
    {
      dateAxis.setMajorUnit((int) XmlHelper.getDouble(majorUnit, 
          "val"));
    }
    Element minorUnit = XmlHelper.getChild(axisEl, 
        "c:minorUnit");
    if (minorUnit != null)
    {
      dateAxis.setMinorUnit((int) XmlHelper.getDouble(minorUnit, 
          "val"));
    }
    Element baseUnit = XmlHelper.getChild(axisEl, 
        "c:baseTimeUnit");
    if (baseUnit != null)
    {
      dateAxis.setBaseUnit(parseTimeUnit(XmlHelper.getAttribute(baseUnit, 
          "val")));
    }
    Element majorUnit2 = XmlHelper.getChild(axisEl, 
        "c:majorTimeUnit");
    if (majorUnit2 != null)
    {
      dateAxis.setMajorTimeUnit(parseTimeUnit(XmlHelper.getAttribute(majorUnit2, 
          "val")));
    }
    Element minorUnit2 = XmlHelper.getChild(axisEl, 
        "c:minorTimeUnit");
    if (minorUnit2 != null)
    {
      dateAxis.setMinorTimeUnit(parseTimeUnit(XmlHelper.getAttribute(minorUnit2, 
          "val")));
    }
  }

  /**
   * Maps time units: days 3, months 5, years 7. Anything else gives 0.
   */
  private short parseTimeUnit(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("days"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("months"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("years"))
      {
        return 7;
      }
    }
    return 0;
  }

  /**
   * The orientation sets the body's selected flag for maxMin and clears it for minMax; since
   * parseOrientation returns ORIENT_MAX_MIN for null or unknown values, those set it too. Body
   * kind 1 then reads value scaling and kind 2 date scaling, while other kinds read only the
   * orientation.
   */
  private void readScaling(
      com.selnotia.chart.Chart xAxis, Element scaling) throws com.selnotia.util.SheetException
  {
    short axisType = xAxis.getBody().getKind();
    Element orientation = XmlHelper.getChild(scaling, 
        "c:orientation");
    if (orientation != null)
    {
      int order = parseOrientation(XmlHelper.getAttribute(orientation, 
          "val"));
      xAxis.getBody().setSelected(order == ORIENT_MAX_MIN);
    }
    switch (axisType)
    {
    case 1:
      readValueScaling(scaling, xAxis
          .getMarkerBody());
      break;
    case 2:
      readDateScaling(scaling, xAxis.getBandedBody());
      break;
    default:
      break;
    }
  }

  /**
   * A c:logBase of any value only turns on flag A; the base itself is not read. Max and min each
   * clear their own flag, F or G, before their value is set.
   */
  private void readValueScaling(
      Element scaling, com.selnotia.chart.ValueAxisScale valueScaling) throws com.selnotia.util.SheetException
  {
    Element logBase = XmlHelper
        .getChild(scaling, "c:logBase");
    if (logBase != null)
    {
      valueScaling.setFlagA(true);
    }
    Element max = XmlHelper.getChild(scaling, 
        "c:max");
    if (max != null)
    {
      valueScaling.setFlagF(false);
      valueScaling.setMax(XmlHelper.getDouble(max, 
          "val"));
    }
    Element min = XmlHelper.getChild(scaling, 
        "c:min");
    if (min != null)
    {
      valueScaling.setFlagG(false);
      valueScaling.setMin(XmlHelper.getDouble(min, 
          "val"));
    }
  }

  /**
   * Codes returned by parseOrientation; only ORIENT_MAX_MIN is compared against.
   */
  static int ORIENT_MAX_MIN = 0;

  static int ORIENT_MIN_MAX = 1;

  private int parseOrientation(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("maxMin"))
      {
        return ORIENT_MAX_MIN;
      }
      else if (val.equalsIgnoreCase("minMax"))
      {
        return ORIENT_MIN_MAX;
      }
    }
    return ORIENT_MAX_MIN;
  }

  /**
   * Max and min each clear their own flag, F or G, before their value is set on the date scale.
   */
  private void readDateScaling(
      Element scaling, com.selnotia.chart.DateAxisScale dateScaling) throws com.selnotia.util.SheetException
  {
    Element max = XmlHelper.getChild(scaling, 
        "c:max");
    if (max != null)
    {
      dateScaling.setFlagF(false);
      dateScaling.setMax(XmlHelper.getDouble(max, "val"));
    }
    Element min = XmlHelper.getChild(scaling, 
        "c:min");
    if (min != null)
    {
      dateScaling.setFlagG(false);
      dateScaling.setMin(XmlHelper.getDouble(min, "val"));
    }
  }

  /**
   * Copies the 3D view through the bridge the options create: rotX, hPercent, rotY, depthPercent
   * and perspective as integers, and rAngAx as the hidden flag.
   */
  private void readView3D(com.selnotia.chart.PlotAreaOptions view3D, Element view3D2)
  {
    com.selnotia.chart.PlotAreaSettings view3DFmt = view3D.createBridge(null);
    Element rotX = XmlHelper.getChild(view3D2, "c:rotX");
    if (rotX != null)
    {
      view3DFmt.setTopMargin(XmlHelper.getInt(rotX, "val"));
    }
    Element hPer = XmlHelper.getChild(view3D2, "c:hPercent");
    if (hPer != null)
    {
      view3DFmt.setBottomMargin(XmlHelper.getInt(hPer, "val"));
    }
    Element rotY = XmlHelper.getChild(view3D2, "c:rotY");
    if (rotY != null)
    {
      view3DFmt.setLeftMargin(XmlHelper.getInt(rotY, "val"));
    }
    Element dPer = XmlHelper.getChild(view3D2, "c:depthPercent");
    if (dPer != null)
    {
      view3DFmt.setSpacing(XmlHelper.getInt(dPer, "val"));
    }
    Element rAngAx = XmlHelper.getChild(view3D2, "c:rAngAx");
    if (rAngAx != null)
    {
      view3DFmt.setHidden(XmlHelper.getBoolean(rAngAx, "val"));
    }
    else
    {
      // Without rAngAx the axes are drawn in perspective.
      view3DFmt.setHidden(false);
    }
    Element perspective = XmlHelper.getChild(view3D2, 
        "c:perspective");
    if (perspective != null)
    {
      view3DFmt.setRightMargin(XmlHelper.getInt(perspective, "val"));
    }
  }

  /**
   * Only a c:manualLayout inside c:layout is read; a layout without one leaves the frame's layout
   * as it was.
   */
  private void readLayout(
      com.selnotia.chart.ChartFrame chartFmt, Element ele)
  {
    Element layout = XmlHelper.getChild(ele, "c:layout");
    if (layout != null)
    {
      Element manualLayout = XmlHelper.getChild(layout, 
          "c:manualLayout");
      if (manualLayout != null)
      {
        readManualLayout(chartFmt, manualLayout);
      }
    }
  }

  /**
   * Reads children in document order. Each mode starts as factor, and a mode element changes how a
   * later size or position is stored. Example: c:xMode edge followed by c:x 0.2 calls setX(0.2),
   * while without c:xMode it calls setXFactor(0.2). A mode element placed after its value has no
   * effect on that value.
   */
  private void readManualLayout(
      com.selnotia.chart.ChartFrame chartFmt,
      Element manualLayout)
  {
    int hMode = LAYOUT_FACTOR;
    int wMode = LAYOUT_FACTOR;
    int xMode = LAYOUT_FACTOR;
    int yMode = LAYOUT_FACTOR;
    com.selnotia.chart.ManualLayout manualLayout2 = chartFmt
        .getLayout().getManualLayout();
    NodeList children = manualLayout.getChildNodes();
    for (int ci = 0; ci < children.getLength(); ++ci)
    {
      Node item = children.item(ci);
      if (!(item instanceof Element))
      {
        continue;
      }
      Element chartElem = (Element) item;
      if ("c:hMode".equals(XmlHelper.getName(item)))
      {
        hMode = readModeValue(chartElem);
      }
      else if ("c:h".equals(XmlHelper.getName(item)))
      {
        double h = XmlHelper.getDouble(chartElem, "val");
        if (hMode == LAYOUT_FACTOR)
        {
          manualLayout2.setHeightFactor(h);
        }
        else
        {
          manualLayout2.setHeight(h);
        }
      }
      else if ("c:wMode".equals(XmlHelper.getName(item)))
      {
        wMode = readModeValue(chartElem);
      }
      else if ("c:w".equals(XmlHelper.getName(item)))
      {
        double w = XmlHelper.getDouble(chartElem, "val");
        if (wMode == LAYOUT_FACTOR)
        {
          manualLayout2.setWidthFactor(w);
        }
        else
        {
          manualLayout2.setWidth(w);
        }
      }
      else if ("c:xMode".equals(XmlHelper.getName(item)))
      {
        xMode = readModeValue(chartElem);
      }
      else if ("c:x".equals(XmlHelper.getName(item)))
      {
        if (xMode == LAYOUT_FACTOR)
        {
          manualLayout2.setXFactor(XmlHelper.getDouble(chartElem, 
              "val"));
        }
        else
        {
          manualLayout2.setX(XmlHelper.getDouble(chartElem, 
              "val"));
        }
      }
      else if ("c:yMode".equals(XmlHelper.getName(item)))
      {
        yMode = readModeValue(chartElem);
      }
      else if ("c:y".equals(XmlHelper.getName(item)))
      {
        if (yMode == LAYOUT_FACTOR)
        {
          manualLayout2.setYFactor(XmlHelper.getDouble(chartElem, 
              "val"));
        }
        else
        {
          manualLayout2.setY(XmlHelper.getDouble(chartElem, 
              "val"));
        }
      }
      else if ("c:layoutTarget".equals(XmlHelper.getName(item)))
      {
        // layoutTarget inner, compared case-insensitively, sets an inner target; any other value,
        // or none, sets an outer one.
        manualLayout2.setInnerTarget("inner"
            .equalsIgnoreCase(XmlHelper.getAttribute(chartElem, 
                "val")));
      }
    }
  }

  private int readModeValue(Element layoutModeEl)
  {
    return parseLayoutModeValue(XmlHelper.getAttribute(
        layoutModeEl, "val"));
  }

  /**
   * Layout modes returned by parseLayoutModeValue.
   */
  static int LAYOUT_EDGE = 0;

  static int LAYOUT_FACTOR = 1;

  /**
   * Null and unknown values give edge, even though an absent mode element leaves factor in
   * readManualLayout.
   */
  private int parseLayoutModeValue(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("edge"))
      {
        return LAYOUT_EDGE;
      }
      else if (val.equalsIgnoreCase("factor"))
      {
        return LAYOUT_FACTOR;
      }
    }
    return LAYOUT_EDGE;
  }

  /**
   * Applies c:rich through a TextBodyParser, then stores the raw formula text of a c:strRef as the
   * format's formula.
   */
  private void readRichText(com.selnotia.chart.TextFormat ln, Element txPrEl)
  {
    Element rich = XmlHelper.getChild(txPrEl, "c:rich");
    if (rich != null)
    {
      TextBodyParser tbp = new TextBodyParser(this.workbook, 
          packageContext.getPartNamer());
      tbp.applyTextBody(ln, rich);
    }
    Element strRef = XmlHelper.getChild(txPrEl, 
        "c:strRef");
    if (strRef != null)
    {
      ln.setFormula(readFormulaText(strRef));
    }
  }

  /**
   * Builds a TextBodyParser from the workbook and part namer, and applies the text body's
   * paragraph properties to the frame and text format, with the given font as the default.
   */
  private void readTextBody(
      com.selnotia.chart.ChartFrame chartFmt, 
      com.selnotia.style.FontFormat daFont, com.selnotia.chart.TextFormat ln, Element txPrEl)
  {
    TextBodyParser tbp = new TextBodyParser(this.workbook, 
        packageContext.getPartNamer());
    tbp.applyParagraph(chartFmt, daFont, ln, txPrEl);
  }

  /**
   * Wraps the format's frame and fill in a shape format and reads the element's c:spPr into it,
   * without resetting defaults first.
   */
  private void readFrameProperties(
      com.selnotia.chart.ChartFormat chartFormat, Element ele)
  {
    readShapeProperties(
        new com.selnotia.chart.ShapeFormatImpl(null, chartFormat
            .getFrame(), chartFormat.getFill()), ele);
  }

  /**
   * Unlike readFrameProperties, this resets the shape format's defaults before reading, so an
   * element without c:spPr still ends up with those defaults.
   */
  private void readAreaFormat(
      com.selnotia.chart.FormatBase chartFormat, Element spPrEl)
  {
    com.selnotia.drawing.ShapeProperties shapeFmt = 
        new com.selnotia.chart.ShapeFormatImpl(
            null, chartFormat.getFrame(), chartFormat.getFill());
    shapeFmt.resetDefaults();
    readShapeProperties(shapeFmt, spPrEl);
  }

  /**
   * Same as readAreaFormat, but with the given fill in place of the format's own.
   */
  private void readSpPrWithColor(
      com.selnotia.chart.FormatBase chartFormat,
      com.selnotia.chart.PageSetup pageSetup, Element spPrEl)
  {
    com.selnotia.drawing.ShapeProperties shapeFmt = new com.selnotia.chart.ShapeFormatImpl(
        null, chartFormat.getFrame(), pageSetup);
    shapeFmt.resetDefaults();
    readShapeProperties(shapeFmt, spPrEl);
  }

  /**
   * Reads the element's c:spPr: gradient, line, no fill, pattern, picture and solid fill, in that
   * order, so when several fills are present the later ones are applied last. An outer shadow
   * turns the shadow on and keeps the effect list as XML. Effect list, 3D scene and shape 3D are
   * also stored raw in the line's attribute map.
   */
  private void readShapeProperties(
      com.selnotia.drawing.ShapeProperties xfrm, Element ele)
  {
    Element spPr = XmlHelper.getChild(ele, "c:spPr");
    if (spPr == null)
    {
      return;
    }
    Element gradFill = XmlHelper.getChild(spPr, 
        "a:gradFill");
    if (gradFill != null)
    {
      readGradientFill(xfrm, gradFill);
    }
    Element ln = XmlHelper.getChild(spPr, "a:ln");
    if (ln != null)
    {
      if (xfrm.hasLine())
      {
        readLineProperties(xfrm.getLine(), ln);
      }
    }
    else if (xfrm.hasLine())
    {
      // A c:spPr without a:ln sets the line to none whenever the shape has a line.
      xfrm.getLine().setNone();
    }
    Element noFill = XmlHelper.getChild(spPr, 
        "a:noFill");
    if (noFill != null)
    {
      if (xfrm.hasFill())
      {
        xfrm.getFill().setNone();
      }
    }
    Element pattFill = XmlHelper.getChild(spPr, 
        "a:pattFill");
    if (pattFill != null)
    {
      readPatternFill(xfrm, pattFill);
    }
    Element blipFill = XmlHelper.getChild(spPr, 
        "a:blipFill");
    if (blipFill != null)
    {
      readBlipFill(xfrm, blipFill);
    }
    Element solidFill = XmlHelper.getChild(spPr, 
        "a:solidFill");
    if (solidFill != null)
    {
      readSolidFill(xfrm, solidFill);
    }
    Element effect = XmlHelper.getChild(spPr, 
        "a:effectLst");
    if (effect != null)
    {
      Element shadowLst = XmlHelper.getChild(effect, 
          "a:outerShdw");
      if (shadowLst != null)
      {
        xfrm.setShadow(true);
        xfrm.setShadowXml(serializeElement(effect));
      }
    }
    HashMap props = xfrm.getLine().getAttributes();
    String[] effects = { "a:effectLst", "a:scene3d", 
        "a:sp3d" };
    for (String effect2 : effects)
    {
      Element effectEl = XmlHelper.getChild(spPr, effect2);
      if (effectEl != null)
      {
        props.put(effect2, serializeElement(effectEl));
      }
    }
  }

  /**
   * Takes the colour of the first gradient stop as the fill colour and keeps the whole gradient as
   * XML; without a stop list or a stop, nothing changes.
   */
  private void readGradientFill(
      com.selnotia.drawing.ShapeProperties xfrm, Element gradFill)
  {
    Element gsLst = XmlHelper.getChild(gradFill, "a:gsLst");
    if (gsLst == null)
    {
      return;
    }
    Element gsElement = XmlHelper.getChild(gsLst, "a:gs");
    if (gsElement == null)
    {
      return;
    }
    com.selnotia.style.RgbColor color = parseColor(gsElement);
    com.selnotia.chart.PageSetup format = xfrm.getFill();
    format.setColor(color);
    format.setGradientXml(serializeElement(gradFill));
  }

  /**
   * Same as readGradientFill, but on a line format: the first stop's colour and the gradient XML.
   */
  private void readLineGradient(
      com.selnotia.chart.PageSetup format, Element gradFill)
  {
    Element gsLst = XmlHelper.getChild(gradFill, "a:gsLst");
    if (gsLst == null)
    {
      return;
    }
    Element gsElement = XmlHelper.getChild(gsLst, "a:gs");
    if (gsElement == null)
    {
      return;
    }
    com.selnotia.style.RgbColor color = parseColor(gsElement);
    com.selnotia.chart.PageSetup fillFormat = format;
    fillFormat.setColor(color);
    fillFormat.setGradientXml(serializeElement(gradFill));
  }

  /**
   * Both colours start as RgbColor(0) and are replaced only when their element is present; the
   * preset goes through parsePatternType.
   */
  private void readPatternFill(
      com.selnotia.drawing.ShapeProperties xfrm, Element pattFill)
  {
    int pattern = parsePatternType(XmlHelper.getAttribute(pattFill, 
        "prst"));
    com.selnotia.style.RgbColor fore = new com.selnotia.style.RgbColor(0);
    com.selnotia.style.RgbColor back = new com.selnotia.style.RgbColor(0);
    Element foreEl = XmlHelper.getChild(pattFill, "a:fgClr");
    if (foreEl != null)
    {
      fore = parseColor(foreEl);
    }
    Element backEl = XmlHelper.getChild(pattFill, "a:bgClr");
    if (backEl != null)
    {
      back = parseColor(backEl);
    }
    xfrm.getFill().setPattern(pattern, fore, back);
  }

  /**
   * Finds the blip by local name, resolves its r:embed through the chart's relationships, and
   * records the id so readChart removes it afterwards. The target is resolved against
   * xl/drawings/, its bytes read from the package, and the image interned in the workbook before
   * being set as the fill's picture. Any failure while reading the image is ignored, and the fill
   * is then left without a picture.
   */
  private void readBlipFill(
      com.selnotia.drawing.ShapeProperties xfrm, Element blipFill)
  {
    Element blip = XmlHelper.findChild(blipFill, "blip");
    if (blip != null)
    {
      String relId = XmlHelper.getAttribute(blip, "r:embed");
      Relationship r = 
          this.chartHolder.getChart().relationships.getById(relId);
      com.selnotia.chart.PageSetup format = xfrm.getFill();
      if (pendingRelIds == null)
      {
        pendingRelIds = new ArrayList<>();
      }
      pendingRelIds.add(relId);
      String path = OoxmlPartBase
          .resolveXlPath(r.getId());
      try
      {
        String partPath = OoxmlPartBase.resolvePartPath(
            "xl/drawings/", path);
        byte[] picBytes = this.packageContext.readPart(partPath);
        com.selnotia.drawing.ImageData sheetPicData = 
            new com.selnotia.drawing.ImageData(picBytes);
        sheetPicData.setPath(partPath);
        format.setPicture(
            this.workbook.namedRanges
            .intern(sheetPicData));
      }
      catch (Exception e1)
      {
        // ignored
      }
    }
  }

  /**
   * Only shapes with a fill are changed. An alpha modifier, in thousandths of a percent, becomes a
   * transparency: alpha 25000 gives 1 - 0.25 = 0.75. An alpha of 0 leaves the transparency
   * unchanged. The colour is cast to TransformedColor, so parseColor has to return one here.
   */
  private void readSolidFill(
      com.selnotia.drawing.ShapeProperties xfrm, Element solidFill)
  {
    if (xfrm.hasFill())
    {
      com.selnotia.style.RgbColor color = parseColor(solidFill);
      com.selnotia.chart.PageSetup fillFormat = xfrm.getFill();
      fillFormat.setColor(color);
      int alpha = 0;
      com.selnotia.style.TransformedColor tc = (com.selnotia.style.TransformedColor) color;
      if (tc.modifiers.containsKey(
          com.selnotia.style.ColorTransform.alpha))
      {
        alpha = (Integer) tc.modifiers
            .get(com.selnotia.style.ColorTransform.alpha);
        if (alpha != 0)
        {
          fillFormat.setTransparency(1.0F - alpha / 100000.0F);
        }
      }
    }
  }

  /**
   * Reads a colour element with a new ColorReader, which resolves it with the part namer and the
   * workbook.
   */
  public com.selnotia.style.RgbColor parseColor(Element fgClr)
  {
    com.selnotia.style.color.ColorReader reader = new com.selnotia.style.color.ColorReader();
    return reader.read(fgClr, packageContext.getPartNamer(),
        this.workbook);
  }

  /**
   * Width is read as an int from w, and cap, cmpd and algn are kept as raw attributes. noFill sets
   * the line to none, solidFill sets style 1 and the colour, and a gradient fill is read like a
   * fill gradient. With none of those three, the line becomes automatic; a:round sets round joins.
   */
  private void readLineProperties(
      com.selnotia.chart.PageSetup lineFormat, Element line)
  {
    if (XmlHelper.hasAttribute(line, "w"))
    {
      lineFormat.setWidth(XmlHelper.getInt(line, "w"));
    }
    HashMap props = lineFormat.getAttributes();
    String[] linePr = { "cap", "cmpd", "algn" };
    for (String p : linePr)
    {
      if (XmlHelper.hasAttribute(line, p))
      {
        props.put(p, XmlHelper.getAttribute(line, p));
      }
    }
    Element noFill = XmlHelper.getChild(line, 
        "a:noFill");
    if (noFill != null)
    {
      lineFormat.setNone();
    }
    Element solidFill = XmlHelper.getChild(line, 
        "a:solidFill");
    if (solidFill != null)
    {
      lineFormat.setStyleCode((short) 1);
      lineFormat.setColor(parseColor(solidFill));
    }
    Element dash = XmlHelper.getChild(line, 
        "a:prstDash");
    if (dash != null && noFill == null)
    {
      int d = parseDashStyle(XmlHelper.getAttribute(dash, "val"));
      // The dash is read after the solid fill, so a solidFill with prstDash dash ends with style
      // 4, not 1.
      lineFormat.setStyleCode((short) d);
    }
    Element gradFill = XmlHelper.getChild(line, 
        "a:gradFill");
    if (gradFill != null)
    {
      readLineGradient(lineFormat, gradFill);
    }
    if (gradFill == null && solidFill == null && noFill == null)
    {
      lineFormat.setAutomatic();
    }
    Element round = XmlHelper.getChild(line, "a:round");
    if (round != null)
    {
      lineFormat.setRoundJoin(true);
    }
  }

  /**
   * Maps dashes: solid 1, dot and sysDot 2, sysDash 3, dash 4, dashDot and sysDashDot 5, lgDash 6,
   * lgDashDot 7, lgDashDotDot 8, sysDashDotDot 9. Null and unknown values give 1.
   */
  private int parseDashStyle(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("solid"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("sysDot") || 
          val.equalsIgnoreCase("dot"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("sysDash"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("dash"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("dashDot") || 
          val.equalsIgnoreCase("sysDashDot"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("lgDash"))
      {
        return 6;
      }
      else if (val.equalsIgnoreCase("lgDashDot"))
      {
        return 7;
      }
      else if (val.equalsIgnoreCase("lgDashDotDot"))
      {
        return 8;
      }
      else if (val.equalsIgnoreCase("sysDashDotDot"))
      {
        return 9;
      }
    }
    return 1;
  }

  /**
   * Maps preset patterns to codes 0 to 47. Some pairs share a code: vert and ltVert 3, lgGrid and
   * cross 15, wdDnDiag and dnDiag 34, openDmnd and diagCross 39, wdUpDiag and upDiag 42. Null and
   * unknown values give 0, the same as pct5.
   */
  private int parsePatternType(String val)
  {
    if (val != null)
    {
      if (val.equalsIgnoreCase("pct5"))
      {
        return 0;
      }
      else if (val.equalsIgnoreCase("pct50"))
      {
        return 1;
      }
      else if (val.equalsIgnoreCase("ltDnDiag"))
      {
        return 2;
      }
      else if (val.equalsIgnoreCase("vert") || 
          val.equalsIgnoreCase("ltVert"))
      {
        return 3;
      }
      else if (val.equalsIgnoreCase("dashDnDiag"))
      {
        return 4;
      }
      else if (val.equalsIgnoreCase("zigZag"))
      {
        return 5;
      }
      else if (val.equalsIgnoreCase("divot"))
      {
        return 6;
      }
      else if (val.equalsIgnoreCase("smGrid"))
      {
        return 7;
      }
      else if (val.equalsIgnoreCase("pct10"))
      {
        return 8;
      }
      else if (val.equalsIgnoreCase("pct60"))
      {
        return 9;
      }
      else if (val.equalsIgnoreCase("ltUpDiag"))
      {
        return 10;
      }
      else if (val.equalsIgnoreCase("horz"))
      {
        return 11;
      }
      else if (val.equalsIgnoreCase("dashUpDiag"))
      {
        return 12;
      }
      else if (val.equalsIgnoreCase("wave"))
      {
        return 13;
      }
      else if (val.equalsIgnoreCase("dotGrid"))
      {
        return 14;
      }
      else if (val.equalsIgnoreCase("lgGrid") || 
          val.equalsIgnoreCase("cross"))
      {
        return 15;
      }
      else if (val.equalsIgnoreCase("pct20"))
      {
        return 16;
      }
      else if (val.equalsIgnoreCase("pct70"))
      {
        return 17;
      }
      else if (val.equalsIgnoreCase("dkDnDiag"))
      {
        return 18;
      }
      else if (val.equalsIgnoreCase("narVert"))
      {
        return 19;
      }
      else if (val.equalsIgnoreCase("dashHorz"))
      {
        return 20;
      }
      else if (val.equalsIgnoreCase("diagBrick"))
      {
        return 21;
      }
      else if (val.equalsIgnoreCase("dotDmnd"))
      {
        return 22;
      }
      else if (val.equalsIgnoreCase("smCheck"))
      {
        return 23;
      }
      else if (val.equalsIgnoreCase("pct25"))
      {
        return 24;
      }
      else if (val.equalsIgnoreCase("pct75"))
      {
        return 25;
      }
      else if (val.equalsIgnoreCase("dkUpDiag"))
      {
        return 26;
      }
      else if (val.equalsIgnoreCase("narHorz"))
      {
        return 27;
      }
      else if (val.equalsIgnoreCase("dashVert"))
      {
        return 28;
      }
      else if (val.equalsIgnoreCase("horzBrick"))
      {
        return 29;
      }
      else if (val.equalsIgnoreCase("shingle"))
      {
        return 30;
      }
      else if (val.equalsIgnoreCase("lgCheck"))
      {
        return 31;
      }
      else if (val.equalsIgnoreCase("pct30"))
      {
        return 32;
      }
      else if (val.equalsIgnoreCase("pct80"))
      {
        return 33;
      }
      else if (val.equalsIgnoreCase("wdDnDiag") || 
          val.equalsIgnoreCase("dnDiag"))
      {
        return 34;
      }
      else if (val.equalsIgnoreCase("dkVert"))
      {
        return 35;
      }
      else if (val.equalsIgnoreCase("smConfetti"))
      {
        return 36;
      }
      else if (val.equalsIgnoreCase("weave"))
      {
        return 37;
      }
      else if (val.equalsIgnoreCase("trellis"))
      {
        return 38;
      }
      else if (val.equalsIgnoreCase("openDmnd") || 
          val.equalsIgnoreCase("diagCross"))
      {
        return 39;
      }
      else if (val.equalsIgnoreCase("pct40"))
      {
        return 40;
      }
      else if (val.equalsIgnoreCase("pct90"))
      {
        return 41;
      }
      else if (val.equalsIgnoreCase("wdUpDiag") || 
          val.equalsIgnoreCase("upDiag"))
      {
        return 42;
      }
      else if (val.equalsIgnoreCase("dkHorz"))
      {
        return 43;
      }
      else if (val.equalsIgnoreCase("lgConfetti"))
      {
        return 44;
      }
      else if (val.equalsIgnoreCase("plaid"))
      {
        return 45;
      }
      else if (val.equalsIgnoreCase("sphere"))
      {
        return 46;
      }
      else if (val.equalsIgnoreCase("solidDmnd"))
      {
        return 47;
      }
    }
    return 0;
  }

  /**
   * Builds a one-row grid sized by c:ptCount and puts each c:pt value at its idx attribute, or at
   * its position when it has none. Points without c:v, or with an index outside the grid, are
   * dropped. refType 0 reads numbers and 1 reads text. Example: ptCount 3 with points at idx 0 and
   * 2 fills cells 0 and 2 and leaves 1 empty. An XlsException from the table is rethrown as
   * SheetException.
   */
  private void readCacheData(
      FormulaTable claListener,
      int seriesId, int valType, int refType, Element parent) throws com.selnotia.util.SheetException
  {
    com.selnotia.util.CellGrid resultSet = new com.selnotia.util.CellGrid();
    Element ptCountEl = XmlHelper.getChild(parent, 
        "c:ptCount");
    if (ptCountEl != null)
    {
      int ptCount = XmlHelper.getInt(ptCountEl, "val");
      resultSet.resize(1, ptCount);
    }
    NodeList ptEls = XmlHelper.getChildren(parent, "c:pt");
    if (ptEls != null)
    {
      for (int pi = 0; pi < ptEls.getLength(); ++pi)
      {
        Element ptEl = (Element) ptEls.item(pi);
        com.selnotia.util.CellValue cellDataValue = new com.selnotia.util.CellValue();
        Element vEl = XmlHelper.getChild(ptEl, "c:v");
        if (vEl == null)
        {
          continue;
        }
        int idx = XmlHelper.hasAttribute(ptEl, "idx")
            ? XmlHelper.getInt(ptEl, "idx") : pi;
        if (idx < 0 || idx >= resultSet.cells[0].length)
        {
          continue;
        }
        switch (refType)
        {
        case 0:
          cellDataValue.setNumber(XmlHelper.getNumber(vEl));
          break;
        case 1:
          cellDataValue.setText(XmlHelper.getText(vEl));
          break;
        default:
          break;
        }
        resultSet.cells[0][idx] = cellDataValue;
      }
    }
    try
    {
      claListener.setCellValue(seriesId, valType, resultSet);
    }
    catch (com.selnotia.util.XlsException ex)
    {
      throw new com.selnotia.util.SheetException(ex);
    }
  }

  /**
   * Serializes the element with a default Transformer and keeps the text after the first '?>',
   * where the XML declaration it writes ends. On failure it prints the trace and returns null.
   */
  private String serializeElement(Element element)
  {
    try
    {
      StringWriter sw = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(
          new DOMSource(element),
          new StreamResult(sw));
      String string = sw.toString();
      string = string.substring(string.indexOf("?>") + 2);
      return string;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
