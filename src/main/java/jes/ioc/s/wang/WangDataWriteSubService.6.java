package jes.ioc.s.wang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.vine.FlowService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.LoginManager;
import jes.subsystem.PluginCaller;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.subsystem.s.PluginService;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class WangDataWriteSubService {

	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);

	@Autowired
	DisCommonService commonService;

	@Autowired
	private OnlineLogService onlineLogService;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private FlowService flowService;

	/**
	 * 根据excel数据修改数据
	 * 
	 * @param bankId
	 * @param dataDate
	 * @param tempTName
	 * @param threadId
	 * @param templateInfo
	 * @param hasDis
	 * @param stepId
	 * @return 修改的条数
	 */
	private int updateExcelData(final String bankId, final String dataDate, final String tempTName,
			final String threadId, final DisTemplateInfo templateInfo, final Boolean hasDis, final String stepId) {
		// Oracle, DB2, MySQL and SQL Server each get their own statement form; for any other type
		// the SQL is empty.
		String updateSql = this.jointUpdateSql(tempTName, templateInfo, bankId, dataDate, hasDis, stepId);
		int updateCount = 0;
		try {
			// If the key query or a plugin fails after the update, updateCount still holds the
			// updated rows. That count is logged and returned along with the failure log.
			updateCount = JdbcSupportDAO.getJdbcTemplate().update(updateSql, this.updateSqlArgs(bankId, dataDate, hasDis, stepId));
			if (updateCount > 0) {
				// The keys are read after the update using the same key match and lock filter.
				// This query always binds both bank and date, whatever the database type.
				List<Map<String, Object>> updateDatas = JdbcSupportDAO.getJdbcTemplate().queryForList(this.getUpdateDataSql(tempTName, templateInfo, bankId, dataDate, hasDis),
						hasDis ? new Object[] { bankId, dataDate } : new Object[0]);
				final String templateId = templateInfo.getTemplateId();
				this.pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
					@Override
					public void call(DisUpdateDataPlugin plugin) {
						// Plugins run only when at least one row was updated.
						plugin.excelImportUpdateTrigger(templateId, bankId, dataDate, LoginManager.getUserId(), updateDatas);
					}
				});
			}
		} catch (DataAccessException e) {
			logger.warn("Excel导入修改失败,填报机构:" + bankId + ",数据日期:" + dataDate, e);
			this.onlineLogService.insertOnlineLog(threadId, "Excel导入修改执行update语句失败，" + StringUtil.getErrorDetailMessage(e), LoginManager.getUserId());
		}
		this.onlineLogService.insertOnlineLog(threadId, "修改了" + updateCount + "条数据", LoginManager.getUserId());
		return updateCount;
	}

	/**
	 * 将不存在的插入数据
	 * 
	 * @param bankId
	 * @param dataDate
	 * @param tempTName
	 * @param templateInfo
	 * @param threadId
	 * @param hasDis
	 * @param flowId
	 * @param stepId
	 * @return 新增的条数
	 */
	private int addExcelData(String bankId, String dataDate, String tempTName, DisTemplateInfo templateInfo, String threadId, Boolean hasDis, String flowId, String stepId) {
		int insertCount = 0;
		// No insert happens unless the template allows new rows. Database errors here are not
		// caught and reach the caller.
		if (StringUtil.isY(templateInfo.getAddnewable())) {
			String insertSql = this.jointInsertSql(tempTName, templateInfo, bankId, dataDate, hasDis, flowId, stepId);
			insertCount = JdbcSupportDAO.getJdbcTemplate().update(insertSql, this.insertSqlArgs(bankId, dataDate, hasDis, flowId, stepId));
			// Step statistics change only for step-based imports that actually inserted rows.
			if (StringUtil.isNotBlank(stepId) && insertCount > 0) {
				this.commonService.updateStepStatistics(templateInfo.getTemplateId(), bankId, dataDate, flowId);
			}
			this.onlineLogService.insertOnlineLog(threadId, "新增了" + insertCount + "条数据", LoginManager.getUserId());
		} else {
			this.onlineLogService.insertOnlineLog(threadId, "模板：" + templateInfo.getTemplateId() + " 设置了不允许新增,不执行新增操作", LoginManager.getUserId());
		}
		return insertCount;
	}

	/**
	 * 拼装insert 语句
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @param hasDis
	 * @param flowId
	 * @param stepId
	 * @return
	 */
	private String jointInsertSql(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate, Boolean hasDis, String flowId, String stepId) {

		// 拼装主键条件
		String ketCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				ketCondition += (" t." + key + "=r." + key + " and");
			}
		}
		// This strips the trailing " and". For keys ORG, DIS_X, ACCT the result is " t.ORG=r.ORG
		// and t.ACCT=r.ACCT". If every business key starts with DIS_, the string is empty and
		// substring throws StringIndexOutOfBoundsException.
		ketCondition = ketCondition.substring(0, ketCondition.length() - 4);

		String fields = "";
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		for (DisTemplateColumn col : cols) {
			String columnId = col.getColumnId();
			if (columnId.startsWith("DIS_")) {
				continue;
			}
			fields += columnId;
			fields += ",";
		}
		String selectFileds = fields;
		if (hasDis) {
			selectFileds += "?,";
			// With a step, the select list for columns A,B becomes "A,B,?,'A','USER','N',?,?,?,?".
			// That is 5 placeholders bound by insertSqlArgs.
			selectFileds += "'A','USER','N',?,?";
			if (StringUtil.isNotBlank(stepId)) {
				selectFileds += ",?,?";
			}
		} else {
			// fields and selectFileds are still equal here, so this drops the trailing comma. With
			// DIS columns the comma is kept because "?" follows it.
			selectFileds = selectFileds.substring(0, fields.length() - 1);
		}

		// Only temp rows whose business key is not yet in the business table are selected, so rows
		// that already exist are left to the update step.
		String checkSql = "select " + selectFileds + " from " + tempTName + " t"
				+ " where  not exists (select 1 from " + templateInfo.getBussinessTName() + " r"
				+ " where " + ketCondition + ")";

		if (hasDis) {
			fields += "DIS_USER,DIS_OPERATE_FLAG,DIS_DATA_FROM,DIS_EDIT_LOCK,DIS_DATA_DATE,DIS_BANK_ID";
			if (StringUtil.isNotBlank(stepId)) {
				fields += ",DIS_STEP_ID, DIS_STATUS_ALIAS";
			}
		} else {
			fields = fields.substring(0, fields.length() - 1);
		}
		String insertSql = "INSERT INTO " + templateInfo.getBussinessTName() + " (" + fields + ") " + checkSql;
		return insertSql;
	}

	private Object[] insertSqlArgs(String bankId, String dataDate, Boolean hasDis, String flowId, String stepId) {
		List<Object> args = new ArrayList<Object>();
		if (hasDis) {
			// The order must match the placeholders in jointInsertSql: user, data date, bank, then
			// step and status alias. The literals 'A','USER','N' sit between the user and the
			// date.
			args.add(String.valueOf(LoginManager.getUserId()));
			args.add(dataDate);
			args.add(bankId);
			if (StringUtil.isNotBlank(stepId)) {
				args.add(stepId);
				args.add(String.valueOf(this.flowService.getStatusAlias(flowId, stepId)));
			}
		}
		return args.toArray();
	}

	private Object[] updateSqlArgs(String bankId, String dataDate, Boolean hasDis, String stepId) {
		List<Object> args = new ArrayList<Object>();
		if (hasDis) {
			boolean optional = JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2);
			// Oracle and DB2 updates contain the bank and date placeholders only when those values
			// are non-blank, while MySQL and SQL Server always contain both. The argument list has
			// to follow the same rule, in the order bank, date, step.
			if (!optional || StringUtil.isNotBlank(bankId)) {
				args.add(bankId);
			}
			if (!optional || StringUtil.isNotBlank(dataDate)) {
				args.add(dataDate);
			}
			if (StringUtil.isNotBlank(stepId)) {
				args.add(stepId);
			}
		}
		return args.toArray();
	}

	/**
	 * 支持oracle、db2、mysql、sql server数据库的批量修改
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @param hasDis
	 * @param stepId
	 * @return
	 */
	private String jointUpdateSql(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate, Boolean hasDis, String stepId) {
		String ketCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				ketCondition += (" t." + key + "=r." + key + " and");
			}
		}
		ketCondition = ketCondition.substring(0, ketCondition.length() - 4);

		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		StringBuffer updateSql = new StringBuffer();
		StringBuffer updateSqlSelect = new StringBuffer();

		// Oracle and DB2 use "set (cols) = (subquery)". The outer exists keeps rows without a temp
		// match out, because there the subquery would return no row.
		if (JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			updateSql.append("update ").append(templateInfo.getBussinessTName()).append(" r set (");
			updateSqlSelect.append(" SELECT ");
			for (DisTemplateColumn col : cols) {
				String columnId = col.getColumnId();
				if (col.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(col.getEditable())) {
					updateSql.append(" r.").append(columnId).append(",");
					updateSqlSelect.append("t.").append(columnId).append(",");
				} else if ("A".equals(col.getEditable())) {
					updateSql.append(" r.").append(columnId).append(",");
					// Columns marked "A" keep their current value on rows loaded by ETL and take
					// the Excel value on all other rows.
					updateSqlSelect.append(" case when r.DIS_DATA_FROM='ETL' ").append("then ").append("r.").append(columnId).append(" else t.").append(columnId).append(" end,");
				}
			}
			if (hasDis) {
				updateSql.append("r.DIS_VERIFY_STATUS ").append(",");
				updateSql.append("r.DIS_OPERATE_FLAG ");
				updateSqlSelect.append("''").append(",");
				// DIS_VERIFY_STATUS is cleared. An ETL row that has no operate flag gets 'E'; any
				// existing flag is kept.
				updateSqlSelect.append(" case when r.DIS_DATA_FROM='ETL' and (r.DIS_OPERATE_FLAG is null or r.DIS_OPERATE_FLAG='') then 'E' else r.DIS_OPERATE_FLAG end  ");
			} else {
				// Without DIS columns, this removes the trailing comma left by the last column in
				// both lists.
				updateSql.deleteCharAt(updateSql.length() - 1);
				updateSqlSelect.deleteCharAt(updateSqlSelect.length() - 1);
			}
			updateSqlSelect.append(" from ").append(tempTName).append(" t ");
			updateSql.append(") = (").append(updateSqlSelect).append(" where ").append(ketCondition).append(")");
			updateSql.append(" where ");
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
			if (hasDis) {
				// Rows with DIS_EDIT_LOCK='Y' are never changed; a null lock counts as unlocked.
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)");
				if (StringUtil.isNotBlank(bankId)) {
					updateSql.append(" and r.DIS_BANK_ID=?");
				}
				if (StringUtil.isNotBlank(dataDate)) {
					updateSql.append(" and r.DIS_DATA_DATE=?");
				}
				if (StringUtil.isNotBlank(stepId)) {
					updateSql.append(" and r.DIS_STEP_ID=?");
				}
			}
		} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			updateSql.append(new StringBuilder("update ").append(templateInfo.getBussinessTName()).toString()).append(" r,").append(tempTName).append(" t set ");
			for (DisTemplateColumn col : cols) {
				String columnId = col.getColumnId();
				if (col.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(col.getEditable())) {
					updateSql.append("r.").append(columnId);
					updateSql.append("=").append("t.").append(columnId).append(",");
				} else if ("A".equals(col.getEditable())) {
					updateSql.append("r.").append(columnId);
					updateSql.append("= (case when ").append("r.DIS_DATA_FROM='ETL' ").append("then ").append("r.").append(columnId).append(" else t.").append(columnId).append(" end),");
				}
			}
			if (hasDis) {
				updateSql.append("r.DIS_VERIFY_STATUS ='',");
				updateSql.append("r.DIS_OPERATE_FLAG = ");
				updateSql.append(" case when r.DIS_DATA_FROM='ETL' and (r.DIS_OPERATE_FLAG is null or r.DIS_OPERATE_FLAG='') then 'E' else r.DIS_OPERATE_FLAG end ");
			} else {
				updateSql.deleteCharAt(updateSql.length() - 1);
			}
			updateSql.append(" where ").append(ketCondition);
			updateSql.append(" and exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) ");
				updateSql.append(" and r.DIS_BANK_ID=?");
				updateSql.append(" and r.DIS_DATA_DATE=?");
				if (StringUtil.isNotBlank(stepId)) {
					updateSql.append(" and r.DIS_STEP_ID=?");
				}
			}
		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
			updateSql.append(new StringBuilder("update ").append(templateInfo.getBussinessTName()).toString()).append(" set ");
			for (DisTemplateColumn col : cols) {
				String columnId = col.getColumnId();
				if (col.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(col.getEditable())) {
					updateSql.append(templateInfo.getBussinessTName()).append(".").append(columnId);
					updateSql.append("=").append("t.").append(columnId).append(",");
				} else if ("A".equals(col.getEditable())) {
					updateSql.append(templateInfo.getBussinessTName()).append(".").append(columnId);
					updateSql.append("= (case when ").append(templateInfo.getBussinessTName())
							.append(".DIS_DATA_FROM='ETL' ").append("then ").append(templateInfo.getBussinessTName())
							.append(".").append(columnId).append(" else t.").append(columnId).append(" end),");
				}
			}
			if (hasDis) {
				updateSql.append(templateInfo.getBussinessTName()).append(".DIS_VERIFY_STATUS ='',");
				updateSql.append(templateInfo.getBussinessTName()).append(".DIS_OPERATE_FLAG = ");
				updateSql.append(" case when ").append(templateInfo.getBussinessTName())
						.append(".DIS_DATA_FROM='ETL' and (").append(templateInfo.getBussinessTName())
						.append(".DIS_OPERATE_FLAG is null or ").append(templateInfo.getBussinessTName())
						.append(".DIS_OPERATE_FLAG")
						.append("='') then 'E' else ").append(templateInfo.getBussinessTName()).append(".DIS_OPERATE_FLAG end ");
			} else {
				updateSql.deleteCharAt(updateSql.length() - 1);
			}
			updateSql.append(" from ").append(tempTName).append(" t ");
			// SQL Server has no alias on the target table, so the r. prefixes in the key condition
			// become the table name. The exists subquery then correlates with the updated table.
			ketCondition = ketCondition.replaceAll("r\\.", templateInfo.getBussinessTName() + ".");
			updateSql.append(" where ").append(ketCondition);
			updateSql.append(" and exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
			if (hasDis) {
				updateSql.append(" and (").append(templateInfo.getBussinessTName()).append(".DIS_EDIT_LOCK !='Y' or ")
						.append(templateInfo.getBussinessTName()).append(".DIS_EDIT_LOCK is null) ");
				updateSql.append(" and ").append(templateInfo.getBussinessTName()).append(".DIS_BANK_ID=?");
				updateSql.append(" and ").append(templateInfo.getBussinessTName()).append(".DIS_DATA_DATE=?");
				if (StringUtil.isNotBlank(stepId)) {
					updateSql.append(" and ").append(templateInfo.getBussinessTName()).append(".DIS_STEP_ID=?");
				}
			}
		}
		return updateSql.toString();
	}

	/**
	 * 查询被修改数据主键的SQL
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @param hasDis
	 * @return
	 */
	private String getUpdateDataSql(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate, Boolean hasDis) {
		String ketCondition = "";
		String selectColumn = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				ketCondition += (" t." + key + "=r." + key + " and");
				selectColumn += "r." + key + ",";
			}
		}
		ketCondition = ketCondition.substring(0, ketCondition.length() - 4);
		selectColumn = selectColumn.substring(0, selectColumn.length() - 1);

		StringBuffer getUpdateSql = new StringBuffer();
		getUpdateSql.append("select ").append(selectColumn).append(" from ").append(templateInfo.getBussinessTName()).append(" r where ");
		getUpdateSql.append("  exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
		if (hasDis) {
			getUpdateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) ");
			getUpdateSql.append(" and r.DIS_BANK_ID=?");
			getUpdateSql.append(" and r.DIS_DATA_DATE=?");
		}
		return getUpdateSql.toString();
	}
}
