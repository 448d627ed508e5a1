package com.selnotia;

public class CanvasDrawState {
}
