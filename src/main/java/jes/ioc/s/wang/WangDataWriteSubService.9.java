package jes.ioc.s.wang;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jes.dis.model.BaseVerify;
import jes.dis.mvel.engine.Engine;
import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.Rule;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

@Service
public class WangDataWriteSubService {
	private static final Logger logger = Logger
			.getLogger(WangDataWriteSubService.class);
	@Autowired
	DisDataWriteAndSubMapper disDataWriteAndSubMapper;
	@Autowired
	DisCommonService commonService;

	@Autowired
	private OnlineLogService onlineLogService;

	@Autowired
	private RuleMapper ruleMapper;

	@Autowired
	private ApplicationContext applicationContext;
	
	/**
	 * Runs the template data verification: clears old verification results, runs row, column and
	 * stored-procedure checks, applies the rule configurations and updates the status columns.
	 * Returns the number of failed checks, or -1 when the run fails.
	 */
	public int verify(String templateId, String bankId, String dataDate,String verifyType,String threadId){
		String dbType = JdbcSupportDAO.getDbType().toString();
		String userId = LoginManager.getUserId();
		DisTemplateInfo template = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columnList = template.getDisTemplateColumn();
		if(StringUtil.isBlank(verifyType)){
			 verifyType = JesConfig.getConfigValue(template.getSsId() + ".RUN_VERIFY_TYPE", "");
		}
		onlineLogService.insertOnlineLog(
				threadId,
				"开始清除历史校验结果信息,模板："+ templateId + "," + "机构号："
						+ bankId + "," + MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null) + "："
						+ dataDate, userId);
		String deleteSql = "DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? ";
		Object[] deleteParams = new Object[] { templateId, bankId, dataDate };
		if(StringUtil.isNotBlank(verifyType)){
			deleteSql += " and (RULE_IMP_ID is null or exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and c.TABS_VERIFY_FLAG=? ) )";
			deleteParams = new Object[] { templateId, bankId, dataDate, verifyType };
		}
		JdbcSupportDAO.getJdbcTemplate().update(deleteSql, deleteParams);
		onlineLogService.insertOnlineLog(
				threadId,
				"清除历史校验结果信息完成,模板："+ templateId + "," + "机构号："
						+ bankId + "," + MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null) + "："
						+ dataDate, userId);

		String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID,RULE_IMP_ID)";
		String insertVerify = insertVerHead
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		EasyMap<String, String> paramMap = new EasyMap<String, String>();
		paramMap.putValue(
						"START_DATE",
						(String) Frequence.getInstance(
								dataDate,
								FrequenceType.getTypeByString(template
										.getFreqence())).prev().getFirstDate(
								dataDate));
		paramMap.putValue("DATA_DATE", dataDate);
		paramMap.putValue("BANK_ID", bankId);
		String tabName = template.getBussinessTName();
		paramMap.putValue("tableName", tabName);
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";

		if(StringUtil.isY(template.getBigData())){
			filter += " AND (DIS_VERIFY_STATUS IS NULL OR DIS_VERIFY_STATUS <> 'PASS')";
		}
		if(StringUtil.isNotBlank(template.getTargetFilter()) && !StringUtil.isY(template.getBufferFlag())){
			Map<String,String> bankParams = new HashMap<String, String>();
			bankParams.put("BANK_ID", bankId);
			String targetFilter = StringUtil.makeTruthString(template.getTargetFilter(), bankParams);
			filter+=" AND "+targetFilter;
		}
		String rowScript = template.getVerifyScript();
		// 列校验信息
		List<Object[]> colVerifys = new ArrayList<Object[]>();
		// 生成主键表达式
		final StringBuilder keyFilterSb = new StringBuilder();
		boolean isMysql = DBType.mysql.equals(JdbcSupportDAO.getDbType());
		int excuteSum=0;
		try {
			// 收集列校验，主键信息
			prepareVerifyInfo(columnList, keyFilterSb, colVerifys, isMysql);
			final String keyFilter = keyFilterSb.toString();
			final String noAliasKeyFilter= keyFilter.replaceAll("t\\.", "");
			/*
			 * 执行java扩展列校验
			 */
			if (!StringUtil.isBlank(rowScript) || colVerifys.size() > 0) {
				onlineLogService.insertOnlineLog(
						threadId,
						"开始执行java扩展校验,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);
				final List<Object[]> verifyResult = new ArrayList<Object[]>(5000);
				String selectSql = "SELECT * FROM " + tabName + " WHERE "
						+ filter;
				
				JdbcSupportDAO.getJdbcTemplate().query(selectSql,
						new Object[] { bankId, dataDate },
						new RowCallbackHandler() {

							@Override
							public void processRow(ResultSet rs)
									throws SQLException {
								Map<String, Object> vars = new HashMap<String, Object>();
								StringBuilder dataKey = new StringBuilder();
								for (DisTemplateColumn col : columnList) {
									String key = col.getColumnId();
									Object value = rs.getObject(key);
									vars.put(key, value);
									if (col.businessKey()) {
										dataKey.append(",").append(value);
									}
								}
								dataKey.deleteCharAt(0);

								if (!StringUtil.isBlank(rowScript)) {
									String error = null;
									try {
										error = (String) Engine.express(
												rowScript, vars);
									} catch (Exception e) {
										logger.error(rowScript, e);
										error = "公式解析失败,请检查公式是否正确 ！";
									}
									if (!StringUtil.isBlank(error)) {
										verifyResult.add(new Object[] {
												templateId, dataDate, bankId,
												userId, dataKey.toString(),
												error, "", null });
									}
								}
								for (Object[] info : colVerifys) {
									String error = null;
									DisTemplateColumn col = (DisTemplateColumn) info[0];
									String content = (String) info[1];
									String type = (String) info[2];
									try {
										if ("script".equals(type)) {
											error = (String) Engine.express(
													(String) content, vars);
										} else if ("regex".equals(type)) {
											Pattern pattern = Pattern
													.compile((String) content);
											Matcher matcher = pattern
													.matcher((String) vars.get(col
															.getColumnId()));
											if (!matcher.matches()) {
												error = info[3]
														+ "不正确！";
											}
										} else if ("service".equals(type)) {
											BaseVerify bv = (BaseVerify) applicationContext
													.getBean((String) content);
											error = bv.verify(vars,
													col.getColumnId());
										}
									} catch (Exception e) {
										error = "列["
												+ col.getColumnId()
												+ "]["
												+ (String) info[1]
												+ "]解析失败,请联系管理员 ！";
										logger.error(error, e);
									}

									if (!StringUtil.isBlank(error)) {
										error = error.replaceAll("\\{0\\}",col.getColNameOrId());
										verifyResult
												.add(new Object[] { templateId,
														dataDate, bankId,
														userId,
														dataKey.toString(),
														error, col.getColumnId(), null });
									}
								}
								if (5000 <= verifyResult.size()) {
									JdbcSupportDAO.getJdbcTemplate()
											.batchUpdate(insertVerify,
													verifyResult);
									verifyResult.clear();
								}
							}
						});
				if (verifyResult.size() > 0) {
					JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertVerify,
							verifyResult);
					verifyResult.clear();
				}
				onlineLogService.insertOnlineLog(
						threadId,
						"执行java扩展校验完成,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);
			}

			/*
			 * 执行存储过程校验
			 */
			String verifySp = template.getVerifySp();
			if (!StringUtil.isBlank(verifySp)) {
				onlineLogService.insertOnlineLog(
						threadId,
						"开始执行存储过程校验,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);

				JdbcSupportDAO.getJdbcTemplate().execute(
						"call " + verifySp + "(?,?,?)",
						new CallableStatementCallback<Object>() {
							@Override
							public Object doInCallableStatement(CallableStatement cs)
									throws SQLException {
								cs.setString(1, bankId);
								cs.setString(2, dataDate);
								cs.setString(3, userId);
								cs.execute();
								return null;
							}
						});

				onlineLogService.insertOnlineLog(
						threadId,
						"执行存储过程校验完成,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);
				
			}

			/*
			 * 执行规则校验
			 */
			List<Rule> ruleList = ruleMapper.queryRule();
			Map<String, Rule> ruleMap = new HashMap<String, Rule>();
			for (Rule rule : ruleList) {
				ruleMap.put(rule.getRuleId(), rule);
			}
			List<Map<String,String>> vcList;
			//根据[校验类型]运行对应的校验配置	
			if(StringUtil.isNotBlank(verifyType)){
				Map<String,String> vcParams = new HashMap<String, String>();
				vcParams.put("templateId", templateId);
				vcParams.put("ssId", template.getSsId());
				vcParams.put("f.TABS_VERIFY_FLAG:in", verifyType);
				vcList= ruleMapper.queryVerifyConfigByType(vcParams);
			}else{
				vcList= ruleMapper.queryVerifyConfig(templateId,template.getSsId());
			}
			
			Rule rule;
			String tsql;
			for (Map<String,String> vcMap : vcList) {
				rule = ruleMap.get(dbType + "."
						+ vcMap.get("RULE_ID"));
				if (rule == null){
					rule = ruleMap.get(vcMap
							.get("RULE_ID"));
				}
				if (rule == null) {
					logger.error(
							"",
							new JesMetaDataDefineException("模板:["
									+ templateId + "]列:["
									+ vcMap.get("COL_ID")
									+ "] 的Rule设置不正确，或Rule信息定义不正确"));
					continue;
				}
				if(StringUtil.isEmpty(vcMap.get("FILTER_SQL"))){
					vcMap.put("FILTER_SQL", " 1=1 ");
				}
				
				String demoSql = StringUtil.makeTruthString(rule.getDomeSql(), vcMap);
				tsql = insertVerHead + " SELECT ?,?,?,?,"
						+ noAliasKeyFilter + ",'"
						+ vcMap.get("RULE_DES")
						+ "', '" + vcMap.get("COL_ID")
						+ "', '" + vcMap.get("RULE_IMP_ID")
						+ "' FROM " + tabName + " WHERE (" + demoSql
						+ ") and " + filter;

				tsql = StringUtil.makeTruthString(tsql, paramMap);
				try {
					onlineLogService.insertOnlineLog(
							threadId,
							"开始执行校验,模板：" + templateId + ","
									+ "机构号："
									+ bankId
									+ ","
									+ MessagesSupport.getMessage(
											"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
											null, "数据日期", null) + "："
									+ dataDate + ",校验规则："
									+ rule.getRuleName()
									+ ",规则编号："
									+ vcMap.get("RULE_IMP_ID"), userId);

					JdbcSupportDAO.getJdbcTemplate().update(tsql,
							new Object[] { templateId, dataDate, bankId,
									userId, bankId, dataDate });

				} catch (Exception e) {
					logger.error("", e);
				}
				onlineLogService.insertOnlineLog(
						threadId,
						"执行校验,模板：" + templateId + ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
										null, "数据日期", null) + "："
								+ dataDate + ",校验规则："
								+ rule.getRuleName()
								+ ",规则编号："
								+ vcMap.get("RULE_IMP_ID")
								+ ",完成！", userId);
			}

			/*
			 * 更新校验状态
			 */
			String existsSql;
			Object[] statusParams = new Object[] { templateId, bankId, dataDate, bankId, dataDate };
			//根据[校验类型]更新对应的校验合格标识	
			if(StringUtil.isNotBlank(verifyType)){
				existsSql = "SELECT 1 FROM dis_verify_info i " +
						"left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID  WHERE " +
						"(i.RULE_IMP_ID is null or (c.TABS_VERIFY_FLAG = ? or c.TABS_VERIFY_FLAG IS NULL) ) " +
						"and i.TEMPLATE_ID=? AND i.INST_ID=? AND i.DATA_DATE=? AND i.DATA_KEY="+keyFilter;
				statusParams = new Object[] { verifyType, templateId, bankId, dataDate, bankId, dataDate };

			}else {
				existsSql = "SELECT 1 FROM dis_verify_info WHERE TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY="
				+ keyFilter;
			}
			String statusColumn = "DIS_VERIFY_STATUS";
			//默认使用DIS_VERIFY_STATUS标记状态，当校验类型是OUTER时，并且找到有OUTER的字段,则使用DIS_VERIFY_OUTER标记DIS_VERIFY_OUTER
			if(StringUtil.isNotBlank(verifyType) && verifyType.indexOf("OUTER")>-1){
				if(template.getColumn("DIS_VERIFY_OUTER")!=null)
				statusColumn = "DIS_VERIFY_OUTER";
			}
			StringBuilder recordNoPassSql, recordPassSql;
			if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				existsSql = existsSql.replaceAll("t\\.", tabName + ".");
				recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append("  SET ").append(statusColumn).append("='NOPASS' WHERE EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'NOPASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
				recordPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append("  SET ").append(statusColumn).append("='PASS' WHERE NOT EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'PASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
			} else {
				recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append(" t SET ").append(statusColumn).append("='NOPASS' WHERE EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'NOPASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
				recordPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append(" t SET ").append(statusColumn).append("='PASS' WHERE NOT EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'PASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
			}
			onlineLogService.insertOnlineLog(
					threadId,
					"开始批量更新数据校验状态,模板：" + templateId + ","
							+ "机构号："
							+ bankId
							+ ","
							+ MessagesSupport.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
									null, "数据日期", null) + "：" + dataDate, userId);
			JdbcSupportDAO.getJdbcTemplate().update(
					recordNoPassSql.toString(),
					statusParams);
			JdbcSupportDAO.getJdbcTemplate().update(
					recordPassSql.toString(),
					statusParams);
			if(!StringUtil.isBlank(template.getTargetFilter()) && StringUtil.isY(template.getBufferFlag())){
				
				Map<String,String> bankParams = new HashMap<String, String>();
				bankParams.put("BANK_ID", bankId);
				String targetFilter = StringUtil.makeTruthString(template.getTargetFilter(), bankParams);
				String filerPassSql=null;
				int filerCount = 0;
				String theKeyFilter = "";
				if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					for(String c :keyFilter.split("\\+','\\+")){
						theKeyFilter += c+"="+c.replaceAll("t\\.", "b.")+" AND ";
					}
				}else{
					for(String c :keyFilter.split("\\|\\|','\\|\\|")){
						theKeyFilter += c+"="+c.replaceAll("t\\.", "b.")+" AND ";
					}
				}
				
				if(isMysql){
					filerPassSql = "UPDATE "+tabName+" t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS " +
							"(SELECT 1 FROM (SELECT * FROM "+tabName+" WHERE "+filter+") b WHERE "+theKeyFilter+filter+" AND "+targetFilter+") AND "+filter+"";

					filerCount = JdbcSupportDAO.getJdbcTemplate().update(filerPassSql.toString(),
										new Object[] { bankId, dataDate, bankId ,dataDate ,bankId, dataDate });
				}else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					theKeyFilter = theKeyFilter.replaceAll("b\\.", "");
					theKeyFilter = theKeyFilter.replaceAll("t\\.", tabName + ".");
					filerPassSql = "UPDATE "+tabName+" SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS " +
							"(SELECT 1 FROM "+tabName+" WHERE "+theKeyFilter+filter+" AND "+targetFilter+") AND "+filter+"";

					filerCount = JdbcSupportDAO.getJdbcTemplate().update(filerPassSql.toString(),
									new Object[] { bankId, dataDate, bankId ,dataDate });
				
				}else{
					theKeyFilter = theKeyFilter.replaceAll("b\\.", "");
					filerPassSql = "UPDATE "+tabName+" t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS " +
							"(SELECT 1 FROM "+tabName+" WHERE "+theKeyFilter+filter+" AND "+targetFilter+") AND "+filter+"";

					filerCount = JdbcSupportDAO.getJdbcTemplate().update(filerPassSql.toString(),
											new Object[] { bankId, dataDate, bankId ,dataDate });
					
				}		
				
				//插入这批数据
				if(filerCount>0){
					 String filterBrief = template.getFilterBrief();
					 JdbcSupportDAO.getJdbcTemplate().update(insertVerify, new Object[] { templateId, dataDate, bankId,
							 userId, "",StringUtil.isBlank(filterBrief)?"有【"+filerCount+"】条数据不符合模板设置抽取数据过滤条件！":filterBrief, "", ""});
				}
				
				onlineLogService.insertOnlineLog(
						threadId,
						"批量更新数据校验状态完成,模板：" + templateId + ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
										null, "数据日期", null) + "：" + dataDate, userId);
			}
		
			onlineLogService.insertOnlineLog(
					threadId,
					"开始更新任务校验状态,模板：" + templateId + ","
							+ "机构号："
							+ bankId
							+ ","
							+ MessagesSupport.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
									null, "数据日期", null) + "：" + dataDate, userId);

			
			List<Map<String,Object>> result = disDataWriteAndSubMapper.getVerifyResultStatistics(templateId, dataDate, bankId);
			if(result.size()>0&&result.get(0)!=null){
				Map<String,Object> statRow = result.get(0); 
				
				int innerCount = statRow.get("INNER_COUNT")==null?0:((Number)statRow.get("INNER_COUNT")).intValue();
				int outerCount = statRow.get("OUTER_COUNT")==null?0:((Number)statRow.get("OUTER_COUNT")).intValue();
				int warnCount = statRow.get("WARN_COUNT")==null?0:((Number)statRow.get("WARN_COUNT")).intValue();
				String innerStatus =  innerCount<=0?"PASS":"NOPASS";
				String outerStatus = outerCount<=0?"PASS":"NOPASS";
				String warnStatus  = warnCount<=0?"PASS":"NOPASS";
				String rptStatusSql2 = "update dis_task_inst_status set VERIFY_STATUS='"+innerStatus+"',VERIFY_OUTER='"+outerStatus +"',WARN_STATUS='"+warnStatus+"' where REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ";
				JdbcSupportDAO.getJdbcTemplate().update(rptStatusSql2,
						new Object[] { templateId,bankId, dataDate });
				excuteSum = innerCount+outerCount;//warnCount不做失败记录，只作为提醒
			}else{
				String rptStatusSql = "UPDATE dis_task_inst_status SET VERIFY_STATUS=?,VERIFY_OUTER='PASS', WARN_STATUS='PASS'" +
						" WHERE REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ";
				JdbcSupportDAO.getJdbcTemplate().update(
						rptStatusSql,
						new Object[] { "PASS",
								templateId,bankId, dataDate });
				
			}
			
		
			//更新警告是状态
			if(template.getColumn("DIS_WARN_STATUS")!=null){
				//没有警告，但是未检测，标识为PASS

				
				existsSql = "SELECT 1 FROM dis_verify_info WHERE ( exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and (c.RULE_TYPE='WARN' )) ) and TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY="
						+ keyFilter;
				if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					existsSql = existsSql.replaceAll("t\\.", tabName + ".");
					recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append("  SET DIS_WARN_STATUS='NOPASS' WHERE EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'NOPASS' or DIS_WARN_STATUS is null) AND ").append(filter);
				
					recordPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append("  SET DIS_WARN_STATUS='PASS' WHERE NOT EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'PASS' or DIS_WARN_STATUS is null) AND ").append(filter);
			
				} else {
					recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append(" t SET DIS_WARN_STATUS='NOPASS' WHERE EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'NOPASS' or DIS_WARN_STATUS is null) AND ").append(filter);
					
					recordPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append(" t SET DIS_WARN_STATUS='PASS' WHERE NOT EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'PASS' or DIS_WARN_STATUS is null) AND ").append(filter);
				}
				JdbcSupportDAO.getJdbcTemplate().update(
						recordNoPassSql.toString(),
						new Object[] { templateId, bankId, dataDate, bankId,
								dataDate });
				JdbcSupportDAO.getJdbcTemplate().update(
						recordPassSql.toString(),
						new Object[] { templateId, bankId, dataDate, bankId,
								dataDate });
			
			}

			onlineLogService.insertOnlineLog(
					threadId,
					"批量更新任务校验状态完成,模板：" + templateId + ","
							+ "机构号："
							+ bankId
							+ ","
							+ MessagesSupport.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
									null, "数据日期", null) + "：" + dataDate, userId);
		
			
		} catch (Exception e) {
			logger.error("校验运行失败！", e);
			return -1;
		}
		
		return excuteSum;
	}
}
