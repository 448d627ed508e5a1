package com.selnotia.ss;

public class AnchorInfo {
}
