package com.selnotia.format;

public class EntryRef {
}
