/*
 * Holds the formatting of one chart data label and turns it into the label's text and written
 * records. A label belongs either to a whole series (seriesGroup set, "linked") or to one point
 * (parentGroup set). Its text style and label format are optional. When one is absent, the
 * getEffective methods fall back to the owning series' defaultLabel, and the ensure methods create
 * an own copy from those defaults on first write. Text comes from the label format's flags, from a
 * template split by the style's format runs, or from custom text. render writes the formats, then
 * clears or drops own formats that match the defaults or carry no custom format.
 */
package com.selnotia.chart;

import com.selnotia.style.FormatRuns;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedConst;
import com.selnotia.util.StringUtil;
import com.selnotia.util.StyleContext;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

public class DataLabel extends ContextBase
{
    /**
     * Editing view handed out by createView. Its text edits go into this label's own label format,
     * which is created from the defaults if needed.
     */
    private final class LabelViewer extends TextBlock.Viewer
        implements LabelPainter
    {

        @Override
        public void appendText(String s)
        {
            // A null custom text counts as empty. Storing the text may also turn on flag 4 when no
            // flags were set.
            LabelFormat labelformat = ensureLabelFormat();
            String s1 = labelformat.customText;
            if(s1 == null)
                s1 = "";
            labelformat.storeCustomText(s1 + s, false);
        }

        @Override
        public void appendCustomText(String s)
        {
            hasCustomText = true;
            appendText(s);
        }

        /**
         * Null when there is no custom text. Otherwise it returns the full label text from
         * getFormattedCategory, which is itself null for a series-level label.
         */
        @Override
        public String getText()
        {
            if(hasNoText())
                return null;
            else
                return getEffectiveLabelFormat().getFormattedCategory();
        }

        public boolean hasNoText()
        {
            return getEffectiveLabelFormat().hasNoCustomText();
        }

        /**
         * Makes the text the label's custom text. An empty text leaves the label showing the text
         * the chart makes.
         */
        @Override
        public void setText(String s)
        {
            if(s != null && s.length() > 0)
                ensureLabelFormat().storeCustomText(s, false);
        }

        /**
         * The label text comes from the cell the formula refers to.
         */
        @Override
        public void setFormula(String formula)
        {
            ensureLabelFormat().setFormula(formula);
            hasFormula = true;
        }

        private boolean active;

        /**
         * With ensure set, the view edits the label's own text style, creating it from the
         * defaults. Otherwise it uses the effective style, which may belong to the series default.
         */
        private LabelViewer(AbstractLabelCopy label, boolean ensure)
        {
            super(ensure ? ensureTextStyle() : getEffectiveTextStyle(), label);
            active = true;
        }

        private LabelViewer(AbstractLabelCopy label)
        {
            this(label, false);
        }

    }


    /**
     * Creates its own style and format objects at once. The point constructor instead leaves both
     * absent, so a point label inherits.
     */
    public DataLabel(ChartSheet sheet)
    {
        textStyle = new TypedBlock(sheet, (short)0);
        labelFormat = new LabelFormat(this);
    }

    DataLabel(SeriesData series)
    {
        this(series.getChartSheet());
        seriesGroup = series;
    }

    /**
     * A point label starts with no own style or format; everything falls back to the series
     * defaults until something is written.
     */
    DataLabel(DataPoint data)
    {
        parentGroup = data;
    }

    protected DataLabel(DataLabel label, CopyInfo q)
    {
        super(label, q);
    }

    @Override
    public Mutable createInstance(CopyInfo q)
    {
        return new DataLabel(this, q);
    }

    /**
     * The style and format are copied through q before the base copy. The group references are
     * mapped through q with FormatUtil.resolveShared.
     */
    @Override
    public void copyState(Const const1, CopyInfo q)
    {
        DataLabel datalabel = (DataLabel)const1;
        textStyle = (TypedBlock)FormatUtil.copyOf((Const)datalabel.textStyle, q);
        labelFormat = (LabelFormat)FormatUtil.copyOf(datalabel.labelFormat, q);
        super.copyState(const1, q);
        seriesGroup = (SeriesData)FormatUtil.resolveShared((SharedConst)datalabel.seriesGroup, q);
        parentGroup = (DataPoint)FormatUtil.resolveShared((SharedConst)datalabel.parentGroup, q);
        autoText = datalabel.autoText;
        hasCustomText = datalabel.hasCustomText;
        hasFormula = datalabel.hasFormula;
    }

