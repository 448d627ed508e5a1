package com.selnotia.ss;

public class CopyInfo {
}
