package com.selnotia.engine.advanced;

import com.selnotia.engine.BasicEngine;

/**
 * The sheet engine a sheet container tries first. It is the plain stand-in engine as well.
 */
public class AdvancedEngine extends BasicEngine {
}
