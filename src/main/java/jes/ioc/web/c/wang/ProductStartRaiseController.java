/*
 * Serves the pages and AJAX calls for entering, auditing, saving, verifying and summarising a
 * product's start-of-raise amounts, kept as one row per product, institution, customer type and
 * currency in wang_proinceptraise. The two page actions fill a map with flags and field metadata
 * and render a shared register template. The list endpoints page through rows with MyBatis
 * RowBounds and report a matching count. Writes go straight through JdbcTemplate, and singleVerify
 * chains insert-or-update, history recording and verification. The statistics endpoints group
 * amounts by area and currency and put a national total first.
 */
package jes.ioc.web.c.wang;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.wang.AreaInstMappingMapper;
import jes.ioc.dao.wang.ProductMapperDao;
import jes.ioc.s.wang.AreaInstMappingService;
import jes.ioc.s.wang.CurrRateService;
import jes.ioc.s.wang.VerifyService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesDataHistoryService;
import jes.tools.EasyMap;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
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
public class ProductStartRaiseController {
	private static final Logger logger = Logger.getLogger(ProductStartRaiseController.class);
	@Autowired
	private ProductMapperDao productMapper;
	@Autowired
	private DictionaryMapper dictionaryMapper;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private VerifyService verifyService;
	@Autowired
	private CurrRateService currRateService;
	@Autowired
	private AreaInstMappingService areaInstMappingService;
	@Autowired
	private AreaInstMappingMapper areaInstMappingMapper;
	@Autowired
	private JesDataHistoryService jesDataHistoryService;

	/**
	 * Column code to display label for the product grid; RAISECOUNT and the three status columns
	 * in PRO_VIEW_FIELDS have no entry here.
	 */
	private final Map<String, String> PRO_FIELDS_MAP = MapUtil.mapAnything("PCODE", "产品代码", "POUTCODE", "发起机构内部产品代码", "PNAME", "产品名称", "SZCCCODE", "资产池代码", "PORGCODE", "发起机构代码", "CPBEGINDATE", "起始日期", "MJBEGINDATE", "募集起始日期");

	/**
	 * Columns shown in the product list grid, in display order, passed as viewFields to both page
	 * actions.
	 */
	private final List<String> PRO_VIEW_FIELDS = ListUtil.makeList("PCODE", "POUTCODE", "PORGCODE", "PNAME", "SZCCCODE", "CPBEGINDATE", "MJBEGINDATE", "ACHECKSTAT", "AFLOWSTAT", "APATCHSTAT", "RAISECOUNT");

	/**
	 * Field descriptors (id, label, code, input type text or date, prefix) given to the register
	 * template as its columns; built once in the static block and shared by both pages.
	 */
	private static List<Object> COLUMNS = null;

	/**
	 * Labels for the editable raise fields, handed to the history service in singleVerify together
	 * with the changed record.
	 */
	private static Map<String, String> fieldMap = new HashMap<String, String>();

	static {
		Map<String, String> map1 = MapUtil.mapAnything("id", "PCODE", "name", "产品代码", "code", "PCODE", "type", "text", "prefix", "A");

		Map<String, String> map2 = MapUtil.mapAnything("id", "POUTCODE", "name", "发起机构内部产品代码", "code", "POUTCODE", "type", "text", "prefix", "A");

		Map<String, String> map3 = MapUtil.mapAnything("id", "PNAME", "name", "产品名称", "code", "PNAME", "type", "text", "prefix", "A");

		Map<String, String> map4 = MapUtil.mapAnything("id", "SZCCCODE", "name", "资产池代码", "code", "SZCCCODE", "type", "text", "prefix", "A");

		Map<String, String> map5 = MapUtil.mapAnything("id", "PORGCODE", "name", "发起机构代码", "code", "PORGCODE", "type", "text", "prefix", "A");

		Map<String, String> map6 = MapUtil.mapAnything("id", "CPBEGINDATE", "name", "起始日期", "code", "CPBEGINDATE", "type", "date", "prefix", "A");

		Map<String, String> map7 = MapUtil.mapAnything("id", "MJBEGINDATE", "name", "募集起始日期", "code", "MJBEGINDATE", "type", "date", "prefix", "A");

		// Order here is the order the descriptors reach the template.
		COLUMNS = ListUtil.makeList(map1, map2, map3, map4, map5, map6, map7);

		fieldMap.put("INSTCODE", "机构");
		fieldMap.put("CUSTYPE", "客户类型");
		fieldMap.put("CURCODE", "币种");
		fieldMap.put("NMONEY", "起始募集金额");
		fieldMap.put("NMONEYRMB", "起始募集金额折人民币");
		fieldMap.put("NQUO", "起始募集份额");
	}

