package jes.ioc.s.wang;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;

import jes.dis.model.BaseBatchFunc;
import jes.dis.model.BaseEachFunc;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.utils.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.stereotype.Service;

@Service
public class WangDataWriteSubService {

	@Autowired
	DisCommonService commonService;

	@Autowired
	private OnlineLogService onlineLogService;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * 获取删除sql
	 * 
	 * @param tempTName
	 *            yz_7_100_temp
	 * @param templateInfo
	 *            报表模板
	 * @param bankId
	 *            4221
	 * @param dataDate
	 *            20161230
	 * @return 删除的sql
	 */
	private String[] jointDeleteSql(String tempTName, DisTemplateInfo templateInfo, String bankId,
			String dataDate) {
		// 拼接SQL
		String keyCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				keyCondition += (" t." + key + "=r." + key + " and");
			}
		}
		keyCondition = keyCondition.substring(0, keyCondition.length() - 4);
		if (StringUtil.isY(templateInfo.getDeleteable())) {
			// 即删除本次导入中不存在的用户的数据

			// 物理删除
			String deleteSql = null;
			if (!(DBType.mysql.equals(JdbcSupportDAO.getDbType()))
					&& !(DBType.sqlserver.equals(JdbcSupportDAO.getDbType()))) {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " r where  not exists (select 1 from " + tempTName + " t where " + keyCondition
						+ ") and r.DIS_DATA_FROM='USER' and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='"
						+ dataDate + "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
			} else {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " where  not exists (select 1 from " + tempTName + " t where "
						+ keyCondition.replaceAll("r\\.", templateInfo.getBussinessTName() + ".") + ")"
						+ " and " + templateInfo.getBussinessTName() + ".DIS_DATA_FROM='USER' and "
						+ templateInfo.getBussinessTName() + ".DIS_BANK_ID='" + bankId + "' AND "
						+ templateInfo.getBussinessTName() + ".DIS_DATA_DATE='" + dataDate + "' AND ("
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK !='Y' or "
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK is null)";
			}
			// 逻辑删除
			String updateSql = "update " + templateInfo.getBussinessTName()
					+ " r set r.DIS_OPERATE_FLAG='D' where not exists (select 1"
					+ "	from " + tempTName + " t where " + keyCondition
					+ ") and r.DIS_DATA_FROM='ETL' and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='"
					+ dataDate + "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
			if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				updateSql = "update " + templateInfo.getBussinessTName()
						+ "  set r.DIS_OPERATE_FLAG='D' where not exists (select 1"
						+ "	from " + tempTName + " t where " + keyCondition
						+ ") and r.DIS_DATA_FROM='ETL' and r.DIS_BANK_ID='" + bankId
						+ "' AND r.DIS_DATA_DATE='" + dataDate
						+ "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
				updateSql = updateSql.replaceAll("r\\.", templateInfo.getBussinessTName() + ".");
			}

			return new String[] { deleteSql, updateSql };
		} else {
			// 物理删除本次导入中不存在的用户数据
			String deleteSql = null;
			if (!(DBType.mysql.equals(JdbcSupportDAO.getDbType()))
					&& !(DBType.sqlserver.equals(JdbcSupportDAO.getDbType()))) {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " r where  not exists (select 1 from " + tempTName + " t where " + keyCondition
						+ ") and r.DIS_DATA_FROM='USER' and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='"
						+ dataDate + "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
			} else {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " where  not exists (select 1 from " + tempTName + " t where "
						+ keyCondition.replaceAll("r\\.", templateInfo.getBussinessTName() + ".") + ")"
						+ " and " + templateInfo.getBussinessTName() + ".DIS_DATA_FROM='USER' and "
						+ templateInfo.getBussinessTName() + ".DIS_BANK_ID='" + bankId + "' AND "
						+ templateInfo.getBussinessTName() + ".DIS_DATA_DATE='" + dataDate + "' AND ("
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK !='Y' or "
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK is null)";
			}

			return new String[] { deleteSql };
		}
	}

	/**
	 * 获取删除前的数据
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	private String getDeleteDataSql(String tempTName, DisTemplateInfo templateInfo, String bankId,
			String dataDate) {
		String keyCondition = "";
		String selectColumn = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				keyCondition += (" t." + key + "=r." + key + " and");
				selectColumn += ("r." + key + ",");
			}
		}
		keyCondition = keyCondition.substring(0, keyCondition.length() - 4);
		selectColumn = selectColumn.substring(0, selectColumn.length() - 1);
		String deleteDataSql = "select " + selectColumn + " from " + templateInfo.getBussinessTName();
		if (StringUtil.isY(templateInfo.getDeleteable())) {
			deleteDataSql = deleteDataSql + " r where  not exists (select 1 from " + tempTName + " t where "
					+ keyCondition + ")  and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='" + dataDate
					+ "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
		} else {
			return "select * from jes_dual where 1!=1";
		}
		return deleteDataSql;
	}

	/**
	 * 分批量执行批量sql
	 * 
	 * @param ds
	 *            数据源
	 * @param sqls
	 *            first is insert statement, second is log insert statement, third is argument types
	 * @param batchArgs
	 *            插入的真实参数
	 * @param threadId
	 *            实时日志需要的参数
	 * @param logType
	 *            实时日志需要的参数
	 */
	private void batch(DataSource ds, Object[] sqls, List<Object[]> batchArgs, String threadId, String logType) {
		// 分批量执行
		// 每次1000条，共需分次执行
		BatchSqlUpdate bsu = new BatchSqlUpdate(ds, (String) sqls[0], (int[]) sqls[2], 1000);

		int counterBatch = 0;// 分批量次数
		int counterOfAll = 0;// 导入总数量
		for (Object[] args : batchArgs) {
			bsu.update(args);
			counterBatch++;
			counterOfAll++;
			if (counterBatch == 1000) {
				batchLog(threadId, counterOfAll, logType);
				counterBatch = 0;
			}
		}
		if (counterBatch > 0) {
			// 执行不足1000条的批量sql
			bsu.flush();
			batchLog(threadId, counterOfAll, logType);
		}
	}

	/**
	 * 输出在线日志
	 * 
	 * @param threadId
	 * @param counterOfAll
	 * @param logType
	 */
	private void batchLog(String threadId, int counterOfAll, String logType) {
		// 输出在线日志
		onlineLogService.insertOnlineLog(threadId,
				"当前文件已导入" + logType + "数据" + counterOfAll + "条！", LoginManager.getUserId());
	}

	/**
	 * 获取参数类型
	 * 
	 * @param type
	 * @return
	 */
	private int getArgType(String type) {
		if ("N".equals(type) || "D".equals(type)) {
			return Types.DOUBLE;
		} else {
			return Types.VARCHAR;
		}
	}

	/**
	 * 构建参数类型数组
	 * 
	 * @param typeL
	 * @return
	 */
	private int[] buildArgtypes(List<Integer> typeL) {
		int[] types = new int[typeL.size()];
		for (int i = 0; i < typeL.size(); i++) {
			types[i] = typeL.get(i);
		}
		return types;
	}

	/**
	 * 构建动态插入sql
	 * 
	 * @param templateInfo
	 * @param tempFlag
	 * @return first is insert statement, second is log insert statement, third is argument types
	 */
	private Object[] buildInsertSql(DisTemplateInfo templateInfo, boolean tempFlag, String tabName,
			Boolean hasDis) {
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		List<Integer> typeL = new ArrayList<Integer>();

		StringBuilder sb = new StringBuilder();
		StringBuilder rsb = new StringBuilder();
		for (DisTemplateColumn col : cols) {
			if ("N".equals(col.getbTNameCol())) {
				continue;
			}
			sb.append(",").append(col.getColumnId());
			rsb.append(",?");
			typeL.add(getArgType(col.getValueType()));
		}
		// 追加DIS系统字段
		if (!"N".equals(templateInfo.getBufferFlag()) && hasDis) {
			sb.append(",DIS_OPERATE_FLAG,DIS_USER,DIS_DATA_FROM,DIS_BANK_ID,DIS_DATA_DATE,DIS_VERIFY_STATUS,DIS_EDIT_LOCK");
			rsb.append(",?,?,?,?,?,?,?");
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
		}

		sb.deleteCharAt(0);
		rsb.deleteCharAt(0);
		String sql = "insert into " + tabName + "(" + sb.toString() + ") values (" + rsb.toString() + ")";
		String logSql = "";
		if (!tempFlag) {
			logSql = "insert into " + templateInfo.getLogTName() + "(" + sb.toString() + ") values ("
					+ rsb.toString() + ")";
		}
		return new Object[] { sql, logSql, buildArgtypes(typeL) };
	}

	/**
	 * 构建插入数据
	 * 
	 * @param templateInfo
	 * @return
	 */
	private List<Object[]> buildInsertData(DisTemplateInfo templateInfo, String bankId, String dataDate,
			ReportData rd, boolean isCheck, Boolean hasDis) {
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		List<Object[]> valL = new ArrayList<Object[]>();
		for (int r = 0; r < rd.getSize(); r++) {
			List<String> vals = new ArrayList<String>();
			if (isCheck) {
				// 判断导入数据是否存在本机构本期次
				Map<String, CellValue> m = rd.get(r);
				// 业务表主键
				List<String> businessKeys = templateInfo.getBusinessKeys();
				Map<String, Object> pkMap = new HashMap<String, Object>();
				for (String businessKey : businessKeys) {
					CellValue cv = m.get(businessKey);
					if (cv != null) {
						pkMap.put(businessKey, cv.getValue());
					}
				}
				// 数据期次
				pkMap.put("DIS_DATA_DATE", dataDate);
				// 机构
				pkMap.put("DIS_BANK_ID", bankId);
				Map<String, Object> record = commonService.getTmplateRecord(
						templateInfo.getBussinessTName(), templateInfo.getDisTemplateColumn(), pkMap);
				if (record != null) {// 本机构本期次已存在同主键数据，不再执行插入
					continue;
				}
			}
			for (DisTemplateColumn col : cols) {
				if ("N".equals(col.getbTNameCol())) {
					continue;
				}
				CellValue cv = rd.get(r, col.getColumnId());
				String v = null;
				if (cv != null) {
					v = cv.getValue();
				}
				vals.add(v);
			}
			// 追加DIS系统字段
			if (!"N".equals(templateInfo.getBufferFlag()) && hasDis) {
				vals.add(rd.get(r, "DIS_OPERATE_FLAG") == null ? null : rd.get(r, "DIS_OPERATE_FLAG")
						.getValue());
				vals.add(LoginManager.getLogin().getUserId());
				vals.add(rd.get(r, "DIS_DATA_FROM") == null ? null : rd.get(r, "DIS_DATA_FROM").getValue());
				vals.add(bankId);
				vals.add(dataDate);
				vals.add(rd.get(r, "DIS_VERIFY_STATUS") == null ? null : rd.get(r, "DIS_VERIFY_STATUS")
						.getValue());
				vals.add(rd.get(r, "DIS_EDIT_LOCK") == null ? null : rd.get(r, "DIS_EDIT_LOCK").getValue());
			}
			valL.add(vals.toArray(new Object[0]));
		}
		return valL;
	}

	public List<Map<String, Object>> getExtendBtns(String ssId, String templateId) {
		String sql = "SELECT INFO_KEY as ID, V2 as NAME FROM jes_dev_info WHERE INFO_TYPE='DIS_BUTTON_INFO' AND SS_ID=? AND V4=?";
		return JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[] { ssId, templateId });
	}

	public void btnFunc(String btnId, String ssId, String templateId, final String dataDate,
			final String bankId) {
		String sql = "SELECT V1, V3 FROM jes_dev_info WHERE INFO_TYPE='DIS_BUTTON_INFO' AND INFO_KEY=? AND SS_ID=? AND V4=?";
		Map<String, Object> map = JdbcSupportDAO.getJdbcTemplate().queryForMap(sql,
				new Object[] { btnId, ssId, templateId });
		Object type = map.get("V3");
		String beanName = map.get("V1").toString();
		if ("BATCH".equals(map.get("V3"))) {
			BaseBatchFunc bbf = (BaseBatchFunc) applicationContext.getBean(beanName);
			bbf.call(templateId, dataDate, bankId);
		} else if ("EACH".equals(type)) {
			final BaseEachFunc bef = (BaseEachFunc) applicationContext.getBean(beanName);

			final DisTemplateInfo template = commonService.getTemplate(templateId);
			String tabName = template.getBussinessTName();
			final List<DisTemplateColumn> columnList = template.getDisTemplateColumn();
			String selectSql = "SELECT * FROM " + tabName
					+ " WHERE (DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";
			JdbcSupportDAO.getJdbcTemplate().query(selectSql, new Object[] { bankId, dataDate },
					new RowCallbackHandler() {

						@Override
						public void processRow(ResultSet rs) throws SQLException {
							Map<String, Object> vars = new HashMap<String, Object>();
							for (DisTemplateColumn col : columnList) {
								String key = col.getColumnId();
								Object value = rs.getObject(key);
								vars.put(key, value);
							}
							bef.call(vars, templateId, dataDate, bankId);
						}
					});
		}
	}
}
