/*
 * Drives the spreadsheet import and the verify service of the WANG subsystem against templates
 * built only for these tests: WDI_MAIN, whose SUBS column names the sub-list template WDI_SUB, and
 * WDI_TPL, an Excel-template entry over the same wdi_main table. createTemplates builds the
 * tables, the template metadata and a recording plugin bean, and it does this once. Each test then
 * seeds rows, posts a file through importAndWait and reads back the tables or the keys the plugin
 * gathered. The static updatedKeys list is the only channel from the plugin to the tests, so a
 * test that reads it must clear it first.
 */
package jes.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.debts.DebtsTestBase;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.wang.WangDataWriteSubService;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.multipart.MultipartFile;

/**
 * The import of wangImportReport.do and the verify of WangDataWriteSubService over templates that the seed data has
 * none of: WDI_MAIN with a sub-list column SUBS of template WDI_SUB, and WDI_TPL in Excel-template mode.
 */
public class WangImportTest extends DebtsTestBase {

	/**
	 * Bookkeeping columns appended to each CREATE TABLE. The string starts with a comma and ends
	 * with the closing parenthesis, so it must come last, after the table's own columns.
	 */
	private static final String DIS = ", DIS_BANK_ID VARCHAR2(50), DIS_DATA_DATE VARCHAR2(10), DIS_OPERATE_FLAG VARCHAR2(10),"
			+ " DIS_USER VARCHAR2(50), DIS_DATA_FROM VARCHAR2(10), DIS_EDIT_LOCK VARCHAR2(2), DIS_VERIFY_STATUS VARCHAR2(10),"
			+ " DIS_STEP_ID VARCHAR2(50), DIS_STATUS_ALIAS VARCHAR2(100))";
	/**
	 * Nine placeholders, in order: template, column id, label, position, item type, item
	 * arguments, value type, business-key flag and verify type.
	 */
	private static final String COL = "insert into dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, ORDER_NO, ITEM_TYPE,"
			+ " ITEM_TYPE_ARGUMENTS, VALUE_TYPE, BUSINESS_KEY, VERIFY_TYPE) values (?,?,?,?,?,?,?,?,?)";
	/**
	 * Static because KeyRecorder is a separate bean instance that only the framework calls; it
	 * keeps growing across tests until cleared.
	 */
	private static final List<String> updatedKeys = new ArrayList<String>();
	private static boolean created;

	/** A deployed import plugin: records the keys that an update import hands on. */
	public static class KeyRecorder implements DisUpdateDataPlugin {
		public void excelImportDeleteTrigger(String templateId, String bankId, String dataDate, String userId, List<Map<String, Object>> rows) {
		}

		/**
		 * Collects the DATATYPE value of each key map as a string; a missing DATATYPE is recorded
		 * as the text null.
		 */
		public void excelImportUpdateTrigger(String templateId, String bankId, String dataDate, String userId, List<Map<String, Object>> keys) {
			for (Map<String, Object> k : keys) {
				updatedKeys.add(k.get("DATATYPE") + "");
			}
		}

		public void InsertExcel(MultipartFile file, Map<String, String> info) {
		}
	}