	/**
	 * Entry page for recording raise data: the toolbar and query stay visible, the register, audit
	 * and update actions are hidden, and isStartRaiseAudit is false.
	 */
	@RequestMapping(value = { "productStartRaise.do" }, params = { "f=WANG.0103" })
	public String productStartRaise(ModelMap mm) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "起始募集信息录入");
		map.put("viewFields", PRO_VIEW_FIELDS);
		map.put("registerStoreUrl", "listProStartRaiseFirst.ajax?f=WANG.0103");
		map.put("columns", COLUMNS);
		map.put("fieldsMap", PRO_FIELDS_MAP);

		map.put("toolbarHidden", false);
		map.put("queryHidden", false);
		map.put("registerHidden", true);
		map.put("auditHidden", true);
		map.put("updateHidden", true);
		map.put("lookupHidden", true);
		map.put("termUpdateHidden", true);
		map.put("termlookupHidden", true);
		map.put("termlookupPruductHidden", true);
		map.put("startRaisehidden", false);
		map.put("isStartRaiseAudit", false);
		map.put("view", true);
		map.put("view1", false);

		map.put("ssId", "WANG");
		map.put("templateId", "WANG_PRODUCTREGIST");
		// The log window and verify window snippets are merged with the map as it stands at that
		// moment, and their output is stored back in it, so the final infoRegister merge can embed
		// both.
		map.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", map));

		map.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js", map));

		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/infoRegister.js", map));
		return "nojspDownload";
	}

	/**
	 * Audit variant of the same screen: audit is shown, isStartRaiseAudit is true and view/view1
	 * are swapped. It loads its grid from the same WANG.0103 list URL and adds no log or verify
	 * snippets.
	 */
	@RequestMapping(value = { "proStartRaiseAudit.do" }, params = { "f=WANG.0203" })
	public String proStartRaiseAudit(ModelMap mm) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "起始募集信息审核");
		map.put("viewFields", PRO_VIEW_FIELDS);
		map.put("registerStoreUrl", "listProStartRaiseFirst.ajax?f=WANG.0103");
		map.put("fieldsMap", PRO_FIELDS_MAP);
		map.put("columns", COLUMNS);

		map.put("toolbarHidden", false);
		map.put("queryHidden", false);
		map.put("registerHidden", true);
		map.put("auditHidden", false);
		map.put("updateHidden", true);
		map.put("lookupHidden", true);
		map.put("termUpdateHidden", true);
		map.put("termlookupHidden", true);
		map.put("termlookupPruductHidden", true);
		map.put("startRaisehidden", false);
		map.put("isStartRaiseAudit", true);
		map.put("view", false);
		map.put("view1", true);
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/infoRegister.js", map));
		return "nojspDownload";
	}

	@ResponseBody
	@RequestMapping(value = { "listProStartRaiseFirst.ajax" }, params = { "f=WANG.0103" })
	public HashMap<String, Object> listProducts(@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam Map<String, String> conditionMap) {
		List<Map<String, String>> startRaises = productMapper.listProSRFirstPage(new RowBounds(start, limit), conditionMap);
		int count = productMapper.listProSRFirstCount(conditionMap);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("datas", startRaises);
		hashMap.put("total", count);
		return hashMap;
	}

	@RequestMapping(value = { "getProStartRaisePage.do" }, params = { "f=WANG.0103" })
	@ResponseBody
	public String getProductStartRaise(@RequestParam("pcode") String pcode, @RequestParam("poutcode") String poutcode, @RequestParam("isAudit") Boolean isAudit) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pcode", pcode);
		params.put("poutcode", poutcode);
		params.put("WANG_CUSTTYPE", dictionaryService.getDictMapFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("currMap", dictionaryService.getDictMapFromCache("WANG_CURR"));
		params.put("areaInsts", areaInstMappingMapper.selectAreaInsts());
		// Merged before isAudit and flows are added, so the verify snippet sees only the keys set
		// above.
		params.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js", params));
		params.put("isAudit", isAudit);
		if (isAudit) {
			Map<String, String> basePass = MapUtil.mapAnything("tooltip", "通过", "iconCls", "flag-green-icon", "tableName", "WANG_PROINCEPTRAISE", "flowStat", "3", "isPass", true);

			Map<String, String> baseNotPass = MapUtil.mapAnything("tooltip", "不通过", "iconCls", "flag-red-icon", "tableName", "WANG_PROINCEPTRAISE", "flowStat", "2", "isPass", false);

			params.put("flows", ListUtil.makeList(basePass, baseNotPass));
		}
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/proStartRaise.js", params);
	}

	@ResponseBody
	@RequestMapping(value = { "listProStartRaises.ajax" }, params = { "f=WANG.0103" })
	public HashMap<String, Object> listProStartRaises(@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam Map<String, String> conditionMap) {
		List<Map<String, String>> raises = productMapper.listProStartRaises(new RowBounds(start, limit), conditionMap);
		int count = productMapper.listProStartRaiseCount(conditionMap);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("datas", raises);
		hashMap.put("total", count);
		return hashMap;
	}

	@RequestMapping(value = { "getProStartRaiseUpdatePage.do" }, params = { "f=WANG.0103" })
	@ResponseBody
	public String getProStartRaiseUpdatePage(@RequestParam Map<String, String> sr, @RequestParam(value = "hidden", required = false) Boolean hidden, @RequestParam(value = "readOnly2", required = false) Boolean readOnly2) {
		String pcode = sr.get("PCODE");
		String instCode = sr.get("INSTCODE");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", StringUtil.isEmpty(instCode) ? "业务数据新增" : "业务数据修改");
		params.put("currList", this.currRateService.getProductCurr(pcode, "1"));

		params.put("rateMap", this.currRateService.getDefaultCurrRate(pcode, "2"));
		params.put("areaInsts", areaInstMappingMapper.selectAreaInsts());
		params.put("WANG_CUSTTYPE", dictionaryService.getDictListFromCache("WANG_PRODUCTCUSTTYPE"));
		params.put("saveUrl", StringUtil.isEmpty(instCode) ? "insertProStartRaise.ajax?f=WANG.0103" : "updateProStartRaise.ajax?f=WANG.0103");

		params.put("readOnly", false);
		if (!StringUtil.isEmpty(instCode)) {
			params.put("dataKey", getStartRaiseKey(sr));
			params.put("startRaise", sr);
			params.put("readOnly", true);
		}
		params.put("pcode", pcode);
		params.put("poutcode", sr.get("POUTCODE"));
		// The optional flags default to false when absent so the template always receives a value.
		params.put("hidden", StringUtil.isEmpty(hidden) ? false : hidden);
		params.put("readOnly2", StringUtil.isEmpty(readOnly2) ? false : readOnly2);

		// fillMemoWin is merged after all flags are set, and dataFillSm after fillMemoWin, so each
		// later snippet can use what the earlier steps placed in params.
		params.put("fillMemoWin", TextTemplateUtil.mergingByClassPath("/vm/pub/fillMemoWin.js", params));

		params.put("dataFillSm", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/dataFillSm.js", params));

		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/proStartRaiseUpdate.js", params);
	}

	@RequestMapping(value = { "insertProStartRaise.ajax" }, params = { "f=WANG.0103" })
	@ResponseBody
	public EasyResult4FormSubmit insertProStartRaise(@RequestParam Map<String, String> data) {
		try {
			// A row with the same PCODE, INSTCODE, CUSTYPE and CURCODE makes the insert stop with
			// a duplicate message.
			Map<String, String> startRaise = this.productMapper.selectProStartRaiseByKey(data.get("PCODE"), data.get("INSTCODE"), data.get("CUSTYPE"), data.get("CURCODE"));

			if (!StringUtil.isEmpty(startRaise)) {
				return new EasyResult4FormSubmit(false, "该产品起始募集信息已经添加！");
			}
			// New rows start with all three status columns at 0; adding them also means at least
			// three columns always pass the filter below, so the leading comma removed by
			// deleteCharAt(0) is always there.
			data.put("CHECK_STAT", "0");
			data.put("FLOW_STAT", "0");
			data.put("PATCH_STAT", "0");

			StringBuffer pfStr = new StringBuffer();
			StringBuffer pvStr = new StringBuffer();
			List<Object> values = new LinkedList<Object>();

			// The dispatch parameter f is not a table column and is removed before columns are
			// collected.
			data.remove("f");
			for (String pf : data.keySet()) {
				String value = data.get(pf);
				// only plain column names go into the statement, values are bound as parameters
				if (!StringUtil.isEmpty(value) && pf.matches("\\w+")) {
					pfStr.append("," + pf);
					pvStr.append(",?");
					values.add(value);
				}
			}
			pvStr = pvStr.deleteCharAt(0);
			pfStr = pfStr.deleteCharAt(0);
			// For fields PCODE and NMONEY plus the three status values this yields
			// "(PCODE,NMONEY,CHECK_STAT,FLOW_STAT,PATCH_STAT) values (?,?,?,?,?)", in the map's
			// iteration order; empty fields are left out of the statement.
			String startRaiseSql = "insert into wang_proinceptraise (" + pfStr + ") values (" + pvStr + ")";
			JdbcSupportDAO.getJdbcTemplate().update(startRaiseSql, values.toArray());

			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "新增产品起始募集信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", getStartRaiseKey(data)));
			return r;
		} catch (Exception e) {
			logger.error("新增产品起始募集信息异常", e);
		}

		return new EasyResult4FormSubmit(false, "新增产品起始募集信息异常,请查看日志信息！");
	}

	@RequestMapping(value = { "updateProStartRaise.ajax" }, params = { "f=WANG.0103" })
	@ResponseBody
	public EasyResult4FormSubmit updateProStartRaise(@RequestParam Map<String, String> d) {
		try {
			String startRaiseSql = "update  wang_proinceptraise set NMONEY=?,NMONEYRMB=?,NQUO=? where PCODE=? AND INSTCODE=? AND CUSTYPE=? AND CURCODE=? ";
			JdbcSupportDAO.getJdbcTemplate().update(startRaiseSql, new Object[] { d.get("NMONEY"), d.get("NMONEYRMB"), d.get("NQUO"), d.get("PCODE"), d.get("INSTCODE"), d.get("CUSTYPE"), d.get("CURCODE") });

			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "修改产品起始募集信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", getStartRaiseKey(d)));
			return r;
		} catch (Exception e) {
			logger.error("修改产品起始募集信息异常", e);
		}

		return new EasyResult4FormSubmit(false, "修改产品起始募集信息异常,请查看日志信息！");
	}

	@RequestMapping(value = { "deleteProStartRaise.ajax" }, params = { "f=WANG.0103" })
	@ResponseBody
	public String deleteProStartRaise(@RequestParam Map<String, String> d) {
		try {
			String startRaiseSql = "delete  wang_proinceptraise where PCODE=? AND INSTCODE=? AND CUSTYPE=? AND CURCODE=? ";
			JdbcSupportDAO.getJdbcTemplate().update(startRaiseSql, new Object[] { d.get("PCODE"), d.get("INSTCODE"), d.get("CUSTYPE"), d.get("CURCODE") });

			return "删除起始募集信息成功";
		} catch (Exception e) {
			logger.error("删除起始募集信息异常", e);
		}
		return "删除起始募集信息异常,请查看日志信息！";
	}

	@RequestMapping(value = { "startRaiseSingleVerify.ajax" }, params = { "f=WANG.0103" })
	@ResponseBody
	public EasyResult4FormSubmit singleVerify(@RequestParam Map<String, String> d) {
		String sql = "select pcode, instcode, custype, curcode, nmoney, nmoneyrmb, nquo, poutcode from wang_proinceptraise where pcode=?";
		// quotes in the product code are doubled so it stays one SQL literal
		String dateSql = "select mjbegindate from wang_product where pcode='" + String.valueOf(d.get("PCODE")).replace("'", "''") + "'";
		// Read before the write, so the list holds the product's rows as they were before this
		// change.
		List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[] { d.get("PCODE") });
		String dt = JdbcSupportDAO.queryForString(dateSql);
		EasyResult4FormSubmit result = null;
		String pcode = d.get("PCODE");
		String instCode = d.get("INSTCODE");
		String custype = d.get("CUSTYPE");
		String curcode = d.get("CURCODE");
		Map<String, String> startRaise = this.productMapper.selectProStartRaiseByKey(pcode, instCode, custype, curcode);
		if (StringUtil.isEmpty(startRaise)) {
			// The insert and update handlers are called directly, so their messages and dataKey
			// come back to the client unless verification replaces the message.
			result = insertProStartRaise(d);
		} else {
			result = updateProStartRaise(d);
		}
		if (result.isSuccess()) {
			// The product's raise start date travels to the history service inside the record map.
			d.put("dataDate", dt);
			jesDataHistoryService.replateDataByMap(list, "wang_proinceptraise", d, fieldMap);
			try {
				Map<String, String> bks = MapUtil.mapAnything("INSTCODE", instCode, "CUSTYPE", custype, "PCODE", pcode, "CURCODE", curcode);
				this.verifyService.verify("WANG_PROINCEPTRAISE", bks);
				result.setMsg("校验完成！");
			} catch (Exception e) {
				// A verification error turns the result into a failure, but the write made above
				// is not undone here.
				result.setSuccess(false);
				result.setMsg("校验时出错！");
				logger.error("校验时出错:", e);
			}
		}
		return result;
	}

	@RequestMapping(value = { "getRaiseStatisticsPage.do" }, params = { "f=WANG.0103" })
	@ResponseBody
	public String getRaiseStatisticsPage(@RequestParam("pcode") String pcode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pcode", pcode);

		List<String> viewFields = ListUtil.makeList("AREAID", "STATISTICS");

		Map<String, Map<String, String>> currMap = this.dictionaryService.getDictMapFromCache("WANG_CURR");
		List<String> currCodes = this.productMapper.selectCurrByType(pcode, "1");

		Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
		for (String c : currCodes) {
			// Labels come from the WANG_CURR dictionary entry's value; a code missing from that
			// dictionary would make get return null here.
			fieldsMap.put(c, currMap.get(c).get("value"));
			viewFields.add(c);
			if (!"CNY".equals(c)) {
				fieldsMap.put(c + "_2CNY", currMap.get(c).get("value") + "折人民币");

				viewFields.add(c + "_2CNY");
			}
		}
		params.put("fieldsMap", fieldsMap);
		params.put("viewFields", viewFields);
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/proStartRaiseStatistics.js", params);
	}

	@RequestMapping(value = { "getRaiseStatistics.ajax" }, params = { "f=WANG.0103" })
	@ResponseBody
	public List<Map<String, Object>> getRaiseStatistics(@RequestParam("pcode") String pcode, @RequestParam("cusType") String cusType) {
		List<Map<String, Object>> rsList = this.productMapper.selectProStartRaiseByPcode2(pcode);
		Map<String, String> instAreaMap = this.areaInstMappingService.getInstAreaMapping();
		List<Map<String, String>> currs = this.currRateService.getProductCurr(pcode, "1");

		Map<String, Map<String, BigDecimal>> areaValueMap = new HashMap<String, Map<String, BigDecimal>>();

		for (Map<String, Object> map : rsList) {
			String instId = (String) map.get("INSTCODE");
			String areaId = instAreaMap.get(instId);

			if (cusType.equals(map.get("CUSTYPE"))) {
				getValueByArea(currs, areaValueMap, map, areaId);
			}
		}
		List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
		Map<String, Object> countryValue = new HashMap<String, Object>();
		Map<String, Map<String, String>> areaMap = this.dictionaryService.getDictMapFromCache("WANG_AREA");
		for (Map.Entry<String, Map<String, BigDecimal>> entry : areaValueMap.entrySet()) {
			Map<String, Object> m = new HashMap<String, Object>();
			// Area codes are shown by their WANG_AREA dictionary label.
			m.put("AREAID", areaMap.get(entry.getKey()).get("value"));
			m.putAll(entry.getValue());
			result.add(m);

			// Adds every area's values into the national row key by key, STATISTICS included.
			for (Map.Entry<String, BigDecimal> en : entry.getValue().entrySet()) {
				if (countryValue.containsKey(en.getKey())) {
					BigDecimal value = (BigDecimal) countryValue.get(en.getKey());
					countryValue.put(en.getKey(), value.add(en.getValue()));
				} else {
					countryValue.put(en.getKey(), en.getValue());
				}
			}
		}
		// With no matching rows the result is an empty list and no total row is added.
		if (areaValueMap.entrySet().size() > 0) {
			// Dictionary entry 000000 supplies the label for the national total row.
			countryValue.put("AREAID", areaMap.get("000000").get("value"));
			result.add(0, countryValue);
		}
		return result;
	}

	/**
	 * Adds one row's amounts into its area's totals. The first row for an area creates an entry
	 * with every product currency and its _2CNY key set to zero, except that the row's own
	 * currency takes its amounts; later rows add to their currency's keys. With currencies CNY and
	 * USD, a USD row of 100 (700 in RMB) and then a CNY row of 50 give CNY=50, CNY_2CNY=50,
	 * USD=100, USD_2CNY=700, STATISTICS=750.
	 */
	private void getValueByArea(List<Map<String, String>> currs, Map<String, Map<String, BigDecimal>> areaValueMap, Map<String, Object> map, String areaId) {
		// An amount saved empty is NULL in the row and counts as zero.
		if (map.get("NMONEY") == null) {
			map.put("NMONEY", BigDecimal.ZERO);
		}
		if (map.get("NMONEYRMB") == null) {
			map.put("NMONEYRMB", BigDecimal.ZERO);
		}
		if (!areaValueMap.containsKey(areaId)) {
			Map<String, BigDecimal> v = new HashMap<String, BigDecimal>();
			BigDecimal statistics = BigDecimal.ZERO;
			for (Map<String, String> c : currs) {
				String key = c.get("key");
				v.put(key, key.equals(map.get("CURCODE")) ? (BigDecimal) map.get("NMONEY") : BigDecimal.ZERO);
				v.put(key + "_2CNY", key.equals(map.get("CURCODE")) ? (BigDecimal) map.get("NMONEYRMB") : BigDecimal.ZERO);

				// STATISTICS sums only the RMB amounts, so different currencies can be added
				// together.
				statistics = statistics.add(v.get(key + "_2CNY"));
			}
			v.put("STATISTICS", statistics);
			areaValueMap.put(areaId, v);
		} else {
			Map<String, BigDecimal> m = areaValueMap.get(areaId);
			String curr = (String) map.get("CURCODE");
			m.put(curr, m.get(curr).add((BigDecimal) map.get("NMONEY")));

			m.put(curr + "_2CNY", m.get(curr + "_2CNY").add((BigDecimal) map.get("NMONEYRMB")));

			// Rows after the first add their RMB amount to STATISTICS directly, the same way the
			// first row's amount entered it through the loop.
			m.put("STATISTICS", m.get("STATISTICS").add((BigDecimal) map.get("NMONEYRMB")));
		}
	}

	/**
	 * Joins the key fields in INSTCODE, CUSTYPE, PCODE, CURCODE order, e.g. "I1,C1,P1,USD"; a
	 * missing field appears as the text null.
	 */
	private String getStartRaiseKey(Map<String, String> startRaise) {
		return startRaise.get("INSTCODE") + "," + startRaise.get("CUSTYPE") + "," + startRaise.get("PCODE") + "," + startRaise.get("CURCODE");
	}
}
