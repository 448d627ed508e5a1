package com.selnotia.ss.pivot;

public class PivotItem2 {
}
