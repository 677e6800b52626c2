/*
 * Spring MVC controller for asset pool records: it renders the register and audit pages and serves
 * the ajax calls those pages make for listing, editing, deleting, verifying, switching flow state
 * and storing termination rows. The two page methods fill a parameter map with the endpoint URLs
 * of this controller and merge it into classpath templates, so the browser calls back into the
 * other methods here. Row access goes through the injected mappers and, where table or column
 * names come from the request, through JdbcTemplate with SQL built at runtime. KEY_COLUMNS and
 * TERM_COLUMNS are shared allowlists that checkNames applies before such names are put into SQL.
 * filedMap turns column codes into display labels for change history and verification results.
 */
package jes.ioc.web.c.wang;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jes.ioc.dao.wang.AreaInstMappingMapper;
import jes.ioc.dao.wang.AssetsPoolMapper;
import jes.ioc.dao.wang.AssetsPoolTermMapper;
import jes.ioc.s.wang.WangDataWriteSubService;
import jes.ioc.s.wang.VerifyService;
import jes.pub.entity.DataHistory;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesDataHistoryService;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.wang.entity.AssetsPool;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AssetsPoolController {
	private static final Logger logger = Logger.getLogger(AssetsPoolController.class);
	@Autowired
	private AssetsPoolMapper assetsPoolMapper;
	@Autowired
	private AssetsPoolTermMapper assetsPoolTermMapper;
	@Autowired
	private VerifyService verifyService;
	@Autowired
	private WangDataWriteSubService wangDataWriteSubService;
	@Autowired
	private AreaInstMappingMapper areaInstMappingMapper;
	@Autowired
	private JesDataHistoryService jesDataHistoryService;
	/**
	 * Labels for the five user-editable columns, handed to both page templates as fieldsMap; it
	 * holds the same pairs as filedMap.
	 */
	private final Map<String, String> FIELDS_MAP = MapUtil.mapAnything("SCODE", "资产池代码", "SORGCODE", "发起机构代码",
			"SNAME", "资产池名称", "BEGINDATE", "起始日期", "INSIDECODE", "资产池内部代码");

	/**
	 * Columns the page is told to show, passed as viewFields; it lists the five editable columns
	 * plus the status columns and ENDDATE.
	 */
	private final List<String> VIEW_FIELDS = ListUtil.makeList("SCODE", "SORGCODE", "SNAME", "BEGINDATE", "INSIDECODE",
			"ACHECKSTAT", "AFLOWSTAT", "APATCHSTAT", "ENDDATE", "TCHECKSTAT", "TFLOWSTAT", "TPATCHSTAT");

	/**
	 * Static and filled once in the static block; a column code outside the five registered keys
	 * looks up to null, both in getVerifyInfos and in the history entries written by singleVerify.
	 */
	private static Map<String, String> filedMap = new HashMap<String, String>();// 字段名映射
	// 页面交给校验和流程操作的表及其主键列（各页面的 baseTableName、baseKey 和 flows），其它表名和列名不接受
	private static final Map<String, List<String>> KEY_COLUMNS = MapUtil.mapAnything(
			"WANG_ASSETSPOOL", ListUtil.makeList("SCODE"), "WANG_ASSETSPOOLTERM", ListUtil.makeList("SCODE"),
			"WANG_PRODUCT", ListUtil.makeList("PCODE"), "WANG_PROTERM", ListUtil.makeList("PCODE"),
			"WANG_PROINCEPTRAISE", ListUtil.makeList("PCODE", "INSTCODE", "CUSTYPE", "CURCODE"),
			"WANG_PRO_CAPITAL_RAISE", ListUtil.makeList("PDATE", "PCODE", "PINSTCODE", "NCUSTYPE", "PCURCODE"));
	// 页面交给终止信息的表及其列（termTableName、baseKey 和 termKey）
	private static final Map<String, List<String>> TERM_COLUMNS = MapUtil.mapAnything(
			"WANG_ASSETSPOOLTERM", ListUtil.makeList("SCODE", "ENDDATE"), "WANG_PROTERM", ListUtil.makeList("PCODE", "ENDDATE"));
	/**
	 * Grid column definitions assigned in the static block below; each entry carries id, name,
	 * code, type and prefix keys for the template.
	 */
	private static List<Object> COLUMNS = null;
	// 表格要显示的列定义

	static {
		// Each map describes one editable column; BEGINDATE is the only one with type date, the
		// rest are text.
		Map<String, String> map1 = MapUtil.mapAnything("id", "SCODE", "name", "资产池代码", "code", "SCODE", "type", "text",
				"prefix", "A");
		Map<String, String> map2 = MapUtil.mapAnything("id", "SORGCODE", "name", "发起机构代码", "code", "SORGCODE", "type",
				"text", "prefix", "A");
		Map<String, String> map3 = MapUtil
				.mapAnything("id", "SNAME", "name", "资产池名称", "code", "SNAME", "type", "text", "prefix", "A");
		Map<String, String> map4 = MapUtil.mapAnything("id", "BEGINDATE", "name", "起始日期", "code", "BEGINDATE", "type",
				"date", "prefix", "A");
		Map<String, String> map5 = MapUtil.mapAnything("id", "INSIDECODE", "name", "资产池内部代码", "code", "INSIDECODE",
				"type", "text", "prefix", "A");
		COLUMNS = ListUtil.makeList(map1, map2, map3, map4, map5);
		filedMap.put("SCODE", "资产池代码");
		filedMap.put("SORGCODE", "发起机构代码");
		filedMap.put("SNAME", "资产池名称");
		filedMap.put("BEGINDATE", "起始日期");
		filedMap.put("INSIDECODE", "资产池内部代码");
	}

	/**
	 * Register page: every button group is shown except the start-raise and product term lookup
	 * buttons, and the delete, update page and store URLs point back at the f=WANG.0101 endpoints
	 * of this controller.
	 */
	@RequestMapping(value = "assetsPoolRegister.do", params = { "f=WANG.0101" })
	public String assetsPoolRegister(ModelMap mm) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "资产池注册");
		map.put("viewFields", VIEW_FIELDS);
		map.put("registerStoreUrl", "listAssetsPools.ajax?f=WANG.0101");
		map.put("columns", COLUMNS);
		map.put("fieldsMap", FIELDS_MAP);// 要显示的字段 汉化注册有设置
		map.put("baseTableName", "WANG_ASSETSPOOL");
		map.put("baseKey", "SCODE");
		map.put("getUpdatePage", "getAssetsPoolUpdatePage.do?f=WANG.0101");
		map.put("deleteUrl", "deleteAssetsPool.ajax?f=WANG.0101");
		map.put("termKey", "ENDDATE");
		map.put("termTableName", "WANG_ASSETSPOOLTERM");
		map.put("toolbarHidden", false);
		map.put("queryHidden", false);
		map.put("registerHidden", false);
		map.put("auditHidden", false);
		map.put("updateHidden", false);
		map.put("lookupHidden", false);
		map.put("termUpdateHidden", false);
		map.put("termlookupHidden", false);
		map.put("termlookupPruductHidden", true);
		map.put("startRaisehidden", true);// 发起设立相关按钮
		map.put("isStartRaiseAudit", false);// 是否发起登记自动生成产品信息处的按钮
		map.put("view", true);// 是否使用界面配置，ture:使用
		map.put("view1", true);// 是否使用界面配置，ture:使用
		map.put("ssId", "WANG");
		map.put("templateId", "WANG_ASSETSPOOL");

		// 以下为公用部分
		map.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", map));
		// The two helper fragments are merged first and stored in the same map, so infoRegister.js
		// can embed them when it is merged on the next line.
		map.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js", map));
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/infoRegister.js", map));

		// The returned view name only wraps the generated script, which travels in the model under
		// content.
		return "nojspDownload";
	}

	/**
	 * Audit page: it uses the same store and key settings as the register page but hides the
	 * register, update and term update buttons and adds the flow buttons.
	 */
	@RequestMapping(value = "assetsPoolAudit.do", params = { "f=WANG.0201" })
	public String assetsPoolAudit(ModelMap mm) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "资产池审核");
		map.put("viewFields", VIEW_FIELDS);
		map.put("registerStoreUrl", "listAssetsPools.ajax?f=WANG.0101");
		map.put("columns", COLUMNS);
		map.put("fieldsMap", FIELDS_MAP);// 要显示的字段 汉化注册有设置
		map.put("baseTableName", "WANG_ASSETSPOOL");
		map.put("baseKey", "SCODE");
		map.put("getUpdatePage", "getAssetsPoolUpdatePage.do?f=WANG.0101");
		map.put("deleteUrl", "deleteAssetsPool.ajax?f=WANG.0101");
		map.put("termKey", "ENDDATE");
		map.put("termTableName", "WANG_ASSETSPOOLTERM");
		map.put("toolbarHidden", false);
		map.put("queryHidden", false);
		map.put("registerHidden", true);
		map.put("auditHidden", false);
		map.put("updateHidden", true);
		map.put("lookupHidden", false);
		map.put("termUpdateHidden", true);
		map.put("termlookupHidden", false);
		map.put("termlookupPruductHidden", true);
		map.put("startRaisehidden", true);// 发起设立相关按钮
		map.put("isStartRaiseAudit", false);// 是否发起登记自动生成产品信息处的按钮
		map.put("view", true);// 是否使用界面配置，ture:使用
		map.put("view1", true);// 是否使用界面配置，ture:使用

		// 流程配置
		Map<String, String> basePass = MapUtil.mapAnything("isBase", true, "tooltip", "基本通过", "iconCls",
				"flag-green-icon", "tableName", "WANG_ASSETSPOOL", "flowStat", "3", "isPass", true);

		Map<String, String> baseNotPass = MapUtil.mapAnything("isBase", true, "tooltip", "基本退回", "iconCls",
				"flag-red-icon", "tableName", "WANG_ASSETSPOOL", "flowStat", "2", "isPass", false);

		Map<String, String> termPass = MapUtil.mapAnything("isBase", false, "tooltip", "终止通过", "iconCls",
				"flag-green-icon", "tableName", "WANG_ASSETSPOOLTERM", "flowStat", "3", "isPass", true);

		Map<String, String> termNotPass = MapUtil.mapAnything("isBase", false, "tooltip", "终止退回", "iconCls",
				"flag-red-icon", "tableName", "WANG_ASSETSPOOLTERM", "flowStat", "2", "isPass", false);
		// Each flow pairs a table with flow stat 3 to pass or 2 to return; both table names are
		// keys of KEY_COLUMNS, the allowlist that flowSwitch checks against.
		map.put("flows", ListUtil.makeList(basePass, baseNotPass, termPass, termNotPass));

		// 以下为公用部分
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/infoRegister.js", map));

		return "nojspDownload";
	}

	@ResponseBody
	@RequestMapping(value = "listAssetsPools.ajax", params = { "f=WANG.0101" })
	public HashMap<String, Object> listAssetsPools(@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> conditionMap) {
		// RowBounds paging is applied by MyBatis, so start=20 and limit=10 return the 21st to 30th
		// matching rows; conditionMap receives every request parameter, start, limit and f
		// included.
		List<Map<String, String>> assetsPools = assetsPoolMapper.getAssetsPoolsByPage(new RowBounds(start, limit),
				conditionMap);
		// The count uses the same conditions without paging, giving the grid its total.
		int count = assetsPoolMapper.getAssetsPoolsCount(conditionMap);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("datas", assetsPools);
		hashMap.put("total", count);

		return hashMap;
	}

	/**
	 * An empty baseKey produces a blank add form that posts to insertAssetsPool; otherwise the row
	 * is loaded by primary key and the form posts to updateAssetsPool.
	 */
	@RequestMapping(value = "getAssetsPoolUpdatePage.do", params = { "f=WANG.0101" })
	@ResponseBody
	public String getAssetsPoolUpdatePage(@RequestParam(value = "baseKey", required = false) String baseKey,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "readOnly", required = false) Boolean readOnly) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", StringUtil.isEmpty(baseKey) ? "业务数据新增" : "业务数据修改");
		params.put("saveUrl",
				StringUtil.isEmpty(baseKey) ? "insertAssetsPool.ajax?f=WANG.0101" : "updateAssetsPool.ajax?f=WANG.0101");

		if (!StringUtil.isEmpty(baseKey)) {
			params.put("dataKey", baseKey);
			params.put("assetsPool", assetsPoolMapper.selectMapByPrimaryKey(baseKey));
		}
		params.put("areaInsts", areaInstMappingMapper.selectAreaStdInsts());
		// Both flags fall back to false when StringUtil.isEmpty reports them empty.
		params.put("hidden", StringUtil.isEmpty(hidden) ? false : hidden);
		params.put("readOnly", StringUtil.isEmpty(readOnly) ? false : readOnly);
		// Fragments are merged into params before the main template so that assetsPoolUpdate.js
		// can embed them.
		params.put("fillMemoWin", TextTemplateUtil.mergingByClassPath("/vm/pub/fillMemoWin.js", params));
		params.put("dataFillSm", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/dataFillSm.js", params));
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/assetsPoolUpdate.js", params);

	}

	/**
	 * Synchronized so that calls through this controller instance cannot both read the same
	 * highest sequence in getScode before either row is inserted; the code is generated here, and
	 * any value sent for it is replaced.
	 */
	@RequestMapping(value = "insertAssetsPool.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public synchronized EasyResult4FormSubmit insertAssetsPool(AssetsPool ap) {
		try {
			String scode = getScode(ap.getSorgcode());
			ap.setScode(scode);
			// New rows start with check, flow and patch status all "0".
			ap.setCheckStat("0");
			ap.setFlowStat("0");
			ap.setPatchStat("0");
			assetsPoolMapper.insertSelective(ap);
			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "新增资产池基本信息成功！");
			// dataKey returns the generated code so the page can refer to the new row.
			r.setResult(new EasyMap().putValue("dataKey", scode));

			return r;
		} catch (Exception e) {
			// Any exception, a duplicate key included, is logged and turned into a failure result
			// instead of propagating.
			logger.error("新增资产池基本信息异常", e);
			return new EasyResult4FormSubmit(false, "新增资产池基本信息异常,请查看日志信息！");
		}
	}

	@RequestMapping(value = "updateAssetsPool.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public EasyResult4FormSubmit updateAssetsPool(AssetsPool ap) {
		try {
			// 校验状态和流程状态只由校验和流程操作修改
			ap.setCheckstat(null);
			ap.setCheckstattime(null);
			ap.setCheckStat(null);
			ap.setCheckStattime(null);
			ap.setFlowStat(null);
			assetsPoolMapper.updateByPrimaryKeySelective(ap);
			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "修改资产池基本信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", ap.getScode()));

			return r;
		} catch (Exception e) {
			logger.error("修改资产池基本信息异常", e);
			return new EasyResult4FormSubmit(false, "修改资产池基本信息异常,请查看日志信息！");
		}
	}

	/**
	 * Deletion is refused while any wang_product row has SZCCCODE equal to the code; otherwise the
	 * base row and then the term row with the same key are removed.
	 */
	@RequestMapping(value = "deleteAssetsPool.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public String deleteAssetsPool(@RequestParam("baseKey") String scode) {
		try {
			String sql = "select count(1) from wang_product where SZCCCODE=?";

			// The code is bound as a parameter, not spliced into the SQL.
			int count = JdbcSupportDAO.getJdbcTemplate().queryForInt(sql, new Object[] { scode });
			if (count > 0)
				return "资产池有关联的产品信息，请先删除产品信息";
			assetsPoolMapper.deleteByPrimaryKey(scode);
			assetsPoolMapper.deleteTermByPrimaryKey(scode);
			return "删除资产池成功";
		} catch (Exception e) {
			logger.error("删除资产池异常", e);
			return "删除资产池异常,请查看日志信息！";
		}
	}

	/**
	 * 用于资产池登记基本信息
	 * 
	 * @param ap
	 *            资产池信息
	 */
	@RequestMapping(value = "singleVerify.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public EasyResult4FormSubmit singleVerify(AssetsPool ap) {
		// A blank scode creates the row and returns that insert result without history or
		// verification; otherwise the old values are read, the row is updated, changed columns are
		// logged and the row is verified.
		EasyResult4FormSubmit result = null;
		// 查询原来信息
		String sql = "select SORGCODE,SNAME, BEGINDATE, INSIDECODE FROM WANG_ASSETSPOOL where scode=?";

		if (StringUtil.isBlank(ap.getScode())) {
			result = insertAssetsPool(ap);
		} else {
			// The old values must be read before the update runs, or the comparison would see only
			// the new values; queryForMap expects exactly one row and throws before the update
			// otherwise.
			Map<String, Object> tmpMap = JdbcSupportDAO.getJdbcTemplate().queryForMap(sql,
					new Object[] { ap.getScode() });
			result = updateAssetsPool(ap);
			if (result.isSuccess()) {
				// Each selected column is matched by reflection to the AssetsPool field named by
				// its lower-cased label, for example SORGCODE to sorgcode, and compared with the
				// submitted value.
				Iterator<Entry<String, Object>> iterator = tmpMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, Object> en = iterator.next();
					try {
						DataHistory data = new DataHistory();
						Class cl = ap.getClass();
						Field f1 = cl.getDeclaredField(en.getKey().toLowerCase());
						f1.setAccessible(true);
						String val = (String) f1.get(ap);
						// A null submitted value or a field that is not a String throws here; the
						// catch below logs it and only that column gets no history entry.
						if (!val.equals(en.getValue())) {
							data.setBankId(LoginManager.getLogin().getInstId());
							data.setModifyTime(DateUtil.getNowTime());
							data.setSsId("WANG");
							// The column is recorded under its display label from filedMap, not
							// its code.
							data.setColumnId(filedMap.get(en.getKey().toUpperCase()));
							data.setObjectKey(ap.getScode());
							data.setUserId(LoginManager.getUserId());
							data.setTemplateId("wang_assetspool");
							// The data date of the history entry is the submitted begin date.
							data.setDataDate(ap.getBegindate());
							Map<String, Object> updateMap = new HashMap<String, Object>();
							Map<String, Object> originalMap = new HashMap<String, Object>();
							originalMap.put(en.getKey(), en.getValue());
							updateMap.put(en.getKey(), val);
							jesDataHistoryService.insertDataHistory(data, updateMap, originalMap);
						}
					} catch (Exception e) {
						logger.error("对比失误", e);
					}

				}
				// Verification runs only after a successful update; if it throws, the result is
				// marked failed although the update stays saved.
				try {
					// 校验
					verifyService.verify("WANG_ASSETSPOOL",
							new EasyMap().putValue("SCODE", result.getResult().get("dataKey").toString()));
					result.setMsg("校验完成！");
					return result;
				} catch (Exception e) {
					result.setSuccess(false);
					result.setMsg("校验时出错！");
					logger.error("校验时出错:", e);
					return result;
				}
			}

		}
		return result;
	}

	/**
	 * 用于资产登记基本信息校验
	 * 
	 * @param tableName
	 *            表名
	 * @param keys
	 *            要校验的数据主键
	 */
	@RequestMapping(value = "batchVerify.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public int batchVerify(@RequestParam("tableName") String tableName, @RequestParam("keys") List<String> keys) {
		// checkNames runs first and throws IllegalArgumentException, uncaught here, unless the
		// table is in KEY_COLUMNS and every entry of keys, upper-cased, is in that table's list;
		// the verify count is returned as the response body.
		checkNames(KEY_COLUMNS, tableName, keys);
		return verifyService.verify(tableName, keys);
	}

	/**
	 * 查询校验结果
	 */
	@RequestMapping(value = "getVerifyInfos.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public Map<String, Object> getVerifyInfos(@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam("templateId") String templateId,
			@RequestParam(value = "dataKey", required = false) String dataKey) {
		// Upper-casing makes the lookup independent of how the page spells the template id; count
		// and page use the same filters, so total matches the paged data.
		templateId = templateId.toUpperCase();
		Map<String, Object> model = new HashMap<String, Object>();
		int total = wangDataWriteSubService.getVerifyInfoCount(templateId, null, null, dataKey);
		List<Map<String, String>> datas = wangDataWriteSubService.getVerifyInfoPagging(start, limit, templateId, null,
				null, dataKey);
		for (Map<String, String> map : datas) {
			// Adds a readable COLUMN_NAME beside each COLUMN_ID; codes outside filedMap get null.
			map.put("COLUMN_NAME", filedMap.get(map.get("COLUMN_ID")));
		}
		model.put("total", total);
		model.put("datas", datas);
		return model;
	}

	/**
	 * 切换流程状态
	 */
	@RequestMapping(value = "flowSwitch.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public String flowSwitch(@RequestBody Map<String, Object> map) {
		// The body carries tableName, flowStat and kbs, a list of key-to-value maps, one per row
		// to switch.
		String tableName = (String) map.get("tableName");

		try {
			String flowStat = (String) map.get("flowStat");
			@SuppressWarnings("unchecked")
			List<Map<String, String>> kbs = (List<Map<String, String>>) map.get("kbs");
			List<Object[]> values = new ArrayList<Object[]>();
			// Each row of parameters is flowStat followed by that map's values in its iteration
			// order, which must match the key order of the first map used for the WHERE clause.
			for (Map<String, String> kb : kbs) {
				List<Object> v = new LinkedList<Object>();
				// 第一个参数为流程状态
				v.add(flowStat);

				for (Entry<String, String> entry : kb.entrySet()) {
					String value = entry.getValue();
					v.add(value);
				}
				values.add(v.toArray());
			}
			// Table and key names are checked before they are spliced into SQL; an empty kbs list
			// makes get(0) throw, and the catch below reports it.
			checkNames(KEY_COLUMNS, tableName, kbs.get(0).keySet());
			String whereSql = "";
			// For WANG_PROINCEPTRAISE with keys PCODE and INSTCODE this yields "update
			// wang_proinceptraise set FLOW_STAT=? where 1=1 and PCODE = ? and INSTCODE = ?", a
			// parameter row being ["3", "P1", "I1"]; the 1=1 lets every key be appended with a
			// leading and.
			for (String key : kbs.get(0).keySet()) {
				whereSql += " and " + key + " = ?";
			}

			String updateSql = new StringBuilder("update ").append(tableName.toLowerCase()).append(" set FLOW_STAT=?")
					.append(" where 1=1 ").append(whereSql).toString();

			// One update runs per entry of kbs.
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(updateSql, values);
			return "流程操作通过";
		} catch (Exception e) {
			// A checkNames rejection ends up here as well and is logged with the table name.
			logger.error(new StringBuilder("流程操作,表名：").append(tableName).append("异常").toString(), e);
			return "流程操作异常,请查看日志信息！";
		}
	}

	/**
	 * 批量处理
	 */
	@RequestMapping(value = "batchHandle.ajax", params = { "f=WANG.B0001" })
	@ResponseBody
	public String batchHandle(@RequestParam("pcode") List<String> pcode,
			@RequestParam("state") String state) {
		// The three known states set flow_stat to 3, 2 or 1 on wang_proinceptraise rows whose
		// check_stat is 1; any other state leaves updateSql empty.
		String updateSql = "";
		if ("auditYes".equals(state)) {
			updateSql = "update wang_proinceptraise set flow_stat='3' where check_stat='1' and pcode=?";
		} else if ("auditNo".equals(state)) {
			updateSql = "update wang_proinceptraise set flow_stat='2' where check_stat='1' and pcode=?";
		} else if ("commit".equals(state)) {
			updateSql = "update wang_proinceptraise set flow_stat='1' where check_stat='1' and pcode=?";
		}
		List<Object[]> values = new ArrayList<Object[]>();
		// One parameter row per pcode, so the batch runs one update per code.
		for (int i = 0; i < pcode.size(); i++) {
			values.add(new Object[] { pcode.get(i) });
		}

		int[] result = JdbcSupportDAO.getJdbcTemplate().batchUpdate(updateSql, values);
		boolean updated = false;
		// Success needs just one nonzero count: counts [0, 1] report success, [0, 0] report
		// failure, so a batch where some codes matched nothing still reports success.
		for (int r : result) {
			updated |= r != 0;// 有行被修改；驱动不回报行数时为负数
		}
		if (updated) {
			return "批量处理成功";
		} else {
			return "批量处理失败";
		}
	}

	/**
	 * 插入终止信息
	 */
	@RequestMapping(value = "insertTermInfo.ajax", params = { "f=WANG.0101" })
	@ResponseBody
	public String insertTermInfo(@RequestBody Map<String, Object> map) {
		// The body carries tableName, baseKey and term, the column-to-value map of the termination
		// row.
		String tableName = (String) map.get("tableName");

		try {
			String baseKey = (String) map.get("baseKey");
			@SuppressWarnings("unchecked")
			Map<String, String> term = (Map<String, String>) map.get("term");
			// Both the term columns and baseKey must belong to the table in TERM_COLUMNS before
			// any of them is spliced into SQL.
			checkNames(TERM_COLUMNS, tableName, term.keySet());
			checkNames(TERM_COLUMNS, tableName, ListUtil.makeList(baseKey));

			String fields = "";
			String marks = "";
			List<Object[]> values = new ArrayList<Object[]>();
			List<Object> v = new LinkedList<Object>();

			// Column names and placeholders are built in the same key order as the values, so they
			// line up; the trailing comma is absorbed by the status columns appended after them.
			for (String key : term.keySet()) {
				fields += key + ",";
				marks += "?,";
				v.add(term.get(key));
			}
			values.add(v.toArray());

			String deleteSql = new StringBuilder("delete from ").append(tableName.toLowerCase()).append(" where ")
					.append(baseKey).append(" = ?").toString();

			// For WANG_ASSETSPOOLTERM with SCODE and ENDDATE this gives "insert into
			// wang_assetspoolterm (SCODE,ENDDATE,CHECK_STAT,FLOW_STAT,PATCH_STAT) values
			// (?,?,'0','0','0')".
			String insertSql = new StringBuilder("insert into ").append(tableName.toLowerCase()).append(" (")
					.append(fields).append("CHECK_STAT,FLOW_STAT,PATCH_STAT) values (").append(marks)
					.append("'0','0','0')").toString();

			// The existing term row with the same key value is deleted first, so the insert
			// replaces it and starts again at status 0.
			JdbcSupportDAO.getJdbcTemplate().update(deleteSql, new Object[] { term.get(baseKey) });
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertSql, values);
			return "增加终止信息成功";
		} catch (Exception e) {
			logger.error(new StringBuilder("增加终止信息,表名：").append(tableName).append("异常").toString(), e);
			return "增加终止信息异常,请查看日志信息！";
		}
	}

	/**
	 * 表名和列名须是 known 中的表及其列，否则抛出异常
	 */
	private static void checkNames(Map<String, List<String>> known, String tableName, Collection<String> columns) {
		// Both the table and column lookups upper-case their input, so the check ignores case; an
		// empty column collection passes once the table is known.
		List<String> names = known.get(tableName.toUpperCase());
		if (names == null) {
			throw new IllegalArgumentException("不接受的表名：" + tableName);
		}
		for (String column : columns) {
			if (!names.contains(column.toUpperCase())) {
				throw new IllegalArgumentException("不接受的列名：" + column);
			}
		}
	}

	/**
	 * 获取资产池代码
	 * 
	 * @param instCode
	 *            发起机构代码
	 * @return 资产池代码
	 */
	private String getScode(String instCode) {
		// 序号为已有资产池代码中最大的序号加一，删除资产池后也不会重复
		int last = 0;
		// Only codes that start with Z and end in five digits count; their last five digits are
		// compared across all institutions and years, so the sequence does not restart per year or
		// per institution.
		for (String scode : JdbcSupportDAO.getJdbcTemplate().queryForList("select SCODE from wang_assetspool", String.class)) {
			if (scode.matches("Z.*\\d{5}")) {
				last = Math.max(last, Integer.parseInt(scode.substring(scode.length() - 5)));
			}
		}
		// With existing endings 00007 and 00012, last is 12 and order becomes 00013.
		String order = StringUtil.fillStringBefore(String.valueOf(last + 1), 5, '0');

		// The code is Z, then the institution code, then DateUtil.getYear2(), then the five-digit
		// order.
		return new StringBuilder("Z").append(instCode).append(DateUtil.getYear2()).append(order).toString();
	}

}
