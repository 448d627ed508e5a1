package com.selnotia;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.SeriesData;
import com.selnotia.drawing.GradientFill;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.FormulaTable;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.TextRun;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.pivot.PivotFieldBase;
import com.selnotia.ss.pivot.PivotTableAccess;
import com.selnotia.util.XlsException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.OutputStream;

/**
 * A ChartShape represents a chart in a workbook. The chart's data and properties are accessed through this object.
 *
 * @see com.selnotia.ShapeObj
 */
public class ChartShape extends ShapeObj {
    /**
     * Column type
     */
    public static final short Column = 0;

    /**
     * Line type
     */
    public static final short Line = 1;

    /**
     * Area type
     */
    public static final short Area = 2;

    /**
     * Step area type
     */
    public static final short Step = 3;

    /**
     * Bar type
     */
    public static final short Bar = 4;

    /**
     * Combination type
     */
    public static final short Combination = 5;

    /**
     * Pie type
     */
    public static final short Pie = 6;

    /**
     * Doughnut type
     */
    public static final short Doughnut = 7;

    /**
     * Scatter type
     */
    public static final short Scatter = 8;

    /**
     * Bubble type
     */
    public static final short Bubble = 9;

    /**
     * Radar type. The values 10 and 12 are not defined among these type constants.
     */
    public static final short Radar = 11;

    public static final short Surface = 13;


    /**
     * X Axis
     */
    public static final short XAxis = 0;

    /**
     * Y Axis
     */
    public static final short YAxis = 1;

    /**
     * Z Axis
     */
    public static final short ZAxis = 2;

    /**
     * Category Scale
     */
    public static final short CategoryScale = 0;

    /**
     * Value Scale
     */
    public static final short ValueScale = 1;

    /**
     * Time Scale
     */
    public static final short TimeScale = 2;

    /**
     * Series Scale
     */
    public static final short SeriesScale = 3;

    /**
     * Legend Position Bottom
     */
    public static final short LegendPlacementBottom = 0;

    /**
     * Legend Position Corner
     */
    public static final short LegendPlacementCorner = 1;

    /**
     * Legend Position Top
     */
    public static final short LegendPlacementTop = 2;

    /**
     * Legend Position Right
     */
    public static final short LegendPlacementRight = 3;

    /**
     * Legend Position Left
     */
    public static final short LegendPlacementLeft = 4;

    /**
     * Legend Position-Top Right Corner
     */
    public static final short LegendPlacementTopRightCorner = 5;

    /**
     * Legend Position-Bottom Right Corner
     */
    public static final short LegendPlacementBottomRightCorner = 6;

    /**
     * Legend Position-Not Docked
     */
    public static final short LegendPlacementNotDocked = 7;

    /**
     * Legend Position-Top Left Corner
     */
    public static final short LegendPlacementTopLeftCorner = 8;

    /**
     * Legend Position-Bottom Left Corner
     */
    public static final short LegendPlacementBottomLeftCorner = 9;

    /**
     * Tick Position None
     */
    public static final short TickLabelPositionNone = 0;

    /**
     * Tick Position Low
     */
    public static final short TickLabelPositionLow = 1;

    /**
     * Tick Position High
     */
    public static final short TickLabelPositionHigh = 2;

    /**
             * Tick Position Next to Axis
             */
    public static final short TickLabelPositionNextToAxis = 3;

    /**
     * None Tick style
     */
    public static final short TickLNone = 0;

    /**
     * Inside Tick style

     */
    public static final short TickInside = 1;

    /**
     * Outside Tick style

     */
    public static final short TickOutside = 2;

    /**
     * Inside and Outside Tick
     */
    public static final short TickCross = 3;

    /**
     * The chart object that every property call in this class forwards to.
     */
    private TextRun chart;

    /**
     * Package-private: chart shapes are only built inside this package around an existing chart
     * object.
     */
    ChartShape(TextRun chart)
    {
        super(chart, (short) 5);
        this.chart = chart;
    }

    TextRun getChart()
    {
        return chart;
    }

    /**
     * Every change is bracketed by beginUpdate and endUpdate on the chart sheet, under the book's
     * engine context as the book's own edits and reads are, so no background pass runs beside.
     * Each public method calls endUpdate in a finally clause so a throwing call never leaves the
     * bracket open.
     */
    private void beginUpdate()
    {
        chart.getSheet().workbook.getContext().startBatch();
        chart.getChart().beginUpdate();
    }

    private void endUpdate()
    {
        try
        {
            chart.getChart().endUpdate();
        }
        finally
        {
            chart.getSheet().workbook.getContext().endBatch();
        }
    }

    public short getChartType()
    {
        return chart.getChartType();
    }

    public void setChartType(short type) throws Exception
    {
        try
        {
            beginUpdate();
            // The chart type is changed through the chart sheet, not the chart model, inside an
            // update bracket.
            chart.getChart().changeType(type, true, true);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getLinkRange()
    {
        try
        {
            beginUpdate();
            return chart.getLinkRange();
        }
        finally
        {
            endUpdate();
        }
    }

    public void setLinkRange(String range, boolean bSeriesInRows) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setLinkRange(range, bSeriesInRows);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getSeriesName(int iSeries) throws Exception
    {
        return chart.getSeriesName(iSeries);
    }


    public void setSeriesName(int iSeries, String name) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setSeriesName(iSeries, name);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getAxisTitle(short sAxisType, int iAxisIndex) throws Exception
    {
        return chart.getAxisTitle(sAxisType, iAxisIndex);
    }

    /**
     * Sets the axis title.
     * @param sAxisType - the axis type
     * @param iAxisIndex - the index to this axis (1 for second y-axis)
     * @param title  - the title of this axes.
     * @throws Exception
     */
    public void setAxisTitle(short sAxisType, int iAxisIndex, String title) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setAxisTitle(sAxisType, iAxisIndex, title);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getCategoryFormula() throws Exception
    {
        return chart.getCategoryFormula();
    }

    public void setCategoryFormula(String formula) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setCategoryFormula(formula);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getTitle()
    {
        return chart.getTitle();
    }

    /**
     * Sets the chart title.
     * @param title - the chart title
     * @throws Exception
     */
    public void setTitle(String title) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setTitle(title);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getSeriesXValueFormula(int iSeries) throws Exception
    {
        return chart.getSeriesXValueFormula(iSeries);
    }

    public void setSeriesXValueFormula(int iSeries, String formula) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setSeriesXValueFormula(iSeries, formula);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getSeriesYValueFormula(int iSeries) throws Exception
    {
        return chart.getSeriesYValueFormula(iSeries);
    }

    public void setSeriesYValueFormula(int iSeries, String formula) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setSeriesYValueFormula(iSeries, formula);
        }
        finally
        {
            endUpdate();
        }
    }

