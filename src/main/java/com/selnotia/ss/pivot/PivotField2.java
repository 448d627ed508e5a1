package com.selnotia.ss.pivot;

public class PivotField2 {
}
