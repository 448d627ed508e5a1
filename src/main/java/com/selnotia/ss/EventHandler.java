package com.selnotia.ss;

public class EventHandler {
}
