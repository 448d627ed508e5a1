package com.selnotia.xml;

public class PackageReader {
}
