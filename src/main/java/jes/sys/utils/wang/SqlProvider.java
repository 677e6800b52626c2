/*
 * Builds SQL text for paged listing and counting queries over the asset pool, product, initial
 * raise and capital raise tables. Each method passes a fixed statement containing a ${condition}
 * placeholder, together with the caller's parameter map, to JdbcUtil.makeSqlCondition, so all
 * filtering comes from that map. Each list method has a count partner over the same FROM and join,
 * except listProSRFirstCount, which counts only wang_product rows. Whatever makeSqlCondition
 * substitutes is appended after (1=1).
 */
package jes.sys.utils.wang;

import java.util.Map;

import jes.utils.JdbcUtil;

public class SqlProvider {

	// 查询多个资产池
	public String getAssetsPoolsByPage(Map<String,String> p) {
		// The left join keeps pools that have no term row, with the T columns null. Prefixing A
		// and T keeps the pool and term status columns apart.
		return JdbcUtil.makeSqlCondition(p,"SELECT A.SCODE,A.SORGCODE,A.SNAME,A.BEGINDATE,A.INSIDECODE,"
				+ "A.CHECK_STAT ACHECKSTAT,A.FLOW_STAT AFLOWSTAT,A.PATCH_STAT APATCHSTAT,"
				+ " T.ENDDATE,T.CHECK_STAT TCHECKSTAT,T.FLOW_STAT TFLOWSTAT,T.PATCH_STAT TPATCHSTAT"
				+ " FROM wang_assetspool A left join wang_assetspoolterm T on T.SCODE=A.SCODE WHERE (1=1)${condition} ORDER BY A.SCODE");
	}

	// 查询多个资产池 的个数
	public String getAssetsPoolsCount(Map<String,String> p) {
		return JdbcUtil.makeSqlCondition(p, "SELECT count(1) FROM wang_assetspool A left join wang_assetspoolterm T on T.SCODE=A.SCODE WHERE (1=1)${condition}");
	}
	
	// 查询多个产品
	public String getProductByPage(Map<String,String> p) {
		// Products are listed newest first by CPBEGINDATE.
		return JdbcUtil.makeSqlCondition(p,"SELECT A.PCODE,A.POUTCODE,A.PORGCODE,A.PNAME,"
				+ "A.SZCCCODE,A.CPBEGINDATE,A.CPENDDATEYJ,A.MJBEGINDATE,"
				+ "A.CHECK_STAT ACHECKSTAT,A.FLOW_STAT AFLOWSTAT,A.PATCH_STAT APATCHSTAT,"
				+ " T.ENDDATE,T.CHECK_STAT TCHECKSTAT,T.FLOW_STAT TFLOWSTAT,T.PATCH_STAT TPATCHSTAT"
				+ " FROM wang_product A left join wang_proterm T on T.PCODE=A.PCODE WHERE (1=1)${condition} ORDER BY A.CPBEGINDATE DESC");
	}
	
	// 查询多个产品 的个数
	public String getProductCount(Map<String,String> p) {
		return JdbcUtil.makeSqlCondition(p, "SELECT count(1) FROM wang_product A left join wang_proterm T on T.PCODE=A.PCODE WHERE (1=1)${condition}");
	}
	
	// 产品发行确认首次页列表数据查询
	public String listProSRFirstPage(Map<String,String> p){
		// count(t.pcode) skips the nulls from the left join, so a product without raise rows shows
		// RAISECOUNT 0. The GROUP BY repeats every non-aggregated selected column.
		return JdbcUtil.makeSqlCondition(p, "select A.PCODE,A.POUTCODE,A.PORGCODE,A.PNAME,A.SZCCCODE,"
				+ "A.CPBEGINDATE,A.CPENDDATEYJ,A.MJBEGINDATE,"
				+ " A.CHECK_STAT ACHECKSTAT,A.FLOW_STAT AFLOWSTAT,A.PATCH_STAT APATCHSTAT,"
				+ "count(t.pcode) RAISECOUNT from wang_product a left join wang_proinceptraise t on t.pcode=a.pcode"
				+ " where (1=1)${condition} group by A.PCODE,A.POUTCODE,A.PORGCODE,A.PNAME,A.SZCCCODE,A.CPBEGINDATE,A.CPENDDATEYJ,A.MJBEGINDATE,A.CHECK_STAT ,A.FLOW_STAT ,A.PATCH_STAT"
				+ " ORDER BY A.CPBEGINDATE DESC");
	}
	
	//查询首次页列表个数
	public String listProSRFirstCount(Map<String,String> p){
		// No join is present here, so a condition can refer only to alias A.
		return JdbcUtil.makeSqlCondition(p, "SELECT count(1) FROM wang_product A WHERE (1=1)${condition}");
	}
	
	// 查询约定份额/风险分担比例申报数据
	public String listProStartRaises(Map<String, String> p) {
		// Without ORDER BY, the row order is left to the database.
		return JdbcUtil
				.makeSqlCondition(p,
						"SELECT PCODE,INSTCODE,CUSTYPE,CURCODE,NMONEY,NMONEYRMB,NQUO,POUTCODE,PATCH_STAT APATCHSTAT,CHECK_STAT ACHECKSTAT,FLOW_STAT AFLOWSTAT from wang_proinceptraise WHERE (1=1)${condition} ");
	}

	// 查询约定份额/风险分担比例申报总记录数
	public String listProStartRaiseCount(Map<String, String> p) {
		return JdbcUtil.makeSqlCondition(p,
				"SELECT count(1) FROM wang_proinceptraise WHERE (1=1)${condition}");
	}
	
	// 查询风险分担比例变动申报数据
	public String listProCapitalRaises(Map<String, String> p) {
		// A.* is returned together with the product's POUTCODE, which is null when no product
		// matches the PCODE.
		return JdbcUtil
				.makeSqlCondition(p,
						"SELECT A.*,P.POUTCODE from wang_pro_capital_raise A left join wang_product P on A.PCODE=P.PCODE  WHERE (1=1) ${condition} ");
	}

	// 查询风险分担比例变动申报总记录数
	public String listProCapitalRaiseCount(Map<String, String> p) {
		return JdbcUtil
				.makeSqlCondition(
						p,
						"SELECT COUNT(1) from wang_pro_capital_raise A left join wang_product P on A.PCODE=P.PCODE  WHERE (1=1) ${condition} ");
	}
	
}
