/*
 * Keeps an array of selections whose first `_count` slots are in use, and writes them back in
 * `save` through a border resolver that is created once and reused. `save` opens an update on the
 * controller, applies one command per stored selection in index order, refreshes the active view
 * and then resets the resolver. `getHitType` compares the controller's current selection with the
 * pivot ranges of its first drawing and remembers the pivot that fully holds it. Copying clones
 * each used selection and passes the pivot through `SharedConsts`.
 */
package com.selnotia.ss.layout;

import com.selnotia.options.ApplyOptions;
import com.selnotia.spreadsheet.RangeApplier;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.RangeTarget;
import com.selnotia.spreadsheet.SelectionController;
import com.selnotia.spreadsheet.SelectionHandler;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.util.ApplyException;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.MutableObject;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedConsts;

import java.util.Arrays;

/**
 * Selection handler that supports multiple range selections.
 */
public class MultiSelection extends SelectionHandler {

    /**
     * Only indexes below `_count` hold selections; `clearSelections` nulls every slot but keeps
     * the capacity.
     */
    private Selection[] _dn = new Selection[4];
    private int _count = 0;
    private transient final PivotDatum.Cache pivotCache = new PivotDatum.Cache();

    private BorderResolver _borderResolver;

    private PivotTable _pivot = null;

    public MultiSelection(SelectionController controller) {
        super(controller);
    }

    /**
     * Built on first use and kept, so `save` resets it afterwards instead of discarding it.
     */
    BorderResolver getWriter() {
        if (null == _borderResolver) {
            _borderResolver = new BorderResolver();
        }

        return _borderResolver;
    }

    public void save() {
        final BorderResolver writer = getWriter();
        SelectionController selc = getController();

        // Commands are applied between `beginUpdate` and `refreshActiveView`, so the view is
        // redrawn once after all selections rather than once per selection.
        selc.beginUpdate();

        for (int i = 0; i < size(); i++) {
            writer.applyCommand(get(i), selc);
        }

        selc.refreshActiveView();

        writer.reset();
    }

    public void init() {
    }

    /**
     * Not checked against `size()`; an index from `size()` up to the array length returns null.
     */
    public Selection get(int index) {
        return _dn[index];
    }

    public int size() {
        return _count;
    }

    @Override
    public void clear() {
        super.clear();

        clearSelections();
        _pivot = null;
    }

    public void clearSelections() {
        Arrays.fill(_dn, null);
        _count = 0;
    }

    @Override
    public Mutable newCopy(CopyInfo copyinfo) {
        return new MultiSelection((SelectionController) getController().getCopy(copyinfo));
    }

    @Override
    public void copyFrom(Const cp, CopyInfo copyinfo) {
        final MultiSelection s2 = (MultiSelection) cp;

        // The source's context is copied into this instance's context, which `getContext` creates
        // if it is absent.
        if (null != s2._nv2) {
            s2._nv2.copyTo(getContext(), copyinfo);
        }

        _count = s2._count;

        // The capacity matches the source, but only the first `_count` slots are cloned, so the
        // rest stay null.
        _dn = new Selection[s2._dn.length];
        for (int i = 0; i < _count; i++) {
            _dn[i] = (Selection) s2._dn[i].clone(copyinfo);
        }

        super.copyFrom(cp, copyinfo);
        _pivot = (PivotTable) SharedConsts.copy((SharedConst) s2._pivot, copyinfo);
    }

    public short getHitType() {
        // Cleared first so that a pivot from an earlier call does not survive when nothing
        // contains the selection.
        _pivot = null;

        int rv = 0;
        SelectionController sc = getController();
        // Only selection type 1 is examined; any other type returns 0.
        if (sc.getSelectionType() == 1) {
            int startRow = sc.getMinRow();
            int startColumn = sc.getMinColumn();
            int endRow = sc.getMaxRow();
            int endCol = sc.getMaxColumn();

            SheetDrawing sd = sc.getDrawing(0);

            // Stops at the first pivot table giving a nonzero result. Within one table every range
            // is checked, so a later containing range can raise 1 to 2, while 2 is never lowered.
            for (int i = 0; i < sd.getPivotRangeCount() && rv == 0; i++) {
                PivotTable pt = sd.getPivotTable(i);
                if (null != pt) {
                    RangeList rl = pt.getRanges();

                    for (int r = 0; r < rl.size(); r++) {
                        RangeTarget rt = rl.get(r);

                        // With both corner cells inside the range, as rows 3–5 and columns 2–4
                        // within rows 1–10, the result is 2.
                        if (rt.containsCell(startRow, startColumn) && rt.containsCell(endRow, endCol)) {
                            // the whole selection lies inside the pivot range
                            _pivot = pt;
                            rv = 2;
                        } else if (rt.intersects(startRow, startColumn, endRow, endCol)) {
                            // When only the bounding box touches the range, each separate range is
                            // tested, so a gap between selected ranges that overlaps the pivot
                            // still gives 0.
                            for (int c = 0; c < sc.getRangeCount() && rv == 0; c++) {
                                if (rt.overlaps(sc.getRange(c))) {
                                    rv = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return (short) rv;
    }

    private Navigator _nv;

    public RangeApplier getNavigator() {
        if (null == _nv) {
            _nv = new Navigator(getController());
        }

        return _nv;
    }

    private Context _nv2;

    public Context getContext() {
        if (null == _nv2) {
            _nv2 = new Context();
        }

        return _nv2;
    }

    public class Context extends MutableObject {

        protected Context() {
        }

        @Override
        protected Mutable newCopy(CopyInfo copyinfo) {
            // The copied context is bound to the copied outer selection rather than this one.
            return ((MultiSelection) getCopy(copyinfo)).new Context();
        }

        @Override
        protected void copyFrom(Const cp, CopyInfo copyinfo) {
            super.copyFrom(cp, copyinfo);
        }

    }

    protected class Navigator extends SelectionController.ViewBase {

        protected Navigator(SelectionController view) {
            super(view);
        }

        @Override
        protected Mutable newCopy(CopyInfo copyinfo) {
            // Binds the copy to both the copied outer selection and the copied owner controller.
            return ((MultiSelection) getCopy(copyinfo)).new Navigator((SelectionController) owner.getCopy(copyinfo));
        }

        @Override
        protected void copyFrom(Const cp, CopyInfo copyinfo) {
            super.copyFrom(cp, copyinfo);
        }

        /**
         * Writes nothing to the buffer and reports 0.
         */
        public int applyTo(final MutableCharBuffer mcb) {

            return 0;
        }

        public int applyToWithOptions(final MutableCharBuffer mcb, ApplyOptions options)
                throws ApplyException {
            return 0;
        }

        public String getLabel() {
            return null;
        }

    }

}
