package com.selnotia.ooxml;

public class WorkbookPart {
}
