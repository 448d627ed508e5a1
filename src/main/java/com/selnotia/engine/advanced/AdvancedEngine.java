package com.selnotia.engine.advanced;

import com.selnotia.engine.BasicEngine;

/**
 * The sheet engine a sheet container tries first: the formula engine of the books, as
 * BasicEngine hands the work on to it.
 */
public class AdvancedEngine extends BasicEngine {
}