    /**
     * With both dropped, every getEffective call falls back to the series defaults.
     */
    public void resetFormats()
    {
        resetTextStyle();
        resetLabelFormat();
    }

    public void resetTextStyle()
    {
        textStyle = null;
    }

    public void resetLabelFormat()
    {
        labelFormat = null;
    }

    public TextBlock getTextStyle()
    {
        return ensureTextStyle();
    }

    /**
     * The own style is created on the label's chart sheet and filled from the series default
     * label's style.
     */
    public TextBlock ensureTextStyle()
    {
        if(!hasTextStyle())
        {
            textStyle = new TypedBlock(getWorkbook(), (short)0);
            textStyle.copyFrom(getOwnerGroup().defaultLabel.textStyle);
        }
        return textStyle;
    }

    public LabelFormat getLabelFormat()
    {
        return ensureLabelFormat();
    }

    public LabelFormat ensureLabelFormat()
    {
        if(!hasLabelFormat())
        {
            labelFormat = new LabelFormat(this);
            labelFormat.copyFrom(getOwnerGroup().defaultLabel.labelFormat);
        }
        return labelFormat;
    }

    public final boolean hasTextStyle()
    {
        return textStyle != null;
    }

    public final boolean hasLabelFormat()
    {
        return labelFormat != null;
    }

    /**
     * A series-level label clears its own formats in place, and every point label of the series
     * loses its own formats, so all points fall back to the series. The loop walks the points from
     * last to first: with 3 points, i goes 2, 1, 0. A point label only drops its own formats.
     */
    public void refresh()
    {
        if(isLinked())
        {
            flushStyles();
            int i = seriesGroup.getPointCount();
            do
            {
                if(i-- <= 0)
                    break;
                seriesGroup.getPoint(i).label.resetFormats();
            } while(true);
        } else
        {
            resetFormats();
        }
        notifyChanged();
    }

    public TextBlock getTextStyleOrDefault()
    {
        return getEffectiveTextStyle();
    }

    /**
     * Falls back to the series default label's effective style, so the lookup follows default
     * labels until one has its own style.
     */
    public TextBlock getEffectiveTextStyle()
    {
        return hasTextStyle() ? textStyle : getOwnerGroup().defaultLabel.getEffectiveTextStyle();
    }

    public LabelFormat getLabelFormatOrDefault()
    {
        return getEffectiveLabelFormat();
    }

    public LabelFormat getEffectiveLabelFormat()
    {
        return hasLabelFormat() ? labelFormat : getOwnerGroup().defaultLabel.getEffectiveLabelFormat();
    }

    /**
     * A point label reaches its series through parentGroup, so parentGroup must be set whenever
     * seriesGroup is not.
     */
    public SeriesData getOwnerGroup()
    {
        return isLinked() ? seriesGroup : parentGroup.series;
    }

    public short getChartType()
    {
        return getOwnerGroup().getChartType();
    }

    /**
     * Builds a fresh Workbook on the label's chart sheet and writes this label's style, label and
     * text records into it.
     */
    public Workbook newRenderState()
    {
        Workbook wb = new Workbook(getWorkbook());
        updateFormat(wb);
        return wb;
    }

    /**
     * Unlike resetFormats, this keeps the own objects and clears their contents; the label
     * format's fields go back to zero and null.
     */
    public void flushStyles()
    {
        if(hasTextStyle())
            textStyle.reset(true, true);
        if(hasLabelFormat())
            labelFormat.reset();
    }

