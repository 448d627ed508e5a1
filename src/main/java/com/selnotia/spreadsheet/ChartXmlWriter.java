/*
 * Turns a prepared chart model into DrawingML chart-part XML, a c:chartSpace document written into
 * a StringWriter. writeChart is the entry point. It recalculates the chart's formula table and
 * prepares the chart, then stores the run, the formula table, the workbook, the parent drawing
 * writer and the 3D flag in fields for the private helpers to read. It then descends from the
 * chart body to the plot area, chart groups, series, points, labels and axes, and ends at shape
 * properties and fills. The helpers rely on those fields, so they only work after writeChart has
 * set them. XML fragments stored on the model are spliced in verbatim at several points instead of
 * being regenerated.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.AbstractLabelCopy;
import com.selnotia.chart.AbstractCell;
import com.selnotia.chart.CellFormat;
import com.selnotia.chart.Chart;
import com.selnotia.chart.ChartSeriesGroup;
import com.selnotia.chart.PagedAxis;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartFrame;
import com.selnotia.chart.ChartLine;
import com.selnotia.chart.ChartSeriesLink;
import com.selnotia.chart.ChartSettings;
import com.selnotia.chart.ShapeFormatImpl;
import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.ChartTemplate;
import com.selnotia.chart.ChartTitle;
import com.selnotia.chart.DataLabel;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.DateAxisScale;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.FormatBase;
import com.selnotia.chart.PageSetup;
import com.selnotia.chart.GroupContainer;
import com.selnotia.chart.LabelFlags;
import com.selnotia.chart.LabelListProvider;
import com.selnotia.chart.LabelPainter;
import com.selnotia.chart.ManualLayout;
import com.selnotia.chart.SeriesData;
import com.selnotia.chart.SheetModel;
import com.selnotia.chart.TextFormat;
import com.selnotia.chart.TitleTextFormat;
import com.selnotia.chart.Trendline;
import com.selnotia.chart.ValueAxisScale;
import com.selnotia.chart.PlotAreaOptions;
import com.selnotia.chart.PlotAreaSettings;
import com.selnotia.drawing.ImageData;
import com.selnotia.drawing.ShapeProperties;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TransformedColor;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.pivot.PivotTableAccess;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatContext;
import com.selnotia.util.FormatPattern;
import com.selnotia.util.StringUtil;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import com.selnotia.ss.Workbook;

/**
 * Holds the state of the chart currently being written; every field is reassigned by writeChart
 * and then read by the helpers it calls.
 */
public class ChartXmlWriter {
	/**
	 * Run whose chart is being written; writeFill uses it to reach the chart's relationship set
	 * when registering picture fills.
	 */
	private TextRun chartSheet;
	/**
	 * Formula table of the chart; it supplies series name references, category and value
	 * references, literal arrays, title formulas and value types.
	 */
	private FormulaTable chartBook;
	/**
	 * Used for palette lookups in colorHex and handed to every DrawingTextWriter created here.
	 */
	private Workbook workbook;
	/**
	 * Captured once per chart from the plot area; pie, line, label-position and bubble3D logic
	 * read it, while area, bar and axis-id writers ask their own chart group instead.
	 */
	private boolean is3D; //if chart is 3D or not
	/**
	 * Drawing writer that stores picture-fill images and returns the target path used for the
	 * image relationship.
	 */
	private SheetDrawingWriter chartParent;
		
