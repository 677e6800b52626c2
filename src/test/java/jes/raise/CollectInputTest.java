/*
 * Exercises the capital-raise register and audit handlers end to end: pages, list, update page,
 * currency list, insert, update, delete, duplicate rejection, single verify with history, area
 * totals, code list and the xlsx download. Fixtures come from the RaiseTestBase helpers. Each test
 * creates its own product from a distinct org code and raise date. Its assertions filter by that
 * PCODE or date, so rows left by other tests do not enter its checks. Results are checked in JSON,
 * page content, the database tables and the parsed workbook.
 */
package jes.raise;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;

import jes.subsystem.s.JdbcSupportDAO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class CollectInputTest extends RaiseTestBase {

	@Test
	public void registerAndAuditPages() throws Exception {
		// Both pages render the same nojspHighcarts view; they differ in the embedded script, the
		// audit one carrying flowStat 3.
		mvc.perform(get("/proCaptitalRaiseRegister.do").param("f", "WANG.0106")).andExpect(view().name("nojspHighcarts"))
				.andExpect(model().attribute("content", containsString("listProCapitalRaises.ajax")));
		mvc.perform(get("/proCaptitalRaiseAudit.do").param("f", "WANG.0206")).andExpect(view().name("nojspHighcarts"))
				.andExpect(model().attribute("content", containsString("'flowStat':'3'")));
	}

	@Test
	public void listUpdatePageAndCurrencies() throws Exception {
		String pcode = product("R7ORGA", "2031-01-05", "1");
		mappedInst("R7_I1", "110000");
		// Two rows share date, product and institution but differ in customer type and currency,
		// so the list for this PCODE totals 2.
		raise("/insertProCapitalRaise.ajax", "2031-01-31", pcode, "R7_I1", "1", "CNY", "100", "100", "0", "100");
		raise("/insertProCapitalRaise.ajax", "2031-01-31", pcode, "R7_I1", "2", "USD", "10", "68", "0", "10");
		mvc.perform(get("/listProCapitalRaises.ajax").param("f", "WANG.0106").param("start", "1").param("limit", "10")
				.param("f.A.PCODE:eq", pcode)).andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.datas[0].POUTCODE").value("OUTR7ORGA"));
		// The update page's key reads PDATE, PINSTCODE, NCUSTYPE, PCODE, PCURCODE, an order unlike
		// the request parameters; the update handler's dataKey uses the same order.
		mvc.perform(get("/getProCapitalRaiseUpdatePage.do").param("f", "WANG.0106").param("PDATE", "2031-01-31")
				.param("PCODE", pcode).param("PINSTCODE", "R7_I1").param("NCUSTYPE", "2").param("PCURCODE", "USD"))
				.andExpect(content().string(containsString("'2031-01-31,R7_I1,2," + pcode + ",USD'")));
		// USD is among the product's configured raise currencies while HKD is not, so only
		// currencies of the product are offered.
		mvc.perform(get("/getCurrByPcode.ajax").param("f", "WANG.0106").param("pcode", pcode))
				.andExpect(jsonPath("$[*].key", hasItem("USD"))).andExpect(jsonPath("$[*].key", not(hasItem("HKD"))));
	}

	@Test
	public void insertUpdateDelete() throws Exception {
		String pcode = product("R7ORGB", "2031-02-05", "1");
		raise("/insertProCapitalRaise.ajax", "2031-02-28", pcode, "R7_I2", "1", "CNY", "100", "100", "0", "100")
				.andExpect(jsonPath("$.success").value(true));
		// The update reuses all five key fields, so it changes the existing row in place, which
		// the query below confirms as NSGMONEY 150.
		raise("/updateProCapitalRaise.ajax", "2031-02-28", pcode, "R7_I2", "1", "CNY", "150", "150", "0", "150")
				.andExpect(jsonPath("$.result.dataKey").value("2031-02-28,R7_I2,1," + pcode + ",CNY"));
		assertEquals(150, JdbcSupportDAO.getJdbcTemplate().queryForObject(
				"select NSGMONEY from wang_pro_capital_raise where PCODE=?", Integer.class, pcode).intValue());
		// Delete is keyed by the same five fields and replies with plain text rather than JSON.
		mvc.perform(post("/deleteProCapitalRaise.ajax").param("f", "WANG.0106").param("PDATE", "2031-02-28").param("PCODE", pcode)
				.param("PINSTCODE", "R7_I2").param("NCUSTYPE", "1").param("PCURCODE", "CNY")).andExpect(content().string("删除产品资金募集信息信息成功"));
		mvc.perform(get("/listProCapitalRaises.ajax").param("f", "WANG.0106").param("start", "0").param("limit", "10")
				.param("f.A.PCODE:eq", pcode)).andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void insertDuplicate() throws Exception {
		String pcode = product("R7ORGC", "2031-03-05", "1");
		raise("/insertProCapitalRaise.ajax", "2031-03-31", pcode, "R7_I3", "1", "CNY", "1", "1", "0", "1");
		// A second insert with an identical key is refused with success false, even though the
		// amounts differ.
		raise("/insertProCapitalRaise.ajax", "2031-03-31", pcode, "R7_I3", "1", "CNY", "2", "2", "0", "2")
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("该产品资金募集信息已经添加！"));
	}

	@Test
	public void singleVerifySavesWithHistory() throws Exception {
		String pcode = product("R7ORGD", "2031-04-05", "1");
		// The first single verify on a new key saves the row and answers 校验完成.
		raise("/proCapitalRaiseSingleVerify.ajax", "2031-04-30", pcode, "R7_I4", "1", "CNY", "100", "100", "0", "100")
				.andExpect(jsonPath("$.msg").value("校验完成！"));
		// The repeat call changes only NSGMONEY from 100 to 300, so exactly one history row for
		// column 申购金额 with new value 300 is expected below.
		raise("/proCapitalRaiseSingleVerify.ajax", "2031-04-30", pcode, "R7_I4", "1", "CNY", "300", "300", "0", "100")
				.andExpect(jsonPath("$.success").value(true));
		// OBJECT_KEY is matched with LIKE around the PCODE because the stored key holds the other
		// key fields too.
		assertEquals(1, JdbcSupportDAO.getJdbcTemplate().queryForObject("select count(1) from jes_data_history"
				+ " where OBJECT_KEY like ? and COLUMN_ID='申购金额' and NEW_VALUE='300'", Integer.class, "%" + pcode + "%").intValue());
	}

	@Test
	public void statisticsPageCollectInfoAndCodes() throws Exception {
		String pcode = product("R7ORGE", "2031-05-05", "1");
		String other = product("R7ORGF", "2031-05-06", "1");
		mappedInst("R7_I5", "310000");
		raise("/insertProCapitalRaise.ajax", "2031-05-31", pcode, "R7_I5", "1", "CNY", "100", "100", "0", "100");
		// Customer types 1 and 2 share the institution mapped to area 310000; filtering on type 2
		// must exclude the type-1 row's NSGMONEY of 100.
		raise("/insertProCapitalRaise.ajax", "2031-05-31", pcode, "R7_I5", "2", "CNY", "50", "50", "0", "50");
		mvc.perform(get("/proCapitalRaiseStatisticsPage.do").param("f", "WANG.0106").param("f.A.PDATE:eq", "2031-05-31"))
				.andExpect(content().string(containsString("getCollectInfo.ajax")));
		mvc.perform(get("/getCollectInfo.ajax").param("f", "WANG.0106").param("f.A.PDATE:eq", "2031-05-31").param("f.A.NCUSTYPE:eq", "2"))
				.andExpect(jsonPath("$[*].AREA_ID", hasItem("000000"))).andExpect(jsonPath("$[*].AREA_ID", hasItem("310000")))
				.andExpect(jsonPath("$[*].NSGMONEY", not(hasItem(100))));
		// For the raise date, the code list offers the product without a raise row and omits the
		// one that already has one.
		mvc.perform(get("/getCodeList.ajax").param("f", "WANG.0106").param("dataDate", "2031-05-31"))
				.andExpect(jsonPath("$[*].PCODE", hasItem(other))).andExpect(jsonPath("$[*].PCODE", not(hasItem(pcode))));
	}

	@Test
	public void excelDownload() throws Exception {
		String pcode = product("R7ORGG", "2031-06-05", "1");
		mappedInst("R7_I6", "440000");
		// A single USD row, customer type 2, at an institution mapped to area 440000.
		raise("/insertProCapitalRaise.ajax", "2031-06-30", pcode, "R7_I6", "2", "USD", "10", "68", "0", "10");
		byte[] xlsx = mvc.perform(get("/collectionExcelDowload.do").param("f", "WANG.0106").param("f.A.PDATE:eq", "2031-06-30"))
				.andExpect(header().string("Content-Disposition", containsString(".xlsx")))
				.andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			// Row 0 holds headers and the first data row is row 2.
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("产品代码", sheet.getRow(0).getCell(0).getStringCellValue());
			Row row = sheet.getRow(2);
			assertEquals(pcode, row.getCell(0).getStringCellValue());
			// The area, customer type and currency columns hold display names, not the stored
			// codes 440000, 2 and USD.
			assertEquals("广东省", row.getCell(2).getStringCellValue());
			assertEquals("个人", row.getCell(3).getStringCellValue());
			assertEquals("美元", row.getCell(4).getStringCellValue());
		}
	}
}
