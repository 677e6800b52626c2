/*
 * Checks the product register and audit pages and the product, currency-rate, term and
 * verification handlers. Its static jdbc, org, save and insert helpers are also used by
 * ProductStartRaiseTest, so changing their signatures or the form that insert posts affects both
 * classes. Products are made through the insert handler with a fresh institution code each time.
 * Checks read both the JSON answers and table rows, including the history rows written by single
 * verification.
 */
package jes.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.math.BigDecimal;
import java.util.Map;

import jes.WebTestBase;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.utils.wang.LuhnModUtil;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Product pages and handlers (ProductController). */
public class ProductTest extends WebTestBase {

	/**
	 * Value of parameter f that save adds to every form it posts and that the pages embed in their
	 * URLs.
	 */
	static final String F = "WANG.0102";

	static JdbcTemplate jdbc() {
		return JdbcSupportDAO.getJdbcTemplate();
	}

	/** a new institution code for each call, so the product codes made from it are new too */
	static String org() {
		// Base 36 of System.nanoTime, upper-cased, after a T; 35 gives TZ. Codes differ only if
		// nanoTime has moved on between calls.
		return "T" + Long.toString(System.nanoTime(), 36).toUpperCase();
	}

	/** posts a product form (name/value pairs) to url and returns the product code it answers */
	static String save(MockMvc mvc, String url, String... nv) throws Exception {
		// nv holds name/value pairs and must have an even length; an odd count throws on the last
		// name.
		MockHttpServletRequestBuilder r = post(url).param("f", F);
		for (int i = 0; i < nv.length; i += 2) {
			r.param(nv[i], nv[i + 1]);
		}
		Map<?, ?> m = new ObjectMapper().readValue(mvc.perform(r).andReturn().getResponse().getContentAsString(), Map.class);
		// The failure message includes the whole answer map, so a refused save shows the handler's
		// reason.
		assertEquals(m.toString(), Boolean.TRUE, m.get("success"));
		return (String) ((Map<?, ?>) m.get("result")).get("dataKey");
	}

	/**
	 * Makes a product with fixed dates, CUSTYPE_PERSON, one CREINSTTYPE and several currency
	 * fields. Each currency field carries its currency code, and the update page later shows these
	 * fields as "true".
	 */
	static String insert(MockMvc mvc, String org, String name) throws Exception {
		return save(mvc, "/insertProduct.ajax", "PTYPE", "1", "NYWTYPE", "3", "MJBEGINDATE", "2024-05-01", "PORGCODE", org,
				"PNAME", name, "CPBEGINDATE", "2024-05-10", "CUSTYPE_PERSON", "2", "CREINSTTYPE_1", "1", "MJZJCURR_CNY", "CNY",
				"MJZJCURR_USD", "USD", "DFBJCURR_USD", "USD", "DFSYCURR_USD", "USD");
	}

	@Test
	public void pagesAndList() throws Exception {
		mvc.perform(get("/productRegister.do").param("f", F)).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", containsString("listProducts.ajax?f=WANG.0102")));
		mvc.perform(get("/productAudit.do").param("f", "WANG.0202"))
				.andExpect(model().attribute("content", containsString("tableName: \"WANG_PROTERM\", flowStat: \"3\"")));
		String org = org();
		String a = insert(mvc, org, "甲"), b = insert(mvc, org, "乙");
		mvc.perform(get("/listProducts.ajax").param("f", F).param("start", "0").param("limit", "10").param("f.A.PORGCODE:eq", org))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.datas[*].PCODE", hasItems(a, b)));
	}

	@Test
	public void updateAndTermPages() throws Exception {
		// With no baseKey the page is in create mode: it saves to insertProduct and embeds option
		// lists whose first select entry has an empty key.
		mvc.perform(get("/getProductUpdatePage.do").param("f", F))
				.andExpect(content().string(containsString("saveUrl = \"insertProduct.ajax?f=WANG.0102\"")))
				.andExpect(content().string(containsString("{\"key\":\"1\",\"value\":\"保本固定收益型\"")))
				.andExpect(content().string(containsString("WANG_COUNTRY: [{\"value\":\"请选择\",\"key\":\"\"}")));
		String p = insert(mvc, org(), "页面");
		mvc.perform(get("/getProductUpdatePage.do").param("f", F).param("baseKey", p))
				.andExpect(content().string(containsString("\"CUSTYPE_PERSON\":\"true\"")))
				.andExpect(content().string(containsString("\"MJZJCURR_USD\":\"true\"")));
		// Adds a term row with a USD income, so the term page embeds its end date and the currency
		// options.
		save(mvc, "/insertProTerm.ajax", "PCODE", p, "ENDDATE", "2025-05-01", "USD_NINCOME", "100");
		mvc.perform(get("/getProductTermUpdatePage.do").param("f", F).param("baseKey", p))
				.andExpect(content().string(containsString("\"ENDDATE\":\"2025-05-01\"")))
				.andExpect(content().string(containsString("[{\"key\":\"USD\",\"value\":\"美元\"")));
	}

