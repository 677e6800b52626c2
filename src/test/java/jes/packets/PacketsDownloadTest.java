/*
 * Drives the report-packet flow end to end. Products and raise rows are made through the real
 * insert handlers and moved to flow status 3 through flowSwitch. The statistics, zip download,
 * report-status and upload handlers are then checked. The helpers must run in order: product gives
 * the code that capitalRaise needs, and only rows passed through flow3 count as passed in the
 * checks on counts and status. Downloaded zips are opened in memory by unzip, so single .dat
 * entries can be searched for pipe-separated lines.
 */
package jes.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jes.WebTestBase;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.FileUtil;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import com.jayway.jsonpath.JsonPath;

/** Report packets on data entered through the product, start raise and capital raise handlers. */
public class PacketsDownloadTest extends WebTestBase {

	/**
	 * params holds name/value pairs flattened into varargs, so its length must be even; an odd
	 * count throws ArrayIndexOutOfBoundsException on the last name. Any status other than 200
	 * fails the test, and the body is returned as text.
	 */
	private String postForm(String url, String... params) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder b = post(url);
		for (int i = 0; i < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		return mvc.perform(b).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/**
	 * Moves the rows of table named by the key objects in kbs to flowStat 3 and expects the pass
	 * message. The JSON is built by joining strings, so table and key values must not contain
	 * quotes.
	 */
	private void flow3(String table, String json) throws Exception {
		mvc.perform(post("/flowSwitch.ajax").param("f", "WANG.0101").contentType(MediaType.APPLICATION_JSON)
				.content("{\"tableName\":\"" + table + "\",\"flowStat\":\"3\",\"kbs\":[" + json + "]}"))
				.andExpect(content().string("流程操作通过"));
	}

	/**
	 * Registers a product under institution PKT901 and takes its code from result.dataKey. The
	 * product goes through flow3 before the code is returned, so later raise rows and reports find
	 * it at flow status 3.
	 */
	private String product(String name) throws Exception {
		String r = postForm("/insertProduct.ajax", "f", "WANG.0102", "PNAME", name, "PORGCODE", "PKT901", "PTYPE", "2",
				"MJBEGINDATE", "2031-01-01", "NYJSYMAX", "4.5", "CUSTYPE_PERSON", "2", "MJZJCURR_CNY", "CNY");
		String pcode = JsonPath.read(r, "$.result.dataKey");
		flow3("WANG_PRODUCT", "{\"PCODE\":\"" + pcode + "\"}");
		return pcode;
	}

	/**
	 * Inserts one capital-raise row with fixed amounts such as NSGMONEY 200, NNV 1.02 and NNVRMB
	 * 6.99, keyed by date, product and institution. Only when passed is true is it moved to flow
	 * status 3, using the same three-part key.
	 */
	private void capitalRaise(String pdate, String pcode, String inst, boolean passed) throws Exception {
		postForm("/insertProCapitalRaise.ajax", "f", "WANG.0106", "PDATE", pdate, "PCODE", pcode, "PINSTCODE", inst,
				"NCUSTYPE", "2", "PCURCODE", "CNY", "NSGMONEY", "200", "NDHMONEY", "50.25", "NNV", "1.02", "NNVRMB", "6.99");
		if (passed) {
			flow3("WANG_PRO_CAPITAL_RAISE", "{\"PDATE\":\"" + pdate + "\",\"PCODE\":\"" + pcode + "\",\"PINSTCODE\":\"" + inst + "\"}");
		}
	}

	/**
	 * Reads each zip entry fully into a map from entry name to bytes; if an entry name repeats,
	 * only the last body is kept. An inner zip comes back as bytes that can be passed to unzip
	 * again.
	 */
	private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the current entry, which ends the inner loop; the
			// outer loop then moves on to the next entry.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			files.put(e.getName(), out.toByteArray());
		}
		return files;
	}

	@Test
	public void pageOpens() throws Exception {
		mvc.perform(get("/packetsDownload.do").param("f", "WANG.0103")).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", CoreMatchers.containsString("getStatisticalNumber.ajax")));
	}

	@Test
	public void statisticalNumberCountsTheMonth() throws Exception {
		String pcode = product("统计产品");
		capitalRaise("2031-02-28", pcode, "0101", true);
		capitalRaise("2031-02-28", pcode, "0102", false);
		// dataDate 2031-02-10 selects February, so both rows dated 2031-02-28 are in range. The
		// answer is an array in a fixed report order: index 5 is the capital-raise report, with
		// one row counted as not reported and none in HIVE_REPORT.
		mvc.perform(get("/getStatisticalNumber.ajax").param("f", "WANG.0103").param("dataDate", "2031-02-10"))
				.andExpect(jsonPath("$[8].REPORT_TYPE").value("资产负债信息贷款明细表")).andExpect(jsonPath("$[5].REPORT_TYPE").value("产品资金募集信息"))
				.andExpect(jsonPath("$[5].NOT_REPORT").value(1)).andExpect(jsonPath("$[5].HIVE_REPORT").value(0));
	}

	@Test
	public void baseReportZipHoldsTheProducts() throws Exception {
		// p2 gets no start-raise row yet must still appear in PIB1, so products without raise rows
		// are expected in the base report.
		String p1 = product("基础产品一"), p2 = product("基础产品二");
		postForm("/insertProStartRaise.ajax", "f", "WANG.0103", "PCODE", p1, "INSTCODE", "0101", "CUSTYPE", "2",
				"CURCODE", "CNY", "NMONEY", "1000.5", "NQUO", "100");
		flow3("WANG_PROINCEPTRAISE", "{\"PCODE\":\"" + p1 + "\"}");
		byte[] zip = mvc.perform(get("/downLoadeBaseReport.do").param("f", "WANG.0103").param("dataDate", "2031-03-31"))
				.andReturn().getResponse().getContentAsByteArray();
		Map<String, byte[]> files = unzip(zip);
		String pib1 = new String(files.get("PIB1.dat"), "UTF-8");
		assertTrue(pib1, pib1.contains("1|" + p1 + "|基础产品一|PKT901|2|"));
		assertTrue(pib1, pib1.contains("1|" + p2 + "|基础产品二|PKT901|2|"));
		// NYJSYMAX sent as 4.5 at creation is written with five decimals.
		assertTrue(pib1, pib1.contains("|4.50000|"));
		// NMONEY 1000.5 is written with two decimals. The line carries 000000 in the institution
		// position even though the row was inserted with 0101.
		assertTrue(new String(files.get("PIB2.dat"), "UTF-8").contains(p1 + "|000000|2|CNY|1000.50|"));
	}

	@Test
	public void monthReportZipHoldsPcdAndPvdZips() throws Exception {
		String pcode = product("月报产品");
		capitalRaise("2031-04-30", pcode, "0101", true);
		byte[] zip = mvc.perform(get("/downLoadeMonthReport.do").param("f", "WANG.0103").param("dataDate", "2031-04-15"))
				.andReturn().getResponse().getContentAsByteArray();
		Map<String, byte[]> files = unzip(zip);
		// The outer zip holds exactly two entries, each itself a zip. They are found by their
		// exact names, so any change to how those names are made breaks these lookups.
		assertEquals(2, files.size());
		Map<String, byte[]> pcd = unzip(files.get("PCDC109171100001020310430002.zip"));
		String pcd1 = new String(pcd.get("PCD1.dat"), "UTF-8");
		assertTrue(pcd1, pcd1.contains("2031-04-30|" + pcode + "|000000|2|CNY|200.00|"));
		// Splitting with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces and
		// length-1 counts the matches: two lines must carry both 1.02 and 6.99.
		assertEquals(pcd1, 2, pcd1.split("\\|1.02000\\|6.99000\\|", -1).length - 1);
		assertTrue(unzip(files.get("PVDC109171100001020310430003.zip")).containsKey("PVD1.dat"));
	}

	@Test
	public void downloadLeavesAnotherDownloadsFilesAlone() throws Exception {
		// Places a PIB9.dat in a folder under the temp path before the download. The new
		// base-report zip must not include it, and delete returning true shows the file was still
		// there afterwards.
		File other = new File(FileUtil.TEMP_PATH_NAME + "wangdown/wang/Wang1/PIB9.dat");
		other.getParentFile().mkdirs();
		other.createNewFile();
		byte[] zip = mvc.perform(get("/downLoadeBaseReport.do").param("f", "WANG.0103").param("dataDate", "2031-03-31"))
				.andReturn().getResponse().getContentAsByteArray();
		assertFalse(unzip(zip).containsKey("PIB9.dat"));
		assertTrue(other.delete());
	}

	@Test
	public void reportStatMovesOnlyPassedRows() throws Exception {
		String pcode = product("状态产品");
		capitalRaise("2031-05-31", pcode, "0101", true);
		capitalRaise("2031-05-31", pcode, "0102", false);
		// Marks the non-base rows of the month as reported. Only the passed 0101 row moves to
		// PATCH_STAT 1, while the unpassed 0102 row stays at 0.
		postForm("/setReportStat.ajax", "f", "WANG.0103", "isBase", "false", "stat", "reported", "dataDate", "2031-05-31");
		String sql = "select PATCH_STAT from wang_pro_capital_raise where PDATE='2031-05-31' and PINSTCODE=?";
		assertEquals("1", JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class, "0101"));
		assertEquals("0", JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class, "0102"));
	}

	@Test
	public void uploadParsesTheZip() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("wang.txt"));
		// One text entry holding a single pipe-separated line is enough for the parser to answer
		// success with its message.
		out.write("FB|0000".getBytes("UTF-8"));
		out.close();
		mvc.perform(fileUpload("/upLoadZipFile.do").file(new MockMultipartFile("file", "fb.zip", null, zip.toByteArray()))
				.param("f", "WANG.0103")).andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.msg").value("压缩文件解析成功!"));
	}

	@Test
	public void emptyUploadAnswersNull() throws Exception {
		// An empty upload gets the JSON literal null as the whole body, not an error object.
		mvc.perform(fileUpload("/upLoadZipFile.do").file(new MockMultipartFile("file", "empty.zip", null, new byte[0]))
				.param("f", "WANG.0103")).andExpect(content().string("null"));
	}
}
