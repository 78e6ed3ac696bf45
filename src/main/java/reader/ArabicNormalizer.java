/*
 * Reduces text to a comparable form by keeping only the characters that isArabicLetter accepts and
 * mapping some code points onto others. normalize picks one of two rule sets from style. Both sets
 * merge U+0622, U+0623 and U+0625 into U+0627 and drop U+0640. From style 6 up, the text is also
 * lowercased, several code points fold into U+064A, U+0629 becomes U+0647, and leading prefixes
 * are stripped.
 */
package reader;

public abstract class ArabicNormalizer
{
	/**
	 * Two-character prefix, U+0627 followed by U+0644, that the style 6 and above branch strips
	 * from the start of the result.
	 */
	public static final String alPrefix = new String(new char[]{'\u0627', '\u0644'});

	/**
	 * Accepts U+0621 up to the literal that closes the first range, U+0660 to U+0669, and ASCII
	 * letters and digits; normalize drops every other character, spaces and punctuation included.
	 */
	public static boolean isArabicLetter(char c)
	{
		return (c >= '\u0621' && c <= 'ي') || (c >= '\u0660' && c <= '\u0669') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
	}

	/**
	 * text must not be null, because its length is read first; an empty text gives an empty result
	 * in both branches.
	 */
	public static String normalize(int style, String text)
	{
		String normalized;
		if (style < 6)
		{
			StringBuilder result = new StringBuilder(text.length());
			char[] charArray = text.toCharArray();

			for (char c : charArray)
			{
				if (isArabicLetter(c))
				{
					switch (c)
					{
						case '\u0622':
						case '\u0623':
						case '\u0625':
							c = '\u0627';
							break;
						case '\u0640':
							// 0 marks a character for dropping; U+0000 itself fails
							// isArabicLetter, so the marker never clashes with text that is kept.
							c = 0;
							break;
						default:
							break;
					}

					if (c != 0)
					{
						result.append(c);
					}
				}
			}

			normalized = result.toString();

			int length = normalized.length();

			if (length > 3)
			{
				String startFragment = new String(new char[]{});
				if (normalized.startsWith(startFragment))
				{
					normalized = normalized.substring(2);
				}
			}

			if (normalized.length() > 1)
			{
				String endFragment = "";
				if (normalized.endsWith(endFragment))
				{
					normalized = normalized.substring(0, normalized.length() - 1) + '\u0647';
				}
			}
		}
		else
		{
			StringBuilder result = new StringBuilder(text.length());
			// Lowercasing happens before filtering, so uppercase ASCII is kept in lowercase form
			// and "AB" and "ab" normalize alike.
			char[] charArray = text.toLowerCase().toCharArray();

			for (char c : charArray)
			{
				if (isArabicLetter(c))
				{
					switch (c)
					{
						case '\u0622':
						case '\u0623':
						case '\u0625':
							c = '\u0627';
							break;
						case '\u0640':
							c = 0;
							break;
						case '\u06d1':
						case '\u0626':
						case '\u06d2':
						case '\u0649':
						case '\u06ce':
						case '\u06d3':
						case '\u06cd':
							c = '\u064a';
							break;
						case '\u0629':
							c = '\u0647';
							break;
						default:
							break;
					}

					if (c != 0)
					{
						result.append(c);
					}
				}
			}

			normalized = result.toString();

			// The U+0627 U+0644 check runs before the U+0648 check, so U+0648 U+0627 U+0644 X
			// loses only its U+0648 and becomes U+0627 U+0644 X.
			if (normalized.startsWith(alPrefix))
			{
				normalized = normalized.substring(2);
			}

			if (normalized.startsWith(String.valueOf('\u0648')))
			{
				normalized = normalized.substring(1);
			}
		}

		return normalized;
	}
}