	public void writeChart(SheetDrawingWriter sdw,StringWriter out,TextRun chartSheet) {
		XmlWriter w = new XmlWriter(out);
		SheetImpl sheet = chartSheet.getSheet();
		workbook = sheet.getBook();
		
		chartBook = chartSheet.getFormulaTable();
		
		// The table is recalculated and the chart prepared before anything is written, because
		// series references, literal arrays and titles are all read from this table later.
		chartBook.recalculate();
		chartSheet.getChart().prepare();
		// These fields must be set before any helper runs; writeFill, for example, dereferences
		// both chartSheet and chartParent.
		this.chartSheet=chartSheet;
		chartParent = sdw;
		
		is3D=this.chartSheet.getChart().getPlotArea().is3D();
		
		w.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		w.startElement("c:chartSpace");
		w.attribute("xmlns:c","http://schemas.openxmlformats.org/drawingml/2006/chart");
		w.attribute("xmlns:a","http://schemas.openxmlformats.org/drawingml/2006/main");
		w.attribute("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		
		// date1904 is always written as 0 and lang as en-US, whatever the workbook holds.
		w.element("c:date1904","val","0");
		w.element("c:lang","val","en-US");
		// roundedCorners is a Boolean where null counts as false, so the element is always present
		// with 1 or 0.
		if(chartSheet.roundedCorners!=null && chartSheet.roundedCorners) w.element("c:roundedCorners","val","1");
		else w.element("c:roundedCorners","val","0");
		
		int iStyle = chartSheet.getStyle();
		// A style of 0 means no c:style element at all.
		if (iStyle!=0) w.element("c:style","val",String.valueOf(iStyle));

		writeExtraXml(chartSheet,w);
		writePivotSource(chartSheet,w);
		writeChartBody(chartSheet,w);
		writeFrameShape(chartSheet.getChart().shapeFormat,w);
		// The null cast picks the createView overload that takes an AbstractLabelCopy; the same
		// idiom recurs wherever a text view is built.
		writeTxPrWithFormat(this.chartSheet.textProperties.getFormat(), chartSheet.textProperties.createView((AbstractLabelCopy)null), w);
		// Print settings go only into charts embedded in a worksheet, not into charts on a chart
		// sheet.
		if (!sheet.isChartSheet())
			writePrintSettings(chartSheet.getChart().getPrintSetup(), w);
		writePivotExtension(chartSheet, w); //c:ext
		writeUserShapes(chartSheet, w);
		
		writeChartRawXml(chartSheet, w);
		w.endElement();
	}
	
	/**
	 * Splices the chart's stored extra XML verbatim right after the header elements; nothing is
	 * written when it is null.
	 */
	private void writeExtraXml(TextRun tr, XmlWriter w){
		String extraXml = tr.getChart().getExtraXml();
		if (extraXml!=null)
			w.writeXml(extraXml,true);
	}
	
	/**
	 * Emits c:userShapes only when the chart has a chartUserShapes relationship, using the id of
	 * the first one found.
	 */
	private void writeUserShapes(TextRun tr, XmlWriter w) {
		Relationships rels = tr.getChart().relationships;
		if (rels != null) {
			Relationship r = rels.findFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes");
			if (r != null)
				w.element("c:userShapes", "r:id", r.getId());
		}
	}
	
	/**
	 * Two independent sources feed this: a stored pivotSource fragment and a live pivot table, and
	 * both are written when both exist.
	 */
	private void writePivotSource(TextRun tr, XmlWriter w){
		String iPivot = tr.getChart().getPivotSourceXml();
		if (iPivot!=null) w.writeXml(iPivot,true);
		
		PivotTableAccess pivot = tr.getChart().getPivotTable();
		if (pivot != null)
		{
			SheetImpl sheet = pivot.getSheet().getSheet();
			if(sheet==null)
				sheet = tr.getSheet();
			// Example: sheet "Data" with location "A3:D20" gives the name "[0]Data!A3:D20"; the
			// chart's own sheet stands in when the pivot's sheet resolves to null.
			String pivotstr = "[0]"+sheet.getName()+"!"+pivot.getLocation();
			
			w.startElement("c:pivotSource");
			w.textElement("c:name",pivotstr);
			w.endElement();
		}
	}
	
	/**
	 * Stored raw chart XML is appended last, just before c:chartSpace closes.
	 */
	private void writeChartRawXml(TextRun tr, XmlWriter w) {
		String mRaw = tr.getChart().rawXml;
		if (mRaw!=null) 
			w.writeXml(mRaw,true);
	}
	
	/**
	 * When a pivot table is attached, a fixed extLst block with pivot drop-zone options is written
	 * as one raw string.
	 */
	private void writePivotExtension(TextRun tr, XmlWriter w)
	{
		PivotTableAccess pivot = tr.getChart().getPivotTable();
		if (pivot != null)
		{
			w.writeRaw("<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\"><c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories val=\"1\" /><c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" /></c14:pivotOptions></c:ext></c:extLst>");
		}
	}
	
	/**
	 * Stored supplemental XML is placed inside c:chart right after autoTitleDeleted.
	 */
	private void writeSupplementalXml(TextRun tr, XmlWriter w) {
		String suppXml = tr.getChart().getSupplementalXml();
        if (suppXml != null) 
            w.writeXml(suppXml,true);
	}	
	
	/**
	 * Wraps the margins and the page setup, both of which are built as raw strings rather than
	 * through the element API.
	 */
	private void writePrintSettings(PrintInfo printSetup, XmlWriter w){
		w.writeRaw("<c:printSettings>");
		writePageMargins(printSetup, w);
		writePageSetup(printSetup, w);
		w.writeRaw("</c:printSettings>");
	}
	/**
	 * All six margins are always written, each via Java's default conversion of the value to a
	 * string.
	 */
	private void writePageMargins(PrintInfo printSetup, XmlWriter w){
		w.writeRaw("<c:pageMargins ");
		w.writeRaw("b=\""+printSetup.getBottomMargin()+"\" ");
		w.writeRaw("l=\""+printSetup.getLeftMargin()+"\" ");
		w.writeRaw("r=\""+printSetup.getRightMargin()+"\" ");
		w.writeRaw("t=\""+printSetup.getTopMargin()+"\" ");
		w.writeRaw("header=\""+printSetup.getHeaderMargin()+"\" ");
		w.writeRaw("footer=\""+printSetup.getFooterMargin()+"\" ");
		w.writeRaw("/>");
	}
	/**
	 * Each attribute is optional: paperSize only when it differs from DEFAULT_PAPER_SIZE,
	 * firstPageNumber and copies only above 1, and the DPI values only when positive. Example:
	 * copies 3 gives copies="3", while 1 omits it.
	 */
	private void writePageSetup(PrintInfo printSetup, XmlWriter w){
		w.writeRaw("<c:pageSetup ");
		short s_ = printSetup.getPaperSize();

		if (s_!=PrintInfo.DEFAULT_PAPER_SIZE) w.writeRaw("paperSize=\""+s_+"\" ");
		int i_ = printSetup.getFirstPageNumber();
		if (i_>1) w.writeRaw("firstPageNumber=\""+i_+"\" ");
		// Only portrait is ever stated; a landscape setup leaves orientation out.
		if (!printSetup.isLandscape()) w.writeRaw("orientation=\"portrait\" ");
		if (printSetup.isBlackAndWhite()) w.writeRaw("blackAndWhite=\"1\" ");
		if (!printSetup.isAutoFirstPage()) w.writeRaw("useFirstPageNumber=\"1\" ");
		
		s_ = printSetup.horizontalDpi;
		if (s_>0) w.writeRaw("horizontalDpi=\""+s_+"\" ");
		s_ = printSetup.verticalDpi;
		if (s_>0) w.writeRaw("verticalDpi=\""+s_+"\" ");
		i_ = printSetup.getCopies();
		if (i_>1) w.writeRaw("copies=\""+i_+"\" ");
		
		w.writeRaw("/>");
	}

	/**
	 * Writes c:chart in this order: title, autoTitleDeleted, supplemental XML, the 3D view with
	 * floor and walls, plotArea, legend, plotVisOnly, dispBlanksAs and showDLblsOverMax.
	 */
	private void writeChartBody(TextRun chartSheet, XmlWriter w){
		ChartSheet cs = chartSheet.getChart();
		w.startElement("c:chart");
			
		// The accessor yields the chart title's formula text; writeTitle uses s0 both to decide
		// whether a title exists and as the title's cell reference.
		FormulaTable.FormulaAccessor fa = chartBook.newAccessor();
		String s0 = fa.getFormulaText();
		String s1 = fa.getFormula();
		writeTitle(cs.getTitle(), w,s0,s1);
		
		// The stored string flag is parsed by StringUtil.toBoolean and treated as false when it
		// can't be read as a boolean.
		w.element("c:autoTitleDeleted","val",
				StringUtil.toBoolean(chartBook.getAutoTitleDeleted(),false)?"1":"0");
		writeSupplementalXml(chartSheet, w);	
		// Floor and walls only exist for 3D charts; sideWall and backWall are both drawn from the
		// single walls format, so they always share fill and line.
		if (is3D){
			writeView3D(cs.getPlotArea().getView3D(), w);
			w.startElement("c:floor");
			writeFormatShape(cs.getPlotArea().getFloor(), w);
			w.endElement();
			w.startElement("c:sideWall");
			writeFormatShape(cs.getPlotArea().getWalls(), w);
			w.endElement();
			w.startElement("c:backWall");
			writeFormatShape(cs.getPlotArea().getWalls(), w);
			w.endElement();
		} 
		writePlotArea(cs.getPlotArea(), w);
		writeLegend(cs.getLegend(),w);
		w.element("c:plotVisOnly","val",chartSheet.getChart().isPlotVisibleOnly()?"1":"0");
		w.element("c:dispBlanksAs","val",
				blanksAsValue(chartSheet.getChart().getPlotArea().getDisplayBlanksAs()));
		
		// showDLblsOverMax is written only when the Boolean has been set.
		if(cs.showDataLabelsOverMax!=null)
			w.element("c:showDLblsOverMax","val", cs.showDataLabelsOverMax.booleanValue()?"1":"0");
		
		w.endElement();
	}

	/**
	 * Maps the display-blanks code as 0 gap, 1 zero and 2 span; any other code returns null.
	 */
	private String blanksAsValue(int k) {
		switch(k) {
		case 0: return "gap";
		case 1: return "zero";
		case 2:  return "span";
		default: return null;
		}
	}

	private void writeTitle(ChartTitle title, XmlWriter w, String s0,String s1) {
		TitleTextFormat textFormat = title
				.createView((AbstractLabelCopy) null);
		
		// A title is written only when there is a formula, the text format has formatting, or one
		// of the low four format flag bits is set; flags of -1 on a title that no file gave (no
		// auto text either) set none. Rich text is skipped when autoText is true.
		if ((s0 != null && s0.length() > 0) || textFormat.hasFormat()
				|| (title.formatFlags & 0x000F) != 0 && (title.formatFlags != -1 || title.autoText != null)) {
			// An autoText of null or false writes c:tx; when it is true the text is left out, so a
			// consumer falls back to its own generated title.
			w.startElement("c:title");
			if (title.autoText == null || title.autoText == false)
				writeTextWithRef(title, textFormat, w,s0);
			
			writeLayout(title, w);
			
			w.startElement("c:overlay");
			// A null overlay is written as false.
			w.booleanAttribute("val", title.overlay != null ? title.overlay.booleanValue() : false);
			w.endElement();
			
			writeFrameShape(title, w);
			
			writeTxPrWithFormat(title, textFormat, w);

			w.endElement();
		}
	}

	/**
	 * Writes the plot area: layout, every chart group, then the axes, the frame shape and any
	 * stored extension XML.
	 */
	private void writePlotArea(ChartTemplate pd,XmlWriter w){
		w.startElement("c:plotArea");
		writeLayout(pd.plotAreaFormat, w); 
		
		boolean writeAxes = true;
		
		int cntSeriesGroup = pd.getChartGroups(false).size();
		
		boolean secondary = false;
		// With no chart groups, a placeholder column chart is written and it asks for axes, so the
		// primary axes still appear.
		if (cntSeriesGroup==0) 
			writeAxes = writeChartGroup(pd,-1,w);
		else for (int i=0;i<cntSeriesGroup;i++) {
			// writeAxes keeps only the last group's answer. Example: a pie group followed by a bar
			// group gives true, while bar followed by pie gives false and suppresses all axes.
			writeAxes = writeChartGroup(pd,i,w);
			// secondary becomes true as soon as any group is not bound to the primary axis group.
			secondary |= !((ChartSettings)pd.getChartGroups(false).get(i)).getGroup().isPrimary();
		}
		
		if (writeAxes){		
			writeAxes(pd.getGroup(0),w);
			// The second axis set is written only when a chart group is drawn against it.
			if (secondary)
				writeAxes(pd.getGroup(1),w);
		}
		if (!pd.plotAreaFormat.checkState(false))
			writeFrameShape(pd.plotAreaFormat,w);
		writeRawXmlAD(pd.chart, w);
		w.endElement();
	}
	
	
	/**
	 * Dispatches a chart group by type code and returns whether axes should follow; pie (6),
	 * doughnut (7) and of-pie (10) return false. Codes without a case write nothing and return
	 * true.
	 */
	private boolean writeChartGroup(ChartTemplate pd,int idx,XmlWriter w){
		ChartSettings cs = null;
		// An idx of -1 means the plot area has no chart groups at all.
		boolean defaultLegend = idx==-1;
		if(!defaultLegend)
			cs = (ChartSettings)pd.getChartGroups(false).get(idx);
		
		short chartType = defaultLegend?pd.chart.getDefaultChartType():cs.getChartType();
		boolean writeAxes = true;
		if (defaultLegend) {
			// no chart group: write an empty column chart bound to the first axes
			w.startElement("c:barChart");
			w.element("c:barDir","val","col");
			// The placeholder uses group 0's first two axis ids, which are the same ids writeAxes
			// later writes for that group.
			ChartSeriesGroup axes = pd.getGroup(0);
			w.startElement("c:axId");
				w.intAttribute("val",axisId(axes,0));
			w.endElement();
			w.startElement("c:axId");
				w.intAttribute("val",axisId(axes,1));
			w.endElement();
			w.endElement();
			return true;
		}
		switch(chartType){
		case 0: // column
		case 4: // bar
			// Column (0) and bar (4) share one writer; the flag selects barDir col or bar.
			writeBarChart(cs,w,cs.getChartType()==0);
			break;
		case 1:
			writeLineChart(cs,w);
			break;
		case 2:
		// Codes 2 and 3 are both written as area charts; the grouping element distinguishes them.
		case 3:
			writeAreaChart(cs,w);
			break;
		case 6:
			writeAxes = false;
			writePieChart(cs,w);
			break;
		case 7:
			writeAxes = false;
			writeDoughnutChart(cs, w);
			break;
		case 8:
			writeScatterChart(cs, w);
			break;
		case 9:
			writeBubbleChart(cs, w);
			break;
		case 10:
			writeAxes = false;
			writeOfPieChart(cs,w);
			break;
		case 11:
			writeRadarChart(cs,w);
			break;
		case 13:
			writeSurfaceChart(cs,w);
			break;
		default: break;
		}
		return writeAxes;
	}
	
	/**
	 * Writes c:layout, adding c:manualLayout only when position or size isn't automatic. The
	 * offset-only form writes bare x and y offsets. Otherwise it writes an optional inner
	 * layoutTarget, edge modes with x and y, and w and h only when the size is manual. Example: an
	 * automatic position with a manual size gives edge modes, x, y, w and h.
	 */
	private void writeLayout(ChartFrame label, XmlWriter w){
		w.startElement("c:layout");
		// This local is3D is the frame's own flag, not the chart-wide field.
		boolean is3D = label.is3D();
		
		ManualLayout xLayout =label.getLayout().getManualLayout();
		if (!xLayout.isAutoPosition() || !xLayout.isAutoSize()){
			w.startElement("c:manualLayout");
			
			if(xLayout.isOffsetOnly()){
				w.startElement("c:x");
				w.doubleAttribute("val",xLayout.getOffsetX());
				w.endElement();
				w.startElement("c:y");
				w.doubleAttribute("val",xLayout.getOffsetY());
				w.endElement();
			}
			else{
				if(xLayout.isInnerTarget()){
					w.startElement("c:layoutTarget");
					w.attribute("val", "inner");
					w.endElement();
				}
				
				// The outer test already holds here, so in the non-offset form the edge modes and
				// x/y are always written.
				if (!xLayout.isAutoPosition() || !xLayout.isAutoSize()){
					w.startElement("c:xMode");
					w.attribute("val", "edge");
					w.endElement();
					w.startElement("c:yMode");
					w.attribute("val", "edge");
					w.endElement();
					w.startElement("c:x");
					w.doubleAttribute("val", xLayout.getX());
					w.endElement();
					w.startElement("c:y");
					w.doubleAttribute("val", xLayout.getY());
					w.endElement();
				}
				
				if (!xLayout.isAutoSize()){
					w.startElement("c:w");
					w.doubleAttribute("val", xLayout.getWidth());
					w.endElement();
					w.startElement("c:h");
					w.doubleAttribute("val", xLayout.getHeight());
					w.endElement();
				}
			}
			
			w.endElement();
		}
		
		if (!is3D) label.restore3D();

		w.endElement();
	}	
	
	/**
	 * The scatter style is fixed to lineMarker whatever the series look like.
	 */
	private void writeScatterChart(ChartSettings cs,XmlWriter w){
		w.startElement("c:scatterChart");
		//chart type marker + line
		w.element("c:scatterStyle","val","lineMarker");
		//varied color + series + axes
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		writeAxisIds(cs,w);
		w.endElement();
	}
	
	/**
	 * Doughnuts write no axis ids; firstSliceAng and holeSize follow the series.
	 */
	private void writeDoughnutChart(ChartSettings cs,XmlWriter w){
		w.startElement("c:doughnutChart");
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		w.element("c:firstSliceAng","val",String.valueOf(cs.getFirstSliceAngle()));
		w.element("c:holeSize","val",String.valueOf(cs.getHoleSize()));
		
		w.endElement();
	}
	
	/**
	 * showNegBubbles is always written as 1.
	 */
	private void writeBubbleChart(ChartSettings cs,XmlWriter w){
		w.startElement("c:bubbleChart");
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		w.element("c:bubbleScale","val",String.valueOf(cs.getBubbleScale()));
		w.element("c:showNegBubbles","val","1");
		writeAxisIds(cs, w);
		w.endElement();
	}
	

	/**
	 * Writes a pie-of-pie or bar-of-pie chart. The splitType element appears only for a nonzero
	 * type, and it reads "auto" when automatic splitting is on. The split position is written only
	 * when splitting isn't automatic, chosen by type: position, value, percent, or a custom list
	 * of second-pie points.
	 */
	private void writeOfPieChart(ChartSettings cs, XmlWriter w) {
		boolean autoSplitType = cs.isAutoSplit();
		w.startElement("c:ofPieChart");
		w.element("c:ofPieType","val",cs.isBarOfPie()?"bar":"pie");
		writeVaryColors(cs, w);
		writeSeriesList(cs, w);
		writeGapWidth(cs, w);
		// Example: type 0 with auto off writes no splitType element but still writes splitPos from
		// getSplitPosition.
		short splitType = cs.getSplitType();
		if (splitType!=0)
			w.element(
				"c:splitType",
				"val",autoSplitType?"auto":splitTypeName(splitType));
		
		if(!autoSplitType) {
			switch(splitType) {
			case 0: w.element("c:splitPos","val",String.valueOf(cs.getSplitPosition())); break;
			case 1: w.element("c:splitPos","val",String.valueOf(cs.getSplitValue())); break;
			case 2: w.element("c:splitPos","val",String.valueOf(cs.getSplitPercent())); break;
			case 3: {
				w.startElement("c:custSplit");
				// The custom list takes its point count from series 0, so this branch needs at
				// least one series. Example: five points with points 3 and 4 flagged give
				// secondPiePt 3 and 4.
				int i_ = cs.getSeries(0).getPointCount();
				for(int k=0;k<i_;k++) 
					if(cs.isSecondPiePoint(k)) w.element("c:secondPiePt","val",String.valueOf(k));
				w.endElement();
				break;
			}
			default: break;
			}
		}
		
		w.element("c:secondPieSize","val",String.valueOf(cs.getSecondPieSize()));
		writeOptionalElement("c:serLines", cs.getSeriesLines(), w);
		w.endElement();
	}

	/**
	 * Maps split types as 0 pos, 1 val, 2 percent and 3 cust; any other code returns null.
	 */
	private String splitTypeName(int i) {
		switch(i) {
		case 0: return "pos";
		case 1: return "val";
		case 2: return "percent";
		case 3: return "cust";
		default: return null;
		}
	}
	
	/**
	 * The element name comes from the chart-wide 3D flag; firstSliceAng is only written for the 2D
	 * form.
	 */
	private void writePieChart(ChartSettings cs,XmlWriter w){
		boolean threeD = is3D;
		w.startElement(threeD?"c:pie3DChart":"c:pieChart");
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		if (!threeD)
			w.element("c:firstSliceAng","val",String.valueOf(cs.getFirstSliceAngle()));
		w.endElement();
	}
	
	/**
	 * A stock group becomes c:stockChart without grouping or the marker flag. gapDepth follows the
	 * chart-wide 3D flag, hiLowLines follows the group's own flag, and up/down bars are added when
	 * present.
	 */
	private void writeLineChart(ChartSettings cs,XmlWriter w){
		boolean threeD = is3D,isStockChart = cs.isStock();
		//chart type + series
		w.startElement(isStockChart?"c:stockChart":threeD?"c:line3DChart":"c:lineChart");
		if (!isStockChart) writeGrouping(cs,w);
		 writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		if (!threeD && !isStockChart)
			w.element("c:marker","val","1"); //only for 2D
		writeOptionalElement("c:dropLines", cs.getDropLines(),w);
		if (threeD)
			w.element("c:gapDepth","val",String.valueOf(cs.getGapDepth())); //only for 3D
		if (!cs.is3D())
			writeOptionalElement("c:hiLowLines", cs.getHighLowLines(),w);
		//updown bar
		writeUpDownBars(cs,w);
		//axes
		writeAxisIds(cs, w);
		w.endElement();
	}
	
	private void writeRadarChart(ChartSettings cs,XmlWriter w){
		boolean threeD = is3D, isFilledRadar = cs.isStock();
		
		w.startElement("c:radarChart");
		w.element("c:radarStyle","val",radarStyleName(cs.radarStyle));
		//varied color + series
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		//axes
		writeAxisIds(cs, w);
		w.endElement();
	}
	
	/**
	 * The surface form comes from the group's isSurface3D; wireframe is written only when set, and
	 * no varyColors is emitted.
	 */
	private void writeSurfaceChart(ChartSettings cs,XmlWriter w){
		boolean threeD=cs.isSurface3D(),hasSurface=cs.isStock();
		
		w.startElement(threeD?"c:surface3DChart":"c:surfaceChart");
		if (cs.wireframe)
			w.element("c:wireframe","val","1");
		//series
		writeSeriesList(cs, w);
		//axes
		writeAxisIds(cs, w);
		w.endElement();
	}
	
	/**
	 * Maps 1 to marker and 2 to standard; every other value, including 0, falls back to filled.
	 */
	private String radarStyleName(int i){
		switch(i){
		case 1: return "marker";
		case 2: return "standard";
		default:
			return "filled";
		}
	}
	
	/**
	 * Uses the group's own 3D flag, not the chart-wide one, both for the element name and for
	 * gapDepth.
	 */
	private void writeAreaChart(ChartSettings cs,XmlWriter w){
		boolean threeD = cs.is3D();
		w.startElement(threeD?"c:area3DChart":"c:areaChart");
		writeGrouping(cs, w);
		//varied color + series
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		writeOptionalElement("c:dropLines", cs.getDropLines(),w);
		if (threeD)
			w.element("c:gapDepth","val",String.valueOf(cs.getGapDepth())); //only for 3D
		//axes
		writeAxisIds(cs, w);
		w.endElement();
	}
	
	private void writeBarChart(ChartSettings cs,XmlWriter w,boolean isCol){
		boolean is3D = cs.is3D();

		w.startElement(is3D?"c:bar3DChart":"c:barChart");
		//column/bar
		w.element("c:barDir","val",isCol?"col":"bar");
		String grouping=null;
		// Stacking wins over clustering: a percent-stacked group gives percentStacked, a stacked
		// one gives stacked, then clustered, then standard.
		if(cs.isStacked()) {
			grouping = cs.isPercentStacked()?"percentStacked":"stacked";
		} else if(cs.isClustered()) grouping = "clustered";
		else grouping = "standard";
		w.element("c:grouping","val",grouping);
		//varied color + series
		writeVaryColors(cs,w);
		writeSeriesList(cs, w);
		//gap width
		writeGapWidth(cs,w);
		//gap depth (only for 3D)
		if (is3D)
			w.element("c:gapDepth","val",String.valueOf(cs.getGapDepth()));
		// The stored overlap is negated on output. Example: 25 becomes val -25, and 0 writes
		// nothing.
		int overlap = cs.getOverlap();
		if(overlap!=0)
			w.element("c:overlap","val",String.valueOf(-overlap));
		writeOptionalElement("c:serLines", cs.getSeriesLines(), w);
		//axes
		writeAxisIds(cs, w);
		w.endElement();
	}
	
	private void writeVaryColors(ChartSettings cs,XmlWriter w){
		w.element("c:varyColors","val",cs.isVaryColors()?"1":"0");
	}
	
	private void writeGapWidth(ChartSettings cs, XmlWriter w){
		int iGap = cs.getGapWidth();
		if (iGap!=150) // no need to put it if it's the default value
			w.element("c:gapWidth","val",String.valueOf(iGap));
	}
	
	
	/**
	 * Series are written in getSeries order for indices 0 to count-1.
	 */
	private void writeSeriesList(ChartSettings ms, XmlWriter w){
		int ss = ms.getSeriesCount();
		for(int s=0;s<ss;s++)
			writeSeries(ms.getSeries(s), w);
	}
	
	/**
	 * Writes one c:ser in schema order: idx, order, tx, spPr, type-specific flags, pictureOptions,
	 * dPt, dLbls, trendlines, errBars, category/x values, values/y values, bubble sizes, bubble3D,
	 * shape, smooth and ext. Type codes decide the element names and which optional parts appear.
	 */
	private void writeSeries(SeriesData si, XmlWriter w){
		short st = si.getChartType();

		w.startElement("c:ser");
			w.startElement("c:idx");
			int cIdx = si.getIndex();
			// customIndex changes only the written idx; every formula-table lookup below still
			// uses getIndex.
			if(si.customIndex!=null) cIdx = si.customIndex;
			w.intAttribute("val",cIdx);
			w.endElement();
			w.startElement("c:order");
			w.intAttribute("val",si.getOrder());
			w.endElement();
			
				FormulaTable ft = chartBook;
				// Slot 0 of the series' row holds its name reference, and the row's default text
				// is the literal fallback.
				String cellRef = ft.getRowAt(si.getIndex()).getSlot(0).getText(true);
				String cellText = ft.getRowAt(si.getIndex()).getDefaultText();
				// c:tx is written unless the title is hidden and only when the reference or the
				// text has content; a reference is preferred, and the literal c:v is used only
				// when the reference is null.
				if (!si.hideTitle && (StringUtil.hasText(cellRef,false) || StringUtil.hasText(cellText,false)) ){
					w.startElement("c:tx");
					if (cellRef==null)
						w.textElement("c:v", cellText);
					else writeStrRef(cellRef,w);
					w.endElement();
				}
			
			writeFormatShape(si.getFormat(), w);

			// Codes 0, 4 and 9 get invertIfNegative; 1 and 8 get a marker unless automatic; 6 and
			// 7 get an explosion unless it is the default.
			switch(st){
			case 0:
			case 4:
			case 9:{
				boolean b = si.isInvertIfNegative();
				w.startElement("c:invertIfNegative");
					w.attribute("val",b?"1":"0");
				w.endElement();
				break;
			}
			case 1:   
        	case 8: {
        		if (!si.isMarkerAuto())
        			writeMarker( si.markerFormat,w,si.getIndex());
            	break;    
			}
			case 6: 
			case 7: {
				if (!si.isExplosionDefault())
					w.element("c:explosion","val", String.valueOf(si.getExplosion()));
				break;
			}
			default: break;
			}
			
			writePictureOptions(si, w);
			
			writeDataPoints(si,w);
			writeDataLabels(si,w);

			int lc = si.getTrendlineCount();
			for(int j=0;j<lc;j++)
				writeTrendline( si.getTrendline(j),w);

			// Stored error-bar XML replaces both generated blocks; otherwise bars 3 and 4 are the
			// plus and minus y bars and bars 1 and 2 the plus and minus x bars.
			String splicedFormula = si.errorBarXml;
			if(splicedFormula != null)
				w.writeXml(splicedFormula,true);
			else {
				writeErrorBars(si.getErrorBar(3),si.getErrorBar(4), "y",w);
				writeErrorBars(si.getErrorBar(1),si.getErrorBar(2), "x",w);
			}
			
			// Scatter (8) and bubble (9) use xVal and yVal, the others cat and val; dimension 2
			// holds categories, 1 values and 3 bubble sizes, each typed from row 0 of the table.
			writeCategoryRef(si,(st!=8 && st!=9)?"c:cat":"c:xVal",
					2,
					ft.getValueType(0,2),w);

			writeCategoryRef(si,(st!=8 && st!=9)?"c:val":"c:yVal",
					1,
			ft.getValueType(0,1),w);
						
			if (st==9){
				writeCategoryRef(si,"c:bubbleSize",
						3,
				ft.getValueType(0,3),w); 
			}
			
			// bubble3D is considered only for codes 9, 11 and 13, and bubbles also fall back to
			// the chart-wide 3D flag.
			if (st == 9 || st == 11 || st == 13){
				boolean bubble3D = si.bubble3D;
				if (st==9 && !bubble3D) bubble3D = is3D;
				if (bubble3D)
					w.element("c:bubble3D","val","1");
			}
			// Rounded and pointed gives cone, rounded alone cylinder, pointed alone pyramid; with
			// neither, no shape is written.
			boolean con = si.isRounded();
			boolean pyramidal = si.isPointed();
			if (con||pyramidal)
				w.element("c:shape","val", con?(pyramidal?"cone":"cylinder"):"pyramid");
			// smooth is written only for line (1) and scatter (8) series.
			if (st==1 || st == 8)
				w.element("c:smooth","val",si.isSmooth()?"1":"0");
			
			writeSeriesExtraXml(si, w);
		w.endElement();
	}

	private void writeSeriesExtraXml(SeriesData sd, XmlWriter w) {
		String ext = sd.extensionXml;
		if(ext!=null) {
			w.writeXml(ext, true);
		}
	}

	/**
	 * The reference is XML-escaped, and no string cache is written.
	 */
	private void writeStrRef(String cellReference, XmlWriter w){
		w.startElement("c:strRef");
			w.textElement("c:f", RichTextWriter.escapeXml(cellReference));
		w.endElement();
	}

	/**
	 * Writes nothing for an automatic marker. Symbol 0 writes only the symbol element; other
	 * symbols add the size, plus spPr when the format isn't default. The pt argument goes to
	 * createHandle, and callers pass the series index.
	 */
	private void writeMarker(CellFormat chartFormat, XmlWriter w,int pt) {
		CellFormat.FormatHandle fh = chartFormat.createHandle(pt);
		if(!fh.isAutomatic()) {
			w.startElement("c:marker");
			w.startElement("c:symbol");
				w.attribute("val",markerSymbolName(fh.getSymbol()));
			w.endElement();
			if(fh.getSymbol()!=0) {
				w.startElement("c:size");
					w.intAttribute("val",fh.getSize());
				w.endElement();
				
				if(!fh.isDefault()) writeShapeProperties(fh.getShapeFormat(),w);
				
			}
			w.endElement();
		}
	}

	/**
	 * Codes 3 and 10 both map to triangle and 7 and 11 both to dash; unknown codes return null.
	 */
	private String markerSymbolName(int i) {
		switch(i) {
		case 0: return "none";
		case 1: return "square";
		case 2: return "diamond";
		case 3:
		case 10: return "triangle";
		case 4: return "x";
		case 5: return "star";
		case 6: return "dot";
		case 7:
		case 11: return "dash";
		case 8: return "circle";
		case 9: return "plus";
		default: return null;
		}
	}
	
	/**
	 * Options are written only for a picture fill whose pictureFormat isn't -1: 1 gives stack, 2
	 * stackScale, and anything else stretch.
	 */
	private void writePictureOptions(SeriesData sds, XmlWriter w) {
		if(sds.getFormat().fill.getPicture()==null
				|| sds.pictureFormat==-1) return;
		
		String st = "stretch";
		if(sds.pictureFormat==1) st = "stack";
		else if(sds.pictureFormat==2) st = "stackScale";
		w.startElement("c:pictureOptions");
			w.startElement("c:pictureFormat");
				w.attribute("val", st);
			w.endElement();
		w.endElement();
	}
	
	/**
	 * Points without a format are skipped. Others get a c:dPt only when exploded, when carrying
	 * their own invert flag or marker, or when the shape differs from the default; idx is the
	 * point's position d.
	 */
	private void writeDataPoints(SeriesData sd, XmlWriter w){
		int ds = sd.getPointCount();
		for(int d=0;d<ds;d++){
			DataPoint dpt = sd.getPoint(d);
			
			if (!dpt.hasFormat()) continue;
			
			ShapeProperties dsp = new ShapeFormatImpl(null, dpt.getFormat().getFrame(),dpt.getFormat().getFill());
			
			if ( dpt.isExploded()||dpt.hasInvertIfNegative() || dpt.hasMarker() || !dsp.isDefault()) 
			{				
				w.startElement("c:dPt");
					w.startElement("c:idx");
						w.intAttribute("val",d);
					w.endElement();

					if(dpt.hasInvertIfNegative()){
						w.startElement("c:invertIfNegative");
							w.intAttribute("val",dpt.isInvertIfNegative()?1:0);
						w.endElement();
					}

					if(dpt.hasMarker())
					 	writeMarker(dpt.getMarkerFormat(), w,sd.getIndex());

					if(dpt.isExploded()){
						w.startElement("c:explosion");
							w.intAttribute("val",dpt.getExplosion());
						w.endElement();
					}
					
					writeFormatShape( dpt.getFormat(),w);
				w.endElement();
			}
		}
	}
	

	/**
	 * c:dLbls is written when the series label has any flags or any point label is custom or
	 * shown. Per-point c:dLbl entries come first. Then come the series-level options when the
	 * flags are nonzero, otherwise c:delete. Example: series flags 0 with only point 2 shown give
	 * dLbl for point 2 followed by c:delete.
	 */
	private void writeDataLabels(SeriesData cd, XmlWriter w){
		DataLabel label = cd.getDataLabel();
		boolean writeLabels = label.getEffectiveLabelFormat().flags!=0;
		
		int dCount = cd.getPointCount();
		
		if (!writeLabels){
			for(int d=0;d<dCount;d++) {
				DataPoint dp = cd.getPoint(d);
				if (dp.label.hasCustomFormat() || dp.label.isShown()){
					writeLabels = true;
					break;
				}
			}
		}
	
		if (writeLabels){
			w.startElement("c:dLbls");
				
			for(int i=0;i<dCount;i++)  writeDataLabel(cd, i, w);
				
			if(label.getEffectiveLabelFormat().flags!=0){	
				writeDataLabelOptions(label,w,true);
				
				// Stored label XML replaces the generated leader-line elements entirely.
				String rawData = label.formulaText;
				if (rawData!=null)
					w.writeXml(rawData, true); 
				else {	
					ChartLine leaderLines = label.getLeaderLines();
					if (leaderLines.isVisible()){						
						w.startElement("c:showLeaderLines");
							w.intAttribute("val",1);
						w.endElement();
						
						writeOptionalElement("c:leaderLines", leaderLines,w);
					} else w.element("c:showLeaderLines","val","0");
				}
			} else writeDeleteElement(w);
			w.endElement();
		}
	}

	/**
	 * Writes nothing for an invisible line; a visible one gets the element, even if its shape
	 * properties turn out empty.
	 */
	private void writeOptionalElement(String name,ChartLine optional,XmlWriter w){
		if (optional.isVisible()){
			w.startElement(name);
			writeShapeProperties(optional.getShapeFormat(), w);
			w.endElement();
		}
	}
	
	/**
	 * A point label is written when it is custom, shown or deleted; a deleted one gets only idx
	 * and c:delete. Layout and text are added for a custom label, or for a shown one with custom
	 * text, and a formula reference is used only when hasFormula is set.
	 */
	private void writeDataLabel(SeriesData seriesData, int k,XmlWriter w){
		DataPoint dpt = seriesData.getPoint(k);
		boolean writeLabel = dpt.label.hasCustomFormat()|| dpt.label.isShown() || dpt.label.isDeleted();

		if (writeLabel){
			w.startElement("c:dLbl");
				w.element("c:idx","val",String.valueOf(k));
			if (!dpt.label.isDeleted()){
				if (dpt.label.hasCustomFormat() || (dpt.label.isShown() && !dpt.label.getEffectiveLabelFormat().hasNoCustomText()) ){
					ChartFrame layout = dpt.label.getEffectiveTextStyle();
					
					writeLayout(layout,w);
				
					String s_ = dpt.label.hasFormula ?dpt.label.getEffectiveLabelFormat().getFormula():null;
					
					if (!dpt.label.getEffectiveLabelFormat().hasNoCustomText())
						writeTextWithRef(layout, dpt.label.createView((AbstractLabelCopy)null),w,s_);
					
				}
				
				writeDataLabelOptions(dpt.label,w,false);
				
				String miscData = dpt.label.formulaText;
				if(miscData!=null) 
					w.writeXml(miscData,true); 
			}else writeDeleteElement(w);
			w.endElement();
		}
	}

	/**
	 * Indexed by position minus 1, so position 1 is outEnd and 9 is bestFit.
	 */
	private static String[] dataLabelPositions={
		"outEnd",
		"inEnd",
		"ctr",
		"inBase",
		"t",
		"b",
		"l",
		"r",
		"bestFit"
	};
	/**
	 * Writes a label's number format, shape and text properties under a custom format, then its
	 * position and the show flags. The position and show parts are shared by the series-level and
	 * point-level callers.
	 */
	private void writeDataLabelOptions(DataLabel dl, XmlWriter w,boolean seriesLabel){
		ChartFrame layout = dl.getEffectiveTextStyle();
		
		if(dl.hasCustomFormat())
			writeNumFmt(layout, w);

		if(dl.hasCustomFormat() ){
			if (layout.getFill() != null || layout.getFrame()!=null)
				writeFrameShape(layout,w);

			if(dl.isLinked()){
				String labelFlags = dl.textPropertiesXml;
				if(labelFlags!=null)
					w.writeXml(labelFlags,true);
			} else {
				LabelPainter dlt = dl.createView((AbstractLabelCopy)null);
				// The label counts as hidden when its font index is 0 and its text is automatic.
				boolean hideLabel = dlt.getFont().getIndex() == 0 && dlt.isAutoText();

				String s_ = dlt.getText();
				
				boolean contains_formulaKeywords = s_!=null && s_.length()>0 &&
				 (s_.contains("CELLRANGE")||
				 s_.contains("VALUE")||
				 s_.contains("SERIESNAME")||
				 s_.contains("CATEGORYNAME")||
				 s_.contains("XVALUE")||
				 s_.contains("YVALUE"));
				boolean customTextExists = (dl.getEffectiveLabelFormat().flags&0x20)!=0;
				// txPr is skipped when the label text contains any of the listed words or when
				// flag bit 0x20 is set; otherwise it needs non-empty text or a label that isn't
				// hidden.
				if (((s_!=null && s_.length()>0) || !hideLabel) && !contains_formulaKeywords &&  !customTextExists)
					writeTxPrWithFormat(layout, dl.createView((AbstractLabelCopy)null), w);
			}
		}
		
		
		short chartType = dl.getChartType();
		short position = dl.getEffectiveLabelFormat().getAlignment();
		boolean supportedPositioning = false;
		// A position must be 1 to 9 and the chart 2D, except type 9. Types 6, 0/4 and 1/8/9 are
		// then narrowed to their own lists. Example: a bar (0) with position 3 writes
		// dataLabelPositions[2], "ctr"; a line with position 9 writes nothing.
		supportedPositioning = (position!=0 && (!is3D || chartType==9)) && position>-1 && position<10;
		if (chartType==6)
			supportedPositioning&=position==1 ||
				position==2||
				position==3||
				position==9;
		if (chartType==0 || chartType==4)
			supportedPositioning&=position==1 ||
			position==2||
			position==3||
			position==4;
		if (chartType==1 || chartType==8 || chartType==9)
			supportedPositioning&=position==5 ||
			position==6||
			position==7||
			position==8||
			position==3;
		if (supportedPositioning)
			w.element("c:dLblPos","val",dataLabelPositions[position-1]);
		
		if(dl.hasCustomFormat() || dl.isShown()){
			//showing the legend key
			if (dl.visible!=null && dl.visible)
				w.element("c:showLegendKey","val","1");
			else w.element("c:showLegendKey","val","0");
			
			// Each show element is always written as 1 or 0 from one flag bit. Example: flags 6
			// give showCatName 1, showVal 1 only without custom text, and the rest 0.
			short fs=dl.getEffectiveLabelFormat().flags;
			
			//value
			boolean isCustomTextShown = dl.getEffectiveLabelFormat().hasNoCustomText();
			if (((fs&4)!=0) && isCustomTextShown)
				w.element("c:showVal","val","1");
			else w.element("c:showVal","val","0");
			//category name
			if ((fs&2)!=0)
				w.element("c:showCatName","val","1");
			else w.element("c:showCatName","val","0");
			
			//series name
			if ((fs&1)!=0)
				w.element("c:showSerName","val","1");
			else w.element("c:showSerName","val","0");
			
			//percent
			if ((fs&8)!=0)
				w.element("c:showPercent","val","1");
			else w.element("c:showPercent","val","0");
			
			//bubble size
			if ((fs&0x10)!=0)
				w.element("c:showBubbleSize","val","1");
			else w.element("c:showBubbleSize","val","0");
			
			// The separator is written only when it differs from the default for the flags: a
			// newline when flags are 10, a comma otherwise. Example: flags 4 with "," omits it.
			String fsep=dl.getEffectiveLabelFormat().separator;
			if (fsep!=null) {
				boolean separatorAttributeRequired = false;
				if(fs==10) separatorAttributeRequired = !"\n".equals(fsep);
				else separatorAttributeRequired = !",".equals(fsep);
				if(separatorAttributeRequired) w.textElement("c:separator",fsep);
			}
			
		}
	}

	/**
	 * Writes nothing for the default format; otherwise the pattern is rendered to text through its
	 * format context and written escaped, together with the sourceLinked flag.
	 */
	private void writeNumFmt(ChartFrame frame,XmlWriter w){
		if (!frame.isDefaultNumberFormat()){
			w.startElement("c:numFmt");
				FormatPattern pattern = frame.numberFormat;
				TextBuffer sb = new TextBuffer();
				FormatContext context = frame.getFormatContext();
				pattern.format(context, context.getOption(1073741828), sb);
				sb.toString();
				w.attribute("formatCode", RichTextWriter.escapeXml(sb.toString()));
				w.attribute("sourceLinked",frame.sourceLinked?"1":"0");
			w.endElement();
		}

	}
	private void writeDeleteElement(XmlWriter w){
		w.startElement("c:delete");
		w.attribute("val","1");
		w.endElement();
	}
	
	private void writeDeleteElementFlag(XmlWriter w,boolean flag){
		w.startElement("c:delete");
		w.attribute("val",flag?"1":"0");
		w.endElement();
	}
	
	
	/**
	 * Writes two axis ids, plus a third for a 3D group; they come from axisId, just like the ids
	 * written on the axes.
	 */
	private void writeAxisIds(ChartSettings cs, XmlWriter w){
		ChartSeriesGroup st = cs.getGroup();
		
		w.startElement("c:axId");
			w.intAttribute("val",axisId(st,0));
		w.endElement();
		w.startElement("c:axId");
			w.intAttribute("val",axisId(st,1));
		w.endElement();
		if (cs.is3D()){
			w.startElement("c:axId");
				w.intAttribute("val",axisId(st,2));
			w.endElement();
		}
	}
	
	/**
	 * Slot 0 gives the primary layer's hashCode for a primary group and the literal 1 otherwise.
	 * Slots 1 and 2 use the base and overlay layers, and any other slot returns -1. Chart groups,
	 * axes and crossAx all take ids from here, so they match as long as the layer objects and
	 * their hash codes stay the same during the write.
	 */
	private int axisId(ChartSeriesGroup st,int idx){
		switch(idx){
		case 0: return st.isPrimary() ? st.getPrimaryLayer().hashCode():1;
		case 1: return st.getBaseLayer().hashCode();
		case 2: return st.getOverlayLayer().hashCode();
		default: return -1;
		}
	}
	
	/**
	 * Type -1 maps to linear, and unknown codes give an empty string.
	 */
	private String trendlineTypeName(int i) {
		switch(i) {
		case -1: return "linear";
		case 0: return "poly";
		case 1: return "exp";
		case 2: return "log";
		case 3: return "power";
		case 4: return "movingAvg";
		default: return "";
		}
	}
	
	/**
	 * order is written only for polynomial (0) and period only for moving average (4). Forward and
	 * backward are written when nonzero, and intercept only for exp, linear or poly when it isn't
	 * automatic. dispRSqr and dispEq are always written.
	 */
	private void writeTrendline(Trendline tl,XmlWriter w){
		w.startElement("c:trendline");
			w.textElement("c:name",tl.getName());
		
			short tt=tl.getType();
			w.startElement("c:trendlineType");
				w.attribute("val",trendlineTypeName(tt));
			w.endElement();
			
			switch(tt) {
			case 0: {
				w.startElement("c:order");
					w.intAttribute("val",tl.getOrder()); 
				w.endElement();
				break;
			}
			case 4: w.element("c:period","val", String.valueOf(tl.getPeriod())); break;
			default: break;
			}
					
			double d_ =tl.getForward();
			if (d_!=0)
				w.element("c:forward","val",String.valueOf(d_));
			d_ =tl.getBackward();
			if (d_!=0)
				w.element("c:backward","val",String.valueOf(d_));
			
			if ((tt==1 || tt==-1 || tt==0) && !tl.isInterceptAuto())
				w.element(
					"c:intercept","val",String.valueOf(tl.getIntercept()));
			
			w.element("c:dispRSqr","val",tl.isShowRSquared()?"1":"0");
			w.element("c:dispEq","val",tl.isShowEquation()?"1":"0");
			
			writeShapeProperties(tl.getShapeFormat(), w);
		
		w.endElement();
	}

	/**
	 * Codes 0 and 4 both map to cust, and unknown codes fall back to fixedVal.
	 */
	private String errorValueTypeName(int t){
		switch(t){
		case 0: case 4: return "cust";
		case 1: return "percentage";
		case 2: return "fixedVal";
		case 3: return "stdDev";
		case 5: return "stdErr";
		default:
			return "fixedVal";
		}
		
	}
	

	/**
	 * Writes nothing when neither bar is visible. The value type, end cap, value and shape all
	 * come from the plus bar when it is visible, otherwise from the minus bar. Example: only the
	 * minus bar visible gives errBarType minus with the minus bar's settings.
	 */
	private void writeErrorBars(ErrorBar pbh,ErrorBar mbh, String directionName,XmlWriter w){
		boolean hasPlusValue = pbh.isVisible();
		boolean hasMinusValue = mbh.isVisible();
		
		if (hasPlusValue || hasMinusValue){
			w.startElement("c:errBars");
				w.element("c:errDir","val",directionName);
				w.element("c:errBarType","val",
						hasPlusValue&&hasMinusValue ?"both":hasPlusValue?"plus":"minus");
				ErrorBar bar = hasPlusValue?pbh:mbh;
				w.element("c:errValType","val",errorValueTypeName(bar.getValueType()));
				if(!bar.hasEndCap())
					w.element("c:noEndCap","val","1");
				w.element("c:val","val",String.valueOf(bar.getValue()));

				if (hasPlusValue)
					writeShapeProperties(pbh.getShapeFormat(), w);
				else writeShapeProperties(mbh.getShapeFormat(), w);
				
			w.endElement();
		}
	}
	
	/**
	 * A literal array, when present, wins. Otherwise the slot's reference is written as
	 * multi-level when the table marks it as a multi-cell array, as strRef when the value type is
	 * "text", and as numRef otherwise. Nothing is written when there is no reference.
	 */
	private void writeCategoryRef(SeriesData categorySeries, String name, int dimension, String fmla,XmlWriter w){
		int seriesIndex = categorySeries.getIndex();
		boolean literal = writeLiteral(categorySeries, name, seriesIndex, dimension, fmla, w);
		if(!literal) {
		String rf = chartBook.getRowAt(seriesIndex).getSlot(dimension).getText(true);		
		
		if (rf!=null){
			w.startElement(name);
				if(chartBook.isMultiCellArray(seriesIndex, dimension) ) {
					writeMultiLevelRef(rf,w);
				} else if (fmla.equalsIgnoreCase("text")){
					writeStrRef(rf,w);
				} else writeNumRef(rf,w);
			w.endElement();
		}
		}
	}

	private void writeMultiLevelRef(String valueRange,XmlWriter w){
		w.startElement("c:multiLvlStrRef");
		w.textElement("c:f", RichTextWriter.escapeXml(valueRange));
		w.endElement();
	}

	/**
	 * The number cache is written empty; only the formula reference is filled in.
	 */
	private void writeNumRef(String valueRange,XmlWriter w){
		w.startElement("c:numRef");
			w.textElement("c:f", RichTextWriter.escapeXml(valueRange));
			
			w.startElement("c:numCache");
			w.endElement();
			
		w.endElement();
	}

	/**
	 * Returns false when the table has no array for this slot. Otherwise it writes numLit for
	 * "numeric" and strLit for anything else, with ptCount equal to the column count and points
	 * taken from row 0 only. Example: 3 numeric columns give pt idx 0 to 2; a type other than
	 * numeric or text leaves c:v empty.
	 */
	private boolean writeLiteral(SeriesData categorySeries, String name, int seriesIndex, int dimension, String fmla,XmlWriter w){
		CellGrid ser = chartBook.getArrayValue(seriesIndex,
				dimension);
		if(ser!=null) {
			w.startElement(name);
			w.startElement(fmla.equalsIgnoreCase("numeric")?"c:numLit":"c:strLit");
			int clen=ser.getColumns();
			w.element("c:ptCount","val",String.valueOf(clen));
			for(int its=0;its<clen;its++) 
				if (its < ser.cells[0].length) {
					w.startElement("c:pt");
					w.intAttribute("idx",its);
					w.startElement("c:v");
					CellValue n = ser.cells[0][its];
					if(fmla.equalsIgnoreCase("numeric")) w.text(String.valueOf(n.getNumber()));
					else if (fmla.equalsIgnoreCase("text")){
						TextBuffer sb = new TextBuffer();
						n.format(sb,chartBook.getNumberFormats());
						w.text(RichTextWriter.escapeXml(sb.toString()));
					}
					w.endElement();
					w.endElement();
				}
			w.endElement();
			w.endElement();
			return true;
		}
		return false;
	}

	

	/**
	 * Axis slot numbers, matching axisId's cases: 0 is the primary layer, 1 the base layer and 2
	 * the overlay layer.
	 */
	static int PRIMARY_AXIS=0;
	static int SECONDARY_AXIS=1;
	static int SERIES_AXIS=2;
	
  	/**
  	 * A primary group writes the primary slot, then the secondary slot, then a series axis
  	 * crossing the secondary one when present; a non-primary group writes the secondary slot
  	 * first. An XlsException is printed and swallowed, so the rest of the plot area is still
  	 * written.
  	 */
  	private void writeAxes(ChartSeriesGroup sst, XmlWriter w){
  		try{
  		
		if(sst.isPrimary()) {
			writeAxis(sst,PRIMARY_AXIS,SECONDARY_AXIS,w);
			writeAxis(sst,SECONDARY_AXIS,PRIMARY_AXIS,w);
			
			if (sst.hasSeriesAxis())
				writeAxis(sst,SERIES_AXIS,SECONDARY_AXIS,w);
		}
		else {
			writeAxis(sst,SECONDARY_AXIS,PRIMARY_AXIS,w);
			writeAxis(sst,PRIMARY_AXIS,SECONDARY_AXIS,w);
		}
  		}catch(XlsException e){
  			e.printStackTrace();
  		}
	}
	
	private void writeAxis(ChartSeriesGroup sst,int idx,int osi, XmlWriter w) throws XlsException{
		// SECONDARY_AXIS reads the base layer, SERIES_AXIS the overlay layer and any other slot
		// the primary layer; the crossing axis is picked the same way from osi.
		Chart cha = idx!=SECONDARY_AXIS?(idx!=SERIES_AXIS?sst.getPrimaryLayer():sst.getOverlayLayer()):sst.getBaseLayer();
		Chart crossAxis = osi!=SECONDARY_AXIS?sst.getPrimaryLayer():sst.getBaseLayer();
		
		AbstractCell pch = cha.getBody();
		// Kind 1 is written as valAx, 2 as dateAx, 3 as serAx, and anything else as catAx; the
		// same kind later chooses the scaling and unit elements.
		short chartType = cha.getBody().getKind();
		String axisDeclerationName = null;
		switch(chartType){
		case 1: axisDeclerationName="c:valAx"; break;
		case 2: axisDeclerationName="c:dateAx"; break;
		case 3: axisDeclerationName="c:serAx"; break;
		default: axisDeclerationName="c:catAx"; break;
		}
		w.startElement(axisDeclerationName);
		
		int axisId = axisId(sst,idx);
		w.element("c:axId","val",String.valueOf(axisId));
		{
			w.startElement("c:scaling");
				switch(chartType){
				case 0:
				case 3:
					writeOrientation(pch,w);
					break;
				case 1: writeValueAxisScaling(cha.getMarkerBody(), w); break;
				case 2: writeDateAxisScaling(cha.getBandedBody(), w); break;
				default: break;
				}
			w.endElement();
		}
		// The axis is kept only when its id isn't 1 and the layer is selected. Example: the slot-0
		// axis of a non-primary group gets id 1 and is always written with delete 1.
		boolean deleteAxis = axisId != 1 && cha.isSelected()?false:true;
		
		writeDeleteElementFlag(w, deleteAxis);

		w.element("c:axPos","val",axisPosName(sst,idx));
		
		//gridlines
		writeOptionalElement("c:majorGridlines", cha.getPrimaryFormat(),w);
		writeOptionalElement("c:minorGridlines", cha.getSecondaryFormat(),w);

		//title
		String s0=null,s1=null;
		// This test holds whenever chartBook is non-null; the title text is looked up by slot and
		// by group, 0 for primary and 1 otherwise.
		if (chartBook instanceof FormulaTable ) { 

			FormulaTable.FormulaAccessor fa = chartBook.newAccessor();
			s0 = fa.getTextValueAt((short)idx,sst.isPrimary()?0:1);
			s1 = fa.getTextAt((short)idx,sst.isPrimary()?0:1);
		}
		// Category-kind axes (0) get a title only in the primary group.
		if (chartType!=0 || sst.isPrimary()) {
			writeTitle(cha.getTitle(),w,s0,s1);
		}
		
		writeNumFmt(cha.getTextFormat(),w);
		
		//tick marks
		short majTickMarks = cha.getPrimaryMarkers().getPattern();
		w.element("c:majorTickMark","val",tickMarkName(majTickMarks));
		
		short minTickMarks =cha.getSecondaryMarkers().getPattern();
		w.element("c:minorTickMark","val",tickMarkName(minTickMarks));
		
		w.element("c:tickLblPos","val",tickLabelPosName(cha.getPrimaryMarkers().getState()));
		
		//shape and text properties
		writeFrameShapeWithFill(cha.getTextFormat(), cha.getAxisFill(),w);
		
		writeTxPrWithFormat(cha.getTextFormat(), cha.createView((AbstractLabelCopy)null), w);
		
		//cross axis
		w.element("c:crossAx","val",String.valueOf(axisId(sst,osi)));
		
		// The group's primary flag is passed as writeCrossing's category-axis flag.
		writeCrossing(crossAxis,sst.isPrimary(),w);
		
		if (chartType==1){ 
			ValueAxisScale vasc = cha.getMarkerBody();
			// The major unit is written unless flag N is set, and the minor unit unless flag O is
			// set.
			if (!vasc.isFlagN()) {
				w.element("c:majorUnit","val",String.valueOf(vasc.getDoubleValue()));
			}
			if(!vasc.isFlagO()) {
				w.element("c:minorUnit","val",String.valueOf(vasc.getWidthValue()));
			}
			
			// A display unit of 0 writes nothing, -1 writes the custom unit, and 1 to 9 write a
			// built-in unit name.
			if (vasc.displayUnit!=0){
				if(vasc.displayUnit==-1){
					w.startElement("c:dispUnits");
						w.element("c:custUnit","val",String.valueOf(vasc.customUnit));
					w.endElement();
				} else {
					String disStr = displayUnitName(vasc.displayUnit);
					w.startElement("c:dispUnits");
						w.element("c:builtInUnit","val",disStr);
					w.endElement();
				}
			}
		} else {
			Boolean auto = cha.getColorOverride();
			// An explicit override is written as given; without one, c:auto defaults to 1 except
			// on series axes.
			if(auto!=null) {
				w.element("c:auto","val",auto.booleanValue()?"1":"0");
			} else if(chartType!=3) w.element("c:auto","val","1");

			Boolean labelAligned = cha.getLabelOverride();
			
			if (chartType==0) {
				int lblOffset = cha.getTiledBody().getLabelOffset();
				// A label offset of -1 means none is written.
				if (lblOffset!=-1)
					w.element("c:lblOffset","val",String.valueOf(lblOffset));
			} else if(chartType==2) {
				DateAxisScale dateScale = cha.getBandedBody();
				int lblOffset = dateScale.getLabelOffset();
				if (lblOffset!=-1)
					w.element("c:lblOffset","val",String.valueOf(lblOffset));
				if (!dateScale.isFlagQ())
					w.element("c:baseTimeUnit","val",timeUnitName(dateScale.getShortValue()));
				if (!dateScale.isFlagN()) {
					w.element("c:majorUnit","val",String.valueOf(dateScale.getIndexValue()));
					w.element("c:majorTimeUnit","val",timeUnitName(dateScale.getShortIndex()));
				}
				if (!dateScale.isFlagO()) {
					w.element("c:minorUnit","val",String.valueOf(dateScale.getIntIndex()));
					w.element("c:minorTimeUnit","val",timeUnitName(dateScale.getShortType()));				   
				}
			}
			
			// This block only runs when labelAligned is null or false, so when noMultiLvlLbl is
			// written it is always 0.
			if ( (labelAligned==null || !labelAligned) && (chartType == 0 || chartType == 3) ){
				PagedAxis categoryScale = cha.getTiledBody();
				w.element("c:tickLblSkip","val",String.valueOf(categoryScale.getIntValue()));
				w.element("c:tickMarkSkip","val",String.valueOf(categoryScale.getIntCount()));
				if (labelAligned!=null)
					w.element("c:noMultiLvlLbl","val",labelAligned.booleanValue()?"1":"0");
				
			}
		}
		w.endElement();
	}

	private String displayUnitName(int i) {
		switch(i) {
		case 1: return "hundreds";
		case 2: return "thousands";
		case 3: return "tenThousands";
		case 4: return "hundredThousands";
		case 5: return "millions";
		case 6: return "tenMillions";
		case 7: return "hundredMillions";
		case 8: return "billions"; 
		case 9: return "trillions";
		default: return null;
		}
	}

	/**
	 * Codes 0 to 4 all map to days, 5 and 6 to months and 7 to years; any other code returns null.
	 */
	private String timeUnitName(int i) {
		switch(i) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4: return "days";
		case 5:
		case 6: return "months";
		case 7: return "years";
		default: return null;
		}
	}

	private void writeOrientation(AbstractCell pch,XmlWriter w){
		//orientation of axis
		w.element("c:orientation","val",
				pch.isSelectedFlag()?"maxMin":"minMax");
	}
	
	/**
	 * logBase 10 is written when flag P is set; max is written unless flag L is set and min unless
	 * flag M is set. A swallowed XlsException can leave c:scaling with only some of these
	 * children.
	 */
	private void writeValueAxisScaling(ValueAxisScale vasc, XmlWriter w){
		//scaling/logarithm option
		try{
		if (vasc.isFlagP())
			w.element("c:logBase","val","10");
		
		writeOrientation(vasc, w);
		
		if (!vasc.isFlagL())
			w.element("c:max","val",String.valueOf(vasc.getHeightValue()));
		
		if (!vasc.isFlagM())
			w.element("c:min","val",String.valueOf(vasc.getLeftValue()));
		}catch(XlsException e){
			e.printStackTrace();
		}
	}

	private void writeDateAxisScaling(DateAxisScale vasc,XmlWriter w) {
		try{
		writeOrientation(vasc, w);
		
		if (!vasc.isFlagL())
			w.element("c:max","val",String.valueOf(vasc.getHeightValue()));
		
		if (!vasc.isFlagM())
			w.element("c:min","val",String.valueOf(vasc.getLeftValue()));
		}catch(XlsException e){
			e.printStackTrace();
		}
	}
	
	private String tickLabelPosName(int tl){
		switch(tl){
		case 0: return "none";		
		case 1: return "low";
		case 2: return "high";
		case 3: return "nextTo";	
		default: return null;
		}
	}
	
	/**
	 * Code 3 and every unknown code map to cross.
	 */
	private String tickMarkName(int t){
		switch (t){
		case 0: return "none";
		case 1: return "in";
		case 2: return "out";
		case 3: return "cross";
		default: return "cross";
		}
	}
	
	/**
	 * For the secondary slot, a vertical base layer gives l for a primary group and r otherwise,
	 * and a horizontal one gives b or t. Every other slot gives l when the primary layer is
	 * vertical and b otherwise.
	 */
	private String axisPosName(ChartSeriesGroup sst,int idx){
		if (idx==SECONDARY_AXIS){
			boolean horizontal = sst.isPrimary();
			return sst.getBaseLayer().isVertical() ? 
					(horizontal?"l":"r")
					: (horizontal?"b":"t");
		}
		
		boolean del=sst.getPrimaryLayer().isVertical(); 
		return del ?"l":"b";
	}
	
	/**
	 * Writes crosses max when the crossing axis has style code PRIMARY_AXIS and the flag is false.
	 * Otherwise a visible body gives autoZero, then a name from crossesName, and failing both
	 * crossesAt with the body's value. crossBetween is written only for kind-0 bodies: between
	 * when flag E is set, midCat otherwise.
	 */
	private void writeCrossing(Chart axis, boolean isCategoryAxis, XmlWriter w) throws XlsException{
		AbstractCell options = axis.getBody();
		String crosses = crossesName(options); 
		if (axis.getStyleCode() == PRIMARY_AXIS && !isCategoryAxis){
			w.element("c:crosses","val","max");
		} else {
			if (options.visible){
				w.element("c:crosses","val","autoZero");
			} else if (crosses!=null){
				w.element("c:crosses","val",crosses);
			} else 
				w.element("c:crossesAt","val",String.valueOf(options.getValue()));
		}
		
		if(options.getKind()==0){
			w.element("c:crossBetween","val",axis.getAxisFormatBody().isFlagE()?"between":"midCat");
		}
	}
	
	/**
	 * The checks run in priority order: locked gives max, then bold gives min, then visible gives
	 * autoZero.
	 */
	private String crossesName(AbstractCell options){
		if (options.isLockedFlag()) return"max";
		if (options.bold) return "min";
		if (options.visible) return "autoZero";
		return null;
	}
	
	/**
	 * Unlike the bar writer, there is no clustered case; a group that isn't stacked is written as
	 * standard.
	 */
	private void writeGrouping(ChartSettings cs, XmlWriter w){
		String groupingAttrVal=null;
		if(cs.isStacked()) {
			groupingAttrVal = cs.isPercentStacked()?"percentStacked":"stacked";
		} else {
			groupingAttrVal = "standard";
		}
		w.element("c:grouping","val",groupingAttrVal);
	}
	
	/**
	 * rotX comes from the top margin, hPercent from the bottom margin and rotY from the left
	 * margin. depthPercent is written unless axes are right-angled at depth 100. Right-angled axes
	 * write rAngAx, and others write perspective from the right margin.
	 */
	private void writeView3D(PlotAreaOptions pd, XmlWriter w){
		PlotAreaSettings format =  pd.createBridge(null);
		
		w.startElement("c:view3D");
		
		boolean rightAngle = format.isVisible();
		w.element("c:rotX","val",String.valueOf(format.getTopMargin()));

		w.element("c:hPercent","val",String.valueOf(format.getBottomMargin()));
		
		w.element("c:rotY","val",String.valueOf(format.getLeftMargin()));
		
		//depth
		int dep = format.getSpacing();
		if (!rightAngle || dep!=100)
			w.element("c:depthPercent","val",String.valueOf(dep));
		
		//right angle axes or perspective
		if (rightAngle) {
			w.element("c:rAngAx","val","1");
		} else {
			w.element("c:perspective","val",String.valueOf(format.getRightMargin()));
		}
		
		w.endElement();
		
	}
	
	private void writeUpDownBars(ChartSettings cs, XmlWriter w){
		// Up/down bars are written only for 2D groups that have them, with gapWidth fixed at 150.
		if (cs.is3D() || !cs.hasUpDownBars()) return;
		
		w.startElement("c:upDownBars");
		w.element("c:gapWidth","val","150");
		
			writeUpBars(cs, w);
			writeDownBars(cs, w);
		
		w.endElement();
	}

	/**
	 * writeUpDownBars checks for bars before calling this, so the AssertionError only fires if it
	 * is called without them.
	 */
	private void writeUpBars(ChartSettings cs, XmlWriter w){
		if ( !cs.hasUpDownBars())
			throw new AssertionError();
		else {
			w.startElement("c:upBars");
				ChartSeriesLink bars = cs.getUpBars();
				
				writeFormatShape(bars, w);
			
			w.endElement();
		}
	}
	
	private void writeDownBars(ChartSettings pd, XmlWriter w){
		if ( !pd.hasUpDownBars())
			throw new AssertionError();
		else {
			w.startElement("c:downBars");
				ChartSeriesLink bars = pd.getDownBars();
				
				writeFormatShape(bars, w);
			
			w.endElement();
		}
	}
	
	/**
	 * Writes a plain text body when the format has text or the label isn't hidden (font index 0
	 * with automatic text).
	 */
	private void writeTxPr(TextFormat textFormat, XmlWriter w){
		boolean hideLabel = textFormat.getFont().getIndex()==0 && textFormat.isAutoText();
		if (textFormat.getText()!=null || ! hideLabel){
			w.startElement("c:txPr");
				DrawingTextWriter writer = new DrawingTextWriter(workbook, this);
				writer.writeCellTextBody(textFormat, w);
			w.endElement();
		}
	}
	
	/**
	 * A frame with formatFlags -1 and textOptions[0] 0 takes the plain path. Others go through
	 * writeShapeText and are written even when hidden if any of the low four flag bits is set.
	 */
	private void writeTxPrWithFormat(ChartFrame chart, TextFormat textFormat, XmlWriter w) {
		if (chart.formatFlags==-1
				&& chart.textOptions[0]==0){

			writeTxPr(textFormat,w);

		} else {
			boolean hideLabel = textFormat.getFont().getIndex()==0 && textFormat.isAutoText();
			if (textFormat.getText()!=null || ! hideLabel || (chart.formatFlags&0x000F)!=0) {
				w.startElement("c:txPr");
					DrawingTextWriter writer = new DrawingTextWriter(workbook, this);
					writer.writeShapeText(chart, textFormat, w, null);
				w.endElement();
			}
		}
	}

	/**
	 * Only a visible legend is written, in the order legendPos, legendEntry items, layout,
	 * overlay, spPr and txPr.
	 */
	private void writeLegend(SheetModel legend, XmlWriter w) {
		LabelListProvider labels = legend.createView((AbstractLabelCopy)null);
		
		if(legend.isVisible()) {
		
		w.startElement("c:legend");
			w.startElement("c:legendPos");
				w.attribute("val",legendPosName(legend.getPosition()));
			w.endElement();
			ArrayList legendElt = labels.getLabels();
			for(int i=0;i<legendElt.size();i++)
				writeLegendEntry( legend, (LabelFlags)legendElt.get(i),i,w);
		
			
			writeLayout((ChartFrame)legend, w);
			
			w.startElement("c:overlay");
				w.booleanAttribute("val", legend.overlay!=null?legend.overlay.booleanValue():false);
			w.endElement();
			
			writeFrameShape(legend, w);
			
			writeTxPrWithFormat(legend, legend.createView((AbstractLabelCopy)null), w);

		w.endElement();
		
		}
	}

	private void writeLegendEntry(GroupContainer legend,
			LabelFlags labelElt, int i, XmlWriter w) {
		// An entry is written only when it is hidden or has its own format; idx is its position in
		// the label list, and formatted entries must be SheetModel.LegendEntry for the cast.
		if(!labelElt.isVisible() || labelElt.hasFormat()) {
			w.startElement("c:legendEntry");
				w.startElement("c:idx");
				w.intAttribute("val",i);
				w.endElement();
				if (!labelElt.isVisible())
					writeDeleteElement(w);
				
				if(labelElt.hasFormat()) 
					writeTxPrWithFormat(((SheetModel.LegendEntry)labelElt).getLegend().getTextFormat(),labelElt,w);
				
			w.endElement();
		}
	}	
	/**
	 * Position 0 maps to b, 1 tr, 2 t, 3 r and 4 l; any other position returns null.
	 */
	private String legendPosName(int legendPosition) {
		switch(legendPosition){
		case 0:return "b";
		case 1:return "tr";
		case 2:return "t";
		case 3:return "r";
		case 4:return "l";
		default: return null;
		}
	}
	
	/**
	 * The chart's stored extension XML is appended last inside c:plotArea.
	 */
	private void writeRawXmlAD(ChartSheet chart, XmlWriter w) {
		String mRaw = chart.getExtensionXml();
		if (mRaw!=null)
			w.writeXml(mRaw,true);
	}

	private void writeFormatShape(ChartFormat format, XmlWriter w) {
		writeShapeProperties(new ShapeFormatImpl(null, format.getFrame(), format.getFill()), w);
	}

	private void writeFrameShape(FormatBase frame, XmlWriter w) {
		writeShapeProperties(new ShapeFormatImpl(null, frame.getFrame(), frame.getFill()), w);
	}

	/**
	 * Pairs the frame's line with a separately supplied fill; the axis writer uses it for the axis
	 * fill.
	 */
	private void writeFrameShapeWithFill(FormatBase frame, PageSetup fill, XmlWriter w) {
		writeShapeProperties(new ShapeFormatImpl(null, frame.getFrame(), fill), w);
	}

	/**
	 * c:spPr is written only for a fill that isn't automatic or a line that isn't default. Stored
	 * effect and 3D fragments from the line's attribute map are then written in fixed order, and
	 * generated effects only when that map is empty. Example: a custom fill with a default line
	 * also gets writeLine's default black line.
	 */
	private void writeShapeProperties(ShapeProperties shape, XmlWriter w) {
		if (shape.hasFill() && !shape.getFill().isAutomatic() || shape.hasLine() && !shape.getLine().isDefault()) {
			w.startElement("c:spPr");
			if (shape.hasFill())
				writeFill(shape.getFill(), w);
			if (shape.hasLine() && !shape.getLine().isOmitted())
				writeLine(shape.getLine(), w);
			HashMap map = shape.getLine().getAttributes();
			for (String s : new String[]{"a:effectLst", "a:scene3d", "a:sp3d"}) {
				if (map.containsKey(s))
					w.writeXml((String) map.get(s), true);
			}
			if (map.isEmpty())
				writeEffects(shape, w);
			w.endElement();
		}
	}

	/**
	 * A stored shadow fragment takes precedence; without one, a fixed black outer shadow is
	 * written.
	 */
	private void writeEffects(ShapeProperties shape, XmlWriter w) {
		if (shape.hasShadow()) {
			String shadowXml = shape.getShadowXml();
			if (shadowXml != null) {
				w.writeXml(shadowXml, true);
				return;
			}
			// default outer shadow
			w.startElement("a:effectLst");
			w.startElement("a:outerShdw");
			w.attribute("dist", "35921");
			w.attribute("dir", "2700000");
			w.attribute("algn", "br");
			w.element("a:srgbClr", "val", "000000");
			w.endElement();
			w.endElement();
		}
	}

	/**
	 * For a picture, the image is stored through chartParent, and an existing relationship to
	 * "/"+target is reused or a new image relationship is added under nextId. An automatic solid
	 * fill writes nothing. A gradient is written only from stored XML, and fill kinds not matched
	 * here write nothing.
	 */
	private void writeFill(PageSetup fill, XmlWriter w) {
		if (fill.isPicture()) {
			Relationships rels = chartSheet.getChart().relationships;
			ImageData picture = fill.getPicture();
			String target = chartParent.addImage(picture);
			String id = rels.getIdForTarget("/" + target);
			if (id == null) {
				String newId = id = rels.nextId();
				rels.put(newId, new Relationship("/" + target, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", newId));
			}
			w.startElement("a:blipFill");
			w.startElement("a:blip");
			w.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			w.attribute("r:embed", id);
			w.endElement();
			w.startElement("a:stretch");
			w.startElement("a:fillRect");
			w.endElement();
			w.endElement();
			w.endElement();
			return;
		}
		if (fill.isAutomatic() && fill.isSolid())
			return;
		if (fill.isSolid()) {
			writeSolidFill(fill, w);
		} else if (fill.isPattern()) {
			writePatternFill(fill, w);
		} else if (fill.isGradient()) {
			String gradient = fill.getGradientXml();
			if (gradient != null)
				w.writeXml(gradient, true);
		} else if (fill.isNone()) {
			writeNoFill(w);
		}
	}

	private void writeNoFill(XmlWriter w) {
		w.startElement("a:noFill");
		w.endElement();
	}

	protected void writeSolidFill(PageSetup fill, XmlWriter w) {
		String rawXml = fill.getRawXml();
		if (rawXml != null) {
			w.writeXml(rawXml, true);
			return;
		}
		// Example: transparency 0.25 gives opacity 0.75, which writeSolidColorWithAlpha turns into
		// alpha 75000 after truncation; zero transparency writes no alpha.
		double opacity = 1.0 - fill.getTransparency();
		if (opacity == 1.0)
			writeSolidColor(fill.getForeground(), w);
		else
			writeSolidColorWithAlpha(fill.getForeground(), opacity, w);
	}

	protected void writeSolidColor(RgbColor color, XmlWriter w) {
		w.startElement("a:solidFill");
		// A TransformedColor writes itself, and in the alpha variant it is written without an
		// a:alpha child.
		if (color instanceof TransformedColor) {
			((TransformedColor) color).writeTo(w);
		} else {
			w.startElement("a:srgbClr");
			if (color.isIndexed())
				w.attribute("val", colorHex(color.getIndex()));
			else
				w.attribute("val", colorHex(color.getRgb()));
			w.endElement();
		}
		w.endElement();
	}

	protected void writeSolidColorWithAlpha(RgbColor color, double opacity, XmlWriter w) {
		w.startElement("a:solidFill");
		if (color instanceof TransformedColor) {
			((TransformedColor) color).writeTo(w);
		} else {
			int alpha = (int) (opacity * 100000.0);
			w.startElement("a:srgbClr");
			if (color.isIndexed())
				w.attribute("val", colorHex(color.getIndex()));
			else
				w.attribute("val", colorHex(color.getRgb()));
			w.startElement("a:alpha");
			w.intAttribute("val", alpha);
			w.endElement();
			w.endElement();
		}
		w.endElement();
	}

	private void writeColorElement(String name, RgbColor color, XmlWriter w) {
		w.startElement(name);
		if (color instanceof TransformedColor) {
			((TransformedColor) color).writeTo(w);
		} else {
			w.startElement("a:srgbClr");
			if (color.isIndexed())
				w.attribute("val", colorHex(color.getIndex()));
			else
				w.attribute("val", colorHex(color.getRgb()));
			w.endElement();
		}
		w.endElement();
	}

	/**
	 * Looks the value up in the workbook palette, drops everything above the low 24 bits and
	 * formats the result as six hex digits.
	 */
	private String colorHex(int index) {
		int rgb = workbook.getPalette().getColor(index) & 0xffffff;
		TextBuffer sb = new TextBuffer();
		sb.appendHexFixed(rgb, 6);
		return sb.toString();
	}

	/**
	 * The preset name comes from patternName, which returns null for codes outside 0 to 47,
	 * followed by the foreground and background colors.
	 */
	private void writePatternFill(PageSetup fill, XmlWriter w) {
		w.startElement("a:pattFill");
		w.attribute("prst", patternName(fill.getPatternType()));
		writeColorElement("a:fgClr", fill.getForeground(), w);
		writeColorElement("a:bgClr", fill.getBackground(), w);
		w.endElement();
	}

	private String patternName(int i) {
		switch (i) {
		case 0: return "pct5";
		case 1: return "pct50";
		case 2: return "ltDnDiag";
		case 3: return "vert";
		case 4: return "dashDnDiag";
		case 5: return "zigZag";
		case 6: return "divot";
		case 7: return "smGrid";
		case 8: return "pct10";
		case 9: return "pct60";
		case 10: return "ltUpDiag";
		case 11: return "horz";
		case 12: return "dashUpDiag";
		case 13: return "wave";
		case 14: return "dotGrid";
		case 15: return "lgGrid";
		case 16: return "pct20";
		case 17: return "pct70";
		case 18: return "dkDnDiag";
		case 19: return "narVert";
		case 20: return "dashHorz";
		case 21: return "diagBrick";
		case 22: return "dotDmnd";
		case 23: return "smCheck";
		case 24: return "pct25";
		case 25: return "pct75";
		case 26: return "dkUpDiag";
		case 27: return "narHorz";
		case 28: return "dashVert";
		case 29: return "horzBrick";
		case 30: return "shingle";
		case 31: return "lgCheck";
		case 32: return "pct30";
		case 33: return "pct80";
		case 34: return "wdDnDiag";
		case 35: return "dkVert";
		case 36: return "smConfetti";
		case 37: return "weave";
		case 38: return "trellis";
		case 39: return "openDmnd";
		case 40: return "pct40";
		case 41: return "pct90";
		case 42: return "wdUpDiag";
		case 43: return "dkHorz";
		case 44: return "lgConfetti";
		case 45: return "plaid";
		case 46: return "sphere";
		case 47: return "solidDmnd";
		default: return null;
		}
	}

	/**
	 * A default line gets a fixed solid black a:ln of width 9525. Otherwise the width is written
	 * when nonzero, along with cap, cmpd and algn from the attribute map, and the fill unless it
	 * is omitted. A non-automatic line gets noFill, or stored gradient XML or a solid color plus
	 * prstDash. An automatic zero-width line gets the windowText system color.
	 */
	private void writeLine(PageSetup line, XmlWriter w) {
		if (!line.isDefault()) {
			w.startElement("a:ln");
			int width = line.getWidth();
			if (width != 0)
				w.intAttribute("w", line.getWidth());
			HashMap map = line.getAttributes();
			for (String s : new String[]{"cap", "cmpd", "algn"}) {
				if (map.containsKey(s))
					w.attribute(s, (String) map.get(s));
			}
			if (!line.isFillOmitted()) {
				if (!line.isAutomatic()) {
					if (line.isNone()) {
						writeNoFill(w);
					} else {
						if (!line.isDefault()) {
							String rawFill = line.getGradientXml();
							if (rawFill != null)
								w.writeXml(rawFill, true);
							else
								writeSolidColor(line.getColor(), w);
						}
						short dash = line.getStyleCode();
						w.startElement("a:prstDash");
						w.attribute("val", dashName(dash));
						w.endElement();
					}
				} else if (width == 0) {
					w.startElement("a:solidFill");
					w.startElement("a:sysClr");
					w.attribute("val", "windowText");
					w.attribute("lastClr", "000000");
					w.endElement();
					w.endElement();
				}
			}
			if (line.isRoundJoin()) {
				w.startElement("a:round");
				w.endElement();
			}
			w.endElement();
		} else {
			// default thin black solid line
			w.startElement("a:ln");
			w.intAttribute("w", 9525);
			w.startElement("a:solidFill");
			w.startElement("a:srgbClr");
			w.attribute("val", "000000");
			w.endElement();
			w.endElement();
			w.startElement("a:prstDash");
			w.attribute("val", "solid");
			w.endElement();
			w.endElement();
		}
	}

	/**
	 * Codes without a case, including 0 and 1, map to solid.
	 */
	private String dashName(int i) {
		switch (i) {
		case 2: return "dot";
		case 3: return "sysDash";
		case 4: return "dash";
		case 5: return "dashDot";
		case 6: return "lgDash";
		case 7: return "lgDashDot";
		case 8: return "lgDashDotDot";
		case 9: return "sysDashDotDot";
		default: return "solid";
		}
	}

	/**
	 * A non-empty formula is written as a tx/strRef reference and nothing else; otherwise the
	 * label's rich text is written through DrawingTextWriter.writeCell.
	 */
	private void writeTextWithRef(ChartFrame label, TextFormat textFormat, XmlWriter w,
			String formulaText) {
		if (formulaText != null && formulaText.length() > 0) {
			w.startElement("c:tx");
			w.startElement("c:strRef");
			w.startElement("c:f");
			w.text(RichTextWriter.escapeXml(formulaText));
			w.endElement();
			w.endElement();
			w.endElement();
			return;
		}
		w.startElement("c:tx");
		w.startElement("c:rich");
		new DrawingTextWriter(workbook, this).writeCell(label, textFormat, w);
		w.endElement();
		w.endElement();
	}
	
}