	@Before
	public void createTemplates() {
		if (created) {
			return;
		}
		jdbc().execute("CREATE TABLE wdi_main (ID VARCHAR2(20), CODE VARCHAR2(10), SUBS VARCHAR2(64)" + DIS);
		jdbc().execute("CREATE TABLE wdi_sub (SUBLIST_KEY VARCHAR2(64), SNO VARCHAR2(10), AMT NUMBER(24,4)" + DIS);
		// SS_ID is fixed to WANG and the frequency to M; the last two parameters are the
		// Excel-template flag and END_COL_NUM.
		String info = "insert into dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME, BUSSINESS_T_NAME, FREQENCE,"
				+ " IS_EXCEL_TPL, END_COL_NUM) values (?,?,'WANG',?,?,'M',?,?)";
		jdbc().update(info, "WDI_MAIN", "主表", "WDI_MAIN", "wdi_main", "N", 0);
		jdbc().update(info, "WDI_SUB", "子表", "WDI_SUB", "wdi_sub", "N", 0);
		// WDI_TPL writes into the same wdi_main table as WDI_MAIN, but in Excel-template mode with
		// END_COL_NUM 2, for its two template columns ID and CODE.
		jdbc().update(info, "WDI_TPL", "模板", "WDI_TPL", "wdi_main", "Y", 2);
		// Both main templates share ID as business key and CODE with verify type CURR3. Only
		// WDI_MAIN gets the SUBS column, whose item argument names WDI_SUB as its sub-list
		// template.
		for (String t : new String[] { "WDI_MAIN", "WDI_TPL" }) {
			jdbc().update(COL, t, "ID", "编号", 1, "textfield", null, "S", "Y", null);
			jdbc().update(COL, t, "CODE", "币种", 2, "textfield", null, "S", "N", "CURR3");
		}
		jdbc().update(COL, "WDI_MAIN", "SUBS", "明细", 3, "sublistwinfield", "WDI_SUB", "S", "N", null);
		// SUBLIST_KEY and SNO together form the business key of a sub row; AMT has value type D
		// over a NUMBER column.
		jdbc().update(COL, "WDI_SUB", "SUBLIST_KEY", "明细键", 1, "textfield", null, "S", "Y", null);
		jdbc().update(COL, "WDI_SUB", "SNO", "序号", 2, "textfield", null, "S", "Y", null);
		jdbc().update(COL, "WDI_SUB", "AMT", "金额", 3, "textfield", null, "D", "N", null);
		((ConfigurableApplicationContext) wac).getBeanFactory().registerSingleton("wdsKeyRecorder", new KeyRecorder());
		created = true;
	}

