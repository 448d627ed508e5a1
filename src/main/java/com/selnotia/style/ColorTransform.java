/*
 * Names of color transforms, used as TransformedColor modifier keys and as written element names.
 */
package com.selnotia.style;

public enum ColorTransform {
	alpha,
	alphaMod,
	alphaOff,
	blue,
	blueMod,
	blueOff,
	comp,
	gamma,
	gray,
	green,
	greenMod,
	greenOff,
	hue,
	hueMod,
	hueOff,
	inv,
	invGamma,
	lum,
	lumMod,
	lumOff,
	red,
	redMod,
	redOff,
	sat,
	satMod,
	satOff,
	shade,
	tint
}
