/*
 * Serves the balance sheet screens of the WANG subsystem. Page endpoints render script templates
 * through TextTemplateUtil, and ajax endpoints list, initialise, edit, verify and advance rows in
 * wang_assetsdebts (one row per data type) and its summary table wang_assetsdebts_stat. A typical
 * flow initialises a date/code/currency group with zero balances, edits balances one at a time
 * while recording history, verifies the summary rows and then sets flow status on both tables.
 * Report files can also be uploaded and handed to the write service on a tracked thread. Dynamic
 * WHERE clauses built from request keys pass each column name through columnName, while the values
 * are bound as parameters.
 */
package jes.ioc.web.c.wang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.dao.wang.CurrRateMapper;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.wang.VerifyService;
import jes.ioc.s.wang.WangDataWriteSubService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.PluginCaller;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesDataHistoryService;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.PluginService;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.JdbcUtil;
import jes.utils.ListUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.wang.entity.CurrRate;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AssetDebtController {
	@Autowired
	private WangDataWriteSubService wangDataWriteSubService;
	@Autowired
    private PluginService pluginService;
	@Autowired
	private DisCommonService commonService;
	private static final Logger logger = Logger.getLogger(AssetDebtController.class);
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private CurrRateMapper currRateMapper;
	@Autowired
	private VerifyService verifyService;
	@Autowired
	private JesDataHistoryService jesDataHistoryService;
	
	/****************************************************************************
	 ************************************资产负债表***********************************
	 ***************************************************************************/
	/**
	 * ---------------------------------------------------------------------------------------
	 * 资产负债表
	 * ---------------------------------------------------------------------------------------
	 **/
	/**
	 * 录入数据
	 * @param mm
	 * @param ssId
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "assetDebtRegister.do", params = "f=WANG.0104")
	public String assetDebtRegister(ModelMap mm,@RequestParam("ssId") String ssId, @RequestParam("templateId") String templateId) {
		// The flags in this map switch the shared register/audit script into entry mode: query and
		// register controls shown, audit controls hidden, update and look columns visible.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Map<String, String>> currDict = dictionaryService.getDictMapFromCache("WANG_CURR");
		map.put("currDict", currDict);
		map.put("title", "资产负债表录入");
		map.put("queryHidden", false);
		map.put("rigisterHidden", false);
		map.put("auditHidden",true);
		map.put("updateColumnHide", false);
		map.put("lookColumnHide", false);
		map.put("isRegister", true);
		map.put("ssId", "WANG");
		map.put("templateId", "WANG_ASSETSDEBTS");
		
		// Helper scripts are merged first with the same map and their output is stored back into
		// it, so the main script can embed them; the main merge must therefore come last.
		map.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js",map));
		map.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js",map));
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/assetDebtRegister.js",map));
		return "nojspDownload";
	}
	
	/**
	 * 对数据进行审核
	 * @param mm
	 * @return
	 */
	@RequestMapping(value = "assetDebtAudit.do", params = "f=WANG.0104")
	public String assetDebtAudit(ModelMap mm) {
		// The audit view reuses the register script with the flags inverted: register controls and
		// the update column are hidden and audit controls are shown. It adds no log or verify
		// window scripts.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Map<String, String>> currDict = dictionaryService.getDictMapFromCache("WANG_CURR");
		map.put("currDict", currDict);
		map.put("title", "资产负债表审核");
		map.put("queryHidden", false);
		map.put("rigisterHidden", true);
		map.put("auditHidden", false);
		map.put("updateColumnHide", true);
		map.put("lookColumnHide", false);
		map.put("isRegister", false);
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/assetDebtRegister.js",map));
		return "nojspDownload";
	}

	
	
	/**
	 *  资产负债表列表展示
	 * @param start
	 * @param limit
	 * @param conditionMap
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "listAssetDebts.ajax", params = "f=WANG.0104")
	public Object listAssetDebts(@RequestParam("start")int start,@RequestParam("limit")int limit,@RequestParam Map<String, String> conditionMap) {
		// The left join keeps a stat row when no pool term matches its code, or when the term's
		// end date is on or after the row's date; rows whose term ended before the data date drop
		// out.
		String source = "select s.* from wang_assetsdebts_stat s left join " +
				"wang_assetspoolterm t on  s.szccode=t.scode where  (t.enddate>=s.dtdate or t.enddate is null) ${condition}";
		String totalSql = "select count(*) from wang_assetsdebts_stat s left join " +
				"wang_assetspoolterm t on  s.szccode=t.scode where  (t.enddate>=s.dtdate or t.enddate is null) ${condition}";
		// The same condition map fills the ${condition} placeholder in both the data query and the
		// count query, so total counts the whole filtered set while the page holds only the
		// requested slice.
		String sql = JdbcUtil.makeSqlCondition(conditionMap, source);
		totalSql = JdbcUtil.makeSqlCondition(conditionMap, totalSql);
		// The paging SQL is built for the database type the DAO reports, so the query text varies
		// by database.
		String pageingSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String,Object>> assetDebts = JdbcSupportDAO.getJdbcTemplate().queryForList(pageingSql);
		int total = JdbcSupportDAO.getJdbcTemplate().queryForObject(totalSql, Integer.class);
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AssetDebts", assetDebts);
		map.put("total", total);
		return map;
	}
	
	/**
	 * 获取更新资产负债表页面
	 * @param dtDate
	 * @param szccode
	 * @param scurcode
	 * @param canEdit
	 * @param isRegister
	 * @return
	 */
	@RequestMapping(value = "getAssetDebtUpdatePage.do", params = "f=WANG.0104")
	@ResponseBody	
	public String getAssetDebtUpdatePage(@RequestParam("dtDate") String dtDate,@RequestParam("szccode") String szccode,@RequestParam("scurcode") String scurcode,@RequestParam(value = "canEdit", defaultValue = "false") Boolean canEdit,@RequestParam(value = "isRegister", defaultValue = "true") Boolean isRegister) {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Map<String, String>> dataTypeCname = dictionaryService.getDictMapFromCache("WANG_DATA_TYPE");
		Map<String, Map<String, String>> currDict = dictionaryService.getDictMapFromCache("WANG_CURR");
		// The currency rate row is looked up with the currency code as its primary key, and its
		// rateRaise value goes to the page.
		CurrRate currRate = currRateMapper.selectByPrimaryKey(scurcode);
		params.put("dataTypeCname", dataTypeCname);
		params.put("currRate", currRate.getRateRaise());
		// The title joins the date, code and currency code with the currency's dictionary value;
		// for example D, S and C with dictionary value N give "D_S_[C]N".
		params.put("title", dtDate+"_"+szccode+"_["+scurcode+"]"+currDict.get(scurcode).get("value"));
		params.put("dtDate", dtDate);
		params.put("szccode", szccode);
		params.put("scurcode", scurcode);
		params.put("canEdit", canEdit);
		params.put("isRegister", isRegister);
		// These sub-scripts are merged before the main update script because the main template
		// embeds them from params.
		params.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js",params));
		params.put("fillMemoWin", TextTemplateUtil.mergingByClassPath("/vm/pub/fillMemoWin.js",params));
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/assetDebtUpdate.js",params);
	}

	/**
	 * 根据资产代码，日期，币种获取对应数据
	 * @param dtDate
	 * @param szccode
	 * @param scurcode
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "listAssetDebtsByCurr.ajax", params = "f=WANG.0104")
	public Object listAssetDebtByCurr(@RequestParam("dtDate")String dtDate,@RequestParam("szccode")String szccode,@RequestParam("scurcode")String scurcode) {
		// Fill notes are read only for columns whose id does not match WANG_%, and are then
		// matched to rows by their DATATYPE value.
		String smSql = "select column_id ,fillsm from jes_fill_sm  where column_id not like ? ";
		String sql = "select DTDATE,SZCCODE,SCURCODE,DATATYPE,NQMBALANCE,NQMBALANCERMB,CHECK_STAT,FLOW_STAT,PATCH_STAT from wang_assetsdebts where dtdate=? and szccode=? and scurcode=?";
		List<Map<String,Object>> dataTypes = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{dtDate,szccode,scurcode});
		final Map<String, Map<String, String>> dataTypeOrders = dictionaryService.getDictMapFromCache("WANG_DATA_TYPE");
		Map<String,String> smMap = JdbcSupportDAO.queryForValueMapBy2Column(smSql, new Object[]{"WANG_%"});
		// Each row gets a TYPESM entry; a data type that has no note gets null.
		for (Map<String, Object> mm : dataTypes) {
			mm.put("TYPESM", smMap.get(mm.get("DATATYPE")));
		}
		// Rows are ordered by the numeric v1 of their data type in the WANG_DATA_TYPE dictionary,
		// and a v1 that does not parse counts as 0. For example, "3" and "10" compare as 3 - 10 =
		// -7, so the "3" row comes first, unlike text order.
		Collections.sort(dataTypes,new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> p1,
					Map<String, Object> p2) {
				int fisrt = 0;
				try{
					fisrt = Integer.valueOf(dataTypeOrders.get(p1.get("DATATYPE")).get("v1"));
				}catch (NumberFormatException e) {
				}
				int second = 0;
				try{
					second = Integer.valueOf(dataTypeOrders.get(p2.get("DATATYPE")).get("v1"));
				}catch (NumberFormatException e) {
				}
				return fisrt - second;
			}
		});
		return  dataTypes;
	}
	
	/**
	 * 初始化数据
	 * @param dtDate
	 * @param szccode
	 * @param scurcode
	 * @return
	 */
	@RequestMapping(value = "initAssetDebt.ajax", params = "f=WANG.0104")
	@ResponseBody
	public String initAssetDebt(@RequestParam("dtDate")String dtDate,@RequestParam("szccode")String szccode,@RequestParam("scurcode")String scurcode) {
		try {
			// Data types are sorted by numeric v1 in the same way as in listAssetDebtByCurr, which
			// fixes the order in which rows are inserted.
			List<Map<String, String>> dataTypes= dictionaryService.getDictListFromCache("WANG_DATA_TYPE");
			Collections.sort(dataTypes,new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> p1,
						Map<String, String> p2) {
					int fisrt = 0;
					try{
						fisrt = Integer.valueOf(p1.get("v1"));
					}catch (NumberFormatException e) {
					}
					int second = 0;
					try{
						second = Integer.valueOf(p2.get("v1"));
					}catch (NumberFormatException e) {
					}
					return fisrt - second;
				}
			});
			String initSql = "insert into wang_assetsdebts (DTDATE,SZCCODE,DATATYPE,SCURCODE,CHECK_STAT,FLOW_STAT,PATCH_STAT,NQMBALANCE,NQMBALANCERMB) values(?,?,?,?,?,?,?,?,?)";
			List<Object[]> debtsValues = new ArrayList<Object[]>();
			for (Map<String, String> dy : dataTypes) {
				// Each data type gets one row with check, flow and patch status "0" and both
				// balances 0.
				debtsValues.add(ListUtil.makeList(new Object[]{dtDate,szccode,dy.get("key"),scurcode,"0","0","0",0,0}).toArray());
			}
			// The group's existing rows are deleted before the insert, so re-initialising replaces
			// the rows instead of duplicating them and wipes any balances already entered.
			String deleteSql = "delete from wang_assetsdebts where dtdate=? and szccode=? and scurcode=?";
			JdbcSupportDAO.getJdbcTemplate().update(deleteSql, new Object[]{dtDate,szccode,scurcode});
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(initSql, debtsValues);
			return "资产负债数据初始化成功";
		} catch (Exception e) {
			logger.error("资产负债数据初始化异常", e);
			return "资产负债数据初始化异常,请查看日志信息！";
		}
	}
	/**
	 * 更新资产负债表数据
	 * @param dtDate
	 * @param szccode
	 * @param scurcode
	 * @param datatype
	 * @param nqmbalance
	 * @param nqmbalancermb
	 * @return
	 */
	@RequestMapping(value = "saveOneAssetDebtBalance.ajax", params = "f=WANG.0104")
	@ResponseBody
	public String saveOneAssetDebtBalance(@RequestParam("DTDATE")String dtDate,@RequestParam("SZCCODE")String szccode,@RequestParam("SCURCODE")String scurcode,
			@RequestParam("DATATYPE")String datatype,@RequestParam("NQMBALANCE")String nqmbalance,@RequestParam("NQMBALANCERMB")String nqmbalancermb) {
		String sql = "SELECT NQMBALANCE,NQMBALANCERMB FROM WANG_ASSETSDEBTS where SZCCODE=? and DTDATE=? and DATATYPE=? and SCURCODE=?";
		String updateSql = "update wang_assetsdebts set NQMBALANCE=?,NQMBALANCERMB=? where DTDATE=? and SZCCODE=? and SCURCODE=? and DATATYPE=?";
		String dictSql = "select dict_key,dict_value from jes_dictionary where dict_type=?";
		// Current balances are read before the update so that the history service receives the old
		// values alongside the new ones.
		List<Map<String,Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{szccode,dtDate,datatype,scurcode});
		Map<String, String> dictMap = JdbcSupportDAO.queryForValueMapBy2Column(dictSql, new Object[]{"WANG_DATA_TYPE"});
		// A history entry is written only when the update matched at least one row.
		int num = JdbcSupportDAO.getJdbcTemplate().update(updateSql, new Object[]{nqmbalance,nqmbalancermb,dtDate,szccode,scurcode,datatype});
		if(num>0){
			Map<String,String> fieldMap = new HashMap<String, String>();
			Map<String,String> data = new HashMap<String, String>();
			data.put("NQMBALANCE", nqmbalance);
			data.put("NQMBALANCERMB", nqmbalancermb);
			data.put("dataDate", dtDate);
			// The dictionary value is split on ";" and its last segment names the field; for
			// example "X;Y;Z" gives "Z", so NQMBALANCE is labelled "code:Z:期末余额". The lookup key
			// is the upper-cased data type.
			String[] str = dictMap.get(datatype.toUpperCase()).split(";");
			fieldMap.put("NQMBALANCE", szccode+":"+str[str.length-1]+":期末余额");
			fieldMap.put("NQMBALANCERMB", szccode+":"+str[str.length-1]+":期末余额折人民币");
			jesDataHistoryService.replateDataByMap(list,"wang_assetsdebts", data, fieldMap);
		}
		// Returns "1" whether or not any row was updated.
		return "1";
	}
	/**
	 * 审核资产负债表数据
	 * @param records
	 * @return
	 */
	@RequestMapping(value = "verifyAssetDebt.ajax", params = "f=WANG.0104")
	@ResponseBody
	public int verifyAssetDebt(@RequestBody List<Map<String,String>> records) {
		// Adds up the failure counts verifyService reports for every record, and the response is
		// that total.
		int error=0;
		for (Map<String, String> r : records) {
			int count = verifyService.verify("WANG_ASSETSDEBTS", r);
			error += count;
			String check = "1";
			// A record with any failed check gets CHECK_STAT "2", otherwise "1". Only these two
			// literals are concatenated into the SQL.
			if(count>0){
				check = "2";
			}
			StringBuffer whereSql = new StringBuffer();
			List<Object> whereArgs = new ArrayList<Object>();
			// Column names come from the first record's keys, and each record supplies its own
			// values for them, so a key missing from a record binds null. A key rejected by
			// columnName throws IllegalArgumentException out of the method.
			for(String key:records.get(0).keySet()){
				whereSql.append(" and ").append(columnName(key)).append("=?");
				whereArgs.add(r.get(key));
			}
			String updateStatSql = "update wang_assetsdebts_stat set CHECK_STAT='"+check+"' where 1=1 "+whereSql;
			JdbcSupportDAO.getJdbcTemplate().update(updateStatSql, whereArgs.toArray());
		}
		return error;
	}
	
	/**
	 * 流程操作
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="flowSwitchAssetDebt.ajax", params="f=WANG.0104")
	public String flowSwitchAssetDebt(@RequestBody Map<String, Object> map) {
		try {
			// The request body carries flowStat and kbs, a list of key maps that identify rows.
			String flowStat = (String)map.get("flowStat");
			List<Map<String, String>> kbs = (List<Map<String, String>>)map.get("kbs");
			List<Object[]> values = new ArrayList<Object[]>();
			for(Map<String, String> kb : kbs) {
				// Each parameter array starts with flowStat for FLOW_STAT=?, followed by the map's
				// values in that map's own entry order.
				List<Object> v = new LinkedList<Object>();
				// 第一个参数为流程状态
				v.add(flowStat);
				for(Map.Entry<String, String> entry : kb.entrySet()) {
					String value = entry.getValue();
					v.add(value);
				}
				values.add(v.toArray());
			}
			String whereSql="";
			// Column names follow the first map's key order, so every map must iterate the same
			// keys in the same order for values to line up with their columns.
			for(String key:kbs.get(0).keySet()){
				whereSql+=" and "+columnName(key)+" = ?";
			}
			
			String updateSql = "update wang_assetsdebts set FLOW_STAT=? where 1=1 "+whereSql;
			String updateStatSql = "update wang_assetsdebts_stat set FLOW_STAT=? where 1=1 "+whereSql;
			// The same parameter arrays drive both tables: detail rows are updated first, then the
			// summary rows with matching keys.
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(updateSql, values);
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(updateStatSql, values);
			return "流程操作通过";
		} catch (Exception e) {
			logger.error("流程操作异常", e);
			return "流程操作异常,请查看日志信息！";
		}
	}
	
	/**
	 * 导入报表文件
	 */
	@RequestMapping(value="wangImportReport.do", method=RequestMethod.POST, params="f=*.WANG0201")
	@ResponseBody
	public String importReport(HttpServletResponse response, 
	        @RequestParam("file") final MultipartFile file,
            @RequestParam("ssId") final String ssId,
	        @RequestParam("templateId") final String templateId, 
	        @RequestParam("bankId") final String bankId, 
	        @RequestParam("dataDate") final String dataDate, 
	        @RequestParam("opType") final String opType,
	        @RequestParam("dataCheck") final String dataCheck,
	        @RequestParam(value = "hasDis", required = false, defaultValue = "true") Boolean hasDis,
	        @RequestParam(value = "flowId", required = false) final String flowId,
	        @RequestParam(value = "stepId", required = false) final String stepId
	        ) {
		File tempFile = null;
		try {
			// The upload is copied into a temp file in the JES temp directory, with prefix "temp"
			// and the original file name as suffix. An I/O failure returns a JSON failure result
			// at once.
			tempFile = File.createTempFile("temp", file.getOriginalFilename(), new File(FileUtil.getJesTempDir()));
			try(FileOutputStream fo = new FileOutputStream(tempFile); InputStream fi = file.getInputStream()){
				IOUtil.copy(fi, fo);
			}
		} catch (IOException e) {
			logger.error("创建临时文件失败:", e);
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.cjlswjsb", null, "创建临时文件失败!", null)).toJson();
		}
		EasyResult4FormSubmit result = null;
		// An empty copy is reported as an unparsable file instead of being passed on.
		if(file != null && 0 < tempFile.length()) {
			// The UUID names the upload thread and is returned as the success message, so the
			// client can follow the import.
			String threadId = StringUtil.getUUID();
			try {
				wangDataWriteSubService.wangThreadUpload(templateId, bankId, dataDate, opType, tempFile, ssId, threadId, dataCheck, hasDis, flowId, stepId);
				result = new EasyResult4FormSubmit(true, threadId);
				// After the upload starts, each registered DisUpdateDataPlugin receives the
				// original multipart file and a map with the import type, template id and name,
				// data date and bank id.
				pluginService.forEach(DisUpdateDataPlugin.class,
                        new PluginCaller<DisUpdateDataPlugin>() {
                    		@Override
                    		public void call(final DisUpdateDataPlugin plugin) {
            		            Map<String,String> map = new HashMap<String,String>();
            		            DisTemplateInfo template = commonService.getTemplate(templateId);
            		            map.put("importType", opType);
            		            map.put("templateId", templateId);
            		            map.put("dataDate", dataDate);
            		            map.put("bankId", bankId);
            		            map.put("templateName", template.getTemplateName());
                    			plugin.InsertExcel(file,map);
                    		}
	               });
			} catch (Exception e) {
				logger.error("报表模板导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.wfjxdrwj", null, "无法解析导入文件!", null));
		}
		return result.toJson();
	}
	
	/**
	 * 校验列名只包含字母、数字和下划线
	 * @param key
	 * @return
	 */
	private static String columnName(String key) {
		// Accepts a letter or underscore followed by letters, digits or underscores, so request
		// keys appended into SQL stay plain identifiers. "SZCCODE" passes, while "1A" or "a;b"
		// throws IllegalArgumentException.
		if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Invalid column name: " + key);
		}
		return key;
	}
	
}
