package com.selnotia;

public class ViewKey {
}
