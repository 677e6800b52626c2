/*
 * Imports two raise rows through the upload handler once per run. It waits for the task status row
 * to appear and places the task on step REGISTER. Before each test it signs in as admin under
 * HO0001 and fetches the service bean. The tests then call export, verify, lookup and
 * import-helper methods on that bean. They assert on response headers, the workbooks parsed from
 * the response, and tables such as dis_verify_info and dis_task_inst_status. The imported rows and
 * the static flags persist across test methods. Some tests add configuration rows or template
 * tables that later tests in the same run can see.
 */
package jes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import jes.WebTestBase;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.wang.WangDataWriteSubService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;

/**
 * WangDataWriteSubService's public calls on the bean the context builds, over start raise rows that the
 * import handler wrote: row A passes, row B breaks the rule SQL, the row script, the NQUO column script and the
 * CURCODE regex.
 */
public class WangDataWriteSubServiceTest extends WebTestBase {

	/**
	 * T is both the template id and the upload sheet name; BANK and DATE key the import, and the
	 * targetSql in filter() repeats them as literals, so they must change together.
	 */
	private static final String T = "WANG_PROINCEPTRAISE", BANK = "0103", DATE = "2033-07-31";
	/**
	 * Row B's data key: PCODE, INSTCODE, CUSTYPE and CURCODE joined by commas, with the currency
	 * lower case as imported.
	 */
	private static final String KEY_B = "WDSB,0102,1,usd";
	/**
	 * Static because JUnit builds a fresh instance for each test method; the import therefore runs
	 * only before the first test.
	 */
	private static boolean imported;

	private WangDataWriteSubService s;
	private JdbcTemplate jdbc;

