package no.ob.common.edit;

import android.util.Log;

import java.util.Map;

public final class HtmlUtil {
	public static final String EMPTY_STRING = "";
	private static final String HTML_PATTERN = "(<[^>]+>)";
	private static final int SHORTEST_ENTITY = 4;
	private static final int LONGEST_ENTITY = 10;
	private static Map<String, Character> ENTITY_MAPPING;

	public static String convertHTML(String str) {
		try {
			str = nullValueToEmptyString(str);
			// Entities are decoded before tags are stripped, so "&lt;b&gt;x" ends as "x".
			str = convertEntities(str);
			str = stripHTML(str);
		} catch (Exception e) {
			Log.e("ConvertHtml", e.getMessage(), e);
		}
		return str;
	}

	public static String nullValueToEmptyString(String str) {
		return str == null ? EMPTY_STRING : str.trim();
	}

	public static String convertEntities(String text) {
		if (text == null) {
			return null;
		}
		// No entities
		if (text.indexOf('&') < 0) {
			return text;
		}
		final int originalTextLength = text.length();
		StringBuffer sb = new StringBuffer(originalTextLength);
		int i = 0;
		while (i < originalTextLength) {
			final int whereAmp = text.indexOf('&', i);
			if (whereAmp < 0) {
				// No more entities - finish
				sb.append(text.substring(i));
				break;
			}
			// Add the string that has no entities
			sb.append(text.substring(i, whereAmp));
			i = whereAmp;
			// Look for potential entity which should be no longer than 10
			// chars
			final String possEntity = text.substring(i + 1,
					Math.min(i + LONGEST_ENTITY, text.length()));
			char t = potentialEntityToChar(possEntity);
			if (t != 0) {
				sb.append(t);
				final int whereSemi = possEntity.indexOf(';', SHORTEST_ENTITY
						- 2);
				// Skips past the ';'. For "&amp;x", i goes 0 to 4, then 5 below, landing on 'x'.
				i += (whereSemi + 1);
			} else {
				// An ampersand that starts no known entity is kept literally.
				sb.append('&');
			}
			i++;
		}
		return (sb.length() != originalTextLength) ? sb.toString() : text;
	}

	public static String stripHTML(String str) {
		return str != null ? str.replaceAll(HTML_PATTERN, "") : null;
	}

	private static char potentialEntityToChar(String possEntity) {
		// Needs at least 3 characters with ';' at index 2 or later, so a name has at least 2, as
		// in "lt;".
		if (possEntity.length() >= SHORTEST_ENTITY - 1) {
			final int whereSemi = possEntity.indexOf(';', SHORTEST_ENTITY - 2);
			if (whereSemi >= SHORTEST_ENTITY - 2) {
				final String entity = possEntity.substring(0, whereSemi);
				return entityToChar(entity);
			}
		}
		return 0;
	}

	public static char entityToChar(String entity) {
		// Tries the exact name, then its lowercase form, then numeric forms: "#65" and "x#41" both
		// give 'A'. 0 means no entity, so "&#0;" stays as text.
		unicode: {
			Character c = ENTITY_MAPPING.get(entity);
			if (c != null) {
				return c.charValue();
			}
			c = ENTITY_MAPPING.get(entity.toLowerCase());
			if (c != null) {
				return c.charValue();
			}
			if (entity.length() < 2) {
				break unicode;
			}
			try {
				switch (entity.charAt(0)) {
				case '#':
					return (char) Integer.parseInt(entity.substring(1));
				case 'X':
				case 'x':
					if (entity.charAt(1) == '#') {
						if (entity.length() >= 3) {
							return (char) Integer.parseInt(entity.substring(2),
									16);
						}
					} else {
						break unicode;
					}
				default:
					break unicode;
				}
			} catch (NumberFormatException e) {
				break unicode;
			}
		}

		return 0;
	}

}
