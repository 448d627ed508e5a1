package com.selnotia.ss;

public class PartNames {
}
