/*
 * Static string helpers for emptiness checks, ${name} template filling, trimming and cutting,
 * error text, random ids, padding and JSON through one shared Jackson ObjectMapper.
 */
package jes.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 字符串工具
 */
public class StringUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	/**
	 * Accepts an optional sign and forms like 12, 12., 12.5 and .5, but no exponent or thousands
	 * separators.
	 */
	private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

	/**
	 * Strings are empty when blank after trimming, collections and maps when they hold no
	 * elements; any other non-null object is never empty.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).trim().length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return false;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isY(String s) {
		return "Y".equalsIgnoreCase(s);
	}

	public static boolean isNumeric(String s) {
		return s != null && NUMERIC.matcher(s).matches();
	}

	public static boolean isNullValue(String s) {
		// True for null, blank, or the word null in any case after trimming.
		return isBlank(s) || "null".equalsIgnoreCase(s.trim());
	}

	public static String makeTruthString(String template, Map<String, ?> vars) {
		if (template == null || vars == null) {
			return template;
		}
		Matcher m = VARIABLE.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			// Unknown names keep their ${...} text; a known name whose value is null becomes the
			// text null.
			String value = vars.containsKey(key) ? String.valueOf(vars.get(key)) : m.group();
			// quoteReplacement stops $ and backslashes in values from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String safeCut(String s, int maxLen) {
		return s == null || s.length() <= maxLen ? s : s.substring(0, maxLen);
	}

	public static String getErrorStackString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String getErrorDetailMessage(Throwable t) {
		Throwable root = t;
		// Follows causes to the innermost one; the self-check stops at a cause that points to
		// itself.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root.getMessage() != null ? root.getMessage() : root.toString();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String fillStringBefore(String s, int len, char pad) {
		StringBuilder sb = new StringBuilder();
		// Strings already at or beyond len come back unchanged; padding 7 to length 3 with '0'
		// gives 007.
		for (int i = s.length(); i < len; i++) {
			sb.append(pad);
		}
		return sb.append(s).toString();
	}

	public static String idNameText(String id, String name) {
		return "[" + id + "]" + name;
	}

	public static String jsonFromObject(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("对象无法转换为JSON", e);
		}
	}
}
