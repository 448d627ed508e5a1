package com.selnotia.ss.pivot;

public abstract class PivotFieldArea extends com.selnotia.util.SharedBase implements PivotRegion {
}
