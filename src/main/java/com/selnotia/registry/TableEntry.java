package com.selnotia.registry;

public class TableEntry {
}
