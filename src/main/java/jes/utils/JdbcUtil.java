/*
 * Turns request parameters into SQL filter clauses and wraps queries for paging by database type.
 * buildCondition yields a string of " and ..." terms with every value quoted; makeSqlCondition
 * substitutes it for each placeholder or, when wrapping, filters the whole query as a subquery.
 */
package jes.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.pub.runtime.DBType;

/**
 * SQL 拼装工具。请求参数中形如 f.[别名.]列名:操作 的键（操作为 eq 或 in，in 的值以逗号分隔）
 * 生成过滤条件，替换 SQL 中的 ${condition}；没有 ${condition} 的 SQL 原样返回。
 * 三参数形式的 wrap 为 true 时，没有 ${condition} 的 SQL 作为子查询包起来再按列名过滤。
 */
public class JdbcUtil {

	private static final String PLACEHOLDER = "${condition}";

	/**
	 * Group 1 is the optional alias, group 2 the column and group 3 the operator; keys that do not
	 * match in full are ignored.
	 */
	private static final Pattern CONDITION_KEY = Pattern
			.compile("^f\\.(?:([A-Za-z_][A-Za-z0-9_]*)\\.)?([A-Za-z_][A-Za-z0-9_$#]*):(eq|in)$");

	public static String makeSqlCondition(Map<String, String> params, String sql) {
		return makeSqlCondition(params, sql, false);
	}

	public static String makeSqlCondition(Map<String, String> params, String sql, boolean wrap) {
		if (sql == null) {
			return null;
		}
		boolean hasPlaceholder = sql.contains(PLACEHOLDER);
		if (!hasPlaceholder && !wrap) {
			return sql;
		}
		String condition = buildCondition(params, hasPlaceholder);
		if (hasPlaceholder) {
			return sql.replace(PLACEHOLDER, condition);
		}
		if (condition.length() == 0) {
			return sql;
		}
		// Aliases are dropped on this path because the outer query only sees the subquery's
		// columns; 1=1 lets every term start with " and ".
		return "select * from (" + sql + ") jes_c where 1=1" + condition;
	}

	private static String buildCondition(Map<String, String> params, boolean withAlias) {
		if (params == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey() == null || e.getValue() == null || e.getValue().trim().length() == 0) {
				continue;
			}
			Matcher m = CONDITION_KEY.matcher(e.getKey());
			if (!m.matches()) {
				continue;
			}
			// Aliases are kept only when a placeholder is filled: key f.t.NAME:eq with value a'b
			// gives " and t.NAME = 'a''b'".
			String column = withAlias && m.group(1) != null ? m.group(1) + "." + m.group(2) : m.group(2);
			if ("eq".equals(m.group(3))) {
				sb.append(" and ").append(column).append(" = ").append(quote(e.getValue()));
			} else {
				StringBuilder values = new StringBuilder();
				// Blank items in the comma list are skipped; if none remain, the whole in term is
				// left out.
				for (String v : e.getValue().split(",")) {
					if (v.trim().length() > 0) {
						values.append(values.length() == 0 ? "" : ",").append(quote(v.trim()));
					}
				}
				if (values.length() > 0) {
					sb.append(" and ").append(column).append(" in (").append(values).append(")");
				}
			}
		}
		return sb.toString();
	}

	private static String quote(String v) {
		if (v.contains(PLACEHOLDER)) {
			throw new IllegalArgumentException("过滤条件值不能包含" + PLACEHOLDER);
		}
		return "'" + v.replace("'", "''") + "'";
	}

	public static String getPagingSQL(DBType t, String sql, int start, int limit) {
		// start is the number of rows skipped: start 20 with limit 10 returns rows 21 to 30 in
		// every dialect.
		int end = start + limit;
		if (t == DBType.mysql) {
			return new StringBuilder(sql).append(" limit ").append(limit).append(" offset ").append(start).toString();
		}
		if (t == DBType.oracle) {
			return "select * from (select jes_p.*, ROWNUM jes_rn from (" + sql
					+ ") jes_p where ROWNUM <= " + end + ") where jes_rn > " + start;
		}
		String over = t == DBType.sqlserver ? "ROW_NUMBER() OVER(ORDER BY (SELECT 0))" : "ROW_NUMBER() OVER()";
		return "select * from (select jes_p.*, " + over + " jes_rn from (" + sql
				+ ") jes_p) jes_q where jes_rn > " + start + " and jes_rn <= " + end;
	}
}
