/*
 * Owns a PageSetup that decides visibility and line style for a chart element, and moves it to and
 * from a Workbook's fill settings: storeTo loads the fill from the page setup, and loadFrom
 * applies the fill back to it. The inner Editor edits this setup. changed is a hook that runs
 * after applyWorkbook and after any actual visibility change.
 */
package com.selnotia.chart;

import com.selnotia.style.RgbColor;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.ContextBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

public abstract class ValidationException extends ContextBase {
    /**
     * The element is visible exactly while this setup's color flag is clear.
     */
    public PageSetup pageSetup;

    public class Editor extends StyleEditor implements StyleListener {
        public void setVisible(boolean visible) {
            ValidationException.this.setVisible(visible);
        }

        @Override
        public void applyDefaults() {
            // Defaults are the color from defaultColor, 0 here, plus orientation 15 on the owner's
            // page setup.
            getFillState().setColorRaw(new RgbColor(defaultColor()));
            ValidationException.this.getPageSetup().setOrientation(15);
        }

        protected int defaultColor() {
            return 0;
        }

        protected Editor() {
            // The no-argument and label forms use the owner's own page setup.
            this(ValidationException.this.pageSetup);
        }

        protected Editor(PageSetup pageSetup) {
            super(ValidationException.this.getChartSheet(), null, pageSetup);
        }

        protected Editor(AbstractLabelCopy label) {
            this(label, ValidationException.this.pageSetup);
        }

        protected Editor(AbstractLabelCopy label, PageSetup pageSetup) {
            super(ValidationException.this.getChartSheet(), null, pageSetup);
        }
    }

    ValidationException() {
        pageSetup = new PageSetup();
    }

    protected ValidationException(ValidationException source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public Mutable createCopy(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyFrom(Const in, CopyInfo info) {
        // The page setup is duplicated through copyOf with the same CopyInfo before the base state
        // is copied.
        pageSetup = (PageSetup) FormatUtil.copyOf(((ValidationException) in).pageSetup, info);
        super.copyFrom(in, info);
    }

    abstract ChartSheet getChartSheet();

    public Workbook createWorkbook() {
        // The new workbook's fill starts from the current page setup.
        Workbook workbook = new Workbook(getChartSheet());
        storeTo(workbook);
        return workbook;
    }

    public PageSetup getPageSetup() {
        return pageSetup;
    }

    public boolean isDefault() {
        // Requires the color flag to be set, so a default element is never visible; orientation 0
        // and color index 0 are also required.
        return pageSetup.isColorSet() && hasDefaultOrientation() && hasDefaultColor();
    }

    private boolean hasDefaultColor() {
        return pageSetup.getColor().getIndex() == 0;
    }

    private boolean hasDefaultOrientation() {
        return pageSetup.getOrientation() == 0;
    }

    public boolean isVisible() {
        return !pageSetup.isColorSet();
    }

    public boolean isEnabled() {
        return isVisible();
    }

    public void applyWorkbook(Workbook workbook) throws XlsException {
        // Validation comes first, so if checkValid throws, the page setup is left unchanged;
        // changed runs only after a completed load.
        workbook.checkValid();
        loadFrom(workbook);
        changed();
    }

    public void setVisible(boolean visible) {
        // Does nothing when the visibility already matches, so changed fires only on an actual
        // switch.
        if (isVisible() != visible) {
            if (visible) {
                pageSetup.setAutomatic();
            } else {
                pageSetup.setNone();
            }
            changed();
        }
    }

    void resetPageSetup() {
        pageSetup.markDefault(true);
    }

    void copyStyleFrom(ValidationException other) {
        pageSetup.copyFrom(other.pageSetup);
    }

    // hook for subclasses, does nothing here
    void changed() {
    }

    void storeTo(Workbook workbook) {
        workbook.fill.loadFrom(pageSetup);
    }

    void loadFrom(Workbook workbook) {
        workbook.fill.applyTo(pageSetup);
    }

    public Editor createEditor() {
        return new Editor();
    }

    public StyleListener createListener(AbstractLabelCopy label) {
        // Each listener is a new Editor on the owner's page setup, whatever label is given.
        return new Editor();
    }
}
