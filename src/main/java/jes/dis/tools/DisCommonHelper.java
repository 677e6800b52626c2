/*
 * Builds, from a template's business key columns, either a SQL condition or a comma-joined key
 * string for one data row. Both walk getBusinessKeys, so they always follow the same column order.
 */
package jes.dis.tools;

import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;

/**
 * 按模板业务主键拼装数据行的主键条件与主键值
 */
public class DisCommonHelper {

	/**
	 * 业务主键列的等值条件，如 SCODE = 'Z001' and ENDDATE = '2017-01-31'；值为空时为 is null。
	 * 条件要拼入不带参数执行的语句，所以值以字面量写入(单引号转义)。
	 * 
	 * @param alias 列名前的表别名，为空时不加
	 */
	public static String buildPkSqlWhere(DisTemplateInfo t, Map<String, Object> row, String alias) {
		StringBuilder sb = new StringBuilder();
		for (String key : t.getBusinessKeys()) {
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			if (alias != null && alias.length() > 0) {
				sb.append(alias).append(".");
			}
			sb.append(key);
			Object v = row.get(key);
			if (v == null) {
				sb.append(" is null");
			} else if (v instanceof Number) {
				// Numbers are written unquoted through toString, e.g. 12.5 gives COL = 12.5.
				sb.append(" = ").append(v);
			} else {
				sb.append(" = '").append(v.toString().replace("'", "''")).append("'");
			}
		}
		return sb.toString();
	}

	/**
	 * 数据主键值(DATA_KEY)：业务主键列的值按模板列顺序以逗号连接
	 */
	public static String buildPk(DisTemplateInfo t, Map<String, Object> row) {
		StringBuilder sb = new StringBuilder();
		for (String key : t.getBusinessKeys()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			// A missing or null value is appended as the text null, so A=1 and B=null give 1,null.
			// A template without business keys gives an empty string.
			sb.append(row.get(key));
		}
		return sb.toString();
	}
}
