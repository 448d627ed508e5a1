package com.selnotia.registry;

public class HandlerParent {
}
