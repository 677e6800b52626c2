/*
 * Covers the asset-pool register and audit pages and their AJAX handlers. It checks list filtering
 * and paging, insert, update and delete, single and batch verification with their history and
 * error rows, and the termination and flow steps. Each test makes a fresh institution code with
 * org() and adds its pools through insertPool, so counts filtered on SORGCODE ignore rows from
 * other tests or earlier runs. Results are read from handler answers and straight from tables
 * through JdbcTemplate. Some tests also call product and start-raise handlers to check rules that
 * span tables.
 */
package jes.pools;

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

import java.util.Map;

import jes.WebTestBase;
import jes.subsystem.s.JdbcSupportDAO;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Assets pool pages and handlers (AssetsPoolController, VerifyService). */
public class AssetsPoolTest extends WebTestBase {

	/**
	 * Value of parameter f on most requests here; the generated pages are expected to embed it in
	 * their URLs. The audit page and batch handler are called with other codes.
	 */
	private static final String F = "WANG.0101";

	private JdbcTemplate jdbc() {
		return JdbcSupportDAO.getJdbcTemplate();
	}

	/** a new institution code for each call, so the pool codes made from it are new too */
	private static String org() {
		// Base 36 of System.nanoTime, upper-cased, after a T; a nanoTime of 35, for example, gives
		// TZ. Two calls differ only if nanoTime has moved on between them.
		return "T" + Long.toString(System.nanoTime(), 36).toUpperCase();
	}

	/**
	 * Posts a new pool with insidecode fixed at IN. It fails the test unless success is true, and
	 * returns the generated SCODE from result.dataKey.
	 */
	private String insertPool(String org, String sname, String begindate) throws Exception {
		String body = mvc.perform(post("/insertAssetsPool.ajax").param("f", F).param("sorgcode", org).param("sname", sname)
				.param("begindate", begindate).param("insidecode", "IN")).andReturn().getResponse().getContentAsString();
		// Parsed with Jackson rather than jsonPath because the key must be returned to the caller,
		// not only matched.
		Map<?, ?> r = new ObjectMapper().readValue(body, Map.class);
		assertEquals(Boolean.TRUE, r.get("success"));
		return (String) ((Map<?, ?>) r.get("result")).get("dataKey");
	}

	private String checkStat(String scode) {
		return jdbc().queryForObject("select CHECK_STAT from wang_assetspool where SCODE=?", String.class, scode);
	}

	@Test
	public void registerAndAuditPages() throws Exception {
		mvc.perform(get("/assetsPoolRegister.do").param("f", F)).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", containsString("listAssetsPools.ajax?f=WANG.0101")))
				.andExpect(model().attribute("content", containsString("function verifyInfoWin(")));
		// The audit page is opened with its own f code. Its script must name the term table at
		// flow status 2.
		mvc.perform(get("/assetsPoolAudit.do").param("f", "WANG.0201")).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", containsString("资产池审核")))
				.andExpect(model().attribute("content", containsString("tableName: \"WANG_ASSETSPOOLTERM\", flowStat: \"2\"")));
	}

	@Test
	public void listFiltersAndPages() throws Exception {
		String org = org();
		String a = insertPool(org, "甲", "2024-01-01");
		String b = insertPool(org, "乙", "2024-02-01");
		mvc.perform(get("/listAssetsPools.ajax").param("f", F).param("start", "0").param("limit", "10")
				.param("f.A.SORGCODE:eq", org)).andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas[*].SCODE", hasItems(a, b)));
		// start is a row offset, not a page number: start 1 with limit 1 returns only the second
		// pool b, while total still counts both.
		mvc.perform(get("/listAssetsPools.ajax").param("f", F).param("start", "1").param("limit", "1")
				.param("f.A.SORGCODE:eq", org)).andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas[0].SCODE").value(b)).andExpect(jsonPath("$.datas[1]").doesNotExist());
	}

	@Test
	public void updatePageNewAndExisting() throws Exception {
		String scode = insertPool(org(), "页面池", "2024-01-01");
		// Without baseKey the page is in create mode and saves to the insert URL. With baseKey it
		// embeds the stored row as JSON and keeps the readOnly flag.
		mvc.perform(get("/getAssetsPoolUpdatePage.do").param("f", F)).andExpect(content().string(containsString("saveUrl = \"insertAssetsPool.ajax?f=WANG.0101\"")));
		mvc.perform(get("/getAssetsPoolUpdatePage.do").param("f", F).param("baseKey", scode).param("readOnly", "true"))
				.andExpect(content().string(containsString("\"SNAME\":\"页面池\"")))
				.andExpect(content().string(containsString("readOnly = true")));
	}

