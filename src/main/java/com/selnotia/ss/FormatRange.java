package com.selnotia.ss;

public class FormatRange {
}
