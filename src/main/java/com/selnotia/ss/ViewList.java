package com.selnotia.ss;

public class ViewList {
}
