package com.selnotia.registry;

public class HandlerBase {
}
