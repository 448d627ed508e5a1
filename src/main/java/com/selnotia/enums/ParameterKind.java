package com.selnotia.enums;

/**
 * Variant of a gradient shading, 1 to 4 as numbered in the fill dialog.
 */
public enum ParameterKind
{
	ShadingVariants_1, ShadingVariants_2, ShadingVariants_3, ShadingVariants_4
}