    /**
     * Mirrors the other label: an own format there is copied into an own one here, and an absent
     * one makes this label inherit too.
     */
    public void copyFormatsFrom(DataLabel label)
    {
        if(label.hasTextStyle())
            ensureTextStyle().copyFrom(label.textStyle);
        else
            resetTextStyle();
        if(label.hasLabelFormat())
            ensureLabelFormat().copyFrom(label.labelFormat);
        else
            resetLabelFormat();
    }

    /**
     * True only when the effective format has flags and the label has its own text style.
     * writeLabelFormat and writeTextStyle use it to decide what to keep.
     */
    public boolean hasCustomFormat()
    {
        return getEffectiveLabelFormat().flags != 0 && textStyle != null;
    }

    /**
     * checkValid runs first, so an invalid workbook throws XlsException before anything is
     * written. After its own formats, a series-level label also writes each point label's own
     * formats, skipping any the point lacks. Writing can drop formats, as writeLabelFormat and
     * writeTextStyle show.
     */
    public void render(Workbook wb)
        throws XlsException
    {
        wb.checkValid();
        writeAllFormats(wb);
        if(isLinked())
        {
            int i = seriesGroup.getPointCount();
            do
            {
                if(i-- <= 0)
                    break;
                DataLabel dl = seriesGroup.getPoint(i).label;
                if(dl.hasLabelFormat())
                    dl.writeLabelFormat(wb);
                if(dl.hasTextStyle())
                    dl.writeTextStyle(wb);
            } while(true);
        }
        notifyChanged();
    }

    /**
     * Flag 0x20 with non-empty own custom text writes the text verbatim, with no template
     * expansion. Otherwise appendFormattedText builds the text.
     */
    public TextRunBuilder appendLabelText(TextRunBuilder ab)
    {
        if(hasLabelFormat() && !labelFormat.hasNoCustomText() && (labelFormat.flags & 0x20) != 0)
            ab.append(labelFormat.customText);
        else
            appendFormattedText(ab);
        return ab;
    }

    /**
     * The text source is chosen in order. Flag 0x20 on the own format expands the custom text as a
     * template. Otherwise own custom text is used literally. Otherwise the effective flags choose
     * the parts.
     */
    public TextRunBuilder appendFormattedText(TextRunBuilder ab)
    {
        if(hasLabelFormat() && (labelFormat.flags & 0x20) != 0)
        {
            appendTemplateText(ab, labelFormat.customText);
        } else
        {
            if(hasLabelFormat() && !labelFormat.hasNoCustomText())
            {
                ab.append(labelFormat.customText);
                return ab;
            }
            LabelFormat fmt = getEffectiveLabelFormat();
            String sep = fmt.separator;
            short flags = fmt.flags;
            // Flags 10 (category plus percentage) with no separator give a special layout: the
            // category, a line break, then the percentage. Any other combination joins the chosen
            // parts with the separator, which is ", " by default.
            if(sep != null || flags != 10)
            {
                if(sep == null)
                    sep = ", ";
                // flag bits: 1 series name, 2 category, 4 value, 8 percentage, 0x10 y value
                if((flags & 1) != 0)
                {
                    appendSeriesName(ab);
                    ab.appendText(sep);
                }
                if((flags & 2) != 0)
                {
                    TextRunBuilder tmp = getWorkbook().getScratchBuffer();
                    appendCategoryName(tmp);
                    ab.append(tmp);
                    ab.appendText(sep);
                }
                if((flags & 4) != 0)
                {
                    TextRunBuilder tmp = getWorkbook().getScratchBuffer();
                    appendValueOf(getAxisValue((short)0), tmp);
                    ab.append(tmp);
                    ab.appendText(sep);
                }
                if((flags & 8) != 0)
                {
                    TextRunBuilder tmp = getWorkbook().getScratchBuffer();
                    appendValueText(tmp);
                    ab.append(tmp);
                    ab.appendText(sep);
                }
                if((flags & 0x10) != 0)
                {
                    TextRunBuilder tmp = getWorkbook().getScratchBuffer();
                    appendValueOf(getAxisValue((short)2), tmp);
                    ab.append(tmp);
                    ab.appendText(sep);
                }
                // drop the trailing separator
                int sepLen = sep.length();
                // Example: flags 6 with no separator give category, ", ", value, ", "; the last
                // two characters then go, leaving for instance "Q1, 12".
                if(ab.length >= sepLen)
                    ab.delete(ab.length - sepLen, sepLen);
            } else
            {
                appendCategoryName(ab);
                ab.appendText("\r\n");
                TextRunBuilder tmp = getWorkbook().getScratchBuffer();
                appendValueText(tmp);
                ab.append(tmp);
            }
        }
        return ab;
    }

