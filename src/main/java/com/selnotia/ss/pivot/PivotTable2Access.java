package com.selnotia.ss.pivot;

public class PivotTable2Access {
}
