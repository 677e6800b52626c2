/*
 * Resolves a column's initial-value setting for one institution and data date. The setting is
 * trimmed and matched case-insensitively against keywords for a fresh UUID, the institution or the
 * data date. Anything else comes back as written.
 */
package jes.dis.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jes.utils.StringUtil;

/**
 * 模板列初始值(INIT_VALUE)的取值：uuId 为新的 UUID，bankId 为填报机构，dataDate 为数据日期，
 * 其他内容为常量值。日期列(列参数为 Y-m-d 这样的格式)的 dataDate 按列格式输出。
 */
public class InitValueTool {

	private final String bankId;

	private final String dataDate;

	private final String itemTypeArguments;

	public InitValueTool(String bankId, String dataDate, String itemTypeArguments) {
		this.bankId = bankId;
		this.dataDate = dataDate;
		this.itemTypeArguments = itemTypeArguments;
	}

	public String getInitValue(String initExpr) {
		if (initExpr == null) {
			return null;
		}
		String expr = initExpr.trim();
		if ("uuId".equalsIgnoreCase(expr)) {
			return StringUtil.getUUID();
		}
		if ("bankId".equalsIgnoreCase(expr) || "BANK_ID".equalsIgnoreCase(expr)) {
			return bankId;
		}
		if ("dataDate".equalsIgnoreCase(expr) || "DATA_DATE".equalsIgnoreCase(expr)) {
			return formatDataDate();
		}
		// Returns the untrimmed original, so ' abc ' keeps its spaces.
		return initExpr;
	}

	private String formatDataDate() {
		// Only arguments made of Y, m and d, with optional -, / or . separators, are used as a
		// format. For example, arguments Y-m-d become yyyy-MM-dd, and data date 20170131 fails the
		// first pattern, parses with yyyyMMdd and yields 2017-01-31.
		if (dataDate == null || itemTypeArguments == null || !itemTypeArguments.matches("[Ymd]+([-/.]?[Ymd]+)*")) {
			return dataDate;
		}
		String format = itemTypeArguments.replace("Y", "yyyy").replace("m", "MM").replace("d", "dd");
		for (String pattern : new String[] { "yyyy-MM-dd", "yyyyMMdd" }) {
			SimpleDateFormat in = new SimpleDateFormat(pattern);
			in.setLenient(false);
			try {
				Date d = in.parse(dataDate);
				// The round trip rejects input that parses with leftover or reformatted text, such
				// as 2017-1-31 under yyyy-MM-dd. If neither pattern matches exactly, the raw date
				// is returned.
				if (in.format(d).equals(dataDate)) {
					return new SimpleDateFormat(format).format(d);
				}
			} catch (ParseException e) {
				// 按下一种格式解析
			}
		}
		return dataDate;
	}
}
