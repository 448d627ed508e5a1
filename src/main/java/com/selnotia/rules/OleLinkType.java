/*
 * Two ways an object is held: embedded or linked.
 */
package com.selnotia.rules;

public enum OleLinkType
{
	Embed,
	Link
};
