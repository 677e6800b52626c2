/*
 * Serves the product pages and ajax endpoints for registering, auditing and terminating products,
 * backed by wang_product and its child tables. The page handlers fill a map of labels, URLs and
 * visibility flags and merge classpath templates into script text. insertProduct and updateProduct
 * build SQL from PRODUCT_FIELDS and then rewrite the child rows for customer types,
 * credit-enhancement institutions and styles, and currencies through excuteInsertSql and
 * excuteCurrInsertSql. singleVerify saves first, records change history via updateHisData, and
 * then runs VerifyService. Termination data follows the same pattern through insertProTerm and
 * singleVerifyProTerm. A product must exist before saveProCurrRate accepts rates, and
 * deleteProduct refuses to run while start-raise records reference the product.
 */
package jes.ioc.web.c.wang;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.ioc.dao.wang.AreaInstMappingMapper;
import jes.ioc.dao.wang.AssetsPoolMapper;
import jes.ioc.dao.wang.ProductMapperDao;
import jes.ioc.s.wang.CurrRateService;
import jes.ioc.s.wang.VerifyService;
import jes.pub.entity.DataHistory;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesDataHistoryService;
import jes.sys.utils.wang.LuhnModUtil;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.FuncJdbcUtil;
import jes.utils.ListUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Apart from the injected collaborators, the instance fields are fixed lists and maps built at
 * construction. The only static mutable state is COLUMNS, which is set once in the static block.
 * Every mapping uses f=WANG.0102 except productAudit, which uses f=WANG.0202.
 */
@Controller
public class ProductController {
	private static final Logger logger = Logger.getLogger(ProductController.class);
	@Autowired
	private ProductMapperDao productMapper;
	@Autowired
	private DictionaryMapper dictionaryMapper;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private AssetsPoolMapper assetsPoolMapper;
	@Autowired
	private VerifyService verifyService;
	@Autowired
	private CurrRateService currRateService;
	@Autowired
	private AreaInstMappingMapper areaInstMappingMapper;
	/**
	 * Used only by singleVerify and updateHisData to write change-history records after an update.
	 */
	@Autowired
	private JesDataHistoryService jesDataHistoryService;

	/**
	 * Passed to both page templates as fieldsMap; it labels the same seven columns that COLUMNS
	 * defines for querying.
	 */
	private final Map<String, String> FIELDS_MAP = MapUtil.mapAnything("PCODE", "产品代码", "POUTCODE",
			"发起机构内部产品代码", "PNAME", "产品名称", "SZCCCODE", "资产池代码", "PORGCODE", "发起机构代码",
			"CPBEGINDATE", "起始日期", "MJBEGINDATE", "募集起始日期");

	/**
	 * The column list given to the register and audit templates as viewFields. It mixes product
	 * columns with ENDDATE and the T-prefixed status columns read alongside them.
	 */
	private final List<String> VIEW_FIELDS = ListUtil.makeList("PCODE", "POUTCODE", "PORGCODE", "PNAME",
			"SZCCCODE", "CPBEGINDATE", "MJBEGINDATE", "ACHECKSTAT", "AFLOWSTAT", "APATCHSTAT", "ENDDATE",
			"TCHECKSTAT", "TFLOWSTAT", "TPATCHSTAT");
	// 用于更新
	private final List<String> PRODUCT_FIELDS = ListUtil.makeList("PCODE", "PNAME", "PORGCODE", "PTYPE",
			"SPP", "NQC", "POUTCODE", "NMJTYPE", "NGLTYPE", "NYXTYPE", "NCPTYPE", "NYWTYPE", "NSYMARK",
			"NBJMARK", "NYJSYMAX", "NYJSYMIN", "MJBEGINDATE", "MJENDDATE", "NFXORGENDMARK", "NSHMARK",
			"NCPZXMARK", "TGORGJN", "TGORGJW", "TGORGNAMEJW", "CPBEGINDATE", "CPENDDATEYJ", "SZCCCODE",
			"RECORDNUM", "STATISTIC_DATE", "GRANULARITY", "PATCH_STAT", "PATCH_DESC", "OPERATORS",
			"OPERATE_DATE", "CHECKSTAT", "CHECKSTATTIME", "CHECK_STAT", "CHECK_STATTIME", "FLOW_STAT",
			"PACKAGE_NUM", "PACKAGE_DATE", "FEEDBACK_STAT", "FEEDBACK_CODE", "FEEDBACK_DATE", "DATAFROM",
			"BATCHKEY", "ORGANKEY", "STZZ", "HZMS");
	/**
	 * Check and flow status fields of PRODUCT_FIELDS. Only verification and the flow actions set
	 * them, so updateProduct never writes them.
	 */
	private final List<String> STAT_FIELDS = ListUtil.makeList("CHECKSTAT", "CHECKSTATTIME", "CHECK_STAT",
			"CHECK_STATTIME", "FLOW_STAT");
	/**
	 * The order must match insertCurr in insertProTerm: PCODE goes first, then one value per entry
	 * here. Each value is read from form key currency + "_" + field, so even CURCODE comes from a
	 * key such as "X_CURCODE", not from the loop's currency code.
	 */
	private final List<String> PROTERM_FIELDS = ListUtil.makeList("CURCODE", "NINCOME", "NINCOMERMB",
			"NCUSINCOME", "NCUSINCOMERMB");

	/**
	 * A placeholder option with a null key. It is inserted at index 0 of dropdown lists so the
	 * first choice selects nothing.
	 */
	private final Map<String, String> PLEASE = MapUtil.mapAnything("value", "请选择", "key", null);

	/**
	 * Label arrays for updateHisData: the entry at index i is the label for stored code i+1, so
	 * "1" becomes 单位 and "2" becomes 个人.
	 */
	private static String[] khField = { "单位", "个人" };
	private static String[] zxysField = { "内部增级", "外部增级" };
	private static String[] zxjgField = { "广义政府", "非金融性公司", "金融性公司", "住户部门", "国外部门" };

