package com.selnotia.ss;

public class ChartSheet {
}
