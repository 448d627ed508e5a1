package com.selnotia;

public class MetricCache {
}
