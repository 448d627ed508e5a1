package com.selnotia.xml;

public class Relations {
}