    //For bubble size
    public String getSeriesSizeValueFormula(int iSeries) throws Exception
    {
        return chart.getSeriesSizeValueFormula(iSeries);
    }

    //For bubble size
    public void setSeriesSizeValueFormula(int iSeries, String formula) throws Exception
    {
        try
        {
            beginUpdate();
            chart.setSeriesSizeValueFormula(iSeries, formula);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Adds a new series to this chart.
     * @throws Exception
     */
    public void addSeries() throws Exception
    {
        try
        {
            beginUpdate();
            chart.addSeries();
        }
        finally
        {
            endUpdate();
        }
    }

    public void removeSeries(int iSeries) throws Exception
    {
        try
        {
            beginUpdate();
            chart.removeSeries(iSeries);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isSeriesInRows()
    {
        return chart.isSeriesInRows();
    }

    //////////////////////////////////////////////////////////////////////
//Properties
//////////////////////////////////////////////////////////////////////
    public void set3Dimensional(boolean flag) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setGridVisible(flag);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean is3Dimensional() throws Exception
    {
        return chart.getChartModel().isGridVisible();
    }

    public void set3DClustered(boolean flag) throws Exception
    {
        try
        {
            beginUpdate();
            // The clustered flag is stored in two places: the 3D view and the default chart group.
            // Both must be written together, because is3DClustered reads only the view.
            chart.getChartModel().getFormatKind().setClustered(flag);
            chart.getChart().getChartGroups().getSettings().setClustered(flag);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean is3DClustered() throws Exception
    {
        return chart.getChartModel().getFormatKind().isClustered();
    }

    public ChartFormat getTitleFormat()
    {
        try
        {
            beginUpdate();
            // Getters that build a ChartFormat also open an update bracket, unlike the plain value
            // getters.
            return new ChartFormat(chart.getChartModel().getCurrentValue());
        }
        finally
        {
            endUpdate();
        }
    }

    public void setTitleFormat(ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCurrentValue(format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getPlotFormat()
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getDefaultValue());
        }
        finally
        {
            endUpdate();
        }
    }

    public void setPlotFormat(ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setSheetValue(format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getLegendFormat()
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getLastValue());
        }
        finally
        {
            endUpdate();
        }
    }

    public void setLegendFormat(ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setLastValue(format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getSeriesFormat(int iSeriesIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getRowItem(iSeriesIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setSeriesFormat(int iSeriesIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            SeriesData seriesData = chart.getChart().getGroupAt(iSeriesIndex);
            com.selnotia.chart.Workbook fmt = format.getFormat();
            GradientFill options = fmt.getFill();
            // The fill kind of the new format sets fillMode. A fill that is neither solid nor
            // picture leaves the existing fillMode unchanged.
            if (options.isUnbound())
                seriesData.fillMode = 0;
            else if (options.isImageMode())
                seriesData.fillMode = 3;
            // fillMode is decided before setFormat stores the format.
            seriesData.setFormat(fmt);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Only layout values 1, 2 and 3 change fillMode. Any other value leaves it as it was.
     */
    public void setSeriesPicFormat(int iSeriesIndex, int layout) throws Exception {
        try
        {
            beginUpdate();
            SeriesData seriesData = chart.getChart().getGroupAt(iSeriesIndex);
            if (layout == 1)
                seriesData.fillMode = 1;
            else if (layout == 2)
                seriesData.fillMode = 2;
            else if (layout == 3)
                seriesData.fillMode = 3;
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getAxisFormat(int axisType, int axisIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getCellObject((short) axisType, axisIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setAxisFormat(int axisType, int axisIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellObject((short) axisType, axisIndex, format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getAxisTitleFormat(short axisType, int axisIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getCellFormulaValue(axisType, axisIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setAxisTitleFormat(short axisType, int axisIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellRawValue(axisType, axisIndex, format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getChartFormat()
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getActiveValue());
        }
        finally
        {
            endUpdate();
        }
    }

    public void setChartFormat(ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setActiveValue(format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getMajorGridFormat(short axisType, int axisIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getNextValue(axisType, axisIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setMajorGridFormat(short axisType, int axisIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellFormula(axisType, axisIndex, format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getMinorGridFormat(short axisType, int axisIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getPrevValue(axisType, axisIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setMinorGridFormat(short axisType, int axisIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellLinked(axisType, axisIndex, format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public int getYAxisCount()
    {
        return chart.getChartModel().getColumnCount();
    }

    public void setYAxisCount(int i) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setColumnCount(i);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isPlotStacked()
    {
        return chart.getChartModel().isHidden();
    }

    public void setPlotStacked(boolean stacked)
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setAllFlags(stacked);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isPlotVisibleDataOnly()
    {
        return chart.getChartModel().isDirty();
    }

    public void setPlotVisibleDataOnly(boolean visData)
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setDirty(visData);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getBarGapRatio()
    {
        return chart.getChartModel().getMinRow();
    }

    public void setBarGapRatio(int ratio) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setColumnWidth(ratio);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getGapWidthRatio()
    {
        return chart.getChartModel().getMaxRow();
    }

    public void setGapWidthRatio(int ratio) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setRowHeight(ratio);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getExplosion()
    {
        return chart.getChartModel().getSheetFlags();
    }

    public void setExplosion(int explosion) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setStyleFlag(explosion);
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getDataLabelFormat(int seriesIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getRowValue(seriesIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setDataLabelFormat(int seriesIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setRowValue(seriesIndex, format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public ChartFormat getDataLabelFormat(int seriesIndex, int pointIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getCellValueAt(seriesIndex, pointIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setDataLabelFormat(int seriesIndex, int pointIndex,
                                   ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellValueAt(seriesIndex, pointIndex,
                    format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }


    public ChartFormat getDropLinesFormat()
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getSelectedValue());
        }
        finally
        {
            endUpdate();
        }
    }

    public void setDropLinesFormat(ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setAllValues(format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isDropLinesVisible()
    {
        return chart.getChartModel().hasActiveValue();
    }

    public void setDropLinesVisible(boolean b)
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setAllBool(b);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isLegendVisible()
    {
        return chart.getChartModel().isNullValue();
    }

    public void setLegendVisible(boolean b)
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setLocked(b);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isMajorGridVisible() throws Exception
    {
        // The no-argument grid, axis-length, axis-visible and log-scale overloads all address the
        // primary Y axis: YAxis with index 0.
        return chart.getChartModel().isCellIndented(YAxis, 0);
    }

    public void setMajorGridVisible(boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellShrink(YAxis, 0, b);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isMajorGridVisible(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().isCellIndented(axisType, axisIndex);
    }

    public void setMajorGridVisible(short axisType, int axisIndex, boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellShrink(axisType, axisIndex, b);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isMinorGridVisible() throws Exception
    {
        return chart.getChartModel().isCellShrink(YAxis, 0);
    }

    public void setMinorGridVisible(boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellQuote(YAxis, 0, b);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isMinorGridVisible(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().isCellShrink(axisType, axisIndex);
    }

    public void setMinorGridVisible(short axisType, int axisIndex, boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellQuote(axisType, axisIndex, b);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getAxisLengthRatio() throws Exception
    {
        return chart.getChartModel().getCellInt(YAxis, 0);
    }

    public void setAxisLengthRatio(int ratio) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellInt(YAxis, 0, ratio);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getAxisLengthRatio(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().getCellInt(axisType, axisIndex);
    }

    public void setAxisLengthRatio(short axisType, int axisIndex, int ratio) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellInt(axisType, axisIndex, ratio);
        }
        finally
        {
            endUpdate();
        }
    }

    public short getAxisScaleType() throws Exception
    {
        try
        {
            beginUpdate();
            // CategoryScale and XAxis are both 0, so this reads the scale type of the first X
            // axis.
            return chart.getChartModel().getCellType(CategoryScale, 0);
        }
        finally
        {
            endUpdate();
        }
    }

    public void setAxisScaleType(short scaleType) throws Exception
    {
        try
        {
            beginUpdate();
            // Writes to axis type 0 (XAxis) with index 0, the same axis the no-argument getter
            // reads.
            chart.getChartModel().setCellCode(CategoryScale, 0, scaleType);
        }
        finally
        {
            endUpdate();
        }
    }

    public short getAxisScaleType(short axisType, int axisIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return chart.getChartModel().getCellType(axisType, axisIndex);
        }
        finally
        {
            endUpdate();
        }
    }

    public void setAxisScaleType(short axisType, int axisIndex, short scaleType) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellCode(axisType, axisIndex, scaleType);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isAxisVisible() throws Exception
    {
        return chart.getChartModel().isCellEmpty(YAxis, 0);
    }

    public void setAxisVisible(boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellNullable(YAxis, 0, b);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isAxisVisible(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().isCellEmpty(axisType, axisIndex);
    }

    public void setAxisVisible(short axisType, int axisIndex, boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellNullable(axisType, axisIndex, b);
        }
        finally
        {
            endUpdate();
        }
    }

    public short getSeriesType() throws Exception
    {
        // The no-argument series type overloads address series 0.
        return chart.getChartModel().getRowType(0);
    }

    public void setSeriesType(short type) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setRowType(0, type);
        }
        finally
        {
            endUpdate();
        }
    }

    public short getSeriesType(int seriesIndex) throws Exception
    {
        return chart.getChartModel().getRowType(seriesIndex);
    }

    public void setSeriesType(int seriesIndex, short type) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setRowType(seriesIndex, type);
        }
        finally
        {
            endUpdate();
        }
    }

    public String getDataLabelText(int seriesIndex, int pointIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return chart.getChartModel().getCellText(seriesIndex, pointIndex);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * When bAutomatic is passed, the model decides how text is used for this label.
     */
    public void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean bAutomatic) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellText(seriesIndex, pointIndex, text, bAutomatic);
        }
        finally
        {
            endUpdate();
        }
    }

    public void deleteDataLabel(int seriesIndex, int pointIndex) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().selectCell(seriesIndex, pointIndex);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Moves a series onto the Y axis with the given index.
     */
    public void setSeriesYAxisIndex(int seriesIndex, int axisIndex) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setRowSize(seriesIndex, axisIndex);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getDataPointCount(int seriesIndex) throws Exception
    {
        return chart.getChartModel().getRowSize(seriesIndex);
    }

    public ChartFormat getDataPointFormat(int seriesIndex, int pointIndex) throws Exception
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getCellRaw(seriesIndex, pointIndex));
        }
        finally
        {
            endUpdate();
        }
    }

    public void setDataPointFormat(int seriesIndex, int pointIndex, ChartFormat format) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellRawAt(seriesIndex, pointIndex,
                    format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }

    public short getLegendPosition()
    {
        return chart.getChartModel().getLastType();
    }

    public void setLegendPosition(short pos) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setLastType(pos);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Removes the legend item at this index
     * @param i
     * @throws XlsException
     */
    public void removeLegendItem(int i) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().selectRow(i);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * @param seriesIndex - the series index
     * @param stacked - whether the plot group of this series is stacked
     *
     */
    public void setPlotGroupStack(int seriesIndex, boolean stacked) throws Exception
    {
        try
        {
            beginUpdate();
            // Stacking is set on the chart group that holds the given series, so it affects every
            // series in that group.
            chart.getChart().getGroupAt(seriesIndex).getSettings().setStacked(stacked);
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Gets the Pie chart's slice offset value
     * @param iPointIndex  - the index of pie slice
     * @return  the pie slice offset value
     * @throws Exception
     */
    public int getPieExplosion(int iPointIndex) throws Exception{
        // Pie slices are read and written on series 0 only.
        return chart.getChartModel().getCellFlags(0, iPointIndex);
    }
    /**
     * Sets the Pie chart's slice offset value, % of the radius
     * @param iPointIndex  - the index of pie slice
     * @param percent - the slice's offset percent of pie radius
     * @throws Exception
     */
    public void setPieExplosion(int iPointIndex, int percent) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellFlags(0, iPointIndex, percent);
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Gets the Logarithmic scale setting for the value(Y) axis
     * @return  true for Logarithmic scale,or false for Linear
     * @throws Exception
     */
    public boolean isLogScale() throws Exception {
        return chart.getChartModel().isCellWrap(YAxis, 0);
    }

    public void setLogScale(boolean log) throws Exception {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellWrap(YAxis, 0,log);
        }
        finally
        {
            endUpdate();
        }
    }

    public boolean isLogScale(int axisType, int axisIndex) throws Exception {
        return chart.getChartModel().isCellWrap((short)axisType, axisIndex);
    }

    public void setLogScale(int axisType, int axisIndex, boolean log) throws Exception {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellWrap((short)axisType, axisIndex,log);
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Adds error bars to a data series, taking the error values from a cell range.
     * @param seriesIndex
     * @param xy  - selects the direction of the error bars
     * @param type - 1(+ bar), 2(- bar), 3(both + and - bars);
     * @param visible - whether the error bars are visible
     * @param range - the cell range address of the error bar's value range
     */
    public void setErrorBars(int seriesIndex, boolean xy, int type, boolean visible, String range) throws Exception{
        try {
            beginUpdate();
            ChartSheet chartSheet = chart.getChart();
            SheetImpl sheet = chart.getSheet();
            Workbook book = sheet.getBook();
            // The range is parsed once, before either bar is changed, so a bad range throws with
            // neither bar modified. When type is 3, both bars receive the same parsed range
            // object.
            DrawObject errorRange = book.calcEngine().compileText(range, book, sheet, 0, 0, 3211264, null, book.getSettings().getFormulaFlags());

            // Bit 1 of type selects the plus bar and bit 2 the minus bar. The error bar slot is
            // the bit value plus 2 when xy is false. For example, type=3 with xy=true touches
            // slots 1 and 2; with xy=false it touches slots 3 and 4.
            if ((type & 1) != 0) {
                ErrorBar opt = chartSheet.getGroupAt(seriesIndex).getErrorBar((short) ((type & 1) + (xy ? 0 : 2)));
                opt.valueRange = errorRange;
                // Value source 4 is set together with valueRange. The two assignments go as a
                // pair.
                opt.setValueType((short)4);
                opt.setVisible(visible);
            }
            if ((type & 2) != 0) {
                ErrorBar opt = chartSheet.getGroupAt(seriesIndex).getErrorBar((short) ((type & 2) + (xy ? 0 : 2)));
                opt.valueRange = errorRange;
                opt.setValueType((short)4);
                opt.setVisible(visible);
            }
        } finally {
            endUpdate();
        }
    }

    /**
     * Adds error bars to a data series.<p>
     * @param seriesIndex
     * @param xy  - selects the direction of the error bars
     * @param type - 1(+ bar), 2(- bar), 3(both + and - bars);
     * @param visible - whether the error bars are visible
     * @param source - the error bar value source type
     * @param value - the error bar value
     */
    public void setErrorBars(int seriesIndex, boolean xy, int type, boolean visible, int source, int value) throws Exception{
        try
        {
            beginUpdate();
            ChartSheet chartSheet = chart.getChart();
            // Uses the same slot arithmetic as the range overload: bit value plus 2 when xy is
            // false.
            if ((type & 1) != 0) {
                applyErrorBar(chartSheet.getGroupAt(seriesIndex).getErrorBar((short) ((type & 1) + (xy ? 0 : 2))),
                        visible, source, value);
            }
            if ((type & 2) != 0) {
                applyErrorBar(chartSheet.getGroupAt(seriesIndex).getErrorBar((short) ((type & 2) + (xy ? 0 : 2))),
                        visible, source, value);
            }
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Called from inside setErrorBars' update bracket, so this begin/end pair nests inside the
     * caller's pair. The finally clause keeps the two balanced even when a setter throws.
     */
    private void applyErrorBar(ErrorBar option, boolean visible, int source, int value) throws Exception
    {
        try
        {
            beginUpdate();
            option.setVisible(visible);
            option.setValueType((short)source);
            option.setValue(value);
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Set this xy scatter/line chart's plot style to smoothed-line
     * @param seriesIndex
     * @throws Exception
     */
    public void setSeriesSmoothedLine(int seriesIndex) throws Exception{
        try
        {
            beginUpdate();
            // This overload always sets smoothing to true. Use the boolean overload to turn it
            // off.
            chart.getChart().getGroupAt(seriesIndex).setSmooth(true);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns whether this xy scatter/line chart's plot style is smoothed-line
     * @param seriesIndex
     * @throws Exception
     */
    public boolean isSeriesSmoothedLine(int seriesIndex) throws Exception{
            return chart.getChart().getGroupAt(seriesIndex).isSmooth();
    }


    /**
     * Sets whether this xy scatter/line chart's plot style is smoothed-line
     * @param seriesIndex
     * @param tof - true for smoothed-line
     * @throws Exception
     */
    public void setSeriesSmoothedLine(int seriesIndex, boolean tof) throws Exception{
        try
        {
            beginUpdate();
            chart.getChart().getGroupAt(seriesIndex).setSmooth(tof);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets whether the automatic scale maximum is used.

     * @param axisType
     * @param axisIndex
     * @param auto
     */
    public void setAutoMaximumScale(short axisType, int axisIndex, boolean auto) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellBool(axisType, axisIndex, auto);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets whether the automatic scale minimum is used.

     * @param axisType
     * @param axisIndex
     * @param auto
     */
    public void setAutoMinimumScale(short axisType, int axisIndex, boolean auto) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellEnabled(axisType, axisIndex, auto);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets the minimum and maximum scale for the value axis.
     * @param axisType
     * @param axisIndex
     * @param dMin
     * @param dMax
     * @throws Exception
     */
    public void setScaleValueRange(short axisType, int axisIndex, double dMin, double dMax) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellRange(axisType,axisIndex,dMin,dMax);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets value axis scale where the perpendicular category axis intersects
     * @param axisType  - axis type: x-axis, y-axis
     * @param axisIndex  - axis index: primary axis, secondary axis
     * @param auto - whether is auto mode
     * @param intersect
     * @throws Exception
     */
    public void setAxisScaleCrosses(short axisType, int axisIndex, boolean auto, double intersect) throws Exception
    {
        try
        {
            beginUpdate();
            // The model takes intersect before auto, which is the reverse of this method's
            // parameter order.
            chart.getChartModel().setCellNumber(axisType,axisIndex, intersect, auto);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns the scale position where the perpendicular value axis intersects
     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public double getAxisScaleCrosses(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().getCellNumber(axisType,axisIndex);
    }

    /**
     * Returns if the value axis scale intersection is auto mode
     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public boolean isAxisScaleCrossAuto(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().isCellSet(axisType,axisIndex);
    }

    /**
     * Returns whether the scale intersects the perpendicular category axis at the maximum value along the axis
     * @param axisType - axis type: x-axis, y-axis
     * @param axisIndex - axis index: primary axis, secondary axis
     * @return
     * @throws Exception
     */
    public boolean isAxisScaleCrossMax(short axisType, int axisIndex) throws Exception
    {
        return chart.getChartModel().isCellLocked(axisType,axisIndex);
    }

    /**
     * Sets whether the scale intersects the perpendicular category axis at the maximum value along the axis
     * @param axisType - axis type: x-axis, y-axis
     * @param axisIndex - axis index: primary axis, secondary axis
     * @param t - whether to cross at the maximum value
     * @throws Exception
     */
    public void setAxisScaleCrossMax(short axisType, int axisIndex, boolean t) throws Exception
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellLocked(axisType,axisIndex, t);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns whether value axis scale intersects the perpendicular category axis at the minimum value along the axis
     * @param axisType - axis type: x-axis, y-axis
     * @param axisIndex - axis index, primary axis, secondary axis
     * @return
     * @throws Exception
     */
    public boolean isAxisScaleCrossMin(short axisType, int axisIndex) throws Exception{
        // The minimum-crossing flag is read from and written to the scale element of the chart
        // sheet, not through the chart model.
        return chart.getChart().getElement(axisType,axisIndex).getBody().bold;
    }
    /**
     * Sets value axis scale intersects the perpendicular category axis at the minimum value along the axis
     * @param axisType - axis type:x-axis, y-axis
     * @param axisIndex - axis index: primary axis,secondary axis
     * @param t
     * @throws Exception
     */
    public void setAxisScaleCrossMin(short axisType, int axisIndex, boolean t) throws Exception{
        try
        {
            beginUpdate();
            chart.getChart().getElement(axisType,axisIndex).getBody().bold =t;
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns whether the value axis crosses the category axis between categories
     * @throws Exception
     */
    public boolean isCategoryScaleCrossBetween()throws Exception{
        // CategoryScale (0) is passed as the axis type, which addresses the first X axis.
        return chart.getChartModel().isCellItalic(CategoryScale,0);
    }
    /**

     * @param t - whether the value axis crosses the category axis between categories
     * @throws Exception
     */
    public void setCategoryScaleCrossBetween(boolean t)throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellItalic(CategoryScale,0,t);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Generates png picture of this chart shape.
     * @param book - the workbook hosting this chart shape
     * @param out - the output stream
     * @throws Exception
     */
    public void writeChartAsPNG(WorkBook book, OutputStream out) throws Exception{
        try
        {
            beginUpdate();
            // This local shadows the field of the same name.
            TextRun chart = (TextRun)shapeObject;
            boolean bChartsheet = chart.getSheet().isChartSheet();
            java.awt.Rectangle objRect = new java.awt.Rectangle();
            // A chart sheet has no anchor, so it renders at a fixed 800 x 600. An embedded chart
            // takes the pixel size of its anchor from the workbook.
            if(bChartsheet){
                objRect =  new Rectangle(800, 600);
            }else{
                ControlAnchor aliImpl = (ControlAnchor)shapeObject.getAnchor();
                book.objectPosToPixels(aliImpl.getX1(), aliImpl.getY1(),aliImpl.getX2(),aliImpl.getY2(), objRect);
            }

            ChartPanel cp = ChartPanel.create(chart.getChart(), objRect.width, objRect.height);
            int percent = ScaleFactors.getScalePercent(cp);

            // The scale percent is applied before dividing by 100 so the integer division loses
            // less. For example, a 400 x 300 anchor at 150 percent gives 600 x 450.
            Dimension d = new Dimension(percent*objRect.width/100,percent*objRect.height/100);
            // Preferred size and actual size are both set to the scaled dimension before the panel
            // is written.
            cp.setPreferredSize(d);
            cp.setSize(d);
            cp.write("24png", out, 96,96);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns or sets whether to use percentages for pie chart data points.
     * @return
     */
    public boolean isPercent(){
        return chart.getChartModel().isFrozen();
    }

    /**
     * Returns or sets whether to use percentages for pie chart data points.
     * @param percent
     */
    public void setPercent(boolean percent){
        try
        {
            beginUpdate();
            chart.getChartModel().setFrozen(percent);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Indicates whether the first series in the chart or each data marker in the chart should be set to a separate color.
     * @return
     */
    public boolean isVaryColors(){
        return chart.getChartModel().isSheetLocked();
    }

    /**
     * Defines whether the first series in the chart or each data marker in the chart should be set to a separate color.
     * @param varyColors
     */
    public void setVaryColors(boolean varyColors){
        try
        {
            beginUpdate();
            chart.getChartModel().setSelected(varyColors);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns the major unit used for the value axis when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public double getScaleMajorUnit(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().getCellDouble(axisType,axisIndex);
    }

    /**
     * Sets the major unit used for the value axis when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @param unit
     * @throws Exception
     */
    public void setScaleMajorUnit(short axisType, int axisIndex,double unit) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellDouble(axisType,axisIndex,unit);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns the minor unit used for the value axis when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public double getScaleMinorUnit(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().getCellScale(axisType,axisIndex);
    }

    /**
     * Sets the minor unit used for the value axis when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @param unit
     * @throws Exception
     */
    public void setScaleMinorUnit(short axisType, int axisIndex,double unit) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellScale(axisType,axisIndex,unit);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     *  Returns automatic setting used by the application for the major unit when the scale is linear.

     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public boolean isScaleMajorUnitAuto(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().isCellHidden(axisType,axisIndex);
    }

    /**
     *  Sets automatic setting used by the application for the major unit when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @param unit
     * @throws Exception
     */
    public void setScaleMajorUnitAuto(short axisType, int axisIndex,boolean unit) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellHidden(axisType,axisIndex,unit);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     *  Returns automatic setting used by the application for the Minor unit when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public boolean isScaleMinorUnitAuto(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().isCellMerged(axisType,axisIndex);
    }

    /**
     *  Sets automatic setting used by the application for the Minor unit when the scale is linear.
     * @param axisType
     * @param axisIndex
     * @param unit
     * @throws Exception
     */
    public void setScaleMinorUnitAuto(short axisType, int axisIndex,boolean unit) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellMerged(axisType,axisIndex,unit);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns automatic setting used by the application for the base unit of the time scale.

     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public boolean isTimeScaleBaseUnitAuto(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().isCellWhole(axisType,axisIndex);
    }

    /**
     * Sets automatic setting used by the application for the base unit of the time scale.
     * @param axisType
     * @param axisIndex
     * @param auto
     * @throws Exception
     */
    public void setTimeScaleBaseUnitAuto(short axisType, int axisIndex,boolean auto) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellIndent(axisType,axisIndex,auto);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets the major unit and its interval of the axis's time scale.
     * @param axisType
     * @param axisIndex
     * @param majorunit

     * @param majorUnitInterval
     * @throws Exception
     */
    public void setTimeScaleMajorUnit(int axisType, int axisIndex,int majorunit, int majorUnitInterval) throws Exception{
        try
        {
            beginUpdate();
            // axisType and majorunit are narrowed to short, while the interval stays an int.
            chart.getChartModel().setCellLink((short)axisType,axisIndex,(short)majorunit, majorUnitInterval);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets the minor unit and its interval of the axis's time scale.
     * @param axisType
     * @param axisIndex
     * @param majorunit
     * @param majorUnitInterval
     * @throws Exception
     */
    public void setTimeScaleMinorUnit(int axisType, int axisIndex,int majorunit, int majorUnitInterval) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellAttrPair((short)axisType,axisIndex,(short)majorunit, majorUnitInterval);
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Sets the base unit and its interval of the axis's time scale.
     * @param axisType
     * @param axisIndex
     * @param baseunit
     * @param interval
     * @throws Exception
     */
    public void setTimeScaleBaseUnitAndInterval(int axisType, int axisIndex,int baseunit, int interval) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellAttr((short)axisType,axisIndex,(short)baseunit, interval);
        }
        finally
        {
            endUpdate();
        }
    }
    
    /**
     * Sets the value axis's display unit that the value scale displays on the value axis.
     *
     * @param axisType
     * @param axisIndex
     * @param displayUnit
     * @throws Exception
     */
    public void setValueScaleDisplayUnit(int axisType, int axisIndex, int displayUnit) throws Exception{
        try
        {
            beginUpdate();
            // Passing a unit sends 0 in the value slot. setValueScaleDisplayUnitValue sends -1 in
            // the unit slot together with an explicit value.
            chart.getChartModel().setCellShortPair((short)axisType, axisIndex, (short)displayUnit, (short)0);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets the the unit value that the value scale displays on the value axis.
     * @see #setValueScaleDisplayUnit
     *
     * @param axisType
     * @param axisIndex
     * @param displayUnitValue
     * @throws Exception
     */
    public void setValueScaleDisplayUnitValue(int axisType, int axisIndex, int displayUnitValue) throws Exception{
        try
        {
            beginUpdate();
            // -1 is passed as the unit alongside the explicit display value, which sets the second
            // form of this call.
            chart.getChartModel().setCellShortPair((short)axisType, axisIndex, (short)-1, (short)displayUnitValue);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns the tick mark frequency.
     * @param axisType
     * @param axisIndex
     * @return
     * @throws Exception
     */
    public int getAxisScaleTick(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().getCellKind(axisType,axisIndex);
    }
    /**
     * Returns or sets the tick mark frequency.
     * @param axisType
     * @param axisIndex
     * @param frequency
     * @throws Exception
     */
    public void setAxisScaleTick(short axisType, int axisIndex,int frequency) throws Exception{
        try
        {
            beginUpdate();
            // The frequency is narrowed to short, so values outside -32768..32767 wrap. For
            // example, 70000 becomes 4464.
            chart.getChartModel().setCellKind(axisType,axisIndex,(short)frequency);
        }
        finally
        {
            endUpdate();
        }
    }

     /**
      * Returns the number of categories or series between tick-mark labels.

      * @param axisType
      * @param axisIndex
      * @return
      * @throws Exception
      */
     public int getAxisScaleLabelUnit(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().getCellSize(axisType,axisIndex);
    }
    /**
     * Returns or sets the number of categories or series between tick-mark labels.

     * @param axisType
     * @param axisIndex
     * @param frequency
     * @throws Exception
     */
    public void setAxisScaleLabelUnit(short axisType, int axisIndex,int frequency) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellSize(axisType,axisIndex,(short)frequency);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns the value axis's scale value orientation is reversed or not.
     * @param axisType
     * @param axisIndex
     * @throws Exception
     * @return
     */

    public boolean isAxisScaleReversed(short axisType, int axisIndex) throws Exception{
        return chart.getChartModel().isCellBold(axisType,axisIndex);
    }
    /**
     * Sets the value axis's scale value orientation reversed or not.
     * @param axisType
     * @param axisIndex
     * @param reversed
     * @throws Exception
     */
    public void setAxisScaleReversed(short axisType, int axisIndex,boolean reversed) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellBold(axisType,axisIndex,reversed);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Returns First slice angle of pie chart or first "spoke" angle of a radar chart.
     * @return
     * @throws Exception
     */

    public int getStartAngle() throws Exception{
        return chart.getChartModel().getFontCount();
    }
    /**
     * Sets First slice angle of pie chart or first "spoke" angle of a radar chart.
     * @param i
     * @throws Exception
     */

    public void setStartAngle(int i) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setRowVisible(i);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Sets the data label type of the plot.
     * @param type
     */
    public void setDataLableType(int type){
        try{
            beginUpdate();
            // types 2 and 4 get a percent number format
            boolean newNumberFormat = type == 2 || type == 4 ;
            // The plot format is read, changed and written back as a whole, so plot format
            // settings not touched here are preserved.
            ChartFormat  chartFormat = new ChartFormat(chart.getChartModel().getDefaultValue());
            chartFormat.setDataLabelType((short)type);
            // Percent types are unlinked from the source number format so that "0%" applies. All
            // other types are linked back, with "General" as the custom format.
            chartFormat.setLinkedToDataSource(!newNumberFormat);
            chartFormat.setCustomFormat(newNumberFormat? "0%" :"General");
            chart.getChartModel().setSheetValue(chartFormat.getFormat());
        }catch(Exception e){
            // ignored
        }finally{
            endUpdate();
        }
    }

    public int getSeriesCount(){
        return chart.getChartModel().getRowCount();
    }


     public short getTickLabelPosition(int axisType, int axisIndex) throws Exception{
        return chart.getChartModel().getCellAlign((short)axisType,axisIndex);
    }
     /**
      * axisType and position are both narrowed to short before being forwarded.
      */
     public void setTickLabelPosition(int axisType, int axisIndex,int position) throws Exception{
        try
        {
            beginUpdate();
            chart.getChartModel().setCellStyle((short)axisType,axisIndex,(short)position);
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Gets the major or minor tick style of the chart's specified axis.
     * @see #setTickStyle

     **/
    public int getTickStyle(int axisType, int axisIndex,boolean bMajor) throws Exception{
        // bMajor selects between the major and minor tick style. The same choice is made in
        // setTickStyle.
        return bMajor? chart.getChartModel().getNextType((short)axisType,axisIndex) : chart.getChartModel().getPrevType((short)axisType,axisIndex);
    }

    /**
     * Sets the major or minor tick style of the chart's specified axis.
     * @param axisType - axis type
     * @param axisIndex
     * @param bMajor
     * @param tickStyle : ChartShape.TickLNone,ChartShape.TickInside,ChartShape.TickOutside,ChartShape.TickCross
     * @throws Exception
     */
    public void setTickStyle(int axisType, int axisIndex, boolean bMajor, int tickStyle) throws Exception{
        try
        {
            beginUpdate();
            if(bMajor){
                chart.getChartModel().setCellAlign((short)axisType,axisIndex, (short) tickStyle);
            }else{
                chart.getChartModel().setCellPattern((short)axisType,axisIndex, (short) tickStyle);
            }
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Sets whether MinimumScale, MaximumScale, MajorUnit, or MinorUnit are set automatically or not.
     * @param axisType
     * @param axisIndex
     * @param b
     * @throws Exception
     */
    public void setAxisAuto(short axisType, int axisIndex, boolean b) throws Exception
    {
        try
        {
            beginUpdate();
            // The flag is boxed with Boolean.valueOf because setAuto takes a Boolean.
            chart.getChart().getElement(axisType, axisIndex).setColorOverride(Boolean.valueOf(b));
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Add a trendline to a series.
     * @param series
     * @return the index of the trendline.
     * @throws XlsException
     */
    public int addTrendLine(int series) throws XlsException
    {
        try
        {
            beginUpdate();
            return chart.getChartModel().getRowHeight(series);
        }
        finally
        {
            endUpdate();
        }
    }

    /**
     * Gets the number of trendlines in an series.
     * @param series
     * @return  the number of trendlines in an series.
     * @throws XlsException
     */
    public int getTrendLineCount(int series) throws XlsException
    {
        return chart.getChartModel().getRowIndex(series);
    }
    /**
     * Returns the trendline type for the specified trendline.
     * @param series
     * @param trendline
     * @throws XlsException
     * @return
     */
    public int getTrendLineType(int series, int trendline, short type) throws XlsException
    {
        return chart.getChartModel().getCellStyle(series, trendline);
    }
    /**
     * Sets the trendline type for the specified trendline.
     * @param series
     * @param trendline
     * @param type
     * @throws XlsException
     */
    public void setTrendLineType(int series, int trendline, int type) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellTypeAt(series, trendline, (short)type);
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Returns the period for a moving average trendline.
     * @param series
     * @param trendline
     * @throws XlsException
     * @return
     */
    public int getTrendLinePeriod(int series, int trendline) throws XlsException
    {
        return chart.getChartModel().getCellCode(series, trendline);
    }
    /**
     * Sets the period for a moving average trendline.
     * @param series
     * @param trendline
     * @param period
     * @throws XlsException
     */
    public void setTrendLinePeriod(int series, int trendline, short period) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellIntAt(series, trendline, period);
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Returns the formatting for the specified trendline.
     * @param series
     * @param trendline
     * @throws XlsException
     * @return
     */
    public ChartFormat getTrendLineFormat(int series, int trendline) throws XlsException
    {
        try
        {
            beginUpdate();
            return new ChartFormat(chart.getChartModel().getCellItem(series, trendline));
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Sets the formatting for the specified trendline.
     * @param series
     * @param trendline
     * @param format - the new formatting for the specified trendline.
     * @throws XlsException
     */
    public void setTrendLineFormat(int series, int trendline, ChartFormat format) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellItemAt(series, trendline, format.getFormat());
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Returns whether RSquared value is displayed on the chart for the specified trendline.
     * @param series
     * @param trendline
     * @throws XlsException
     * @return
     */
    public boolean isTrendLineDisplayRSquared(int series, int trendline) throws XlsException
    {
        return chart.getChartModel().isRangeSet(series, trendline);
    }
    /**
     * Sets whether RSquared value is displayed on the chart for the specified trendline.
     * @param series
     * @param trendline
     * @param vflag - whether RSquared value is displayed on the chart for the specified trendline
     * @throws XlsException
     */
    public void setTrendLineDisplayRSquared(int series, int trendline, boolean vflag) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellBoolAt(series, trendline, vflag);
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Returns whether Equation value is displayed on the chart for the specified trendline.
     * @param series
     * @param trendline
     * @throws XlsException
     * @return
     */
    public boolean isTrendLineDisplayEquation(int series, int trendline) throws XlsException
    {
        return chart.getChartModel().isRangeLocked(series, trendline);
    }
    /**
     * Sets whether Equation value is displayed on the chart for the specified trendline.
     * @param series
     * @param trendline
     * @param vflag - whether Equation value is displayed on the chart for the specified trendline
     * @throws XlsException
     */
    public void setTrendLineDisplayEquation(int series, int trendline, boolean vflag) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellEnabledAt(series, trendline, vflag);
        }
        finally
        {
            endUpdate();
        }
    }
    /**
     * Returns a Double specifying the value where the trendline should intersect the Y-axis.
     * @param series
     * @param trendline
     * @throws XlsException
     * @return
     */
    public double getTrendLineIntercept(int series, int trendline) throws XlsException
    {
        return chart.getChartModel().getCellNumberAt(series, trendline);
    }
    /**
     * Sets a Double specifying the value where the trendline should intersect the Y-axis.
     * @param series
     * @param trendline
     * @param intercept
     * @throws XlsException
     */
    public void setTrendLineIntercept(int series, int trendline, double intercept) throws XlsException
    {
        try
        {
            beginUpdate();
            chart.getChartModel().setCellNumberAt(series, trendline, intercept, false);
        }
        finally
        {
            endUpdate();
        }
    }


     /**
      * Sets the rotation around the X axis for 3D charts, in degrees.
      * @param degreen
      */
     public void set3DRotX(int degreen) throws XlsException{
        try
        {
            beginUpdate();
            chart.getChartModel().getFormatKind().setRotationX(degreen);
        }
        finally
        {
            endUpdate();
        }
     }

     /**
      * Sets the rotation around the Y axis for 3D charts, in degrees.
      * @param degreen
      */
     public void set3DRotY(int degreen) throws XlsException{
        try
        {
            beginUpdate();
            chart.getChartModel().getFormatKind().setRotationY(degreen);
        }
        finally
        {
            endUpdate();
        }

    }


    /**
     * Sets the 3D view.
     * @param bRightAngAx -  rotate the chart so it is displayed at right angles
     * @param perspective  - the perspective, used when bRightAngAx is false
     */
    public void set3DViewAngle(boolean bRightAngAx,int perspective) throws XlsException{
        try
        {
            beginUpdate();
            // The perspective is applied only when bRightAngAx is false. When it is true, only the
            // right-angle flag is set.
            if(bRightAngAx){
                chart.getChartModel().getFormatKind().setRightAngleAxes(bRightAngAx);
            }else{
                chart.getChartModel().getFormatKind().setPerspective(perspective);
            }
        }
        finally
        {
            endUpdate();
        }

    }

    /**
     *  Sets the bevel effects for cubes
     * @param wt - width of top bevel
     * @param ht  - height of top bevel
     * @param wb  - width of bottom bevel
     * @param hb  - height of bottom bevel
     */
    public void set3DBevel(int wt, int ht, int wb, int hb) {
        try
        {
            beginUpdate();
            chart.getChartModel().getFormatKind().setBevel(wt, ht, wb, hb);
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Set chart/shape's pivot range source
     * @param pivotRange
     */
    public void setPivotSource(BookPivotRange pivotRange){
        try
        {
            beginUpdate();
            // The cells are filled before the source range is set. fillFromPivotRange opens its
            // own update bracket, which nests inside this one.
            fillFromPivotRange(pivotRange);
            chart.getChart().setPivotTable(pivotRange.getPivotRange());
        }
        finally
        {
            endUpdate();
        }
    }


    /**
     * Converts the visible cells of a pivot range into array constants (names, Y values and
     * categories) for new series. Cell text is read from the sheet that owns the chart.
     */
    private void fillFromPivotRange(BookPivotRange pt) {
        try
        {
            beginUpdate();
            SheetImpl sheet =  chart.getSheet();

            PivotTableAccess pivotRange = pt.getPivotRange();

            CellRange2 pivotSize = pivotRange.getSize();
            int sRow = pivotSize.getFirstRow();
            int eRow = pivotSize.getLastRow();
            int sCol = pivotSize.getFirstCol();
            int eCol = pivotSize.getLastCol();

            // Get the range and field size of the pivot range
            PivotFieldBase rowPFSize = pivotRange.getRange(PivotTableAccess.PivotRegion.ROW);
            PivotFieldBase colPFSize = pivotRange.getRange(PivotTableAccess.PivotRegion.COLUMN);

            int rHeaderSize = rowPFSize.getAccessor().count();
            int cHeaderSize = colPFSize.getAccessor().count();

            // Layout of the pivot block: the top row at sRow is skipped, cHeaderSize rows of
            // column labels follow, and data starts below them. Row labels fill the first
            // rHeaderSize columns. For example, sRow=0 and cHeaderSize=1 give sRow2=2; sCol=0 and
            // rHeaderSize=2 give sCol2=2.
            int sRow2 = sRow + cHeaderSize + 1;
            int sCol2 = sCol + rHeaderSize;

            // The counts leave out the row at eRow and the column at eCol, so data spans rows
            // sRow2..eRow-1 and columns sCol2..eCol-1. For example, sRow=0, eRow=10 and
            // cHeaderSize=1 give nRows=8, which is rows 2 to 9. sCol=0, eCol=5 and rHeaderSize=2
            // give nCols=3, which is columns 2 to 4.
            int nRows = eRow - sRow - (cHeaderSize + 1);
            int nCols = eCol - sCol - rHeaderSize;

            // populate the data in the pivot range to a string table for easier access
            String[][] _data = new String[nRows + 1][nCols + 1];

            int r, c;
            // get row header data
            for (r = 0; r < nRows; r++) {
                // With several row header columns the labels are joined with single spaces. For
                // example, "East" and "Q1" become "East Q1". The length check keeps a leading
                // space off the first part.
                String prefix = "";
                for (c = 0; c < rHeaderSize; c++) {
                    if (prefix.length() > 0) {
                        prefix +=" ";
                    }
                    prefix += sheet.getText(sRow2 + r, sCol + c);
                }
                _data[r + 1][0] = prefix;
            }

            // get column header data
            for (c = 0; c < nCols; c++) {
                String prefix = "";
                for (r = 0; r < cHeaderSize; r++) {
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    // Column labels are read starting one row below sRow. This matches the +1 in
                    // sRow2.
                    prefix += sheet.getText(sRow + r + 1, sCol2 + c);
                }
                _data[0][c + 1] = prefix;
            }

            // get the data
            for (r = 0; r < nRows; r++) {
                for (c = 0; c < nCols; c++) {
                    String cell = sheet.getText(sRow2 + r, sCol + rHeaderSize + c);
                    // An empty cell becomes "0" so the array constant built below never has an
                    // empty element such as "{1,,3}".
                    if (cell.length() == 0) {
                        cell = "0";
                    }
                   _data[r + 1][c + 1] = cell;
                }
            }

            // set the chart data
            chart.setChartMode((short) 0);

            // With no data columns, each row becomes its own series, named by its row label. For
            // example, nCols=0 and nRows=3 give three series whose values are each "{0}" and whose
            // category constant is {"0"}.
            boolean bOneSeries = nCols == 0? true : false;

            // Otherwise each data column is one series, named by its column label, with one value
            // per data row.
            int seriesCount = bOneSeries ? nRows : nCols;

            String[] yValueFormula = new String[seriesCount];
            String[] seriesFormula = new String[seriesCount];
            for (int j = 0; j < seriesCount; j++) {
                if (bOneSeries) {
                    seriesFormula[j] = _data[j + 1][0];
                } else {
                    seriesFormula[j] = _data[0][j + 1];
                }
            }
            if (bOneSeries) {

                for (int j = 0; j < nRows; j++) {
                    yValueFormula[j] = "{";
                    // The "0" placeholder keeps the constant from being the empty "{}" when there
                    // are no columns.
                    if (nCols == 0)
                        yValueFormula[j] += "0";

                    for (int k = 0; k < nCols; k++) {
                        yValueFormula[j] += _data[j + 1][k + 1];
                        if (k < nCols - 1)
                            yValueFormula[j] += ",";
                    }
                    yValueFormula[j] += "}";
                }
            } else {
                // The values for series j are read down column j. For example, nRows=2 with cells
                // "5" and "7" gives "{5,7}".
                for (int j = 0; j < nCols; j++) {
                    yValueFormula[j] = "{";
                    for (int k = 0; k < nRows; k++) {
                        yValueFormula[j] += _data[k + 1][j + 1];
                        if (k < nRows - 1)
                            yValueFormula[j] += ",";
                    }
                    yValueFormula[j] += "}";
                }
            }

            String xValueFormula;
            if (bOneSeries) {
                xValueFormula = "{";
                if (nCols == 0)
                    xValueFormula += "\"0\"";

                for (int j = 0; j < nCols; j++) {
                    // Each category label is wrapped in double quotes so it becomes a text
                    // constant. For example, labels Jan and Feb give {"Jan","Feb"}.
                    xValueFormula += "\"" + _data[0][j + 1] + "\"";
                    if (j < nCols - 1)
                        xValueFormula += ",";
                }
                xValueFormula += "}";
            } else {
                xValueFormula = "{";
                for (int j = 0; j < nRows; j++) {
                    xValueFormula += "\"" + _data[j + 1][0] + "\"";
                    if (j < nRows - 1)
                        xValueFormula += ",";
                }
                xValueFormula += "}";
            }

            // Series, Y values and categories are written through the formula table by index j.
            // This relies on j being the index of the series that addSeries() just created.
            FormulaTable arrays = chart.getFormulaTable();
            for (int j = 0; j < seriesCount; j++) {
                chart.addSeries();

                arrays.setRowFormula(j, seriesFormula[j]);
                // A length of 2 or less means the empty constant "{}", which is not written. This
                // happens when nRows is 0 in the per-column case.
                if (yValueFormula[j] != null && yValueFormula[j].length() > 2)
                    arrays.setFirstFormula(j, yValueFormula[j]);
                // Every series shares one category constant, so each pass writes the same value.
                // If seriesCount is 0 the loop never runs and no categories are set.
                if(xValueFormula != null && xValueFormula.length() > 2)
                    arrays.setMainFormula(xValueFormula);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally
        {
            endUpdate();
        }
    }
}
