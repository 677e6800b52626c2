/*
 * Frequencies of a data period, each with a one-letter code; getTypeByString matches the trimmed
 * code case-insensitively and throws IllegalArgumentException for null or unknown codes.
 */
package jes.tools.frequence;

/**
 * 数据频度，编码即模板上配置的频度代码
 */
public enum FrequenceType {

	day("D"), month("M"), quarter("Q"), halfyear("H"), year("Y");

	private final String valueString;

	private FrequenceType(String valueString) {
		this.valueString = valueString;
	}

	public String getValueString() {
		return valueString;
	}

	public static FrequenceType getTypeByString(String code) {
		if (code != null) {
			String c = code.trim();
			for (FrequenceType t : values()) {
				if (t.valueString.equalsIgnoreCase(c)) {
					return t;
				}
			}
		}
		throw new IllegalArgumentException("未知的频度代码：" + code);
	}
}
