/*
 * Builds SQL text for concatenation and substring in the current database's dialect: MySQL
 * concat(...), SQL Server + and substring, others || and substr.
 */
package jes.utils;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;

/**
 * 按当前数据库方言生成 SQL 函数表达式
 */
public class FuncJdbcUtil {

	public static String concat(String... parts) {
		DBType t = JdbcSupportDAO.getDbType();
		if (t == DBType.mysql) {
			return "concat(" + String.join(",", parts) + ")";
		}
		return String.join(t == DBType.sqlserver ? "+" : "||", parts);
	}

	public static String substr(String expr, String start, String len) {
		String func = JdbcSupportDAO.getDbType() == DBType.sqlserver ? "substring" : "substr";
		return func + "(" + expr + "," + start + "," + len + ")";
	}
}
