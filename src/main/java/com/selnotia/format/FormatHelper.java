/*
 * Empty subclass that makes RefUtil helpers, such as copyOf, callable under this package's name.
 */
package com.selnotia.format;

import com.selnotia.util.RefUtil;

public class FormatHelper extends RefUtil {
}