	@Before
	public void importRows() throws Exception {
		// Reassigned on every call because instance fields start empty in each new instance.
		jdbc = JdbcSupportDAO.getJdbcTemplate();
		if (!imported) {
			String[] cols = { "PCODE", "INSTCODE", "CUSTYPE", "CURCODE", "NMONEY", "NMONEYRMB", "NQUO", "POUTCODE" };
			// Row B is built to fail four checks: NQUO is -1, NMONEYRMB is missing while NMONEY is
			// 100, POUTCODE is missing, and usd is not three upper-case letters.
			String[][] rows = { { "WDSA", "0101", "[2]个人", "CNY", "100", "100", "10", "OUTA" },
					{ "WDSB", "0102", "1", "usd", "100", null, "-1", null } };
			XSSFWorkbook wb = new XSSFWorkbook();
			Sheet sheet = wb.createSheet(T);
			// Row 0 carries the column ids and row 1 stays empty, so data starts at row index 2,
			// the same layout the exports below produce.
			sheet.createRow(0);
			sheet.createRow(1);
			for (int r = 0; r < rows.length; r++) {
				sheet.createRow(r + 2);
			}
			for (int c = 0; c < cols.length; c++) {
				sheet.getRow(0).createCell(c).setCellValue(cols[c]);
				for (int r = 0; r < rows.length; r++) {
					// Null values create no cell, so those columns arrive blank.
					if (rows[r][c] != null) {
						sheet.getRow(r + 2).createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
			wb.write(xlsx);
			mvc.perform(fileUpload("/wangImportReport.do").file(new MockMultipartFile("file", "raise.xlsx", null, xlsx.toByteArray()))
					.param("f", "*.WANG0201").param("ssId", "WANG").param("templateId", T).param("bankId", BANK)
					.param("dataDate", DATE).param("opType", "add").param("dataCheck", "N").param("flowId", "WANG_FLOW")
					.param("stepId", "REGISTER"));
			// Import finishes asynchronously: the loop polls up to 100 times at 100 ms, about 10
			// seconds, for the status row; if it never appears, the loop just ends and the update
			// below changes no row.
			String count = "select count(1) from dis_task_inst_status where REPORT_ID=? and INST_ID=? and DATA_DATE=?";
			for (int i = 0; i < 100 && jdbc.queryForObject(count, Integer.class, T, BANK, DATE) == 0; i++) {
				Thread.sleep(100);
			}
			// the flow engine, which is not part of this program, moves the task to its step
			jdbc.update("update dis_task_inst_status set STEP_ID='REGISTER' where REPORT_ID=? and INST_ID=? and DATA_DATE=?", T, BANK, DATE);
			imported = true;
		}
		// Every test runs as admin under HO0001; signOut clears the login after each test.
		LoginManager.setLogin(new Login("admin", "HO0001"));
		s = (WangDataWriteSubService) wac.getBean("wangDataWriteSubService");
	}

	@After
	public void signOut() {
		LoginManager.setLogin(null);
	}

	/**
	 * The f. keys name the export file: with BANK 0103 and DATE 2033-07-31, export names it
	 * WANG_PROINCEPTRAISE_0103_2033-07-31.xlsx.
	 */
	private Map<String, String> filter() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("f.DIS_BANK_ID:eq", BANK);
		p.put("f.DIS_DATA_DATE:eq", DATE);
		// the f. keys name the export file; the export's rows are narrowed by targetSql
		p.put("targetSql", "DIS_BANK_ID='0103' and DIS_DATA_DATE='2033-07-31'");
		return p;
	}

	private static Workbook workbook(MockHttpServletResponse resp) throws Exception {
		// WorkbookFactory detects the format from the bytes, so xls and xlsx responses both open.
		return WorkbookFactory.create(new ByteArrayInputStream(resp.getContentAsByteArray()));
	}

	/**
	 * Joins each cell's text followed by '|'. The row iterator visits only defined cells, so
	 * "100||-1" means the export wrote an empty cell between them.
	 */
	private static String row(Sheet sheet, int r) {
		StringBuilder sb = new StringBuilder();
		for (org.apache.poi.ss.usermodel.Cell c : sheet.getRow(r)) {
			sb.append(c).append('|');
		}
		return sb.toString();
	}

	private List<String> errorsOfB() {
		// Sorting by ERROR_INFO makes list comparisons independent of rule order; expected lists
		// are written in that sorted order.
		return jdbc.queryForList("select ERROR_INFO from dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? and DATA_KEY=? order by ERROR_INFO",
				String.class, T, BANK, DATE, KEY_B);
	}

	private String status(String pcode) {
		return jdbc.queryForObject("select DIS_VERIFY_STATUS from wang_proinceptraise where PCODE=? and DIS_BANK_ID=? and DIS_DATA_DATE=?",
				String.class, pcode, BANK, DATE);
	}

	@Test
	public void exportWritesDataDictionaryAndDescriptionSheets() throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// Data rows start at index 2 and the last is 3, so both imported rows are exported.
		// CURCODE shows as a dictionary label, and the hidden CURCODE sheet lists labels such as
		// [USD]美元.
		s.export(T, filter(), resp, "WANG");
		assertEquals("attachment;filename=WANG_PROINCEPTRAISE_0103_2033-07-31.xlsx", resp.getHeader("Content-Disposition"));
		Workbook wb = workbook(resp);
		Sheet data = wb.getSheet("wang_proinceptraise");
		assertEquals(3, data.getLastRowNum());
		assertTrue(row(data, 2), row(data, 2).startsWith("WDSA|0101|[2]个人|[CNY]人民币|100|100|10|OUTA|"));
		assertTrue(wb.isSheetHidden(wb.getSheetIndex("CURCODE")));
		assertEquals("[USD]美元", wb.getSheet("CURCODE").getRow(1).getCell(0).getStringCellValue());
		assertEquals("填报说明", wb.getSheet("填报说明").getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	public void exportByToTemplateExportsTheTemplateData() throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// Row 3 is WDSB: CUSTYPE 1 becomes [1]单位, usd is left as typed, and the missing NMONEYRMB
		// leaves an empty cell.
		s.exportByToTemplate(T, filter(), resp, null, false);
		assertTrue(row(workbook(resp).getSheet("wang_proinceptraise"), 3).startsWith("WDSB|0102|[1]单位|usd|100||-1|"));
	}

	@Test
	public void exportTemplateBySubWritesTheQueriedRows() throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// The condition is appended to the template query using alias b. Here cells keep stored
		// codes: row A's imported [2]个人 appears as 2, and CNY carries no label.
		s.exportTemplateBySub(T, " and b.DIS_BANK_ID='0103' and b.DIS_DATA_DATE='2033-07-31'", resp);
		assertTrue(resp.getHeader("Content-Disposition").endsWith("(MAIN_WANG_PROINCEPTRAISE).xlsx"));
		Sheet sheet = workbook(resp).getSheet(T);
		assertEquals(3, sheet.getLastRowNum());
		assertTrue(row(sheet, 2).startsWith("WDSA|0101|2|CNY|"));
	}

	@Test
	public void verifyRunsRulesScriptsAndRegex() {
		// The last argument is the thread id under which jes_online_log records the run. The
		// result 4 matches the four messages recorded for row B.
		assertEquals(4, s.verify(T, BANK, DATE, "", "wds-verify"));
		assertEquals(Arrays.asList("NQUO不能为负数", "募集金额已填时折人民币金额不能为空", "发起机构内部产品代码不能为空", "币种代码应为3位大写字母不正确！"), errorsOfB());
		assertEquals("PASS", status("WDSA"));
		// With row B failing, the task's VERIFY_STATUS also becomes NOPASS while row A stays PASS.
		assertEquals("NOPASS", status("WDSB"));
		assertEquals("NOPASS", jdbc.queryForObject("select VERIFY_STATUS from dis_task_inst_status where REPORT_ID=? and INST_ID=? and DATA_DATE=?",
				String.class, T, BANK, DATE));
		assertTrue(jdbc.queryForObject("select count(1) from jes_online_log where THREAD_ID='wds-verify'", Integer.class) > 0);
	}

	@Test
	public void verifyWithTheConfiguredType() {
		assertEquals(4, s.verify(T, BANK, DATE));
	}

	@Test
	public void verifyWithAType() {
		// Verifying with type INNER yields the same four failures as the default call.
		assertEquals(4, s.verify(T, BANK, DATE, "INNER"));
		assertEquals(4, errorsOfB().size());
	}

	/**
	 * Only the key columns are given, so of row B's checks only the POUTCODE message is expected,
	 * and it replaces the four messages recorded earlier for that key.
	 */
	private Map<String, Object> rowB() {
		Map<String, Object> b = new HashMap<String, Object>();
		b.put("PCODE", "WDSB");
		b.put("INSTCODE", "0102");
		b.put("CUSTYPE", "1");
		b.put("CURCODE", "usd");
		return b;
	}

	@Test
	public void singleVerifyRunsTheRulesOnOneRow() {
		s.singleVerify(T, BANK, DATE, rowB());
		assertEquals(Arrays.asList("发起机构内部产品代码不能为空"), errorsOfB());
		assertEquals("NOPASS", status("WDSB"));
	}

	@Test
	public void singleMixVerifyRunsTheRulesOnOneRow() {
		s.singleMixVerify(T, BANK, DATE, rowB());
		assertEquals(Arrays.asList("发起机构内部产品代码不能为空"), errorsOfB());
		assertEquals("NOPASS", status("WDSB"));
	}

	/** A rule configured, and removed again, for one test. */
	private void withRule(String ruleImpId, String ruleId, String colId, String filterSql, String des, Runnable run) {
		// The rule is inserted as an ERROR rule flagged INNER; the delete sits in finally so a
		// failing assertion inside run still removes it.
		jdbc.update("insert into dis_verify_config (RULE_IMP_ID, TEMPLATE_ID, SS_ID, RULE_ID, COL_ID, FILTER_SQL, RULE_DES, RULE_TYPE,"
				+ " TABS_VERIFY_FLAG) values (?,?,'WANG',?,?,?,?,'ERROR','INNER')", ruleImpId, T, ruleId, colId, filterSql, des);
		try {
			run.run();
		} finally {
			jdbc.update("delete from dis_verify_config where RULE_IMP_ID=?", ruleImpId);
		}
	}

	@Test
	public void ruleDescriptionsWithAQuoteAreRecorded() {
		// A description containing single quotes must be stored intact by verify, singleVerify and
		// singleMixVerify alike; the finally restores the original text for later tests.
		jdbc.update("update dis_verify_config set RULE_DES=? where RULE_IMP_ID='WANG_PROINCEPTRAISE_001'", "发起机构'内部产品代码'不能为空");
		try {
			assertEquals(4, s.verify(T, BANK, DATE, "", "wds-quote"));
			assertTrue(errorsOfB().contains("发起机构'内部产品代码'不能为空"));
			s.singleVerify(T, BANK, DATE, rowB());
			assertEquals(Arrays.asList("发起机构'内部产品代码'不能为空"), errorsOfB());
			s.singleMixVerify(T, BANK, DATE, rowB());
			assertEquals(Arrays.asList("发起机构'内部产品代码'不能为空"), errorsOfB());
		} finally {
			jdbc.update("update dis_verify_config set RULE_DES=? where RULE_IMP_ID='WANG_PROINCEPTRAISE_001'", "发起机构内部产品代码不能为空");
		}
	}

	@Test
	public void aRuleFunctionThatFailsMarksTheRowNoPass() {
		// Registers rule function NON_NEGATIVE whose SQL template has placeholders for the column
		// and the filter; withRule then binds it to NQUO with a null filter.
		jdbc.update("insert into jes_dev_info (INFO_KEY, INFO_TYPE, SS_ID, V1, INFO_CONTENT) values ('NON_NEGATIVE','DIS_RULE','WANG','非负',"
				+ " '${COL_ID} < 0 AND ${FILTER_SQL}')");
		withRule("WDS_FUNC", "NON_NEGATIVE", "NQUO", null, "NQUO不能为负", new Runnable() {
			public void run() {
				Map<String, Object> a = new HashMap<String, Object>();
				a.put("PCODE", "WDSA");
				a.put("INSTCODE", "0101");
				a.put("CUSTYPE", "2");
				a.put("CURCODE", "CNY");
				// A negative NQUO on row A, which otherwise passes, must leave its status NOPASS
				// after the single mixed check.
				a.put("NQUO", -5);
				s.singleMixVerify(T, BANK, DATE, a);
				assertEquals("NOPASS", status("WDSA"));
			}
		});
	}

	@Test
	public void aRuleWhoseStatementFailsFailsTheRun() {
		withRule("WDS_BAD", "NOT_NULL", "NO_SUCH_COLUMN", "1=1", "不存在的列", new Runnable() {
			public void run() {
				// A rule on a column the table lacks makes its statement fail, and verify then
				// returns -1 instead of an error count.
				assertEquals(-1, s.verify(T, BANK, DATE, "", "wds-bad"));
			}
		});
	}

	@Test
	public void tasksOfTheStep() {
		boolean found = false;
		// The template is listed only for step REGISTER, which importRows set on the task status
		// row.
		for (Map<String, String> t : s.getTtIdAndTtName("WANG", "WANG_FLOW", "REGISTER", "admin", BANK, null)) {
			found |= T.equals(t.get("TEMPLATE_ID")) && "产品发起设立".equals(t.get("TEMPLATE_NAME"));
		}
		assertTrue(found);
	}

	@Test
	public void taskNamesWithTheirDates() {
		boolean found = false;
		for (Map<String, String> t : s.getTtIdAndTtName2("WANG", "WANG_FLOW", "REGISTER", "admin", BANK, null)) {
			// TT_NAME joins the template name and the data date with '|'.
			found |= "产品发起设立|2033-07-31".equals(t.get("TT_NAME"));
		}
		assertTrue(found);
	}

	@Test
	public void institutionsOfTheTask() {
		boolean found = false;
		for (Map<String, String> i : s.getAuthInstList("WANG", "WANG_FLOW", "REGISTER", "admin", T)) {
			found |= "[0103]广东分行".equals(i.get("instName"));
		}
		assertTrue(found);
	}

	@Test
	public void institutionsUnderTheSignedInOneOrAParent() {
		// The unfiltered list opens with an ALL entry and ends with 总行; with 0101 given, entry 1
		// is its child 010101.
		List<Map<String, String>> all = s.getInsts(null);
		assertEquals("ALL", all.get(0).get("INST_ID"));
		assertEquals("总行", all.get(all.size() - 1).get("INST_NAME"));
		assertEquals("010101", s.getInsts("0101").get(1).get("INST_ID"));
	}

	@Test
	public void authorisedInstitutionsAsSqlList() {
		// Ids come quoted and comma separated, ready for an SQL IN list, beginning with the
		// signed-in HO0001.
		String ps = s.getInstPs("WANG");
		assertTrue(ps, ps.startsWith("'HO0001',") && ps.contains("'010101'"));
	}

	@Test
	public void convertValueMapJoinsRepeatedValues() {
		// Repeated values of one key are joined with commas, as in a=1,2, while single values pass
		// through unchanged.
		LinkedMultiValueMap<String, Object> p = new LinkedMultiValueMap<String, Object>();
		p.add("a", "1");
		p.add("a", "2");
		p.add("b", "x");
		Map<String, Object> m = s.getConvertValueMap(p);
		assertEquals("1,2", m.get("a"));
		assertEquals("x", m.get("b"));
	}

	@Test
	public void extendButtonsOfTheTemplate() {
		// V1 to V4 carry the button's id, its label, its kind and the template it belongs to; the
		// label comes back as NAME.
		jdbc.update("insert into jes_dev_info (INFO_KEY, INFO_TYPE, SS_ID, V1, V2, V3, V4) values (?,?,?,?,?,?,?)",
				"WDS_BTN", "DIS_BUTTON_INFO", "WANG", "wdsBatch", "汇总", "BATCH", T);
		List<Map<String, Object>> btns = s.getExtendBtns("WANG", T);
		assertEquals(1, btns.size());
		assertEquals("汇总", btns.get(0).get("NAME"));
	}

	@Test
	public void dataListAndCountFromTheTemplateQuery() {
		jes.ioc.entity.dis.DisTemplateInfo info = ((DisCommonService) wac.getBean("disCommonService")).getTemplate(T);
		// With 1 and 10 only WDSB returns while the count is 2, so the first argument acts here as
		// a row offset that skips WDSA.
		List<Map<String, Object>> list = s.getDataList(info, filter(), new HashMap<String, String>(), 1, 10);
		assertEquals(1, list.size());
		assertEquals("WDSB", list.get(0).get("PCODE"));
		assertEquals(2, s.getDataCount(info.getSelecteSql(), filter(), new HashMap<String, String>()));
	}

	@Test
	public void importCheckNamesTheBadCells() {
		// Row index 0 is reported as sheet row 3 because data starts at the third row; valid cells
		// produce no message, so only CURCODE and NMONEY are named.
		ReportData rd = new ReportData();
		rd.put(0, "PCODE", new CellValue("WDSX", "S"));
		rd.put(0, "INSTCODE", new CellValue("0101", "S"));
		rd.put(0, "CUSTYPE", new CellValue("2", "S"));
		rd.put(0, "CURCODE", new CellValue("XXX", "S"));
		rd.put(0, "NMONEY", new CellValue("abc", "D"));
		assertEquals(Arrays.asList("第【3】行【CURCODE[CURCODE]】列，值【XXX】，字典项【WANG_CURR】中未找到值【XXX】",
				"第【3】行【NMONEY[NMONEY]】列，值【abc】，必须为数字"), s.importCheck(T, rd));
	}

	@Test
	public void generateProductCodeFillsMissingCodes() {
		// Row 0 lacks a PCODE and gets a generated one, row 1 keeps its given code, and row 2 has
		// no MJBEGINDATE.
		ReportData rd = new ReportData();
		rd.put(0, "PTYPE", new CellValue("1", "S"));
		rd.put(0, "NYWTYPE", new CellValue("3", "S"));
		rd.put(0, "MJBEGINDATE", new CellValue("2041-03-01", "S"));
		rd.put(0, "PORGCODE", new CellValue("C10917", "S"));
		rd.put(1, "PCODE", new CellValue("KEPT", "S"));
		rd.put(2, "PTYPE", new CellValue("2", "S"));
		rd.put(2, "NYWTYPE", new CellValue("1", "S"));
		rd.put(2, "PORGCODE", new CellValue("C10917", "S"));
		// a code of the year whose products before it were deleted: the next order follows it
		jdbc.update("insert into wang_product (PCODE, MJBEGINDATE) values ('C10917141000097', '2041-01-05')");
		s.generateProductCode(rd);
		String pcode = rd.get(0, "PCODE").getValue();
		assertTrue(pcode, pcode.startsWith("C1091714100010") && pcode.length() == 15);
		assertEquals("KEPT", rd.get(1, "PCODE").getValue());
		// no start date: this year's code
		String yy = new java.text.SimpleDateFormat("yy").format(new java.util.Date());
		assertTrue(rd.get(2, "PCODE").getValue().startsWith("C109172" + yy));
	}

	/**
	 * Static because the CREATE TABLE below can run only once per database.
	 */
	private static boolean subTemplatesCreated;

	/** WDS_MAIN: the start raise rows, PCODE a sublist column (no V3) of WDS_SUB, rows 'a' for WDSA and 'b' for WDSB */
	private void subTemplates() {
		if (!subTemplatesCreated) {
			// WDS_MAIN reads wang_proinceptraise and WDS_SUB reads wds_sub; WDS_MAIN's
			// business-key PCODE column is a sublistwinfield pointing at WDS_SUB.
			jdbc.execute("create table wds_sub (SUBLIST_KEY varchar(64), NAME varchar(64))");
			jdbc.update("insert into wds_sub values ('WDSA','a'), ('WDSB','b')");
			jdbc.update("insert into dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME, BUSSINESS_T_NAME) values"
					+ " ('WDS_MAIN','main','WDS','wang_proinceptraise','wang_proinceptraise'), ('WDS_SUB','sub','WDS','wds_sub','wds_sub')");
			jdbc.update("insert into dis_template_column (TEMPLATE_ID, COLUMN_ID, ORDER_NO, ITEM_TYPE, ITEM_TYPE_ARGUMENTS, BUSINESS_KEY) values"
					+ " ('WDS_MAIN','PCODE',1,'sublistwinfield','WDS_SUB','Y'), ('WDS_SUB','NAME',1,'textfield',null,'N')");
			subTemplatesCreated = true;
		}
	}

	private static Workbook zipEntry(MockHttpServletResponse resp, int n) throws Exception {
		// Skips ahead n entries and then reads the current one, so n of 2 opens the second file in
		// the zip.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resp.getContentAsByteArray()));
		for (int i = 0; i < n; i++) {
			zip.getNextEntry();
		}
		return WorkbookFactory.create(zip);
	}

	@Test
	public void exportStartsEachFileWithItsSublistSheets() throws Exception {
		subTemplates();
		// CONFIG is a private static Properties, reached by reflection; setting
		// WDS.SINGLE_FILE_EXPORT_NUM to 1 gives one row per file in a zip, and the value stays set
		// for the rest of the run.
		Field config = JesConfig.class.getDeclaredField("CONFIG");
		config.setAccessible(true);
		((Properties) config.get(null)).setProperty("WDS.SINGLE_FILE_EXPORT_NUM", "1");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		s.export("WDS_MAIN", filter(), resp, "WDS");
		// The second file holds WDSB, so its PCODE sublist sheet has a single row at index 2 with
		// name b.
		Sheet sub = zipEntry(resp, 2).getSheet("PCODE");
		assertEquals(2, sub.getLastRowNum());
		assertEquals("b", sub.getRow(2).getCell(0).getStringCellValue());
	}

	@Test
	public void exportTemplateBySubJoinsOnTheColumnWithoutV3() throws Exception {
		subTemplates();
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// Each main row's sublist rows are found by joining on the PCODE column, giving rows a and
		// b at indexes 2 and 3.
		s.exportTemplateBySub("WDS_MAIN", " and b.DIS_BANK_ID='0103' and b.DIS_DATA_DATE='2033-07-31'", resp);
		Sheet sub = zipEntry(resp, 2).getSheet("wds_sub");
		assertEquals("a|", row(sub, 2));
		assertEquals("b|", row(sub, 3));
	}

	@Test
	public void exportByToTemplateStylesTheRowsOfAnExcelTemplate() throws Exception {
		XSSFWorkbook tpl = new XSSFWorkbook();
		tpl.createSheet("layout");
		// The <define> sheet lists column ids by position, CURCODE first and PCODE second, which
		// fixes the output column order.
		Row define = tpl.createSheet("<define>").createRow(0);
		define.createCell(0).setCellValue("CURCODE");
		define.createCell(1).setCellValue("PCODE");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		tpl.write(file);
		// The template is marked as an Excel template with data starting at row 2 and the file
		// stored as bytes; CURCODE is an optional combo on dictionary WANG_CURR, and PCODE is a
		// required text field.
		jdbc.update("insert into dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, SS_ID, TABLE_NAME, BUSSINESS_T_NAME, IS_EXCEL_TPL,"
				+ " START_ROW_NUM, END_COL_NUM, TEMPLATE_FILE) values ('WDS_XLS','xls','WANG',?,?,'Y',2,1,?)", T, T, file.toByteArray());
		jdbc.update("insert into dis_template_column (TEMPLATE_ID, COLUMN_ID, ORDER_NO, ITEM_TYPE, ITEM_TYPE_ARGUMENTS, NULLABLE) values"
				+ " ('WDS_XLS','CURCODE',1,'combo','WANG_CURR','Y'), ('WDS_XLS','PCODE',2,'textfield',null,'N')");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		s.exportByToTemplate("WDS_XLS", filter(), resp, null, false);
		Sheet data = workbook(resp).getSheet(T);
		// Row A comes out in define order, with CURCODE as its dictionary label.
		assertEquals("[CNY]人民币|WDSA|", row(data, 2));
		// The text field is styled with the text format @, and the single combo column accounts
		// for the one data validation.
		assertEquals("@", data.getRow(2).getCell(1).getCellStyle().getDataFormatString());
		assertEquals(1, data.getDataValidations().size());
	}
}
