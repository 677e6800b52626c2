package jes.subsystem.s;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jes.pub.entity.DataHistory;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.utils.DateUtil;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 数据修改历史 (jes_data_history): one row per changed column with its old and new value.
 */
@Service
public class JesDataHistoryService {

	private static final String INSERT_SQL = "insert into jes_data_history (HISTORY_ID, SS_ID, BANK_ID, TEMPLATE_ID,"
			+ " DATA_DATE, OBJECT_KEY, COLUMN_ID, OLD_VALUE, NEW_VALUE, USER_ID, MODIFY_TIME)"
			+ " values (jes_data_history_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** Primary-key columns per upper-case table name, read once from the database metadata. */
	private final Map<String, List<String>> primaryKeys = new ConcurrentHashMap<String, List<String>>();

	/**
	 * Writes one history row for every key of newValues or oldValues whose value changed. The row
	 * takes bank, subsystem, template, data date, object key, user and time from h; its column id
	 * is h's column id when set, otherwise the changed key.
	 */
	public void insertDataHistory(DataHistory h, Map<String, Object> newValues, Map<String, Object> oldValues) {
		Set<String> keys = new LinkedHashSet<String>();
		if (newValues != null) {
			keys.addAll(newValues.keySet());
		}
		if (oldValues != null) {
			keys.addAll(oldValues.keySet());
		}
		String modifyTime = h.getModifyTime() != null ? h.getModifyTime() : DateUtil.getNowTime();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String key : keys) {
			Object newValue = newValues == null ? null : newValues.get(key);
			Object oldValue = oldValues == null ? null : oldValues.get(key);
			if (sameValue(oldValue, newValue)) {
				continue;
			}
			String columnId = h.getColumnId() == null || h.getColumnId().trim().length() == 0 ? key : h.getColumnId();
			rows.add(new Object[] { h.getSsId(), h.getBankId(), h.getTemplateId(), h.getDataDate(), h.getObjectKey(),
					columnId, text(oldValue), text(newValue), h.getUserId(), modifyTime });
		}
		if (!rows.isEmpty()) {
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(INSERT_SQL, rows);
		}
	}

	/**
	 * Records the changes a save made to one row of tableName.
	 *
	 * @param oldRows     the table's rows as read before the save; the old row is the first one
	 *                    whose primary-key values agree with newData (none: the row is new and
	 *                    nothing is recorded)
	 * @param tableName   the table, also written as the template id; its prefix before "_" is the
	 *                    subsystem id (wang_product: WANG)
	 * @param newData     the submitted values by column, plus "dataDate", the history's data date
	 * @param fieldLabels column → label written as the column id (the column itself when absent)
	 */
	public void replateDataByMap(List<Map<String, Object>> oldRows, String tableName, Map<String, String> newData,
			Map<String, String> fieldLabels) {
		if (oldRows == null || oldRows.isEmpty() || newData == null) {
			return;
		}
		Map<String, String> submitted = new LinkedCaseInsensitiveMap<String>();
		submitted.putAll(newData);
		Map<String, String> labels = new LinkedCaseInsensitiveMap<String>();
		if (fieldLabels != null) {
			labels.putAll(fieldLabels);
		}
		List<String> keyColumns = getPrimaryKey(tableName);
		Map<String, Object> oldRow = null;
		for (Map<String, Object> row : oldRows) {
			Map<String, Object> candidate = new LinkedCaseInsensitiveMap<Object>();
			candidate.putAll(row);
			boolean sameObject = true;
			for (String column : keyColumns) {
				if (candidate.containsKey(column) && submitted.containsKey(column)
						&& !sameValue(candidate.get(column), submitted.get(column))) {
					sameObject = false;
					break;
				}
			}
			if (sameObject) {
				oldRow = candidate;
				break;
			}
		}
		if (oldRow == null) {
			return;
		}
		StringBuilder objectKey = new StringBuilder();
		for (String column : keyColumns) {
			Object value = submitted.containsKey(column) ? submitted.get(column) : oldRow.get(column);
			if (value != null) {
				objectKey.append(objectKey.length() > 0 ? "," : "").append(text(value));
			}
		}
		Login login = LoginManager.getLogin();
		String bankId = login == null ? null : login.getInstId();
		String userId = login == null ? null : login.getUserId();
		int prefixEnd = tableName.indexOf('_');
		String ssId = prefixEnd > 0 ? tableName.substring(0, prefixEnd).toUpperCase(Locale.ENGLISH) : null;
		String modifyTime = DateUtil.getNowTime();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Map.Entry<String, Object> column : oldRow.entrySet()) {
			if (!submitted.containsKey(column.getKey())) {
				continue;
			}
			String newValue = submitted.get(column.getKey());
			if (sameValue(column.getValue(), newValue)) {
				continue;
			}
			String label = labels.get(column.getKey());
			rows.add(new Object[] { ssId, bankId, tableName, newData.get("dataDate"),
					objectKey.length() > 0 ? objectKey.toString() : null, label != null ? label : column.getKey(),
					text(column.getValue()), newValue, userId, modifyTime });
		}
		if (!rows.isEmpty()) {
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(INSERT_SQL, rows);
		}
	}

	private List<String> getPrimaryKey(final String tableName) {
		String cacheKey = tableName.toUpperCase(Locale.ENGLISH);
		List<String> columns = primaryKeys.get(cacheKey);
		if (columns == null) {
			columns = JdbcSupportDAO.getJdbcTemplate().execute(new ConnectionCallback<List<String>>() {
				@Override
				public List<String> doInConnection(Connection con) throws SQLException, DataAccessException {
					DatabaseMetaData md = con.getMetaData();
					String[] names = { tableName, tableName.toUpperCase(Locale.ENGLISH),
							tableName.toLowerCase(Locale.ENGLISH) };
					for (String name : names) {
						TreeMap<Short, String> bySeq = new TreeMap<Short, String>();
						ResultSet rs = md.getPrimaryKeys(null, null, name);
						try {
							while (rs.next()) {
								bySeq.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
							}
						} finally {
							rs.close();
						}
						if (!bySeq.isEmpty()) {
							return new ArrayList<String>(bySeq.values());
						}
					}
					return new ArrayList<String>();
				}
			});
			primaryKeys.put(cacheKey, columns);
		}
		return columns;
	}

	/** Equal as text after trimming (null counts as ""), or equal as numbers (1.50 and 1.5). */
	private static boolean sameValue(Object a, Object b) {
		String x = a == null ? "" : text(a).trim();
		String y = b == null ? "" : text(b).trim();
		if (x.equals(y)) {
			return true;
		}
		try {
			return new BigDecimal(x).compareTo(new BigDecimal(y)) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String text(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}
}