	/**
	 * The query-column definitions shared by both page handlers. Each map gives id, display name,
	 * column code, input type (text or date) and prefix A.
	 */
	private static List<Object> COLUMNS = null;
	static {
		Map<String, String> map1 = MapUtil.mapAnything("id", "PCODE", "name", "产品代码", "code", "PCODE", "type",
				"text", "prefix", "A");
		Map<String, String> map2 = MapUtil.mapAnything("id", "POUTCODE", "name", "发起机构内部产品代码", "code",
				"POUTCODE", "type", "text", "prefix", "A");
		Map<String, String> map3 = MapUtil.mapAnything("id", "PNAME", "name", "产品名称", "code", "PNAME", "type",
				"text", "prefix", "A");
		Map<String, String> map4 = MapUtil.mapAnything("id", "SZCCCODE", "name", "资产池代码", "code", "SZCCCODE",
				"type", "text", "prefix", "A");
		Map<String, String> map5 = MapUtil.mapAnything("id", "PORGCODE", "name", "发起机构代码", "code", "PORGCODE",
				"type", "text", "prefix", "A");
		Map<String, String> map6 = MapUtil.mapAnything("id", "CPBEGINDATE", "name", "起始日期", "code", "CPBEGINDATE",
				"type", "date", "prefix", "A");
		Map<String, String> map7 = MapUtil.mapAnything("id", "MJBEGINDATE", "name", "募集起始日期", "code",
				"MJBEGINDATE", "type", "date", "prefix", "A");
		COLUMNS = ListUtil.makeList(new Object[] { map1, map2, map3, map4, map5, map6, map7 });
	}

