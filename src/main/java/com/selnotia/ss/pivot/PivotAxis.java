package com.selnotia.ss.pivot;

public class PivotAxis extends PivotFieldArea {
}
