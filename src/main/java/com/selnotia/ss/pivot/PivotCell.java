package com.selnotia.ss.pivot;

public class PivotCell extends PivotFieldArea {
    public class DataNode extends PivotNodeBase {
        DataNode(PivotTable2 t) { super(t); }
    }
}
