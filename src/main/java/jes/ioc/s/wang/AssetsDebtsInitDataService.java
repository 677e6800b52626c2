/*
 * Trigger that rebuilds the asset-liability status rows for one data date, and only when the
 * report template's table is WANG_ASSETSDEBTS. It reads asset pools joined to their product
 * currencies and keeps the pools in force on that date. It then deletes the date's existing rows
 * and batch-inserts the kept ones. It returns 0 in every case.
 */
package jes.ioc.s.wang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
import jes.utils.StringUtils;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 初始化资产负债表数据
 * 
 */
@Service
public class AssetsDebtsInitDataService implements IActionTrigger
{
	@Autowired
	private DisCommonService disCommonService;
	@Autowired
	private DictionaryService dictionaryService;
	
	@Override
	public int trigger(ActionContext instance)
	{
		String dataDate = instance.get("dataDate").toString();
		String reportId = instance.get("reportId").toString();
		DisTemplateInfo info=disCommonService.getTemplate(reportId);
		// For any other template the trigger returns without touching data.
		if(!"WANG_ASSETSDEBTS".equals(info.getTableName()))return 0;
		
		//=========================资产池=====================================
		String sql="select distinct a.SCODE,a.INSIDECODE,a.SNAME,a.BEGINDATE,r.CURRCODE,m.ENDDATE "
				+"from wang_assetspool a inner join wang_product p on a.scode=p.SZCCCODE inner join wang_productcurr r on p.pcode=r.pcode "
				+"left join wang_assetspoolterm m on m.scode=a.scode";
		final List<Map<String, Object>> maps=JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		String insertSql="insert into wang_assetsdebts_stat (DTDATE,SZCCODE,SCURCODE,INSIDECODE,SNAME,CHECK_STAT,FLOW_STAT,PATCH_STAT)"
						+" values(?,?,?,?,?,?,?,?)";
		/**数据生成逻辑：根据资产池起始日期（Wang_assetspool.begindate）筛选，时间点处于资产池起始日期之后(包括起始日当天)的，
		 * 时间点不处于该资产池的到期日期(wang_assetspoolterm.enddate)之 后(包括到期日)的，数据读取。
		 */
		final List< Object[]> list = new ArrayList<Object[]>();
		for(Map<String, Object> map:maps){
			// A pool is skipped if dataDate is before BEGINDATE, or if ENDDATE is set and dataDate
			// is on or after it. So the start day is included and the end day is excluded. ENDDATE
			// is compared as a string, which orders correctly only when both values use the same
			// yyyy-MM-dd form.
			if(DateUtil.formatJavaDateTime(dataDate, "yyyy-MM-dd").before(DateUtil.formatJavaDateTime((String)map.get("BEGINDATE"), "yyyy-MM-dd"))
					||(StringUtils.isNotEmpty((String)map.get("ENDDATE"))&&dataDate.compareTo((String)map.get("ENDDATE"))>=0))
				continue;
			// One row per pool and currency. CHECK_STAT, FLOW_STAT and PATCH_STAT all start as
			// "0".
			List<Object> row=ListUtil.<Object>makeList(dataDate,map.get("SCODE"),map.get("CURRCODE")
					,map.get("INSIDECODE"),map.get("SNAME"),"0","0","0");
			list.add(row.toArray());
		}
		// Deleting before inserting makes a rerun for the same date replace the earlier rows. If
		// no pool qualifies, the date is left with no rows.
		JdbcSupportDAO.getJdbcTemplate().update("delete from wang_assetsdebts_stat where dtdate=?",dataDate);
		JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertSql, list);
		
		return 0;
	}

}
