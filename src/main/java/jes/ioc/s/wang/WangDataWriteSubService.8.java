package jes.ioc.s.wang;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jes.dis.mvel.engine.Engine;
import jes.dis.mvel.function.bean.VerifyResult;
import jes.dis.tools.DisCommonHelper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.Rule;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.annotation.JesFunction;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("wangDataWriteSubService")
public class WangDataWriteSubService {

	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);

	@Autowired
	DisCommonService commonService;

	@Autowired
	private RuleMapper ruleMapper;

	/**
	 * Runs the template's verify rules against one data row. Each rule is tried as a
	 * function first and falls back to SQL; failures are written to DIS_VERIFY_INFO
	 * and the row's verify status columns are updated.
	 */
	public void singleMixVerify(String datacode, String org, String date, Map<String, Object> data) {
		String jdbcType = JdbcSupportDAO.getDbType().toString();
		DisTemplateInfo template = commonService.getTemplate(datacode);
		List<Map<String, String>> configList = ruleMapper.queryVerifyConfig(datacode, template.getSsId());
		if (configList == null || configList.size() <= 0) {
			return;
		}
		String userId = LoginManager.getLogin().getUserId();
		String tabName = template.getBussinessTName();

		List<Rule> ruleList = ruleMapper.queryRule();
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}

		String pkSqlWhere = DisCommonHelper.buildPkSqlWhere(template, data, null);
		String pkValue = DisCommonHelper.buildPk(template, data);
		// clear the previous verify results of this row
		JdbcSupportDAO.getJdbcTemplate().update("delete from DIS_VERIFY_INFO where TEMPLATE_ID = ? and INST_ID = ? and DATA_DATE = ? and DATA_KEY = ?", new Object[] { datacode, org, date, pkValue });
		List<Object[]> batchDatas = new ArrayList<Object[]>();

		int notPassCount = 0;
		int notPassOuterCount = 0;
		int notPassWarnCount = 0;

		for (Map<String, String> config : configList) {
			String ruleId = config.get("RULE_ID");
			String ruleMsg = config.get("RULE_DES");
			String ruleImpId = config.get("RULE_IMP_ID");
			String colId = config.get("COL_ID");
			Object value = data.get(colId);
			String filterSql = config.get("FILTER_SQL");
			String ruleType = config.get("RULE_TYPE");
			String tabsVerifyFlag = config.get("TABS_VERIFY_FLAG");

			Rule rule = ruleMap.get(new StringBuffer().append(jdbcType).append(".").append(ruleId).toString());
			if (rule == null) {
				rule = ruleMap.get(ruleId);
			}
			if (rule == null) {
				logger.error("\u4e22\u5931\u6821\u9a8c\u89c4\u5219", new JesMetaDataDefineException(new StringBuffer().append("\u672a\u4ece [").append(datacode).append(".").append(colId).append("] \u4e2d\u627e\u5230 Rule [").append(ruleId).append("] \u5b9a\u4e49").toString()));
				continue;
			}

			boolean isFuncVerify = true;
			if (!StringUtil.isNullValue(filterSql)) {
				isFuncVerify = false;
				logger.info("\u89c4\u5219\u5b9a\u4e49\u5305\u542b filterSql\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c");
			}

			if (isFuncVerify) {
				Map<String, Object> funcDatas = new HashMap<String, Object>();
				funcDatas.put("value", value);
				funcDatas.putAll(data);
				try {
					JesFunction func = Engine.getFunc(ruleId);
					if (func != null) {
						VerifyResult vr = (VerifyResult) Engine.express(func.usage(), funcDatas, VerifyResult.class);
						String vrStatus = vr.getStatus();
						if ("not_pass".equals(vrStatus)) {
							batchDatas.add(new Object[] { pkValue, new StringBuffer().append("[").append(vr.getMessage()).append("] ").append(ruleMsg).toString(), colId, ruleImpId });
						} else if ("error".equals(vrStatus)) {
							isFuncVerify = false;
							logger.info("\u6267\u884c\u51fd\u6570\u6821\u9a8c\u5931\u8d25\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c");
						}
					} else {
						isFuncVerify = false;
						logger.info("\u672a\u627e\u5230 ruleId \u5bf9\u5e94\u7684\u51fd\u6570\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c");
					}
				} catch (Exception e) {
					isFuncVerify = false;
					logger.info("\u6267\u884c\u51fd\u6570\u6821\u9a8c\u5931\u8d25\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c", e);
				}
			}

			if (!isFuncVerify) {
				// SQL mode: insert a verify record for the row when the rule SQL matches it
				String calcSql = StringUtil.makeTruthString(rule.getDomeSql(), config);
				StringBuffer sb = new StringBuffer();
				if (StringUtil.isNullValue(filterSql)) {
					sb.append(" ");
				} else {
					sb.append(" and ");
				}
				sb.append("(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID = ? and DIS_DATA_DATE = ? and ").append(pkSqlWhere);

				StringBuffer insertSql = new StringBuffer();
				insertSql.append("	insert into DIS_VERIFY_INFO (");
				insertSql.append("		TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID");
				insertSql.append("	) select ");
				insertSql.append("		'").append(datacode).append("', ");
				insertSql.append("		'").append(date).append("', ");
				insertSql.append("		'").append(org).append("', ");
				insertSql.append("		'").append(userId).append("', ");
				insertSql.append("		?, ");
				insertSql.append("		'").append(ruleMsg).append("', ");
				insertSql.append("		'").append(colId).append("', ");
				insertSql.append("		'").append(ruleImpId).append("'");
				insertSql.append("	from ").append(tabName);
				insertSql.append("	where ").append(calcSql).append(sb);

				Map<String, String> sqlParam = new HashMap<String, String>();
				sqlParam.put("tableName", tabName);
				sqlParam.put("START_DATE", Frequence.getInstance(date, FrequenceType.getTypeByString(template.getFreqence())).prev().getFirstDate(date));
				sqlParam.put("DATA_DATE", date);
				sqlParam.put("BANK_ID", org);
				int count = JdbcSupportDAO.getJdbcTemplate().update(StringUtil.makeTruthString(insertSql.toString(), sqlParam), new Object[] { pkValue, org, date });
				if ("WARN".equals(ruleType)) {
					notPassWarnCount += count;
				} else if ("OUTER".equals(tabsVerifyFlag)) {
					notPassOuterCount += count;
				} else {
					notPassCount += count;
				}
			}
		}

		// write the failures found by the rule functions
		if (batchDatas.size() > 0) {
			StringBuffer batchInsertSql = new StringBuffer();
			batchInsertSql.append("insert into DIS_VERIFY_INFO (");
			batchInsertSql.append("	TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID");
			batchInsertSql.append(") values (");
			batchInsertSql.append("	'").append(datacode).append("', ");
			batchInsertSql.append("	'").append(date).append("', ");
			batchInsertSql.append("	'").append(org).append("', ");
			batchInsertSql.append("	'").append(userId).append("', ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?");
			batchInsertSql.append(")");
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(batchInsertSql.toString(), batchDatas);
		}

		// verify the sub-list templates
		int subCount = 0;
		List<DisTemplateColumn> subColumnList = template.getDisTemplateColumn();
		for (DisTemplateColumn column : subColumnList) {
			if (column.getItemType().indexOf("sublist") > -1) {
				String sublistTemplateId = column.getItemTypeArguments();
				subCount += this.verify(sublistTemplateId, org, date);
			}
		}

		// templates with outer and warn status columns keep separate statuses
		boolean isMixTemplate = false;
		if (template.getColumn("DIS_VERIFY_OUTER") != null && template.getColumn("DIS_WARN_STATUS") != null) {
			isMixTemplate = true;
		}

		String verifyStatus = "PASS";
		String verifyOuterStatus = "PASS";
		String verifyWarnStatus = "PASS";
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("update ").append(tabName).append(" set ");
		if (isMixTemplate) {
			if ((notPassCount + subCount) > 0) {
				verifyStatus = "NOPASS";
			}
			if (notPassOuterCount > 0) {
				verifyOuterStatus = "NOPASS";
			}
			if (notPassWarnCount > 0) {
				verifyWarnStatus = "NOPASS";
			}
			updateSql.append("DIS_VERIFY_STATUS = '").append(verifyStatus).append("', ");
			updateSql.append("DIS_VERIFY_OUTER = '").append(verifyOuterStatus).append("', ");
			updateSql.append("DIS_WARN_STATUS = '").append(verifyWarnStatus).append("'");
		} else {
			if ((notPassCount + notPassOuterCount + notPassWarnCount + subCount) > 0) {
				verifyStatus = "NOPASS";
			}
			updateSql.append("DIS_VERIFY_STATUS = '").append(verifyStatus).append("'");
		}
		updateSql.append(" where ").append(pkSqlWhere);

		try {
			JdbcSupportDAO.getJdbcTemplate().update(updateSql.toString());
		} catch (Exception e) {
			logger.error("\u66f4\u65b0\u6821\u9a8c\u72b6\u6001\u5931\u8d25\uff01", e);
		}
	}

	/** Verifies one data row with the verify type configured for the template's subsystem. **/
	public void singleVerify(String datacode, String org, String date, Map<String, Object> data) {

		DisTemplateInfo template = commonService.getTemplate(datacode);
		String verifyType = JesConfig.getConfigValue(template.getSsId() + ".RUN_VERIFY_TYPE", "");
		singleVerify(datacode, org, date, data, verifyType);
	}

	/**
	 * Runs every verify rule of the template as SQL against one data row, records the
	 * failures in dis_verify_info and updates the row's verify status columns.
	 */
	public void singleVerify(String datacode, String org, String date, Map<String, Object> data, String verifyType) {

		String jdbcType = JdbcSupportDAO.getDbType().toString();
		DisTemplateInfo template = commonService.getTemplate(datacode);

		// Delete Old data
		StringBuilder deleteSql = new StringBuilder("DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? and DATA_KEY=?");
		List<String> bks = template.getBusinessKeys();
		StringBuilder dkv = new StringBuilder();
		StringBuffer dkSql = new StringBuffer();
		List<Object> dkArgs = new ArrayList<Object>();
		for (String bk : bks) {
			Object v = data.get(bk);
			dkv.append(",").append(v);
			dkSql.append(" and ").append(bk).append("=?");
			dkArgs.add(String.valueOf(v));
		}
		if (dkv.length() > 0)
			dkv.deleteCharAt(0);

		JdbcSupportDAO.getJdbcTemplate().update(deleteSql.toString(), new Object[] { datacode, org, date, dkv.toString() });
		String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID)";
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";

		String userId = LoginManager.getLogin().getUserId();
		String tabName = template.getBussinessTName();

		List<Rule> ruleList = ruleMapper.queryRule();
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		int nopassCout = 0;
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}
		List<Map<String, String>> vcList = ruleMapper.queryVerifyConfig(datacode, template.getSsId());
		for (Map<String, String> vcMap : vcList) {

			Rule rule = ruleMap.get(jdbcType + "." + vcMap.get("RULE_ID"));

			if (rule == null)
				rule = ruleMap.get(vcMap.get("RULE_ID"));
			if (rule == null) {
				logger.error("", new JesMetaDataDefineException("\u6a21\u677f:[" + datacode + "]\u5217:[" + vcMap.get("COL_ID") + "] " + "\u7684Rule(" + vcMap.get("RULE_ID") + ")\u8bbe\u7f6e\u4e0d\u6b63\u786e\uff0c\u6216Rule(" + vcMap.get("RULE_ID") + ")\u4fe1\u606f\u5b9a\u4e49\u4e0d\u6b63\u786e,\u8bf7\u5230jes_dev_info\u8868\u4e2d\u67e5\u770b"));
				continue;
			}
			if (StringUtil.isEmpty(vcMap.get("FILTER_SQL"))) {
				vcMap.put("FILTER_SQL", " 1=1 ");
			}
			String demoSql = StringUtil.makeTruthString(rule.getDomeSql(), vcMap);
			String tsql = insertVerHead + " SELECT '" + datacode + "','" + date + "','" + org + "','" + userId + "',?,'" + vcMap.get("RULE_DES") + "', '" + vcMap.get("COL_ID") + "', '" + vcMap.get("RULE_IMP_ID") + "' FROM " + tabName + " WHERE (" + demoSql + ") and " + filter + dkSql.toString();
			EasyMap<String, String> paramMap = new EasyMap<String, String>();
			paramMap.putValue("START_DATE", Frequence.getInstance(date, FrequenceType.getTypeByString(template.getFreqence())).prev().getFirstDate(date));
			paramMap.putValue("DATA_DATE", date);
			paramMap.putValue("BANK_ID", org);
			paramMap.putValue("tableName", tabName);
			tsql = StringUtil.makeTruthString(tsql, paramMap);
			List<Object> insertArgs = new ArrayList<Object>();
			insertArgs.add(dkv.toString());
			insertArgs.add(org);
			insertArgs.add(date);
			insertArgs.addAll(dkArgs);
			nopassCout += JdbcSupportDAO.getJdbcTemplate().update(tsql, insertArgs.toArray());
		}
		String updateVerifyStatusSql = null;
		// templates with outer and warn status columns keep separate statuses
		boolean mixFlag = false;
		if (template.getColumn("DIS_VERIFY_OUTER") != null && template.getColumn("DIS_WARN_STATUS") != null) {
			mixFlag = true;
		}
		if (mixFlag) {
			if (nopassCout == 0) {
				updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='PASS',DIS_VERIFY_OUTER='PASS',DIS_WARN_STATUS='PASS' where 1=1 " + dkSql.toString();
			} else {
				// count the recorded failures per status kind
				String statisticsSql = "select " + "sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and (c.TABS_VERIFY_FLAG is null or c.TABS_VERIFY_FLAG <> 'OUTER') then 1 " + " else 0 end) as INNER_COUNT," + "sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and c.TABS_VERIFY_FLAG = 'OUTER' then 1 " + " else 0 end) as OUTER_COUNT," + "sum(case when  c.RULE_TYPE = 'WARN' then 1 " + " else 0 end) as WARN_COUNT " + " from dis_verify_info i left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID " + "where i.TEMPLATE_ID=? and i.DATA_DATE=? and i.INST_ID=? and i.DATA_KEY=? " + " ";
				List<Map<String, Object>> result = JdbcSupportDAO.getJdbcTemplate().queryForList(statisticsSql, new Object[] { datacode, date, org, dkv.toString() });
				if (result.size() > 0 && result.get(0) != null) {
					Map<String, Object> map = result.get(0);
					String innerStatus = "NOPASS";
					String outerStatus = "NOPASS";
					String warnStatus = "NOPASS";
					if (map.get("INNER_COUNT") != null) {
						if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("INNER_COUNT")) >= 0) {
							innerStatus = "PASS";
						}
					}
					if (map.get("OUTER_COUNT") != null) {
						if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("OUTER_COUNT")) >= 0) {
							outerStatus = "PASS";
						}
					}
					if (map.get("WARN_COUNT") != null) {
						if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("WARN_COUNT")) >= 0) {
							warnStatus = "PASS";
						}
					}
					updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='" + innerStatus + "',DIS_VERIFY_OUTER='" + outerStatus + "',DIS_WARN_STATUS='" + warnStatus + "' where 1=1 " + dkSql.toString();
				} else {
					updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='PASS',DIS_VERIFY_OUTER='PASS',DIS_WARN_STATUS='PASS' where 1=1 " + dkSql.toString();
				}
			}
		} else {
			if (nopassCout != 0) {
				updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='NOPASS' where 1=1 " + dkSql.toString();
			} else {
				updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='PASS' where 1=1 " + dkSql.toString();
			}
		}
		try {
			JdbcSupportDAO.getJdbcTemplate().update(updateVerifyStatusSql, dkArgs.toArray());
		} catch (Exception e) {
			logger.error("\u66f4\u65b0\u6821\u9a8c\u72b6\u6001\u5931\u8d25\uff01", e);
		}
		// a failing sub-list marks the row as not passed
		int subcount = verifySublist(template, org, date);
		if (subcount > 0) {
			JdbcSupportDAO.getJdbcTemplate().update("update " + tabName + " set DIS_VERIFY_STATUS='NOPASS' where 1=1 " + dkSql.toString(), dkArgs.toArray());
		}
	}

	/** Verifies the sub-list templates referenced by the template's columns and returns the summed result. **/
	private int verifySublist(DisTemplateInfo template, String org, String date) {
		int count = 0;
		List<DisTemplateColumn> subColumnList = template.getDisTemplateColumn();
		for (DisTemplateColumn column : subColumnList) {
			if (column.getItemType().indexOf("sublist") >= 0) {
				String sublistTemplateId = column.getItemTypeArguments();
				count += this.verify(sublistTemplateId, org, date);
			}
		}
		return count;
	}

	/** Verifies with the verify type configured for the template's subsystem. **/
	public int verify(String datacode, String org, String date) {
		DisTemplateInfo template = commonService.getTemplate(datacode);
		String verifyType = JesConfig.getConfigValue(template.getSsId() + ".RUN_VERIFY_TYPE", "");
		return verify(datacode, org, date, verifyType);
	}

	/** Verifies under a newly generated operation id. **/
	public int verify(String datacode, String org, String date, String verifyType) {
		String optId = StringUtil.getUUID();
		return verify(datacode, org, date, verifyType, optId);
	}

}
