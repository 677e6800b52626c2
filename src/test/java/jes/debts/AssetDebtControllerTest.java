/*
 * Drives the asset-debt handlers end to end through MockMvc. Each test creates a fresh pool with
 * its own product currencies, so rows left by other tests cannot change its counts. The path is:
 * create the pool, fill rows through the init trigger or initAssetDebt.ajax, then list, edit,
 * verify or advance them. Each step checks both the HTTP answer and the tables read back through
 * JDBC. Rows are keyed by DTDATE, SZCCODE and SCURCODE throughout, and verify and flowSwitch take
 * those keys as JSON objects.
 */
package jes.debts;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.http.MediaType;

/** The register and audit pages, the list, the update page, init, save, verify and flows. */
public class AssetDebtControllerTest extends DebtsTestBase {

	@Test
	public void pagesAndListShowTheStatRows() throws Exception {
		// Two product currencies mean two stat rows once the init trigger runs for a date after
		// the pool's 2030-01-01 begin date, which the list check below counts.
		String pool = poolWithProduct("2030-01-01", "CNY", "USD");
		trigger("assetsDebtsInitDataService", "dataDate", "2031-01-31", "reportId", "WANG_ASSETSDEBTS");
		mvc.perform(get("/assetDebtRegister.do").param("f", "WANG.0104").param("ssId", "WANG").param("templateId", "WANG_ASSETSDEBTS"))
				.andExpect(view().name("nojspDownload")).andExpect(model().attribute("content", containsString("资产负债表录入")));
		mvc.perform(get("/assetDebtAudit.do").param("f", "WANG.0104"))
				.andExpect(view().name("nojspDownload")).andExpect(model().attribute("content", containsString("资产负债表审核")));
		// The f.s.<column>:eq parameters filter on date and pool, so total is 2, counting only
		// this pool's CNY and USD rows even though other pools hold data for other dates.
		mvc.perform(get("/listAssetDebts.ajax").param("f", "WANG.0104").param("start", "0").param("limit", "10")
				.param("f.s.DTDATE:eq", "2031-01-31").param("f.s.SZCCODE:eq", pool))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.AssetDebts[*].SCURCODE", hasItems("CNY", "USD")));
	}

	@Test
	public void updatePageInitThenSaveWritesHistory() throws Exception {
		String pool = poolWithProduct("2030-01-01", "USD");
		// The page header joins date, pool and currency as 2031-02-28_<pool>_[USD]美元, so the
		// currency's display name must already be known to the program.
		mvc.perform(get("/getAssetDebtUpdatePage.do").param("f", "WANG.0104").param("dtDate", "2031-02-28")
				.param("szccode", pool).param("scurcode", "USD").param("canEdit", "true"))
				.andExpect(content().string(containsString("2031-02-28_" + pool + "_[USD]美元")));
		// No trigger runs first in this test, so initAssetDebt.ajax itself must create the rows
		// that the list and save steps below rely on.
		mvc.perform(post("/initAssetDebt.ajax").param("f", "WANG.0104").param("dtDate", "2031-02-28").param("szccode", pool)
				.param("scurcode", "USD")).andExpect(content().string("资产负债数据初始化成功"));
		// After init the rows come back in a fixed data-type order: index 0 is A01, described with
		// 现金, and index 5 is L02; inserting a type would shift these indexes.
		mvc.perform(get("/listAssetDebtsByCurr.ajax").param("f", "WANG.0104").param("dtDate", "2031-02-28")
				.param("szccode", pool).param("scurcode", "USD"))
				.andExpect(jsonPath("$[5].DATATYPE").value("L02")).andExpect(jsonPath("$[0].DATATYPE").value("A01"))
				.andExpect(jsonPath("$[0].TYPESM").value(containsString("现金")));
		// Saving 100 over the initialised value answers 1 and writes one history row whose
		// COLUMN_ID joins pool, type name and column name, recording 0>100.
		mvc.perform(post("/saveOneAssetDebtBalance.ajax").param("f", "WANG.0104").param("DTDATE", "2031-02-28")
				.param("SZCCODE", pool).param("SCURCODE", "USD").param("DATATYPE", "A01").param("NQMBALANCE", "100")
				.param("NQMBALANCERMB", "685")).andExpect(content().string("1"));
		assertEquals("0>100", jdbc().queryForObject("select OLD_VALUE||'>'||NEW_VALUE from jes_data_history where COLUMN_ID=?",
				String.class, pool + ":现金及银行存款:期末余额"));
		// subList(0, 1) checks only the first row, USD:A01, because init also created the other
		// data types for this pool and date.
		assertEquals("[USD:A01=100]", balances("2031-02-28", pool).subList(0, 1).toString());
	}

	@Test
	public void verifyAndFlowSwitchSetTheStatuses() throws Exception {
		String pool = poolWithProduct("2030-01-01", "HKD");
		trigger("assetsDebtsInitDataService", "dataDate", "2031-03-31", "reportId", "WANG_ASSETSDEBTS");
		// The answer is ignored: this init only has to create the detail rows that verify and the
		// flow switch then update.
		body(post("/initAssetDebt.ajax").param("f", "WANG.0104").param("dtDate", "2031-03-31").param("szccode", pool).param("scurcode", "HKD"));
		String key = "{\"DTDATE\":\"2031-03-31\",\"SZCCODE\":\"" + pool + "\",\"SCURCODE\":\"HKD\"}";
		// Verify answers 0 for this key. The flow switch to 3 then answers 流程操作通过, and the stat
		// row ends as CHECK_STAT 1, FLOW_STAT 3.
		mvc.perform(post("/verifyAssetDebt.ajax").param("f", "WANG.0104").contentType(MediaType.APPLICATION_JSON).content("[" + key + "]"))
				.andExpect(content().string("0"));
		mvc.perform(post("/flowSwitchAssetDebt.ajax").param("f", "WANG.0104").contentType(MediaType.APPLICATION_JSON)
				.content("{\"flowStat\":\"3\",\"kbs\":[" + key + "]}")).andExpect(content().string("流程操作通过"));
		assertEquals("1/3", jdbc().queryForObject("select CHECK_STAT||'/'||FLOW_STAT from wang_assetsdebts_stat where DTDATE=? and SZCCODE=?",
				String.class, "2031-03-31", pool));
		// distinct collapsing to the single value 1/3 proves every detail row of the pool got the
		// same check and flow status as its stat row.
		assertEquals("[1/3]", jdbc().queryForList("select distinct CHECK_STAT||'/'||FLOW_STAT from wang_assetsdebts where DTDATE=? and SZCCODE=?",
				String.class, "2031-03-31", pool).toString());
	}
}
