/*
 * Exercises the currency configuration handlers: the config page, adding and updating rates, and
 * switching a currency in or out of the chosen set. Each change is confirmed through
 * getCurrRate.ajax or getAllCurr.ajax. Each rate test uses its own code from CT1 to CT5, so rows
 * added by one test cannot alter another's result.
 */
package jes.mapping;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

import jes.WebTestBase;

public class CcyConfigTest extends WebTestBase {

	/**
	 * Every add or update posts the same fields; only the code and the two rate strings vary, and
	 * the display name is always 测试币.
	 */
	private ResultActions rate(String url, String f, String curr, String raise, String cash) throws Exception {
		return mvc.perform(post(url).param("f", f).param("foreignCurr", curr).param("foreignName", "测试币")
				.param("rateRaise", raise).param("rateCash", cash));
	}

	@Test
	public void page() throws Exception {
		// The page embeds the currency list in its content, which must already hold an entry keyed
		// EUR.
		mvc.perform(get("/currConfig.do").param("f", "*.0002")).andExpect(view().name("nojspDownload"))
				.andExpect(model().attribute("content", containsString("'key':'EUR'")));
	}

	@Test
	public void addCurrRateAndList() throws Exception {
		// After two adds, the filter picks CT2's entry from the list, and its rateRaise reads back
		// as the number 8.1.
		rate("/addCurrRate.ajax", "wang.0001.addCurrRage", "CT1", "7.1", "7.0").andExpect(jsonPath("$.success").value(true));
		rate("/addCurrRate.ajax", "wang.0001.addCurrRage", "CT2", "8.1", "8.0").andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/getCurrRate.ajax").param("f", "wang.0001.getCurrRate"))
				.andExpect(jsonPath("$[?(@.foreignCurr=='CT2')].rateRaise", hasItem(8.1)));
	}

	@Test
	public void addCurrRateExisting() throws Exception {
		rate("/addCurrRate.ajax", "wang.0001.addCurrRage", "CT3", "7.1", "7.0");
		// Adding CT3 again with a different raise rate is refused with success false, so an add
		// never overwrites an existing rate.
		rate("/addCurrRate.ajax", "wang.0001.addCurrRage", "CT3", "7.2", "7.0").andExpect(jsonPath("$.success").value(false));
	}

	@Test
	public void updateCurrRate() throws Exception {
		rate("/addCurrRate.ajax", "wang.0001.addCurrRage", "CT4", "7.1", "7.0");
		// Here success arrives as the string "true", unlike add's boolean, so the matcher compares
		// text; the list then shows rateRaise 7.3.
		rate("/updateCurrRate.ajax", "wang.0001.updateCurrRate", "CT4", "7.3", "7.0").andExpect(jsonPath("$.success").value("true"));
		mvc.perform(get("/getCurrRate.ajax").param("f", "wang.0001.getCurrRate"))
				.andExpect(jsonPath("$[?(@.foreignCurr=='CT4')].rateRaise", hasItem(7.3)));
	}

	@Test
	public void updateCurrRateUnchanged() throws Exception {
		rate("/addCurrRate.ajax", "wang.0001.addCurrRage", "CT5", "7.1", "7.0");
		// Posting the same rates 7.1 and 7.0 again answers "false", so update reports whether
		// anything changed, not just whether the row exists.
		rate("/updateCurrRate.ajax", "wang.0001.updateCurrRate", "CT5", "7.1", "7.0").andExpect(jsonPath("$.success").value("false"));
	}

	@Test
	public void chooseCurrAndAllCurr() throws Exception {
		// v1 Y adds GBP to the chosen set; it then appears both as a key in getAllCurr and as a
		// foreignCurr in the rate list.
		mvc.perform(post("/chooseCurr.ajax").param("f", "WANG.0001.changeChoose").param("id", "GBP").param("name", "英镑")
				.param("v1", "Y")).andExpect(status().isOk());
		mvc.perform(get("/getAllCurr.ajax").param("f", "wang.0001.getAllCurr")).andExpect(jsonPath("$[*].key", hasItem("GBP")));
		mvc.perform(get("/getCurrRate.ajax").param("f", "wang.0001.getCurrRate")).andExpect(jsonPath("$[*].foreignCurr", hasItem("GBP")));
		// v1 N takes GBP out again, and the two checks below show it gone from both lists.
		mvc.perform(post("/chooseCurr.ajax").param("f", "WANG.0001.changeChoose").param("id", "GBP").param("name", "英镑")
				.param("v1", "N")).andExpect(status().isOk());
		mvc.perform(get("/getAllCurr.ajax").param("f", "wang.0001.getAllCurr")).andExpect(jsonPath("$[*].key", not(hasItem("GBP"))));
		mvc.perform(get("/getCurrRate.ajax").param("f", "wang.0001.getCurrRate"))
				.andExpect(jsonPath("$[*].foreignCurr", not(hasItem("GBP"))));
	}
}
