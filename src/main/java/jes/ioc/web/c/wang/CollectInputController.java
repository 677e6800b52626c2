/*
 * Serves the pages and AJAX endpoints used to enter, audit, list, verify and export product
 * capital-raise records held in wang_pro_capital_raise. Page handlers fill a parameter map from
 * dictionary caches and mappers, then merge classpath script templates into text sent to the
 * browser. Nested templates are merged first so that their output becomes a parameter of the outer
 * template. A record is identified by PDATE, PCODE, PINSTCODE, NCUSTYPE and PCURCODE, which key
 * every lookup, update and delete and the comma-joined dataKey returned to the client.
 * singleVerify ties these together: it reads the prior row, delegates to insert or update,
 * archives the old values and then runs verification.
 */
package jes.ioc.web.c.wang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.ioc.dao.wang.AreaInstMappingMapper;
import jes.ioc.dao.wang.ProductMapperDao;
import jes.ioc.dao.wang.WangSqlProvider;
import jes.ioc.s.wang.CollectInputService;
import jes.ioc.s.wang.CurrRateService;
import jes.ioc.s.wang.VerifyService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesDataHistoryService;
import jes.tools.EasyMap;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.ServletUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CollectInputController {
	private static final Logger logger = Logger.getLogger(CollectInputController.class);
	@Autowired
	private ProductMapperDao productMapper;
	@Autowired
	private CollectInputService collectInputService;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private AreaInstMappingMapper areaInstMappingMapper;
	@Autowired
	private CurrRateService currRateService;
	@Autowired
	private VerifyService verifyService;
	@Autowired
	private JesDataHistoryService jesDataHistoryService;
	/**
	 * Writes spreadsheet output straight into the HTTP response in collectionExcelDownload.
	 */
	@Autowired
	private ExcelExportService exportService;
	
	/**
	 * Register view. isAudit is false, the data date defaults to the current one, and ssId and
	 * templateId are supplied for the online log window.
	 */
	@RequestMapping(value = "proCaptitalRaiseRegister.do", params = "f=WANG.0106")
	public String proCaptitalRaiseRegister(ModelMap mm) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("isAudit", false);
		params.put("dataDate", collectInputService.getCurrDate()); //默认显示当前日期
		params.put("WANG_CUSTTYPE", dictionaryService.getDictMapFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("WANG_CUSTTYPE2", dictionaryService.getDictListFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("currMap", dictionaryService.getDictMapFromCache("WANG_CURR"));
		params.put("areaInsts", areaInstMappingMapper.selectAreaInsts());
		params.put("ssId","WANG");
		params.put("templateId","WANG_PROCAPITALRAIS");
		// Each merge reads the map as it stands at that moment, so ssId and templateId must be put
		// before this line, and the register template below sees both merged snippets.
		params.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", params));
		params.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js", params));
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/proCapitalRaiseRegister.js", params));
		return "nojspHighcarts";
	}
	
	/**
	 * Audit view. It reuses the register template with isAudit true plus a two-entry flows list of
	 * actions; dataDate, ssId and onlineLogWindow are not supplied here.
	 */
	@RequestMapping(value = "proCaptitalRaiseAudit.do", params = "f=WANG.0206")
	public String proCaptitalRaiseAudit(ModelMap mm) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("isAudit", true);
		params.put("WANG_CUSTTYPE", dictionaryService.getDictMapFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("WANG_CUSTTYPE2", dictionaryService.getDictListFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("currMap", dictionaryService.getDictMapFromCache("WANG_CURR"));
		params.put("areaInsts", areaInstMappingMapper.selectAreaInsts());
		params.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js", params));
		// The pass action moves a wang_pro_capital_raise row to flowStat "3"; the not-pass action
		// below uses "2".
		Map<String,String> basePass = MapUtil.mapAnything(
											"tooltip","通过",
											"iconCls","flag-green-icon",
											"tableName","wang_pro_capital_raise",
											"flowStat","3",
											"isPass",true);
		Map<String,String> baseNotPass = MapUtil.mapAnything(
				"tooltip","不通过",
				"iconCls","flag-red-icon",
				"tableName","wang_pro_capital_raise",
				"flowStat","2",
				"isPass",false);
		params.put("flows", ListUtil.makeList(basePass,baseNotPass));
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/proCapitalRaiseRegister.js", params));
		return "nojspHighcarts";
	}
	
	/**
	 * conditionMap receives every request parameter, including start, limit and f. RowBounds skips
	 * start rows and returns at most limit rows, so start=20, limit=10 yields rows 21 to 30. The
	 * count uses the same conditions, so total covers the whole filtered set.
	 */
	@ResponseBody
	@RequestMapping(value="listProCapitalRaises.ajax",params="f=WANG.0106")
	public HashMap<String,Object> listProCapitalRaises(@RequestParam("start")int start,
			@RequestParam("limit")int limit,@RequestParam  Map<String, String> conditionMap){
	List<Map<String, String>> capitalRaises = 
			productMapper.listProCapitalRaises(new RowBounds(start, limit), conditionMap);
	int count=productMapper.listProCapitalRaiseCount(conditionMap);
	HashMap<String, Object> hashMap = new HashMap<String, Object>();
	hashMap.put("datas",capitalRaises);
	hashMap.put("total", count);
	return hashMap;
	}
	

	/**
	 * 
	 * 业务数据填报
	 *
	 * @param sr
	 * @param hidden 是否隐藏 Save Reset CLose 按钮
	 * @param readOnly2 是否不准许数据填报
	 * @return
	 */
	@RequestMapping(value = "getProCapitalRaiseUpdatePage.do", params = "f=WANG.0106")
	@ResponseBody
	public String getProCapitalRaiseUpdatePage(@RequestParam  Map<String, String> sr,
			@RequestParam(value="hidden",required = false)Boolean hidden, @RequestParam(value="readOnly2",required = false) Boolean readOnly2) {
		// A non-empty PCODE selects edit mode; an empty one selects add mode, which changes the
		// title and the save URL.
		String pdate = sr.get("PDATE");
		String pcode = sr.get("PCODE");
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("title", StringUtil.isEmpty(pcode)?"业务数据新增":"业务数据修改");
		params.put("pcoutCode", collectInputService.getPoutCodeByDate(pdate));
		params.put("areaInsts", areaInstMappingMapper.selectAreaInsts());
		params.put("WANG_CUSTTYPE", dictionaryService.getDictListFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("saveUrl", StringUtil.isEmpty(pcode)?"insertProCapitalRaise.ajax?f=WANG.0106":"updateProCapitalRaise.ajax?f=WANG.0106");
		params.put("readOnly", false);
		params.put("PDATE", pdate);
		// In edit mode the form is prefilled from the submitted request map itself rather than
		// from a database read, and readOnly is set to true.
		if (!StringUtil.isEmpty(pcode)) {
			params.put("dataKey", getProCapitalRaiseKey(sr));
			params.put("capitalRaise", sr);
			params.put("readOnly", true);
		}
		// Absent flags fall back to false whenever StringUtil.isEmpty treats them as empty.
		params.put("hidden", StringUtil.isEmpty(hidden)?false:hidden);
		params.put("readOnly2", StringUtil.isEmpty(readOnly2)?false:readOnly2);
		// Merged after readOnly, hidden and readOnly2 are set, so these snippets see the final
		// flag values.
		params.put("fillMemoWin", TextTemplateUtil.mergingByClassPath("/vm/pub/fillMemoWin.js", params));
		params.put("dataFillSm", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/dataFillSm.js", params));
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/proCapitalRaiseUpdate.js", params);
	}
	
	/**
	 * Joins the key in the order PDATE, PINSTCODE, NCUSTYPE, PCODE, PCURCODE, which differs from
	 * the SQL parameter order. For example, d, i, t, p, c gives "d,i,t,p,c", and a missing value
	 * appears as the text "null".
	 */
	private String getProCapitalRaiseKey(Map<String, String> capitalRaise){
		return new StringBuilder().append(capitalRaise.get("PDATE"))
				.append(",").append(capitalRaise.get("PINSTCODE"))
				.append(",").append(capitalRaise.get("NCUSTYPE"))
				.append(",").append(capitalRaise.get("PCODE"))
				.append(",").append(capitalRaise.get("PCURCODE")).toString();
	}
	
	@ResponseBody
	@RequestMapping(value="getCurrByPcode.ajax",params="f=WANG.0106")
	public List<Map<String, String>> getCurrByPcode(@RequestParam("pcode") String pcode){
		// Currencies for the product code, delegated with a fixed second argument of "1".
		return currRateService.getProductCurr(pcode,"1");
	}
	
	
	
	@RequestMapping(value="insertProCapitalRaise.ajax",params="f=WANG.0106")
	@ResponseBody
	public EasyResult4FormSubmit insertProCapitalRaise(@RequestParam Map<String, String> d){
		try {
			Map<String, String> capitalRaise=productMapper.selectProCapitalRaiseByKey(d.get("PDATE"),
					d.get("PCODE"),d.get("PINSTCODE"), d.get("NCUSTYPE"), d.get("PCURCODE"));
			// An existing row with the same five-column key returns failure and nothing is
			// written.
			if(!StringUtil.isEmpty(capitalRaise)){
				return new EasyResult4FormSubmit(false, "该产品资金募集信息已经添加！");
			}
			// The status columns are set after the duplicate check and override any client-sent
			// values. They also guarantee at least three columns, so the deleteCharAt(0) calls
			// below always have a leading comma to remove.
			d.put("CHECK_STAT", "0");
			d.put("FLOW_STAT", "0");
			d.put("PATCH_STAT", "0");
			StringBuffer pfStr=new StringBuffer();
			StringBuffer pvStr=new StringBuffer();
			List<Object> pvList=new ArrayList<Object>();
			// f only routes the request and is not a column.
			d.remove("f");//去掉f参数
			for(String pf:d.keySet()){//动态组装insert参数 ，值为空不新增；字段名只允许标识符字符
				// Column names, placeholders and pvList grow in the same order, so the positions
				// line up. For example, {PDATE:x, NNV:""} plus the statuses gives
				// "(PDATE,CHECK_STAT,...) values (?,?,...)", and NNV is left out because it is
				// empty.
				String value=d.get(pf);
				if(!StringUtil.isEmpty(value) && pf.matches("\\w+")){
					pfStr.append(","+pf);
					pvStr.append(",?");
					pvList.add(value);
				}
			}
			pvStr=pvStr.deleteCharAt(0);
			pfStr=pfStr.deleteCharAt(0);
			String capitalRaiseSql="insert into wang_pro_capital_raise ("+pfStr+") values ("+pvStr+")";
			JdbcSupportDAO.getJdbcTemplate().update(capitalRaiseSql, pvList.toArray());
			EasyResult4FormSubmit r=new EasyResult4FormSubmit(true, "新增产品资金募集信息成功！");
			// The dataKey is built from the same map that was inserted, so the client can locate
			// the new row.
			r.setResult(new EasyMap().putValue("dataKey", getProCapitalRaiseKey(d)));
			return r;
		} catch (Exception e) {
			// Any failure, including the duplicate lookup, is logged and turned into a failure
			// result.
			logger.error("新增产品资金募集信息异常", e);
			return new EasyResult4FormSubmit(false, "新增产品资金募集信息异常,请查看日志信息！");
		}
	}
	
	/**
	 * Overwrites all fifteen measure columns from the request; a parameter that is not sent binds
	 * null and clears its column. The key columns appear only in the WHERE clause. The
	 * affected-row count is not read, so success is reported even when no row matches.
	 */
	@RequestMapping(value="updateProCapitalRaise.ajax",params="f=WANG.0106")
	@ResponseBody
	public EasyResult4FormSubmit updateProCapitalRaise(@RequestParam Map<String, String> d){
		try {
			String capitalRaiseSql="update  wang_pro_capital_raise set NSGMONEY=?,NSGMONEYRMB=?,NSGQUO=?,NDHMONEY=?,NDHMONEYRMB=?,NDBQUO=?,NQMMONEY=?,NQMMONEYRMB=?,NQMQUO=?,NNV=?,NNVRMB=?,NNVCOUNT=?, NNVRMBCOUNT=?,NYIELDMAX=?,NYIELDMIN=?"
					+ "where PDATE=? and PCODE=? AND PINSTCODE=? AND NCUSTYPE=? AND PCURCODE=? ";
			JdbcSupportDAO.getJdbcTemplate().update(capitalRaiseSql, 
					d.get("NSGMONEY"),d.get("NSGMONEYRMB"),d.get("NSGQUO"),d.get("NDHMONEY"),d.get("NDHMONEYRMB"),
					d.get("NDBQUO"),d.get("NQMMONEY"),d.get("NQMMONEYRMB"),d.get("NQMQUO"),d.get("NNV"),d.get("NNVRMB"),
					d.get("NNVCOUNT"),d.get("NNVRMBCOUNT"),d.get("NYIELDMAX"),d.get("NYIELDMIN"),
					d.get("PDATE"),d.get("PCODE"),d.get("PINSTCODE"),
					d.get("NCUSTYPE"),d.get("PCURCODE"));
			EasyResult4FormSubmit r=new EasyResult4FormSubmit(true, "修改产品资金募集信息信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", getProCapitalRaiseKey(d)));
			return r;
		} catch (Exception e) {
			logger.error("修改产品资金募集信息异常", e);
			return new EasyResult4FormSubmit(false, "修改产品资金募集信息异常,请查看日志信息！");
		}
	}
	
	/**
	 * Deletes by the five-column key and reports through a plain message string rather than a
	 * result object.
	 */
	@RequestMapping(value="deleteProCapitalRaise.ajax",params="f=WANG.0106")
	@ResponseBody
	public String deleteProCapitalRaise(@RequestParam Map<String, String> d){
		try {
			
			String capitalRaiseSql="delete  wang_pro_capital_raise where PDATE=? and PCODE=? AND PINSTCODE=? AND NCUSTYPE=? AND PCURCODE=? ";
			JdbcSupportDAO.getJdbcTemplate().update(capitalRaiseSql, 
					d.get("PDATE"),d.get("PCODE"),d.get("PINSTCODE"),
					d.get("NCUSTYPE"),d.get("PCURCODE"));
			return "删除产品资金募集信息信息成功";
		} catch (Exception e) {
			logger.error("删除产品资金募集信息信息异常", e);
			return "删除产品资金募集信息信息异常,请查看日志信息！";
		}
	}
	
	
	/**
	 * 组装数据修改语句
	 * 先取原值，取到则更新，否则新增一条
	 * @param d
	 * @return
	 */
	@RequestMapping(value = "proCapitalRaiseSingleVerify.ajax", params = "f=WANG.0106")
	@ResponseBody
	public EasyResult4FormSubmit singleVerify(@RequestParam Map<String, String> d) {
		// Reads the row as it was before the change, so it can be archived as history after a
		// successful save.
		String sql=" SELECT PDATE, PCODE, PINSTCODE, NCUSTYPE, PCURCODE, NSGMONEY, NSGMONEYRMB, NSGQUO, NDHMONEY, NDHMONEYRMB, NDBQUO, NQMMONEY, NQMMONEYRMB, NQMQUO, NNV, NNVRMB,NNVCOUNT, NNVRMBCOUNT, NYIELDMAX, NYIELDMIN  FROM  WANG_PRO_CAPITAL_RAISE where PDATE=? and PCODE=? and PINSTCODE=? and NCUSTYPE=? and PCURCODE=?";
		String fieldSql="select dict_key,dict_value from jes_dictionary where dict_type=?";
		List<Map<String,Object>> list=null;
		Map<String,String> fieldMap=null;
		EasyResult4FormSubmit result=null;
		String pdate=d.get("PDATE");
		String pcode=d.get("PCODE");
		String pinstcode=d.get("PINSTCODE");
		String ncustype=d.get("NCUSTYPE");
		String pcurcode=d.get("PCURCODE");
		// Failures here are only logged; list and fieldMap stay null and the history step is
		// skipped.
		try {//获取原值
		    list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, pdate,pcode,pinstcode,ncustype,pcurcode);
		    // Dictionary entries of type WANG_PRO_CAPITAL_RAISE_FIELD, read as a key-to-value map,
		    // are passed to the history service together with the old rows.
		    fieldMap = JdbcSupportDAO.queryForValueMapBy2Column(fieldSql,"WANG_PRO_CAPITAL_RAISE_FIELD");
		}catch (Exception e) {
			logger.error("sql执行错误",e);
		} 
		// Existence is checked again through the mapper to choose insert or update; insert still
		// runs its own duplicate check.
		Map<String,String> capitalRaise=productMapper.selectProCapitalRaiseByKey(pdate,pcode,pinstcode,ncustype,pcurcode);
		if(StringUtil.isEmpty(capitalRaise)){//产品信息不存在则增加一条
			result=this.insertProCapitalRaise(d);
		}else{
			result=this.updateProCapitalRaise(d);
		}
		// History and verification run only after a successful save.
		if(result.isSuccess()){
		     if(list!=null && list.size()>0){  //保存历史数据
		    	 // The history service receives the data date under the name dataDate.
		    	 d.put("dataDate", pdate);
				jesDataHistoryService.replateDataByMap(list, "wang_pro_capital_raise", d, fieldMap);
		     }
		     try {//开始校验
		    	 // The five key columns identify the saved row to the verifier.
		    	 Map<String,String> bks=MapUtil.mapAnything(
		    			 "PDATE",pdate,
		    			 "PINSTCODE",pinstcode,
		    			 "NCUSTYPE",ncustype,
		    			 "PCODE",pcode,
		    			 "PCURCODE",pcurcode);
		    	 verifyService.verify("WANG_PRO_CAPITAL_RAISE", bks);
		    	 // On success, the save message is replaced by the verification message.
		    	 result.setMsg("校验完成！");
		     }catch (Exception e) {
		    	 // Verification errors mark the result as failed even though the insert or update
		    	 // above has already been executed.
		    	 result.setSuccess(false);
		    	 result.setMsg("校验时出错！");
				logger.error("校验时出错:",e);
			}
		}
		return result;
	}
	
	
	/**
	 * 募集信息汇总
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "proCapitalRaiseStatisticsPage.do", params = "f=WANG.0106")
	public String proCapitalRaiseStatisticsPage(@RequestParam  Map<String, String> params){
		// Passes the request parameters to the template and serializes the three dictionaries as
		// JSON for client-side use.
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("params", params);
		map.put("wangArea",StringUtil.jsonFromObject(dictionaryService.getDictListFromCache("WANG_AREA")));
		map.put("custType", StringUtil.jsonFromObject(dictionaryService.getDictListFromCache("WANG_PRODUCTCUSTTYPE")));
		map.put("curr",StringUtil.jsonFromObject(dictionaryService.getDictListFromCache("WANG_CURR")));
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/proCapitalRaiseStatistics.js", map);
	}
	
	@ResponseBody
	@RequestMapping(value="getCollectInfo.ajax",params="f=WANG.0106")
	public Object getCollectInfo(@RequestParam  Map<String, String> params){
		return collectInputService.selectCollectInfo(params);
	}
	
	@ResponseBody
	@RequestMapping(value="getCodeList.ajax",params="f=WANG.0106")
	public List<Map<String,String>> getCodeList(@RequestParam("dataDate")String dataDate){
		// Same code list that fills pcoutCode on the edit page, fetched for the given date.
		return collectInputService.getPoutCodeByDate(dataDate);
	}
	
	/**
	 * 下载募集信息统计数据
	 * @param model
	 * @param request
	 * @param response
	 * @param params
	 * @return
	 */
	@RequestMapping(value="collectionExcelDowload.do",params="f=WANG.0106")
	public String collectionExcelDownload(ModelMap model,
											HttpServletRequest request,
											HttpServletResponse response,
											@RequestParam Map<String, String> params){
		try{
			// Keyed by export column name; the exporter translates the codes in those columns
			// through the matching dictionary map.
			Map<String,Map<String,Map<String,String>>> dictionary=new HashMap<String,Map<String,Map<String,String>>>();

			dictionary.put("AREA_ID", dictionaryService.getDictMapFromCache("WANG_AREA"));
			dictionary.put("NCUSTYPE", dictionaryService.getDictMapFromCache("WANG_PRODUCTCUSTTYPE"));
			dictionary.put("PCURCODE", dictionaryService.getDictMapFromCache("WANG_CURR"));
			
			//根据params 添加查询条件
			String dataDate=params.get("f.A.PDATE:eq");
			WangSqlProvider provider = new WangSqlProvider();
			// The query is built from the same filter parameters the statistics page sends.
			String collectionSql=provider.selectCollectInfo2(params);		
			//sql字段
			List<String> fieldCNames=ListUtil.makeList("产品代码","发起机构内部产品代码","地区","单位/个人","币种","数据日期","申购金额","申购金额折人民币","申购份额","兑付/赎回金额","兑付/赎回金额折人民币","兑付/赎回份额 ","期末产品金额","期末产品金额折人民币","期末产品份额","开放式净值型产品期末净值","开放式净值型产品期末净值折人民币","开放式净值型产品期末累计净值","开放式净值型产品期末累计净值折人民币","开放式非净值型产品预期最高收益率","开放式非净值型产品预期最低收益率");
			//sql字段对应英文名
			List<String> fieldENames = ListUtil.makeList("PCODE","POUTCODE","AREA_ID","NCUSTYPE","PCURCODE",
					                                        "PDATE","NSGMONEY","NSGMONEYRMB","NSGQUO","NDHMONEY","NDHMONEYRMB","NDBQUO",
					                                        "NQMMONEY","NQMMONEYRMB","NQMQUO","NNV","NNVRMB","NNVCOUNT","NNVRMBCOUNT",
					                                        "NYIELDMAX","NYIELDMIN");
			// The two lists are parallel: each of the 21 Chinese headers labels the English column
			// at the same position, so they must be edited together.
			exportService.export(collectionSql, response,dataDate+"募集信息统计",fieldCNames,fieldENames,dictionary);
			// Returns null because the export has already written the response body, so no view is
			// rendered.
			return null;
		}catch (Exception e) {
			logger.error("导出募集信息统计失败!",e);
			// Any failure is logged and reported through the download result view instead of a
			// file.
			return ServletUtil.result4Download(model, "导出募集信息统计失败,请查看日志信息");
		}
	}
	
	
}
