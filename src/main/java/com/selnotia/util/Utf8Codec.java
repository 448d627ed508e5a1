package com.selnotia.util;

/**
 * The UTF-8 converter that a record stream keeps for the records that store text that way.
 */
public class Utf8Codec {
}