	@Test
	public void insertUpdateDelete() throws Exception {
		String org = org();
		String scode = insertPool(org, "增删", "2024-03-01");
		// The code is Z, then the institution code, then seven more characters, so its length is
		// org length plus 8.
		assertTrue(scode.startsWith("Z" + org) && scode.length() == org.length() + 8);
		// Only sname is sent; reading the name back shows the partial update was stored.
		mvc.perform(post("/updateAssetsPool.ajax").param("f", F).param("scode", scode).param("sname", "增删改"))
				.andExpect(jsonPath("$.success").value(true));
		assertEquals("增删改", jdbc().queryForObject("select SNAME from wang_assetspool where SCODE=?", String.class, scode));
		mvc.perform(post("/deleteAssetsPool.ajax").param("f", F).param("baseKey", scode)).andExpect(content().string("删除资产池成功"));
		assertEquals(0, jdbc().queryForList("select 1 from wang_assetspool where SCODE=?", scode).size());
	}

	@Test
	public void codeAfterADeleteIsNew() throws Exception {
		String org = org();
		String a = insertPool(org, "甲", "2024-01-01");
		insertPool(org, "乙", "2024-01-01");
		// The delete's answer is not checked. The test passes when the third insert after it still
		// succeeds, which insertPool asserts.
		mvc.perform(post("/deleteAssetsPool.ajax").param("f", F).param("baseKey", a));
		insertPool(org, "丙", "2024-01-01");
	}

	@Test
	public void updateLeavesCheckAndFlowStatus() throws Exception {
		String scode = insertPool(org(), "状态", "2024-01-01");
		// checkStat and flowStat sent by the client must not be stored: the name changes but both
		// statuses stay 0.
		mvc.perform(post("/updateAssetsPool.ajax").param("f", F).param("scode", scode).param("sname", "状态改")
				.param("checkStat", "1").param("flowStat", "3"));
		assertEquals("状态改|0|0", jdbc().queryForObject("select SNAME || '|' || CHECK_STAT || '|' || FLOW_STAT"
				+ " from wang_assetspool where SCODE=?", String.class, scode));
	}

