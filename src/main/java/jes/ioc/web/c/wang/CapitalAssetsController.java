/*
 * Serves a monthly capital-assets statistics page and the data behind it. The page handler fills a
 * script template and hands it to a fixed view. The ajax handler turns the requested date into a
 * month period and builds eight SELECTs from the request's filter map, each giving one STATIS/ITEM
 * row. It runs them as one UNION ALL query and then adds two rows computed from the results. The
 * filter map is shared and changed between builds: the flow-status key moves between table aliases
 * and the date and customer-type keys are dropped, so the build order matters.
 */
package jes.ioc.web.c.wang;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.JdbcUtil;
import jes.utils.MapUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Both handlers are bound only when the request carries f=WANG.0301.
 */
@Controller
public class CapitalAssetsController {
	
	/**
	 * The template gets an empty data map, so its output depends only on the script file. The
	 * result is put under "content" for the nojspDownload view.
	 */
	@RequestMapping(value = "capitalAssetsStatistics.do" , params = {"f=WANG.0301" })
	public String capitalAssetsStatistics(ModelMap model){
		
		String scripts = TextTemplateUtil.mergingByClassPath("/vm/wang/capitalAssetsStatistics.js", new HashMap<String, Object>());
		model.put("content", scripts);
		
		return "nojspDownload";
	}
	
	/**
	 * Returns SQL text, not a value, and splices both arguments in verbatim. On MySQL, null and
	 * zero-length values both fall back to n. Example: nvl("NSGMONEYRMB","0") gives
	 * "nvl(NSGMONEYRMB,0)" on other databases.
	 */
	public static String nvl(String o, String n){
		if(DBType.mysql.equals(JdbcSupportDAO.getDbType())){
			return "if("+ o +" is null," + n + ", if(length("+ o +")=0," + n +","+ o +"))";
		}
		return "nvl("+ o +","+ n +")";
	}
	
