package com.selnotia.util;

public class CopyInfo {
}
