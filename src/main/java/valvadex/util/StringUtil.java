/*
 * String helpers that take null text without throwing, giving back null, an empty string or an
 * empty array.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Tokens between any of the delimiter characters; null for null text.
	 */
	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return null;
		// Runs of delimiters give no empty tokens: "a,,b" with delims "," gives a and b.
		StringTokenizer st = new StringTokenizer(s, delims);
		// countTokens sizes the array first, so the loop reads exactly that many tokens.
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++)
			out[i] = st.nextToken();
		return out;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String[] split(String s, char c) {
		return split(s, String.valueOf(c));
	}

	/**
	 * Splits on the whole separator and drops empty pieces: "docker://1.2" by "://" gives two.
	 */
	public static String[] split(String s, String sep) {
		List<String> out = new ArrayList<String>();
		if (s != null) {
			int from = 0;
			for (int at; (at = s.indexOf(sep, from)) >= 0; from = at + sep.length()) {
				// Empty pieces from a leading separator or from two adjacent separators are
				// skipped: ",a,,b" by "," gives a and b.
				if (at > from)
					out.add(s.substring(from, at));
			}
			// The tail after the last separator; a trailing separator leaves nothing to add.
			if (from < s.length())
				out.add(s.substring(from));
		}
		return out.toArray(new String[out.size()]);
	}

	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	public static String lowerFirst(String s) {
		// Only the first character changes, so "Name" gives "name"; null and empty come back as
		// given.
		return isEmpty(s) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	public static String upperFirst(String s) {
		return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
