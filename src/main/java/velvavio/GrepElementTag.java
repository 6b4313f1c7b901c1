package velvavio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrepElementTag {

	// Returns the text of the index-th (0 = first) <tag>...</tag> element, or null when there is none.
	public String gettagvalue(String message, String tag, int index) {
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">",
				Pattern.DOTALL).matcher(message);
		for (int i = 0; i <= index; i++) {
			if (!m.find()) {
				return null;
			}
		}
		return m.group(2);
	}
}
