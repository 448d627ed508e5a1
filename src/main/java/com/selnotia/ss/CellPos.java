package com.selnotia.ss;

public class CellPos {
}