	@ResponseBody
	@RequestMapping(value = "statisticsCapitalAssets.ajax" , params = {"f=WANG.0301" })
	public Object statisticsCapitalAssets(@RequestParam Map<String,String> p){
		// The period comes from a month frequency. Its getDataDate is the date every query is
		// keyed on, and getFirstDate later gives the lower bound for the principal query.
		Frequence frequence = Frequence.getInstance(p.get("dataDate"), FrequenceType.month);
		String dataDate = frequence.getDataDate();
		// Limits each query built from p to rows of alias c on that period date, until the key is
		// removed further down.
		p.put("f.c.pdate:eq", dataDate);
		//本期募集产品数
		String raiseProductCountSql = JdbcUtil.makeSqlCondition(p, "select count(distinct c.pcode) as  STATIS,'本期募集产品数' as ITEM "
				+ " from wang_pro_capital_raise c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " left join wang_proterm t on t.pcode=c.pcode "
				+ " where c.nsgmoneyrmb<>0 ${condition}");
		//本期募集金额
		String raiseAmountSql = JdbcUtil.makeSqlCondition(p,"select sum("+ nvl("NSGMONEYRMB","0") +")/10000 as  STATIS,'本期募集金额' as ITEM "
				+ " from wang_pro_capital_raise c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " left join wang_proterm t on t.pcode=c.pcode "
				+ " where (1=1) ${condition}");
		//本期到期产品数
		replaceFlowStat(p, "f.p.FLOW_STAT:eq", "f.t.FLOW_STAT:eq");
		// The flow-status filter has just been moved from alias p to alias t. The inner join with
		// enddate<=pdate counts only products whose term ended by the row's date.
		String maturedProductCountSql = JdbcUtil.makeSqlCondition(p, "select count(distinct c.pcode) as  STATIS,'本期到期产品数' as ITEM "
				+ " from wang_pro_capital_raise c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " inner join wang_proterm t on t.pcode=c.pcode and t.enddate<=c.pdate"
				+ " where (1=1) ${condition}");
		//本期兑付总金额
		replaceFlowStat(p, "f.t.FLOW_STAT:eq", "f.c.FLOW_STAT:eq");
		// The flow-status filter is now on alias c. It stays there for the two period-end queries
		// that follow.
		String paySql = JdbcUtil.makeSqlCondition(p, "select  sum("+ nvl("NDHMONEYRMB","0") +")/10000 as  STATIS,'本期兑付总金额' as ITEM "
				+ " from wang_pro_capital_raise c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " inner join wang_proterm t on t.pcode=c.pcode "
				+ " where (1=1) ${condition}");
		
		//期末存续产品数
		String endRemainProductCountSql = JdbcUtil.makeSqlCondition(p, "select count(distinct c.pcode) as  STATIS,'期末存续产品数' as ITEM "
				+ " from wang_pro_capital_raise c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " left join wang_proterm t on t.pcode=c.pcode and t.enddate>=c.pdate"
				+ " where c.NQMMONEY>0 ${condition}");
		//期末余额
		String endBalanceSql = JdbcUtil.makeSqlCondition(p, "select sum("+ nvl("NQMMONEYRMB","0") +")/10000 as  STATIS,'期末余额' as ITEM "
				+ " from wang_pro_capital_raise c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " left join wang_proterm t on t.pcode=c.pcode and t.enddate>=c.pdate"
				+ " where c.NQMMONEY<>0 ${condition}");
		
		//银行实现收入
		replaceFlowStat(p, "f.c.FLOW_STAT:eq", "f.t.FLOW_STAT:eq");
		// The period date is dropped here because the income subquery writes dataDate straight
		// into its SQL. The principal query bounds its dates itself.
		p.remove("f.c.pdate:eq");
		p.remove("f.c.NCUSTYPE:eq");//下面两个查询取自子查询（c、a），没有 NCUSTYPE 列
		// Subquery c keeps one row per product for the period that has a positive NDHMONEYRMB,
		// before the rate and term tables are joined.
		String payIncome = JdbcUtil.makeSqlCondition(p, "select sum("+ nvl("r.NINCOMERMB","0") +") / 10000 as STATIS, '本期银行实现收入' as ITEM "
				+" from (select distinct pdate, pcode from wang_pro_capital_raise where  pdate = '"+ dataDate +"' and  NDHMONEYRMB>0) c "
				+ " inner join wang_product p on p.pcode=c.pcode "
				+ " inner join wang_proterm_curr r on r.pcode=c.pcode "
				+ " inner join wang_proterm t on t.pcode=c.pcode where (1=1) ${condition}");
		//本期兑付本金
		replaceFlowStat(p, "f.t.FLOW_STAT:eq", "f.d.FLOW_STAT:eq");
		// For each product this sums NQMMONEY per date, keeps positive sums and takes the latest
		// date (rn=1). It counts only products whose term ENDDATE lies between the period's first
		// date and dataDate. Before this call the flow-status key is moved onto alias d.
		String payPrincipalsql = JdbcUtil.makeSqlCondition(p, new StringBuilder()
		.append("select   sum(")
		.append(nvl("a.NQMMONEY","0"))
		.append(") / 10000 as statis,'本期兑付本金' as item ")
		.append(" from (select  PDATE, PCODE, NQMMONEY ,row_number() over( partition by  PCODE order by PDATE desc) rn ")
		.append(" from (select PDATE, PCODE, sum(NQMMONEY) as NQMMONEY ")
		.append(" from wang_pro_capital_raise group by PCODE, PDATE ")
		.append(" order by PDATE desc) where NQMMONEY > 0 ) a ")
		.append(" inner join (select pcode, min(FLOW_STAT) as FLOW_STAT ")
		.append(" from wang_pro_capital_raise where pdate ='")
		.append(dataDate)
		.append("' group by pcode) d on d.pcode = a.pcode ")
		.append(" inner join wang_product p  on a.PCODE = p.PCODE ")
		.append(" inner join wang_proterm t  on a.pcode = t.pcode ")
		.append(" where  t.ENDDATE >='")
		.append(frequence.getFirstDate(dataDate))
		.append("' and  t.ENDDATE<='")
		.append(dataDate)
		.append("'  and  rn=1")
		.toString()
		);

		// Every part yields a single aggregate row, so one round trip returns one row per item.
		StringBuffer sb = new StringBuffer();
		sb.append(payIncome).append(" union all ");
		sb.append(raiseProductCountSql).append(" union all ");
		sb.append(maturedProductCountSql).append(" union all ");
		sb.append(endRemainProductCountSql).append(" union all ");
		sb.append(endBalanceSql).append(" union all ");
		sb.append(raiseAmountSql).append(" union all ");
		sb.append(paySql).append(" union all ");
		sb.append(payPrincipalsql);
		List<Map<String,Object>> dl =  JdbcSupportDAO.getJdbcTemplate().queryForList(sb.toString());
		BigDecimal bpay = null;
		BigDecimal bppr = null;
		BigDecimal brai = null;
		for(Map<String,Object> d : dl){
			
			// A SUM over no matching rows comes back null. Zero is put in its place so the
			// subtractions below get a number.
			if(d.get("STATIS")==null){
				d.put("STATIS", BigDecimal.ZERO);
			}
			
			// The three amounts needed for the derived rows are picked out by their ITEM label.
			if("本期兑付总金额".equals(d.get("ITEM"))){
				bpay = (BigDecimal) d.get("STATIS");
			}
			if("本期兑付本金".equals(d.get("ITEM"))){
				bppr = (BigDecimal) d.get("STATIS");
			}
			if("本期募集金额".equals(d.get("ITEM"))){
				brai = (BigDecimal) d.get("STATIS");
			}
		}
		// Interest paid equals total paid minus principal paid. For example, 120 − 100 = 20, in
		// the same ten-thousand units as the SQL.
		Map<String,Object> bco = MapUtil.mapAnything(new Object[]{"ITEM","本期兑付利息", "STATIS", bpay.subtract(bppr)});
		// Net raise equals the amount raised minus principal paid. For example, 500 − 100 = 400.
		Map<String,Object> rai = MapUtil.mapAnything(new Object[]{"ITEM","本期募集净额", "STATIS", brai.subtract(bppr)});
		
		// The derived rows are added after the query rows, and the whole list becomes the response
		// body.
		dl.add(bco);
		dl.add(rai);
		
		return dl;
	}
	//把查询条件从一个表别名的键移到另一个表别名的键上
	private void replaceFlowStat(Map<String,String> map, String fromKey, String toKey){
		// When fromKey is absent, the map is left as it is, so a request without a flow-status
		// filter passes through these moves unchanged. When it is present, any value already under
		// toKey is overwritten.
		if(map.containsKey(fromKey)){
			map.put(toKey, map.get(fromKey));
			map.remove(fromKey);
		}
	}
}
