/*
 * Returns view nojsp with a JavaScript alert of the JSON-quoted message; escaping </ keeps the
 * text from closing a script tag.
 */
package jes.utils;

import org.springframework.ui.ModelMap;

/**
 * Servlet 视图工具
 */
public class ServletUtil {

	public static String result4Download(ModelMap model, String message) {
		model.put("content", "alert(" + StringUtil.jsonFromObject(message).replace("</", "<\\/") + ");");
		return "nojsp";
	}
}
