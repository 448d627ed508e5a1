package com.selnotia.enums;

/**
 * How the colours of a gradient shading run: linear or from a point.
 */
public enum ParamType
{
	Linear, Radial
}
