/*
 * Checks two SQL helpers of JdbcUtil. makeSqlCondition turns f.column:op map entries into
 * and-clauses at the ${condition} placeholder. getPagingSQL wraps a query so that it returns a
 * window of rows, and it is run on in-memory H2 in Oracle and MySQL modes.
 */
package jes.utils;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.DBType;

import org.junit.Test;

public class JdbcUtilTest {

	private static final String SQL = "select * from t A where (1=1)${condition}";

	@Test
	public void makeSqlConditionBuildsFiltersFromConditionKeys() {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("f.A.PDATE:eq", "2024-01-31");
		// The in list is split on commas, trimmed and stripped of empty items, giving
		// ('1','2','3').
		p.put("f.FLOW_STAT:in", "1, 2,,3");
		// A quote is doubled, so O'Brien becomes 'O''Brien'.
		p.put("f.NAME:eq", "O'Brien");
		p.put("f.EMPTY:eq", "");
		p.put("f.X:like", "a");
		// Keys without the f. prefix and a column, such as start, targetSql or f itself, add
		// nothing; nor do the empty value or the like entry.
		p.put("start", "0");
		p.put("targetSql", "1=2");
		p.put("f", "WANG.0101");
		String expected = "select * from t A where (1=1) and A.PDATE = '2024-01-31'"
				+ " and FLOW_STAT in ('1','2','3') and NAME = 'O''Brien'";
		String once = JdbcUtil.makeSqlCondition(p, SQL);
		assertEquals(expected, once);
		// Once the placeholder is filled, the SQL has none left, so a second pass changes nothing.
		assertEquals(expected, JdbcUtil.makeSqlCondition(p, once));
		assertEquals("select * from t where 1=1", JdbcUtil.makeSqlCondition(p, "select * from t where 1=1"));
		assertEquals("select * from t A where (1=1)", JdbcUtil.makeSqlCondition(new LinkedHashMap<String, String>(), SQL));
	}

	@Test
	public void pagingSqlReturnsRowsAfterStartUpToLimit() throws Exception {
		// start counts the skipped rows: 3 and 4 give rows 4 to 7, and with 8 and 5 only 9 and 10
		// remain.
		assertEquals("[4, 5, 6, 7]", page("Oracle", DBType.oracle, 3, 4));
		assertEquals("[1, 2]", page("Oracle", DBType.oracle, 0, 2));
		assertEquals("[4, 5, 6, 7]", page("MySQL", DBType.mysql, 3, 4));
		assertEquals("[9, 10]", page("MySQL", DBType.mysql, 8, 5));
	}

	private String page(String mode, DBType type, int start, int limit) throws Exception {
		// A database name per mode keeps the two H2 in-memory databases apart.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:paging" + mode + ";MODE=" + mode);
		try {
			Statement s = c.createStatement();
			s.execute("create table pg (n int)");
			// Rows are inserted in descending order, so the result depends on the query's order
			// by.
			for (int i = 10; i >= 1; i--) {
				s.execute("insert into pg values (" + i + ")");
			}
			ResultSet rs = s.executeQuery(JdbcUtil.getPagingSQL(type, "select n from pg order by n", start, limit));
			List<Integer> rows = new ArrayList<Integer>();
			while (rs.next()) {
				rows.add(rs.getInt("n"));
			}
			return rows.toString();
		} finally {
			c.close();
		}
	}
}
