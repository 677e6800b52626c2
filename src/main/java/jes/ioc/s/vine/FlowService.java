/*
 * Looks up a flow step's STATUS_ALIAS in dis_flow_step through the shared JdbcTemplate and falls
 * back to the step id.
 */
package jes.ioc.s.vine;

import java.util.List;

import jes.subsystem.s.JdbcSupportDAO;

import org.springframework.stereotype.Service;

/**
 * 流程步骤(dis_flow_step)
 */
@Service
public class FlowService {

	/**
	 * @return 流程步骤的状态别名(STATUS_ALIAS)，未设置时为步骤编号
	 */
	public Object getStatusAlias(String flowId, String stepId) {
		List<String> aliases = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select STATUS_ALIAS from dis_flow_step where FLOW_ID = ? and STEP_ID = ?", String.class, flowId, stepId);
		// No row, a null alias or a blank one such as "  " all give the step id; with several
		// rows, the first one returned wins.
		if (aliases.isEmpty() || aliases.get(0) == null || aliases.get(0).trim().length() == 0) {
			return stepId;
		}
		return aliases.get(0);
	}
}
