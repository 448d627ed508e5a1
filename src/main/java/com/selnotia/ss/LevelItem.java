package com.selnotia.ss;

public class LevelItem {
}
