package com.selnotia.ss.pivot;

public interface PivotAreaReference {
}
