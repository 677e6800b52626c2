package jes.debts;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jes.WebTestBase;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.vine.context.ActionContext;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;

/** Data entered through the handlers, the import's upload and its online log, the triggers. */
public abstract class DebtsTestBase extends WebTestBase {
	protected static final String[] IDS = { "DTDATE", "SZCCODE", "SCURCODE", "DATATYPE", "NQMBALANCE", "NQMBALANCERMB",
			"CHECK_STAT", "FLOW_STAT", "PATCH_STAT" };
	protected static final String[] NAMES = { "数据日期", "资产池代码", "币种", "数据类型", "期末余额", "期末余额折人民币", "校验状态", "流程状态", "补录状态" };

	protected JdbcTemplate jdbc() {
		return JdbcSupportDAO.getJdbcTemplate();
	}

	protected String body(org.springframework.test.web.servlet.RequestBuilder rb) throws Exception {
		return mvc.perform(rb).andReturn().getResponse().getContentAsString();
	}

	/** A pool through insertAssetsPool.ajax, with a product through insertProduct.ajax in the currencies given. */
	protected String poolWithProduct(String begindate, String... currs) throws Exception {
		String org = "D" + Long.toString(System.nanoTime(), 36).toUpperCase();
		String scode = JsonPath.read(body(post("/insertAssetsPool.ajax").param("f", "WANG.0101").param("sorgcode", org)
				.param("sname", "池" + org).param("begindate", begindate).param("insidecode", "IN" + org)), "$.result.dataKey");
		MockHttpServletRequestBuilder p = post("/insertProduct.ajax")
				.param("f", "WANG.0102").param("PNAME", "品" + org).param("PORGCODE", org).param("PTYPE", "1")
				.param("NYWTYPE", "1").param("MJBEGINDATE", begindate).param("SZCCCODE", scode);
		for (String c : currs) {
			p.param("MJZJCURR_" + c, c);
		}
		body(p);
		return scode;
	}

	protected int trigger(String bean, Object... kv) {
		ActionContext c = new ActionContext();
		for (int i = 0; i < kv.length; i += 2) {
			c.put((String) kv[i], kv[i + 1]);
		}
		return ((IActionTrigger) wac.getBean(bean)).trigger(c);
	}

	/** An .xlsx as the export lays it out: row 0 column ids, row 1 names, data from row 2. */
	protected byte[] xlsx(Object[]... rows) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Object[][] all = new Object[rows.length + 2][];
		all[0] = IDS;
		all[1] = NAMES;
		System.arraycopy(rows, 0, all, 2, rows.length);
		sheet(wb, "Sheet0", all);
		return bytes(wb);
	}

	/** A sheet of the rows given: numbers as numbers, other values as text, null as no cell. */
	protected static void sheet(XSSFWorkbook wb, String name, Object[]... rows) {
		org.apache.poi.ss.usermodel.Sheet s = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = s.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] instanceof Number) {
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
				} else if (rows[r][c] != null) {
					row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
		}
	}

	protected static byte[] bytes(XSSFWorkbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	protected byte[] zip(byte[]... files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(out);
		for (int i = 0; i < files.length; i++) {
			z.putNextEntry(new ZipEntry("f" + i + ".xlsx"));
			z.write(files[i]);
		}
		z.close();
		return out.toByteArray();
	}

	/** Posts the file to wangImportReport.do; returns the handler's JSON answer. */
	protected String upload(String name, byte[] file, String dataDate, String opType, String dataCheck) throws Exception {
		return body(importRequest("WANG_ASSETSDEBTS", name, file, dataDate, opType, dataCheck));
	}

	/** The POST of the file to wangImportReport.do for the template, institution HO0001. */
	protected MockHttpServletRequestBuilder importRequest(String templateId, String name, byte[] file, String dataDate, String opType,
			String dataCheck) {
		return fileUpload("/wangImportReport.do").file(new MockMultipartFile("file", name, null, file))
				.param("f", "*.WANG0201").param("ssId", "WANG").param("templateId", templateId)
				.param("bankId", "HO0001").param("dataDate", dataDate).param("opType", opType).param("dataCheck", dataCheck);
	}

	/** Uploads, then waits for the background import to drop its temp table; returns its online log. */
	protected String importAndWait(String name, byte[] file, String dataDate, String opType, String dataCheck) throws Exception {
		return waitForImport(upload(name, file, dataDate, opType, dataCheck));
	}

	/** Waits for the background import that gave this answer to drop its temp table; returns its online log. */
	protected String waitForImport(String answer) throws Exception {
		String threadId = JsonPath.read(answer, "$.msg");
		for (int i = 0; i < 200; i++) {
			List<String> log = jdbc().queryForList("select LOG_MSG from jes_online_log where THREAD_ID=? order by LOG_ID",
					String.class, threadId);
			if (!log.isEmpty() && log.get(log.size() - 1).startsWith("删除了临时存储空间")) {
				return log.toString();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("import " + threadId + " did not finish");
	}

	protected List<String> balances(String dataDate, String szccode) {
		return jdbc().queryForList("select SCURCODE||':'||DATATYPE||'='||CAST(NQMBALANCE AS INTEGER) from wang_assetsdebts where DTDATE=? and SZCCODE=?"
				+ " order by SCURCODE, DATATYPE", String.class, dataDate, szccode);
	}
}
