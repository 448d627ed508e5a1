package com.selnotia.registry;

public class TextboxView {
}
