package com.selnotia.k;

/**
 * The built-in document properties. Codes below 1000 are the ids of the summary section; codes from
 * 1000 are the ids of the document summary section plus 998.
 */
public enum PropertyKey
{
	Title(2),
	Subject(3),
	Author(4),
	Keywords(5),
	Comments(6),
	Template(7),
	LastAuthor(8),
	RevisionNumber(9),
	EditTime(10),
	LastPrinted(11),
	CreationDate(12),
	LastSaveDate(13),
	PageCount(14),
	WordCount(15),
	CharCount(16),
	Thumbnail(17),
	ApplicationName(18),
	Security(19),
	Category(1000),
	PresentationTarget(1001),
	ByteCount(1002),
	LineCount(1003),
	ParagraphCount(1004),
	SlideCount(1005),
	NoteCount(1006),
	HiddenCount(1007),
	MultimediaClipCount(1008),
	Scale(1009),
	HeadingPairs(1010),
	DocumentParts(1011),
	Manager(1012),
	Company(1013),
	LinksDirty(1014);

	public final int code;

	PropertyKey(int code)
	{
		this.code = code;
	}

	/**
	 * Returns the property of the code, or null when none has it.
	 */
	public static PropertyKey fromCode(int code)
	{
		for (PropertyKey key : values())
			if (key.code == code)
				return key;
		return null;
	}
}
