/*
 * Loads template definitions with plain JDBC and copies each result column into the entity field
 * whose name is its camel-case form. Loaded templates are cached per service instance, and no code
 * here ever removes an entry. Other methods use the template for three tasks: reading the stored
 * Excel layout, recounting a template's data for one institution and date into
 * dis_task_inst_status, and fetching one data row by key values.
 */
package jes.ioc.s.dis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.subsystem.s.JdbcSupportDAO;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * 模板定义(dis_template_info、dis_template_column)的读取，及模板数据的公共处理
 */
@Service
public class DisCommonService {

	private static final Logger logger = Logger.getLogger(DisCommonService.class);

	/**
	 * Labels are mapped by fieldName, e.g. BUSSINESS_T_NAME to bussinessTName. A column whose name
	 * has no matching field is skipped without error.
	 */
	private static final String TEMPLATE_SQL = "select TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME, BUSSINESS_T_NAME, FREQENCE,"
			+ " LOG_T_NAME, IS_EXCEL_TPL, START_ROW_NUM, END_COL_NUM, ADDNEWABLE, DELETEABLE, BUFFER_FLAG, BIG_DATA, LOG_STATUS,"
			+ " TARGET_FILTER, VERIFY_SCRIPT, VERIFY_SP, FILTER_BRIEF, SELECTE_SQL from dis_template_info where TEMPLATE_ID = ?";

	/**
	 * ORDER_NO, then COLUMN_ID, fixes the column order that business keys and key strings depend
	 * on.
	 */
	private static final String COLUMN_SQL = "select COLUMN_ID, COLUMN_NAME, ITEM_TYPE, ITEM_TYPE_ARGUMENTS, VALUE_TYPE, NULLABLE,"
			+ " EDITABLE, BUSINESS_KEY, INIT_VALUE, MAX_LENGTH, MAX_DIGIT, MIN_LENGTH, B_T_NAME_COL, VERIFY_SCRIPT, VERIFY_TYPE, V3"
			+ " from dis_template_column where TEMPLATE_ID = ? order by ORDER_NO, COLUMN_ID";

	/** 模板编号 -> 模板 */
	private final Map<String, DisTemplateInfo> templates = new ConcurrentHashMap<String, DisTemplateInfo>();

	/**
	 * @return 模板及其按 ORDER_NO 排列的列，模板不存在时为 null
	 */
	public DisTemplateInfo getTemplate(String templateId) {
		if (templateId == null) {
			return null;
		}
		// Unknown ids are not cached, so each request for one queries the database again. Two
		// concurrent first calls may both load the template, and the later put wins.
		DisTemplateInfo t = templates.get(templateId);
		if (t == null) {
			t = loadTemplate(templateId);
			if (t != null) {
				templates.put(templateId, t);
			}
		}
		return t;
	}

	private DisTemplateInfo loadTemplate(String templateId) {
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(TEMPLATE_SQL, templateId);
		if (rows.isEmpty()) {
			logger.warn("模板[" + templateId + "]不存在");
			return null;
		}
		// Only the first row is used.
		DisTemplateInfo t = fill(new DisTemplateInfo(), rows.get(0));
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (Map<String, Object> row : JdbcSupportDAO.getJdbcTemplate().queryForList(COLUMN_SQL, templateId)) {
			cols.add(fill(new DisTemplateColumn(), row));
		}
		// The field is set directly because DisTemplateInfo has no setter for its column list.
		new DirectFieldAccessor(t).setPropertyValue("disTemplateColumn", cols);
		return t;
	}

