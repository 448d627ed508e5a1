package com.selnotia.util;

public class StyledElement {
}
