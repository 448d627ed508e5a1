package com.selnotia.ss;

public class WorkbookStyles {
}
