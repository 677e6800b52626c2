package jes.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stand-in for the Oracle database: the embedded H2 database in Oracle mode, with what H2 does not
 * parse of the program's Oracle SQL adapted here: TRUNC(date,'mm') becomes a function alias, and
 * the PURGE of "DROP TABLE ... purge" is dropped before the statement reaches H2.
 */
public class OracleStandInDataSource extends DriverManagerDataSource {

	private static final Pattern PURGE = Pattern.compile("(?i)^(\\s*drop\\s+table\\s+\\S+)\\s+purge\\s*$");

	public OracleStandInDataSource(String url, String username, String password) throws SQLException {
		super(url, username, password);
		Connection c = super.getConnectionFromDriver(username, password);
		try {
			Statement s = c.createStatement();
			s.execute("CREATE ALIAS IF NOT EXISTS TRUNC FOR \"" + OracleStandInDataSource.class.getName() + ".trunc\"");
			s.close();
		} finally {
			c.close();
		}
	}

	/** TRUNC(date): the day; TRUNC(date,'mm'): the first day of the month; 'yyyy': of the year. */
	public static Timestamp trunc(Timestamp date, String format) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		String f = format == null ? "dd" : format.toLowerCase();
		if (f.startsWith("m")) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		} else if (f.startsWith("y")) {
			cal.set(Calendar.DAY_OF_YEAR, 1);
		}
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp trunc(Timestamp date) {
		return trunc(date, null);
	}

	@Override
	protected Connection getConnectionFromDriver(String username, String password) throws SQLException {
		return (Connection) wrap(super.getConnectionFromDriver(username, password), Connection.class);
	}

	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleStandInDataSource.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (args != null && args.length > 0 && args[0] instanceof String) {
							args[0] = PURGE.matcher((String) args[0]).replaceFirst("$1");
						}
						try {
							Object r = m.invoke(target, args);
							if (r instanceof Statement && m.getReturnType() == Statement.class) {
								return wrap(r, Statement.class);
							}
							return r;
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}
}
