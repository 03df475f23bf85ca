package org.ellaria.confluence.wiki;

public class Utilities
{
	/**
	 * Removes the first paragraph's opening tag and its closing tag, so that text rendered as one
	 * paragraph can sit inline; text that does not start with a paragraph is returned as it is.
	 */
	public static String stripFirstParagraphTags(String text)
	{
		if (text == null)
		{
			return null;
		}
		// The checks run on the trimmed text, so leading spaces don't hide a <p>, and the text
		// that comes back is trimmed as well.
		String trimmed = text.trim();
		if (!trimmed.startsWith("<p>"))
		{
			return text;
		}
		int end = trimmed.indexOf("</p>");
		if (end < 0)
		{
			// Without a closing tag only the opening one is dropped: "<p>a" gives "a".
			return trimmed.substring(3);
		}
		// 3 and 4 are the lengths of "<p>" and "</p>". Only the first closing tag goes:
		// "<p>a</p><p>b</p>" gives "a<p>b</p>".
		return trimmed.substring(3, end) + trimmed.substring(end + 4);
	}
}
