package com.selnotia.format;

public class DrawState {
}
