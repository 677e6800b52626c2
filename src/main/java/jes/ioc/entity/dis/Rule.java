package jes.ioc.entity.dis;

/**
 * 校验规则(jes_dev_info 中 INFO_TYPE='DIS_RULE' 的行)。
 * domeSql 为规则的 SQL 条件模板，可用 ${COL_ID}、${FILTER_SQL} 等校验配置的值。
 */
public class Rule {

	private String ruleId;

	private String ruleName;

	private String domeSql;

	public String getRuleId() {
		return ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getDomeSql() {
		return domeSql;
	}
}
