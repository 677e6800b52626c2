/*
 * Imports workbooks built in code through wangImportReport.do and reads the stored balances back.
 * The tests cover how each opType combines a file with rows already stored, a zip of several
 * workbooks, the dataCheck rule check, and an empty upload. Each import is awaited until its log
 * finishes, so each assertion sees the final table.
 */
package jes.debts;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.Test;

/** wangImportReport.do with an .xlsx and a .zip of them, the four opTypes, dataCheck Y and N. */
public class AssetDebtImportTest extends DebtsTestBase {

	/**
	 * The six values fill DTDATE through NQMBALANCERMB, with the balance repeated as its RMB
	 * amount; the three status columns are left empty.
	 */
	private Object[] row(String date, String pool, String curr, String type, int balance) {
		return new Object[] { date, pool, curr, type, balance, balance };
	}

	@Test
	public void xlsxAddUpdateMergeReplace() throws Exception {
		String d = "2032-01-31", p = poolWithProduct("2030-01-01", "USD");
		importAndWait("a.xlsx", xlsx(row(d, p, "USD", "A01", 10), row(d, p, "USD", "A02", 20)), d, "add", "Y");
		assertEquals("[USD:A01=10, USD:A02=20]", balances(d, p).toString());
		// update changes only keys already stored: A01 goes 10 → 11, while the new A03 is dropped
		// and A02 keeps 20.
		importAndWait("u.xlsx", xlsx(row(d, p, "USD", "A01", 11), row(d, p, "USD", "A03", 30)), d, "update", "Y");
		assertEquals("[USD:A01=11, USD:A02=20]", balances(d, p).toString());
		// merge both updates the stored A02 to 22 and adds the new A04=40, leaving A01 untouched,
		// even with dataCheck N.
		importAndWait("m.xlsx", xlsx(row(d, p, "USD", "A02", 22), row(d, p, "USD", "A04", 40)), d, "merge", "N");
		assertEquals("[USD:A01=11, USD:A02=22, USD:A04=40]", balances(d, p).toString());
		// replace discards the earlier rows, so only the file's A04=44 remains.
		importAndWait("r.xlsx", xlsx(row(d, p, "USD", "A04", 44)), d, "replace", "Y");
		assertEquals("[USD:A04=44]", balances(d, p).toString());
	}

	@Test
	public void zipOfXlsxFiles() throws Exception {
		String d = "2032-02-29", p = poolWithProduct("2030-01-01", "CNY", "HKD");
		// Both workbooks of the zip go into one import: the log reports 3 new rows, and each row
		// is stamped with bank HO0001 and the data date.
		String log = importAndWait("two.zip", zip(xlsx(row(d, p, "CNY", "A01", 1)), xlsx(row(d, p, "HKD", "L01", 2), row(d, p, "HKD", "L02", 3))),
				d, "add", "N");
		assertThat(log, containsString("新增了3条数据"));
		assertEquals("[CNY:A01=1, HKD:L01=2, HKD:L02=3]", balances(d, p).toString());
		assertEquals(3, jdbc().queryForObject("select count(*) from wang_assetsdebts where SZCCODE=? and DIS_BANK_ID='HO0001'"
				+ " and DIS_DATA_DATE=?", Integer.class, p, d).intValue());
	}

	@Test
	public void dataCheckYRejectsARowThatBreaksAColumnRule() throws Exception {
		String d = "2032-03-31", p = poolWithProduct("2030-01-01", "USD");
		// The second data row puts abc in the balance column. The log counts sheet rows from 1
		// after two header rows, so it names row 4. With dataCheck Y nothing is stored, not even
		// the valid A01 row.
		String log = importAndWait("bad.xlsx", xlsx(row(d, p, "USD", "A01", 5), new Object[] { d, p, "USD", "A02", "abc", 1 }), d, "add", "Y");
		assertThat(log, containsString("第【4】行【期末余额[NQMBALANCE]】列，值【abc】，必须为数字"));
		assertEquals("[]", balances(d, p).toString());
	}

	@Test
	public void emptyUploadIsRefused() throws Exception {
		// Zero bytes cannot be parsed as a workbook, so the upload answer itself carries the
		// refusal and no background import is awaited.
		assertThat(upload("empty.xlsx", new byte[0], "2032-04-30", "add", "Y"), containsString("无法解析导入文件!"));
	}
}