    /**
     * Returns the builder unchanged when the label has no own text style or StringUtil.hasText
     * rejects the template. With format runs, each run's slice of the template is one piece. A
     * piece equal to a field name, ignoring case, is replaced by that field's text; any other
     * piece is copied. Example: runs starting at 0 and 5 split "VALUE %" into "VALUE", which is
     * replaced, and " %", which is kept. Without runs, the whole template is copied.
     */
    public TextRunBuilder appendTemplateText(TextRunBuilder ab, String tpl)
    {
        if(textStyle == null)
            return ab;
        TextRunBuilder tmp = getWorkbook().getScratchBuffer();
        com.selnotia.style.TextStyleData tsd = textStyle.getTextData();
        if(StringUtil.hasText(tpl, false))
        {
            FormatRuns formatruns = tsd.getRuns();
            if(formatruns != null && formatruns.getCount() > 0)
            {
                int n = formatruns.getCount();
                for(int i = 0; i < n; i++)
                {
                    int start = formatruns.getStart(i);
                    String sub = i != n - 1 ? tpl.substring(start, formatruns.getStart(i + 1)) : tpl.substring(start);
                    formatruns.getStyle(i);
                    if(sub.equalsIgnoreCase("CELLRANGE"))
                        appendCellRange(tmp);
                    else
                    if(sub.equalsIgnoreCase("SERIESNAME"))
                        appendSeriesName(tmp);
                    else
                    if(sub.equalsIgnoreCase("CATEGORYNAME"))
                        appendCategoryName(tmp);
                    else
                    if(sub.equalsIgnoreCase("VALUE"))
                        appendValueOf(getAxisValue((short)0), tmp);
                    else
                    if(sub.equalsIgnoreCase("XVALUE"))
                        appendValueOf(getAxisValue((short)1), tmp);
                    else
                    if(sub.equalsIgnoreCase("YVALUE"))
                        appendValueOf(getAxisValue((short)2), tmp);
                    else
                    if(sub.equalsIgnoreCase("PERCENTAGE"))
                        appendValueText(tmp);
                    else
                        tmp.append(sub);
                    ab.append(tmp);
                    // Emptied after each piece so the next piece does not repeat earlier text.
                    tmp.delete(0, tmp.length);
                }

            } else
            {
                ab.append(tpl);
            }
        }
        return ab;
    }

    /**
     * Reads through parentGroup, so it serves point-level labels only.
     */
    private void appendCellRange(TextRunBuilder ab)
    {
        getWorkbook().getRows().getValueAt(parentGroup.getSeriesIndex(), parentGroup.getPointIndex(), 3).format(ab, getWorkbook().getEngineContext(), null);
    }

    void applyStyle(StyleContext context)
    {
        if(hasTextStyle())
            textStyle.applyStyle(context);
    }

    void refreshTextStyle()
    {
        if(hasTextStyle())
            textStyle.refresh();
    }

    void updateTextStyle()
    {
        if(hasTextStyle())
            textStyle.update();
    }

    void clearTextStyle()
    {
        if(hasTextStyle())
            textStyle.clear();
    }

    /**
     * The own text style's chart sheet is used first; a label without one uses its series' sheet.
     */
    public ChartSheet getWorkbook()
    {
        return hasTextStyle() ? textStyle.chartSheet : getOwnerGroup().getChartSheet();
    }