	@Test
	public void insertUpdateDelete() throws Exception {
		String org = org();
		String p = insert(mvc, org, "增删");
		// Splits off the last character. The rest must be the org code, then 124, then five
		// digits; the last character must be the check digit LuhnModUtil computes from that rest.
		String pre = p.substring(0, p.length() - 1);
		assertTrue(pre.matches(org + "124\\d{5}"));
		assertEquals(String.valueOf(LuhnModUtil.getVerifyCodeZcd(pre)), p.substring(pre.length()));
		// Sends HKD as the only fund-raising currency. queryForObject fails on more than one row,
		// so wang_productcurr must hold a single row, HKD, for the product afterwards.
		save(mvc, "/updateProduct.ajax", "PCODE", p, "PNAME", "增删改", "MJZJCURR_HKD", "HKD");
		assertEquals("增删改", jdbc().queryForObject("select PNAME from wang_product where PCODE=?", String.class, p));
		assertEquals("HKD", jdbc().queryForObject("select CURRCODE from wang_productcurr where PCODE=?", String.class, p));
		mvc.perform(post("/deleteProduct.ajax").param("f", F).param("baseKey", p)).andExpect(content().string("删除产品成功"));
		assertEquals(0, jdbc().queryForList("select 1 from wang_product where PCODE=?", p).size());
	}

	@Test
	public void codeAfterADeleteIsNew() throws Exception {
		String org = org();
		String a = insert(mvc, org, "甲");
		insert(mvc, org, "乙");
		// The delete's answer is not checked. The test passes when the third insert still
		// succeeds, which save asserts.
		mvc.perform(post("/deleteProduct.ajax").param("f", F).param("baseKey", a));
		insert(mvc, org, "丙");
	}

	@Test
	public void updateLeavesCheckAndFlowStatus() throws Exception {
		String p = insert(mvc, org(), "状态");
		// CHECK_STAT and FLOW_STAT sent by the client must not be stored: the name changes while
		// both stay 0.
		save(mvc, "/updateProduct.ajax", "PCODE", p, "PNAME", "状态改", "CHECK_STAT", "1", "FLOW_STAT", "3");
		assertEquals("状态改|0|0", jdbc().queryForObject("select PNAME || '|' || CHECK_STAT || '|' || FLOW_STAT from wang_product where PCODE=?",
				String.class, p));
	}

	@Test
	public void deleteRefusedWhileStartRaiseRowsExist() throws Exception {
		String p = insert(mvc, org(), "有募集");
		// A start-raise row for the product makes the delete be refused with a message, and the
		// product row stays.
		mvc.perform(post("/insertProStartRaise.ajax").param("f", "WANG.0103").param("PCODE", p).param("INSTCODE", "HO0001")
				.param("CUSTYPE", "2").param("CURCODE", "CNY")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/deleteProduct.ajax").param("f", F).param("baseKey", p))
				.andExpect(content().string("产品信息有关联的产品起始募集信息，请先删除产品起始募集信息"));
		assertEquals(1, jdbc().queryForList("select 1 from wang_product where PCODE=?", p).size());
	}

	@Test
	public void saveAndGetProCurrRate() throws Exception {
		String p = insert(mvc, org(), "汇率");
		// 6.9 sent as MJZJCURR_USD comes back under 1_USD. 7.1 sent as DFBJCURR_USD comes back
		// under both 2_USD and 3_USD, though no third rate was sent.
		mvc.perform(post("/saveProCurrRate.ajax").param("f", F).param("PCODE", p).param("MJZJCURR_USD", "6.9")
				.param("DFBJCURR_USD", "7.1")).andExpect(jsonPath("$.msg").value("配置产品币种信息成功！"));
		mvc.perform(get("/getProCurrRate.ajax").param("f", F).param("pcode", p)).andExpect(jsonPath("$.1_USD").value(6.9))
				.andExpect(jsonPath("$.2_USD").value(7.1)).andExpect(jsonPath("$.3_USD").value(7.1));
	}

	@Test
	public void saveProCurrRateForAnUnknownProduct() throws Exception {
		// Rates for a product code with no product row are refused with success false and a
		// message.
		mvc.perform(post("/saveProCurrRate.ajax").param("f", F).param("PCODE", "NO" + org()).param("MJZJCURR_USD", "6.9"))
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("请先注册产品信息！"));
	}

