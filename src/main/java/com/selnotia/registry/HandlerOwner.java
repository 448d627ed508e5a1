package com.selnotia.registry;

public class HandlerOwner {
}
