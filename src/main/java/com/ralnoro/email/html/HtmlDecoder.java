package com.ralnoro.email.html;

/**
 * Undoes HtmlEncoder.encodeAllButLinks on printed HTML: the character entities the encoder and the
 * HTML printers write are turned back into their characters in one left-to-right pass, so
 * "&amp;lt;" becomes "&lt;" and not "<".
 */
public class HtmlDecoder {

	/**
	 * Decodes &lt; &gt; &amp; &quot; &apos; and numeric (&#NN; &#xHH;) entities. Any other entity is
	 * left as it is.
	 */
	public static String decode(String html) {
		if (html == null || html.indexOf('&') == -1)
			return html;

		StringBuilder out = new StringBuilder(html.length());
		int len = html.length();
		int i = 0;
		while (i < len) {
			char ch = html.charAt(i);
			if (ch == '&') {
				int semi = html.indexOf(';', i + 1);
				// entity names here are short; a far away ';' belongs to something else
				if (semi != -1 && semi - i <= 10) {
					String name = html.substring(i + 1, semi);
					String value = decodeEntity(name);
					if (value != null) {
						out.append(value);
						i = semi + 1;
						continue;
					}
				}
			}
			out.append(ch);
			i++;
		}
		return out.toString();
	}

	private static String decodeEntity(String name) {
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("amp"))
			return "&";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.length() > 1 && name.charAt(0) == '#') {
			try {
				int code;
				if (name.charAt(1) == 'x' || name.charAt(1) == 'X')
					code = Integer.parseInt(name.substring(2), 16);
				else
					code = Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