	/**
	 * Builds the registration page with every toolbar action visible except start-raise. The
	 * merged script is returned in the model under "content" for the nojspDownload view.
	 */
	@RequestMapping(value = "productRegister.do", params = "f=WANG.0102")
	public String productRegister(ModelMap mm) {
		Map<String, Object> map = new HashMap<>();
		map.put("title", "产品注册");
		map.put("viewFields", VIEW_FIELDS);
		map.put("registerStoreUrl", "listProducts.ajax?f=WANG.0102");
		map.put("columns", COLUMNS);
		map.put("fieldsMap", FIELDS_MAP);
		map.put("baseTableName", "WANG_PRODUCT");
		map.put("baseKey", "PCODE");
		map.put("getUpdatePage", "getProductUpdatePage.do?f=WANG.0102");
		map.put("deleteUrl", "deleteProduct.ajax?f=WANG.0102");
		map.put("termKey", "ENDDATE");
		map.put("termTableName", "WANG_PROTERM");
		map.put("toolbarHidden", false);
		map.put("queryHidden", false);
		map.put("registerHidden", false);
		map.put("auditHidden", false);
		map.put("updateHidden", false);
		map.put("lookupHidden", false);
		map.put("termUpdateHidden", false);
		map.put("termlookupHidden", false);
		map.put("termlookupPruductHidden", false);
		map.put("startRaisehidden", true);
		map.put("isStartRaiseAudit", false);
		map.put("view", true);
		map.put("view1", true);
		map.put("ssId", "WANG");
		map.put("templateId", "WANG_PRODUCTREGIST");
		// The two helper scripts are merged from the map before the main template and stored back
		// into the same map, so infoRegister.js can embed them; moving these lines after the final
		// merge would leave them out.
		map.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", map));
		map.put("verifyInfoWinFun", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/verifyInfoWin.js", map));
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/infoRegister.js", map));
		return "nojspDownload";
	}

	/**
	 * Uses the same list source and templates as productRegister but hides register, update and
	 * term-update. It adds flow buttons instead.
	 */
	@RequestMapping(value = "productAudit.do", params = "f=WANG.0202")
	public String productAudit(ModelMap mm) {
		Map<String, Object> map = new HashMap<>();
		map.put("title", "产品审核");
		map.put("viewFields", VIEW_FIELDS);
		map.put("registerStoreUrl", "listProducts.ajax?f=WANG.0102");
		map.put("columns", COLUMNS);
		map.put("fieldsMap", FIELDS_MAP);
		map.put("baseTableName", "WANG_PRODUCT");
		map.put("baseKey", "PCODE");
		map.put("getUpdatePage", "getProductUpdatePage.do?f=WANG.0102");
		map.put("deleteUrl", "deleteProduct.ajax?f=WANG.0102");
		map.put("termKey", "ENDDATE");
		map.put("termTableName", "WANG_PROTERM");
		map.put("toolbarHidden", false);
		map.put("queryHidden", false);
		map.put("registerHidden", true);
		map.put("auditHidden", false);
		map.put("updateHidden", true);
		map.put("lookupHidden", false);
		map.put("termUpdateHidden", true);
		map.put("termlookupHidden", false);
		map.put("termlookupPruductHidden", false);
		map.put("startRaisehidden", true);
		map.put("isStartRaiseAudit", false);
		map.put("view", true);
		map.put("view1", true);
		// Each flow button carries its table and target flowStat: "3" on pass and "2" on return,
		// with one pair for WANG_PRODUCT and one for WANG_PROTERM.
		Map<String, String> basePass = MapUtil.mapAnything("isBase", true, "tooltip", "基本通过", "iconCls",
				"flag-green-icon", "tableName", "WANG_PRODUCT", "flowStat", "3", "isPass", true);
		Map<String, String> baseNotPass = MapUtil.mapAnything("isBase", true, "tooltip", "基本退回", "iconCls",
				"flag-red-icon", "tableName", "WANG_PRODUCT", "flowStat", "2", "isPass", false);
		Map<String, String> termPass = MapUtil.mapAnything("isBase", false, "tooltip", "终止通过", "iconCls",
				"flag-green-icon", "tableName", "WANG_PROTERM", "flowStat", "3", "isPass", true);
		Map<String, String> termNotPass = MapUtil.mapAnything("isBase", false, "tooltip", "终止退回", "iconCls",
				"flag-red-icon", "tableName", "WANG_PROTERM", "flowStat", "2", "isPass", false);
		map.put("flows", ListUtil.makeList(new Object[] { basePass, baseNotPass, termPass, termNotPass }));
		map.put("hidden", false);
		mm.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/infoRegister.js", map));
		return "nojspDownload";
	}

	// 查询列表数据
	@ResponseBody
	@RequestMapping(value = "listProducts.ajax", params = "f=WANG.0102")
	public HashMap<String, Object> listProducts(@RequestParam("start") int start,
			@RequestParam("limit") int limit, @RequestParam Map<String, String> conditionMap) {
		// RowBounds skips start rows and returns at most limit rows, so start=20 and limit=10
		// gives rows 21 to 30. The same conditionMap, which holds every request parameter
		// including start and limit, feeds the count so total matches the filter.
		List<Map<String, String>> products = productMapper
				.getProductByPage(new RowBounds(start, limit), conditionMap);
		int count = productMapper.getProductCount(conditionMap);
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("datas", products);
		hashMap.put("total", count);
		return hashMap;
	}

	/**
	 * An empty baseKey yields a blank form that posts to insertProduct. Otherwise the form is
	 * prefilled from the stored product and posts to updateProduct.
	 */
	@RequestMapping(value = "getProductUpdatePage.do", params = "f=WANG.0102")
	@ResponseBody
	public String getProductUpdatePage(@RequestParam(value = "baseKey", required = false) String baseKey,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "readOnly", required = false) Boolean readOnly) {
		Map<String, Object> params = new HashMap<>();
		params.put("title", StringUtil.isEmpty(baseKey) ? "业务数据新增" : "业务数据修改");
		params.put("saveUrl", StringUtil.isEmpty(baseKey) ? "insertProduct.ajax?f=WANG.0102"
				: "updateProduct.ajax?f=WANG.0102");
		if (!StringUtil.isEmpty(baseKey)) {
			params.put("dataKey", baseKey);
			params.put("product", productMapper.selectProductByPcode(baseKey));
			List<String> custypes = productMapper.selectCustypeByPcode(baseKey);
			List<String> creInsts = productMapper.selectCreinstByPcode(baseKey);
			List<String> creStyles = productMapper.selectCrestyleByPcode(baseKey);
			// Stored child codes become checkbox states: code "1" checks CUSTYPE_ORGANI and "2"
			// checks CUSTYPE_PERSON. The form sends these same codes back, and excuteInsertSql
			// stores them as given.
			params.put("custype",
					MapUtil.mapAnything("CUSTYPE_ORGANI", custypes.contains("1"), "CUSTYPE_PERSON",
							custypes.contains("2")));
			params.put("creInst",
					MapUtil.mapAnything("CREINSTTYPE_1", creInsts.contains("1"), "CREINSTTYPE_2",
							creInsts.contains("2"), "CREINSTTYPE_3", creInsts.contains("3"), "CREINSTTYPE_4",
							creInsts.contains("4"), "CREINSTTYPE_5", creInsts.contains("5")));
			params.put("creStyle", MapUtil.mapAnything("CRESTYLE_1", creStyles.contains("1"), "CRESTYLE_2",
					creStyles.contains("2")));
			List<Map<String, Object>> currs = productMapper.selectCurrByPcode(baseKey);
			Map<String, Boolean> mjzj = new HashMap<>();
			Map<String, Boolean> dfbj = new HashMap<>();
			Map<String, Boolean> dfsy = new HashMap<>();
			// Each currency row sets one flag keyed by prefix and code. For example, CURRTYPE "2"
			// with CURRCODE "X" puts DFBJCURR_X=true in dfbj. These are the same keys
			// excuteCurrInsertSql reads when the form is saved.
			for (Map<String, Object> curr : currs) {
				if (("1").equals(curr.get("CURRTYPE"))) {
					mjzj.put("MJZJCURR_" + curr.get("CURRCODE"), true);
				}
				if (("2").equals(curr.get("CURRTYPE"))) {
					dfbj.put("DFBJCURR_" + curr.get("CURRCODE"), true);
				}
				if (("3").equals(curr.get("CURRTYPE"))) {
					dfsy.put("DFSYCURR_" + curr.get("CURRCODE"), true);
				}
			}
			params.put("mjzj", mjzj);
			params.put("dfbj", dfbj);
			params.put("dfsy", dfsy);
		}
		// Offers only WANG_CURR dictionary entries of subsystem WANG whose v1 column is Y.
		List<Map<String, String>> currs = dictionaryMapper.getDictinarysByCondition(new EasyMap()
				.putValue("f.DICT_TYPE:eq", "WANG_CURR").putValue("f.SS_ID:eq", "WANG").putValue("f.v1:eq", "Y"));
		params.put("currList", currs);
		List<Map<String, String>> areaStdInsts = areaInstMappingMapper.selectAreaStdInsts();
		params.put("areaInsts", areaStdInsts);
		// 有无
		params.put("WANG_YESNO", getDict("WANG_YESNO"));
		List<Map<String, String>> wangExists = getDict("WANG_EXISTS");
		// The placeholder goes first, so the dropdown starts with 请选择.
		wangExists.add(0, PLEASE);
		params.put("WANG_EXISTS", wangExists);
		// 产品品种
		params.put("WANG_PRODUCT_VARIETY", getDict("WANG_PRODUCT_VARIETY"));
		// 产品类型
		params.put("WANG_PRODUCT_TYPE", getDict("WANG_PRODUCT_TYPE"));
		// 募集方式
		params.put("WANG_RAISE", getDict("WANG_RAISE"));
		// 管理类型
		params.put("WANG_MANAGE", getDict("WANG_MANAGE"));
		// 运行类型
		params.put("WANG_RUN", getDict("WANG_RUN"));
		// 业务类型
		params.put("WANG_BUSSI", getDict("WANG_BUSSI"));
		// 合作发起
		params.put("WANG_COOPERATION", getDict("WANG_COOPERATION"));
		// 受托担保
		params.put("WANG_TRUSTEE_DUTY", getDict("WANG_TRUSTEE_DUTY"));
		// 国家地区
		List<Map<String, String>> wangCountry = getDict("FAL_COUNTRY");
		wangCountry.add(0, PLEASE);
		params.put("WANG_COUNTRY", wangCountry);

		List<Map<String, String>> assetsPools = assetsPoolMapper.selectAllOfIdName();
		// The asset-pool list uses SNAME and SCODE, so its placeholder carries those keys instead
		// of value and key.
		Map<String, String> p2 = MapUtil.mapAnything("SNAME", "请选择", "SCODE", null);
		assetsPools.add(0, p2);
		params.put("assetsPools", assetsPools);
		// Absent flags default to false, so the form is shown editable.
		params.put("hidden", StringUtil.isEmpty(hidden) ? false : hidden);
		params.put("readOnly", StringUtil.isEmpty(readOnly) ? false : readOnly);
		// As in productRegister, these sub-scripts are merged before productUpdate.js so that
		// template can include them.
		params.put("fillMemoWin", TextTemplateUtil.mergingByClassPath("/vm/pub/fillMemoWin.js", params));
		params.put("dataFillSm", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/dataFillSm.js", params));
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/productUpdate.js", params);
	}

	/**
	 * Returns the cached dictionary entries of the given type; callers insert PLEASE into the
	 * returned list.
	 */
	private List<Map<String, String>> getDict(String dictType) {
		return dictionaryService.getDictListFromCache(dictType);
	}

	/**
	 * Builds the termination form for one product. Its currencies are those of type "2" (repayment
	 * principal), and the map combines per-currency income values with the wang_proterm row.
	 */
	@RequestMapping(value = "getProductTermUpdatePage.do", params = "f=WANG.0102")
	@ResponseBody
	public String getProductTermUpdatePage(@RequestParam(value = "baseKey", required = false) String baseKey,
			@RequestParam(value = "hidden", required = false) Boolean hidden,
			@RequestParam(value = "readOnly", required = false) Boolean readOnly) {
		Map<String, Object> params = new HashMap<>();
		params.put("title", "业务数据新增");
		params.put("currList", currRateService.getProductCurr(baseKey, "2"));
		params.put("rateMap", currRateService.getDefaultCurrRate(baseKey, "2"));
		Map<String, Object> term = new HashMap<>();
		List<Map<String, String>> termCurrs = productMapper.selectProTermCurrByPcode(baseKey);
		// Flattens each stored currency row into form keys. A row with CURCODE "X" and NINCOME
		// "100" yields X_NINCOME=100 and X_CURCODE=X, the keys insertProTerm reads back.
		for (Map<String, String> t : termCurrs) {
			String curr = t.get("CURCODE");
			for (String f : PROTERM_FIELDS) {
				term.put(curr + "_" + f, t.get(f));
			}
		}
		params.put("dataKey", baseKey);
		Map<String, String> termMap = productMapper.selectProTermByPcode(baseKey);
		// With no saved termination row only the currency entries remain. When a term column
		// shares a key with a flattened entry, the term value wins because it is put last.
		if (!StringUtil.isEmpty(termMap)) {
			term.putAll(termMap);
		}
		params.put("productTerm", term);
		params.put("hidden", StringUtil.isEmpty(hidden) ? false : hidden);
		params.put("readOnly", StringUtil.isEmpty(readOnly) ? false : readOnly);
		params.put("dataFillSm", TextTemplateUtil.mergingByClassPath("/vm/wang/utils/dataFillSm.js", params));
		return TextTemplateUtil.mergingByClassPath("/vm/wang/second/productTermUpdate.js", params);
	}

	// 新增产品信息
	@RequestMapping(value = "insertProduct.ajax", params = "f=WANG.0102")
	@ResponseBody
	public synchronized EasyResult4FormSubmit insertProduct(@RequestParam Map<String, String> data) {
		try {
			String str = "";
			String ptype = data.get("PTYPE");
			String nywtype = data.get("NYWTYPE");
			if (StringUtils.equals(ptype, "2")) {
				str = "2";
			}
			if (StringUtils.equals(ptype, "1") && StringUtils.equals(nywtype, "3")) {
				str = "1";
			}
			if (StringUtils.equals(ptype, "1") && !StringUtils.equals(nywtype, "3")) {
				str = "Z";
			}
			// MJBEGINDATE is split inside getProductCode, so a request without it throws there and
			// falls through to the failure result.
			String pcode = getProductCode(data.get("MJBEGINDATE"), data.get("PORGCODE"), str);
			data.put("PCODE", pcode);
			// A new product always starts with check, flow and patch status "0", whatever the
			// request sent.
			data.put("CHECK_STAT", "0");
			data.put("FLOW_STAT", "0");
			data.put("PATCH_STAT", "0");
			StringBuffer pfStr = new StringBuffer();
			StringBuffer pvStr = new StringBuffer();
			List<Object> productValues = new ArrayList<>();
			// Only non-empty values are inserted, so columns and placeholders grow together. PCODE
			// and PNAME alone give "PCODE,PNAME" and "?,?", and omitted columns keep their
			// database defaults.
			for (String pf : PRODUCT_FIELDS) {
				String value = data.get(pf);
				if (!(StringUtil.isEmpty(value))) {
					pfStr.append("," + pf);
					pvStr.append(",?");
					productValues.add(value);
				}
			}
			// Drops the leading comma; PCODE was just set, so both buffers are non-empty here.
			pvStr = pvStr.deleteCharAt(0);
			pfStr = pfStr.deleteCharAt(0);
			String productSql = "insert into wang_product (" + pfStr + ") values (" + pvStr + ")";
			JdbcSupportDAO.getJdbcTemplate().update(productSql, productValues.toArray());
			// delete=false, because a newly generated code has no child rows yet.
			excuteInsertSql(data, ListUtil.makeList("CUSTYPE_ORGANI", "CUSTYPE_PERSON"), "wang_productcusttype",
					"CUSTYPE", false);
			excuteInsertSql(data, ListUtil.makeList("CREINSTTYPE_1", "CREINSTTYPE_2", "CREINSTTYPE_3",
					"CREINSTTYPE_4", "CREINSTTYPE_5"), "wang_procreinsttype", "CREINSTTYPE", false);
			excuteInsertSql(data, ListUtil.makeList("CRESTYLE_1", "CRESTYLE_2"), "wang_procrestyle", "CRESTYLE",
					false);
			excuteCurrInsertSql(data, false);
			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "新增产品信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", pcode));
			return r;
		} catch (Exception e) {
			logger.error("新增产品信息异常", e);
			return new EasyResult4FormSubmit(false, "新增产品信息异常,请查看日志信息！");
		}
	}

	@RequestMapping(value = "updateProduct.ajax", params = "f=WANG.0102")
	@ResponseBody
	public EasyResult4FormSubmit updateProduct(@RequestParam Map<String, String> data) {
		try {
			String pcode = data.get("PCODE");
			StringBuffer setSql = new StringBuffer();
			List<Object> setValues = new ArrayList<>();
			for (String pf : PRODUCT_FIELDS) {
				String value = data.get(pf);
				// Unlike the insert, an empty string is written as a value, so a cleared form
				// field blanks the column. Only keys missing from the request leave a column
				// untouched. If no PRODUCT_FIELDS key is present, deleteCharAt throws and the
				// failure result is returned. The STAT_FIELDS are left as they are.
				if (!(value == null) && !STAT_FIELDS.contains(pf)) {
					setSql.append("," + pf + "=?");
					setValues.add(value);
				}
			}
			setSql = setSql.deleteCharAt(0);
			String productSql = "update  wang_product set " + setSql + " where PCODE=?";
			// PCODE is added after the SET values to bind the final placeholder in the WHERE
			// clause.
			setValues.add(pcode);
			JdbcSupportDAO.getJdbcTemplate().update(productSql, setValues.toArray());
			// delete=true removes the old rows first, so a box the user unchecked disappears
			// rather than staying beside the new ones.
			excuteInsertSql(data, ListUtil.makeList("CUSTYPE_ORGANI", "CUSTYPE_PERSON"), "wang_productcusttype",
					"CUSTYPE", true);
			excuteInsertSql(data, ListUtil.makeList("CREINSTTYPE_1", "CREINSTTYPE_2", "CREINSTTYPE_3",
					"CREINSTTYPE_4", "CREINSTTYPE_5"), "wang_procreinsttype", "CREINSTTYPE", true);
			excuteInsertSql(data, ListUtil.makeList("CRESTYLE_1", "CRESTYLE_2"), "wang_procrestyle", "CRESTYLE",
					true);
			excuteCurrInsertSql(data, true);
			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "修改产品基本信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", pcode));
			return r;
		} catch (Exception e) {
			logger.error("修改产品基本信息异常", e);
			return new EasyResult4FormSubmit(false, "修改产品基本信息异常,请查看日志信息！");			
		}

	}

	// 删除
	@RequestMapping(value = "deleteProduct.ajax", params = "f=WANG.0102")
	@ResponseBody
	public String deleteProduct(@RequestParam("baseKey") String pcode) {
		try {
			// 检查有没有关联的产品起始募集信息
			int count = productMapper.selectStaRaiseCountByPcode(pcode);
			// Any start-raise record for the code blocks the deletion before any table is touched.
			if (count > 0) {
				return "产品信息有关联的产品起始募集信息，请先删除产品起始募集信息";
			}
			String pro = "delete wang_product  where PCODE=?";
			String proCurr = "delete wang_productcurr  where PCODE=?";
			String proCust = "delete wang_productcusttype  where PCODE=?";
			String prorestyle = "delete wang_procrestyle  where PCODE=?";
			String procreinsttype = "delete wang_procreinsttype  where PCODE=?";
			String term = "delete from wang_proterm where PCODE = ?";
			String termCurr = "delete from wang_proterm_curr where PCODE = ?";
			String termRate = "delete from wang_proterm_ncct where PCODE = ?";
			String[] deleteSql = { pro, proCurr, proCust, prorestyle, procreinsttype, term, termCurr,
					termRate };
			for (String sql : deleteSql) {
				JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[] { pcode });
			}
			return "删除产品成功";
		} catch (Exception e) {
			logger.error("删除产品异常", e);
			return "删除产品异常,请查看日志信息！";			
		}
	}

	@RequestMapping(value = "saveProCurrRate.ajax", params = "f=WANG.0102")
	@ResponseBody
	public EasyResult4FormSubmit saveProCurrRate(@RequestParam Map<String, String> data) {
		try {
			String pcode = data.get("PCODE");
			if (StringUtil.isEmpty(productMapper.selectProductByPcode(pcode))) {
				return new EasyResult4FormSubmit(false, "请先注册产品信息！");
			}
			List<Object[]> currValues = new ArrayList<>();
			Set<String> keySet = data.keySet();
			for (String key : keySet) {
				// substring(9) strips the nine-character prefix, so MJZJCURR_X sets the rate of
				// type "1", code X.
				if (key.startsWith("MJZJCURR_")) {
					currValues.add(
							ListUtil.makeList(data.get(key), pcode, "1", key.substring(9)).toArray());
				}
				// A DFBJCURR_ key sets the same rate on both type "2" and type "3" rows, so
				// principal and income in one currency share a rate.
				if (key.startsWith("DFBJCURR_")) {
					currValues.add(
							ListUtil.makeList(data.get(key), pcode, "2", key.substring(9))
									.toArray());
					currValues.add(
							ListUtil.makeList(data.get(key), pcode, "3", key.substring(9))
									.toArray());
				}
			}
			String updateCurrSql = "update wang_productcurr set CURRRATE=? where PCODE=? and CURRTYPE=? and CURRCODE=?";
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(updateCurrSql, currValues);
			return new EasyResult4FormSubmit(true, "配置产品币种信息成功！");
		} catch (Exception e) {
			logger.error("配置产品币种信息异常", e);
			return new EasyResult4FormSubmit(false, "配置产品币种信息异常,请查看日志信息！");
		}
	}

	// 获取以产品存储的币种和利率
	@RequestMapping(value = "getProCurrRate.ajax", params = "f=WANG.0102")
	@ResponseBody
	public Map<String, Object> getProCurrRate(@RequestParam("pcode") String pcode) {
		// Returns whatever the service stores for the product. excuteCurrInsertSql reads the same
		// map with keys of the form type_code.
		return currRateService.getProCurrRate(pcode);
	}

	// 单项校验方法
	@RequestMapping(value = "singleVerify.ajax", params = "f=WANG.0102")
	@ResponseBody
	public EasyResult4FormSubmit singleVerify(@RequestParam Map<String, String> data) {
		EasyResult4FormSubmit result = null;
		String cpSql = "SELECT PCODE, PNAME, PORGCODE, PTYPE, SPP, NQC, POUTCODE, NMJTYPE, NGLTYPE, NYXTYPE, NCPTYPE, NYWTYPE, NSYMARK, "
				+ "NBJMARK, NYJSYMAX, NYJSYMIN, MJBEGINDATE, MJENDDATE, NFXORGENDMARK, NSHMARK, NCPZXMARK, TGORGJN, TGORGJW, TGORGNAMEJW, "
				+ "CPBEGINDATE, CPENDDATEYJ, SZCCCODE FROM WANG_PRODUCT where PCODE=?";
		String khSql = "select custype from wang_productcusttype where pcode=? order by custype";
		String zxjgSql = "select  creinsttype from wang_procreinsttype where pcode=? order by creinsttype";
		String zxys = "select crestyle from wang_procrestyle where pcode=? order by crestyle";
		String bz1 = "select currcode from wang_productcurr where pcode=? and currtype in ('1')";
		String bz2 = "select currcode from wang_productcurr where pcode=? and currtype in ('2')";
		String bz3 = "select currcode from wang_productcurr where pcode=? and currtype in ('3')";
		String fieldSql = "select dict_key,dict_value from jes_dictionary where dict_type=?";
		try {
			// These reads must run before the save below, because updateHisData and
			// replateDataByMap compare these old values with the new form values.
			List<Map<String, Object>> cqli = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(cpSql, new Object[] { data.get("PCODE") });
			List<Map<String, Object>> khli = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(khSql, new Object[] { data.get("PCODE") });
			List<Map<String, Object>> zxjgli = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(zxjgSql, new Object[] { data.get("PCODE") });
			List<Map<String, Object>> zxysli = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(zxys, new Object[] { data.get("PCODE") });
			List<Map<String, Object>> bzmjzj = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(bz1, new Object[] { data.get("PCODE") });
			List<Map<String, Object>> bzdfbj = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(bz2, new Object[] { data.get("PCODE") });
			List<Map<String, Object>> bzdfsy = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(bz3, new Object[] { data.get("PCODE") });
			// Dictionary of WANG_PRODUCT_FIELD key/value pairs, handed to the history service with
			// the old product row.
			Map<String, String> fieldMap = JdbcSupportDAO.queryForValueMapBy2Column(fieldSql,
					new Object[] { "WANG_PRODUCT_FIELD" });
			if (StringUtil.isBlank(data.get("PCODE"))) {
				result = insertProduct(data);
			} else {
				result = updateProduct(data);
				// 如果成功生成记录
				if (result.isSuccess()) {
					// History records are dated by the product's CPBEGINDATE; updateHisData reads
					// it back as dataDate.
					data.put("dataDate", data.get("CPBEGINDATE"));
					jesDataHistoryService.replateDataByMap(cqli, "wang_product", data, fieldMap);
					updateHisData(khli, data, "wang_productcusttype", "CUSTYPE");
					updateHisData(zxjgli, data, "wang_procreinsttype", "CREINSTTYPE");
					updateHisData(zxysli, data, "wang_procrestyle", "CRESTYLE");
					updateHisData(bzmjzj, data, "wang_productcurr", "MJZJCURR");
					updateHisData(bzdfbj, data, "wang_productcurr", "DFBJCURR");
					updateHisData(bzdfsy, data, "wang_productcurr", "DFSYCURR");
				}
			}
		} catch (Exception e) {
			logger.error("保存数据错误", e);
		}
		// Verification errors only change the message; success stays true, and only an exception
		// thrown by verify marks the result failed.
		if (result.isSuccess()) {
			try {
				// dataKey is the PCODE that insertProduct generated or that updateProduct
				// received, so new and edited products are both verified by code.
				int errorCount = verifyService.verify("WANG_PRODUCT",
						new EasyMap().putValue("PCODE", result.getResult().get("dataKey").toString()));
				if (errorCount > 0) {// 有校验错误
					result.setMsg("校验不通过！");
				} else {
					result.setMsg("校验完成！");
				}
			} catch (Exception e) {
				result.setSuccess(false);
				result.setMsg("校验时出错！");
				logger.error("校验时出错:", e);
			}
		}
		return result;
	}

	// 调用查询表 查询出来老值 调用该方法前必须调用update/insert
	public void updateHisData(List<Map<String, Object>> list, Map<String, String> data, String tableName,
			String bz) {
		String sql = "select dict_key,dict_value from jes_dictionary where dict_type=?";
		// 这是币种字典表。因为币种在存入中间表的时候存储的是code，所以在生成历史数据前需要转换为具体值。
		Map<String, String> currMap = JdbcSupportDAO.queryForValueMapBy2Column(sql,
				new Object[] { "WANG_CURR" });
		String nowVal = "";
		String hisVal = "";
		String typeField = "";
		Set<String> keySet = data.keySet();
		Map<String, Object> updateMap = new HashMap<>();
		Map<String, Object> originalMap = new HashMap<>();
		// Joins every column of every old row: rows with codes "1" and "2" give "1,2".
		for (Map<String, Object> map : list) {
			for (Map.Entry<String, Object> en : map.entrySet()) {
				hisVal += en.getValue() + ",";
			}
		}
		// Removes the trailing comma; an empty list leaves hisVal empty.
		if (hisVal.length() > 0) {
			hisVal = hisVal.substring(0, hisVal.length() - 1);
		}
		// Collects the form values whose key has the set's prefix, so checking CUSTYPE_ORGANI=1
		// and CUSTYPE_PERSON=2 gives "1,2", or "2,1" depending on key order.
		for (String key : keySet) {
			if ("wang_productcusttype".equals(tableName)) {
				if (key.startsWith("CUSTYPE_") && (data.get(key) != null)) {
					nowVal += data.get(key) + ",";
				}
			} else if ("wang_procreinsttype".equals(tableName)) {
				if (key.startsWith("CREINSTTYPE_") && (data.get(key) != null)) {
					nowVal += data.get(key) + ",";
				}
			} else if ("wang_procrestyle".equals(tableName)) {
				if (key.startsWith("CRESTYLE_")) {
					nowVal += data.get(key) + ",";
				}
			} else {
				// Any table name other than the three above is treated as wang_productcurr, and bz
				// picks the prefix. Any bz other than MJZJCURR or DFBJCURR falls to DFSYCURR.
				if ("MJZJCURR".equals(bz)) {
					if (key.startsWith("MJZJCURR_")) {
						nowVal += data.get(key) + ",";
					}
				} else if ("DFBJCURR".equals(bz)) {
					if (key.startsWith("DFBJCURR_")) {
						nowVal += data.get(key) + ",";
					}
				} else {
					if (key.startsWith("DFSYCURR_")) {
						nowVal += data.get(key) + ",";
					}
				}
			}
		}
		if (nowVal.length() > 0) {
			nowVal = nowVal.substring(0, nowVal.length() - 1);
		}
		// 将代码替换为中文名称
		if ("wang_productcusttype".equals(tableName)) {
			for (int i = 0; i < khField.length; i++) {
				nowVal = nowVal.replace(i + 1 + "", khField[i]);
				hisVal = hisVal.replace(i + 1 + "", khField[i]);
			}
			typeField = "客户类型";
		} else if ("wang_procreinsttype".equals(tableName)) {
			for (int i = 0; i < zxjgField.length; i++) {
				nowVal = nowVal.replace(i + 1 + "", zxjgField[i]);
				hisVal = hisVal.replace(i + 1 + "", zxjgField[i]);
			}
			typeField = "增信机构类型";
		} else if ("wang_procrestyle".equals(tableName)) {
			for (int i = 0; i < zxysField.length; i++) {
				nowVal = nowVal.replace(i + 1 + "", zxysField[i]);
				hisVal = hisVal.replace(i + 1 + "", zxysField[i]);
			}
			typeField = "增信形式";
		} else {
			// Each currency code in the joined string is replaced by its WANG_CURR dictionary
			// value. An empty string (no currency of the type) or a code the dictionary lacks stays
			// as it is.
			String[] tmpv1 = hisVal.split(",");
			for (int i = 0; i < tmpv1.length; i++) {
				if (currMap.get(tmpv1[i]) != null) {
					hisVal = hisVal.replace(tmpv1[i], currMap.get(tmpv1[i]));
				}
			}
			String[] tmpv2 = nowVal.split(",");
			for (int i = 0; i < tmpv2.length; i++) {
				if (currMap.get(tmpv2[i]) != null) {
					nowVal = nowVal.replace(tmpv2[i], currMap.get(tmpv2[i]));
				}
			}
			if ("MJZJCURR".equals(bz)) {
				typeField = "募集资金币种";
			} else if ("DFBJCURR".equals(bz)) {
				typeField = "兑付本金币种";
			} else {
				typeField = "兑付收益币种";
			}
		}
		// The labels are compared in sorted order: any other selection counts as a change, while
		// the same selection in another order of the request's keys or of the old rows does not.
		String[] nowVals = nowVal.split(",");
		String[] hisVals = hisVal.split(",");
		Arrays.sort(nowVals);
		Arrays.sort(hisVals);
		// The record carries the logged-in institution and user, the set name in bz as column,
		// PCODE as key and the table as template; old and new labels go in the two maps.
		if (!Arrays.equals(nowVals, hisVals)) {// 判断数据是否改变
			originalMap.put(bz, hisVal);
			updateMap.put(bz, nowVal);
			DataHistory hisData = new DataHistory();
			hisData.setBankId(LoginManager.getLogin().getInstId());
			hisData.setModifyTime(DateUtil.getNowTime());
			hisData.setSsId("WANG");
			hisData.setUserId(LoginManager.getUserId());
			hisData.setColumnId(bz);
			hisData.setObjectKey(data.get("PCODE"));
			hisData.setTemplateId(tableName);
			hisData.setDataDate(data.get("dataDate"));
			jesDataHistoryService.insertDataHistory(hisData, updateMap, originalMap);
		}

	}

	// 终止信息
	@RequestMapping(value = "insertProTerm.ajax", params = "f=WANG.0102")
	@ResponseBody
	public EasyResult4FormSubmit insertProTerm(@RequestParam Map<String, String> data) {
		try {
			String pcode = data.get("PCODE");
			String endDate = data.get("ENDDATE");
			String ncusincometax = data.get("NCUSINCOMETAX");
			// Only type "2" currencies get a row. A form field missing for such a currency is
			// inserted as null.
			List<String> currCodes = productMapper.selectCurrByType(pcode, "2");
			List<Object[]> currs = new ArrayList<>();
			// The values are gathered before any delete runs, so nothing in the loop reads the
			// rows being replaced.
			for (String c : currCodes) {
				List<Object> v = new LinkedList<>();
				v.add(pcode);
				for (String f : PROTERM_FIELDS) {
					String value = data.get(c + "_" + f);
					v.add(value);
				}
				currs.add(v.toArray());
			}
			String deleteTerm = "delete from wang_proterm where PCODE = ?";
			String deleteCurr = "delete from wang_proterm_curr where PCODE = ?";
			String deleteRate = "delete from wang_proterm_ncct where PCODE = ?";
			String[] deleteSql = { deleteTerm, deleteCurr, deleteRate };
			String insertTerm = "insert into wang_proterm (PCODE,ENDDATE,CHECK_STAT,FLOW_STAT,PATCH_STAT) values "
					+ "(?,?,'0','0','0')";
			String insertCurr = "insert into wang_proterm_curr (PCODE,CURCODE,NINCOME,NINCOMERMB,NCUSINCOME,NCUSINCOMERMB) values (?,?,?,?,?,?)";
			String insertRate = "insert into wang_proterm_ncct (PCODE,NCUSINCOMETAX) values " + "(?,?)";
			// Deleting first makes repeated saves replace rather than duplicate.
			for (String sql : deleteSql) {
				JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[] { pcode });
			}
			JdbcSupportDAO.getJdbcTemplate().update(insertTerm, new Object[] { pcode, endDate });
			JdbcSupportDAO.getJdbcTemplate().update(insertRate, new Object[] { pcode, ncusincometax });
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertCurr, currs);
			EasyResult4FormSubmit r = new EasyResult4FormSubmit(true, "新增产品终止信息成功！");
			r.setResult(new EasyMap().putValue("dataKey", pcode));
			return r;
		} catch (Exception e) {
			logger.error("保存产品终止信息异常", e);
			return new EasyResult4FormSubmit(false, "新增产品终止信息异常,请查看日志信息！");			
		}
	}

	@RequestMapping(value = "singleVerifyProTerm.ajax", params = "f=WANG.0102")
	@ResponseBody
	public EasyResult4FormSubmit singleVerifyProTerm(@RequestParam Map<String, String> data) {
		// insertProTerm replaces the data before verification runs on the returned key. The error
		// count from verify is not read, so the message is 校验完成 whether or not errors were found.
		EasyResult4FormSubmit result = insertProTerm(data);
		if (result.isSuccess()) {
			// 插入成功
			try {
				verifyService.verify("WANG_PROTERM", new EasyMap().putValue("PCODE",
						result.getResult().get("dataKey").toString()));
				result.setMsg("校验完成！");
			} catch (Exception e) {
				result.setSuccess(false);
				result.setMsg("校验时出错！");
				logger.error("校验时出错:", e);
			}
		}
		return result;
	}

	/**
	 * Adds one (PCODE, value) row per key with a non-empty value; the stored value is whatever
	 * code the form sent. With nothing selected the batch is empty and, with delete set, the table
	 * simply ends up with no rows for the product.
	 */
	private int[] excuteInsertSql(Map<String, String> data, List<String> keys, String tableName,
			String field, boolean delete) {
		List<Object[]> values = new ArrayList<>();
		String pcode = data.get("PCODE");
		for (String key : keys) {
			String value = data.get(key);
			if (!StringUtil.isEmpty(value)) {
				values.add(ListUtil.makeList(pcode, value).toArray());
			}
		}
		// The table and column names are concatenated into the SQL; every caller passes fixed
		// literals.
		String insertSql = "insert into " + tableName + " (PCODE," + field + ") values (?,?)";
		if (delete) {
			String deletSql = "delete from " + tableName + " where PCODE=?";
			JdbcSupportDAO.getJdbcTemplate().update(deletSql, new Object[] { pcode });
		}
		return JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertSql, values);
	}

	/**
	 * Sorts the currency codes by form-key prefix into types "1", "2" and "3". Each gets a rate
	 * looked up under type_code, so DFBJCURR_X becomes a row (PCODE, "2", X, rate of "2_X"); a
	 * missing entry stores a null rate.
	 */
	private int[] excuteCurrInsertSql(Map<String, String> data, boolean delete) {
		String pcode = data.get("PCODE");
		Set<String> keySet = data.keySet();
		List<String> mjzjs = new LinkedList<>();
		List<String> dfbj = new LinkedList<>();
		List<String> dfsy = new LinkedList<>();
		for (String key : keySet) {
			if (key.startsWith("MJZJCURR_")) {
				mjzjs.add(data.get(key));
			}
			if (key.startsWith("DFBJCURR_")) {
				dfbj.add(data.get(key));
			}
			if (key.startsWith("DFSYCURR_")) {
				dfsy.add(data.get(key));
			}
		}
		// The rate map is fetched before the delete below runs.
		Map<String, Object> currRates = currRateService.getProCurrRate(pcode);
		List<Object[]> currValues = new ArrayList<>();
		if (mjzjs.size() > 0) {
			for (String m : mjzjs) {
				currValues.add(ListUtil
						.makeList(new Object[] { pcode, "1", m, currRates.get("1_" + m) }).toArray());
			}
		}
		if (dfbj.size() > 0) {
			for (String b : dfbj) {
				currValues.add(ListUtil
						.makeList(new Object[] { pcode, "2", b, currRates.get("2_" + b) }).toArray());
			}
		}
		if (dfsy.size() > 0) {
			for (String s : dfsy) {
				currValues.add(ListUtil
						.makeList(new Object[] { pcode, "3", s, currRates.get("3_" + s) }).toArray());
			}
		}
		if (delete) {
			String deletSql = "delete from wang_productcurr " + " where PCODE=?";
			JdbcSupportDAO.getJdbcTemplate().update(deletSql, new Object[] { pcode });
		}
		String currInsertSql = "insert into wang_productcurr (PCODE,CURRTYPE,CURRCODE,CURRRATE) values (?,?,?,?)";
		return JdbcSupportDAO.getJdbcTemplate().batchUpdate(currInsertSql, currValues);
	}

	// 获取产品代码
	private String getProductCode(String year, String instCode, String pType) {
		String y = year.split("-")[0];
		String sql = "select PCODE from wang_product where "
				+ FuncJdbcUtil.substr("MJBEGINDATE", "1", "4") + "=?";
		// The sequence is the highest one among the codes of products whose MJBEGINDATE starts
		// with the same year, plus one: the five digits before the check digit. A deleted
		// product's code is not issued again; insertProduct is synchronized, so two inserts at
		// once do not get the same one.
		int last = 0;
		for (String code : JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class, y)) {
			// Only codes ending in six digits count. For one ending 001234, the characters 00123
			// give 123, so the next sequence is 00124.
			if (code.matches(".*\\d{6}")) {
				last = Math.max(last, Integer.parseInt(code.substring(code.length() - 6, code.length() - 1)));
			}
		}
		String order = StringUtil.fillStringBefore(String.valueOf(last + 1), 5, '0');
		// The two-digit year is characters 3 and 4 of the date string, so YYYY-MM-DD yields its
		// last two year digits.
		String yy = StringUtil.isNotEmpty(year) ? year.substring(2, 4) : DateUtil.getYear2();
		String preCode = instCode + pType + yy + order;// 机构代码+ 类型 + YY + 序号
		return preCode + LuhnModUtil.getVerifyCodeZcd(preCode);
	}

	public static void main(String[] args) {
		Object v = "12s3";
		if (v instanceof Number) {
			System.out.println(((Number) v).doubleValue());
		} else if (v instanceof String) {
			System.out.println(new BigDecimal((String) v).doubleValue());
		} else {
			System.out.println(0);
		}
	}

}
