/*
 * Trigger that sets flow_stat on every row for one data date and institution in the table
 * configured for the report template. The value comes from TIGGER_PARAMS and is an empty string
 * when that is absent. When the value is "3", patch_stat on the same rows is also reset to '0'.
 */
package jes.ioc.s.wang;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 打包模板任务触发器[更新流程状态]
 */
@Service
public class ChangeFlowStatService implements IActionTrigger {

	@Autowired
	private DisCommonService disCommonService;

	@Override
	public int trigger(ActionContext context) {
		String reportId = context.get("reportId").toString();
		String dataDate = context.get("dataDate").toString();
		String instId = context.get("instId").toString();
		String flowStat = "";
		if (!StringUtil.isEmpty(context.get("TIGGER_PARAMS"))) {
			flowStat = context.get("TIGGER_PARAMS").toString();
		}

		DisTemplateInfo info = disCommonService.getTemplate(reportId);
		// The table name comes from the template record and is joined into the SQL text; the
		// status, date and institution are bound as parameters.
		String sql = "UPDATE " + info.getTableName() + " SET flow_stat = ? WHERE DIS_DATA_DATE = ? and DIS_BANK_ID=?";
		JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[] { flowStat, dataDate, instId });
		
		//若为审核通过状态，则清空补录状态
		if("3".equals(flowStat)){
			// Runs after the flow update and targets the same date and institution, so rows
			// approved with status 3 end with patch_stat '0'.
			String clearPatchSql = "UPDATE " + info.getTableName() + " SET patch_stat = '0' WHERE DIS_DATA_DATE = ? and DIS_BANK_ID=?";
			JdbcSupportDAO.getJdbcTemplate().update(clearPatchSql,new Object[] { dataDate, instId });
		}
		
		return 0;
	}
}
