package com.selnotia.spreadsheet;

public class CopyContext extends com.selnotia.util.CopyInfo {
}