    /**
     * Whether the label sits in a chart: its style, or the series it belongs to, has a chart sheet.
     */
    boolean hasChart()
    {
        if(hasTextStyle())
            return textStyle.chartSheet != null;
        SeriesData series = getOwnerGroup();
        return series != null && series.getChartSheet() != null;
    }

    ChartTemplate getSheetInfo()
    {
        return getWorkbook().chartGroups;
    }

    ChartSettings getChartInfo()
    {
        return isLinked() ? seriesGroup.getSettings() : parentGroup.getSettings();
    }

    void notifyChanged()
    {
    }

    /**
     * A series-level label lets its series write the records. A point label writes its effective
     * label format, and sets the kind flag when it has no own text style or that style is the
     * default format. An XlsException ends the write without being passed on.
     */
    void writeTo(Workbook wb)
    {
        try
        {
            if(isLinked())
                seriesGroup.writeTo(wb);
            else
            {
                wb.records.applyFrom(getEffectiveLabelFormat());
                boolean wroteTextStyle = !hasTextStyle() || textStyle.isDefaultFormat();
                wb.records.setFlagBit(CellFormatRecord.kindFlag, wroteTextStyle);
            }
        }
        catch(XlsException e)
        {
            return;
        }
    }

    public final boolean isLinked()
    {
        return seriesGroup != null;
    }

    /**
     * A series-level label writes for the series' default point. Records go in this order: style,
     * label record, text record, then writeTo.
     */
    private void updateFormat(Workbook wb)
    {
        getEffectiveTextStyle().exportTo(wb);
        DataPoint point = isLinked() ? seriesGroup.getDefaultPoint() : parentGroup;
        LabelFormat fmt = getEffectiveLabelFormat();
        wb.add(point.createLabelRecord(fmt.flags));
        wb.add(point.createTextRecord(fmt.flags));
        writeTo(wb);
    }

    /**
     * Writing always creates an own format first; afterwards, own formats that add nothing are
     * removed. A point label whose format equals the series default drops it. A label without a
     * custom format has its formats cleared in place if it is series-level, or dropped if it is
     * point-level.
     */
    void writeLabelFormat(Workbook wb)
    {
        LabelFormat fmt = ensureLabelFormat();
        wb.records.writeTo(fmt);
        if(hasCustomFormat())
        {
            if(!isLinked() && fmt.sameAs(getOwnerGroup().defaultLabel.getEffectiveLabelFormat()))
                resetLabelFormat();
        } else
        if(isLinked())
            flushStyles();
        else
            resetFormats();
    }

    /**
     * Only a label with a custom format writes its style. A point label whose style then matches
     * the series default drops it.
     */
    private void writeTextStyle(Workbook wb)
    {
        if(hasCustomFormat())
        {
            TextBlock style = ensureTextStyle();
            style.applyStyle(wb);
            if(!isLinked() && style.matches(getOwnerGroup().defaultLabel.getEffectiveTextStyle()))
                resetTextStyle();
        }
    }

    private void writeAllFormats(Workbook wb)
    {
        writeLabelFormat(wb);
        writeTextStyle(wb);
    }

    /**
     * If the effective format still counts as overridden after the update, the own text style is
     * marked source-linked.
     */
    void updateLabelFlags(short set, short clear, boolean general)
    {
        if(hasLabelFormat())
            labelFormat.updateFlags(set, clear, general);
        if(hasTextStyle() && getEffectiveLabelFormat().isOverridden())
            textStyle.sourceLinked = true;
    }

    /**
     * A source-linked style uses the sheet's default number format and passes true to getPercent.
     * Otherwise the style's own number format is written into buf, and whether buf then holds the
     * sheet's percent symbol is passed instead.
     */
    private void appendValueText(TextRunBuilder buf)
    {
        ChartSheet wb = getWorkbook();
        TextBlock ts = getEffectiveTextStyle();
        NumberFormatCode fmt;
        boolean dynamic;
        if(ts.sourceLinked)
        {
            fmt = wb.getDefaultNumberFormat();
            dynamic = true;
        } else
        {
            fmt = ts.numberFormat;
            EngineContext ctx = wb.getEngineContext();
            fmt.formatTo(ctx, ctx.getConfig(), buf);
            dynamic = buf.contains(wb.getPercentSymbol());
        }
        wb.formatValue(wb.createNumber(parentGroup.getPercent(dynamic)), fmt, buf);
    }

