package jes.subsystem.s;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jes.pub.runtime.DBType;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Static access to the application's JdbcTemplate and database type. Spring fills both through the
 * instance setters when it creates the bean:
 * {@code <bean class="jes.subsystem.s.JdbcSupportDAO"><property name="jdbcTemplate" ref="jdbcTemplate"/>
 * <property name="dbType" value="oracle"/></bean>}.
 */
public class JdbcSupportDAO {

	private static volatile JdbcTemplate jdbcTemplate;
	private static volatile DBType dbType;

	public void setJdbcTemplate(JdbcTemplate template) {
		jdbcTemplate = template;
	}

	/**
	 * @param type one of mysql, oracle, db2, sqlserver (case ignored)
	 */
	public void setDbType(String type) {
		dbType = DBType.valueOf(type.trim().toLowerCase(Locale.ENGLISH));
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public static DBType getDbType() {
		return dbType;
	}

	/**
	 * The columns of a table with their database type names, keyed by upper-case column name in
	 * column order.
	 */
	public static Map<String, String> getFieldType(String tableName) {
		return jdbcTemplate.query("select * from " + tableName + " where 1=0",
				new ResultSetExtractor<Map<String, String>>() {
					@Override
					public Map<String, String> extractData(ResultSet rs) throws SQLException {
						ResultSetMetaData md = rs.getMetaData();
						Map<String, String> types = new LinkedHashMap<String, String>();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							types.put(md.getColumnName(i).toUpperCase(Locale.ENGLISH), md.getColumnTypeName(i));
						}
						return types;
					}
				});
	}

	/**
	 * Runs the query and maps each row's first column to its second column, in row order.
	 */
	public static Map<String, String> queryForValueMapBy2Column(String sql, Object... args) {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		jdbcTemplate.query(sql, args, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				values.put(rs.getString(1), rs.getString(2));
			}
		});
		return values;
	}

	/**
	 * @return the first column of the first row, or null when the query returns no row
	 */
	public static String queryForString(String sql) {
		return jdbcTemplate.query(sql, new ResultSetExtractor<String>() {
			@Override
			public String extractData(ResultSet rs) throws SQLException {
				return rs.next() ? rs.getString(1) : null;
			}
		});
	}
}
