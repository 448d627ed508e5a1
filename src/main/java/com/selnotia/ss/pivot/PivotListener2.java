package com.selnotia.ss.pivot;

public interface PivotListener2 {
}
