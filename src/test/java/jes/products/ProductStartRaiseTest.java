/*
 * Checks the product start-raise pages and handlers. It reuses ProductTest's static insert, org
 * and jdbc helpers to make a product under a fresh institution before adding raise rows. Each
 * raise row is keyed by INSTCODE, CUSTYPE, PCODE and CURCODE, which the handlers return joined by
 * commas as the data key. Tests cover the list and detail pages, insert, update, verify and
 * delete, refusal of a duplicate key, and per-area and nationwide statistics grouped through
 * wang_area_inst_mapping.
 */
package jes.products;

import static jes.products.ProductTest.insert;
import static jes.products.ProductTest.jdbc;
import static jes.products.ProductTest.org;
import static org.junit.Assert.assertEquals;
import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import jes.WebTestBase;

import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

/** Product start raise pages and handlers (ProductStartRaiseController). */
public class ProductStartRaiseTest extends WebTestBase {

	private static final String F = "WANG.0103";

	/**
	 * Posts the same field set to the insert, update or verify URL. NQUO reuses the money value,
	 * and POUTCODE is fixed at OUT, which the detail page lookup is given.
	 */
	private ResultActions raise(String url, String pcode, String inst, String custype, String curcode, String money, String rmb)
			throws Exception {
		return mvc.perform(post(url).param("f", F).param("PCODE", pcode).param("POUTCODE", "OUT").param("INSTCODE", inst)
				.param("CUSTYPE", custype).param("CURCODE", curcode).param("NMONEY", money).param("NMONEYRMB", rmb).param("NQUO", money));
	}

	@Test
	public void pagesAndLists() throws Exception {
		mvc.perform(get("/productStartRaise.do").param("f", F)).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", containsString("listProStartRaiseFirst.ajax?f=WANG.0103")));
		mvc.perform(get("/proStartRaiseAudit.do").param("f", "WANG.0203"))
				.andExpect(model().attribute("content", containsString("isStartRaiseAudit = true")));
		String org = org();
		String p = insert(mvc, org, "募集");
		raise("/insertProStartRaise.ajax", p, "HO0001", "2", "CNY", "5", "5").andExpect(jsonPath("$.success").value(true));
		raise("/insertProStartRaise.ajax", p, "0101", "2", "USD", "1", "7").andExpect(jsonPath("$.success").value(true));
		// The first-level list has one row per product: one product with two raise rows gives
		// total 1 and RAISECOUNT 2.
		mvc.perform(get("/listProStartRaiseFirst.ajax").param("f", F).param("start", "0").param("limit", "10").param("f.A.PORGCODE:eq", org))
				.andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.datas[0].RAISECOUNT").value(2));
		mvc.perform(get("/getProStartRaisePage.do").param("f", F).param("pcode", p).param("poutcode", "OUT").param("isAudit", "true"))
				.andExpect(content().string(containsString("tooltip: \"不通过\", tableName: \"WANG_PROINCEPTRAISE\", flowStat: \"2\"")));
		mvc.perform(get("/listProStartRaises.ajax").param("f", F).param("start", "0").param("limit", "10").param("f.PCODE:eq", p))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.datas[1]").exists());
		// The update page is looked up by the full key. The embedded dataKey lists INSTCODE,
		// CUSTYPE, PCODE and CURCODE in that order, and currency options start with CNY.
		mvc.perform(get("/getProStartRaiseUpdatePage.do").param("f", F).param("PCODE", p).param("INSTCODE", "0101")
				.param("CUSTYPE", "2").param("CURCODE", "USD").param("NMONEY", "1"))
				.andExpect(content().string(containsString("dataKey = \"0101,2," + p + ",USD\"")))
				.andExpect(content().string(containsString("\"NMONEY\":\"1\"")))
				.andExpect(content().string(containsString("[{\"key\":\"CNY\",\"value\":\"人民币\"")));
	}