    private void appendSeriesName(TextRunBuilder buf)
    {
        getOwnerGroup().appendName(buf);
    }

    /**
     * With the percentage flag set, values are formatted without a number format. Otherwise the
     * style's number format applies, unless the style is source-linked.
     */
    private void appendValueOf(CellValue cf, TextRunBuilder buf)
    {
        if((getEffectiveLabelFormat().flags & 8) != 0)
        {
            getWorkbook().formatValue(cf, null, buf);
        } else
        {
            TextBlock ts = getEffectiveTextStyle();
            getWorkbook().formatValue(cf, ts.sourceLinked ? null : ts.numberFormat, buf);
        }
    }

    /**
     * Without category data, the x value (axis 1) stands in. On a sheet where isBubble holds, the
     * last point of the series is named "Other". Otherwise the category cell for this point is
     * used.
     */
    private void appendCategoryName(TextRunBuilder buf)
    {
        SeriesRange category = getSheetInfo().getSeriesRange(0);
        if(category.isEmpty())
            appendValueOf(getAxisValue((short)1), buf);
        else
        if(getWorkbook().isBubble() && parentGroup.getPointIndex() == parentGroup.series.getPointCount() - 1)
            buf.append("Other");
        else
            appendValueOf(category.values.getCellFor(0, parentGroup.getPointIndex()), buf);
    }

    /**
     * A blank value becomes a zero number when the sheet's display-blanks setting is 1. Otherwise
     * the stored value is returned, blank or not.
     */
    private CellValue getAxisValue(short idx)
    {
        CellValue cf;
        PointValue axis = parentGroup.getValue(idx);
        if(axis.isBlank() && getSheetInfo().getDisplayBlanksAs() == 1)
            cf = getWorkbook().createNumber(0.0D);
        else
            cf = axis.getValue();
        return cf;
    }

    public ChartOptions getChartSettings()
    {
        return getSheetInfo().options;
    }

    /**
     * The lines that join the labels moved off their points to the points.
     */
    public ChartLine getLeaderLines()
    {
        return getSheetInfo().getLeaderFormat();
    }

    /**
     * These setters create an own label format from the defaults first, so they never change the
     * series default.
     */
    public void setAlignment(short alignment)
    {
        ensureLabelFormat().alignment = alignment;
    }

    public void setSeparator(String separator)
    {
        ensureLabelFormat().separator = separator;
    }

    public void addFlags(short flags)
    {
        ensureLabelFormat().flags |= flags;
    }

    public void setAutoText(boolean auto)
    {
        autoText = auto;
    }

    public boolean isAutoText()
    {
        return autoText;
    }

    /**
     * Whether the label shows something by settings of its own: its own label format has flags.
     */
    public boolean isShown()
    {
        return hasLabelFormat() && labelFormat.flags != 0;
    }

    /**
     * Whether the label was taken off its point.
     */
    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public LabelPainter createView(AbstractLabelCopy label)
    {
        return new LabelViewer(label);
    }

    /**
     * Own text style; null means the label inherits from the series default label.
     */
    private TypedBlock textStyle;
    private LabelFormat labelFormat;
    /**
     * Set only for a series-level label; isLinked tests it.
     */
    SeriesData seriesGroup;
    DataPoint parentGroup;
    private boolean autoText;
    private boolean deleted;
    public boolean hasCustomText;
    /**
     * Whether the label text comes from a cell reference (the formula of its label format).
     */
    public boolean hasFormula;
    public Boolean visible;
    public String formulaText;
    /**
     * The text properties of a series' labels as read, written back as they are.
     */
    public String textPropertiesXml;
    public String displayText;


}