	@Test
	public void deleteRefusedWhileAProductNamesThePool() throws Exception {
		String scode = insertPool(org(), "有产品", "2024-03-01");
		// Registers a product whose SZCCCODE names the pool, so the delete below must be refused
		// and the pool row kept.
		mvc.perform(post("/insertProduct.ajax").param("f", "WANG.0102").param("PTYPE", "2").param("MJBEGINDATE", "2024-05-01")
				.param("PORGCODE", org()).param("SZCCCODE", scode)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/deleteAssetsPool.ajax").param("f", F).param("baseKey", scode))
				.andExpect(content().string("资产池有关联的产品信息，请先删除产品信息"));
		assertEquals(1, jdbc().queryForList("select 1 from wang_assetspool where SCODE=?", scode).size());
	}

	@Test
	public void singleVerifySavesWritesHistoryAndVerifies() throws Exception {
		String org = org();
		String scode = insertPool(org, "旧名", "2024-01-01");
		// singleVerify saves the submitted form, then verifies it. The row gets CHECK_STAT 1, and
		// the name change goes to jes_data_history with the column's display label and the old and
		// new values.
		mvc.perform(post("/singleVerify.ajax").param("f", F).param("scode", scode).param("sorgcode", org).param("sname", "新名")
				.param("begindate", "2024-01-01").param("insidecode", "IN")).andExpect(jsonPath("$.msg").value("校验完成！"));
		assertEquals("1", checkStat(scode));
		Map<String, Object> h = jdbc().queryForMap("select COLUMN_ID, OLD_VALUE, NEW_VALUE from jes_data_history"
				+ " where TEMPLATE_ID='wang_assetspool' and OBJECT_KEY=?", scode);
		assertEquals("资产池名称", h.get("COLUMN_ID"));
		assertEquals("旧名", h.get("OLD_VALUE"));
		assertEquals("新名", h.get("NEW_VALUE"));
	}

	@Test
	public void singleVerifyOfARowThatBreaksARule() throws Exception {
		String org = org();
		String scode = insertPool(org, "名", "2024-01-01");
		// An empty sname still saves with success true. The row gets CHECK_STAT 2, and an error
		// row is stored under the upper-case template id and column SNAME.
		mvc.perform(post("/singleVerify.ajax").param("f", F).param("scode", scode).param("sorgcode", org).param("sname", "")
				.param("begindate", "2024-01-01").param("insidecode", "IN")).andExpect(jsonPath("$.success").value(true));
		assertEquals("2", checkStat(scode));
		assertEquals("资产池名称不能为空", jdbc().queryForObject("select ERROR_INFO from dis_verify_info"
				+ " where TEMPLATE_ID='WANG_ASSETSPOOL' and DATA_KEY=? and COLUMN_ID='SNAME'", String.class, scode));
	}

	@Test
	public void batchVerifyAndVerifyInfos() throws Exception {
		String org = org();
		String good = insertPool(org, "好", "2024-01-01");
		// 2024-1-1 has no zero padding, which the date rule rejects, so this pool ends at
		// CHECK_STAT 2 while the good one gets 1.
		String bad = insertPool(org, "坏", "2024-1-1");
		// batchVerify is given the table and key column names, not a list of keys, and its answer
		// is not checked; each pool's status is read afterwards instead.
		mvc.perform(post("/batchVerify.ajax").param("f", F).param("tableName", "WANG_ASSETSPOOL").param("keys", "SCODE"));
		assertEquals("1", checkStat(good));
		assertEquals("2", checkStat(bad));
		// Lists the error rows for one lower-case template id and data key, with the column's
		// display name and the rule's message.
		mvc.perform(get("/getVerifyInfos.ajax").param("f", F).param("start", "0").param("limit", "10")
				.param("templateId", "wang_assetspool").param("dataKey", bad)).andExpect(jsonPath("$.total").value(1))
				.andExpect(jsonPath("$.datas[0].COLUMN_NAME").value("起始日期"))
				.andExpect(jsonPath("$.datas[0].ERROR_INFO").value("起始日期应为YYYY-MM-DD格式"));
	}

	@Test
	public void termFlowAndBatchHandle() throws Exception {
		String scode = insertPool(org(), "终止", "2024-01-01");
		// The term row goes into WANG_ASSETSPOOLTERM keyed by the pool's SCODE and an end date.
		// flowSwitch then moves it to status 3, which the select on SCODE and ENDDATE confirms.
		mvc.perform(post("/insertTermInfo.ajax").param("f", F).contentType(MediaType.APPLICATION_JSON).content("{\"tableName\":\"WANG_ASSETSPOOLTERM\","
				+ "\"baseKey\":\"SCODE\",\"term\":{\"SCODE\":\"" + scode + "\",\"ENDDATE\":\"2025-12-31\"}}"))
				.andExpect(content().string("增加终止信息成功"));
		mvc.perform(post("/flowSwitch.ajax").param("f", F).contentType(MediaType.APPLICATION_JSON).content(
				"{\"tableName\":\"WANG_ASSETSPOOLTERM\",\"flowStat\":\"3\",\"kbs\":[{\"SCODE\":\"" + scode + "\"}]}"))
				.andExpect(content().string("流程操作通过"));
		assertEquals("3", jdbc().queryForObject("select FLOW_STAT from wang_assetspoolterm where SCODE=? and ENDDATE='2025-12-31'",
				String.class, scode));
		// The product and outside codes are built from the pool code only to make them unique per
		// run; no product row is inserted for this start-raise row.
		String pcode = "P" + scode;
		mvc.perform(post("/startRaiseSingleVerify.ajax").param("f", "WANG.0103").param("PCODE", pcode).param("INSTCODE", "HO0001")
				.param("CUSTYPE", "1").param("CURCODE", "CNY").param("NMONEY", "1").param("POUTCODE", "O" + scode))
				.andExpect(jsonPath("$.success").value(true));
		// batchHandle with auditYes, called under its own f code, moves the product's start-raise
		// row to flow status 3.
		mvc.perform(post("/batchHandle.ajax").param("f", "WANG.B0001").param("pcode", pcode).param("state", "auditYes"))
				.andExpect(content().string("批量处理成功"));
		assertEquals("3", jdbc().queryForObject("select FLOW_STAT from wang_proinceptraise where PCODE=?", String.class, pcode));
	}

	@Test
	public void termInfoAndFlowSwitchOnlyOnThePagesTables() throws Exception {
		String scode = insertPool(org(), "基本", "2024-01-01");
		// Adding a term record against the base table instead of a term table is refused with the
		// error message, and the pool's name is unchanged.
		mvc.perform(post("/insertTermInfo.ajax").param("f", F).contentType(MediaType.APPLICATION_JSON).content("{\"tableName\":\"WANG_ASSETSPOOL\","
				+ "\"baseKey\":\"SCODE\",\"term\":{\"SCODE\":\"" + scode + "\"}}")).andExpect(content().string("增加终止信息异常,请查看日志信息！"));
		assertEquals("基本", jdbc().queryForObject("select SNAME from wang_assetspool where SCODE=?", String.class, scode));
		// flowSwitch on a table this page does not handle is refused with the flow error message.
		mvc.perform(post("/flowSwitch.ajax").param("f", F).contentType(MediaType.APPLICATION_JSON)
				.content("{\"tableName\":\"WANG_STOCKRIGHTS\",\"flowStat\":\"3\",\"kbs\":[{\"DTDATE\":\"1900-01-01\"}]}"))
				.andExpect(content().string("流程操作异常,请查看日志信息！"));
	}

	@Test
	public void flowSwitchOnATableThatDoesNotExist() throws Exception {
		// A table that does not exist gets the same flow error text as a refused one.
		mvc.perform(post("/flowSwitch.ajax").param("f", F).contentType(MediaType.APPLICATION_JSON)
				.content("{\"tableName\":\"WANG_NO_SUCH_TABLE\",\"flowStat\":\"3\",\"kbs\":[{\"SCODE\":\"X\"}]}"))
				.andExpect(content().string("流程操作异常,请查看日志信息！"));
	}
}