	@Test
	public void insertUpdateVerifyDelete() throws Exception {
		String p = insert(mvc, org(), "增删");
		raise("/insertProStartRaise.ajax", p, "HO0001", "1", "USD", "10", "71")
				.andExpect(jsonPath("$.result.dataKey").value("HO0001,1," + p + ",USD"));
		raise("/updateProStartRaise.ajax", p, "HO0001", "1", "USD", "12", "85.2").andExpect(jsonPath("$.success").value(true));
		raise("/startRaiseSingleVerify.ajax", p, "HO0001", "1", "USD", "13", "92.3").andExpect(jsonPath("$.msg").value("校验完成！"));
		// The update stores 12 and 85.2, then verify saves 13 and 92.3. The row holds 13 with
		// CHECK_STAT 1, and history records the converted amount going from 85.2 to 92.3.
		// OBJECT_KEY starts with the product code, so like with a trailing % finds it.
		assertEquals("13|1", jdbc().queryForObject("select NMONEY || '|' || CHECK_STAT from wang_proinceptraise where PCODE=?", String.class, p));
		assertEquals("85.2|92.3", jdbc().queryForObject("select OLD_VALUE || '|' || NEW_VALUE from jes_data_history"
				+ " where TEMPLATE_ID='wang_proinceptraise' and COLUMN_ID='起始募集金额折人民币' and OBJECT_KEY like ?", String.class, p + "%"));
		mvc.perform(post("/deleteProStartRaise.ajax").param("f", F).param("PCODE", p).param("INSTCODE", "HO0001").param("CUSTYPE", "1")
				.param("CURCODE", "USD")).andExpect(content().string("删除起始募集信息成功"));
		assertEquals(0, jdbc().queryForList("select 1 from wang_proinceptraise where PCODE=?", p).size());
	}

	@Test
	public void secondInsertWithTheSameKeyRefused() throws Exception {
		String p = insert(mvc, org(), "重复");
		raise("/insertProStartRaise.ajax", p, "HO0001", "1", "CNY", "1", "1").andExpect(jsonPath("$.success").value(true));
		// A second insert with the same four-part key but other amounts is refused with success
		// false and a message, not with an error status.
		raise("/insertProStartRaise.ajax", p, "HO0001", "1", "CNY", "2", "2").andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value("该产品起始募集信息已经添加！"));
	}

	@Test
	public void raiseStatisticsPerAreaAndNationwide() throws Exception {
		String p = insert(mvc, org(), "统计");
		String bj = "B" + p, sh = "S" + p;
		// Maps each made-up institution id to an area id so statistics can group rows by area. The
		// ids include the product code to stay unique per run.
		jdbc().update("insert into wang_area_inst_mapping (AREA_ID, INST_ID, INST_NAME, STD_INST_CODE) values ('110000', ?, 'b', 'b')", bj);
		jdbc().update("insert into wang_area_inst_mapping (AREA_ID, INST_ID, INST_NAME, STD_INST_CODE) values ('310000', ?, 's', 's')", sh);
		raise("/insertProStartRaise.ajax", p, bj, "1", "USD", "10", "70");
		raise("/insertProStartRaise.ajax", p, bj, "1", "CNY", "5", "5");
		raise("/insertProStartRaise.ajax", p, sh, "1", "CNY", "20", "20");
		// A CUSTYPE 2 row, which the cusType 1 statistics below must leave out.
		raise("/insertProStartRaise.ajax", p, sh, "2", "CNY", "99", "99");
		mvc.perform(get("/getRaiseStatisticsPage.do").param("f", F).param("pcode", p))
				.andExpect(content().string(containsString("\"USD_2CNY\":\"美元折人民币\"")));
		// For cusType 1, STATISTICS sums the converted amounts. 北京市 has USD 10 converted to 70
		// plus CNY 5, giving 75, and 上海市 has 20. The nationwide row 全国 comes first with 95, CNY 25
		// and USD_2CNY 70, and there are exactly three rows.
		mvc.perform(get("/getRaiseStatistics.ajax").param("f", F).param("pcode", p).param("cusType", "1"))
				.andExpect(jsonPath("$[0].AREAID").value("全国")).andExpect(jsonPath("$[0].STATISTICS").value(95))
				.andExpect(jsonPath("$[0].CNY").value(25)).andExpect(jsonPath("$[0].USD_2CNY").value(70))
				.andExpect(jsonPath("$[?(@.AREAID == '北京市')].STATISTICS").value(75))
				.andExpect(jsonPath("$[?(@.AREAID == '上海市')].STATISTICS").value(20))
				.andExpect(jsonPath("$[3]").doesNotExist());
	}

	@Test
	public void raiseStatisticsOfARowWithAnEmptyConvertedAmount() throws Exception {
		String p = insert(mvc, org(), "空额"), inst = "E" + p;
		jdbc().update("insert into wang_area_inst_mapping (AREA_ID, INST_ID, INST_NAME, STD_INST_CODE) values ('110000', ?, 'e', 'e')", inst);
		// NMONEYRMB is sent empty. The CNY column still sums NMONEY to 10, but STATISTICS, built
		// from converted amounts, is 0.
		raise("/insertProStartRaise.ajax", p, inst, "1", "CNY", "10", "");
		mvc.perform(get("/getRaiseStatistics.ajax").param("f", F).param("pcode", p).param("cusType", "1"))
				.andExpect(jsonPath("$[0].CNY").value(10)).andExpect(jsonPath("$[0].STATISTICS").value(0));
	}
}