	/** Main rows ID/CODE/SUBS, and a SUBS sheet that has a column of no template before its SUBLIST_KEY. */
	private static byte[] mainWithSubs(String... idKeySno) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		// Two header rows, column ids then labels, plus one data row per triple;
		// mainWithSubs("A","K1","1","B","K2","1") gives four rows per sheet.
		Object[][] main = new Object[2 + idKeySno.length / 3][];
		Object[][] subs = new Object[2 + idKeySno.length / 3][];
		main[0] = new Object[] { "ID", "CODE", "SUBS" };
		main[1] = new Object[] { "编号", "币种", "明细" };
		subs[0] = new Object[] { "MEMO", "SUBLIST_KEY", "SNO", "AMT" };
		subs[1] = new Object[] { "备注", "明细键", "序号", "金额" };
		for (int i = 0; i < idKeySno.length; i += 3) {
			// The SUBS cell of each main row carries the same key as the sub row built beside it,
			// and every sub row has AMT 5.
			main[2 + i / 3] = new Object[] { idKeySno[i], "USD", idKeySno[i + 1] };
			// The leading MEMO cell belongs to no template column, so the sub-list columns do not
			// start at the first column of the sheet.
			subs[2 + i / 3] = new Object[] { "m", idKeySno[i + 1], idKeySno[i + 2], 5 };
		}
		sheet(wb, "WDI_MAIN", main);
		sheet(wb, "SUBS", subs);
		return bytes(wb);
	}

	/** Imports the file with dataCheck N, in the flow's step where one is given, and waits for it. */
	private void importAndWait(String templateId, String name, byte[] file, String dataDate, String opType, String stepId)
			throws Exception {
		MockHttpServletRequestBuilder request = importRequest(templateId, name, file, dataDate, opType, "N");
		// Flow parameters are added only for a step import; with null the import runs outside
		// WANG_FLOW.
		if (stepId != null) {
			request.param("flowId", "WANG_FLOW").param("stepId", stepId);
		}
		waitForImport(body(request));
	}

	/**
	 * Rows of one bank as SUBLIST_KEY/SNO/DIS_DATA_DATE strings, sorted so the list compares as
	 * fixed text.
	 */
	private List<String> subRows(String bankId) {
		return jdbc().queryForList("select SUBLIST_KEY||'/'||SNO||'/'||DIS_DATA_DATE from wdi_sub where DIS_BANK_ID=? order by 1",
				String.class, bankId);
	}

	@Test
	public void subListRowsOfAnXlsxAndOfAZipStandBesideTheMainRows() throws Exception {
		// A row of another bank, 0101, is seeded first; the last assertion shows that the imports,
		// made for HO0001, leave it alone.
		jdbc().update("insert into wdi_sub (SUBLIST_KEY, SNO, AMT, DIS_BANK_ID, DIS_DATA_DATE) values ('K9','1',9,'0101','2034-01-31')");
		importAndWait("WDI_MAIN", "main.xlsx", mainWithSubs("A", "K1", "1", "B", "K2", "1"), "2034-01-31", "add", null);
		// Each sub row takes the data date of its import; the two triples give K1 and K2.
		assertEquals("[K1/1/2034-01-31, K2/1/2034-01-31]", subRows("HO0001").toString());
		// The same kind of workbook, packed in a zip for a later month, is added without replacing
		// the January rows.
		importAndWait("WDI_MAIN", "main.zip", zip(mainWithSubs("C", "K3", "1")), "2034-02-28", "add", null);
		assertEquals("[K1/1/2034-01-31, K2/1/2034-01-31, K3/1/2034-02-28]", subRows("HO0001").toString());
		assertEquals("[K9/1/2034-01-31]", subRows("0101").toString());
	}

	@Test
	public void anEmptyRowOfAnExcelTemplateIsSkipped() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		// The fourth row holds one empty cell between T1 and T2; only the two filled rows reach
		// wdi_main.
		sheet(wb, "WDI_TPL", new Object[] { "ID", "CODE" }, new Object[] { "编号", "币种" }, new Object[] { "T1", "USD" },
				new Object[] { "" }, new Object[] { "T2", "HKD" });
		importAndWait("WDI_TPL", "tpl.xlsx", bytes(wb), "2034-03-31", "add", null);
		assertEquals("[T1:USD, T2:HKD]", jdbc().queryForList("select ID||':'||CODE from wdi_main where DIS_DATA_DATE='2034-03-31' order by 1",
				String.class).toString());
	}

	@Test
	public void anUpdateOfAStepHandsOnTheKeysOfThatStepOnly() throws Exception {
		String ins = "insert into wang_assetsdebts (DTDATE, SZCCODE, SCURCODE, DATATYPE, NQMBALANCE, DIS_BANK_ID, DIS_DATA_DATE, DIS_STEP_ID)"
				+ " values ('2034-04-30','ZSTEP','USD',?,1,'HO0001','2034-04-30',?)";
		// A01 sits in step REGISTER and A02 in AUDIT, both for HO0001 on the same date.
		jdbc().update(ins, "A01", "REGISTER");
		jdbc().update(ins, "A02", "AUDIT");
		XSSFWorkbook wb = new XSSFWorkbook();
		sheet(wb, "d", new Object[] { "DTDATE", "SZCCODE", "SCURCODE", "DATATYPE", "NQMBALANCE" }, new Object[] { "d", "p", "c", "t", "b" },
				new Object[] { "2034-04-30", "ZSTEP", "USD", "A01", 2 }, new Object[] { "2034-04-30", "ZSTEP", "USD", "A02", 2 });
		// Cleared so that keys from any earlier import do not count.
		updatedKeys.clear();
		// The file names both keys, yet the update in step REGISTER hands only A01 to the plugin.
		importAndWait("WANG_ASSETSDEBTS", "step.xlsx", bytes(wb), "2034-04-30", "update", "REGISTER");
		assertEquals("[A01]", updatedKeys.toString());
	}

	@Test
	public void anEmptyColumnWithARegexCheckPasses() {
		// R1 has no CODE, the column that carries verify type CURR3.
		jdbc().update("insert into wdi_main (ID, DIS_BANK_ID, DIS_DATA_DATE) values ('R1','HO0001','2034-05-31')");
		// The service is called directly, outside any request, so a login is set here and cleared
		// in finally for the tests that follow.
		LoginManager.setLogin(new Login("admin", "HO0001"));
		try {
			WangDataWriteSubService s = (WangDataWriteSubService) wac.getBean("wangDataWriteSubService");
			// Rule wds-regex over an empty CODE yields 0 and marks the row PASS.
			assertEquals(0, s.verify("WDI_MAIN", "HO0001", "2034-05-31", "", "wds-regex"));
			assertEquals("PASS", jdbc().queryForObject("select DIS_VERIFY_STATUS from wdi_main where ID='R1'", String.class));
		} finally {
			LoginManager.setLogin(null);
		}
	}
}
