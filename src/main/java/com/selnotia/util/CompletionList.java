package com.selnotia.util;

import java.util.ArrayList;

/**
 * The texts offered to complete what is typed into a cell, without repeats.
 */
public class CompletionList
{
	private final ArrayList<String> texts = new ArrayList<String>();

	/**
	 * Adds the text unless an equal one, ignoring case, is listed.
	 */
	public void add(String text)
	{
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).equalsIgnoreCase(text))
				return;
		}
		texts.add(text);
	}

	public int size()
	{
		return texts.size();
	}

	public String getText(int index)
	{
		return texts.get(index);
	}

	/**
	 * The first text that begins with the prefix, ignoring case; -1 when none does.
	 */
	public int indexOfPrefix(String prefix)
	{
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).regionMatches(true, 0, prefix, 0, prefix.length()))
				return i;
		}
		return -1;
	}
}
