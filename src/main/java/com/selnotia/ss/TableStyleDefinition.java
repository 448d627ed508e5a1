package com.selnotia.ss;

public class TableStyleDefinition {
}
