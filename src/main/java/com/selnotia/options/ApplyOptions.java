package com.selnotia.options;

import com.selnotia.text.ArgumentList;

/**
 * The options a text is applied to a selection with.
 */
public class ApplyOptions extends ArgumentList {
}
