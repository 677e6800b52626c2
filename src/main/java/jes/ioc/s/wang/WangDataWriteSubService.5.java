package jes.ioc.s.wang;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class WangDataWriteSubService {

	/** the logger */
	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);

	@Autowired
	DisCommonService commonService;

	@Autowired
	private OnlineLogService onlineLogService;

	@Autowired
	private PluginService pluginService;
	
	/**
	 * 根据配置，主表存在的更新子表、配置不存在的删除子表数据
	 * @param threadId
	 *            界面返回的线程id 到前台消息用
	 * @param templateId
	 *            当前业务模板编号
	 * @param subTemplateId
	 *            子模板编号
	 * @param tempTName
	 *            主表临时存储表名
	 * @param subTempTName
	 *            子表临时存储表名
	 * @param bankId
	 *            报表所在的银行
	 * @param dataDate
	 *            报表日期
	 * @param colId
	 *            对应的主表临时表的字段名
	 * @param hasDis
	 *            true：业务表有DIS字段；false：业务表没有
	 */
	private void saveSubReortData(String threadId, String templateId, String subTemplateId, String tempTName,
			String subTempTName, String bankId, String dataDate, String colId, boolean hasDis) {
		String userId = LoginManager.getUserId();
		// 导入子表个数(N)
		String countSql = "select SUBLIST_KEY from " + subTempTName;
		int dataSize = JdbcSupportDAO.getJdbcTemplate().queryForList(countSql).size();

		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
		String subTableName = subTemplateInfo.getBussinessTName();
		// 主表中存在的子表关联键
		String condition = jointUpdateConditon(tempTName, templateInfo, bankId, dataDate, colId, false);
		Object[] conditionArgs = new Object[0];
		if (hasDis && condition.length() > 0) {
			condition += " and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) and r.DIS_BANK_ID=? and r.DIS_DATA_DATE=?";
			conditionArgs = new Object[] { bankId, dataDate };
		}
		
		//删除子表没有的数据
		String deleteSubSql =  "DELETE FROM "+subTableName+" WHERE SUBLIST_KEY NOT IN("+condition+")";
		JdbcSupportDAO.getJdbcTemplate().update(deleteSubSql, conditionArgs);
		
		String insertSql = jointInsertSql(subTempTName, subTemplateInfo, bankId, dataDate, hasDis,null,null);
		int updateSize = JdbcSupportDAO.getJdbcTemplate().update(insertSql);
		
		// 2.2、导入子表成功
		onlineLogService.insertOnlineLog(threadId,
				"子表：" + subTableName + "更新了" + updateSize + "条记录;忽略了" + (dataSize - updateSize) + "条数据",
				userId);
	}

	/**
	 * 生成子表相关的数据导入到子表临时存储空间，不给出导入验证信息
	 * @param bankId
	 *            报表所在的银行
	 * @param dataDate
	 *            报表日期
	 * @param fileName
	 *            上传的Excel文件名称
	 * @param threadId
	 *            界面返回的线程id 到前台消息用
	 * @param tempSubTNameMap
	 *            子表字段名--（模板id、子表临时表名）的映射集合
	 * @param reportDataMap
	 *            子表字段名--导入数据的映射集合 
	 */
	private void generalSubTableInfo(String bankId, String dataDate, String fileName, String threadId,
			Map<String, Map<String, String>> tempSubTNameMap, Map<String, ReportData> reportDataMap) {
		// 获取数据源
		DataSource ds = JdbcSupportDAO.getJdbcTemplate().getDataSource();
		String userId = LoginManager.getUserId();
		// 2、子表循环处理
		for (Map.Entry<String, Map<String, String>> subMap : tempSubTNameMap.entrySet()) {
			String tempColId = subMap.getKey();
			ReportData subRd = reportDataMap.get(tempColId);
			Map<String, String> tempMap = subMap.getValue();
			String subTemplateId = tempMap.get("TEMPLATEID");
			String subTempTableName = tempMap.get("TEMPTABLENAME");
			// 2.1、子表导入到临时空间
			DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
			Object[] subSqls = buildInsertSql(subTemplateInfo, true, subTempTableName, false);
			List<Object[]> subBatchArgs = buildInsertData(subTemplateInfo, bankId, dataDate, subRd, false, false);
			batch(ds, subSqls, subBatchArgs, threadId, "子表【" + subTempTableName + "】临时");
			// 2.2、导入子表临时空间成功
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件：" + fileName + "子表" + tempColId
					+ ",导入临时存储空间：[" + subTempTableName + "]成功</span>", userId);
		}
	}

	/**
	 * 生成子表相关的数据导入到子表临时存储空间并进行子表的特殊验证
	 * @param bankId
	 *            报表所在的银行
	 * @param dataDate
	 *            报表日期
	 * @param fileName
	 *            上传的Excel文件名称
	 * @param threadId
	 *            界面返回的线程Id，输出日志用的
	 * @param tempSubTNameMap
	 *            子表字段名--（模板id、子表临时表名）的映射集合
	 * @param isImportTemp
	 *            true:导入参数模板； false :导入真实的模板
	 * @param reportDataMap
	 *            子表字段名--导入数据的映射集合 
	 * @return true：验证失败；false：验证通过
	 */
	private boolean generalCheckSubTableInfo(String bankId, String dataDate, String fileName, String threadId,
			Map<String, Map<String, String>> tempSubTNameMap, boolean isImportTemp,
			Map<String, ReportData> reportDataMap) {
		String userId = LoginManager.getUserId();
		// 获取数据源
		DataSource ds = JdbcSupportDAO.getJdbcTemplate().getDataSource();
		// 1、子表循环处理
		Iterator<Map.Entry<String, Map<String, String>>> iterator = tempSubTNameMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, String>> subMap = iterator.next();
			String tempColId = subMap.getKey();
			ReportData subRd = reportDataMap.get(tempColId);
			Map<String, String> tempMap = subMap.getValue();
			String subTemplateId = tempMap.get("TEMPLATEID");
			String subTempTableName = tempMap.get("TEMPTABLENAME");

			// 1.1、子表导入到临时空间
			DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
			Object[] subSqls = buildInsertSql(subTemplateInfo, true, subTempTableName, false);
			// 验证子表上传的数据逻辑
			List<String> subCheckMsgL = importCheck(subTemplateId, subRd);

			if (!CollectionUtils.isEmpty(subCheckMsgL)) {
				// 1.2.1、导入临时空间失败
				onlineLogService.insertOnlineLog(threadId,
						"<span style=\"color:red;\">文件：" + fileName + "中" + tempColId + "导入失败！</span>", userId);
				// 1.2.1、写入错误到日志
				for (String msg : subCheckMsgL) {
					onlineLogService.insertOnlineLog(threadId,
							"<span style=\"color:red;\">" + tempColId + ":" + msg + "</span>", userId);
				}
				// 1.2.1、清除子表临时数据
				clearTempTable(isImportTemp, subTempTableName, threadId);
				return true;
			} else {
				List<Object[]> batchArgs = buildInsertData(subTemplateInfo, bankId, dataDate, subRd, false, false);
				// 1.1.2、导入子表临时空间
				batch(ds, subSqls, batchArgs, threadId, "临时");
				// 1.1.3、导入子表临时空间成功
				onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件：" + fileName + "中" + tempColId
						+ ",导入临时存储空间：[" + subTempTableName + "]成功</span>", userId);
			}
		}
		// 2、验证通过
		return false;
	}

	/**
	 * 拼接出相应更新的条件（根据主键key和"DIS_BANK_ID"、"DIS_DATA_DATE"）
	 * @param tempTName
	 *            主表临时表名
	 * @param templateInfo
	 *            业务对象
	 * @param bankId
	 *            银行编号
	 * @param dataDate
	 *            报表日期
	 * @param colId
	 *            查询的字段名
	 * @param hasDis
	 *            主表是否有DIS字段
	 * @return 查询语句，其他数据库类型返回空串
	 */
	private String jointUpdateConditon(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate,
			String colId, Boolean hasDis) {
		String keyCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				keyCondition += " t." + key + "=r." + key + " and";
			}
		}
		keyCondition = keyCondition.substring(0, keyCondition.length() - 4);

		StringBuffer updateSql = new StringBuffer();
		if (JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			// 确认出需要更新的数据
			// 拼接sql查询需要更新的记录
			updateSql.append("select distinct " + colId);

			updateSql.append(" from " + templateInfo.getBussinessTName() + " r ");
			updateSql.deleteCharAt(updateSql.length() - 1);
			updateSql.append(" where ");

			// 跟临时表数据相关联
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" t where ").append(keyCondition)
					.append(")");

			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)");
				updateSql.append(" and r.DIS_BANK_ID='").append(bankId).append("'");
				updateSql.append(" and r.DIS_DATA_DATE='").append(dataDate).append("'");
			}

		} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			// 确认出需要更新的数据
			// 拼接sql查询需要更新的记录
			updateSql.append("select distinct " + colId);

			updateSql.append(" from " + templateInfo.getBussinessTName() + " r ");
			updateSql.deleteCharAt(updateSql.length() - 1);
			updateSql.append(" where ");

			// 跟临时表数据相关联
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" t where ").append(keyCondition)
					.append(")");

			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) ");
				updateSql.append(" and r.DIS_BANK_ID='").append(bankId).append("'");
				updateSql.append(" and r.DIS_DATA_DATE='").append(dataDate).append("'");
			}
		}
		return updateSql.toString();
	}

	/**
	 * 临时存储空间的创建
	 * 
	 * @param tempTName
	 *            存储临时表名
	 * @param templateInfo
	 *            模板配置信息实体
	 * @param threadId
	 *            记录在线日志用
	 */
	private void createTempTable(String tempTName, DisTemplateInfo templateInfo, String threadId) {
		String createTempTabSql = null;
		// 2.1、创建临时存储空间
		onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		if (DBType.db2.equals(JdbcSupportDAO.getDbType())) {
			createTempTabSql = "CREATE TABLE " + tempTName + " LIKE " + templateInfo.getBussinessTName();
		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
			createTempTabSql = "SELECT * INTO  " + tempTName + "  FROM " + templateInfo.getBussinessTName()
					+ " WHERE 1=2";
		} else {
			createTempTabSql = "CREATE TABLE " + tempTName + " AS SELECT * FROM " + templateInfo.getBussinessTName()
					+ " WHERE 1=2";
		}
		try {
			JdbcSupportDAO.getJdbcTemplate().execute(createTempTabSql);
			// 2.1.1、临时存储空间的创建成功
			onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tempTName + "]成功", LoginManager.getUserId());
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId,
					"<span style=\"color:red;\">创建临时存储空间失败：[" + tempTName + "],可能权限不足.</span>", LoginManager.getUserId());
			logger.error("createTempTable(String, DisTemplateInfo, String) - e=" + e, e);
			throw e;
		}
	}

	/**
	 * 
	 * 删除临时表表
	 * 
	 * @param tempTName
	 *            临时表表名
	 * @param threadId
	 *            记录在线日志用
	 */
	private void dropTempTable(String tempTName, String threadId) {
		try {
			JdbcSupportDAO.getJdbcTemplate().update("DROP TABLE " + tempTName + (JdbcSupportDAO.getDbType().equals(DBType.oracle)?" purge":""));
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		} catch (Exception e) {
			// 2.3、删除临时存储空间出现异常
			logger.error("DROP TABLE : tempTName=" + tempTName, e);
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]出现异常："
					+ StringUtil.safeCut(StringUtil.getErrorStackString(e), 1000), LoginManager.getUserId());
		}
	}

	/**
	 * 导入数据到业务表
	 * @param templateId
	 *            模板编号
	 * @param bankId
	 *            银行id
	 * @param dataDate
	 *            数据日期
	 * @param opType
	 *            导入方式
	 * @param tempTName
	 *            临时表名
	 * @param threadId
	 *            刷新控件的id,用于记录前台导入日志信息
	 * @param dataSize
	 *            导入数据的总数,提示错误条数用
	 * @param hasDis
	 *            当前模板是否有DIS字段
	 * @param flowId
	 *            流程编号
	 * @param stepId
	 *            步骤编号
	 */
	@Transactional
	public void saveReportData2(String templateId, final String bankId, final String dataDate, String opType,
			String tempTName, final String threadId, int dataSize, Boolean hasDis, String flowId, String stepId) {
		final DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		// 1.当前用户
		String userId = LoginManager.getLogin().getUserId();
		// 新增模式：跳过已存在记录
		if ("add".equals(opType)) {
			int insertCount = addExcelData(bankId, dataDate, tempTName, templateInfo, threadId, hasDis, flowId, stepId);
			if (insertCount == 0) {
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (dataSize - insertCount) + "条数据", userId);
			} else {
				onlineLogService.insertOnlineLog(threadId,
						"忽略了" + (dataSize - insertCount) + "条数据；忽略原因为：新增操作会忽略已存在数据！", userId);
			}
			// 成功导入了数据,更新业务状态
			if (insertCount > 0) {
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}

		} else if ("update".equals(opType)) { // 修改模式：跳过不存在的记录
			int updateCount = updateExcelData(bankId, dataDate, tempTName, threadId, templateInfo, hasDis, stepId);
			if ((dataSize - updateCount) == 0) {
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (dataSize - updateCount) + "条数据", userId);
			} else {
				onlineLogService.insertOnlineLog(threadId,
						"忽略了" + (dataSize - updateCount) + "条数据；忽略原因为：修改操作会忽略新增数据！", userId);
			}
			// 成功导入了数据,更新业务状态
			if (updateCount > 0) {
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}

		} else if ("merge".equals(opType)) { // 合并模式
			int updateCount = updateExcelData(bankId, dataDate, tempTName, threadId, templateInfo, hasDis, stepId);
			int insertCount = addExcelData(bankId, dataDate, tempTName, templateInfo, threadId, hasDis, flowId, stepId);
			// 成功导入了数据,更新业务状态
			if (updateCount > 0 || insertCount > 0) {
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}
			onlineLogService.insertOnlineLog(threadId,
					"忽略了" + (dataSize - updateCount - insertCount) + "条数据，忽略原因：相应的数据已经存在，可能在其他状态！", userId);
		} else if ("replace".equals(opType)) { // 覆盖模式：先删除原有记录
			int deleteCount = 0;
			String[] deleteSql = jointDeleteSql(tempTName, templateInfo, bankId, dataDate);
			int updateCount = updateExcelData(bankId, dataDate, tempTName, threadId, templateInfo, hasDis, stepId);
			int insertCount = addExcelData(bankId, dataDate, tempTName, templateInfo, threadId, hasDis, flowId, stepId);
			// 删除前查询将被删除的数据，交给插件处理
			final List<Map<String, Object>> deleteDatas = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(getDeleteDataSql(tempTName, templateInfo, bankId, dataDate));
			pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
				@Override
				public void call(DisUpdateDataPlugin plugin) {
					plugin.excelImportDeleteTrigger(templateId, bankId, dataDate, LoginManager.getUserId(),deleteDatas);
				}
			});

			for (int i = 0; i < deleteSql.length; i++) {
				deleteCount += JdbcSupportDAO.getJdbcTemplate().update(deleteSql[i]);
			}
			onlineLogService.insertOnlineLog(threadId, "删除了" + deleteCount + "条数据", userId);
			onlineLogService.insertOnlineLog(threadId, "忽略了" + (dataSize - updateCount - insertCount) + "条数据",
					userId);
			// 更新总体验证,删除也需要更新导入进度
			if (StringUtil.isNotBlank(flowId)) {
				// 更新导入总数和正确总数
				commonService.updateStepStatistics(templateId, bankId, dataDate, flowId);
			}
			if (updateCount > 0 || insertCount > 0 || deleteCount > 0) {
				// 成功导入了数据,更新业务状态
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}
		}

	}

}