	@Test
	public void singleVerifyAndTerm() throws Exception {
		String org = org();
		String p = insert(mvc, org, "旧");
		// Verifying with a new name and CREINSTTYPE_3 in place of CREINSTTYPE_1 saves the form and
		// sets CHECK_STAT 1. It writes history for the name change, with CPBEGINDATE as data date,
		// and for the selection change, as display labels under wang_procreinsttype.
		save(mvc, "/singleVerify.ajax", "PCODE", p, "PTYPE", "1", "MJBEGINDATE", "2024-05-01", "PORGCODE", org, "PNAME", "新",
				"CPBEGINDATE", "2024-05-10", "CUSTYPE_PERSON", "2", "CREINSTTYPE_3", "3", "MJZJCURR_CNY", "CNY",
				"MJZJCURR_USD", "USD", "DFBJCURR_USD", "USD", "DFSYCURR_USD", "USD");
		assertEquals("1", jdbc().queryForObject("select CHECK_STAT from wang_product where PCODE=?", String.class, p));
		Map<String, Object> h = jdbc().queryForMap("select COLUMN_ID, OLD_VALUE, NEW_VALUE, DATA_DATE from jes_data_history"
				+ " where TEMPLATE_ID='wang_product' and OBJECT_KEY=?", p);
		assertEquals("产品名称|旧|新|2024-05-10", h.get("COLUMN_ID") + "|" + h.get("OLD_VALUE") + "|" + h.get("NEW_VALUE") + "|" + h.get("DATA_DATE"));
		assertEquals("广义政府|金融性公司", jdbc().queryForObject("select OLD_VALUE || '|' || NEW_VALUE from jes_data_history"
				+ " where TEMPLATE_ID='wang_procreinsttype' and COLUMN_ID='CREINSTTYPE' and OBJECT_KEY=?", String.class, p));

		save(mvc, "/insertProTerm.ajax", "PCODE", p, "ENDDATE", "2025-05-01", "NCUSINCOMETAX", "1", "USD_CURCODE", "USD");
		// Term verification changes ENDDATE to 2025-06-01 and stores the USD converted income 710.
		save(mvc, "/singleVerifyProTerm.ajax", "PCODE", p, "ENDDATE", "2025-06-01", "NCUSINCOMETAX", "2",
				"USD_CURCODE", "USD", "USD_NINCOME", "100", "USD_NINCOMERMB", "710");
		assertEquals("2025-06-01|1", jdbc().queryForObject("select ENDDATE || '|' || CHECK_STAT from wang_proterm where PCODE=?", String.class, p));
		// BigDecimal is compared with compareTo so a different scale, such as 710.00, still counts
		// as equal.
		assertEquals(0, new BigDecimal("710").compareTo(jdbc().queryForObject(
				"select NINCOMERMB from wang_proterm_curr where PCODE=? and CURCODE='USD'", BigDecimal.class, p)));
	}

	/** a selection changed to one whose labels are as long, and a currency group empty before and after */
	@Test
	public void singleVerifyHistoryOfSelections() throws Exception {
		String org = org();
		// The product starts with CUSTYPE_PERSON and no DFSYCURR currency. Verification switches
		// it to CUSTYPE_ORGANI and adds USD.
		String p = save(mvc, "/insertProduct.ajax", "PTYPE", "2", "MJBEGINDATE", "2024-05-01", "PORGCODE", org, "CUSTYPE_PERSON", "2",
				"MJZJCURR_CNY", "CNY");
		save(mvc, "/singleVerify.ajax", "PCODE", p, "PTYPE", "2", "MJBEGINDATE", "2024-05-01", "PORGCODE", org, "CPBEGINDATE", "2024-05-10",
				"CUSTYPE_ORGANI", "1", "MJZJCURR_CNY", "CNY", "DFSYCURR_USD", "USD");
		String sql = "select OLD_VALUE || '|' || NEW_VALUE from jes_data_history where COLUMN_ID=? and OBJECT_KEY=?";
		// The changed selection is recorded as one CUSTYPE history row with both display labels.
		assertEquals("个人|单位", jdbc().queryForObject(sql, String.class, "CUSTYPE", p));
		// The old value is empty, so the joined result starts with the bar.
		assertEquals("|美元", jdbc().queryForObject(sql, String.class, "DFSYCURR", p));
	}
}
