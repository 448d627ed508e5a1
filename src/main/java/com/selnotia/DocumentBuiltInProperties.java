/*
 * Declares getter and setter pairs for a document's standard metadata: text fields such as title,
 * subject and company, dates for creation, last print and last save, and int counts of bytes,
 * characters, lines, words and hidden items.
 */
package com.selnotia;

import java.util.Date;

/**
 * The built-in properties of a workbook document. A getter returns null, or Integer.MIN_VALUE for
 * a count, when the property is not set.
 */
public interface DocumentBuiltInProperties
{
	String getApplicationName();

	void setApplicationName(String value);

	String getAuthor();

	void setAuthor(String author);

	int getByteCount();

	void setByteCount(int count);

	String getCategory();

	void setCategory(String category);

	int getCharCount();

	void setCharCount(int count);

	String getComments();

	void setComments(String comments);

	String getCompany();

	void setCompany(String company);

	Date getCreationDate();

	void setCreationDate(Date date);

	int getHiddenCount();

	void setHiddenCount(int value);

	String getKeywords();

	void setKeywords(String keywords);

	String getLastAuthor();

	void setLastAuthor(String author);

	Date getLastPrinted();

	void setLastPrinted(Date date);

	Date getLastSaveDate();

	void setLastSaveDate(Date date);

	int getLineCount();

	void setLineCount(int count);

	String getManager();

	void setManager(String manager);

	String getSubject();

	void setSubject(String subject);

	String getTemplate();

	void setTemplate(String template);

	String getTitle();

	void setTitle(String title);

	int getWordCount();

	void setWordCount(int count);
}
