/*
 * Drives the capital-assets statistics handler through MockMvc. One check confirms that the
 * download page embeds the statistics URL. Another seeds a product, three capital-raise rows and a
 * term-income row through the RaiseTestBase helpers, then compares ten named figures. Two more
 * query a date that has no seeded rows. Each figure is found by its ITEM text, not by its position
 * in the JSON array.
 */
package jes.raise;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.hamcrest.CoreMatchers.everyItem;
import static org.hamcrest.CoreMatchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Test;

import com.jayway.jsonpath.JsonPath;

public class CapitalAssetsTest extends RaiseTestBase {

	@Test
	public void page() throws Exception {
		mvc.perform(get("/capitalAssetsStatistics.do").param("f", "WANG.0301")).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", containsString("statisticsCapitalAssets.ajax")));
	}

	@Test
	public void statistics() throws Exception {
		// Two raises fall on 2032-07-31 with RMB amounts 10000 and 7000; the expected 本期募集金额 of
		// 1.7 is their sum in ten-thousands, so the June row does not count for a July dataDate.
		String pcode = product("R7ORGH", "2032-06-05", "1");
		raise("/insertProCapitalRaise.ajax", "2032-06-30", pcode, "R7_I7", "1", "CNY", "30000", "30000", "0", "30000");
		raise("/insertProCapitalRaise.ajax", "2032-07-31", pcode, "R7_I7", "1", "CNY", "10000", "10000", "32000", "0");
		raise("/insertProCapitalRaise.ajax", "2032-07-31", pcode, "R7_I8", "2", "USD", "1000", "7000", "0", "1000");
		mvc.perform(post("/insertProTerm.ajax").param("f", "WANG.0102").param("PCODE", pcode).param("ENDDATE", "2032-07-20")
				.param("CNY_CURCODE", "CNY").param("CNY_NINCOME", "5000").param("CNY_NINCOMERMB", "5000"));
		String body = mvc.perform(get("/statisticsCapitalAssets.ajax").param("f", "WANG.0301").param("dataDate", "2032-07-15"))
				.andReturn().getResponse().getContentAsString();
		String[] items = { "本期募集产品数", "本期募集金额", "期末存续产品数", "期末余额", "本期兑付总金额", "本期兑付本金", "本期兑付利息",
				"本期银行实现收入", "本期到期产品数", "本期募集净额" };
		// Figures pair with items by index: 3.2 repaid splits into 0.1 principal and 3.1 interest,
		// and the net 1.6 is 1.7 raised less that 0.1.
		double[] figures = { 1, 1.7, 1, 0.1, 3.2, 0.1, 3.1, 0.5, 1, 1.6 };
		for (int i = 0; i < items.length; i++) {
			// The filter yields a list, and only its first match is compared, with the item name
			// as the failure message.
			List<Number> v = JsonPath.read(body, "$[?(@.ITEM=='" + items[i] + "')].STATIS");
			assertEquals(items[i], figures[i], v.get(0).doubleValue(), 1e-9);
		}
	}

	@Test
	public void statisticsWithACustomerTypeFilter() throws Exception {
		mvc.perform(get("/statisticsCapitalAssets.ajax").param("f", "WANG.0301").param("dataDate", "1999-02-10").param("f.c.NCUSTYPE:eq", "1"))
				.andExpect(jsonPath("$[9].ITEM").value("本期募集净额"));
	}

	@Test
	public void statisticsOfMonthWithoutData() throws Exception {
		// Casting 0 to Object lets everyItem accept the untyped list; equality with Integer 0
		// means a STATIS written as 0.0 would not match.
		mvc.perform(get("/statisticsCapitalAssets.ajax").param("f", "WANG.0301").param("dataDate", "1999-02-10"))
				.andExpect(jsonPath("$[9].ITEM").value("本期募集净额")).andExpect(jsonPath("$[*].STATIS", everyItem(is((Object) 0))));
	}
}
