package com.selnotia.ss;

public class CopyContext extends com.selnotia.util.CopyInfo {
}