	/**
	 * 按列名写入同名(去下划线的驼峰形式，如 B_T_NAME_COL -> bTNameCol)字段，空值不写
	 */
	private static <T> T fill(T bean, Map<String, Object> row) {
		// DirectFieldAccessor writes private fields without setters and applies Spring's type
		// conversion for each field's declared type.
		DirectFieldAccessor accessor = new DirectFieldAccessor(bean);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String field = fieldName(e.getKey());
			// Null values are skipped so field defaults such as itemType survive, and columns
			// without a matching field are ignored.
			if (e.getValue() != null && accessor.isWritableProperty(field)) {
				accessor.setPropertyValue(field, e.getValue());
			}
		}
		return bean;
	}

	private static String fieldName(String column) {
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		// Lowercases first, then capitalizes the letter after each underscore. For example,
		// IS_EXCEL_TPL becomes isExcelTpl, V3 becomes v3 and B_T_NAME_COL becomes bTNameCol.
		for (char c : column.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	/**
	 * @return 模板保存的 Excel 版式(TEMPLATE_FILE)，没有时为 null
	 */
	public Workbook getWorkbook(DisTemplateInfo t) throws InvalidFormatException, IOException {
		// Read from the database on each call; TEMPLATE_FILE is not part of the cached template.
		byte[] file = JdbcSupportDAO.getJdbcTemplate().query("select TEMPLATE_FILE from dis_template_info where TEMPLATE_ID = ?",
				new Object[] { t.getTemplateId() }, new ResultSetExtractor<byte[]>() {
					@Override
					public byte[] extractData(ResultSet rs) throws SQLException, DataAccessException {
						// No row and a null column both give null, and an empty blob is treated
						// the same way below.
						return rs.next() ? rs.getBytes(1) : null;
					}
				});
		if (file == null || file.length == 0) {
			return null;
		}
		// WorkbookFactory recognises xls or xlsx from the bytes themselves.
		return WorkbookFactory.create(new ByteArrayInputStream(file));
	}

	/**
	 * 按业务表中该机构、数据日期未删除数据的条数及校验状态(DIS_VERIFY_STATUS 为 PASS/NOPASS)，
	 * 更新 dis_task_inst_status 的统计(DATA_COUNT、PASS_COUNT、NOPASS_COUNT)，没有任务状态行时新增
	 */
	public void updateStepStatistics(String templateId, String bankId, String dataDate, String flowId) {
		// Expects an existing template; an unknown id leaves t null and the next statement fails
		// with NullPointerException.
		DisTemplateInfo t = getTemplate(templateId);
		// Rows flagged D are excluded, while a null flag still counts. The aggregate always yields
		// one row, but the sums are null when nothing matches, which count handles.
		Map<String, Object> counts = JdbcSupportDAO.getJdbcTemplate().queryForMap(
				"select count(1) as DATA_COUNT,"
						+ " sum(case when DIS_VERIFY_STATUS = 'PASS' then 1 else 0 end) as PASS_COUNT,"
						+ " sum(case when DIS_VERIFY_STATUS = 'NOPASS' then 1 else 0 end) as NOPASS_COUNT"
						+ " from " + t.getBussinessTName()
						+ " where (DIS_OPERATE_FLAG <> 'D' or DIS_OPERATE_FLAG is null) and DIS_BANK_ID = ? and DIS_DATA_DATE = ?",
				bankId, dataDate);
		// One array serves both statements because their placeholders share one order: flow, three
		// counts, template, institution and date.
		Object[] values = { flowId, count(counts.get("DATA_COUNT")), count(counts.get("PASS_COUNT")),
				count(counts.get("NOPASS_COUNT")), templateId, bankId, dataDate };
		// coalesce keeps the stored FLOW_ID when flowId is null. When no row is updated, the
		// insert below stores the null flow as given.
		int n = JdbcSupportDAO.getJdbcTemplate().update(
				"update dis_task_inst_status set FLOW_ID = coalesce(?, FLOW_ID), DATA_COUNT = ?, PASS_COUNT = ?, NOPASS_COUNT = ?"
						+ " where REPORT_ID = ? and INST_ID = ? and DATA_DATE = ?", values);
		if (n == 0) {
			JdbcSupportDAO.getJdbcTemplate().update(
					"insert into dis_task_inst_status (FLOW_ID, DATA_COUNT, PASS_COUNT, NOPASS_COUNT, REPORT_ID, INST_ID, DATA_DATE)"
							+ " values (?, ?, ?, ?, ?, ?, ?)", values);
		}
	}

	private static int count(Object v) {
		// Drivers may return different Number types for count and sum, such as Long or BigDecimal,
		// so the value is narrowed through Number.
		return v == null ? 0 : ((Number) v).intValue();
	}

	/**
	 * 按主键列的值(值为空时按 is null)查询一行模板数据，只取业务表中的物理列
	 * 
	 * @return 该行，不存在时为 null
	 */
	public Map<String, Object> getTmplateRecord(String tableName, List<DisTemplateColumn> cols, Map<String, Object> pk) {
		StringBuilder select = new StringBuilder();
		for (DisTemplateColumn col : cols) {
			// Columns with B_T_NAME_COL equal to N are left out; if none remain, the query falls
			// back to select *.
			if (!"N".equals(col.getbTNameCol())) {
				select.append(select.length() == 0 ? "" : ",").append(col.getColumnId());
			}
		}
		StringBuilder sql = new StringBuilder("select ").append(select.length() == 0 ? "*" : select).append(" from ")
				.append(tableName).append(" where 1=1");
		List<Object> args = new ArrayList<Object>();
		// Key column names are concatenated into the SQL, while non-null values are bound as
		// parameters. For example, {ID=5, ORG=null} gives where 1=1 and ID = ? and ORG is null,
		// with args [5].
		for (Map.Entry<String, Object> e : pk.entrySet()) {
			if (e.getValue() == null) {
				sql.append(" and ").append(e.getKey()).append(" is null");
			} else {
				sql.append(" and ").append(e.getKey()).append(" = ?");
				args.add(e.getValue());
			}
		}
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(sql.toString(), args.toArray());
		// Only the first row is returned when the key matches several.
		return rows.isEmpty() ? null : rows.get(0);
	}
}
