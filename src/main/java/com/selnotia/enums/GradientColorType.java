package com.selnotia.enums;

/**
 * Colours of a gradient fill: one colour fading to dark or light, two colours, or a preset.
 */
public enum GradientColorType
{
	OneColor, TwoColor, Preset
}
