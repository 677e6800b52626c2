/*
 * Reads rule definitions and a template's verification configuration through MyBatis annotations.
 * VERIFY_CONFIG_COLUMNS gives both configuration queries the same aliased column list.
 * queryVerifyConfig reuses the result map named verifyConfig, which is declared on
 * queryVerifyConfigByType without explicit mappings.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.Rule;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * 校验规则(jes_dev_info 中 INFO_TYPE='DIS_RULE')及模板的校验配置(dis_verify_config)。
 * 配置行的键：RULE_IMP_ID、TEMPLATE_ID、SS_ID、RULE_ID、COL_ID、FILTER_SQL、RULE_DES、RULE_TYPE、TABS_VERIFY_FLAG，
 * 值为空的键不在行中。
 */
public interface RuleMapper {

	String VERIFY_CONFIG_COLUMNS = "select RULE_IMP_ID as RULE_IMP_ID, TEMPLATE_ID as TEMPLATE_ID, SS_ID as SS_ID, RULE_ID as RULE_ID,"
			+ " COL_ID as COL_ID, FILTER_SQL as FILTER_SQL, RULE_DES as RULE_DES, RULE_TYPE as RULE_TYPE,"
			+ " TABS_VERIFY_FLAG as TABS_VERIFY_FLAG from dis_verify_config";

	@Select("select INFO_KEY as RULE_ID, V1 as RULE_NAME, INFO_CONTENT as DOME_SQL from jes_dev_info where INFO_TYPE = 'DIS_RULE'")
	@Results({
		@Result(column = "RULE_ID", property = "ruleId"),
		@Result(column = "RULE_NAME", property = "ruleName"),
		@Result(column = "DOME_SQL", property = "domeSql")
	})
	List<Rule> queryRule();

	/**
	 * 模板的全部校验配置，行为 HashMap
	 */
	@Select(VERIFY_CONFIG_COLUMNS + " where TEMPLATE_ID = #{templateId} and SS_ID = #{ssId} order by RULE_IMP_ID")
	@ResultMap("verifyConfig")
	@SuppressWarnings("rawtypes")
	List queryVerifyConfig(@Param("templateId") String templateId, @Param("ssId") String ssId);

	/**
	 * 模板中校验类型(TABS_VERIFY_FLAG)为 p 中 f.TABS_VERIFY_FLAG:in 所列(逗号分隔)之一的校验配置
	 * 
	 * @param p templateId、ssId、f.TABS_VERIFY_FLAG:in
	 */
	@Select("<script>" + VERIFY_CONFIG_COLUMNS + " where TEMPLATE_ID = #{templateId} and SS_ID = #{ssId}"
			+ "<if test=\"_parameter['f.TABS_VERIFY_FLAG:in'] != null\"> and TABS_VERIFY_FLAG in"
			+ "<foreach collection=\"_parameter['f.TABS_VERIFY_FLAG:in'].split(',')\" item=\"flag\" open=\"(\" separator=\",\" close=\")\">"
			+ "#{flag}</foreach></if> order by RULE_IMP_ID</script>")
	@Results(id = "verifyConfig", value = {})
	List<Map<String, String>> queryVerifyConfigByType(Map<String, String> p);
}
