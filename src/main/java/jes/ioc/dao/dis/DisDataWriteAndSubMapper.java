/*
 * MyBatis annotation mapper for the data-entry screens: institution lists, counts and pages of
 * verification results, and task lookups that join dis_task_inst_status to template definitions.
 * Queries with optional conditions use script blocks with if and choose. The shared
 * VERIFY_INFO_FILTER gives the count and page queries identical conditions, so a paging total
 * matches the rows it pages over. Task queries match a step by subsystem, flow and step, and also
 * return rows that have no assigned user.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;

/**
 * 数据填报：机构、校验结果与任务(dis_task_inst_status)查询。行为 HashMap，键为大写列名，值为空的键不在行中。
 */
public interface DisDataWriteAndSubMapper {

	/**
	 * Empty strings are treated like null, so an empty bankId, dataDate or dataKey widens the
	 * result instead of matching blank columns. templateId is the only condition always applied.
	 */
	String VERIFY_INFO_FILTER = " where TEMPLATE_ID = #{templateId}"
			+ "<if test=\"bankId != null and bankId != ''\"> and INST_ID = #{bankId}</if>"
			+ "<if test=\"dataDate != null and dataDate != ''\"> and DATA_DATE = #{dataDate}</if>"
			+ "<if test=\"dataKey != null and dataKey != ''\"> and DATA_KEY = #{dataKey}</if>";

	/**
	 * 机构列表 {INST_ID, INST_NAME}：给出上级机构时为其下级机构，否则为本机构及其下级机构
	 */
	@Select("<script>select INST_ID as INST_ID, INST_NAME as INST_NAME from jes_inst"
			+ "<choose><when test=\"instPid != null and instPid != ''\"> where PARENT_ID = #{instPid}</when>"
			+ "<otherwise> where INST_ID = #{instId,jdbcType=VARCHAR} or PARENT_ID = #{instId,jdbcType=VARCHAR}</otherwise></choose>"
			+ " order by INST_ID</script>")
	List<Map<String, String>> getInsts(@Param("instId") String instId, @Param("instPid") String instPid);

	/**
	 * 模板/机构/数据日期的校验结果条数 {INNER_COUNT, OUTER_COUNT, WARN_COUNT}：
	 * WARN 类规则为提醒，TABS_VERIFY_FLAG 为 OUTER 的为表间校验，其余(含无规则配置的)为表内校验
	 */
	@Select("select sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and (c.TABS_VERIFY_FLAG is null or c.TABS_VERIFY_FLAG <> 'OUTER') then 1 else 0 end) as INNER_COUNT,"
			+ " sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and c.TABS_VERIFY_FLAG = 'OUTER' then 1 else 0 end) as OUTER_COUNT,"
			+ " sum(case when c.RULE_TYPE = 'WARN' then 1 else 0 end) as WARN_COUNT"
			+ " from dis_verify_info i left join dis_verify_config c on i.RULE_IMP_ID = c.RULE_IMP_ID"
			+ " where i.TEMPLATE_ID = #{templateId} and i.DATA_DATE = #{dataDate} and i.INST_ID = #{bankId}")
	List<Map<String, Object>> getVerifyResultStatistics(@Param("templateId") String templateId,
			@Param("dataDate") String dataDate, @Param("bankId") String bankId);

	/**
	 * 校验结果条数；机构、数据日期、数据主键为空时不作条件
	 */
	@Select("<script>select count(1) from dis_verify_info" + VERIFY_INFO_FILTER + "</script>")
	int getVerifyInfoCount(@Param("templateId") String templateId, @Param("bankId") String bankId,
			@Param("dataDate") String dataDate, @Param("dataKey") String dataKey);

	/**
	 * 一页校验结果；条件同 getVerifyInfoCount
	 */
	@Select("<script>select TEMPLATE_ID as TEMPLATE_ID, DATA_DATE as DATA_DATE, INST_ID as INST_ID, USER_ID as USER_ID,"
			+ " DATA_KEY as DATA_KEY, ERROR_INFO as ERROR_INFO, COLUMN_ID as COLUMN_ID, RULE_IMP_ID as RULE_IMP_ID"
			+ " from dis_verify_info" + VERIFY_INFO_FILTER + " order by DATA_KEY, COLUMN_ID, ERROR_INFO</script>")
	List<Map<String, String>> getVerifyInfoPagging(@Param("templateId") String templateId, @Param("bankId") String bankId,
			@Param("dataDate") String dataDate, @Param("dataKey") String dataKey, RowBounds rb);

	/**
	 * 子系统中处于流程某步骤、属于该机构并分派给该用户或部门(或未分派)的任务的模板 {TEMPLATE_ID, TEMPLATE_NAME}
	 */
	@Select("select distinct t.TEMPLATE_ID as TEMPLATE_ID, t.TEMPLATE_NAME as TEMPLATE_NAME"
			+ " from dis_template_info t join dis_task_inst_status s on s.REPORT_ID = t.TEMPLATE_ID"
			+ " where t.SS_ID = #{ssId} and s.FLOW_ID = #{flowId} and s.STEP_ID = #{stepId} and s.INST_ID = #{instId}"
			+ " and (s.USER_ID = #{userId,jdbcType=VARCHAR} or s.DEPART_ID = #{departId,jdbcType=VARCHAR}"
			+ " or (s.USER_ID is null and s.DEPART_ID is null)) order by TEMPLATE_ID")
	List<Map<String, String>> getTtIdAndTtName(@Param("ssId") String ssId, @Param("flowId") String flowId,
			@Param("stepId") String stepId, @Param("userId") String userId, @Param("instId") String instId,
			@Param("departId") String departId);

	/**
	 * 子系统中处于流程某步骤、分派给该用户(或未分派)的任务 {TT_ID, TT_NAME, DATA_DATE}
	 */
	@Select("select distinct t.TEMPLATE_ID as TT_ID, t.TEMPLATE_NAME as TT_NAME, s.DATA_DATE as DATA_DATE"
			+ " from dis_template_info t join dis_task_inst_status s on s.REPORT_ID = t.TEMPLATE_ID"
			+ " where t.SS_ID = #{ssId} and s.FLOW_ID = #{flowId} and s.STEP_ID = #{stepId}"
			+ " and (s.USER_ID = #{userId,jdbcType=VARCHAR} or s.USER_ID is null) order by DATA_DATE, TT_ID")
	List<Map<String, String>> getTaskListNoPaging(@Param("ssId") String ssId, @Param("stepId") String stepId,
			@Param("userId") String userId, @Param("flowId") String flowId);

	/**
	 * 模板在流程某步骤、分派给该用户(或未分派)的任务所属机构 {STEP_INST_ID}
	 */
	@Select("select distinct s.INST_ID as STEP_INST_ID"
			+ " from dis_task_inst_status s join dis_template_info t on t.TEMPLATE_ID = s.REPORT_ID"
			+ " join jes_inst i on i.INST_ID = s.INST_ID"
			+ " where t.SS_ID = #{ssId} and s.REPORT_ID = #{ttId} and s.FLOW_ID = #{flowId} and s.STEP_ID = #{stepId}"
			+ " and (s.USER_ID = #{userId,jdbcType=VARCHAR} or s.USER_ID is null) order by STEP_INST_ID")
	List<Map<String, String>> getAuthInstNoPaging(@Param("ssId") String ssId, @Param("stepId") String stepId,
			@Param("userId") String userId, @Param("ttId") String ttId, @Param("flowId") String flowId);
}
