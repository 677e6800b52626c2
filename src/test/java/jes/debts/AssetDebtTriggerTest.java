/*
 * Calls the task-flow triggers directly through DebtsTestBase.trigger and checks what they write
 * to the stat and detail tables. One test shows which pools the init trigger covers, judged by
 * begin and end dates. The other shows how changeFlowStat moves FLOW_STAT and when it resets
 * PATCH_STAT.
 */
package jes.debts;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Test;

/** The triggers that the task flow calls with an ActionContext. */
public class AssetDebtTriggerTest extends DebtsTestBase {

	@Test
	public void initDataFillsStatForPoolsInForce() throws Exception {
		String inForce = poolWithProduct("2030-01-01", "CNY", "USD");
		String notBegun = poolWithProduct("2033-06-01", "CNY");
		String ended = poolWithProduct("2030-01-01", "CNY");
		// With an end date of 2033-01-31 the pool is out of force by 2033-03-31. notBegun only
		// starts on 2033-06-01, so only inForce gets rows there: one per currency, all statuses 0.
		body(post("/insertTermInfo.ajax").param("f", "WANG.0101").contentType(org.springframework.http.MediaType.APPLICATION_JSON)
				.content("{\"tableName\":\"wang_assetspoolterm\",\"baseKey\":\"SCODE\",\"term\":{\"SCODE\":\"" + ended + "\",\"ENDDATE\":\"2033-01-31\"}}"));
		assertEquals(0, trigger("assetsDebtsInitDataService", "dataDate", "2033-03-31", "reportId", "WANG_ASSETSDEBTS"));
		assertEquals("[" + inForce + ":CNY:0/0/0, " + inForce + ":USD:0/0/0]", jdbc().queryForList(
				"select SZCCODE||':'||SCURCODE||':'||CHECK_STAT||'/'||FLOW_STAT||'/'||PATCH_STAT from wang_assetsdebts_stat"
						+ " where DTDATE='2033-03-31' and SZCCODE in (?,?,?) order by 1", String.class, inForce, notBegun, ended).toString());
	}

	@Test
	public void changeFlowStatSetsFlowAndClearsPatchOnThree() throws Exception {
		String d = "2033-04-30", p = poolWithProduct("2030-01-01", "USD");
		importAndWait("f.xlsx", xlsx(new Object[] { d, p, "USD", "A01", 1, 1 }, new Object[] { d, p, "USD", "L01", 2, 2 }), d, "add", "N");
		String sql = "select distinct FLOW_STAT||'/'||PATCH_STAT from wang_assetsdebts where SZCCODE='" + p + "'";
		flow(d, "3");
		// Marking the date reported sets PATCH_STAT to 1 on the detail rows, which the assertion
		// sees after the first move to 3.
		body(post("/setReportStat.ajax").param("f", "WANG.0103").param("isBase", "false").param("stat", "reported").param("dataDate", d));
		assertEquals("[3/1]", jdbc().queryForList(sql, String.class).toString());
		// Moving back to 2 leaves PATCH_STAT at 1; only the following move to 3 clears it to 0, so
		// the first move to 3, made before reporting, had nothing to clear.
		flow(d, "2");
		assertEquals("[2/1]", jdbc().queryForList(sql, String.class).toString());
		flow(d, "3");
		assertEquals("[3/0]", jdbc().queryForList(sql, String.class).toString());
	}

	/**
	 * The target flow status travels in TIGGER_PARAMS, and instId HO0001 matches the bank that the
	 * import stamps on the rows.
	 */
	private void flow(String dataDate, String flowStat) {
		trigger("changeFlowStatService", "reportId", "WANG_ASSETSDEBTS", "dataDate", dataDate, "instId", "HO0001", "TIGGER_PARAMS", flowStat);
	}
}
